/*
 * Runs an over-the-air firmware upgrade through one BLE service, 5833FF01. onWorkerReady loads the
 * firmware file's partition info and then connects. Discovery enables notifications, and the
 * device's replies then arrive in onReadData, where handleResponse picks the next message by
 * response type: file info or status request, part info, block groups, then finish. Control
 * messages pass through a FIFO of DataBlocks that writes one chunk per write callback, while block
 * data is written directly without response. Progress and the final result are posted as upload
 * events of type 5.
 */
package ota;

import util.BleUtils;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import util.TaskRunner;

import cn.icomon.icbleprotocol.ICBleProtocol;

import ble.worker.BleWorker;
import ble.worker.TypedBleWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import user.UserInfo;

import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.SettingCallBackCode;
import api.UpgradeStatus;

import request.WriteRequest;

import ble.BleProperty;
import ble.CharacteristicInfo;

import setting.SettingPublish;

import upload.UploadEvents;

public class OtaUpgrader extends TypedBleWorker {
    private CountdownTimer timer;
    private ICBleProtocol protocol;
    /**
     * FIFO of queued message groups. Only the head block is being written, and it is removed once
     * all its chunks have gone out.
     */
    private ArrayList<BleWorker.DataBlock> packets;
    /**
     * Index of the next chunk to write within the head block of packets.
     */
    private Integer packetIndex;
    /**
     * True while a with-response write from the queue is outstanding. A new group starts writing
     * at once only when this is false and the queue was empty.
     */
    private boolean writing;

    boolean ready;
    HashMap<String, Object> fileInfo;
    boolean isPPlusOta;
    int partIndex;
    int blockIndex;
    boolean success;
    /**
     * Sum of group_count over all partitions in the file, used as the denominator for progress.
     */
    int totalGroups;
    /**
     * Number of block groups sent so far, raised once per 0x84 or 0x87 reply.
     */
    int sentGroups;
    /**
     * Last percent posted, used to drop progress events that repeat the same value.
     */
    int lastPercent;

    /**
     * Wraps a chunk list into a DataBlock starting at chunk 0 and hands it to the queue.
     */
    private void enqueueGroup(List<byte[]> group) {
        final BleWorker.DataBlock block = new BleWorker.DataBlock();
        block.index = 0;
        block.chunks = group;
        enqueuePacketGroup(block);
    }

