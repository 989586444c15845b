/*
 * Handles a connected ruler whose packets give a distance together with a body part. After notify
 * setup, onCharacteristicsDiscovered writes the user's unit and the shoulder part, each twice,
 * then posts Connected. decodePacket turns package type 7 into the shared measurement, converting
 * the distance with userInfo.rulerUnit, and posts a clone when the lock state, length or part
 * changed. Setting publishes and user info changes send unit or part commands through
 * updateRulerUnit and updateBodyPartsType.
 */
package app.ruler;

import util.BleUtils;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;

import cn.icomon.icbleprotocol.ICBleProtocol;
import cn.icomon.icbleprotocol.a_2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ble.worker.BleWorker;

import model.Measurement;

import user.UserInfo;

import types.BleState;
import constants.BodyPartsType;
import types.ConnectState;
import constants.MeasureMode;
import constants.RulerUnit;
import types.SettingCallBackCode;

import request.WriteRequest;

import ble.CharacteristicInfo;

import setting.SettingPublish.SettingCode;

import upload.UploadEvents.UploadEventType;

public class RulerHandler extends BleWorker {

    private ICBleProtocol protocol;
    private CountdownTimer timer;
    private    boolean connecting;
    /**
     * Set in onWorkerReady and cleared by the first measured packet, so that only that first
     * packet is checked for a zero shoulder reading.
     */
    private    boolean ready;
    /**
     * Shared reading compared against each new packet; created on the first type 7 packet.
     */
    private Measurement               measurement;


