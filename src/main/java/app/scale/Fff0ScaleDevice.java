package app.scale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ble.worker.BleWorker;
import util.BitReader;
import util.BleUtils;
import util.BodyCalc;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import model.LegacyWeightData;
import model.MeasureData;
import types.BfaType;
import types.BleState;
import types.ConnectState;
import types.Sex;
import request.WriteRequest;
import ble.CharacteristicInfo;
import upload.UploadEvents.UploadEventType;

/**
 * FFF0 device worker, receiving data through FFF1 notifications and writing commands to FFF2.
 */
public class Fff0ScaleDevice extends BleWorker {

    /**
     * The current weighing. It is replaced on every live-weight frame and created on demand by the
     * flag 1 and flag 2 paths.
     */
    MeasureData measure;    // measured data from scale
    CountdownTimer holdTimer;
    int state;
    /**
     * True after a stable upload from the hold timer or a flag 2 frame. It is cleared when the
     * weight moves by more than 0.05 kg or a live-weight frame arrives.
     */
    boolean stable;
    /**
     * Used for queueing packets to write to BLE characteristic
     */
    private Integer sendIndex;
    /**
     * A FIFO of frames to write. The head frame is the one being written, sendIndex indexes its
     * chunks, and sending is true while a write awaits its callback.
     */
    private ArrayList<BleWorker.DataBlock> packetQueue;
    private boolean sending;

    /**
     * Enqueues a single packet to be sent, then start sending it if it is the first packet.
     * @param data the single packet of data to enqueue.
     */
    private void enqueuePacket(byte[] data){
        // Wraps one packet as a single-chunk frame.
        ArrayList<byte[]> packets = new ArrayList<>();
        packets.add(data);
        BleWorker.DataBlock block = new BleWorker.DataBlock();
        block.index = 0;
        block.chunks = packets;
        enqueueFrame(block);
    }

