/*
 * Turns text records from a ruler's notifications into measurement upload events. Chunks arriving
 * in onReadData are collected in receiveBuffer and split on carriage returns; complete records go
 * to decodeRulerData, and an unfinished trailing record stays buffered for the next chunk.
 * decodeRulerData compares each reading with the shared measurement field and posts a unit change
 * or a new measurement only when something differs. onWorkerReady must run first, because it
 * creates receiveBuffer and protocol and starts the chain connect, discoverServices,
 * discoverCharacteristics and setNotify.
 */
package app.ruler;

import util.BitReader;
import util.BleUtils;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;

import cn.icomon.icbleprotocol.ICBleProtocol;

import ble.worker.BleWorker;

import ble.CharacteristicInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Measurement;

import user.UserInfo;

import types.BleState;
import constants.BodyPartsType;
import types.ConnectState;
import constants.MeasureMode;
import constants.RulerUnit;
import types.SettingCallBackCode;

import setting.SettingPublish.SettingCode;

import upload.UploadEvents.UploadEventType;

public class RulerGemHandler extends BleWorker {

    private ICBleProtocol protocol;
    /**
     * Holds the bytes of a record that has not yet seen its closing carriage return, carried
     * between onReadData calls.
     */
    private BitReader    receiveBuffer;
    private CountdownTimer timer;
    private    boolean connecting;
    private    boolean ready;
    /**
     * Last reading posted, kept to suppress repeats; created on the first type 0 record.
     */
    private Measurement               measurement;

    private void decodeRulerData(byte[] bytes, String mac) {
        List<Map<String, Object>> ret = protocol.c(bytes, 0);
        for (Map<String, Object> map : ret) {
            Logger.info(LogTag.get() , "decode data:%s", BleUtils.toJson(map));
            Integer type = (Integer) map.get("type");
            // Only maps whose "type" is 0 are treated as readings; type 1 maps are read but do
            // nothing.
            if (type == 0) {
                int state = (int) map.get("state");
                Double  inch = (Double) map.get("inch");
                Double  cm = (Double) map.get("");
                Integer mm = (Integer) map.get("mm");
                Integer unit = (Integer) map.get("unit");
                Integer mode = (Integer) map.get("mode");
                if (measurement == null) {
                    measurement = new Measurement();
                }
                // A "state" of 1 marks the reading as locked, which is stored as
                // measurement.stabilized.
                boolean lock = state == 1;

                boolean  needUpload = false;
                RulerUnit u         = RulerUnit.ICRulerUnitCM;
                // A unit of 0 selects centimetres; any other value selects inches.
                if (unit == 0) {
                    u = RulerUnit.ICRulerUnitCM;
                } else {
                    u = RulerUnit.ICRulerUnitInch;
                }
                UserInfo info = userInfo;
                // The unit change is stored in userInfo and posted as a map with type 2 before the
                // duplicate check below, so it is reported even when the reading itself is
                // dropped.
                if (info.rulerUnit != u) {
                    info.rulerUnit = u;
                    HashMap<String, Object> map2 = new HashMap<>();
                    map2.put("type", 2);
                    map2.put("unit", u);
                    worker.postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, map2);
                }
                // After a locked reading, a further reading within 0.001 cm returns from the whole
                // method, skipping any remaining maps. Example: locked at 42.5, then 42.5 again,
                // posts nothing.
                if (measurement.stabilized && Math.abs(cm - measurement.lengthCm) < 0.001f) {
                    return;
                }
                // A change in lock state alone is enough to post, e.g. 42.5 unlocked followed by
                // 42.5 locked.
                if (measurement.stabilized != lock) {
                    needUpload = true;
                }
                if (Math.abs(cm - measurement.lengthCm) > 0.001f) {
                    needUpload = true;
                }
                if (needUpload) {
                    measurement.stabilized = lock;
                    measurement.lengthInch = inch;
                    measurement.lengthCm = cm;
                    // Raw length is centimetres times 100, truncated to int: 42.5 gives 4250.
                    measurement.lengthRaw = (int) (cm * 100);
                    measurement.unit = userInfo.rulerUnit;
                    measurement.mode = MeasureMode.ICRulerMeasureModeLength;
                    measurement.precisionInch = 2;
                    measurement.precisionCm = 1;
                    measurement.partsType = BodyPartsType.ICRulerPartsTypeShoulder;
                    measurement.time = System.currentTimeMillis() / 1000;
                    // The field keeps the new values for the next comparison, while the clone is
                    // what is posted.
                    worker.postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measurement.clone());
                }
            } else if (type == 1) {

            }
        }
        // Logged only when nothing was returned for the whole chunk.
        if (ret.size() == 0) {
            Logger.error(LogTag.get() , "decode failed:%s", BleUtils.bytesToHex(bytes));
        }
    }

    @Override
    public void unregisterEvents() {
        // The timer is cancelled and cleared before the base class unregisters.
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
        receiveBuffer = BitReader.allocate(64);
        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerRulerGem);
        connect();
    }

    /**
     * Any change in Bluetooth state ends the worker.
     */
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
    public void onCharacteristicsDiscovered(String serUuidStr, List<CharacteristicInfo> characteristics,Exception error){
        // Connected is posted only after notify is set on the service that was asked for.
        if (serUuidStr.equalsIgnoreCase("")) {
            setNotify(true, "", "");     //此处可设置自定义返回通道
            postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void replySettingNotSupported(Integer publish_id, SettingCode type, Object value) {
        // No setting is handled here; every publish is answered with not-supported.
        worker.sendSettingCallback(publish_id, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }



    /**
     * Example: the buffer holds "12.3" and data is "4\r56". allStr is then "12.34\r56", "12.34\r"
     * goes to the decoder, and "56" is kept for the next chunk. If the data ended with "\r", every
     * piece would be decoded.
     */
    @Override
    public void onReadData(byte[] data, String serUuidStr, CharacteristicInfo characteristic,Exception error) {
        if (!serUuidStr.equalsIgnoreCase("")) return;//此处可判断自定义返回通道
        byte[] bytes = data;
        receiveBuffer.appendBytes(bytes);
        byte[] allBytes = receiveBuffer.toByteArray();
        String allStr   = new String(allBytes);
        List<String> strList = new ArrayList<>();
        // String.split drops trailing empty strings, so an input made only of carriage returns
        // yields an empty array.
        String[] array = allStr.split("\r");
        if (array.length == 0) {
            return;
        }
        // Empty pieces from consecutive carriage returns are dropped: "\r\r5" gives just "5".
        for (String s : array) {
            if (s.length() > 0) {
                strList.add(s);
            }
        }
        BitReader writer = BitReader.allocate(64);
        // Every piece but the last is complete, because a carriage return followed it; each gets
        // its terminator restored.
        for (int i = 0; i < strList.size() - 1; i++) {
            String str = strList.get(i);
            writer.appendBytes(str.getBytes());
            writer.writeByte((byte)13);
        }
        // The buffer is emptied before the tail may be put back, so decoded bytes are never kept.
        receiveBuffer.clear();
        String endStr = strList.get(strList.size() - 1);
        // The last piece is complete only if the joined text ends with a carriage return;
        // otherwise it waits in receiveBuffer.
        if (allStr.charAt(allStr.length() - 1) != '\r') {
            receiveBuffer.appendBytes(endStr.getBytes());
        } else {
            writer.appendBytes(endStr.getBytes());
            writer.writeByte((byte)13);
        }
        bytes = writer.toByteArray();
        decodeRulerData(bytes, characteristic.uuid);
    }


}
