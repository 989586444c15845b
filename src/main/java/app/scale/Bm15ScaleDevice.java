/*
 * Turns broadcast scale advertisements into measurement uploads without a connection.
 * onWorkerReady builds the BM15 protocol object and starts scanning, onScanDevice passes each
 * advertisement's bytes through it, and decodePacket acts on the state value of the first decoded
 * map. State 0 posts live weights. State 1, and state 2 without impedance, start a hold that posts
 * the weight and arms a 5-second timer, and state 2 with a positive adc posts a stable result with
 * body-composition values. The fields measure, holding, uploaded and holdTimer carry one weighing
 * across packets, and the protocol must exist before scanning starts.
 */
package app.scale;

import cn.icomon.icbleprotocol.ICBleProtocol;
import cn.icomon.icbleprotocol.a_2;

import java.util.List;
import java.util.Map;

import ble.worker.BleWorker;
import util.BodyCalc;
import util.BleUtils;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import model.MeasureData;
import upload.UploadEvents.UploadEventType;
import ble.Packet;
import types.BleState;

/**
 * BM15 broadcast scale worker, decoding measurement data from BLE advertisements.
 */
public class Bm15ScaleDevice extends BleWorker {

    /**
     * uploaded is set once a stable result is posted, by the timer or by state 2, and blocks
     * further stable posts and timer restarts until a state-0 packet clears it; holding marks that
     * a hold has begun.
     */
    private boolean uploaded, holding;
    /**
     * Temperature from the latest decoded packet, copied into every posted measurement and timer
     * snapshot.
     */
    private double lastTemp;
    /**
     * Measurement built up across packets; null before the first decoded packet and again right
     * after a state-2 result is posted.
     */
    private MeasureData measure;
    /**
     * At most one pending delayed upload; it is replaced on each restart and nulled when it fires
     * or is cancelled.
     */
    private CountdownTimer holdTimer;
    private ICBleProtocol protocol;

