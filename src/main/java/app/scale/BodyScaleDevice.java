/*
 * Drives a BLE body scale session: readiness resets state and connects, then a successful
 * connection chains service discovery, characteristic discovery and notification setup, after
 * which a sync packet is built from the user's sex, age and height. Incoming notifications go to
 * receiveData, which assembles a frame in buffer using the length announced by its start packet,
 * parses it into a comma-separated record, posts it as upload data and arms a countdown that
 * disconnects. Outgoing packets pass through writeQueue, a FIFO of DataBlock entries: enqueueWrite
 * starts the first chunk, and each write acknowledgement calls writeNext to send the next chunk or
 * block. The ready, writing and writeIndex fields are shared between these two write methods.
 */
package app.scale;

import ble.worker.BleWorker;
import util.BitReader;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import user.UserInfo;
import types.BleState;
import types.ConnectState;
import types.Sex;
import ble.CharacteristicInfo;
import upload.UploadEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BodyScaleDevice extends BleWorker {
    /**
     * Set in onWorkerReady and onNotifyChanged. In enqueueWrite it chooses between queued
     * with-response writes and an immediate without-response write of the head chunk.
     */
    boolean ready;
    /**
     * Frame reassembly area. onWorkerReady allocates 280 bytes, but every frame start, overflow
     * and completed frame replaces it with a fresh 248-byte array.
     */
    byte[] buffer;
    int readLength;
    /**
     * Total frame length decoded from the start packet. Zero means no frame is in progress, and
     * continuation packets are accepted only while it exceeds 100.
     */
    int expectedLength;
    /**
     * The pending disconnect countdown. It is cancelled on unregister and replaced after each
     * completed frame.
     */
    CountdownTimer timer;
    private boolean writing;
    /**
     * Position of the chunk being written within the head block of writeQueue.
     */
    private Integer writeIndex;
    /**
     * The head entry is the block in progress. It is removed only after its last chunk is
     * acknowledged.
     */
    private ArrayList<DataBlock> writeQueue;

    /**
     * Requires a non-null userInfo and age, and the age is truncated to one byte. Height is scaled
     * by 10 and stored big-endian in bytes 8 and 9. For example, height 170 gives 1700 = 0x06A4,
     * so byte 8 is 6 and byte 9 is 0xA4.
     */
    public void sendSyncCommand() {
        int height = userInfo.height * 10;
        byte[] payload = new byte[12];
        payload[0] = 2;
        payload[1] = 72;
        payload[2] = 16;
        payload[3] = 10;
        payload[4] = 72;
        payload[5] = 67;
        payload[6] = (byte) (userInfo.sex == Sex.ICSexTypeMale ? 1 : 0);
        payload[7] = (byte) (userInfo.age.intValue());
        payload[8] = (byte) ((height & 65280) >> 8);
        payload[9] = (byte) (height & 255);
        payload[10] = 0;
        payload[11] = 3;

        // checksum over bytes 1..9
        for (int i = 1; i < 10; i++) {
            payload[10] += payload[i];
        }
        // The byte sum wraps modulo 256. Keeping its low 6 bits and adding 10 gives a value from
        // 10 to 73; for example, a sum of 200 gives 200 & 63 = 8, then 18.
        payload[10] &= 63;
        payload[10] += 10;
        // A single-chunk block, so one write and its acknowledgement complete it.
        ArrayList<byte[]> chunks = new ArrayList<>();
        chunks.add(payload);
        writePackets(chunks);
    }

    @Override
    public void unregisterEvents() {
        // Cancelling here stops a countdown from calling disconnect after the worker's events are
        // torn down.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.unregisterEvents();
    }

    private void writePackets(List<byte[]> chunks) {
        DataBlock block = new DataBlock();
        block.index = 0;
        block.chunks = chunks;
        enqueueWrite(block);
    }

    @Override
    public void onWorkerReady() {
        // All queue and buffer state must exist before connect, because enqueueWrite and
        // receiveData dereference writeQueue and buffer in later callbacks.
        this.ready = true;
        this.writing = false;
        this.writeQueue = new ArrayList<>();
        this.writeIndex = 0;
        this.buffer = new byte[280];
        this.expectedLength = 0;
        this.readLength = 0;
        connect();
    }

    @Override
    public void onStateChanged(BleState state) {
        // Any BLE state change ends the worker, whatever the new state is.
        finishWorker();
    }

    @Override
    public void onConnectChanged(ConnectState state, Exception error) {
        // Only a connected state continues to discovery. Every other state ends the worker and
        // posts a disconnected event.
        if (state == ConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
            return;
        }
        finishWorker();
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<CharacteristicInfo> list, Exception error) {
        setNotify(true, "", "");
    }

    @Override
    public void onServicesDiscovered(List<String> list, Exception error) {
        discoverCharacteristics("");
    }

    @Override
    public void onNotifyChanged(String serviceUUID, CharacteristicInfo characteristicInfo, Exception error) {
        if (!serviceUUID.equalsIgnoreCase("") || !characteristicInfo.uuid.equalsIgnoreCase("")) {
            return;
        }
        this.ready = true;

        // This blocks the callback thread for 160 before syncing. An interruption is only printed,
        // and the sync is still sent.
        try {
            Thread.sleep(160);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendSyncCommand();
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
    }

    @Override
    public void onWriteData(String serviceUUID, CharacteristicInfo characteristicInfo, Exception error) {
        // The error argument is not examined, so a failed write still advances the queue.
        writeNext();
    }

    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        super.onUserInfoUpdated(newInfo, oldInfo);
        // The packet is rebuilt from userInfo after the superclass handles the update.
        sendSyncCommand();
    }

    @Override
    public void onReadData(byte[] value, String serviceUUID, CharacteristicInfo characteristicInfo, Exception error) {
        receiveData(value, characteristicInfo.uuid);
    }

    /**
     * A packet of more than 3 bytes starting with 2, 72 opens a frame. Other packets are appended
     * only while expectedLength exceeds 100, and are otherwise dropped. A frame is parsed only
     * when a continuation packet completes it, never on the start packet alone.
     */
    private void receiveData(byte[] data, String uuid) {
        if (data.length > 3 && data[0] == 2 && data[1] == 72) {
            // Bytes 2 and 3 each carry 6 bits offset by 10, low part first, plus 4. For example,
            // data[2]=20 and data[3]=12 give 10 + 2*64 + 4 = 142.
            this.expectedLength = ((data[2] - 10) & 63) + ((data[3] - 10) & 63) * 64 + 4;
            this.buffer = new byte[248];
            this.readLength = 0;
            if (data.length > this.buffer.length) {
                // Zeroing expectedLength makes later continuations fall through until a new start
                // packet arrives.
                this.expectedLength = 0;
                Logger.error(LogTag.get(), "packet length exceeds buffer");
                return;
            }
            System.arraycopy(data, 0, this.buffer, 0, data.length);
            this.readLength += data.length;
            Logger.debug(getClass().getSimpleName(), "readlen=" + this.readLength + ", all_len=" + this.expectedLength);
        } else if (this.expectedLength > 100) {
            // A continuation that would not fit in the space left in buffer discards the whole
            // frame.
            if (this.readLength < 0 || data.length > this.buffer.length - this.readLength) {
                this.readLength = 0;
                this.expectedLength = 0;
                this.buffer = new byte[248];
                Logger.error(LogTag.get(), "packet length exceeds buffer");
                return;
            }
            System.arraycopy(data, 0, this.buffer, this.readLength, data.length);
            this.readLength += data.length;
            Logger.debug(getClass().getSimpleName(), "readlen=" + this.readLength + ", all_len=" + this.expectedLength);

            if (this.readLength < this.expectedLength) {
                return;
            }
            // Reads big-endian from offset 6. Four 16-bit values are each divided by 10, then two
            // single bytes combine as first*10 + second; bytes 3 and 7 give 37. Parsing consumes
            // 98 bytes of buffer in total.
            BitReader reader = BitReader.wrap(this.buffer);
            reader.setLittleEndian(false);
            reader.skip(6);
            int year = (int)(reader.readShort() / 10.0);
            double month = reader.readShort() / 10.0;
            double weight = reader.readShort() / 10.0;
            double bmi = reader.readShort() / 10.0;
            double hour = reader.readUInt8() * 10 + reader.readUInt8();

            StringBuffer stb = new StringBuffer();
            stb.append(year + ",");
            stb.append(month + ",");
            // The user's sex ordinal and age sit between parsed fields. The record order is year,
            // month, sex, age, weight, bmi, hour, then ten values, each followed by a comma,
            // including the last.
            stb.append(userInfo.sex.ordinal() + ",");
            stb.append(userInfo.age + ",");
            stb.append(weight + ",");
            stb.append(bmi + ",");
            stb.append(hour + ",");

            ArrayList<Double> results = new ArrayList<>();

            // Raw 1234 gives 12.34 at index 3, 1.234 at indices 16 to 20, and 123.4 elsewhere.
            for (int i = 0; i < 41; i++) {
                int value = reader.readShort();
                double result = value / 10.0;

                if (i == 3)
                    result = value / 100.0;
                else if (i == 16 || i == 17 || i == 18 || i == 19 || i == 20)
                    result = value / 1000.0;

                results.add(result);
            }
            // Only indices 31 to 40 are placed in the record. The other 31 values are read but not
            // included.
            double bodyAge = results.get(31).doubleValue();
            double bodyType = results.get(32).doubleValue();
            double fat = results.get(33).doubleValue();
            double musle = results.get(34).doubleValue();
            double visceralFat = results.get(35).doubleValue();
            double waterLevel = results.get(36).doubleValue();
            double ffm = results.get(37).doubleValue();
            double skinColor= results.get(38).doubleValue();
            double protein = results.get(39).doubleValue();
            double bodyState = results.get(40).doubleValue();

            stb.append(bodyAge + ",");
            stb.append(bodyType + ",");
            stb.append(fat + ",");
            stb.append(musle + ",");
            stb.append(visceralFat + ",");
            stb.append(waterLevel + ",");
            stb.append(ffm + ",");
            stb.append(skinColor + ",");
            stb.append(protein + ",");
            stb.append(bodyState + ",");
            Logger.debug(getClass().getSimpleName(), "upload data: " + stb.toString());

            HashMap<String, Object> params = new HashMap<>();
            params.put("data", stb.toString());
            params.put("type", 1048576);
            // Resetting before posting means the next start packet begins a clean frame.
            this.readLength = 0;
            this.expectedLength = 0;
            this.buffer = new byte[248];
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, params);
            // Replacing any earlier countdown means only the latest frame's 2000 countdown
            // triggers disconnect. Its callback cancels itself first.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            this.timer = CountdownTimer.create(2000, new CountdownTimer.TaskCallback() {
                @Override
                public void run() {
                    BodyScaleDevice.this.timer.cancel();
                    BodyScaleDevice.this.disconnect();
                }
            });
            this.timer.start();
        }
    }

    /**
     * A null or empty block is only logged. When ready, idle and the queue was empty before
     * adding, chunk 0 is written with response, and the acknowledgement then drives writeNext;
     * otherwise the block waits. When not ready, the head block's first chunk is written without
     * response immediately, and the block stays queued.
     */
    private void enqueueWrite(DataBlock writeDataModel) {
        if (writeDataModel != null && writeDataModel.chunks.size() != 0) {
            Integer queueSize = Integer.valueOf(this.writeQueue.size());
            this.writeQueue.add(writeDataModel);
            if (this.ready && !this.writing && queueSize.intValue() == 0) {
                this.writeIndex = 0;
                List<byte[]> subData = this.writeQueue.get(0).chunks;
                this.writing = true;
                writeData(subData.get(this.writeIndex.intValue()), "", "", request.WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
            } else if (!this.ready) {
                writeData(this.writeQueue.get(0).chunks.get(0), "", "", request.WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
            }
            return;
        }
        Logger.error(LogTag.get(), "write data is empty");
    }

    /**
     * Moves to the next chunk, or past the last chunk drops the head block and starts chunk 0 of
     * the next one. For example, with a two-chunk head, the first acknowledgement sends chunk 1
     * and the second removes the block. An empty queue just clears writing.
     */
    private void writeNext() {
        List<byte[]> subData = null;
        if (this.writeQueue.size() == 0) {
            this.writeIndex = 0;
            this.writing = false;
            return;
        }
        this.writeIndex = Integer.valueOf(this.writeIndex.intValue() + 1);
        this.writing = false;
        List<byte[]> chunks = this.writeQueue.get(0).chunks;
        if (this.writeIndex.intValue() >= chunks.size()) {
            this.writeIndex = 0;
            this.writeQueue.remove(0);
            if (this.writeQueue.size() != 0) {
                subData = this.writeQueue.get(0).chunks;
            }
        } else {
            subData = chunks;
        }
        if (subData != null) {
            this.writing = true;
            writeData(subData.get(this.writeIndex.intValue()), "", "", request.WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
}
