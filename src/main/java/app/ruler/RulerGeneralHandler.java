/*
 * Handles a ruler that either advertises readings without a connection or sends them over a
 * connection. In broadcast mode onWorkerReady posts Connected and starts a scan, and each
 * advertisement reaches decodePacket through onScanDevice; in connected mode notification data
 * reaches the same method through onReadData. decodePacket syncs unit and mode into userInfo and
 * then posts live readings (0xa0), a final reading (0xa1, after which the shared measurement is
 * cleared), or stored history records (0xa2). updateSettings writes the user's unit, mode, clock
 * and UTC offset to the device after notify setup and whenever unit or mode changes.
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
import java.util.TimeZone;

import ble.worker.BleWorker;

import model.Measurement;

import user.UserInfo;

import types.BleState;
import constants.BodyPartsType;
import types.CommunicationType;
import types.ConnectState;
import constants.MeasureMode;
import constants.RulerUnit;
import types.SettingCallBackCode;

import request.WriteRequest;

import ble.Packet;
import ble.CharacteristicInfo;

import setting.SettingPublish.SettingCode;

import upload.UploadEvents.UploadEventType;

public class RulerGeneralHandler extends BleWorker {

    private CountdownTimer timer;
    private    boolean connecting;
    private    boolean ready;
    /**
     * In-progress reading shared across 0xa0 packets; set to null after an 0xa1 packet posts it,
     * so the next session starts with a new object.
     */
    private Measurement measurement;

    /**
     * Created in onWorkerReady; decodePacket and updateSettings both use it, so neither may run
     * before that.
     */
    private ICBleProtocol       protocol;

    /**
     * Branches on the status in packet.a: only the perfect status is decoded, error and
     * verify-error statuses are logged, and the imperfect status does nothing.
     */
    private void decodePacket(a_2 packet, String mac) {

        a_2.a_3 status = packet.a;
        if (status == a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
        }else if (  status == a_2.a_3.ICBlePacketStatusPerfect ) {
            List<Map<String, Object>>   ret   = protocol.c(packet.b, 0);
            if (ret.size() > 0) {
                Logger.info(LogTag.get(), "decode data:%s",
                        BleUtils.toJson(ret));
                // Only the first decoded map is used, even if more were returned.
                Map<String, Object> map = ret.get(0);
                Integer packageType = (Integer) map.get("package_type");
                Integer unit   = (Integer) map.get("unit");

                boolean        needUpload = false;
                // A unit value matching neither centimetres nor inches falls back to centimetres.
                RulerUnit  newUnit = RulerUnit.ICRulerUnitCM;
                if (unit == RulerUnit.ICRulerUnitCM.getValue()) {
                    newUnit = RulerUnit.ICRulerUnitCM;
                }else if (unit == RulerUnit.ICRulerUnitInch.getValue()) {
                    newUnit = RulerUnit.ICRulerUnitInch;
                }
                UserInfo info = userInfo;
                // A unit change updates userInfo, posts a type 2 map, and sets needUpload so the
                // following 0xa0 reading is posted even if its length did not change.
                if (newUnit != info.rulerUnit ) {
                    info.rulerUnit = newUnit;
                    needUpload = true;
                    HashMap<String, Object> map2 = new HashMap<>();
                    map2.put("type", 2);
                    map2.put("unit", newUnit);
                    postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, map2);
                }

                // Live (0xa0) and final (0xa1) packets carry the same fields and share this
                // extraction.
                if (packageType ==  0xa0 || packageType == 0xa1 ) {

                    Integer  mm = (Integer) map.get("length_src");
                    Double  cm = (Double) map.get("length_cm");
                    Double  inch = (Double) map.get("length_in");
                    Integer  pt_in = (Integer) map.get("point_in");
                    Integer  pt_cm = (Integer) map.get("point_cm");
                    Integer  measureType = (Integer) map.get("type");
                    MeasureMode measureMode = MeasureMode.ICRulerMeasureModeLength;
                    // Any type other than the girth value is treated as length mode.
                    if (measureType == MeasureMode.ICRulerMeasureModeGirth.getValue()) {
                        measureMode = MeasureMode.ICRulerMeasureModeGirth;
                    }
                    // A mode change updates userInfo and posts a type 3 map, and also forces the
                    // reading below to be posted.
                    if (measureMode != info.rulerMode ) {
                        info.rulerMode = measureMode;
                        needUpload = true;
                        HashMap<String, Object> map2 = new HashMap<>();
                        map2.put("type", 3);
                        map2.put("mode", measureMode);
                        postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, map2);
                    }

                    // A live reading is stored unlocked and posted only if the raw length, unit or
                    // mode changed. Example: raw 1234 followed by 1234 with no other change is not
                    // posted; 1240 is.
                    if (packageType == 0xa0) {
                        if (measurement == null) {
                            measurement = new Measurement();
                        }
                        if (measurement.lengthRaw != mm) {    needUpload = true;   }
                        measurement.stabilized = false;
                        measurement.partsType = BodyPartsType.ICRulerPartsTypeShoulder;
                        measurement.precisionCm = pt_cm;
                        measurement.precisionInch = pt_in;
                        measurement.lengthCm = cm;
                        measurement.lengthInch = inch;
                        measurement.lengthRaw = mm;
                        measurement.mode = measureMode;
                        measurement.time = System.currentTimeMillis() / 1000;
                        if (needUpload) {
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData,  measurement.clone());
                        }
                    }else {
                        // For subType 3 a new object is made, so a final reading is posted even
                        // without an earlier 0xa0; for other subtypes an 0xa1 with no preceding
                        // 0xa0 finds measurement null and is dropped.
                        if (device.subType == 3) {
                            measurement = new Measurement();
                        }
                        // A final reading is always posted when a measurement exists, with no
                        // change check, and marked locked.
                        if (measurement != null) {
                            measurement.stabilized = true;
                            measurement.partsType = BodyPartsType.ICRulerPartsTypeShoulder;
                            measurement.precisionCm = pt_cm;
                            measurement.precisionInch = pt_in;
                            measurement.lengthCm = cm;
                            measurement.lengthInch = inch;
                            measurement.lengthRaw = mm;
                            measurement.mode = measureMode;
                            measurement.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData,  measurement.clone());
                            measurement = null;
                        }
                    }
                }
                else if ( packageType == 0xa2 ) {

                    List<Map<String, Object>>   mList = (List<Map<String, Object>>) map.get("datas");
                    for (Map<String,Object>  d : mList) {

                        Integer  mm = (Integer) d.get("length_src");
                        Double  cm = (Double) d.get("length_cm");
                        Double  inch = (Double) d.get("length_in");
                        Integer  pt_in = (Integer) d.get("point_in");
                        Integer  pt_cm = (Integer) d.get("point_cm");
                        Integer  measureType = (Integer) d.get("type");
                        // History records keep the time carried in the record, whereas live and
                        // final readings take the current clock in seconds.
                        int      time = (Integer) d.get("time");
                        MeasureMode measureMode = MeasureMode.ICRulerMeasureModeLength;
                        if (measureType == MeasureMode.ICRulerMeasureModeGirth.getValue()) {
                            measureMode = MeasureMode.ICRulerMeasureModeGirth;
                        }
                        Measurement m = new Measurement();
                        m.stabilized = true;
                        m.partsType = BodyPartsType.ICRulerPartsTypeShoulder;
                        m.precisionCm = pt_cm;
                        m.precisionInch = pt_in;
                        m.lengthCm = cm;
                        m.lengthInch = inch;
                        m.lengthRaw = mm;
                        m.mode = measureMode;
                        m.time = time;
                        postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadHistoryData,  m.clone());
                    }

                }
            }
            else {
                // Hex of the payload is logged when a perfect packet yields no maps.
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
            }
        }
        else if (status == a_2.a_3.ICBlePacketStatusImperfect){

        }
        else if ( status == a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    @Override
    public void disconnectManually() {
        if (device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWorker();
        }else {
            super.disconnectManually();
        }
    }

    /**
     * Sends unit, mode, current time and UTC offset in one write that waits for a response, using
     * the first byte array from protocol.e(map, 1).
     */
    public void updateSettings() {

        int time = (int) (System.currentTimeMillis() / 1000);
        // getOffset for the current instant includes any daylight-saving shift and is converted
        // from milliseconds to seconds: UTC+8 gives 28800000 ms, so 28800.
        int utc_offset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;

        HashMap<String, Object> map = new HashMap<>();
        map.put("unit", userInfo.rulerUnit.getValue());
        map.put("type", userInfo.rulerMode.getValue());
        map.put("time", time);
        map.put("utc_offset", utc_offset);
        Logger.info(LogTag.get(),  "update setting :%s", BleUtils.toJson(map));
        byte[] data = protocol.e(map, 1).get(0);
        writeData(data, "", "", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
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

        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerRulerGeneral);
        if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        }else {
            connect();
        }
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
        // Only the service that was asked for is set up. The thread pauses 300 ms after setNotify
        // before the settings write, and an interrupt is only printed, so the write and the
        // Connected event still follow.
        if (serUuidStr.equalsIgnoreCase("")) {
            setNotify(true, "", "");   //此处可设置自定义返回通道
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            updateSettings();
            postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onScanDevice(Packet scanResult) {
        byte[] advertisementData = scanResult.data;
        // Scan results without advertisement data are skipped; the rest pass through the same
        // decode path as notifications.
        if (advertisementData != null) {
            a_2 packet = protocol.a(advertisementData);
            decodePacket(packet, "");
        }
    }

    @Override
    public void replySettingNotSupported(Integer publish_id, SettingCode type, Object value) {
        if (type == SettingCode.ICSettingPublishCodeSetRulerUnit) {
            RulerUnit unit = (RulerUnit) value;
            userInfo.rulerUnit = unit;
            updateSettings();
            worker.sendSettingCallback(publish_id, SettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else if (type == SettingCode.ICSettingPublishCodeSetRulerMode) {
            MeasureMode mode = (MeasureMode) value;
            userInfo.rulerMode = mode;
            updateSettings();
            worker.sendSettingCallback(publish_id, SettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else {
            worker.sendSettingCallback(publish_id, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        super.onUserInfoUpdated(newInfo, oldInfo);
        // One updateSettings call covers both cases, because it always sends unit and mode
        // together.
        if (newInfo.rulerUnit != oldInfo.rulerUnit) {
            updateSettings();
        }else if (newInfo.rulerMode != oldInfo.rulerMode) {
            updateSettings();
        }
    }

    @Override
    public void onReadData(byte[] data, String serUuidStr, CharacteristicInfo characteristic,Exception error) {
        // Data from other services is ignored.
        if (serUuidStr.equalsIgnoreCase("")) {
            a_2 packet = protocol.a(data);
            decodePacket(packet, characteristic.uuid);
        }
    }
}
