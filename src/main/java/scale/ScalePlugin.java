/*
 * Bridges a Flutter method channel and two event channels to a scale SDK that is reached through
 * the DeviceManager singleton. Dart calls init to store a user profile and start the SDK,
 * startScan and stopScan to control discovery, and startMeasurement and stopMeasurement to add or
 * remove one scale by its MAC address. Scan results are pushed as MAC strings to the scan stream.
 * Measurements are pushed as JSON strings to the measurement stream. Each event sink is set when
 * Dart listens and cleared when it cancels, and an event is dropped when no listener is present.
 * This object is registered as the DeviceManager listener only in init.
 */
package scale;

import android.content.Context;

import scan.ScanCallback2;

import manager.DeviceManagerListener;
import manager.DeviceManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import model.CenterData;
import data.JumpRopeState;
import model.LegacyWeightData;
import model.MeasureData;
import model.Measurement;
import data.DeviceData;
import data.WeightRecord;

import logging.DebugLogger;

import model.ClientContext;
import model.DeviceInfo;
import model.ScanDeviceInfo;
import user.UserInfo;

import types.AddDeviceCallBackCode;
import types.BleState;
import types.ConnectState;
import api.UpgradeStatus;
import types.RemoveDeviceCallBackCode;
import types.DeviceType;
import constants.MeasureMode;
import types.MeasureStep;
import bodyfat.PeopleType;
import constants.RulerUnit;
import api.ScaleUnit;
import api.DeviceManagerConfig;
import types.Sex;
import types.WeightUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ScalePlugin implements FlutterPlugin, MethodCallHandler, DeviceManagerListener, ScanCallback2 {
    private MethodChannel channel;
    /**
     * Holds the device context created by the latest startMeasurement. stopMeasurement and detach
     * use it to remove that device.
     */
    private ClientContext measurement;
    private Context context;
    private EventChannel scanEventChannel = null;
    /**
     * Set only while Dart is listening on the scan stream, and null otherwise.
     */
    private EventSink scanSink = null;
    private EventChannel measurementEventChannel = null;
    private EventSink measurementSink = null;
    int age;
    double weight;
    int height;
    String gender;


    /**
     * Stores the profile, then pushes it to the SDK. The reply is "OK" whether or not the SDK
     * later reports a successful init through onInitFinish.
     */
    private void init(Result result, int age, double weight, int height, String gender) {

        this.age = age;
        this.weight = weight;
        this.height = height;
        this.gender = gender;

        configureUser(age, weight, height, gender);
        result.success("OK");
    }

    /**
     * The add result is only logged and is never forwarded to Dart.
     */
    private void onDeviceAdded(ClientContext device, AddDeviceCallBackCode state) {
        log("add device state : " + state);


    }

    private void onDeviceDeleted(ClientContext device, RemoveDeviceCallBackCode state) {
        log("delete device state : " + state);
    }

    /**
     * Like the other send helpers, this silently discards the event when Dart has no listener.
     */
    private void sendError(String errCode, String errMsg, Object object) {
        if (measurementSink != null) {
            measurementSink.error(errCode, errMsg, object);
        }
    }

    private void sendMeasurementEvent(Object object) {
        if (measurementSink != null) {
            measurementSink.success(object);
        }
    }

    private void sendScanEvent(Object object) {
        if (this.scanSink != null) {
            this.scanSink.success(object);
        }
    }

    private void startMeasurement(String mac, Result result) {

        // The start event and the "OK" reply are sent no matter what add state the SDK reports
        // later.
        this.sendMeasurementEvent("start_measurement");

        // Each call creates a new context and overwrites the stored one, so later removal only
        // ever targets the most recently added device.
        ClientContext clientContext = new ClientContext();
        this.measurement = clientContext;
        clientContext.setMac(mac);
        DeviceManager.getInstance().addDevice(this.measurement, (device, state) -> {
            this.onDeviceAdded(device, state);
        });

        result.success("OK");
    }

    private void startScan(Result result) {
        this.sendScanEvent("start_scan");

        // Passing this object as the scan callback routes every discovered device to onScanDevice.
        DeviceManager.getInstance().startScan(this);

        result.success("OK");
    }

    private void stopMeasurement(Result result) {

        this.sendMeasurementEvent("done_measurement");

        // If called before any startMeasurement, only the done event and the reply are sent.
        if (this.measurement != null) {
            DeviceManager.getInstance().removeDevice(this.measurement, (device, state) -> {
                this.onDeviceDeleted(device, state);
            });
        }

        result.success("OK");
    }

    private void stopScan(Result result) {
        this.sendScanEvent("done_scan");

        DeviceManager.getInstance().stopScan();

        result.success("OK");
    }


    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Every handled method replies "OK" synchronously. Any method name not listed gets
        // notImplemented.
        switch (call.method) {
            case "init":
                // If the age, weight or height argument is missing, unboxing its null value into a
                // primitive throws NullPointerException.
                int age = call.argument("age");
                double weight = call.argument("weight");
                int height = call.argument("height");
                String gender = call.argument("gender");
                init(result, age, weight, height, gender);
                break;
            case "startMeasurement":
                String mac = call.argument("mac");
                startMeasurement(mac, result);
                break;
            case "stopMeasurement":
                stopMeasurement(result);
                break;
            case "startScan":
                startScan(result);
                break;
            case "stopScan":
                stopScan(result);
                break;

            default:
                result.notImplemented();
        }
    }

    void log(String msg){
        DebugLogger.log("SAMPLEFIT_SCALE_DEBUG", msg);
    }

    /**
     * Builds the SDK user profile from the Dart values and then starts the SDK. Weight arrives
     * from Dart in grams, so 72500 becomes 72.5.
     */
    void configureUser(int age, double weight, int height, String gender) {
        DeviceManagerConfig config = new DeviceManagerConfig();
        config.context = this.context;

        UserInfo user = new UserInfo();
        user.kitchenScaleUnit = ScaleUnit.ICKitchenScaleUnitG;
        user.rulerUnit = RulerUnit.ICRulerUnitInch;
        user.age = age;
        // the SDK expects the weight in kilograms
        user.weight = weight / 1000;
        user.height = height;
        // Only the exact string "male" selects male, so "Male" or any other value selects female.
        // A null gender throws NullPointerException here.
        user.sex = gender.equals("male")? Sex.ICSexTypeMale : Sex.ICSexTypeFemal;
        user.userIndex = 1;
        user.peopleType = PeopleType.ICPeopleTypeNormal;


        // The listener is registered before updateUserInfo and init, so callbacks raised during
        // initialisation, such as onInitFinish, reach this object.
        DeviceManager.getInstance().setListener(this);
        DeviceManager.getInstance().updateUserInfo(user);
        DeviceManager.getInstance().init(config);
    }


    @Override
    public void onReceiveDeviceData(ClientContext device, DeviceData data) {

    }

    @Override
    public void onBleState(BleState state) {
        log("ble state:" + state);

        if (state != BleState.ICBleStateUnknown) {
        }

    }

    @Override
    public void onReceiveUpgradePercent(ClientContext device, UpgradeStatus status, int percent) {

    }

    @Override
    public void onReceiveMeasureStepData(ClientContext device, MeasureStep step, Object data) {

    }

    @Override
    public void onReceiveRawData(ClientContext device, int type, String data) {

    }

    @Override
    public void onReceiveJumpRopeState(ClientContext device, JumpRopeState state) {

    }

    @Override
    public void onReceiveCenterData(ClientContext device, CenterData data) {

    }

    @Override
    public void onReceiveMeasurement(ClientContext device, Measurement data) {

    }

    @Override
    public void onReceiveWeightUnitChanged(ClientContext device, WeightUnit unit) {

    }

    @Override
    public void onReceiveRulerUnitChanged(ClientContext device, RulerUnit unit) {

    }

    @Override
    public void onReceiveDeviceInfo(ClientContext device, DeviceInfo info) {

    }

    @Override
    public void onReceiveMeasureData(ClientContext device, MeasureData data) {
        // While the weight is still settling, only the current weight is streamed, with
        // isStabalized set to false. Body composition is handled only for stable readings.
        if (!data.isStabilized) {
            log(String.format("weight: %.2f", data.weightKg));

            try {
                JSONObject obj = new JSONObject();
                // The key is spelled isStabalized in both branches, so a consumer must use that
                // exact spelling.
                obj.put("isStabalized", false);
                obj.put("weight", data.weightKg);
                this.sendMeasurementEvent(obj.toString());
            } catch (JSONException e) {
                // If building the JSON fails, the failure reaches Dart as a measure_error event on
                // the measurement stream rather than as a data event.
                this.sendError("measure_error", e.toString(), null);
            }

            return;
        }

        log(String.format("weight: %.2f, body fat: %.1f", data.weightKg, data.bodyFatPercent));

        // A stable reading whose adc is 0 produces only the log line above and sends no event.
        // Otherwise adc is sent under the key imp.
        if (data.adc != 0) {
            log(String.format("bmi=%.2f,body fat=%.2f,muscle=%.2f,water=%.2f,bone=%.2f,protein=%.2f,bmr=%d,visceral=%.2f,skeletal muscle=%.2f,physical age=%d",
                    data.bmi, data.bodyFatPercent, data.musclePercent, data.moisturePercent, data.boneMass,
                    data.proteinPercent, data.bmr, data.visceralFat, data.skeletalMusclePercent, (int) data.physicalAge));


            try {
                JSONObject obj = new JSONObject();
                obj.put("isStabalized", true);
                obj.put("weight", data.weightKg);
                obj.put("bmi", data.bmi);
                obj.put("bodyFatPercent", data.bodyFatPercent);
                obj.put("musclePercent", data.musclePercent);
                obj.put("moisturePercent", data.moisturePercent);
                obj.put("boneMass", data.boneMass);
                obj.put("proteinPercent", data.proteinPercent);
                obj.put("bmr", data.bmr);
                obj.put("visceralFat", data.visceralFat);
                obj.put("smPercent", data.skeletalMusclePercent);
                obj.put("physicalAge", data.physicalAge);
                obj.put("subcutaneousFatPercent", data.subcutaneousFatPercent);
                obj.put("imp", data.adc);

                // The object is sent as a JSON string, not as a map, so the Dart side has to
                // decode it.
                this.sendMeasurementEvent(obj.toString());
            } catch (JSONException e) {
                this.sendError("measure_error", e.toString(), null);

            }
        }
    }

    @Override
    public void onReceiveWeightRecord(ClientContext device, WeightRecord record) {

    }

    @Override
    public void onReceiveMeasureModeChanged(ClientContext device, MeasureMode mode) {

    }

    @Override
    public void onDeviceConnectionChanged(ClientContext device, ConnectState state) {
        log(device.getMac() + ": connect state :" + state);
    }

    @Override
    public void onReceiveWeightHistoryData(ClientContext device, LegacyWeightData data) {

    }

    @Override
    public void onReceiveScaleUnitChanged(ClientContext device, ScaleUnit unit) {

    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // These channel names are what the Dart side must use to reach this plugin.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_beefit_scale");
        channel.setMethodCallHandler(this);

        this.context = flutterPluginBinding.getApplicationContext();

        this.scanEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "scan_event_channel");
        this.measurementEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "measurement_event_channel");

        // The two handlers maintain the sink fields that the send helpers check before emitting.
        this.scanEventChannel.setStreamHandler(new StreamHandler() {
            @Override
            public void onListen(Object arguments, EventSink events) {
                scanSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                scanSink = null;
            }
        });

        this.measurementEventChannel.setStreamHandler(new StreamHandler() {
            @Override
            public void onListen(Object arguments, EventSink events) {
                measurementSink = events;
            }

            @Override
            public void onCancel(Object arguments) {
                measurementSink = null;
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Stream and method handlers are detached before the SDK is torn down. The listener is
        // cleared before stopScan and removeDevice, so later SDK callbacks no longer reach this
        // plugin.
        this.scanEventChannel.setStreamHandler(null);
        this.scanEventChannel = null;

        this.measurementEventChannel.setStreamHandler(null);
        this.measurementEventChannel = null;

        channel.setMethodCallHandler(null);

        DeviceManager.getInstance().setListener(null);
        DeviceManager.getInstance().stopScan();
        if (this.measurement != null) {
            // Passes no callback, so this removal is not logged through onDeviceDeleted.
            DeviceManager.getInstance().removeDevice(this.measurement, null);
        }
    }

    @Override
    public void onReceiveJumpRopeHistory(ClientContext device, JumpRopeState state) {

    }

    @Override
    public void onReceiveMeasurementHistory(ClientContext device, Measurement data) {

    }

    @Override
    public void onReceiveBattery(ClientContext device, int battery) {

    }

    @Override
    public void onInitFinish(boolean success) {
        // The init outcome is only logged, and Dart already received "OK" from init.
        log("SDK init result:" + success);
    }

    @Override
    public void onScanDevice(ScanDeviceInfo deviceInfo) {
        log("SCAN RESULT: " + deviceInfo.getMacAddr());
        // Every scanned device is logged, but only body-fat scales are forwarded to the scan
        // stream.
        if (deviceInfo.getType() == DeviceType.ICDeviceTypeFatScale) {
            this.sendScanEvent(deviceInfo.getMacAddr());
        }
    }
}
