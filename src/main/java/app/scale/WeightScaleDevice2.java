/*
 * Turns scanned packet data from a body scale into weight, body composition and left/right balance
 * records, and posts each one as an upload event. onWorkerReady resets the state and starts
 * scanning; onScanDevice hands each packet to handlePacket, which branches on the decoded
 * package_type. The weighing's progress lives in shared flags: a start packet clears
 * recordFinished and measuring, stable-phase packets set measuring and arm a countdown through
 * scheduleFinalUpload, and an impedance packet, finishMeasure or the countdown ends it by setting
 * recordFinished and creating a balance record. Balance packets then read the totals kept in
 * pendingRecord to fill that record. In broadcast mode the worker also advertises the user's unit
 * back to the scale, rate-limited by syncUnitIfNeeded.
 */
package app.scale;

import ble.worker.BleWorker;
import bodyfat.AgeGroup;
import bodyfat.BodyFatInput;
import bodyfat.BodyFatResult;
import bodyfat.GenderType;
import bodyfat.PeopleType;
import cn.icomon.icbleprotocol.a_2;
import cn.icomon.icbleprotocol.ICBleProtocol;

import com.icomon.icbodyfatalgorithms.ICBodyFatAlgorithms;

import types.BfaType;
import types.BleState;
import types.CommunicationType;
import types.DeviceType;
import types.SettingCallBackCode;
import types.Sex;
import types.WeightUnit;
import model.CenterData;
import model.MeasureData;
import user.UserInfo;
import ble.Packet;
import setting.SettingPublish;
import upload.UploadEvents;
import util.BleUtils;
import util.BodyCalc;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker for broadcast-style weight scales.
 */
public class WeightScaleDevice2 extends BleWorker {

    /**
     * Set once the current weighing has posted its final record. Packet types A9, CB/AB and A6
     * return early while it is set, and scheduleFinalUpload and finishMeasure refuse to run. Only
     * a start packet (CE/AE, or AD with state 0) or onWorkerReady clears it.
     */
    private boolean recordFinished;

    /**
     * True only when the device's communication type is broadcast. It decides whether a unit
     * mismatch is pushed to the scale or adopted from it.
     */
    private boolean broadcastMode;
    /**
     * Guards syncUnitIfNeeded so a burst of packets that all report the old unit sends one
     * advertisement, not one per packet.
     */
    private boolean unitSyncing;
    /**
     * Seconds since the epoch, narrowed to int, recorded by sendUnitUpdate. syncUnitIfNeeded
     * measures its 2-second window from this value.
     */
    private int lastUnitSyncTime;
    /**
     * Created only in broadcast mode. sendUnitUpdate uses it to build the advertisement it posts.
     */
    private ICBleProtocol appBroadcastProtocol;
    /**
     * Created in onWorkerReady before scanning starts. Every scanned packet goes through it.
     */
    private ICBleProtocol broadcastProtocol;

    /**
     * Set by the first stable-phase packet of a weighing (CA/AA, or AD with a nonzero state).
     * Later stable packets then only restart the countdown instead of storing new values.
     */
    private boolean measuring;
    /**
     * Holds the single pending final-upload countdown, or null. Every path that finalises a record
     * cancels it first, so a stale snapshot cannot be posted afterwards.
     */
    private CountdownTimer timeoutTimer;

    /**
     * The record being built for the current weighing. It is posted as a clone at each step, and
     * it is nulled once a weighing ends with a body composition or with finishMeasure.
     */
    private MeasureData currentRecord;
    /**
     * Points to the same object as currentRecord from the first stable packet on. It survives when
     * currentRecord is nulled, so balance packets can still read the total weight, precision and
     * divisions.
     */
    private MeasureData pendingRecord;
    /**
     * Non-null only after a weighing finished. Balance packets A0 and A4 do nothing unless this is
     * set.
     */
    private CenterData balanceRecord;

    /**
     * Last temperature reported by the scale. It is copied into every record that is marked
     * stabilized.
     */
    private double temperature;

    /**
     * When a packet's unit differs from the user's unit in broadcast mode, pushes the user's unit
     * back to the scale rather than adopting the scale's unit. Outside broadcast mode it does
     * nothing.
     */
    private void syncUnitIfNeeded(WeightUnit unit) {
        if (broadcastMode) {
            // Clears the guard when more than 2 whole seconds have passed since the last send.
            // Example: sent at 100 s, a packet at 102 s gives 2 and stays blocked, while one at
            // 103 s gives 3 and allows a new send.
            if (((int) (System.currentTimeMillis() / 1000L) - lastUnitSyncTime) > 2) {
                unitSyncing = false;
            }
            WeightUnit currentUnit = userInfo.weightUnit;
            if (currentUnit != unit && !unitSyncing) {
                unitSyncing = true;
                // Sends the user's unit, not the unit the scale reported.
                sendUnitUpdate(currentUnit);
            }
        }
    }

