package scale;

import android.content.Context;

import scan.ScanCallback;

import icdevice.manager.DeviceListener;
import icdevice.manager.DeviceManager;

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
import data.ScaleData;
import data.WeightRecord;

import logging.DebugLogger;

import model.ClientContext;
import model.DeviceInfo;
import model.ScanResult;
import user.UserInfo;

import enums.AddDeviceState;
import types.BleState;
import types.ConnectState;
import enums.DataType;
import enums.DeleteDeviceState;
import types.DeviceType;
import constants.MeasureMode;
import types.MeasureStep;
import bodyfat.PeopleType;
import constants.RulerUnit;
import enums.ScaleUnit;
import enums.SdkConfig;
import types.Sex;
import types.WeightUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the "flutter_beefit_scale" method channel and two event channels to the DeviceManager.
 * It also receives the manager's device and scan callbacks and forwards selected ones to Dart.
 */
public class ScalePlugin implements FlutterPlugin, MethodCallHandler, DeviceListener, ScanCallback {
    private MethodChannel channel;
    private ClientContext measurement;
    private Context context;
    private EventChannel scanEventChannel = null;
    private EventSink scanSink = null;
    private EventChannel measurementEventChannel = null;
    private EventSink measurementSink = null;
    /**
     * Last profile passed to init; configureUser reads its own parameters, not these fields.
     */
    int age;
    double weight;
    int height;
    String gender;


    /**
     * Stores the profile, then pushes it to the SDK. The reply is "OK" whether or not the SDK
     * later reports a successful init through onSdkInit.
     */
    private void init(Result result, int age, double weight, int height, String gender) {

        this.age = age;
        this.weight = weight;
        this.height = height;
        this.gender = gender;

        configureUser(age, weight, height, gender);
        result.success("OK");
    }

    private void onDeviceAdded(ClientContext device, AddDeviceState state) {
        log("add device state : " + state);


    }

    private void onDeviceDeleted(ClientContext device, DeleteDeviceState state) {
        log("delete device state : " + state);
    }

    private void sendError(String errCode, String errMsg, Object object) {
        if (measurementSink != null) {
            measurementSink.error(errCode, errMsg, object);
        }
    }

    /**
     * Events are dropped, not queued, while no Dart listener is attached to the measurement
     * stream.
     */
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

    /**
     * Each call replaces the tracked context, so stopMeasurement removes only the most recent
     * device. The call answers "OK" before the add completes; the add state is only logged.
     */
    private void startMeasurement(String mac, Result result) {

        this.sendMeasurementEvent("start_measurement");

        ClientContext clientContext = new ClientContext();
        this.measurement = clientContext;
        clientContext.setMacAddr(mac);
        DeviceManager.getInstance().addDevice(this.measurement, (device, state) -> {
            this.onDeviceAdded(device, state);
        });

        result.success("OK");
    }

    private void startScan(Result result) {
        this.sendScanEvent("start_scan");

        DeviceManager.getInstance().startScan(this);

        result.success("OK");
    }

