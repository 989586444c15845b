/*
 * Drives a Bluetooth jump rope over its own packet protocol: it connects (or scans, for broadcast
 * devices), reads the standard Device Information characteristics one at a time, then enables
 * notifications on FFB2 and writes commands to FFB1. Outgoing commands go through a FIFO of chunk
 * lists, with one write in flight; onWriteData calls writeNext to release the next chunk. Incoming
 * FFB0 notifications are parsed and decoded into live state, end-of-session results, history
 * records and battery levels, which are posted as worker events. Distance and speed are derived
 * from the session time and the weight in worker.userInfo, which the user-info setting replaces.
 */
package app.scale;

import ble.worker.BleWorker;
import util.BleUtils;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import cn.icomon.icbleprotocol.ICBleProtocol;
import data.JumpRopeSegment;
import data.JumpRopeState;
import model.DeviceInfo;
import user.UserInfo;
import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.SettingCallBackCode;
import constant.SkipMode;
import request.WriteRequest;
import ble.BleProperty;
import ble.CharacteristicInfo;
import setting.SettingPublish;
import upload.UploadEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class JumpRopeDevice extends BleWorker {
    // helpers
    private ArrayList<String> infoCharacteristics;
    private int infoIndex;

    // data
    private ICBleProtocol protocol;
    boolean reading, initialized;
    private boolean writing;
    /**
     * The head block is the one being written; later blocks wait until every chunk of the head has
     * been acknowledged.
     */
    private ArrayList<BleWorker.DataBlock> packetQueue;
    /**
     * Chunk position inside the head block of packetQueue.
     */
    private Integer queueIndex;
    /**
     * Live session state, compared against each 0xa0 packet to drop repeats; set to null after a
     * session result is posted so the next session starts fresh.
     */
    JumpRopeState jumpState;
    private DeviceInfo deviceInfo;
    /**
     * Last battery level posted; -1 means none yet, so the first reading (if not -1) is always
     * posted.
     */
    int battery;

    // timers
    private CountdownTimer heartbeatTimer;

    /**
     * The time field of the last 0xa1 or 0xa3 record handled, shared by both so a repeated record
     * is posted once.
     */
    private int lastTime = 0;
    /**
     * Starts a write only when the queue was empty and nothing was in flight; otherwise the block
     * just waits and writeNext reaches it after the blocks ahead of it finish. Empty or null
     * blocks are rejected so the queue never holds a block with no chunk 0.
     */
    private void enqueue(BleWorker.DataBlock data) {
        if (data == null || data.chunks.size() == 0) {
            Logger.error(LogTag.get(), "write data is empty");
            return;
        }
        Integer oldCount = packetQueue.size();
        packetQueue.add(data);
        if (writing || oldCount != 0) return;
        queueIndex = 0;
        List<byte[]> chunks = packetQueue.get(0).chunks;
        byte[] chunk = chunks.get(queueIndex);
        writing = true;
        writeData(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
    }
    private void sendPackets(List<byte[]> packets) {
        BleWorker.DataBlock data = new BleWorker.DataBlock();
        data.index = 0;
        data.chunks = packets;
        enqueue(data);
    }
    /**
     * Called after each acknowledged write. With a head block of 2 chunks: enqueue wrote chunk 0,
     * the first call moves queueIndex to 1 and writes chunk 1, the second moves it to 2, which is
     * past the end, so the head is removed and the next block starts at chunk 0, or writing stops
     * if none is left.
     */
    private void writeNext() {
        if (packetQueue.size() == 0) {
            queueIndex = 0;
            writing = false;
            return;
        }
        queueIndex++;
        // Cleared before the next write so that, when the queue has just run dry, writing stays
        // false and the next enqueue can start again.
        writing = false;
        List<byte[]> chunks = packetQueue.get(0).chunks;
        if (queueIndex >= chunks.size()) {
            queueIndex = 0;
            packetQueue.remove(0);
            if (packetQueue.size() == 0)
                chunks = null;
            else
                chunks = packetQueue.get(0).chunks;
        }
        if (chunks != null) {
            byte[] chunk = chunks.get(queueIndex);
            writing = true;
            writeData(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
    private double calcDistance(int time, double weight) {
        if(time < 1 && weight < 0) return 0.0;
        // Whole numbers: weight loses its fraction and the result is whole before rounding; the
        // × 1000 is taken in long so that long sessions do not overflow. Time 60 with weight 70.5
        // gives 60 × 840 × 1000 / 3600 / 1000 = 14.
        double distance = time * ((int) weight * 12) * 1000L / 3600 / 1000;
        return BleUtils.round(distance);
    }
    /**
     * Distance per hour: distance 14 over time 60 gives 14 / 60 × 3600 = 840 before rounding; zero
     * time or negative distance gives 0.
     */
    private double calcSpeed(int time, double distance) {
        if (time < 1 || distance < 0) return 0.0;
        double speed = distance / time * 3600.0;
        return BleUtils.round(speed);
    }
    @SuppressWarnings("unchecked")
    private void decodePacket(cn.icomon.icbleprotocol.a_2 packet, String character) {
        // Only the Perfect status goes on to decoding; an Imperfect packet is dropped silently,
        // while Error and VerifyError are logged and dropped.
        if (packet.a == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
            return;
        }
        if (packet.a == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusImperfect) {
            return;
        }
        if (packet.a == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
            return;
        }
        if (packet.a != cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect) {
            return;
        }
        List<Map<String, Object>> response = protocol.c(packet.b, 0);
        for (Map<String, Object> obj : response) {
            Integer packetType = (Integer)obj.get("package_type");
            Logger.debug(LogTag.get(), "decode data:%s", BleUtils.toJson(response));
            // 0xa0 is a live status update, handled before any result: battery first, then mode,
            // then a repeat check.
            if (packetType == 0xa0) {
                int mode = (int)obj.get("mode");
                int param = (int)obj.get("param");
                int time = (int)obj.get("count_time");
                int count = (int)obj.get("count");
                int bat = (int)obj.get("battery");
                // A battery change is posted as a map with type 4, apart from the jump state.
                if (battery != bat) {
                    battery = bat;
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("battery", bat);
                    map.put("type", 4);
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                }
                if (jumpState == null) {
                    jumpState = new JumpRopeState();
                    // Count -1 makes the first status packet differ from the stored state, so it
                    // is posted even when the count is 0.
                    jumpState.count = -1;
                }
                // Mode 1 and any code outside 0–3 fall through to Freedom.
                SkipMode m = SkipMode.ICSkipModeFreedom;
                switch (mode) {
                    case 1:
                        break;
                    case 2:
                        m = SkipMode.ICSkipModeTiming;
                        break;
                    case 3:
                        m = SkipMode.ICSkipModeCount;
                        break;
                    case 0:
                        // Mode 0 stops here, after a battery change has already been posted, and
                        // leaves the jump state untouched.
                        return;
                }
                // Repeated packets with the same count, time and mode post nothing.
                if (jumpState.count == count && jumpState.jumpTime == time && m == jumpState.mode)
                    return;
                jumpState.mode = m;
                // Wall-clock Unix seconds at decode, unlike the 0xa1 and 0xa3 branches, which take
                // the time field from the packet.
                jumpState.time = (int) (System.currentTimeMillis() / 1000L);
                jumpState.jumpTime = time;
                jumpState.count = count;
                jumpState.setting = param;
                jumpState.distance = calcDistance(time, worker.userInfo.weight);
                jumpState.speed = calcSpeed(time, jumpState.distance);
                jumpState.hasSegments = false;
                // A clone is posted so that jumpState itself stays for comparing with the next
                // packet.
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, jumpState.clone());
            } else if (packetType == 0xa1) {
                int mode = (int) obj.get("mode");
                int setting = (int) obj.get("setting");
                int jumpTime = (int) obj.get("jumptime");
                int time = (int) obj.get("time");
                int jump = (int) obj.get("jump");
                int avg = (int) obj.get("avg");
                int fast = (int) obj.get("fast");
                List<Integer> durations = (List<Integer>) obj.get("durations");

                // A result whose time matches the last record handled is ignored and not
                // acknowledged again.
                if (lastTime == time) return;
                if (jumpState == null) jumpState = new JumpRopeState();
                jumpState.time = time;
                jumpState.hasSegments = true;
                lastTime = time;

                // An unknown mode code leaves the mode as it was, or null on a new state.
                switch (mode) {
                    case 1:
                        jumpState.mode = SkipMode.ICSkipModeFreedom;
                        break;
                    case 2:
                        jumpState.mode = SkipMode.ICSkipModeTiming;
                        break;
                    case 3:
                        jumpState.mode = SkipMode.ICSkipModeCount;
                        break;
                }
                List<JumpRopeSegment> segments = new ArrayList<>();
                // The durations list is read in pairs as count then time, so [30, 15, 20, 12]
                // yields two segments: 30 with time 15 and 20 with time 12.
                for (int i = 0; i < durations.size(); i += 2) {
                    JumpRopeSegment segment = new JumpRopeSegment();
                    segment.count = durations.get(i);
                    segment.time = durations.get(i + 1);
                    segments.add(segment);
                }
                jumpState.segments = segments;
                jumpState.average = avg;
                jumpState.fast = fast;
                jumpState.jumpTime = jumpTime;
                jumpState.count = jump;
                jumpState.setting = setting;
                jumpState.distance = calcDistance(jumpTime, worker.userInfo.weight);
                jumpState.speed = calcSpeed(jumpTime, jumpState.distance);
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, jumpState.clone());
                // Cleared so the next 0xa0 packet creates a new state with count -1 and is posted.
                jumpState = null;
                // Replies with a type-0 command carrying the packet type just handled.
                sendCommand(0xa1);
            } else if (packetType == 0xa3) {
                int mode = (int) obj.get("mode");
                int setting = (int) obj.get("setting");
                int jumpTime = (int) obj.get("jumptime");
                int time = (int) obj.get("time");
                int jump = (int) obj.get("jump");
                int avg = (int) obj.get("avg");
                int fast = (int) obj.get("fast");
                List<Integer> durations = (List<Integer>) obj.get("durations");

                // Shares lastTime with the 0xa1 branch, so a history record with the same time as
                // the last result is skipped.
                if (lastTime == time) return;
                JumpRopeState hs = new JumpRopeState();
                hs.time = time;
                hs.hasSegments = true;
                lastTime = time;

                switch (mode) {
                    case 1:
                        hs.mode = SkipMode.ICSkipModeFreedom;
                        break;
                    case 2:
                        hs.mode = SkipMode.ICSkipModeTiming;
                        break;
                    case 3:
                        hs.mode = SkipMode.ICSkipModeCount;
                        break;
                }
                List<JumpRopeSegment> segments = new ArrayList<>();
                for (int i = 0; i < durations.size(); i += 2) {
                    JumpRopeSegment segment = new JumpRopeSegment();
                    segment.count = durations.get(i);
                    segment.time = durations.get(i + 1);
                    segments.add(segment);
                }
                hs.segments = segments;
                hs.average = avg;
                hs.fast = fast;
                hs.jumpTime = jumpTime;
                hs.count = jump;
                hs.setting = setting;
                hs.distance = calcDistance(jumpTime, worker.userInfo.weight);
                hs.speed = calcSpeed(jumpTime, hs.distance);
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, hs.clone());
                sendCommand(0xa3);
            } else if (packetType == 0xa2) {
                int bat = (int)obj.get("battery");
                if (battery != bat) {
                    battery = bat;
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("battery", bat);
                    map.put("type", 4);
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                }
            }
        }
        // Logged after the loop, so an empty decode result is reported with the raw bytes instead
        // of passing silently.
        if (response.size() == 0) {
            Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
        }
    }
    /**
     * Builds a 0xc0 command carrying device type 96, current Unix seconds, mode, parameter and UTC
     * offset in seconds; at UTC+8 the offset is 28800. Nothing is queued if the protocol returns
     * no chunks.
     */
    private void sendSkipMode(int mode, int param) {
        int currentTime = (int)(System.currentTimeMillis() / 1000L);
        // The offset in force now, daylight saving included.
        int tz =  TimeZone.getDefault().getOffset(currentTime * 1000L) / 1000;
        HashMap<String, Object> param2 = new HashMap<>();
        param2.put("device_type", 96);
        param2.put("time", currentTime);
        param2.put("mode", mode);
        param2.put("param", param);
        param2.put("utc_offset", tz);
        List<byte[]> cmds = protocol.e(param2, 0xc0);
        if (cmds != null && cmds.size() > 0) {
            sendPackets(cmds);
        }
    }
    /**
     * Type-1 request on 0xc2; it is sent when the skip-stop setting arrives.
     */
    private void sendHistoryQuery() {
        HashMap<String, Object> param = new HashMap<String, Object>();
        param.put("device_type", 96);
        param.put("type", 1);
        List<byte[]> cmds = protocol.e(param, 0xc2);
        if (cmds != null && cmds.size() > 0) {
            sendPackets(cmds);
        }
    }
    /**
     * Type-0 request on 0xc2 carrying cmd; the decoder uses it to acknowledge 0xa1 and 0xa3
     * records.
     */
    private void sendCommand(int command) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("device_type", 96);
        param.put("type", 0);
        param.put("cmd", command);
        List<byte[]> cmds = protocol.e(param, 0xc2);
        if (cmds != null && cmds.size() > 0) {
            sendPackets(cmds);
        }
    }

    /**
     * Resets all per-connection state before any traffic, then chooses between scanning and
     * connecting.
     */
    @Override
    public void onWorkerReady() {
        infoCharacteristics = new ArrayList<>();
        // The standard Device Information characteristics: system ID, model number, software,
        // firmware and hardware revision, and manufacturer name.
        infoCharacteristics.add("00002a23-0000-1000-8000-00805f9b34fb");
        infoCharacteristics.add("00002a24-0000-1000-8000-00805f9b34fb");
        infoCharacteristics.add("00002a28-0000-1000-8000-00805f9b34fb");
        infoCharacteristics.add("00002a26-0000-1000-8000-00805f9b34fb");
        infoCharacteristics.add("00002a27-0000-1000-8000-00805f9b34fb");
        infoCharacteristics.add("00002a29-0000-1000-8000-00805f9b34fb");
        infoIndex = 0;

        deviceInfo = new DeviceInfo();
        reading = false;
        initialized = false;
        writing = false;
        packetQueue = new ArrayList<>();
        queueIndex = 0;
        // -1 forces the first battery reading to be posted.
        battery = -1;


        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerJumpRope);

        // Broadcast devices are reported connected at once because they are only scanned, never
        // connected.
        if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void onStateChanged(BleState state) {
        // Any Bluetooth adapter state change ends this worker.
        finishWorker();
    }

    @Override
    public void onConnectChanged(ConnectState state, Exception exception) {
        if (state == ConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            // On any state other than connected the timer is dropped, the worker is finished and a
            // disconnect is posted.
            if (heartbeatTimer != null) {
                heartbeatTimer.cancel();
                heartbeatTimer = null;
            }
            reading = false;
            finishWorker();
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String service, List<CharacteristicInfo> cs, Exception exception) {
        // The Device Information service starts the read chain with the first UUID; onReadData
        // continues it and then moves on to FFB0.
        if (service.equalsIgnoreCase("0000180a-0000-1000-8000-00805f9b34fb")) {
            readValue("0000180a-0000-1000-8000-00805f9b34fb", infoCharacteristics.get(infoIndex));
            infoIndex++;
        } else if (service.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            for (CharacteristicInfo info : cs) {
                if (info.uuid.equalsIgnoreCase("0000FFB1-0000-1000-8000-00805F9B34FB")
                        && (info.properties.intValue() & BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }
            // Notifications from FFB2 carry the device data decoded in onReadData.
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            try {
                // Pauses the calling thread 100 ms between enabling notifications and the first
                // write; an interrupt is only printed.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Mode 0 with parameter 0 is the first command after connecting; it also carries the
            // clock and UTC offset.
            sendSkipMode(0,0);

            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            // Posted once FFB0 is ready, so device info is complete only if the Device Information
            // service was read first.
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, deviceInfo.clone());
        }
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception exception) {
        // A failed or empty discovery drops the connection.
        if (exception != null || services == null) {
            disconnect();
            return;
        }
        // Device Information is read first when present; otherwise the worker goes straight to the
        // data service.
        if (services.contains("0000180a-0000-1000-8000-00805f9b34fb")) {
            discoverCharacteristics("0000180a-0000-1000-8000-00805f9b34fb");
        } else {
            discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void replySettingNotSupported(Integer sequence, SettingPublish.SettingCode code, Object value) {
        // Stores a clone of the user info, whose weight feeds calcDistance. The reply for this
        // code is still not-supported, from either the broadcast branch or the final else.
        if (code == SettingPublish.SettingCode.ICSettingPublishCodeSetUserInfo) {
            worker.mode = 1;
            worker.userInfo = ((UserInfo)value).clone();
        }
        // Broadcast devices answer not-supported to every setting, since there is no link to write
        // on.
        if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            worker.sendSettingCallback(sequence, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        if (code == SettingPublish.SettingCode.ICSettingPublishCodeSetSkipMode) {
            Map<String,Object> map = (Map<String,Object>)value;
            SkipMode mode = (SkipMode)map.get("mode");
            int setting = (int)map.get("setting");
            // The mode is sent as the enum ordinal plus one, so ordinal 0 becomes code 1.
            sendSkipMode(mode.ordinal() + 1, setting);
            sendSettingCallback(sequence, SettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (code == SettingPublish.SettingCode.ICSettingPublishCodeSetSkipStop) {
            sendHistoryQuery();
            sendSettingCallback(sequence, SettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else {
            sendSettingCallback(sequence, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void disconnectManually() {
        // Broadcast devices have no link, so stopping the scan and finishing the worker is the
        // whole disconnect.
        if (device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWorker();
        } else {
            // Notifications are turned off only while connected, before the base class drops the
            // link.
            if (connectState == ConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            }
            super.disconnectManually();
        }
    }

    @Override
    public void onReadData(byte[] data, String service, CharacteristicInfo info, Exception exception) {
        if (service.equalsIgnoreCase("0000180a-0000-1000-8000-00805f9b34fb")) {
            if (info.uuid.equalsIgnoreCase("00002a23-0000-1000-8000-00805f9b34fb")) {
                // Takes the last three bytes and then the first three, each group reversed; for 8
                // bytes d0–d7 this gives d7 d6 d5 d2 d1 d0, formatted as a MAC address.
                byte[] bytes = new byte[] {data[data.length - 1], data[data.length - 2], data[data.length - 3], data[2], data[1], data[0]};
                deviceInfo.systemId = BleUtils.toMacAddress(BleUtils.bytesToHex(bytes).replace(" ", ""));
            } else if (info.uuid.equalsIgnoreCase("00002a24-0000-1000-8000-00805f9b34fb")) {
                // Text characteristics are decoded with the platform default charset.
                deviceInfo.modelNumber = new String(data);
            } else if (info.uuid.equalsIgnoreCase("00002a26-0000-1000-8000-00805f9b34fb")) {
                deviceInfo.firmwareRevision = new String(data);
            } else if (info.uuid.equalsIgnoreCase("00002a28-0000-1000-8000-00805f9b34fb")) {
                deviceInfo.softwareRevision = new String(data);
            } else if (info.uuid.equalsIgnoreCase("00002a27-0000-1000-8000-00805f9b34fb")) {
                deviceInfo.hardwareRevision = new String(data);
            } else if (info.uuid.equalsIgnoreCase("00002a29-0000-1000-8000-00805f9b34fb")) {
                deviceInfo.manufacturer = new String(data);
            }
            // infoIndex reaches 6 once the last request has been issued, so this read was the
            // final one and discovery moves to the data service.
            if (infoIndex == infoCharacteristics.size()) {
                discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
            } else {
                readValue("0000180a-0000-1000-8000-00805f9b34fb", infoCharacteristics.get(infoIndex));
                infoIndex++;
            }
        } else if (service.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            // Every notification from the data service is parsed and decoded here; the UUID is
            // passed along but decodePacket does not use it.
            cn.icomon.icbleprotocol.a_2 packet = protocol.a(data);
            decodePacket(packet, info.uuid);
        }
    }

    @Override
    public void onWriteData(String service, CharacteristicInfo info, Exception exception) {
        // Each write completion, with or without an exception, releases the next queued chunk.
        writeNext();
    }


    @Override
    public void unregisterEvents() {
        // The timer is cancelled before the base class unregisters its events.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        super.unregisterEvents();
    }
}
