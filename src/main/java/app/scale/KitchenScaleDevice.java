/*
 * Drives a BLE kitchen scale: after connecting it discovers services and characteristics, writes
 * the user's stored unit, enables notification and posts a connected event. Each notification is
 * passed through the protocol object into handleProtocolPacket. There, package type 204 posts a
 * reported unit, while types 202 and 206 update one WeightRecord as stable or unstable readings,
 * posted only when stability, grams or unit changed. Setting requests from
 * replySettingNotSupported become encoded commands written without response, and a callback
 * reports success for the five handled codes or failure otherwise. The deviceType and protocol
 * fields set in onWorkerReady are used by every command builder.
 */
package app.scale;

import cn.icomon.icbleprotocol.ICBleProtocol;
import util.BleUtils;
import util.LogTag;
import util.Logger;
import ble.worker.BleWorker;
import data.WeightRecord;
import types.ConnectState;
import types.BleState;
import n2.NutritionFactType;
import api.ScaleUnit;
import types.SettingCallBackCode;
import request.WriteRequest;
import ble.CharacteristicInfo;
import setting.SettingPublish.SettingCode;
import upload.UploadEvents;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KitchenScaleDevice
extends BleWorker
{
    /**
     * Set to 4 in onWorkerReady and sent as "device_type" in every command map.
     */
    private Integer deviceType;
    /**
     * The last reading. Each new reading is compared against it, so repeats do not trigger
     * uploads.
     */
    private WeightRecord weightData;
    private boolean initialized;
    private ICBleProtocol protocol;
    private boolean pending;

    /**
     * Only the perfect status is processed. The error and verify-error statuses just log, and any
     * other status is ignored.
     */
    private void handleProtocolPacket(cn.icomon.icbleprotocol.a_2 protocolPacket, String uuid) {
        cn.icomon.icbleprotocol.a_2.a_3 status = protocolPacket.a;
        if (status == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
        }
        else if (status == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect) {
            // Only the first map of the result is read. An empty result logs the packet bytes in
            // hex.
            List<Map<String, Object>> list = this.protocol.c(protocolPacket.b, 0);
            if (list.size() > 0) {
                Map header = list.get(0);
                Integer type = (Integer)header.get("package_type");
                Logger.info(LogTag.get(), "decode data:%s", BleUtils.toJson(list));
                if (type == 204) {
                    Integer unit = (Integer)header.get("unit");
                    // The unit is posted only when present and not above the oz unit's value, and
                    // the payload is the raw integer.
                    if (unit != null && unit <= ScaleUnit.ICKitchenScaleUnitOz.getValue()) {
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, unit);
                    }
                }
                else if (type == 202 || type == 206) {
                    Integer precision = (Integer)header.get("precision");
                    Integer dataType = (Integer)header.get("type");
                    // These unboxing casts need every key present: the weight values as Double and
                    // weight_lb as Integer. A missing key or any other type throws.
                    double weightG = (double)(header.get("weight"));
                    int weightLb = (int)(header.get("weight_lb"));
                    double weight_lb_oz = (double)(header.get("weight_lb_oz"));
                    double weightMl = (double)(header.get("weight_ml"));
                    double weight_fl_oz = (double)(header.get("weight_fl_oz"));
                    // The unit defaults to the user's stored unit, and the packet's own unit is
                    // used only when "type" is 1.
                    Integer unitValue = userInfo.kitchenScaleUnit.getValue();
                    if (dataType.intValue() == 1) {
                        unitValue = ((Integer)header.get("unit"));
                    }
                    if (this.weightData == null) {
                        this.weightData = new WeightRecord();
                    }
                    boolean stable;
                    if (type == 202) {
                        stable = true;
                    } else {
                        stable = false;
                    }
                    // A change means a stability flip, grams differing by more than 0.001, or a
                    // unit change. For example, 100.0 g stable followed by 100.0005 g stable in
                    // the same unit is not posted, but the same weight arriving as type 206 is
                    // posted.
                    boolean changed = this.weightData.isStable() != stable;
                    if (Math.abs(weightG - this.weightData.weightG) > 0.001f) {
                        changed = true;
                    }
                    if (this.weightData.getUnit() != ScaleUnit.fromValue(unitValue)) {
                        changed = true;
                    }
                    // The record is updated even when nothing is posted, so the next comparison
                    // uses the latest reading. The time is in seconds.
                    this.weightData.stable = stable;
                    this.weightData.unit = ScaleUnit.fromValue(unitValue);
                    this.weightData.weightG = weightG;
                    this.weightData.weightLb = weightLb;
                    this.weightData.weightLbOz = weight_lb_oz;
                    this.weightData.weightMl = weightMl;
                    this.weightData.weightFlOz = weight_fl_oz;
                    this.weightData.precision = precision;
                    this.weightData.time = System.currentTimeMillis() / 1000;
                    if (changed) {
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.weightData.clone());
                    }
                }
            }
            else {
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(protocolPacket.b));
            }
        }
        else if (status == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    /**
     * Each sender passes a map with device_type and a numeric selector (4 here; 1, 2, 5 and 3
     * below) to the protocol object, then writes only the first returned packet, without response.
     */
    private void sendPowerOff() {
        Logger.info(LogTag.get(), "power off");
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("device_type", deviceType);
        List<byte[]> encodeList = this.protocol.e(hashMap, 4);
        this.writeData(encodeList.get(0), "", "", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void sendUpdateCommand(Integer updateCmd, NutritionFactType nutritionFactType) {
        Logger.info(LogTag.get(), "update command=%s, value=%d", nutritionFactType, updateCmd);
        Integer updateCmdStart = 0xB1;
        // Sugar maps to 0xE0, and other facts to 0xB1 plus the enum ordinal, so ordinal 2 gives
        // 0xB3. Reordering NutritionFactType therefore changes the codes sent.
        Integer index = nutritionFactType == NutritionFactType.ICKitchenScaleNutritionFactTypeSugar ? 0xE0 : (updateCmdStart.intValue() + nutritionFactType.ordinal());
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("device_type", deviceType);
        hashMap.put("value", updateCmd);
        hashMap.put("type", index);
        List<byte[]> packets = this.protocol.e(hashMap, 1);
        this.writeData(packets.get(0), "", "", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void sendTare() {
        Logger.info(LogTag.get(), "tare");
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("device_type", deviceType);
        List<byte[]> subData = this.protocol.e(hashMap, 2);
        this.writeData(subData.get(0), "", "", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void sendUpdateWeight(Integer weight) {
        Logger.info(LogTag.get(), "update weight=%d", weight);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("device_type", deviceType);
        hashMap.put("weight", weight);
        List<byte[]> packets = this.protocol.e(hashMap, 5);
        this.writeData(packets.get(0), "", "", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    private void sendUpdateUnit(ScaleUnit scaleUnit) {
        // Storing the unit on userInfo makes it the default for later readings whose "type" is not
        // 1.
        userInfo.kitchenScaleUnit = scaleUnit;
        Logger.info(LogTag.get(), "update unit=%s", scaleUnit);
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("device_type", deviceType);
        hashMap.put("unit", scaleUnit.getValue());
        List<byte[]> unitInfo = this.protocol.e(hashMap, 3);
        this.writeData(unitInfo.get(0), "", "", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    @Override
    public void unregisterEvents() {
        super.unregisterEvents();
    }

    @Override
    public void onWorkerReady() {
        this.pending = false;
        this.initialized = false;
        this.deviceType = 4;
        // The protocol object must exist before connect, because notification and command handling
        // use it.
        this.protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerKitchenScale);
        this.connect();
    }

    @Override
    public void onStateChanged(BleState state) {
        this.finishWorker();
    }

    @Override
    public void onConnectChanged(ConnectState state, Exception error) {
        if (state == ConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        }
        else {
            this.initialized = false;
            this.finishWorker();
            this.postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceId, List<CharacteristicInfo> characteristics, Exception error) {
        if (!serviceId.equalsIgnoreCase("")) {
            return;
        }
        // The stored unit is written before notification is enabled and before connected is
        // posted.
        this.sendUpdateUnit(userInfo.kitchenScaleUnit);
        this.setNotify(true, "", "");
        this.postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
    }

    @Override
    public void onServicesDiscovered(List<String> list, Exception error) {
        this.discoverCharacteristics("");
    }

    @Override
    public void replySettingNotSupported(Integer requestId, SettingCode settingReq, Object value) {
        SettingCallBackCode code = SettingCallBackCode.ICSettingCallBackCodeFailed;
        if (settingReq == SettingCode.ICSettingPublishCodeSetKitchenScaleUnit) {
            this.sendUpdateUnit((ScaleUnit)value);
            code = SettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        else if (settingReq == SettingCode.ICSettingPublishCodeSetKitchenScaleTareWeight) {
            this.sendTare();
            code = SettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        else if (settingReq == SettingCode.ICSettingPublishCodeSetKitchenScalePowerOff) {
            this.sendPowerOff();
            code = SettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        else if (settingReq == SettingCode.ICSettingPublishCodeSetKitchenScaleWeight) {
            this.sendUpdateWeight((Integer)value);
            code = SettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        else if (settingReq == SettingCode.ICSettingPublishCodeSetKitchenScaleCMD) {
            // The map must hold a NutritionFactType under "type" and an Integer under "value".
            Map map = (Map) value;
            NutritionFactType nutritionFactType = (NutritionFactType) map.get("type");
            Integer cmd = (Integer) map.get("value");
            this.sendUpdateCommand(cmd, nutritionFactType);
            code = SettingCallBackCode.ICSettingCallBackCodeSuccess;
        }
        this.sendSettingCallback(requestId, code);
    }

    @Override
    public void onReadData(byte[] value, String serviceId, CharacteristicInfo characteristicInfo, Exception error) {
        if (serviceId.equalsIgnoreCase("")) {
            this.handleProtocolPacket(protocol.a(value), characteristicInfo.uuid);
        }
    }

}