    /**
     * Central dispatcher for one scanned packet. It validates the status, reads the first decoded
     * map, and updates currentRecord, pendingRecord, balanceRecord and the flags according to
     * package_type. Every branch except A0/A4 first reconciles the reported unit.
     */
    private void handlePacket(a_2 packet, String cmd) {
        a_2.a_3 status = packet.a;
        // Only the perfect status goes on. Error and verify-error statuses are logged, while
        // imperfect and any other status are dropped silently.
        if (status == a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
            return;
        } else if (status == a_2.a_3.ICBlePacketStatusImperfect) {
            return;
        } else if (status == a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
            return;
        } else if (status != a_2.a_3.ICBlePacketStatusPerfect) {
            return;
        }
        // Only the first map of the returned list is used; an empty list is logged with the raw
        // bytes in hex and the packet is dropped.
        List<Map<String, Object>> data = broadcastProtocol.c(packet.b, 0);
        if (data.size() <= 0) {
            Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
            return;
        }
        Map<String, Object> result = data.get(0);
        Integer packageType = (Integer) result.get("package_type");
        Logger.info(LogTag.get(), "decode data:%s", BleUtils.toJson(data));
        // The Integer is unboxed for each comparison against the int literals. A type not listed
        // in any branch falls through and is ignored.
        if (packageType == 0xCE || packageType == 0xAE) {
            // a new weighing starts: finish the previous one first
            if (measuring) {
                // Stops a pending countdown, so its older snapshot cannot post after the forced
                // final record below.
                cancelTimer();
                // If the previous weighing already posted its final record, it is not posted a
                // second time.
                if (!recordFinished) {
                    currentRecord.isStabilized = true;
                    currentRecord.temperature = this.temperature;
                    currentRecord.time = System.currentTimeMillis() / 1000L;
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                }
            }
            recordFinished = false;
            measuring = false;
            // A record left from an unfinished weighing is kept, so the change test below compares
            // against the last weight stored in it.
            if (currentRecord == null) {
                currentRecord = new MeasureData();
                currentRecord.bfaType = this.userInfo.bfaType;
            }
            this.balanceRecord = null;
            pendingRecord = null;
            // Each cast assumes the decoded map holds that key with that boxed type.
            double weightKg = ((Double) result.get("weight_kg")).doubleValue();
            double weightLb = ((Double) result.get("weight_lb")).doubleValue();
            Integer weightSt = (Integer) result.get("weight_st");
            double weightStLb = ((Double) result.get("weight_st_lb")).doubleValue();
            Integer weightG = (Integer) result.get("weight_g");
            Integer weightDivision = (Integer) result.get("kg_scale_division");
            Integer kgLbDivision = (Integer) result.get("lb_scale_division");
            Integer scalePrecision = (Integer) result.get("precision");
            Integer hasTemp = (Integer) result.get("has_temperature");
            Integer unitValue = (Integer) result.get("unit");
            WeightUnit weightUnit = WeightUnit.fromValue(unitValue);
            syncUnitIfNeeded(weightUnit);
            // Outside broadcast mode the scale's unit wins: userInfo takes it over and a small map
            // with the unit and type 1 is posted so listeners learn of the change.
            if (!broadcastMode && weightUnit != userInfo.weightUnit) {
                userInfo.weightUnit = weightUnit;
                Map<String, Object> info = new HashMap<>();
                info.put("unit", unitValue);
                info.put("type", 1);
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
            }
            boolean shouldUpload;
            if (packageType == 0xCE) {
                // Uploads only if the weight moved by more than about 0.0001 kg. Example: stored
                // 70.00 and packet 70.05 gives 0.05 and an upload, while a repeated 70.00 gives 0
                // and nothing.
                shouldUpload = Math.abs(weightKg - currentRecord.weightKg) > 9.999999747378752E-05d;
                // Only CE packets that flag a temperature are checked for it. A change above about
                // 0.001 also forces an upload and updates the shared temperature.
                if (hasTemp.intValue() == 1) {
                    double temp = ((Double) result.get("temperature")).doubleValue();
                    if (Math.abs(temp - currentRecord.temperature) > 0.0010000000474974513d) {
                        this.temperature = temp;
                        currentRecord.temperature = temp;
                        shouldUpload = true;
                    }
                }
            } else {
                shouldUpload = Math.abs(weightKg - currentRecord.weightKg) > 9.999999747378752E-05d;
            }
            if (shouldUpload) {
                currentRecord.weightG = weightG;
                currentRecord.kgScaleDivision = weightDivision;
                currentRecord.lbScaleDivision = kgLbDivision;
                currentRecord.precisionKg = scalePrecision;
                // This packet type carries one precision, so the kg, lb and st:lb precisions all
                // get the same value.
                currentRecord.precisionStLb = scalePrecision;
                currentRecord.precisionLb = scalePrecision;
                currentRecord.weightKg = weightKg;
                currentRecord.weightLb = weightLb;
                currentRecord.weightSt = weightSt;
                currentRecord.weightStLb = weightStLb;
                currentRecord.time = System.currentTimeMillis() / 1000L;
                // Marks an in-progress reading; only the final upload paths set it to true.
                currentRecord.isStabilized = false;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
            }
        } else if (packageType == 0xA9) {
            Integer unitValue = (Integer) result.get("unit");
            WeightUnit weightUnit = WeightUnit.fromValue(unitValue);
            syncUnitIfNeeded(weightUnit);
            if (!broadcastMode && weightUnit != userInfo.weightUnit) {
                userInfo.weightUnit = weightUnit;
                Map<String, Object> info = new HashMap<>();
                info.put("unit", unitValue);
                info.put("type", 1);
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
            }
            // After the final record, A9 packets only keep the unit in sync.
            if (recordFinished) {
                return;
            }
            // The temperature is taken without a has_temperature check and stored even when the
            // weight is unchanged, but it is posted only with the next weight change.
            double temp = ((Double) result.get("temperature")).doubleValue();
            double weightKg = ((Double) result.get("weight_kg")).doubleValue();
            double weightLb = ((Double) result.get("weight_lb")).doubleValue();
            Integer weightSt = (Integer) result.get("weight_st");
            double weightStLb = ((Double) result.get("weight_st_lb")).doubleValue();
            Integer weightG = (Integer) result.get("weight_g");
            Integer weightDivision = (Integer) result.get("kg_scale_division");
            Integer kgLbDivision = (Integer) result.get("lb_scale_division");
            Integer scalePrecision = (Integer) result.get("precision");
            if (currentRecord == null) {
                currentRecord = new MeasureData();
                currentRecord.bfaType = this.userInfo.bfaType;
            }
            this.temperature = temp;
            currentRecord.temperature = temp;
            if (Math.abs(weightKg - currentRecord.weightKg) > 9.999999747378752E-05d) {
                currentRecord.weightG = weightG;
                currentRecord.kgScaleDivision = weightDivision;
                currentRecord.lbScaleDivision = kgLbDivision;
                currentRecord.precisionKg = scalePrecision;
                currentRecord.precisionStLb = scalePrecision;
                currentRecord.precisionLb = scalePrecision;
                currentRecord.weightKg = weightKg;
                currentRecord.weightLb = weightLb;
                currentRecord.weightSt = weightSt;
                currentRecord.weightStLb = weightStLb;
                currentRecord.isStabilized = false;
                currentRecord.time = System.currentTimeMillis() / 1000L;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
            }
        } else if (packageType == 0xCA || packageType == 0xAA) {
            Integer unitValue = (Integer) result.get("unit");
            WeightUnit weightUnit = WeightUnit.fromValue(unitValue);
            syncUnitIfNeeded(weightUnit);
            if (!broadcastMode && weightUnit != userInfo.weightUnit) {
                userInfo.weightUnit = weightUnit;
                Map<String, Object> info = new HashMap<>();
                info.put("unit", unitValue);
                info.put("type", 1);
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
            }
            // Repeated stable packets restart the countdown with the record as already stored;
            // this packet's weight values are not copied in.
            if (measuring) {
                scheduleFinalUpload();
                return;
            }
            if (currentRecord == null) {
                currentRecord = new MeasureData();
                currentRecord.bfaType = this.userInfo.bfaType;
            }
            double weightKg = ((Double) result.get("weight_kg")).doubleValue();
            double weightLb = ((Double) result.get("weight_lb")).doubleValue();
            Integer weightSt = (Integer) result.get("weight_st");
            double weightStLb = ((Double) result.get("weight_st_lb")).doubleValue();
            Integer weightG = (Integer) result.get("weight_g");
            Integer weightDivision = (Integer) result.get("kg_scale_division");
            Integer kgLbDivision = (Integer) result.get("lb_scale_division");
            Integer scalePrecision = (Integer) result.get("precision");
            Integer hasTemp = (Integer) result.get("has_temperature");
            // The measuring case returned above, so this always starts true and the first stable
            // packet of a weighing always uploads.
            boolean uploadExtra = !measuring;
            measuring = true;
            if (packageType == 0xCA) {
                if (Math.abs(weightKg - currentRecord.weightKg) > 9.999999747378752E-05d) {
                    uploadExtra = true;
                }
                // Only CA packets with the temperature flag update the temperature here.
                if (hasTemp.intValue() == 1) {
                    double temp = ((Double) result.get("temperature")).doubleValue();
                    if (Math.abs(temp - currentRecord.temperature) > 0.0010000000474974513d) {
                        this.temperature = temp;
                        currentRecord.temperature = temp;
                        uploadExtra = true;
                    }
                }
            } else if (Math.abs(weightKg - currentRecord.weightKg) > 9.999999747378752E-05d) {
                uploadExtra = true;
            }
            if (uploadExtra) {
                currentRecord.weightG = weightG;
                currentRecord.kgScaleDivision = weightDivision;
                currentRecord.lbScaleDivision = kgLbDivision;
                currentRecord.precisionKg = scalePrecision;
                currentRecord.precisionStLb = scalePrecision;
                currentRecord.precisionLb = scalePrecision;
                currentRecord.weightKg = weightKg;
                currentRecord.weightLb = weightLb;
                currentRecord.weightSt = weightSt;
                currentRecord.weightStLb = weightStLb;
                // Keeps a reference to the same record for the balance branches, which need it
                // after currentRecord is nulled.
                this.pendingRecord = currentRecord;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                // If no impedance, heart-rate or balance packet ends the weighing first, the
                // snapshot taken now becomes the final record when the countdown fires.
                scheduleFinalUpload();
            }
        } else if (packageType == 0xAD) {
            int stateValue = ((Integer) result.get("state")).intValue();
            int unitValue = ((Integer) result.get("unit")).intValue();
            double weightKg = ((Double) result.get("weight_kg")).doubleValue();
            double weightLb = ((Double) result.get("weight_lb")).doubleValue();
            int weightSt = ((Integer) result.get("weight_st")).intValue();
            double weightStLb = ((Double) result.get("weight_st_lb")).doubleValue();
            int weightG = ((Integer) result.get("weight_g")).intValue();
            Integer weightDivision = (Integer) result.get("kg_scale_division");
            Integer kgLbDivision = (Integer) result.get("lb_scale_division");
            WeightUnit weightUnit = WeightUnit.fromValue(unitValue);
            int scalePrecisionKg = ((Integer) result.get("precision_kg")).intValue();
            int scalePrecisionLb = ((Integer) result.get("precision_lb")).intValue();
            int dianji = ((Integer) result.get("dianji")).intValue();
            ((Integer) result.get("supportZx")).intValue();
            ((Integer) result.get("supportPh")).intValue();
            int supportHr = ((Integer) result.get("supportHr")).intValue();
            // State 0 behaves like a CE/AE start packet, and any other state like a CA/AA stable
            // packet. The AD packet also carries separate kg and lb precisions plus the electrode
            // and heart-rate flags.
            if (stateValue == 0) {
                if (measuring) {
                    cancelTimer();
                    if (!recordFinished) {
                        // The final record of the previous weighing gets this packet's heart-rate
                        // flag, and 8 electrodes when dianji is 1, otherwise 4.
                        currentRecord.supportHr = supportHr == 1;
                        currentRecord.electrode = dianji == 1 ? 8 : 4;
                        currentRecord.isStabilized = true;
                        currentRecord.temperature = this.temperature;
                        currentRecord.time = System.currentTimeMillis() / 1000L;
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                    }
                }
                recordFinished = false;
                measuring = false;
                this.balanceRecord = null;
                pendingRecord = null;
                if (currentRecord == null) {
                    currentRecord = new MeasureData();
                    currentRecord.bfaType = this.userInfo.bfaType;
                }
                syncUnitIfNeeded(weightUnit);
                if (!broadcastMode && weightUnit != userInfo.weightUnit) {
                    userInfo.weightUnit = weightUnit;
                    Map<String, Object> info = new HashMap<>();
                    info.put("unit", unitValue);
                    info.put("type", 1);
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
                }
                boolean shouldUpload = false;
                if (Math.abs(weightKg - currentRecord.weightKg) > 9.999999747378752E-05d) {
                    shouldUpload = true;
                }
                // The heart-rate flag is refreshed on every state-0 packet, even when the weight
                // did not change.
                currentRecord.supportHr = supportHr == 1;
                if (shouldUpload) {
                    currentRecord.lbScaleDivision = kgLbDivision;
                    currentRecord.kgScaleDivision = weightDivision;
                    currentRecord.electrode = dianji == 1 ? 8 : 4;
                    // The kg precision comes from precision_kg, while both the lb and st:lb
                    // precisions come from precision_lb.
                    currentRecord.precisionKg = scalePrecisionKg;
                    currentRecord.precisionStLb = scalePrecisionLb;
                    currentRecord.precisionLb = scalePrecisionLb;
                    currentRecord.weightG = weightG;
                    currentRecord.weightKg = weightKg;
                    currentRecord.weightLb = weightLb;
                    currentRecord.weightSt = weightSt;
                    currentRecord.weightStLb = weightStLb;
                    currentRecord.time = System.currentTimeMillis() / 1000L;
                    currentRecord.isStabilized = false;
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                }
            } else {
                syncUnitIfNeeded(weightUnit);
                if (!broadcastMode && weightUnit != userInfo.weightUnit) {
                    userInfo.weightUnit = weightUnit;
                    Map<String, Object> info = new HashMap<>();
                    info.put("unit", unitValue);
                    info.put("type", 1);
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
                }
                // Same countdown restart as the CA/AA branch: values in this packet are not
                // stored.
                if (measuring) {
                    scheduleFinalUpload();
                    return;
                }
                if (currentRecord == null) {
                    currentRecord = new MeasureData();
                    currentRecord.bfaType = this.userInfo.bfaType;
                }
                boolean shouldUpload = false;
                // Always true here because of the return above, so the first nonzero-state packet
                // always uploads.
                if (!measuring) {
                    shouldUpload = true;
                }
                measuring = true;
                if (Math.abs(weightKg - currentRecord.weightKg) > 9.999999747378752E-05d) {
                    shouldUpload = true;
                }
                if (shouldUpload) {
                    currentRecord.kgScaleDivision = weightDivision;
                    currentRecord.lbScaleDivision = kgLbDivision;
                    currentRecord.electrode = dianji == 1 ? 8 : 4;
                    currentRecord.precisionKg = scalePrecisionKg;
                    currentRecord.precisionStLb = scalePrecisionLb;
                    currentRecord.precisionLb = scalePrecisionLb;
                    currentRecord.weightKg = weightKg;
                    currentRecord.weightG = weightG;
                    currentRecord.weightLb = weightLb;
                    currentRecord.weightSt = weightSt;
                    currentRecord.weightStLb = weightStLb;
                    this.pendingRecord = currentRecord;
                    // Only a plain weight scale, which sends no impedance, finalises at once.
                    // Other device types wait for an impedance or balance packet, or for the
                    // countdown.
                    if (worker.device.deviceType == DeviceType.ICDeviceTypeWeightScale) {
                        // plain weight scales finish right away
                        currentRecord.isStabilized = true;
                        this.userInfo.sex.ordinal();
                        Integer age = this.userInfo.age;
                        Integer height = this.userInfo.height;
                        // The weight is rounded to float precision before BMI, the same rounding
                        // the other BMI calls use.
                        double weight = (float) currentRecord.weightKg;
                        currentRecord.bmi = BodyCalc.calcBmi(weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                        this.balanceRecord = new CenterData();
                        // No countdown is armed on this path. pendingRecord still points to the
                        // finished record, so balance packets can use its totals.
                        recordFinished = true;
                        currentRecord = null;
                    } else {
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                        scheduleFinalUpload();
                    }
                }
            }
        } else if (packageType == 0xCB || packageType == 0xAB) {
            // Impedance after the final record is ignored.
            if (recordFinished) {
                return;
            }
            // These packet types nest their fields under a "data" map.
            Map<String, Object> weightData = (Map<String, Object>) result.get("data");
            Integer unitValue = (Integer) weightData.get("unit");
            WeightUnit weightUnit = WeightUnit.fromValue(unitValue);
            syncUnitIfNeeded(weightUnit);
            if (!broadcastMode && weightUnit != userInfo.weightUnit) {
                userInfo.weightUnit = weightUnit;
                Map<String, Object> info = new HashMap<>();
                info.put("unit", unitValue);
                info.put("type", 1);
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
            }
            double impedance = ((Double) weightData.get("adc")).doubleValue();
            // An impedance of zero or below changes nothing: the weighing stays open and any armed
            // countdown still fires.
            if (impedance > 0.0d) {
                // Readings above 1500 are scaled down by ten. Example: 4520 becomes 452.0, while
                // exactly 1500 stays 1500.
                if (impedance > 1500.0d) {
                    impedance /= 10.0d;
                }
                // With no open record, because none was started or it was already finalised, the
                // impedance is dropped.
                if (currentRecord != null) {
                    cancelTimer();
                    Integer gender = this.userInfo.sex.ordinal();
                    Integer height = this.userInfo.height;
                    Integer age = this.userInfo.age;
                    double weight = (float) currentRecord.weightKg;
                    currentRecord.bmi = BodyCalc.calcBmi(weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.isStabilized = true;
                    currentRecord.temperature = this.temperature;
                    currentRecord.bfaType = this.userInfo.bfaType;
                    currentRecord.time = System.currentTimeMillis() / 1000L;
                    recordFinished = true;
                    currentRecord.impedance = impedance;
                    currentRecord.bmi = BodyCalc.calcBmi(weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    // Every BodyCalc call gets 0.0 as the second impedance, along with the user's
                    // sex ordinal, age and height, the rounded weight, the bfaType value and the
                    // people-type ordinal.
                    currentRecord.bodyFatPercent = BodyCalc.calcBodyFatPercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.subcutaneousFatPercent = BodyCalc.calcSubcutaneousFatPercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.visceralFat = BodyCalc.calcVisceralFat(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.musclePercent = BodyCalc.calcMusclePercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.bmr = BodyCalc.calcBmr(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.boneMass = BodyCalc.calcBoneMass(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.moisturePercent = BodyCalc.calcMoisturePercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.physicalAge = BodyCalc.calcPhysicalAge(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal()).intValue();
                    currentRecord.proteinPercent = BodyCalc.calcProteinPercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.skeletalMusclePercent = BodyCalc.calcSkeletalMusclePercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                    // Ends the weighing: currentRecord is released and a fresh balance record lets
                    // later balance packets through.
                    currentRecord = null;
                    this.balanceRecord = new CenterData();
                }
            }
        } else if (packageType == 0xA0) {
            // If the weighing is still open, it is finalised first. That also creates
            // balanceRecord, so this same packet can be shown as balance data.
            if (pendingRecord != null && !recordFinished && measuring) {
                finishMeasure();
            }
            if (this.balanceRecord != null && pendingRecord != null) {
                double leftWeightKg = ((Double) result.get("weight_kg_l")).doubleValue();
                ((Double) result.get("weight_lb_l")).doubleValue();
                ((Integer) result.get("weight_st_l")).intValue();
                ((Double) result.get("weight_st_lb_l")).doubleValue();
                ((Double) result.get("weight_kg_r")).doubleValue();
                ((Double) result.get("weight_lb_r")).doubleValue();
                ((Integer) result.get("weight_st_r")).intValue();
                ((Double) result.get("weight_st_lb_r")).doubleValue();
                int scalePrecision = ((Integer) result.get("precision")).intValue();
                int leftPercent = ((Integer) result.get("weight_percent_l")).intValue();
                int rightPercent = ((Integer) result.get("weight_percent_r")).intValue();
                Integer weightGLeft = (Integer) result.get("weight_g_l");
                Integer weightGRight = (Integer) result.get("weight_g_r");
                Integer weightDivision = (Integer) result.get("kg_scale_division");
                Integer kgLbDivision = (Integer) result.get("lb_scale_division");
                // Skips a reading whose left weight is within 0.001 kg of the last one shown.
                // Example: 34.600 then 34.6005 is skipped, while 34.62 is posted.
                if (Math.abs(leftWeightKg - this.balanceRecord.weightKgL) < 0.001d) {
                    return;
                }
                // The right side is derived as the total minus the left. Example: total 70.0 kg
                // and left 34.6 gives right 35.4.
                double rightWeightKg = pendingRecord.weightKg - leftWeightKg;
                this.balanceRecord.stable = false;
                this.balanceRecord.weightGL = weightGLeft;
                this.balanceRecord.weightGR = weightGRight;
                // The kg division is always 0 here, while the lb division is copied from the
                // weight record.
                this.balanceRecord.kgScaleDivision = 0;
                this.balanceRecord.lbScaleDivision = pendingRecord.lbScaleDivision;
                this.balanceRecord.time = System.currentTimeMillis() / 1000L;
                this.balanceRecord.percentL = leftPercent;
                this.balanceRecord.percentR = rightPercent;
                this.balanceRecord.weightKgL = leftWeightKg;
                this.balanceRecord.weightKgR = rightWeightKg;
                // The left side is converted to pounds with the record's lb precision, and the
                // right side is the record's lb total minus that, so the two always add up to the
                // record's lb total.
                double leftWeightLb = BleUtils.kgToLb(leftWeightKg, pendingRecord.precisionLb);
                double rightWeightLb = pendingRecord.weightLb - leftWeightLb;
                // Each side's pounds are split into whole stones and the pounds left over.
                List rightSplit = toStonePounds(rightWeightLb);
                double rightWeightStLb = ((Double) rightSplit.get(1)).doubleValue();
                int rightWeightSt = ((Integer) rightSplit.get(0)).intValue();
                List leftSplit = toStonePounds(leftWeightLb);
                double leftWeightStLb = ((Double) leftSplit.get(1)).doubleValue();
                int leftWeightSt = ((Integer) leftSplit.get(0)).intValue();
                this.balanceRecord.weightLbL = leftWeightLb;
                this.balanceRecord.weightLbR = rightWeightLb;
                this.balanceRecord.stL = leftWeightSt;
                this.balanceRecord.stR = rightWeightSt;
                this.balanceRecord.stLbL = leftWeightStLb;
                this.balanceRecord.stLbR = rightWeightStLb;
                // The kg precision comes from this packet, while the lb and st:lb precisions come
                // from the weight record.
                this.balanceRecord.precisionKg = scalePrecision;
                this.balanceRecord.precisionLb = pendingRecord.precisionLb;
                this.balanceRecord.precisionStLb = pendingRecord.precisionStLb;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.balanceRecord.clone());
            }
        } else if (packageType == 0xA4) {
            if (pendingRecord != null && !recordFinished && measuring) {
                finishMeasure();
            }
            if (this.balanceRecord != null && pendingRecord != null) {
                double leftWeightKg = ((Double) result.get("weight_kg_l")).doubleValue();
                ((Double) result.get("weight_lb_l")).doubleValue();
                ((Integer) result.get("weight_st_l")).intValue();
                ((Double) result.get("weight_st_lb_l")).doubleValue();
                ((Double) result.get("weight_kg_r")).doubleValue();
                ((Double) result.get("weight_lb_r")).doubleValue();
                ((Integer) result.get("weight_st_r")).intValue();
                ((Double) result.get("weight_st_lb_r")).doubleValue();
                int scalePrecision = ((Integer) result.get("precision")).intValue();
                int leftPercent = ((Integer) result.get("weight_percent_l")).intValue();
                int rightPercent = ((Integer) result.get("weight_percent_r")).intValue();
                Integer weightGLeft = (Integer) result.get("weight_g_l");
                Integer weightGRight = (Integer) result.get("weight_g_r");
                Integer weightDivision = (Integer) result.get("kg_scale_division");
                Integer kgLbDivision = (Integer) result.get("lb_scale_division");
                double rightWeightKg = pendingRecord.weightKg - leftWeightKg;
                this.balanceRecord.stable = true;
                this.balanceRecord.weightGL = weightGLeft;
                this.balanceRecord.weightGR = weightGRight;
                this.balanceRecord.kgScaleDivision = 0;
                this.balanceRecord.lbScaleDivision = pendingRecord.lbScaleDivision;
                this.balanceRecord.time = System.currentTimeMillis() / 1000L;
                this.balanceRecord.percentL = leftPercent;
                this.balanceRecord.percentR = rightPercent;
                this.balanceRecord.weightKgL = leftWeightKg;
                this.balanceRecord.weightKgR = rightWeightKg;
                double leftWeightLb = BleUtils.kgToLb(leftWeightKg, pendingRecord.precisionLb);
                double rightWeightLb = pendingRecord.weightLb - leftWeightLb;
                List rightSplit = toStonePounds(rightWeightLb);
                double rightWeightStLb = ((Double) rightSplit.get(1)).doubleValue();
                int rightWeightSt = ((Integer) rightSplit.get(0)).intValue();
                List leftSplit = toStonePounds(leftWeightLb);
                double leftWeightStLb = ((Double) leftSplit.get(1)).doubleValue();
                int leftWeightSt = ((Integer) leftSplit.get(0)).intValue();
                this.balanceRecord.weightLbL = leftWeightLb;
                this.balanceRecord.weightLbR = rightWeightLb;
                this.balanceRecord.stL = leftWeightSt;
                this.balanceRecord.stR = rightWeightSt;
                this.balanceRecord.stLbL = leftWeightStLb;
                this.balanceRecord.stLbR = rightWeightStLb;
                this.balanceRecord.precisionKg = scalePrecision;
                this.balanceRecord.precisionLb = pendingRecord.precisionLb;
                this.balanceRecord.precisionStLb = pendingRecord.precisionStLb;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.balanceRecord.clone());
                // Dropping the balance record makes later A0/A4 packets do nothing until the next
                // weighing finishes.
                this.balanceRecord = null;
            }
        } else if (packageType == 0xAF) {
            int unitValue = ((Integer) result.get("unit")).intValue();
            double impedance = ((Double) result.get("adc")).doubleValue();
            int heartRate = ((Integer) result.get("hr")).intValue();
            WeightUnit weightUnit = WeightUnit.fromValue(unitValue);
            syncUnitIfNeeded(weightUnit);
            if (!broadcastMode && weightUnit != userInfo.weightUnit) {
                userInfo.weightUnit = weightUnit;
                Map<String, Object> info = new HashMap<>();
                info.put("unit", unitValue);
                info.put("type", 1);
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
            }
            if (currentRecord != null) {
                cancelTimer();
                Integer gender = this.userInfo.sex.ordinal();
                Integer height = this.userInfo.height;
                Integer age = this.userInfo.age;
                double weight = (float) currentRecord.weightKg;
                currentRecord.hr = heartRate;
                currentRecord.bmi = BodyCalc.calcBmi(weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                currentRecord.isStabilized = true;
                currentRecord.temperature = this.temperature;
                currentRecord.time = System.currentTimeMillis() / 1000L;
                recordFinished = true;
                // Same scaling as elsewhere: values above 1500 are divided by ten.
                if (impedance > 1500.0d) {
                    impedance /= 10.0d;
                }
                currentRecord.impedance = impedance;
                // Without a positive impedance the record is still finalised and posted, with
                // weight, BMI and heart rate but no body composition.
                if (impedance > 0.0d) {
                    currentRecord.bodyFatPercent = BodyCalc.calcBodyFatPercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.subcutaneousFatPercent = BodyCalc.calcSubcutaneousFatPercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.visceralFat = BodyCalc.calcVisceralFat(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.musclePercent = BodyCalc.calcMusclePercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.bmr = BodyCalc.calcBmr(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.boneMass = BodyCalc.calcBoneMass(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.moisturePercent = BodyCalc.calcMoisturePercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.physicalAge = BodyCalc.calcPhysicalAge(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal()).intValue();
                    currentRecord.proteinPercent = BodyCalc.calcProteinPercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    currentRecord.skeletalMusclePercent = BodyCalc.calcSkeletalMusclePercent(impedance, 0.0d, gender, age, weight, height, this.userInfo.bfaType.getValue(), this.userInfo.peopleType.ordinal());
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                    currentRecord = null;
                    this.balanceRecord = new CenterData();
                } else {
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                    currentRecord = null;
                    this.balanceRecord = new CenterData();
                }
            }
        } else if (packageType == 0xA6) {
            // Impedance after the final record is ignored.
            if (recordFinished) {
                return;
            }
            Integer unitValue = (Integer) result.get("unit");
            WeightUnit weightUnit = WeightUnit.fromValue(unitValue);
            syncUnitIfNeeded(weightUnit);
            if (!broadcastMode && weightUnit != userInfo.weightUnit) {
                userInfo.weightUnit = weightUnit;
                Map<String, Object> info = new HashMap<>();
                info.put("unit", unitValue);
                info.put("type", 1);
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, info);
            }
            double impedance = ((Double) result.get("adc")).doubleValue();
            Integer scaleModel = (Integer) result.get("bfaType");
            BfaType bfaType = userInfo.bfaType;
            // A nonzero model value from the packet overrides the user's bfaType. The chosen value
            // is used for BMI and the age group, and is stored on the record.
            if (scaleModel != 0) {
                bfaType = BleUtils.toBfaType(scaleModel);
            }
            if (currentRecord != null) {
                cancelTimer();
                this.userInfo.sex.ordinal();
                Integer height = this.userInfo.height;
                Integer age = this.userInfo.age;
                double weight = (float) currentRecord.weightKg;
                currentRecord.impedance = impedance;
                // The scaled value is written back to the local so that both copies agree.
                if (impedance > 1500.0d) {
                    currentRecord.impedance = impedance / 10.0d;
                }
                impedance = currentRecord.impedance;
                // This BMI is replaced below by the algorithm result's BMI.
                currentRecord.bmi = BodyCalc.calcBmi(weight, height, bfaType.getValue(), this.userInfo.peopleType.ordinal());
                currentRecord.isStabilized = true;
                currentRecord.temperature = this.temperature;
                currentRecord.time = System.currentTimeMillis() / 1000L;
                recordFinished = true;
                currentRecord.bfaType = bfaType;
                BodyFatInput inputData = new BodyFatInput();
                inputData.weight = weight;
                // Height, sex, age and people type for this calculation come from userInfo.
                inputData.height = userInfo.height;
                inputData.gender = userInfo.sex == Sex.ICSexTypeMale ? GenderType.Male : GenderType.Female;
                inputData.age = userInfo.age;
                inputData.adc0 = currentRecord.impedance;
                // The remaining impedance inputs are taken from the record's other impedance
                // fields as they stand.
                inputData.adc1 = currentRecord.impedance2;
                inputData.adc2 = currentRecord.impedance3;
                inputData.adc3 = currentRecord.impedance4;
                inputData.adc4 = currentRecord.impedance5;
                // The age group is derived from the chosen bfaType's value.
                inputData.ageGroup = AgeGroup.fromValue(currentRecord.bfaType.getValue());
                inputData.peopleType = PeopleType.fromValue(userInfo.peopleType.ordinal());
                BodyFatResult fatResult = ICBodyFatAlgorithms.a(inputData);
                // Every result field, including bodyScore, which no other branch sets, overwrites
                // the record before posting.
                currentRecord.bmi = fatResult.bmi;
                currentRecord.bodyFatPercent = fatResult.bodyFatPercent;
                currentRecord.subcutaneousFatPercent = fatResult.subcutaneousFatPercent;
                currentRecord.visceralFat = fatResult.visceralFat;
                currentRecord.musclePercent = fatResult.musclePercent;
                currentRecord.bmr = fatResult.bmr;
                currentRecord.boneMass = fatResult.boneMass;
                currentRecord.moisturePercent = fatResult.moisturePercent;
                currentRecord.physicalAge = fatResult.physicalAge;
                currentRecord.proteinPercent = fatResult.proteinPercent;
                currentRecord.skeletalMusclePercent = fatResult.skeletalMusclePercent;
                currentRecord.bodyScore = fatResult.bodyScore;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentRecord.clone());
                currentRecord = null;
                this.balanceRecord = new CenterData();
            }
        }
    }

    /**
     * Splits a pound value into whole stones and the remaining pounds.
     *
     * @param lb weight in pounds
     * @return list of the stone count (Integer) and the remaining pounds (Double)
     */
    private List toStonePounds(double lb) {
        // Casting to int truncates toward zero. Example: 150.5 lb gives 10 stones and 150.5 - 140
        // = 10.5 lb, returned as [10, 10.5].
        int st = (int) (lb / 14.0d);
        ArrayList list = new ArrayList();
        list.add(st);
        list.add(lb - st * 14.0d);
        return list;
    }

    /**
     * Send weight unit update packet to the scale.
     *
     * @param unit current unit
     */
    private void sendUnitUpdate(WeightUnit unit) {
        // Outside broadcast mode nothing is sent. It does not touch unitSyncing; syncUnitIfNeeded
        // sets that before calling.
        if (broadcastMode) {
            // Starts the 2-second window that syncUnitIfNeeded checks.
            lastUnitSyncTime = (int) (System.currentTimeMillis() / 1000L);
            Logger.info(LogTag.get(), "update weight unit:%s", unit);
            HashMap<String, Object> map = new HashMap<>();
            // The device MAC is sent with its colons removed, alongside type 1 and the unit's
            // numeric value.
            map.put("mac", device.mac.replace(":", ""));
            map.put("type", 1);
            map.put("unit", unit.getValue());

            // The first element of the returned list is posted as the advertisement bytes.
            List list = appBroadcastProtocol.e(map, 1);
            Logger.info(LogTag.get(), "update weight unit:" + unit);
            postAdvertisement((byte[]) list.get(0));
        }
    }

    /**
     * Marks the disconnect as requested, stops scanning and ends the worker, in that order.
     */
    @Override
    public void disconnectManually() {
        disconnected = true;
        stopScan();
        finishWorker();
    }

    /**
     * Schedule a final upload for the current record.
     */
    public boolean scheduleFinalUpload() {
        // Returns false and arms nothing once the weighing is final. Otherwise currentRecord must
        // be non-null, because it is cloned below.
        if (recordFinished) {
            return false;
        }
        cancelTimer();
        // The snapshot is taken now and not when the countdown fires, so the posted final record
        // holds the values at scheduling time.
        final MeasureData snapshot = currentRecord.clone();
        snapshot.isStabilized = true;
        snapshot.temperature = temperature;
        snapshot.bmi = BodyCalc.calcBmi((float) currentRecord.weightKg, userInfo.height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
        snapshot.time = System.currentTimeMillis() / 1000L;
        // Each call cancels and replaces the countdown, so a steady run of stable packets keeps
        // pushing the final upload back.
        timeoutTimer = CountdownTimer.create(5000, new CountdownTimer.TaskCallback() {
            @Override
            public void run() {
                // Clears its own handle so a later cancelTimer does not touch a countdown that
                // already ran.
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                recordFinished = true;
                postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, snapshot);
                // Unlike finishMeasure, currentRecord is kept; it is replaced or reused at the
                // next start packet.
                balanceRecord = new CenterData();
            }
        });
        this.timeoutTimer.start();
        return true;
    }

    /**
     * Mark the measurement as finished and upload once.
     */
    public void finishMeasure() {
        // Immediate form of the countdown: it builds the same stabilized snapshot with
        // temperature, BMI and time, and posts it at once. Precondition: currentRecord is non-null
        // while the weighing is open.
        if (recordFinished) {
            return;
        }
        cancelTimer();
        MeasureData snapshot = currentRecord.clone();
        snapshot.isStabilized = true;
        snapshot.temperature = temperature;
        snapshot.bmi = BodyCalc.calcBmi((float) currentRecord.weightKg, userInfo.height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
        snapshot.time = System.currentTimeMillis() / 1000;
        recordFinished = true;
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, snapshot);
        balanceRecord = new CenterData();
        // Releases the record; pendingRecord still holds it for the balance branches that call
        // this method.
        currentRecord = null;
    }

    /**
     * Safe to call repeatedly: with no countdown pending it does nothing.
     */
    public void cancelTimer() {
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer = null;
        }
    }

    /**
     * Stops a pending countdown before the base class tears down its events, so no final upload is
     * posted after unregistering.
     */
    @Override
    public void unregisterEvents() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        super.unregisterEvents();
    }

    /**
     * Resets all per-session flags and the temperature, builds the protocols, then reports the
     * connection and starts scanning.
     */
    @Override
    public void onWorkerReady() {
        this.recordFinished = false;
        this.measuring = false;
        broadcastMode = false;
        unitSyncing = false;
        temperature = 0.0d;
        lastUnitSyncTime = 0;
        // Must be created before startScan, because every scanned packet is passed through it.
        broadcastProtocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerBroadcastScale);
        // The broadcast communication type selects broadcast mode. Only in that mode is the app-to-scale
        // protocol created, and sendUnitUpdate depends on it.
        if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            broadcastMode = true;
            appBroadcastProtocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerAppBoradcast);
        }

        // The connected event goes out before scanning, so it precedes any measurement event.
        this.postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        this.startScan();
    }

    /**
     * Any Bluetooth state change ends the worker, whatever the new state is.
     */
    @Override
    public void onStateChanged(BleState bleState) {
        finishWorker();
    }

    /**
     * Packets without data are ignored. The rest go through the broadcast protocol into
     * handlePacket with the command tag "A".
     */
    @Override
    public void onScanDevice(Packet packet) {
        byte[] data = packet.data;
        if (data != null) {
            a_2 blePacket = broadcastProtocol.a(data);
            handlePacket(blePacket, "A");
        }
    }

    /**
     * The only setting handled is the scale unit in broadcast mode; every other code, or any code
     * outside broadcast mode, gets a not-supported callback.
     */
    @Override
    public void replySettingNotSupported(Integer msgNo, SettingPublish.SettingCode code, Object data) {
        if (!this.broadcastMode || code != SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit) {
            worker.sendSettingCallback(msgNo, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }
        WeightUnit unit = (WeightUnit) data;
        // If the unit already matches, success is reported without sending an advertisement.
        if (userInfo.weightUnit == unit) {
            sendSettingCallback(msgNo, SettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }
        // userInfo is updated before sending, so syncUnitIfNeeded afterwards treats the new unit
        // as the target.
        userInfo.weightUnit = unit;
        sendUnitUpdate(unit);
        sendSettingCallback(msgNo, SettingCallBackCode.ICSettingCallBackCodeSuccess);
    }

    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        // The base class handles the update first; only the unit is handled here.
        super.onUserInfoUpdated(newInfo, oldInfo);
        WeightUnit newUnit = newInfo.weightUnit;
        // An advertisement is sent only when the user info carries a different unit, and it
        // carries newInfo's unit.
        if (newUnit != oldInfo.weightUnit) {
            // Outside broadcast mode sendUnitUpdate does nothing, so this only takes effect for
            // broadcast scales.
            this.sendUnitUpdate(newUnit);
        }
    }
}
