/*
 * Drives one scale over a BLE connection. After connecting it finds the FFB0 service, turns on
 * notifications for FFB2 and queues user info, time and unit commands, which are written chunk by
 * chunk to FFB1. Writes go through packetQueue one at a time: the head block is written one chunk
 * per write callback and is dropped only when the scale answers with a 204 packet, which also
 * sends the setting callback for that block's request id. Notifications from FFB0 are checked for
 * packet status, cut down to the first parsed row and dispatched by package_type into live
 * weights, stable weights and point data, which are posted as upload events. The fields hold
 * per-connection state that onWorkerReady resets before each connect.
 */
package app.scale;

import cn.icomon.icbleprotocol.ICBleProtocol;

import ble.worker.BleWorker;
import util.BleUtils;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import model.MeasureData;
import model.PointInfo;
import user.UserInfo;
import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.DeviceType;
import types.SettingCallBackCode;
import types.WeightUnit;
import request.WriteRequest;
import ble.CharacteristicInfo;
import setting.SettingPublish;
import upload.UploadEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker for scales that speak the ICBleProtocol balance-scale protocol over the FFB0 service.
 */
public class ScaleDevice extends BleWorker {

    /**
     * Makes sure the Connected event is posted at most once per worker run; it is reset in
     * onWorkerReady and set on the first successful type-3 (time) reply.
     */
    private boolean connectEventSent;
    /**
     * True while a chunk write is waiting for its callback; enqueuePacket checks it so a new block
     * never starts writing over a write still in flight.
     */
    private boolean writing;
    /**
     * FIFO of command blocks. The head is the block being written or, once all its chunks are out,
     * the block waiting for its 204 reply; later blocks wait behind it.
     */
    private ArrayList<DataBlock> packetQueue;
    /**
     * Index of the current chunk inside the head block's chunks list.
     */
    private Integer sendIndex;
    /**
     * Set once a stable weight has been posted, and cleared by 206/174 packets or a disconnect;
     * while set, later 202/170 packets are ignored and 193 point packets are posted.
     */
    private boolean inMeasurement;
    private ICBleProtocol protocol;
    /**
     * Last temperature read from the scale, carried into later records whose packets do not update
     * it.
     */
    private double temperature;
    /**
     * Optional timer, cancelled and cleared when events are unregistered or the link drops.
     */
    private CountdownTimer disposable;
    /**
     * Record for the current weighing; set to null after a stable weight is posted, so the next
     * packet starts a new record.
     */
    private MeasureData weightData;

    /**
     * Maps device type and communication type to the device_type number sent with every command.
     * Fat scale and balance give 2 when connected and 0 otherwise, a fat scale with temperature
     * gives 3 or 1, and any other type gives 0. Example: a temperature fat scale on
     * ICDeviceCommunicationTypeConnect sends 3.
     */
    private Integer mapDeviceTypeForProtocol() {
        DeviceType deviceType = this.device.deviceType;
        int protocolDeviceType;
        switch (deviceType) {
            case ICDeviceTypeFatScale:
                protocolDeviceType = this.device.communicationType == CommunicationType.ICDeviceCommunicationTypeConnect ? 2 : 0;
                break;
            case ICDeviceTypeFatScaleWithTemperature:
                protocolDeviceType = this.device.communicationType == CommunicationType.ICDeviceCommunicationTypeConnect ? 3 : 1;
                break;
            case ICDeviceTypeBalance:
                protocolDeviceType = this.device.communicationType == CommunicationType.ICDeviceCommunicationTypeConnect ? 2 : 0;
                break;
            default:
                protocolDeviceType = 0;
        }
        return Integer.valueOf(protocolDeviceType);
    }

    @Override
    public void unregisterEvents() {
        // Same timer cleanup as on disconnect, done before handing over to the base class.
        CountdownTimer d = disposable;
        if (d != null) {
            d.cancel();
            disposable = null;
        }
        super.unregisterEvents();
    }