    /**
     * Appends a block and drops empty or null ones with a warning. If nothing was writing and the
     * queue was empty before the add, the first chunk is written at once, and onWriteData sends
     * the rest through sendNextPacket.
     */
    private void enqueuePacketGroup(BleWorker.DataBlock block) {
        if (block == null || block.chunks.size() == 0) {
            Logger.warn(LogTag.get(), "write data is empty");
            return;
        }
        Integer size = this.packets.size();
        this.packets.add(block);
        if (!writing && size == 0) {
            packetIndex = 0;
            List<byte[]> chunks = this.packets.get(0).chunks;
            writing = true;
            writeData(chunks.get(packetIndex), "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF02-9B8B-5191-6142-22A4536EF123", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!ready) {
            List<byte[]> chunks = this.packets.get(0).chunks;
            writeData(chunks.get(packetIndex), "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF02-9B8B-5191-6142-22A4536EF123", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
            this.packets.remove(0);
        }
    }

    /**
     * Handles each map that protocol.c returns for the notified bytes, in order, dispatching on
     * resp_type, so one notification can trigger several steps.
     */
    private void handleResponse(byte[] data, String uuid) {
        for (Map prop : protocol.c(data, 0)) {
            int cmd = (Integer) prop.get("resp_type");
            if (cmd == 0x81) {
                blockIndex = 0;
                sendPartInfo();
            } else if (cmd == 0x84) {
                sendBlocks();
                blockIndex++;
                sentGroups += 1;
                reportStatus(UpgradeStatus.ICUpgradeStatusUpgrading);
            } else if (cmd == 0x87) {
                sendBlocks();
                blockIndex++;
                sentGroups += 1;
                reportStatus(UpgradeStatus.ICUpgradeStatusUpgrading);
            } else if (cmd == 0x85) {
                // Moves to the next partition and restarts its blocks at 0 before asking for part
                // info.
                blockIndex = 0;
                partIndex += 1;
                sendPartInfo();
            } else if (cmd == 0x83) {
                // Success is set before finish is queued. The write callback then disconnects
                // instead of continuing the queue, and the disconnect ends the worker instead of
                // reconnecting.
                success = true;
                sendFinish();
                reportStatus(UpgradeStatus.ICUpgradeStatusSuccess);
            }
            Logger.info(LogTag.get(), "decode data: " + BleUtils.toJson(prop));
        }
    }

    /**
     * Called after each write callback; it advances to the next chunk of the head block. For
     * example, a head block with 2 chunks has chunk 0 written on enqueue and chunk 1 after the
     * first callback. After the second callback packetIndex is 2, which reaches the size, so the
     * block is removed and chunk 0 of the next block is written.
     */
    private void sendNextPacket() {
        if (packets.size() == 0) {
            packetIndex = 0;
            writing = false;
            return;
        }
        packetIndex += 1;
        writing = false;

        List<byte[]> chunks = packets.get(0).chunks;
        if (packetIndex >= chunks.size()) {
            packetIndex = 0;
            packets.remove(0);
            if (packets.size() != 0) {
                chunks = packets.get(0).chunks;
            } else {
                // With no further block, writing stays false, so the next enqueue starts a fresh
                // write.
                chunks = null;
            }
        }
        if (chunks != null) {
            writing = true;
            writeData(chunks.get(packetIndex), "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF02-9B8B-5191-6142-22A4536EF123", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    @Override
    public void disconnectManually() {
        // A broadcast device has no connection to close, so the worker only stops scanning and
        // ends.
        if (device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWorker();
        } else {
            // Notifications are switched off only while still connected, before the base class
            // disconnects.
            if (connectState == ConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF03-9B8B-5191-6142-22A4536EF123");
            }
            super.disconnectManually();
        }
    }

    /**
     * Upgrading progress is sentGroups over totalGroups, scaled to 0..100 and truncated: 3 of 8
     * groups gives 37.5, posted as 37. A repeated percent is skipped, success posts 100, and any
     * other status posts 0.
     */
    void reportStatus(UpgradeStatus status) {
        int percent = 0;
        if (status == UpgradeStatus.ICUpgradeStatusUpgrading) {
            // Multiplying by 1.0 forces double division; integer division would give 0 until every
            // group had been sent.
            percent = (int) (sentGroups / (totalGroups * 1.0) * 100);
            if (lastPercent == percent) {
                return;
            }
            lastPercent = percent;
        } else if (status == UpgradeStatus.ICUpgradeStatusSuccess){
            percent = 100;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", 5);
        data.put("status", status);
        data.put("percent", percent);
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
    }

    /**
     * Queues the message that protocol.e builds for type 5 with no extras. Devices not named
     * PPlusOTA get this as their first request.
     */
    void requestStatus() {
        HashMap<String, Object> extras = new HashMap<>();
        List<byte[]> group = protocol.e(extras, 5);
        if (group != null && group.size() > 0) {
            enqueueGroup(group);
        }
    }

    /**
     * Block data bypasses the queue: each chunk for the current part and block is written without
     * response to characteristic FF04.
     */
    void sendBlocks() {
        HashMap<String, Object>extras = new HashMap<>();
        extras.put("filepath", worker.otaFilePath);
        extras.put("part_index", partIndex);
        extras.put("block_index", blockIndex);
        List<byte[]> group = protocol.e(extras, 3);
        if (group != null && group.size() > 0) {
            for (byte[] data : group) {
                writeDataWithOption(data, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF04-9B8B-5191-6142-22A4536EF123",
                        WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse, 30);
            }
        }
    }

    void sendFileInfo() {
        HashMap<String, Object>extras = new HashMap<>();
        extras.put("filepath", worker.otaFilePath);
        List<byte[]> group = protocol.e(extras, 1);
        if (group != null && group.size() > 0) {
            enqueueGroup(group);
        }
    }

    void sendPartInfo() {
        HashMap<String, Object>extras = new HashMap<>();
        extras.put("filepath", worker.otaFilePath);
        extras.put("part_index", partIndex);
        List<byte[]> group = protocol.e(extras, 2);
        if (group != null && group.size() > 0) {
            enqueueGroup(group);
        }

    }

    void sendFinish() {
        HashMap<String, Object>extras = new HashMap<>();
        List<byte[]> group = protocol.e(extras, 6);
        if (group != null && group.size() > 0) {
            enqueueGroup(group);
        }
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
        // Resets all upgrade state, so the worker starts again from part 0 and 0 percent.
        ready = true;
        success = false;
        packets = new ArrayList();
        packetIndex = 0;
        writing = false;
        // The device name decides which first request is sent once notifications are on.
        isPPlusOta = worker.device.name.contains("PPlusOTA");
        partIndex = 0;
        blockIndex = 0;
        lastPercent = 0;
        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerJumpRopeOTA);

        totalGroups = 0;
        sentGroups = 0;
        HashMap<String, Object>extras = new HashMap<>();
        extras.put("filepath", worker.otaFilePath);
        // Reads the file info for the path. A nonzero code or an empty result reports an invalid
        // file and ends the worker through the task runner, without connecting.
        final List<Map<String, Object>> partitions = protocol.d(new byte[1], 1, extras);
        if (partitions != null && partitions.size() > 0) {
            this.fileInfo = (HashMap) partitions.get(0);
            int code = (Integer) this.fileInfo.get("code");
            Logger.info(LogTag.get(), "load file: " + code);
            if (code != 0) {
                TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        reportStatus(UpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        finishWorker();
                    }
                });
                return;
            }
            List<Map> items = (List<Map>) fileInfo.get("partitions");
            // Each partition entry must carry an Integer group_count, or unboxing it fails.
            for (Map info : items) {
                final Integer groupCount = (Integer) info.get("group_count");
                totalGroups += groupCount;
            }
            // Connecting starts only after the file has loaded with code 0 and its groups are
            // counted.
            connect();
        } else {
            Logger.info(LogTag.get(), "load file fail, " + worker.otaFilePath);
            TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    reportStatus(UpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    finishWorker();
                }
            });
            return;
        }
    }

    @Override
    public void onStateChanged(BleState state) {
        // Any Bluetooth adapter state change ends the worker.
        finishWorker();
    }

    @Override
    public void onConnectChanged(ConnectState state, Exception e) {
        // On connect, service discovery begins. On disconnect after success, the worker ends and
        // posts a disconnected event; otherwise it asks to reconnect.
        if (state == ConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (success) {
                finishWorker();
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
            } else {
                requestReconnect();
            }
        }
    }

    @Override
    public void onCharacteristicsDiscovered(String service, List<CharacteristicInfo> characteristics, Exception e) {
        if (service.equalsIgnoreCase("5833FF01-9B8B-5191-6142-22A4536EF123")) {
            for (CharacteristicInfo characteristic : characteristics) {
                if (characteristic.uuid.equalsIgnoreCase("5833FF02-9B8B-5191-6142-22A4536EF123")
                        && (characteristic.properties & BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }
            // Enabling notifications on FF03 leads to onNotifyChanged, which sends the first
            // request.
            setNotify(true, "5833FF01-9B8B-5191-6142-22A4536EF123", "5833FF03-9B8B-5191-6142-22A4536EF123");
        }
    }

    @Override
    public void onServicesDiscovered(List<String> services, Exception e) {
        discoverCharacteristics("5833FF01-9B8B-5191-6142-22A4536EF123");
    }

    @Override
    public void replySettingNotSupported(Integer uniqueId, SettingPublish.SettingCode settingCode, Object settingData) {
        // Every setting request gets a not-supported reply while this worker runs.
        worker.sendSettingCallback(uniqueId, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onNotifyChanged(String service, CharacteristicInfo characteristic, Exception e) {
        if (service.equalsIgnoreCase("5833FF01-9B8B-5191-6142-22A4536EF123")) {
            // Only PPlusOTA devices start with file info; the others start with the status
            // request.
            if (!isPPlusOta) {
                requestStatus();
                return;
            }
            sendFileInfo();
        }
    }

    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        super.onUserInfoUpdated(newInfo, oldInfo);
    }

    @Override
    public void onReadData(byte[] data, String service, CharacteristicInfo characteristic, Exception e) {
        if (service.equalsIgnoreCase("5833FF01-9B8B-5191-6142-22A4536EF123")) {
            handleResponse(data, characteristic.uuid);
        }
    }

    @Override
    public void onWriteData(String service, CharacteristicInfo characteristic, Exception e) {
        // Each finished write either moves the queue on or, once success is set, closes the
        // connection.
        if (success) {
            disconnect();
        } else {
            sendNextPacket();
        }
    }
}