    private void decodePacket(a_2 packet, String name){
        // Only the perfect status goes on to decoding; error and verify-error packets are logged,
        // and imperfect packets are dropped without a log.
        if (packet.a == a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
        }
        else if (packet.a == a_2.a_3.ICBlePacketStatusPerfect) {
            // Only the first map of the returned list is read; an empty list logs packet.b as hex
            // instead.
            List<Map<String,Object>> data = protocol.c(packet.b, 0);
            if (data.size() > 0){
                Map<String,Object> v = data.get(0);
                Integer packet_type = (Integer) v.get("package_type");
                Logger.info(LogTag.get(), "decode data:%s", BleUtils.toJson(data));

                Integer state = (Integer) v.get("state");
                double kg = (double)v.get("weight_kg");
                double lb = (double)v.get("weight_lb");
                Integer st = (Integer)v.get("weight_st");
                double st_lb = (double)v.get("weight_st_lb");
                int temp = (Integer)v.get("temp");
                // lastTemp is refreshed before any branch, so packets that post nothing still
                // update the temperature used by later uploads and snapshots.
                lastTemp = temp;
                double adc = (double)v.get("adc");
                Integer decimal = (Integer)v.get("precision");
                Integer g = (Integer)v.get("weight_g");
                Integer kg_sd = (Integer)v.get("kg_scale_division");
                Integer lb_sd = (Integer)v.get("lb_scale_division");
                // Only package type 1 is acted on: state 0 is a live weight, state 1 a hold, and
                // state 2 a result that may carry impedance.
                if (packet_type == 1 && state == 0){
                    // uploads the held measurement as stable, if not uploaded yet
                    if (holding){
                        // Cancelling first stops the timer from posting the same hold a second
                        // time after this post.
                        cancelHoldTimer();
                        if (!uploaded){
                            measure.isStabilized = true;
                            measure.temperature = lastTemp;
                            measure.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measure.clone());
                        }
                    }
                    // reset variables
                    uploaded = holding = false;
                    // creates new measurement object
                    if (measure == null) {
                        measure = new MeasureData();
                        measure.bfaType = userInfo.bfaType;
                    }
                    // A weight is posted only if it moved more than 0.0001 kg from the stored one;
                    // for example, a repeated 62.35 kg posts nothing, while 62.35 to 62.40 posts.
                    if (Math.abs(kg - measure.weightKg) > 1e-4f) {
                        measure.lbScaleDivision = lb_sd;
                        measure.kgScaleDivision = kg_sd;
                        measure.weightG = g;

                        measure.weightKg = kg;
                        measure.weightLb = lb;
                        measure.precisionKg = decimal;
                        measure.precisionStLb = decimal;
                        measure.precisionLb = decimal;

                        measure.weightKg = kg;
                        measure.weightLb = lb;
                        measure.weightSt = st;
                        measure.weightStLb = st_lb;
                        measure.temperature = lastTemp;
                        measure.time = System.currentTimeMillis() / 1000;
                        // Live weights from state 0 are always posted as unstable.
                        measure.isStabilized = false;

                        // upload result
                        postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measure.clone());
                    }
                }
                else if (packet_type == 1 && state == 1) {
                    // While holding, each further state-1 packet only rearms the timer with a
                    // fresh snapshot of the stored measure. This packet's weight is not copied in,
                    // so the held weight is the one from the first hold packet, and the post fires
                    // 5 s after the last state-1 packet.
                    if (holding) {
                        // start timer to upload
                        startHoldTimer();
                    }else{
                        // upload current data
                        if (measure == null) {
                            measure = new MeasureData();
                            measure.bfaType = userInfo.bfaType;
                        }
                        // In this branch holding is false, so needUpdate is true and the first
                        // weight of a hold is always stored, posted and followed by a timer start.
                        boolean needUpdate = !holding;
                        holding = true;
                        if (Math.abs(kg - measure.weightKg) > 1e-4f || needUpdate){
                            measure.kgScaleDivision = kg_sd;
                            measure.lbScaleDivision = lb_sd;
                            measure.weightG = g;

                            measure.weightKg = kg;
                            measure.weightLb = lb;
                            measure.precisionKg = decimal;
                            measure.precisionStLb = decimal;
                            measure.precisionLb = decimal;

                            measure.weightSt = st;
                            measure.weightStLb = st_lb;
                            measure.temperature = lastTemp;
                            measure.time = System.currentTimeMillis() / 1000;
                            measure.isStabilized = false;

                            // upload result
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measure.clone());

                            // start timer to upload
                            startHoldTimer();
                        }
                    }
                }
                else if (packet_type == 1 && state == 2) {
                    // A positive adc means the packet carries impedance, so the full result is
                    // computed here.
                    if (adc > 0){
                        // Without a stored measure there is no weight to compute from, so the
                        // packet is only logged.
                        if (measure != null) {
                            // Cancelling keeps a pending snapshot from being posted after this
                            // fuller result.
                            cancelHoldTimer();
                            Integer sex = userInfo.sex.ordinal();
                            Integer height = userInfo.height;
                            Integer age = userInfo.age;
                            // The weight comes from the stored measure, not from this packet, and
                            // is narrowed through float.
                            double kg1 = (float)measure.weightKg;

                            measure.bmi = BodyCalc.calcBmi(kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());

                            // stable
                            measure.isStabilized = true;
                            measure.temperature = lastTemp;
                            measure.time = System.currentTimeMillis() / 1000;
                            // Setting uploaded makes startHoldTimer return early and skips the
                            // stable post in state 0, until a state-0 packet resets it.
                            uploaded = true;

                            measure.adc = adc;
                            measure.bmi = BodyCalc.calcBmi(kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            // Each BodyCalc call takes the adc, 0.0, the sex ordinal, age, weight,
                            // height, the bfa type value and the people-type ordinal.
                            measure.bodyFatPercent = BodyCalc.calcBodyFatPercent(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.subcutaneousFatPercent = BodyCalc.calcSubcutaneousFatPercent(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.visceralFat = BodyCalc.calcVisceralFat(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.musclePercent = BodyCalc.calcMusclePercent(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.bmr = BodyCalc.calcBmr(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.boneMass = BodyCalc.calcBoneMass(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.moisturePercent = BodyCalc.calcMoisturePercent(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            // The physical age result is truncated to an int.
                            measure.physicalAge = BodyCalc.calcPhysicalAge(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal()).intValue();
                            measure.proteinPercent = BodyCalc.calcProteinPercent(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.skeletalMusclePercent = BodyCalc.calcSkeletalMusclePercent(measure.adc, 0.0, sex, age, kg1, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());

                            // uploads stable result
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measure.clone());

                            // Clearing measure makes the next session build a new one. holding
                            // stays true, so later state-1 or state-2 packets do nothing until a
                            // state-0 packet resets both flags.
                            measure = null;
                        }else{
                            Logger.info(LogTag.get(), "imp...");
                        }
                    }else{
                        /*
                         * holding with adc <= 0
                         */
                        if (!holding){
                            // A state-2 packet without impedance enters the same hold as state 1,
                            // but only once per hold; repeats while holding post nothing and do
                            // not rearm the timer.
                            if (measure == null) {
                                measure = new MeasureData();
                                measure.bfaType = userInfo.bfaType;
                            }
                            holding = true;
                            measure.kgScaleDivision = kg_sd;
                            measure.lbScaleDivision = lb_sd;
                            measure.weightG = g;

                            measure.weightKg = kg;
                            measure.weightLb = lb;
                            measure.precisionKg = decimal;
                            measure.precisionStLb = decimal;
                            measure.precisionLb = decimal;

                            measure.weightSt = st;
                            measure.weightStLb = st_lb;
                            measure.temperature = lastTemp;
                            measure.time = System.currentTimeMillis() / 1000;
                            measure.isStabilized = false;

                            // upload current data
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, measure.clone());
                            // start timer to upload
                            startHoldTimer();
                        }
                    }
                }
            }else{
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
            }
        }
        else if (packet.a == a_2.a_3.ICBlePacketStatusImperfect) {
        }
        else if (packet.a == a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    /**
     * Stops scanning and finishes the worker.
     */
    @Override
    public void disconnectManually() {
        disconnected = true;
        // stop scanning
        stopScan();
        // stop the worker
        finishWorker();
    }

    /**
     * Starts (or restarts) a 5-second hold timer that uploads a stable copy
     * of the current measurement when it fires.
     * @return true: timer was started, false if the result was already uploaded.
     */
    public boolean startHoldTimer(){
        if (uploaded) return false;
        // cancels previous timer
        cancelHoldTimer();
        // snapshot uploaded when the timer fires
        final MeasureData snapshot = measure.clone();
        // The snapshot is marked stable and given a BMI from the held weight and user height; it
        // gets no body-composition values.
        snapshot.isStabilized = true;
        snapshot.temperature = lastTemp;
        Integer height = userInfo.height;
        // calculated BMI based on weight and height
        snapshot.bmi = BodyCalc.calcBmi((float)measure.weightKg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
        // The time is taken when the timer is armed, not when it fires; armed at T, the snapshot
        // is posted near T+5 s with time T.
        snapshot.time = System.currentTimeMillis() / 1000;
        // creates and sets timer
        holdTimer = CountdownTimer.create(5000, new CountdownTimer.TaskCallback() {
            @Override
            public void run() {
                // Nulling the field first lets a later cancelHoldTimer find nothing to cancel.
                // Setting uploaded then makes further startHoldTimer calls return false.
                if (holdTimer != null) {
                    holdTimer.cancel();
                    holdTimer = null;
                }
                uploaded = true;
                // upload result
                postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, snapshot);
            }
        });
        // start timer
        holdTimer.start();
        return true;
    }

    /**
     * Cancels the hold timer, if running, to prevent upload of measurement data.
     */
    public void cancelHoldTimer(){
        // Safe to call with no timer pending, so callers need no check of their own.
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
    }

    /**
     * Cancels the hold timer, if running, then calls the base implementation.
     */
    @Override
    public void unregisterEvents(){
        // The timer is stopped before the base teardown, so no snapshot is posted after events are
        // unregistered.
        if (holdTimer != null) {
            holdTimer.cancel();
            holdTimer = null;
        }
        super.unregisterEvents();
    }

    /**
     * Initializes the device worker, resetting state and starting to scan.
     */
    @Override
    public void onWorkerReady() {
        // initialize variables
        uploaded = false;
        // Flags start clear, so the first state-1 packet begins a hold and timer restarts are
        // allowed.
        holding = false;
        lastTemp = 0;
        // creates BLE broadcasting protocol
        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerBroadcastScaleBM15);
        // post connected event
        postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
        // start scanning
        startScan();
    }

    /**
     * Finishes the worker when the BLE state changes.
     * @param state the new BLE state.
     */
    @Override
    public void onStateChanged(BleState state) {
        // Any state change, whatever its value, ends the worker.
        finishWorker();
    }

    /**
     * Decodes data from BLE device advertisement based on BM15 protocol.
     * @param packet the scanned packet holding the advertisement data.
     */
    @Override
    public void onScanDevice(Packet packet){
        // Advertisements without data are skipped, since there is nothing to pass to the protocol
        // object.
        if (packet.data != null){
            a_2 p = protocol.a(packet.data);
            decodePacket(p, "A");
        }
    }
}