    @Override
    public void onWorkerReady() {
        Logger.info(getClass().getName(), "scanInfo: " + device.data);
        // All per-connection state is reset before connect(), so each run starts with an empty
        // queue, no write in flight and the Connected event still pending.
        writing = false;
        temperature = 0.0;
        packetQueue = new ArrayList();
        sendIndex = 0;
        connectEventSent = false;
        inMeasurement = false;
        // The protocol object must exist before connect(), because onReadData and every send
        // method use it.
        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerBalanceScale);
        connect();
    }

    @Override
    public void onStateChanged(BleState newState) {
        // Any adapter state change ends the worker, whatever the new state is.
        finishWorker();
    }

    @Override
    public void onConnectChanged(ConnectState connectState, Exception exception) {
        // A connect that reports an exception is torn down instead of going on to service
        // discovery.
        if (exception != null && connectState == ConnectState.ICDeviceConnectStateConnected) {
            disconnect();
            return;
        }
        // A clean connect starts the chain of services, then FFB0 characteristics, then notify and
        // the first commands.
        if (connectState == ConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }
        // Every other state counts as a disconnect. The measurement flag is cleared so the next
        // connection accepts a stable weight again.
        CountdownTimer d = disposable;
        if (d != null) {
            d.cancel();
            disposable = null;
        }
        inMeasurement = false;
        finishWorker();
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    @Override
    public void onServicesDiscovered(List<String> uuids, Exception exception) {
        // The discovered list and any error are not examined; FFB0 characteristics are requested
        // directly.
        discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<CharacteristicInfo> characteristics, Exception exception) {
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            // Notifications on FFB2 are enabled before any command is queued. The commands go in
            // the order user info (2), time (3), unit (4), each with request id 0; only the first
            // is written at once, and each later one waits for the reply to the one before it.
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            sendUserInfo();
            sendTimeSync();
            sendWeightUnit(userInfo.weightUnit, 0);
        }
    }

    @Override
    public void onWriteData(String serviceUuid, CharacteristicInfo characteristic, Exception exception) {
        // Each finished write moves on to the next chunk of the head block; the write's error is
        // not examined.
        sendNextPacket();
    }

    @Override
    public void onReadData(byte[] bytes, String serviceUuid, CharacteristicInfo characteristic, Exception exception) {
        if (serviceUuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            // Only data from the FFB0 service is handled; the characteristic uuid is passed as the
            // second argument.
            handleIncomingPacket(protocol.a(bytes), characteristic.uuid);
        }
    }

    @Override
    public void replySettingNotSupported(Integer requestId, SettingPublish.SettingCode settingCode, Object payload) {
        // Unit changes are handled by queuing a unit command that carries the caller's request id,
        // so its callback is sent when the scale's 204 reply for that block arrives. Any other
        // setting is answered as not supported right away.
        if (settingCode == SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit) {
            sendWeightUnit((WeightUnit) payload, requestId);
            return;
        }
        sendSettingCallback(requestId, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        // Queues a new user info command with request id 0 behind any pending blocks.
        sendUserInfo();
    }

    private void handleIncomingPacket(cn.icomon.icbleprotocol.a_2 packet, String serial) {
        cn.icomon.icbleprotocol.a_2.a_3 status = packet.a;
        // Only perfect packets go on. Error and verify-error statuses are logged and dropped, and
        // any other non-perfect status is dropped without a log.
        if (status == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
            return;
        }
        if (status != cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect) {
            if (status != cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusImperfect && status == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusVerifyError) {
                Logger.error(LogTag.get(), "verify data error");
                return;
            }
            return;
        }
        // Only the first parsed row is used; an empty result is logged with the raw payload in hex
        // and ignored.
        List<Map<String, Object>> parsed = protocol.c(packet.b, 0);
        if (parsed.size() <= 0) {
            Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
            return;
        }
        Map<String, Object> row = parsed.get(0);
        Integer packageType = (Integer) row.get("package_type");
        Logger.debug(LogTag.get(), "decode data:%s", BleUtils.toJson(parsed));
        // 204 is the reply to the head block. Its type matches the number passed with the command
        // (2 user info, 3 time, 4 unit); state 0 maps to Failed and any other value to Success. A
        // reply that arrives while the queue is empty is ignored.
        if (packageType.intValue() == 204) {
            Integer subType = (Integer) row.get("type");
            Integer errorCode = (Integer) row.get("state");
            Logger.info(ScaleDevice4.class.getName(), "type : " + subType + "\t" + errorCode);
            if (packetQueue.size() <= 0) {
                return;
            }
            DataBlock block = packetQueue.get(0);
            if (subType.intValue() == 2 || subType.intValue() == 3 || subType.intValue() == 4) {
                SettingCallBackCode settingCallBackCode = SettingCallBackCode.ICSettingCallBackCodeSuccess;
                if (errorCode.intValue() == 0) {
                    settingCallBackCode = SettingCallBackCode.ICSettingCallBackCodeFailed;
                }
                // Connected is posted only after the scale has acknowledged the time command, so
                // listeners see it after a real exchange.
                if (subType.intValue() == 3 && !connectEventSent && settingCallBackCode == SettingCallBackCode.ICSettingCallBackCodeSuccess) {
                    connectEventSent = true;
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
                }
                sendSettingCallback(block.index, settingCallBackCode);
            }
            // -1 lets the increment in sendNextPacket land on 0. After the removal it raises -1 to
            // 0 and writes chunk 0 of the next block, or resets to 0 when the queue is empty.
            sendIndex = -1;
            packetQueue.remove(0);
            sendNextPacket();
        } else if (packageType.intValue() != 206 && packageType.intValue() != 174) {
            // 169 is a live reading with temperature, posted as unstable only when weight_kg moved
            // by more than about 0.0001 from the record: 70.0000 to 70.0002 posts, 70.0000 to
            // 70.00005 does not.
            if (packageType.intValue() == 169) {
                boolean hasMeaningfulDifference;
                // The temperature is stored even when no event is posted.
                if (weightData == null) {
                    MeasureData measureData = new MeasureData();
                    weightData = measureData;
                    measureData.userId = userInfo.userId;
                }
                temperature = ((Double) row.get("temperature")).doubleValue();
                double weightKg = ((Double) row.get("weight_kg")).doubleValue();
                double weightLb = ((Double) row.get("weight_lb")).doubleValue();
                Integer weightSt = (Integer) row.get("weight_st");
                double weightStLb = ((Double) row.get("weight_st_lb")).doubleValue();
                int weightG = ((Integer) row.get("weight_g")).intValue();
                Integer kgDivision = (Integer) row.get("kg_scale_division");
                Integer lbDivision = (Integer) row.get("lb_scale_division");
                Integer scalePrecision = (Integer) row.get("precision");

                weightData.temperature = temperature;
                if (Math.abs(weightKg - weightData.weightKg) > 9.999999747378752E-5d) {
                    weightData.weightG = weightG;
                    weightData.kgScaleDivision = kgDivision;
                    weightData.lbScaleDivision = lbDivision;
                    weightData.precisionKg = scalePrecision;
                    weightData.precisionStLb = scalePrecision;
                    weightData.precisionLb = scalePrecision;
                    weightData.weightKg = weightKg;
                    weightData.weightLb = weightLb;
                    weightData.weightSt = weightSt;
                    weightData.weightStLb = weightStLb;
                    weightData.isStabilized = false;
                    weightData.time = System.currentTimeMillis() / 1000;
                    hasMeaningfulDifference = true;
                } else {
                    hasMeaningfulDifference = false;
                }
                if (hasMeaningfulDifference) {
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                }
            } else if (packageType.intValue() != 202 && packageType.intValue() != 170) {
                // 193 carries an x/y point, stamped with the current time in seconds and posted
                // only after a stable weight has set inMeasurement.
                if (packageType.intValue() == 193 && inMeasurement) {
                    Integer pointX = (Integer) row.get("x");
                    Integer pointY = (Integer) row.get("y");
                    PointInfo pointInfo = new PointInfo();
                    pointInfo.setTime(System.currentTimeMillis() / 1000);
                    pointInfo.setX(pointX);
                    pointInfo.setY(pointY);
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pointInfo);
                }
            } else if (inMeasurement) {
            } else {
                // 202 and 170 are stable weights. Only the first one per weighing is posted,
                // because inMeasurement is set here and the branch above drops later ones until a
                // 206/174 packet clears it.
                if (weightData == null) {
                    MeasureData measureData = new MeasureData();
                    weightData = measureData;
                    measureData.userId = userInfo.userId;
                }
                inMeasurement = true;
                double weightKg = ((Double) row.get("weight_kg")).doubleValue();
                double weightLb = ((Double) row.get("weight_lb")).doubleValue();
                Integer weightSt = (Integer) row.get("weight_st");
                double weightStLb = ((Double) row.get("weight_st_lb")).doubleValue();
                int weightG = ((Integer) row.get("weight_g")).intValue();
                Integer kgDivision = (Integer) row.get("kg_scale_division");
                Integer lbDivision = (Integer) row.get("lb_scale_division");
                Integer scalePrecision = (Integer) row.get("precision");
                boolean hasTemperature = ((Integer) row.get("has_temperature")).intValue() == 1;
                // Temperature is replaced only when the packet has one and it differs by more than
                // about 0.001; otherwise the stored temperature field is written back unchanged.
                if (hasTemperature && Math.abs(((Double) row.get("temperature")).doubleValue() - weightData.temperature) > 0.0010000000474974513d) {
                    temperature = ((Double) row.get("temperature")).doubleValue();
                    weightData.temperature = temperature;
                }
                weightData.weightG = weightG;
                weightData.kgScaleDivision = kgDivision;
                weightData.lbScaleDivision = lbDivision;
                weightData.precisionKg = scalePrecision;
                weightData.precisionStLb = scalePrecision;
                weightData.precisionLb = scalePrecision;
                weightData.weightKg = weightKg;
                weightData.weightLb = weightLb;
                weightData.weightSt = weightSt;
                weightData.weightStLb = weightStLb;
                weightData.temperature = temperature;
                weightData.isStabilized = true;
                weightData.time = System.currentTimeMillis() / 1000;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
                // With the record dropped, the next weight packet of any type starts a new
                // MeasureData for the current user.
                weightData = null;
            }
        } else {
            // 206 and 174 are live readings that also end the previous measurement, so the next
            // stable weight is accepted again.
            inMeasurement = false;
            if (weightData == null) {
                MeasureData measureData2 = new MeasureData();
                weightData = measureData2;
                measureData2.userId = userInfo.userId;
            }
            double weightKg = ((Double) row.get("weight_kg")).doubleValue();
            double weightLb = ((Double) row.get("weight_lb")).doubleValue();
            Integer weightSt = (Integer) row.get("weight_st");
            double weightStLb = ((Double) row.get("weight_st_lb")).doubleValue();
            Integer precision = (Integer) row.get("precision");
            Integer temperaturePresent = (Integer) row.get("has_temperature");
            int weightG = ((Integer) row.get("weight_g")).intValue();
            Integer kgDivision = (Integer) row.get("kg_scale_division");
            Integer lbDivision = (Integer) row.get("lb_scale_division");
            boolean shouldUpload = false;
            // For 206, a temperature change of more than about 0.001 also triggers an upload even
            // when the weight is unchanged; for 174, only a weight change of more than about
            // 0.0001 does.
            if (packageType.intValue() == 206) {
                if (Math.abs(weightKg - weightData.weightKg) > 9.999999747378752E-5d) {
                    shouldUpload = true;
                }
                if (temperaturePresent.intValue() == 1) {
                    double d = ((Double) row.get("temperature")).doubleValue();
                    if (Math.abs(d - weightData.temperature) > 0.0010000000474974513d) {
                        shouldUpload = true;
                        temperature = ((Double) row.get("temperature")).doubleValue();
                        weightData.temperature = temperature;
                    }
                }
            } else if (Math.abs(weightKg - weightData.weightKg) > 9.999999747378752E-5d) {
                shouldUpload = true;
            }
            if (shouldUpload) {
                weightData.weightG = weightG;
                weightData.kgScaleDivision = kgDivision;
                weightData.lbScaleDivision = lbDivision;
                weightData.weightKg = weightKg;
                weightData.weightLb = weightLb;
                weightData.precisionKg = precision;
                weightData.precisionStLb = precision;
                weightData.precisionLb = precision;
                weightData.weightKg = weightKg;
                weightData.weightLb = weightLb;
                weightData.weightSt = weightSt;
                weightData.weightStLb = weightStLb;
                weightData.time = System.currentTimeMillis() / 1000;
                weightData.isStabilized = false;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, weightData.clone());
            }
        }
    }

    /**
     * Chunks are written in list order, one per write callback.
     */
    private void enqueueWriteData(List<byte[]> chunks, Integer requestId) {
        DataBlock block = new DataBlock();
        // The block carries the request id, which is passed to sendSettingCallback when its reply
        // arrives.
        block.index = requestId;
        block.chunks = chunks;
        enqueuePacket(block);
    }

    private void enqueuePacket(DataBlock block) {
        // Null blocks and blocks with no chunks are dropped without a log. A write starts only
        // when the queue was empty and nothing is in flight; otherwise the block waits behind
        // earlier blocks until they are replied to.
        if (block != null && block.chunks.size() != 0) {
            Integer queueSize = packetQueue.size();
            packetQueue.add(block);
            if (writing || queueSize.intValue() != 0) {
                return;
            }
            sendIndex = 0;
            List<byte[]> payloads = packetQueue.get(0).chunks;
            writing = true;
            // Writes go to FFB1 with response, so onWriteData fires and drives the next chunk.
            writeData(payloads.get(sendIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    private void sendTimeSync() {
        HashMap<String, Object> commandData = new HashMap<>();
        commandData.put("device_type", mapDeviceTypeForProtocol());
        // Time is sent as whole seconds since the epoch, narrowed to int.
        commandData.put("time", (int) (System.currentTimeMillis() / 1000));
        enqueueWriteData(protocol.e(commandData, 3), 0);
    }

    private void sendWeightUnit(WeightUnit weightUnit, Integer requestId) {
        Logger.debug(LogTag.get(), "update weight unit:%s", weightUnit);
        HashMap<String, Object> commandData = new HashMap<>();
        commandData.put("device_type", mapDeviceTypeForProtocol());
        commandData.put("unit", weightUnit.getValue());
        enqueueWriteData(protocol.e(commandData, 4), requestId);
    }

    private void sendUserInfo() {
        HashMap<String, Object> commandData = new HashMap<>();
        commandData.put("device_type", mapDeviceTypeForProtocol());
        // Sex is sent as the enum ordinal, so reordering that enum changes what the scale
        // receives.
        commandData.put("sex", userInfo.sex.ordinal());
        commandData.put("age", userInfo.age);
        commandData.put("height", userInfo.height);
        commandData.put("user_index", userInfo.userIndex);
        enqueueWriteData(protocol.e(commandData, 2), 0);
    }

    /**
     * Moves forward only inside the head block and never removes a block; removal is left to the
     * 204 handler. Example with two chunks: the first callback moves 0 to 1 and writes chunk 1,
     * and the second moves to 2, past the end, so sendIndex returns to 0 and writing stays false
     * until the reply.
     */
    private void sendNextPacket() {
        if (packetQueue.size() == 0) {
            sendIndex = 0;
            writing = false;
            return;
        }
        sendIndex = sendIndex + 1;
        writing = false;
        List<byte[]> chunks = packetQueue.get(0).chunks;
        if (sendIndex >= chunks.size()) {
            chunks = null;
            sendIndex = 0;
        }
        if (chunks != null) {
            writing = true;
            writeData(chunks.get(sendIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
}
