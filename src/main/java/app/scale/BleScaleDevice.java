/*
 * Drives one scale over BLE. In broadcast mode it reads advertising packets. Otherwise it
 * connects, subscribes to notifications on service FFB0 and writes the user's unit and the current
 * time. Every incoming packet goes through the protocol parser and then handlePacket, which sorts
 * decoded frames by package type into live weight, left/right balance, body-fat, temperature and
 * stored-record handlers and posts results as upload events. A weight cycle is tracked by
 * measuring, stable, currentData, lastStableData and pending. An unsettled frame starts a cycle,
 * the first settled frame posts a weight and arms a hold timer, and the stable result comes from
 * the timer, a body-fat frame or the first balance frame; pending then carries balance values
 * derived from the stored total. The timer is cancelled on disconnect and when events are
 * unregistered.
 */
package app.scale;

import cn.icomon.icbleprotocol.ICBleProtocol;
import cn.icomon.icbleprotocol.a_2;
import cn.icomon.icbleprotocol.a_2.a_3;

import ble.worker.BleWorker;
import util.BleUtils;
import util.BodyCalc;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import model.CenterData;
import model.LegacyWeightData;
import model.MeasureData;
import user.UserInfo;
import types.BfaType;
import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.SettingCallBackCode;
import types.WeightUnit;
import request.WriteRequest;
import ble.CharacteristicInfo;
import ble.Packet;
import setting.SettingPublish;
import upload.UploadEvents;

/**
 * Extends BleWorker, whose connection, discovery, scan and read callbacks call in here. The
 * inherited worker, device and userInfo fields supply the communication type and the user's unit,
 * body-fat type, height, age, sex and activity level.
 */
public class BleScaleDevice extends BleWorker {
    /**
     * Pending hold countdown. startHoldTimer cancels any earlier one before creating it, so at
     * most one is live. It is cleared when it fires, on cancelStableTimer, on a non-connected
     * state and on unregisterEvents.
     */
    private CountdownTimer stableTimer;
    boolean ready;
    /**
     * True from the first settled weight frame of a cycle until the next unsettled frame or a
     * non-connected state. While it is true, further settled frames only restart the hold timer.
     */
    boolean measuring;
    /**
     * Set once the cycle's stable result has been posted, by the timer, commitStableData or a 0xA6
     * frame. It blocks any further timer or commit and makes temperature frames be dropped. Only
     * the next unsettled frame clears it.
     */
    boolean stable;
    /**
     * Working record of the current cycle, updated in place. It is null between commitStableData
     * or a 0xA6 result and the next weight frame.
     */
    MeasureData currentData;
    /**
     * Set to the same object as currentData on the first settled frame, not to a copy. It stays
     * set after currentData is nulled and supplies the total weight and precisions that balance
     * frames split into left and right.
     */
    MeasureData lastStableData;
    /**
     * Balance record. It is created when the stable result is posted and nulled by a final balance
     * frame (0xA4 or 0xC4) or an unsettled frame. Balance frames do nothing while it is null.
     */
    CenterData pending;
    private ICBleProtocol protocol;
    /**
     * Last value from a 0xA9 frame. It is reset only in onWorkerReady, not between cycles.
     */
    double temperature;
    boolean showPercent;

