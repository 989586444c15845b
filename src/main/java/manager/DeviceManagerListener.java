/*
 * Callback surface of the device manager: only the init result and the Bluetooth state concern the
 * SDK as a whole, and every other method carries the ClientContext of its device, which compares
 * by MAC alone.
 */
package manager;

import api.ScaleUnit;
import api.UpgradeStatus;
import constants.MeasureMode;
import constants.RulerUnit;
import data.DeviceData;
import data.JumpRopeState;
import data.WeightRecord;
import model.CenterData;
import model.ClientContext;
import model.DeviceInfo;
import model.LegacyWeightData;
import model.MeasureData;
import model.Measurement;
import types.BleState;
import types.ConnectState;
import types.MeasureStep;
import types.WeightUnit;

/**
 * Receives the SDK's state and every device's data; set with DeviceManager.setListener.
 */
public interface DeviceManagerListener {
    void onInitFinish(boolean success);

    void onBleState(BleState state);

    void onDeviceConnectionChanged(ClientContext device, ConnectState state);

    void onReceiveDeviceInfo(ClientContext device, DeviceInfo info);

    /**
     * The step data arrives as a plain Object, so the receiver must cast it itself.
     */
    void onReceiveMeasureStepData(ClientContext device, MeasureStep step, Object data);

    void onReceiveMeasureData(ClientContext device, MeasureData data);

    void onReceiveMeasurement(ClientContext device, Measurement data);

    void onReceiveDeviceData(ClientContext device, DeviceData data);

    void onReceiveWeightRecord(ClientContext device, WeightRecord record);

    void onReceiveJumpRopeState(ClientContext device, JumpRopeState state);

    /**
     * Unit and mode changes arrive through four separate methods, one for each enum type: scale
     * unit, weight unit, ruler unit and ruler measure mode.
     */
    void onReceiveScaleUnitChanged(ClientContext device, ScaleUnit unit);

    void onReceiveWeightUnitChanged(ClientContext device, WeightUnit unit);

    void onReceiveRulerUnitChanged(ClientContext device, RulerUnit unit);

    void onReceiveMeasureModeChanged(ClientContext device, MeasureMode mode);

    void onReceiveBattery(ClientContext device, int battery);

    void onReceiveUpgradePercent(ClientContext device, UpgradeStatus status, int percent);

    void onReceiveRawData(ClientContext device, int type, String data);

    void onReceiveCenterData(ClientContext device, CenterData data);

    /**
     * History arrives in the same types as live data, except weight, which uses LegacyWeightData;
     * only the method called marks the data as history.
     */
    void onReceiveWeightHistoryData(ClientContext device, LegacyWeightData data);

    void onReceiveMeasurementHistory(ClientContext device, Measurement data);

    void onReceiveJumpRopeHistory(ClientContext device, JumpRopeState state);
}