    private void decodePacket(a_2 packet, String mac) {

        a_2.a_3 status = packet.a;
        if (status == a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
        }else if (  status == a_2.a_3.ICBlePacketStatusPerfect ) {
            List<Map<String, Object>>   ret   = protocol.c(packet.b, 0);
            if (ret.size() > 0) {
                // Only the first decoded map is used; package types other than 7 are logged and
                // otherwise ignored.
                Map<String, Object> map = ret.get(0);
                Integer   packageType = (Integer) map.get("package_type");
                Logger.info(LogTag.get(), "decode data:%s",
                        BleUtils.toJson(ret));
                if (packageType == 7) {    //测量结果
                    Integer state = (Integer)  map.get("state");    //0中间值；1稳定
                    double  distance = (double) map.get("distance");
                    Integer  type = (Integer) map.get("type");
                    if (measurement == null) {
                        measurement = new Measurement();
                    }
                    boolean lock = state == 1;

                    boolean needUpload = false;
                    // A part type of 0 returns before the measurement is touched.
                    if (type == 0) {   //无部位测量
                        return;
                    }
                    double inch;
                    // The distance is in the user's unit. For centimetres, inches are derived: 100
                    // cm gives 39.37008 in. For inches, centimetres are derived: 10 in gives 25.4
                    // cm.
                    if (userInfo.rulerUnit == RulerUnit.ICRulerUnitCM) {
                        inch = 0.3937008 * distance;
                    }else {
                        inch = distance;
                        distance = 2.54 * distance;
                    }

                    // Only the first measured packet after onWorkerReady clears ready; if it is a
                    // shoulder reading below 0.001 cm it is dropped.
                    if (ready) {
                        ready = false;
                        if (distance < 0.001f &&  type == BodyPartsType.ICRulerPartsTypeShoulder.getValue()) {
                            return;
                        }
                    }
                    // Any of three changes forces a post: lock state, a length differing by more
                    // than 0.001 cm from the stored value, or a different part type.
                    if (measurement.isStabilized() != lock ) {
                        needUpload = true;
                    }
                    if (Math.abs(distance - measurement.lengthCm) > 0.001f) {
                        needUpload = true;
                    }
                    if (measurement.getPartsType() == null) {
                        needUpload = true;
                        measurement.setPartsType(BodyPartsType.fromValue(type));
                    }else if (measurement.getPartsType().getValue() != type) {
                        needUpload = true;
                    }
                    measurement.setStabilized(lock);
                    // Lengths are stored through BleUtils.round with 1 as the second argument,
                    // while lengthRaw uses the unrounded centimetre distance times 100: 25.456 cm
                    // gives 2545.
                    measurement.lengthInch = BleUtils.round(inch, 1);
                    measurement.lengthCm = BleUtils.round(distance, 1);
                    measurement.lengthRaw = (int) (distance * 100);
                    measurement.unit = userInfo.rulerUnit;
                    measurement.mode = MeasureMode.ICRulerMeasureModeLength;
                    measurement.precisionInch = 1;
                    measurement.precisionCm = 1;
                    measurement.setPartsType(BodyPartsType.fromValue(type));
                    measurement.setTime(System.currentTimeMillis() / 1000);
                    if (needUpload) {
                        // Unit, mode, precision and time are refreshed on every packet, but the
                        // clone is posted only when needUpload was set above.
                        postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData,
                                measurement.clone());
                    }
                }
            }
            else {
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
            }
        }
        else if (status == a_2.a_3.ICBlePacketStatusImperfect){

        }
        else if ( status == a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    /**
     * Sends the part type as the first byte array from protocol.e(map, 2), written without waiting
     * for a response.
     */
    private void updateBodyPartsType(BodyPartsType bodyPartsType){
        Logger.info(LogTag.get(),  "update body parts type type:%s", bodyPartsType);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", bodyPartsType.getValue());
        byte[] data = protocol.e(map, 2).get(0);
        writeData(data, "", "", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    /**
     * Sends the unit as the first byte array from protocol.e(map, 3), also written without a
     * response.
     */
    private void updateRulerUnit(RulerUnit unit) {
        Logger.info(LogTag.get(),  "update weight unit:%s", unit);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("unit", unit.getValue());

        byte[] data = protocol.e(map, 3).get(0);
        writeData(data, "", "", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
    }

    @Override
    public void unregisterEvents() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.unregisterEvents();
    }

    @Override
    public void onWorkerReady() {
        ready = true;
        connecting = false;
        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerRuler);
        connect();
    }

    @Override
    public void onStateChanged(BleState newState) {
        finishWorker();
    }

    @Override
    public void onConnectChanged(ConnectState state, Exception error) {
        if (state == ConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        }
        else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            connecting = false;
            finishWorker();
            postWorkerEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception error) {

        discoverCharacteristics("");
    }

    @Override
    public void onCharacteristicsDiscovered(String serUuidStr, List<CharacteristicInfo> characteristics,Exception error) {
        // The unit and shoulder part commands are each written twice, without response, before
        // Connected is posted.
        if (serUuidStr.equalsIgnoreCase("")) {
            setNotify(true, "", "");     //此处可设置自定义返回通道
            updateRulerUnit(userInfo.rulerUnit);
            updateRulerUnit(userInfo.rulerUnit);
            BodyPartsType  bodyPartsType = BodyPartsType.ICRulerPartsTypeShoulder;
            updateBodyPartsType(bodyPartsType);
            updateBodyPartsType(bodyPartsType);
            postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void replySettingNotSupported(Integer publish_id, SettingCode type, Object value) {
        if (type == SettingCode.ICSettingPublishCodeSetRulerUnit) {
            RulerUnit setValue = (RulerUnit) value;
            userInfo.rulerUnit = setValue;
            updateRulerUnit(setValue);
            worker.sendSettingCallback(publish_id, SettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else if (type == SettingCode.ICSettingPublishCodeSetRulerBodyPartsType) {
            BodyPartsType setValue = (BodyPartsType) value;
            updateBodyPartsType(setValue);
            worker.sendSettingCallback(publish_id, SettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else {
            worker.sendSettingCallback(publish_id, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        super.onUserInfoUpdated(newInfo, oldInfo);
        // Only a unit change is pushed to the device; other user info changes send nothing.
        if (newInfo.rulerUnit != oldInfo.rulerUnit) {
            updateRulerUnit(newInfo.rulerUnit);
        }
    }

    @Override
    public void onReadData(byte[] data, String serUuidStr, CharacteristicInfo characteristic, Exception error) {

        // Data from other services is ignored.
        if (serUuidStr.equalsIgnoreCase("")) {
            a_2 packet = protocol.a(data);
            decodePacket(packet, characteristic.uuid);
        }
    }
}