    /**
     * Enqueues a data frame for sending through BLE, containing 1 or more packets of data.
     * After enqueuing, starts to send data through BLE if it is the first packet set.
     * @param frame the data frame to enqueue.
     */
    private void enqueueFrame(BleWorker.DataBlock frame){
        // Null or empty frames are ignored.
        if (frame == null || frame.chunks.size() == 0) return;
        // The size is taken before the add, so writing starts only when the queue was empty and
        // nothing is in flight. Otherwise onWriteData drives the rest in order.
        Integer pos = packetQueue.size();
        // enqueue the frame
        packetQueue.add(frame);
        // start sending if nothing is in flight
        if (!sending && pos.intValue() == 0){
            // enqueue first packet
            sendIndex = 0;
            List<byte[]> packets = packetQueue.get(0).chunks;
            // write data to device
            sending = true;
            // Written with response, so onWriteData is called and advances the queue.
            writeData(packets.get(sendIndex), "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF2-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Processes incoming data from the FFF1 BLE characteristic, parsing it into
     * measurement information to post.
     * @param value the data bytes that was received.
     * @param name the UUID of the characteristic that data was received from.
     */
    private void parseWeightFrame(byte[] value, String name){
        // Frames are big-endian: header 0xDB, command id, then content type. Types 1 and 2
        // continue with a uint16 weight in 0.01 kg, a uint16 resistance, an int32 time in seconds
        // and a uint8 flag. Type 3 continues with one byte. Frames with any other header are
        // dropped.
        BitReader r = BitReader.wrap(value);
        r.setLittleEndian(false);
        if (r.readUInt8() != (0xdb & 0xff)) return;
        r.readUInt8();  // command id
        int contentType = r.readUInt8();
        if (contentType==1){
            // data content
            int weight =  r.readShort();
            int resistance =  r.readShort();
            int utc =  r.readInt32();
            int stable =  r.readUInt8();
            // e.g. raw 7015 gives 70.15 kg and weightG 70150.
            float weight_float = (float)weight / 100;
            Logger.info(LogTag.get(), "weight="+weight+",adc="+resistance+",isStable="+stable);
            // Flag 1 posts an unstabilized weight and holds it for 10 s. Flag 2 posts a stabilized
            // weight with body values. Any other flag posts a live weight.
            if (stable == 1){
                // initial data
                if (measure == null){
                    measure = new MeasureData();
                }
                // After a stable upload, a move of more than 0.05 kg starts a new hold, e.g. 70.15
                // kg then 70.25 kg.
                if (this.stable && Math.abs(measure.weightKg - weight_float) > 0.05){
                    this.stable = false;
                    measure.isStabilized = false;
                }
                if (!this.stable){
                    // Repeats within 0.005 kg of the posted weight are ignored while the timer
                    // runs, so the 10 s countdown is not restarted.
                    if (Math.abs(weight_float - measure.weightKg) < 0.005  && holdTimer != null){
                        // ignore
                        return;
                    }
                    measure.isHistoryData = false;
                    BfaType bfa = BleUtils.getDefaultBfaType();
                    measure.bfaType = bfa;

                    measure.kgScaleDivision = 0;
                    measure.lbScaleDivision = 4;
                    measure.stLbScaleDivision = 4;
                    measure.precisionKg = 2;
                    measure.precisionStLb = 1;
                    measure.precisionLb = 1;

                    measure.weightG = weight*10;
                    measure.weightKg = weight_float;
                    measure.weightLb = BleUtils.kgToLb(weight_float, 1);

                    double lb = measure.weightLb;
                    // Whole stones are truncated and the remainder is kept in pounds, so 154.6 lb
                    // gives 11 st and about 0.6 lb.
                    measure.weightSt = (int)(lb/14);
                    measure.weightStLb = lb - measure.weightSt * 14;

                    measure.isStabilized = false;
                    measure.adc = 0;
                    // The time comes from the frame, not the phone clock.
                    measure.time = utc;

                    // uploads discrete (temporary) weight
                    postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measure.clone());

                    // start hold timer for 10 secs, in place of the one for an earlier weight
                    final MeasureData snapshot = measure.clone();
                    snapshot.isStabilized = true;
                    if (holdTimer != null) {
                        holdTimer.cancel();
                    }
                    holdTimer = CountdownTimer.create(10000, new CountdownTimer.TaskCallback() {
                        @Override
                        public void run() {
                            if (holdTimer != null) {
                                holdTimer.cancel();
                                holdTimer = null;
                            }
                            // Set so that later flag 1 frames within 0.05 kg of this weight are
                            // skipped.
                            Fff0ScaleDevice.this.stable = true;
                            // at end of timer, upload the held weight as stable
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, snapshot);
                        }
                    });
                    holdTimer.start();
                }
            }else if (stable == 2){
                // initial data
                if (measure == null){
                    measure = new MeasureData();
                }
                if (this.stable && Math.abs(measure.weightKg - weight_float) > 0.05){
                    this.stable = false;
                    measure.isStabilized = false;
                }
                // Any move over 0.05 kg clears stable, whether or not it was set.
                if (Math.abs(measure.weightKg - weight_float) > 0.05){
                    this.stable = false;
                    measure.isStabilized = false;
                }
                if (!this.stable) {
                    // A repeat of the final weight that was already posted as stable is dropped.
                    if ((Math.abs(weight_float - measure.weightKg) < 0.005) && measure.isStabilized)
                        return;
                    // The timer is stopped so the flag 1 snapshot cannot post after this final
                    // result.
                    if (holdTimer != null) {
                        holdTimer.cancel();
                        holdTimer = null;
                    }
                    measure.isHistoryData = false;
                    BfaType bfa = BleUtils.getDefaultBfaType();
                    measure.bfaType = bfa;

                    measure.kgScaleDivision = 0;
                    measure.lbScaleDivision = 4;
                    measure.stLbScaleDivision = 4;
                    measure.precisionKg = 2;
                    measure.precisionStLb = 1;
                    measure.precisionLb = 1;

                    measure.weightG = weight * 10;
                    measure.weightKg = weight_float;
                    measure.weightLb = BleUtils.kgToLb(weight_float, 1);

                    double lb = measure.weightLb;
                    measure.weightSt = (int) (lb / 14);
                    measure.weightStLb = lb - measure.weightSt * 14;

                    measure.adc = resistance;
                    measure.time = utc;
                    measure.isStabilized = true;
                    this.stable = true;
                    // Body values are computed only when resistance is nonzero. Otherwise a
                    // weight-only stable result is posted.
                    if (resistance != 0){
                        measure.adc = resistance;
                        // Raw values of 1500 or more are rescaled with the weight, so 5000 at
                        // 70.15 kg gives (5000 - 1000 - 280.6) / 0.6 / 10, about 619.9. Smaller
                        // values pass through unchanged.
                        if (measure.adc >= 1500){
                            // adjust raw values at or above 1500
                            measure.adc = (measure.adc - 1000 + measure.weightKg*10*(-0.4)) / 0.6 / 10;
                        }
                        final BfaType bfa2 = BleUtils.getDefaultBfaType();
                        measure.bfaType = bfa2;
                        Integer sex = userInfo.sex.ordinal();
                        Integer height = userInfo.height;
                        Integer age = userInfo.age;
                        measure.bmi = BodyCalc.calcBmi(weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.bodyFatPercent = BodyCalc.calcBodyFatPercent(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.subcutaneousFatPercent = BodyCalc.calcSubcutaneousFatPercent(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.visceralFat = BodyCalc.calcVisceralFat(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.musclePercent = BodyCalc.calcMusclePercent(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.bmr = BodyCalc.calcBmr(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.boneMass = BodyCalc.calcBoneMass(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.moisturePercent = BodyCalc.calcMoisturePercent(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.physicalAge = BodyCalc.calcPhysicalAge(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal()).intValue();
                        measure.proteinPercent = BodyCalc.calcProteinPercent(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                        measure.skeletalMusclePercent = BodyCalc.calcSkeletalMusclePercent(measure.adc, 0.0, sex, age, weight_float, height, bfa2.getValue(), userInfo.peopleType.ordinal());
                    }
                    // uploads stable weight result
                    postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measure.clone() );
                }
            }else {
                // uploads unstable weight
                double old_kg = 0.0;
                // A live-weight frame stops any hold timer, so no held snapshot is posted after it,
                // and a new weight starts a fresh measure.
                if (measure != null) {
                    old_kg = measure.weightKg;
                }
                if (holdTimer != null) {
                    holdTimer.cancel();
                    holdTimer = null;
                }
                // A repeat within 0.005 kg of the previous weight is not posted, and measure is
                // kept for the next comparison.
                if (Math.abs(weight_float - old_kg) < 0.005){
                    return;
                }
                measure = new MeasureData();
                this.stable = false;
                measure.isHistoryData = false;
                BfaType bfa = BleUtils.getDefaultBfaType();
                measure.bfaType = bfa;

                measure.kgScaleDivision = 0;
                measure.lbScaleDivision = 4;
                measure.stLbScaleDivision = 4;
                measure.precisionKg = 2;
                measure.precisionStLb = 1;
                measure.precisionLb = 1;

                measure.weightG = weight*10;
                measure.weightKg = weight_float;
                measure.weightLb = BleUtils.kgToLb(weight_float, 1);

                double lb = measure.weightLb;
                measure.weightSt = (int)(lb/14);
                measure.weightStLb = lb - measure.weightSt * 14;

                measure.weightKg = weight_float;
                measure.adc = resistance;
                measure.time = utc;
                measure.isStabilized = false;
                postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measure.clone());
            }
        }else if (contentType == 3){
            // Byte 3 maps to state 1 and byte 4 to state 0. Any other value is ignored. The result
            // is posted as a map with type 1.
            int c = r.readUInt8();
            int stable = 0;
            if (c==3){
                stable = 1;
            }else if (c==4){
                stable = 0;
            }else {
                return;
            }
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("type", Integer.valueOf(1));
            info.put("state", Integer.valueOf(stable));
            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData,info);
        }else if (contentType == 2){
            // weight and impedance data
            int weight =  r.readShort();
            int resistance =  r.readShort();
            int utc =  r.readInt32();
            r.readUInt8();
            LegacyWeightData data = new LegacyWeightData();
            data.bfaType = BleUtils.getDefaultBfaType();

            data.kgScaleDivision = 0;
            data.lbScaleDivision = 4;
            data.stLbScaleDivision = 4;
            data.precisionKg = 2;
            data.precisionStLb = 1;
            data.precisionLb = 1;

            data.weightG = weight*10;
            data.weightKg = (float)weight/100;
            data.weightLb = BleUtils.kgToLb(data.weightKg, 1);
            data.weightSt = (int)(data.weightLb / 14);
            data.weightStLb = data.weightLb - data.weightSt * 14;

            data.weightKg = (float)weight/100;
            data.time = utc;
            data.adc = resistance;
            if (data.adc >= 1500){
                data.adc = (data.adc - 1000 + data.weightKg*10*(-0.4)) / 0.6 / 10;
            }
            data.bfaType = BleUtils.getDefaultBfaType();
            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, data);
        }
    }

    /**
     * Sends the next data packet to the FFF2 BLE characteristic.
     */
    private void sendNextPacket(){
        // Called after each write callback. With nothing queued, the sender is reset to idle.
        if (packetQueue.size() == 0){
            this.sendIndex = 0;
            this.sending = false;
            return;
        }
        // get next index
        this.sendIndex = this.sendIndex + 1;
        this.sending = false;

        List<byte[]> packets = packetQueue.get(0).chunks;
        // When the current frame is exhausted, it is removed and the next frame, if any, starts at
        // chunk 0.
        if (this.sendIndex >= packets.size()){
            // remove last list
            this.sendIndex = 0;
            this.packetQueue.remove(0);
            if (this.packetQueue.size() != 0){
                // enqueue next frame
                packets = this.packetQueue.get(0).chunks;
            }else{
                // complete
                packets = null;
            }
        }
        // writes data, if next packet is available to be sent
        if (packets != null){
            // write data to device
            this.sending = true;
            try {
                // Blocks the calling thread for 100 ms before each following write. An interrupt
                // is printed and the write still goes ahead.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeData(packets.get(this.sendIndex), "0000FFF0-0000-1000-8000-00805F9B34FB",
                    "0000FFF2-0000-1000-8000-00805F9B34FB",
                    WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Disables notifications on FFF1, then calls the base implementation.
     */
    @Override
    public void disconnectManually() {
        // Notifications are turned off before the base disconnect runs.
        setNotify(false, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB");
        super.disconnectManually();
    }

    /**
     * Queues the time command, containing the current UTC timestamp, for the FFF2 characteristic.
     */
    void sendStartCommand(){
        // Frame layout: 0xBD, 5, 1, a big-endian int32 of seconds, then the XOR byte appended by
        // buildChecksumPacket, 8 bytes in all.
        BitReader cmd = BitReader.allocate(32);
        cmd.setLittleEndian(false);
        cmd.writeByte((byte)0xbd);
        cmd.writeByte((byte)5);
        cmd.writeByte((byte)1);
        int utc = (int)(System.currentTimeMillis() / 1000);
        cmd.writeInt32(utc);
        byte[] content = cmd.toByteArray();
        content = buildChecksumPacket(content);
        enqueuePacket(content);
    }

    /**
     * Queues the user information for the BLE device as an array of bytes.
     */
    void sendUserInfo(){
        // Frame layout: 0xBD, 9, 0, height, age, sex (1 for female), an int16 weight in 0.01 kg,
        // an int16 0, a byte 0, then the XOR byte, 12 bytes in all.
        BitReader cmd = BitReader.allocate(32);
        cmd.setLittleEndian(false);
        cmd.writeByte((byte)0xbd);
        cmd.writeByte((byte)9);
        cmd.writeByte((byte)0);
        // Values over 127 keep their low 8 bits, e.g. 175 is sent as 0xAF.
        cmd.writeByte(userInfo.height.byteValue());
        cmd.writeByte(userInfo.age.byteValue());
        cmd.writeByte((byte)(userInfo.sex == Sex.ICSexTypeFemal ? 1 : 0));
        double weight = userInfo.weight;
        // e.g. 70.5 kg is sent as 7050. Above 327.67 kg the short cast wraps.
        cmd.writeInt16((short) (weight*100));
        cmd.writeInt16((short)0);
        cmd.writeByte((byte)0);

        byte[] content = cmd.toByteArray();
        content = buildChecksumPacket(content);
        enqueuePacket(content);
    }

    /**
     * Calculates an XOR checksum of the data to send to device.
     * @param data the data, as byte array, to send to device.
     * @return the data with the checksum byte appended.
     */
    byte[] buildChecksumPacket(byte[] data){
        // XOR of every byte, e.g. BD 05 01 gives 0xB9. Sign extension of each byte only affects
        // bits above the low 8, which the final byte cast drops.
        BitReader r = BitReader.wrap(data);
        r.setLittleEndian(false);
        int res = 0;
        for (int i=0; i<data.length; i++){
            byte c = (byte) r.readUInt8();
            res ^= c;
        }

        BitReader w = BitReader.allocate(32);
        r.setLittleEndian(false);
        w.appendBytes(data);
        w.writeByte((byte)res);
        return w.toByteArray();
    }

    /**
     * Initializes the device worker, setting initial data and connecting to the device.
     */
    @Override
    public void onWorkerReady() {
        // The queue must exist before any command is enqueued, so it is created before connecting.
        this.packetQueue = new ArrayList<>();
        this.state = 0;
        this.stable = false;
        // connects to device
        connect();
    }

    /**
     * Finishes the worker when the BLE state changes.
     * @param state the new BLE state.
     */
    @Override
    public void onStateChanged(BleState state) {
        finishWorker();
    }

    /**
     * Starts service discovery if successfully connected to device via BLE.
     * Otherwise the hold timer is cancelled, the worker is terminated and a
     * disconnection event is posted.
     * @param state the BLE connection status result.
     * @param error any errors that occurred.
     */
    @Override
    public void onConnectChanged(ConnectState state, Exception error) {
        if (state == ConnectState.ICDeviceConnectStateConnected){
            discoverServices();
        }else{
            // The timer is stopped so no held snapshot is posted after the link is lost.
            if (this.holdTimer!=null){
                this.holdTimer.cancel();
                this.holdTimer = null;
            }
            // terminates the worker
            finishWorker();
            // posts disconnection event
            postWorkerEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Enables notification of FFF1 characteristic to receive weight data,
     * then sends the initial commands to BLE device.
     * @param serviceUuid the UUID of the BLE service whose characteristics were discovered.
     * @param characteristics a list of available characteristics.
     * @param error any errors that occurred.
     */
    @Override
    public void onCharacteristicsDiscovered(String serviceUuid, List<CharacteristicInfo> characteristics, Exception error) {
        // Only the FFF0 service is set up. Other services are ignored.
        if (serviceUuid.equalsIgnoreCase("0000FFF0-0000-1000-8000-00805F9B34FB")){
            setNotify(true, "0000FFF0-0000-1000-8000-00805F9B34FB", "0000FFF1-0000-1000-8000-00805F9B34FB");
            // Blocks this callback for 100 ms after requesting notifications, before any command
            // is queued. The four commands then go out in queue order, one per write callback:
            // user info, user info, time, time.
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Sends user information to device twice
            sendUserInfo();
            sendUserInfo();

            // Sends the current time twice
            sendStartCommand();
            sendStartCommand();
            // Connected is posted only after the FFF0 characteristics are found and the commands
            // are queued.
            postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected,null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> serviceUuid, Exception error) {
        // discover FFF0 characteristics
        discoverCharacteristics("0000FFF0-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Success or failure of trying to enable notifications on FFF1 characteristic.
     * @param serviceUuid the service that the characteristic being
     *                    enabled for notifications belongs to.
     * @param characteristic the characteristic being enabled.
     * @param error any errors that occurred.
     */
    @Override
    public void onNotifyChanged(String serviceUuid, CharacteristicInfo characteristic, Exception error) {
        super.onNotifyChanged(serviceUuid, characteristic, error);
    }

    /**
     * Receives packet information for parsing and processing.
     * @param data the incoming packet data received.
     * @param fromUuid the UUID of the service the data packet came from.
     * @param characteristic the characteristic that sent the data packet.
     * @param error any errors that occurred.
     */
    @Override
    public void onReadData(byte[] data, String fromUuid, CharacteristicInfo characteristic, Exception error) {
        // Only data from the FFF0 service is parsed.
        if (fromUuid.equalsIgnoreCase("0000FFF0-0000-1000-8000-00805F9B34FB")){
            parseWeightFrame(data, characteristic.uuid);
        }
    }

    /**
     * Sends the next packet of the current frame to the BLE device, that is being written to.
     * @param serviceUuid the service of the characteristic being written to.
     * @param characteristic the characteristic being written to.
     * @param error any errors by trying to write the data.
     */
    @Override
    public void onWriteData(String serviceUuid, CharacteristicInfo characteristic, Exception error) {
        super.onWriteData(serviceUuid, characteristic, error);
        // The base implementation runs first, then the next queued packet is written.
        sendNextPacket();
    }
}