    /**
     * "done_measurement" is sent even if no measurement was started. Removal happens only when a
     * context exists.
     */
    private void stopMeasurement(Result result) {

        this.sendMeasurementEvent("done_measurement");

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


    /**
     * The init arguments are unboxed into primitives, so a missing age, weight or height throws
     * NullPointerException here.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        switch (call.method) {
            case "init":
                int age = call.argument("age");
                // Weight must arrive as a floating-point value; an integer argument arrives boxed
                // as Integer and fails the cast.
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
     * The listener and user profile are both set before init is called on the manager.
     */
    void configureUser(int age, double weight, int height, String gender) {
        SdkConfig config = new SdkConfig();
        config.context = this.context;

        UserInfo user = new UserInfo();
        user.kitchenScaleUnit = ScaleUnit.ICKitchenScaleUnitG;
        user.rulerUnit = RulerUnit.ICRulerUnitInch;
        user.age = age;
        // the SDK expects the weight in kilograms
        user.weight = weight / 1000;
        user.height = height;
        // Only the exact string "male" maps to male; any other value, including "Male", maps to
        // female, and null throws.
        user.sex = gender.equals("male")? Sex.ICSexTypeMale : Sex.ICSexTypeFemal;
        user.userIndex = 1;
        user.peopleType = PeopleType.ICPeopleTypeNormal;


        DeviceManager.getInstance().setListener(this);
        DeviceManager.getInstance().updateUserInfo(user);
        DeviceManager.getInstance().init(config);
    }


    @Override
    public void onReceiveScaleData(ClientContext device, ScaleData data) {

    }

    @Override
    public void onBleState(BleState state) {
        log("ble state:" + state);

        if (state != BleState.ICBleStateUnknown) {
        }

    }

    @Override
    public void onReceiveDataType(ClientContext device, DataType type, int value) {

    }

    @Override
    public void onMeasureStep(ClientContext device, MeasureStep step, Object data) {

    }

    @Override
    public void onDeviceEvent(ClientContext device, int event, Object data) {

    }

    @Override
    public void onJumpRopeState(ClientContext device, JumpRopeState state) {

    }

    @Override
    public void onCenterData(ClientContext device, CenterData data) {

    }

    @Override
    public void onMeasurement(ClientContext device, Measurement data) {

    }

    @Override
    public void onWeightUnitChanged(ClientContext device, WeightUnit unit) {

    }

    @Override
    public void onRulerUnitChanged(ClientContext device, RulerUnit unit) {

    }

    @Override
    public void onDeviceInfo(ClientContext device, DeviceInfo info) {

    }

    /**
     * Unstable readings send weight only. Stable readings send the full body-composition object
     * only when imp is non-zero. A stable reading with imp 0 is logged and no event is emitted.
     * Listeners parse these JSON keys, including the "isStabalized" spelling, so renaming one
     * changes the event format.
     */
    @Override
    public void onMeasurementResult(ClientContext device, MeasureData data) {
        if (!data.isStabilized) {
            log(String.format("weight: %.2f", data.weight));

            try {
                JSONObject obj = new JSONObject();
                obj.put("isStabalized", false);
                obj.put("weight", data.weight);
                this.sendMeasurementEvent(obj.toString());
            } catch (JSONException e) {
                this.sendError("measure_error", e.toString(), null);
            }

            return;
        }

        log(String.format("weight: %.2f, body fat: %.1f", data.weight, data.bodyFatPercent));

        if (data.imp != 0) {
            log(String.format("bmi=%.2f,body fat=%.2f,muscle=%.2f,water=%.2f,bone=%.2f,protein=%.2f,bmr=%d,visceral=%.2f,skeletal muscle=%.2f,physical age=%d",
                    data.bmi, data.bodyFatPercent, data.musclePercent, data.moisturePercent, data.boneMass,
                    data.proteinPercent, data.bmr, data.visceralFat, data.smPercent, (int) data.physicalAge));


            try {
                JSONObject obj = new JSONObject();
                obj.put("isStabalized", true);
                obj.put("weight", data.weight);
                obj.put("bmi", data.bmi);
                obj.put("bodyFatPercent", data.bodyFatPercent);
                obj.put("musclePercent", data.musclePercent);
                obj.put("moisturePercent", data.moisturePercent);
                obj.put("boneMass", data.boneMass);
                obj.put("proteinPercent", data.proteinPercent);
                obj.put("bmr", data.bmr);
                obj.put("visceralFat", data.visceralFat);
                obj.put("smPercent", data.smPercent);
                obj.put("physicalAge", data.physicalAge);
                obj.put("subcutaneousFatPercent", data.subcutaneousFatPercent);
                obj.put("imp", data.imp);

                this.sendMeasurementEvent(obj.toString());
            } catch (JSONException e) {
                this.sendError("measure_error", e.toString(), null);

            }
        }
    }

    @Override
    public void onWeightRecord(ClientContext device, WeightRecord record) {

    }

    @Override
    public void onMeasureMode(ClientContext device, MeasureMode mode) {

    }

    @Override
    public void onConnectState(ClientContext device, ConnectState state) {
        log(device.getMacAddr() + ": connect state :" + state);
    }

    @Override
    public void onLegacyWeightData(ClientContext device, LegacyWeightData data) {

    }

    @Override
    public void onScaleUnitChanged(ClientContext device, ScaleUnit unit) {

    }

    /**
     * Channel names must match the names used on the Dart side. The application context is kept,
     * not an activity.
     */
    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_beefit_scale");
        channel.setMethodCallHandler(this);

        this.context = flutterPluginBinding.getApplicationContext();

        this.scanEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "scan_event_channel");
        this.measurementEventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "measurement_event_channel");

        // The sink exists only between onListen and onCancel, which is why every send method
        // checks for null.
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
        this.scanEventChannel.setStreamHandler(null);
        this.scanEventChannel = null;

        this.measurementEventChannel.setStreamHandler(null);
        this.measurementEventChannel = null;

        channel.setMethodCallHandler(null);
    }

    @Override
    public void onJumpRopeRecord(ClientContext device, JumpRopeState state) {

    }

    @Override
    public void onMeasurementRecord(ClientContext device, Measurement data) {

    }

    @Override
    public void onDeviceStatus(ClientContext device, int status) {

    }

    @Override
    public void onSdkInit(boolean success) {
        log("SDK init result:" + success);
    }

    /**
     * Every result is logged, but only fat scales reach Dart, and only as a bare MAC string.
     */
    @Override
    public void onScanResult(ScanResult deviceInfo) {
        log("SCAN RESULT: " + deviceInfo.getMacAddr());
        if (deviceInfo.getType() == DeviceType.ICDeviceTypeFatScale) {
            this.sendScanEvent(deviceInfo.getMacAddr());
        }
    }
}