    /**
     * Resets the cycle flags and the temperature and builds a fresh protocol parser before any
     * packet can arrive. In broadcast mode there is no link, so the connected event is posted at
     * once and data comes only through onScanDevice. Otherwise connect leads to onConnectChanged
     * and then service discovery.
     */
    @Override
    public void onWorkerReady() {
        ready = false;
        measuring = false;
        stable = false;
        this.temperature = 0;
        this.showPercent = false;
        this.protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerScaleNew);
        if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            this.startScan();
        } else {
            this.connect();
        }
    }

    /**
     * Any adapter state change ends the worker, whatever the new state is.
     */
    @Override
    public void onStateChanged(BleState state) {
        this.finishWorker();
    }

    /**
     * A successful connect starts discovery, which continues in onServicesDiscovered and
     * onCharacteristicsDiscovered. Any other state first cancels the hold timer so it cannot post
     * a result after the link is gone. It then clears measuring, finishes the worker and reports
     * the disconnect.
     */
    @Override
    public void onConnectChanged(ConnectState state, Exception error) {
        if (state == ConnectState.ICDeviceConnectStateConnected) {
            this.discoverServices();
        } else {
            if (this.stableTimer != null) {
                this.stableTimer.cancel();
                this.stableTimer = null;
            }
            measuring = false;
            this.finishWorker();
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }


    /**
     * Acts only for service FFB0. In connected mode the connected event is posted here, after
     * discovery, rather than when the link comes up.
     */
    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<CharacteristicInfo> characteristics, Exception error) {
        if (serviceUUID.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            // 回复连接成功且已准备好
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);

            // Subscribes to FFB2, whose notifications arrive in onReadData; sendWeightUnit and
            // sendTime write to FFB1.
            this.setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");

            // Waits 100 ms on the calling thread between enabling notifications and the first
            // writes. An interrupt only prints the stack trace, and the writes still follow.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // 发送用户单位和时间
            this.sendWeightUnit(userInfo.weightUnit);
            this.sendTime();
        }
    }

    /**
     * Ignores the returned list and error and asks only for the characteristics of FFB0, the one
     * service this class reads.
     */
    @Override
    public void onServicesDiscovered(List<String> serviceUUIDs, Exception error) {
        discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
    }

    /**
     * Broadcast path. Advertising data is fed through the same parser and handler as
     * notifications, and packets without data are skipped.
     */
    @Override
    public void onScanDevice(Packet packet) {
        if (packet.data != null) {
            handlePacket(this.protocol.a(packet.data), "A");
        }
    }

    /**
     * Acts on the parse status. Only a complete packet is decoded, an incomplete one does nothing
     * here, and the two error statuses are only logged. A complete packet can decode into several
     * frames, handled in order. Several branches below return from the whole method, which skips
     * any frames after them in the same packet.
     */
    private void handlePacket(a_2 output, String tag) {
        if (output.a == a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
        } else if (output.a == a_3.ICBlePacketStatusPerfect) {
            // Each map is one frame keyed by field name. Values are cast straight to Integer or
            // Double, so a missing key fails on unboxing and a different boxed type fails the
            // cast.
            List<Map<String, Object>> decodes = this.protocol.c(output.b, 0);
            for (Map<String, Object> obj : decodes) {
                Integer packageType = (Integer) obj.get("package_type");
                Logger.debug(LogTag.get(), "decode data:%s", BleUtils.toJson(decodes));
                // Live weight frames; 0xA5 and 0xAD share this handler. The state field picks the
                // branch: 0 is handled as an unsettled reading and any other value as a settled
                // one.
                if (packageType == 0xA5 || packageType == 0xAD) {
                    int state = (int) obj.get("state");
                    int hasElectrode = (int) obj.get("dianji");
                    int supportZx = (int) obj.get("supportZx");
                    int supportPh = (int) obj.get("supportPh");
                    int supportHr = (int) obj.get("supportHr");
                    int unitInt = (int) obj.get("unit");
                    int prlb = (int) obj.get("precision_lb");
                    int prkg = (int) obj.get("precision_kg");
                    double weight_st_lb = (double) obj.get("weight_st_lb");
                    int weight_st = (int) obj.get("weight_st");
                    double weightLb = (double) obj.get("weight_lb");
                    int weightG = (int) obj.get("weight_g");
                    double weightKg = (double) obj.get("weight_kg");
                    int kgScaleDivision = (int) obj.get("kg_scale_division");
                    int lbScaleDivision = (int) obj.get("lb_scale_division");
                    int hasTemperature = (int) obj.get("has_temperature");

                    // An unstable weight while a cycle is active closes that cycle. Its last data
                    // is posted flagged stable, unless the hold timer already posted it, and
                    // dropped, then a fresh cycle starts with all flags cleared.
                    if (state == 0) {
                        if(measuring){
                            cancelStableTimer();
                            if(this.currentData != null) {
                                this.currentData.isStabilized = true;
                                if (!stable) {
                                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentData.clone());
                                }
                                this.currentData = null;
                            }
                        }

                        // Clearing stable lets the timer and commit paths run again. Clearing
                        // pending and lastStableData stops balance frames from splitting the
                        // previous cycle's total until the next settled reading.
                        stable = false;
                        measuring = false;
                        pending = null;
                        lastStableData = null;
                        // 开始
                        if (this.currentData == null) {
                            //新数据.
                            this.currentData = new MeasureData();
                            // New records take the user's body-fat type; a 0xA6 frame may later
                            // set the type the scale reports.
                            this.currentData.bfaType = this.userInfo.bfaType;

                        }

                        // Unit sync, repeated in most branches. When the scale reports a unit
                        // different from the user's, the user info is updated and a map with the
                        // raw unit and type 1 is posted as upload data.
                        WeightUnit unit = WeightUnit.fromValue(unitInt);
                        if(unit != worker.userInfo.weightUnit){
                            worker.userInfo.weightUnit = unit;
                            HashMap<String, Object> map  = new HashMap<>();
                            map.put("unit", unitInt);
                            map.put("type", 1);
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                        }

                        this.currentData.supportHr = supportHr == 1;
                        // Only a kg change above 0.0001 refreshes and posts the record. For
                        // example, 62.30 followed by 62.30 posts once, while 62.30 followed by
                        // 62.35 posts twice. The other weight fields are not compared.
                        boolean changed = Math.abs(weightKg - this.currentData.weightKg) > 0.0001f;
                        if (changed) {
                            // A dianji value of 1 gives an electrode count of 8; any other value
                            // gives 4.
                            this.currentData.electrode = hasElectrode == 1 ? 8 : 4;
                            this.currentData.precisionKg = prkg;
                            this.currentData.precisionStLb = prlb;
                            this.currentData.precisionLb = prlb;
                            this.currentData.weightG = weightG;
                            this.currentData.weightKg = weightKg;
                            this.currentData.weightLb = weightLb;
                            this.currentData.weightSt = weight_st;
                            this.currentData.weightStLb = weight_st_lb;
                            this.currentData.kgScaleDivision = kgScaleDivision;
                            this.currentData.lbScaleDivision = lbScaleDivision;
                            // The time is phone-clock Unix seconds, not a value from the frame.
                            this.currentData.time = System.currentTimeMillis() / 1000;
                            // Live readings are always posted with isStabilized false; only the
                            // timer, commit and 0xA6 paths post stabilized records.
                            this.currentData.isStabilized = false;
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentData.clone());
                        }
                    } else {

                        WeightUnit unit = WeightUnit.fromValue(unitInt);
                        if(unit != worker.userInfo.weightUnit){
                            worker.userInfo.weightUnit = unit;
                            HashMap<String, Object> map  = new HashMap<>();
                            map.put("unit", unitInt);
                            map.put("type", 1);
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                        }

                        // A repeated settled frame within a cycle only restarts the hold timer and
                        // leaves currentData untouched, so the timer's snapshot keeps the first
                        // settled weight. Once stable is set, startHoldTimer returns at once, so
                        // repeats do nothing. The return skips any later frames in this packet.
                        if(measuring){
                            startHoldTimer();
                            return;
                        }
                        // 测量

                        boolean finished = !measuring;
                        // measuring was false to get here, so finished is true and changed below
                        // is true as well. The first settled frame of each cycle is therefore
                        // always posted and arms the timer. Setting measuring now sends later
                        // settled frames to the branch above.
                        measuring = true;

                        if (this.currentData == null) {
                            //新数据.
                            this.currentData = new MeasureData();
                            this.currentData.bfaType = this.userInfo.bfaType;
                        }

                        //是否有变化.
                        boolean changed = finished || Math.abs(weightKg - this.currentData.weightKg) > 0.0001f;
                        // supportHr and the percent flag are refreshed on every settled frame,
                        // even when no weight field changes.
                        this.currentData.supportHr = supportHr == 1;
                        this.showPercent = supportPh == 1;
                        if (changed) {
                            this.currentData.electrode = hasElectrode == 1 ? 8 : 4;
                            this.currentData.precisionKg = prkg;
                            this.currentData.precisionStLb = prlb;
                            this.currentData.precisionLb = prlb;
                            this.currentData.weightG = weightG;
                            this.currentData.weightKg = weightKg;
                            this.currentData.weightLb = weightLb;
                            this.currentData.weightSt = weight_st;
                            this.currentData.weightStLb = weight_st_lb;
                            this.currentData.kgScaleDivision = kgScaleDivision;
                            this.currentData.lbScaleDivision = lbScaleDivision;
                            // Shares the currentData object; later in-place changes to currentData
                            // in this cycle show through lastStableData too.
                            this.lastStableData = this.currentData;
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentData.clone());
                            // Arms the hold countdown. If no balance or body-fat frame settles the
                            // cycle first, the timer posts the stable result.
                            startHoldTimer();
                        }
                    }

                } else if (packageType == 0xA0) {
                    //中心点 变化的
                    double weightKgL = (double) obj.get("weight_kg_l");
                    // Balance update frame, posted with mode 0 and stable false. Of the fields
                    // read, only the left kg, the left and right grams and percents, and the
                    // precision are used. The right-side and all pound values are derived from
                    // lastStableData instead.
                    double weightLbL = (double) obj.get("weight_lb_l");
                    int weightStL = (int) obj.get("weight_st_l");
                    double weightStLbL = (double) obj.get("weight_st_lb_l");
                    double weightKgR = (double) obj.get("weight_kg_r");
                    double weightLbR = (double) obj.get("weight_lb_r");
                    int weightStR = (int) obj.get("weight_st_r");
                    double weightStLbR = (double) obj.get("weight_st_lb_r");
                    int precision = (int) obj.get("precision");
                    int percent_l = (int) obj.get("weight_percent_l");
                    int percent_r = (int) obj.get("weight_percent_r");
                    int weightGl = (int) obj.get("weight_g_l");
                    int weightGr = (int) obj.get("weight_g_r");
                    int kgScaleDivision = (int) obj.get("kg_scale_division");
                    int lbScaleDivision = (int) obj.get("lb_scale_division");

                    // The first balance frame that arrives while the settled result is still
                    // waiting forces commitStableData. That posts the stable weight now and
                    // creates pending, so the balance values below are computed in the same call.
                    if (lastStableData != null && !stable && measuring) {
                        this.commitStableData();
                    }


                    // pending exists only from the stable post until a final balance frame.
                    // Without lastStableData there is no total to split.
                    if(pending != null && lastStableData != null){

                        // A left reading within 0.001 kg of the last posted one is dropped, and
                        // the return ends handlePacket.
                        if(Math.abs(weightKgL - pending.weightKgL) < 0.001){
                            //没有变化.
                            return;
                        }
                        // The right side is the remainder of the stable total. For example, 70.00
                        // kg in total with 34.60 kg on the left gives 35.40 kg on the right.
                        double kgR = this.lastStableData.weightKg - weightKgL;
                        pending.weightGL = weightGl;
                        pending.weightGR = weightGr;
                        pending.mode = 0;
                        pending.lbScaleDivision = lastStableData.lbScaleDivision;
                        pending.stable = false;
                        pending.time = System.currentTimeMillis() / 1000;
                        pending.percentL = percent_l;
                        pending.percentR = percent_r;
                        pending.weightKgL = weightKgL;
                        pending.weightKgR = kgR;

                        // Pounds follow the same scheme. The left kg is converted with the
                        // record's lb precision, and the right lb is the stable lb total minus
                        // that, so both sides add up to the stored total.
                        double calcLbL = BleUtils.kgToLb(weightKgL, this.lastStableData.precisionLb);
                        double calcLbR = this.lastStableData.weightLb - calcLbL;

                        // Each side's pounds are split into whole stones and leftover pounds.
                        List<Object> arr = splitStonePounds(calcLbR);
                        int calcStR = (int) arr.get(0);
                        double calcStLbR = (double) arr.get(1);

                        arr = splitStonePounds(calcLbL);
                        int calcStL = (int) arr.get(0);
                        double calcStLbL = (double) arr.get(1);

                        pending.weightLbL = calcLbL;
                        pending.weightLbR = calcLbR;

                        pending.stL = calcStL;
                        pending.stR = calcStR;

                        pending.stLbL = calcStLbL;
                        pending.stLbR = calcStLbR;

                        pending.precisionKg = precision;
                        pending.precisionLb = this.lastStableData.precisionLb;
                        pending.precisionStLb = this.lastStableData.precisionStLb;

                        // pending stays set, so the next update is compared against this one's
                        // left kg.
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pending.clone());
                    }


                } else if (packageType == 0xA4) {
                    // Final balance frame in mode 0. It uses the same derivation as 0xA0 but has
                    // no repeat check and is marked stable. pending is then cleared, so further
                    // balance frames are ignored until a new stable result recreates it.
                    double weightKgL = (double) obj.get("weight_kg_l");
                    double weightLbL = (double) obj.get("weight_lb_l");
                    int weightStL = (int) obj.get("weight_st_l");
                    double weightStLbL = (double) obj.get("weight_st_lb_l");
                    double weightKgR = (double) obj.get("weight_kg_r");
                    double weightLbR = (double) obj.get("weight_lb_r");
                    int weightStR = (int) obj.get("weight_st_r");
                    double weightStLbR = (double) obj.get("weight_st_lb_r");
                    int precision = (int) obj.get("precision");
                    int percent_l = (int) obj.get("weight_percent_l");
                    int percent_r = (int) obj.get("weight_percent_r");
                    int weightGl = (int) obj.get("weight_g_l");
                    int weightGr = (int) obj.get("weight_g_r");
                    int kgScaleDivision = (int) obj.get("kg_scale_division");
                    int lbScaleDivision = (int) obj.get("lb_scale_division");

                    // As in 0xA0, a final frame that arrives before the stable weight posts it
                    // first, so the balance can be completed in the same call.
                    if (lastStableData != null && !stable && measuring) {
                        this.commitStableData();
                    }

                    if(pending != null && lastStableData != null){
                        double kgR = this.lastStableData.weightKg - weightKgL;
                        pending.weightGL = weightGl;
                        pending.weightGR = weightGr;
                        pending.mode = 0;
                        pending.lbScaleDivision = lastStableData.lbScaleDivision;
                        pending.stable = true;
                        pending.time = System.currentTimeMillis() / 1000;
                        pending.percentL = percent_l;
                        pending.percentR = percent_r;
                        pending.weightKgL = weightKgL;
                        pending.weightKgR = kgR;

                        double calcLbL = BleUtils.kgToLb(weightKgL, this.lastStableData.precisionLb);
                        double calcLbR = this.lastStableData.weightLb - calcLbL;

                        List<Object> arr = splitStonePounds(calcLbR);
                        int calcStR = (int) arr.get(0);
                        double calcStLbR = (double) arr.get(1);

                        arr = splitStonePounds(calcLbL);
                        int calcStL = (int) arr.get(0);
                        double calcStLbL = (double) arr.get(1);

                        pending.weightLbL = calcLbL;
                        pending.weightLbR = calcLbR;

                        pending.stL = calcStL;
                        pending.stR = calcStR;

                        pending.stLbL = calcStLbL;
                        pending.stLbR = calcStLbR;

                        pending.precisionKg = precision;
                        pending.precisionLb = this.lastStableData.precisionLb;
                        pending.precisionStLb = this.lastStableData.precisionStLb;

                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pending.clone());
                        // Clearing pending ends balance reporting for this cycle.
                        pending = null;
                    }

                } else if (packageType == 0xA6) {
                    // Body-fat frame that finishes the cycle with the value adc1. A non-zero
                    // bfaType in the frame overrides the user's type for this result only, and the
                    // user info keeps its own.
                    double adc1 = (double) obj.get("adc1");
                    int unitInt = (int) obj.get("unit");

                    int bfaTypeInt = (int) obj.get("bfaType");
                    BfaType t = worker.userInfo.bfaType;
                    if(bfaTypeInt != 0){
                        t = BleUtils.toBfaType(bfaTypeInt);
                    }

                    WeightUnit unit = WeightUnit.fromValue(unitInt);
                    if(unit != worker.userInfo.weightUnit){
                        worker.userInfo.weightUnit = unit;
                        HashMap<String, Object> map  = new HashMap<>();
                        map.put("unit", unitInt);
                        map.put("type", 1);
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                    }

                    // Works on currentData, which is null after commitStableData or an earlier
                    // 0xA6 frame; in that case the frame changes only the unit. The timer's post
                    // does not null currentData, so this frame can still post after the timer has.
                    MeasureData data = this.currentData;

                    if (data != null) {
                        data.adc = adc1;
                        // Inputs for BodyCalc: sex and activity level are passed as enum ordinals,
                        // and the weight is narrowed through float.
                        Integer gender = this.userInfo.sex.ordinal();
                        Integer height = this.userInfo.height;
                        Integer age = this.userInfo.age;
                        double weight = (float) data.weightKg;
                        int sportLevel = this.userInfo.peopleType.ordinal();
                        // BMI is set on both paths; the full composition below needs a positive
                        // adc1.
                        data.bmi = BodyCalc.calcBmi(weight, height, t.getValue(), sportLevel);
                        data.isStabilized = true;
                        data.temperature = this.temperature;
                        data.time = System.currentTimeMillis() / 1000;

                        // Only a positive adc1 fills the composition values. Each is computed from
                        // the same inputs, with 0.0 as the second argument, and the frame's
                        // body-fat type is stored on the record.
                        if (adc1 > 0) {
                            this.cancelStableTimer();
                            data.adc = adc1;
                            data.bfaType = t;
                            data.bmi = BodyCalc.calcBmi(weight, height, t.getValue(), sportLevel);
                            data.bodyFatPercent = BodyCalc.calcBodyFatPercent(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);
                            data.muscleMass = BodyCalc.calcMuscleMass(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);
                            data.boneMass = BodyCalc.calcBoneMass(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);
                            data.moisturePercent = BodyCalc.calcMoisturePercent(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);
                            data.bmr = BodyCalc.calcBmr(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);
                            data.visceralFat = BodyCalc.calcVisceralFat(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);
                            data.proteinPercent = BodyCalc.calcProteinPercent(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);
                            data.physicalAge = BodyCalc.calcPhysicalAge(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel).intValue();
                            data.idealWeight = BodyCalc.calcIdealWeight(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);
                            data.bodyScore = BodyCalc.bodyScore(adc1, 0.0, gender, age, weight, height, t.getValue(), sportLevel);

                            // stable is set before posting, so startHoldTimer and commitStableData
                            // cannot post this cycle again. currentData is then dropped and a
                            // fresh pending opens balance handling.
                            stable = true;
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data.clone());
                            this.currentData = null;
                            pending = new CenterData();
                        } else {

                            // With adc1 at zero or below, the record is still posted as stable,
                            // carrying weight, BMI and temperature only.
                            this.cancelStableTimer();
                            stable = true;
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data.clone());
                            stable = true;
                            this.currentData = null;
                            pending = new CenterData();
                        }
                    }

                } else if (packageType == 0xA9) {
                    // Once the cycle is stable the whole frame is dropped, including its unit
                    // check.
                    if(stable){
                        return;
                    }
                    double temperature = (double) obj.get("temperature");
                    int unitInt = (int) obj.get("unit");
                    WeightUnit unit = WeightUnit.fromValue(unitInt);
                    if(unit != worker.userInfo.weightUnit){
                        worker.userInfo.weightUnit = unit;
                        HashMap<String, Object> map  = new HashMap<>();
                        map.put("unit", unitInt);
                        map.put("type", 1);
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                    }

                    // Kept in a field so the snapshots in startHoldTimer and commitStableData and
                    // the 0xA6 result carry the latest value.
                    this.temperature = temperature;

                    // Before any weight frame there is no currentData; the worker field carries it.
                    if (this.currentData != null) {
                        this.currentData.temperature = temperature;
                    }
                } else if (packageType == 0xA8) {
                    // Stored-record frame. It builds a LegacyWeightData entirely from the frame,
                    // including the scale's own time field, and posts it without touching the live
                    // cycle state. hr and adc are copied through, and no body composition is
                    // calculated here.
                    int prlb = (int) obj.get("precision_lb");
                    int prkg = (int) obj.get("precision_kg");
                    double weight_st_lb = (double) obj.get("weight_st_lb");
                    int weight_st = (int) obj.get("weight_st");
                    double weight_lb = (double) obj.get("weight_lb");
                    int weight_g = (int) obj.get("weight_g");
                    double weight_kg = (double) obj.get("weight_kg");
                    int kg_scale_division = (int) obj.get("kg_scale_division");
                    int lb_scale_division = (int) obj.get("lb_scale_division");
                    int time = (int) obj.get("time");
                    int hr = (int) obj.get("hr");


                    double adc = (double) obj.get("adc");
                    int dianji = (int) obj.get("dianji");
                    int unitInt = (int) obj.get("unit");
                    int bfaTypeInt = (int) obj.get("bfaType");

                    WeightUnit unit = WeightUnit.fromValue(unitInt);
                    if(unit != worker.userInfo.weightUnit){
                        worker.userInfo.weightUnit = unit;
                        HashMap<String, Object> map  = new HashMap<>();
                        map.put("unit", unitInt);
                        map.put("type", 1);
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, map);
                    }

                    LegacyWeightData legacyWeightData = new LegacyWeightData();
                    legacyWeightData.weightG = weight_g;
                    legacyWeightData.weightKg = weight_kg;
                    legacyWeightData.weightLb = weight_lb;
                    legacyWeightData.weightSt = weight_st;
                    legacyWeightData.weightStLb = weight_st_lb;
                    legacyWeightData.hr = hr;
                    legacyWeightData.time = time;
                    legacyWeightData.adc = adc;
                    legacyWeightData.precisionKg = prkg;
                    legacyWeightData.kgScaleDivision = kg_scale_division;
                    legacyWeightData.lbScaleDivision = lb_scale_division;
                    // As with live frames, a dianji value of 1 gives 8 electrodes and any other
                    // value 4. The lb precision also serves as the stone-pound precision.
                    legacyWeightData.electrode = dianji == 1 ? 8 : 4;
                    legacyWeightData.precisionLb = prlb;
                    legacyWeightData.precisionStLb = prlb;
                    // A bfaType of zero keeps the user's setting; any other value is converted by
                    // BleUtils.
                    BfaType tmp = worker.userInfo.bfaType;
                    if(bfaTypeInt != 0){
                        tmp = BleUtils.toBfaType(bfaTypeInt);
                    }

                    legacyWeightData.bfaType = tmp;


                    // The balance part is optional. When present, its left and right values are
                    // taken as sent rather than derived, the kg division goes into mode, and the
                    // single precision is used for both kg and lb.
                    if(obj.containsKey("center")){
                        HashMap centerTmp = (HashMap) obj.get("center");

                        double weightKgL = (double) centerTmp.get("weight_kg_l");
                        double weightLbL = (double) centerTmp.get("weight_lb_l");
                        int weightStL = (int) centerTmp.get("weight_st_l");
                        double weightStLbL = (double) centerTmp.get("weight_st_lb_l");
                        double weightKgR = (double) centerTmp.get("weight_kg_r");
                        double weightLbR = (double) centerTmp.get("weight_lb_r");
                        int weightStR = (int) centerTmp.get("weight_st_r");
                        double weightStLbR = (double) centerTmp.get("weight_st_lb_r");
                        int precision = (int) centerTmp.get("precision");
                        int percent_l = (int) centerTmp.get("weight_percent_l");
                        int percent_r = (int) centerTmp.get("weight_percent_r");
                        int weightGl = (int) centerTmp.get("weight_g_l");
                        int weightGr = (int) centerTmp.get("weight_g_r");
                        int kgScaleDivision = (int) centerTmp.get("kg_scale_division");
                        int lbScaleDivision = (int) centerTmp.get("lb_scale_division");

                        CenterData result = new CenterData();
                        result.precisionKg = precision;
                        result.precisionLb = precision;
                        result.mode = kgScaleDivision;
                        result.lbScaleDivision = lbScaleDivision;
                        result.weightGL = weightGl;
                        result.weightGR = weightGr;
                        result.percentL = percent_l;
                        result.percentR = percent_r;
                        result.weightLbL = weightLbL;
                        result.weightKgL = weightKgL;
                        result.stL = weightStL;
                        result.stLbL = weightStLbL;
                        result.weightLbR = weightLbR;
                        result.weightKgR = weightKgR;
                        result.stR = weightStR;
                        result.stLbR = weightStLbR;
                        result.stable = true;
                        legacyWeightData.centerData = result;
                    }
                    // Posts the object itself; a new one is built for every frame.
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, legacyWeightData);
                } else if (packageType == 0xC0) {
                    // Balance update in mode 3. It matches the 0xA0 branch apart from the mode
                    // value, including the stable-weight commit and the 0.001 kg repeat check.
                    double weightKgL = (double) obj.get("weight_kg_l");
                    double weightLbL = (double) obj.get("weight_lb_l");
                    int weightStL = (int) obj.get("weight_st_l");
                    double weightStLbL = (double) obj.get("weight_st_lb_l");
                    double weightKgR = (double) obj.get("weight_kg_r");
                    double weightLbR = (double) obj.get("weight_lb_r");
                    int weightStR = (int) obj.get("weight_st_r");
                    double weightStLbR = (double) obj.get("weight_st_lb_r");
                    int precision = (int) obj.get("precision");
                    int percent_l = (int) obj.get("weight_percent_l");
                    int percent_r = (int) obj.get("weight_percent_r");
                    int weightGl = (int) obj.get("weight_g_l");
                    int weightGr = (int) obj.get("weight_g_r");
                    int kgScaleDivision = (int) obj.get("kg_scale_division");
                    int lbScaleDivision = (int) obj.get("lb_scale_division");

                    if (lastStableData != null && !stable && measuring) {
                        this.commitStableData();
                    }
                    if(pending != null && lastStableData != null){

                        if(Math.abs(weightKgL - pending.weightKgL) < 0.001){
                            //没有变化.
                            return;
                        }
                        double kgR = this.lastStableData.weightKg - weightKgL;
                        pending.weightGL = weightGl;
                        pending.weightGR = weightGr;
                        pending.mode = 3;
                        pending.lbScaleDivision = lastStableData.lbScaleDivision;
                        pending.stable = false;
                        pending.time = System.currentTimeMillis() / 1000;
                        pending.percentL = percent_l;
                        pending.percentR = percent_r;
                        pending.weightKgL = weightKgL;
                        pending.weightKgR = kgR;

                        double calcLbL = BleUtils.kgToLb(weightKgL, this.lastStableData.precisionLb);
                        double calcLbR = this.lastStableData.weightLb - calcLbL;

                        List<Object> arr = splitStonePounds(calcLbR);
                        int calcStR = (int) arr.get(0);
                        double calcStLbR = (double) arr.get(1);

                        arr = splitStonePounds(calcLbL);
                        int calcStL = (int) arr.get(0);
                        double calcStLbL = (double) arr.get(1);

                        pending.weightLbL = calcLbL;
                        pending.weightLbR = calcLbR;

                        pending.stL = calcStL;
                        pending.stR = calcStR;

                        pending.stLbL = calcStLbL;
                        pending.stLbR = calcStLbR;

                        pending.precisionKg = precision;
                        pending.precisionLb = this.lastStableData.precisionLb;
                        pending.precisionStLb = this.lastStableData.precisionStLb;

                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pending.clone());
                    }

                } else if (packageType == 0xC4) {
                    // Final balance in mode 3. It mirrors 0xA4: marked stable, with pending
                    // cleared after posting.
                    double weightKgL = (double) obj.get("weight_kg_l");
                    double weightLbL = (double) obj.get("weight_lb_l");
                    int weightStL = (int) obj.get("weight_st_l");
                    double weightStLbL = (double) obj.get("weight_st_lb_l");
                    double weightKgR = (double) obj.get("weight_kg_r");
                    double weightLbR = (double) obj.get("weight_lb_r");
                    int weightStR = (int) obj.get("weight_st_r");
                    double weightStLbR = (double) obj.get("weight_st_lb_r");
                    int precision = (int) obj.get("precision");
                    int percent_l = (int) obj.get("weight_percent_l");
                    int percent_r = (int) obj.get("weight_percent_r");
                    int weightGl = (int) obj.get("weight_g_l");
                    int weightGr = (int) obj.get("weight_g_r");
                    int kgScaleDivision = (int) obj.get("kg_scale_division");
                    int lbScaleDivision = (int) obj.get("lb_scale_division");

                    if (lastStableData != null && !stable && measuring) {
                        this.commitStableData();
                    }
                    if(pending != null && lastStableData != null){
                        double kgR = this.lastStableData.weightKg - weightKgL;
                        pending.weightGL = weightGl;
                        pending.weightGR = weightGr;
                        pending.mode = 3;
                        pending.lbScaleDivision = lastStableData.lbScaleDivision;
                        pending.stable = true;
                        pending.time = System.currentTimeMillis() / 1000;
                        pending.percentL = percent_l;
                        pending.percentR = percent_r;
                        pending.weightKgL = weightKgL;
                        pending.weightKgR = kgR;

                        double calcLbL = BleUtils.kgToLb(weightKgL, this.lastStableData.precisionLb);
                        double calcLbR = this.lastStableData.weightLb - calcLbL;

                        List<Object> arr = splitStonePounds(calcLbR);
                        int calcStR = (int) arr.get(0);
                        double calcStLbR = (double) arr.get(1);

                        arr = splitStonePounds(calcLbL);
                        int calcStL = (int) arr.get(0);
                        double calcStLbL = (double) arr.get(1);

                        pending.weightLbL = calcLbL;
                        pending.weightLbR = calcLbR;

                        pending.stL = calcStL;
                        pending.stR = calcStR;

                        pending.stLbL = calcStLbL;
                        pending.stLbR = calcStLbR;

                        pending.precisionKg = precision;
                        pending.precisionLb = this.lastStableData.precisionLb;
                        pending.precisionStLb = this.lastStableData.precisionStLb;

                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pending.clone());
                        pending = null;
                    }

                }
            }
            // Logs the raw bytes when a complete packet decodes to no frames.
            if (decodes.size() == 0) {
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(output.b));
            }
        } else if (output.a == a_3.ICBlePacketStatusImperfect) {
        } else if (output.a == a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    /**
     * Splits pounds into whole stones of 14 lb and the remaining pounds, returned as an Integer
     * then a Double. For example, 78.0 gives 5 and 8.0. The int cast truncates toward zero, so
     * -3.0 gives 0 and -3.0.
     */
    private List splitStonePounds(double pounds) {
        int stones = (int) (pounds / 14.0);
        List<Object> arr = new ArrayList<>();
        arr.add(stones);
        arr.add(pounds - stones * 14);
        return arr;
    }

    /**
     * Only the scale-unit setting is handled: the unit is stored in the user info and written to
     * the scale. Every other code gets a not-supported callback.
     */
    @Override
    public void replySettingNotSupported(Integer index, SettingPublish.SettingCode code, Object data) {
        if (code == SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit) {
            WeightUnit unit = (WeightUnit) data;
            worker.userInfo.weightUnit = unit;
            this.sendWeightUnit(unit);
        } else {
            worker.sendSettingCallback(index, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }


    /**
     * Lets the base class take the new info first, then pushes the unit to the scale only when it
     * changed.
     */
    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        super.onUserInfoUpdated(newInfo, oldInfo);
        if (newInfo.weightUnit != oldInfo.weightUnit) {
            this.sendWeightUnit(newInfo.weightUnit);
        }
    }

    /**
     * Encodes the unit with device type 0x20 and writes every packet the protocol returns to FFB1,
     * with response and in order.
     */
    private void sendWeightUnit(WeightUnit unit) {
        Logger.debug(LogTag.get(), "update weight unit:%s", unit);
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type", 0x20);
        map.put("unit", unit.getValue());
        List<byte[]> datas = this.protocol.e(map, 4);
        for (byte[] bytes : datas) {
            this.writeData(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Notifications from any characteristic of FFB0 go to the same handler as broadcast data;
     * other services are ignored.
     */
    @Override
    public void onReadData(byte[] packet, String serviceCode, CharacteristicInfo characteristic, Exception error) {
        if (serviceCode.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            handlePacket(this.protocol.a(packet), characteristic.uuid);
        }
    }

    /**
     * Broadcast mode has no link to drop, so it marks the worker disconnected, stops scanning and
     * finishes. Connected mode leaves the disconnect to the base class.
     */
    @Override
    public void disconnectManually() {
        if (this.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            super.disconnected = true;
            this.stopScan();
            this.finishWorker();
        } else {
            super.disconnectManually();
        }
    }

    /**
     * Restarts the hold countdown with a snapshot taken now: a stabilized copy of currentData with
     * the current temperature, BMI and time. When the timer fires, the snapshot is posted, stable
     * is set and pending is opened, but currentData is kept. Returns false without arming once the
     * cycle is stable. That check also keeps the clone from running on a null currentData, since
     * commitStableData and the 0xA6 branch both set stable when they null it.
     */
    public boolean startHoldTimer(){
        if(stable){
            return false;
        }
        // Cancelling first keeps at most one timer alive, and each repeated settled frame pushes
        // the deadline back.
        this.cancelStableTimer();

        MeasureData data = this.currentData.clone();
        data.isStabilized = true;
        data.temperature = this.temperature;
        Integer height = this.userInfo.height;
        data.bmi = BodyCalc.calcBmi((float) currentData.weightKg, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
        data.time = System.currentTimeMillis() / 1000;
        // The countdown is created with 5000. The callback clears the field before posting, so
        // later cancel calls find nothing to cancel.
        stableTimer = CountdownTimer.create(5000, new CountdownTimer.TaskCallback() {
            @Override
            public void run() {
                if(stableTimer != null) {
                    stableTimer.cancel();
                    stableTimer = null;
                }
                stable = true;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
                pending = new CenterData();
            }
        });
        stableTimer.start();
        return true;
    }

    /**
     * Posts the stable result at once instead of waiting for the timer, with the same snapshot as
     * startHoldTimer. Unlike the timer it also nulls currentData, which leaves a later 0xA6 frame
     * nothing to update. Does nothing once stable.
     */
    public void commitStableData(){
        if(stable){
            return;
        }
        this.cancelStableTimer();
        MeasureData data = this.currentData.clone();
        data.isStabilized = true;
        data.temperature = this.temperature;
        Integer height = this.userInfo.height;
        data.bmi = BodyCalc.calcBmi((float) currentData.weightKg, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
        data.time = System.currentTimeMillis() / 1000;
        stable = true;
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
        pending = new CenterData();
        this.currentData = null;
    }

    /**
     * Does nothing when no timer is armed. Nulling the field lets startHoldTimer and the
     * disconnect paths treat the timer as gone.
     */
    public void cancelStableTimer(){
        if(this.stableTimer != null){
            this.stableTimer.cancel();
            this.stableTimer = null;
        }
    }

    /**
     * Sends the phone time as Unix seconds cast to int, with device type 0x20. Only the first
     * packet the protocol builds is written.
     */
    void sendTime(){
        Logger.debug(LogTag.get(), "update time");
        HashMap<String, Object> map = new HashMap<>();
        map.put("device_type", 0x20);
        map.put("time", (int) (System.currentTimeMillis() / 1000));
        this.writeData(this.protocol.e(map, 6).get(0), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
    }

    @Override
    public void unregisterEvents() {
        // Cancels the hold timer before the base class unregisters, so no result is posted after
        // that.
        if(this.stableTimer != null) {
            this.stableTimer.cancel();
            this.stableTimer = null;
        }
        super.unregisterEvents();
    }
}
