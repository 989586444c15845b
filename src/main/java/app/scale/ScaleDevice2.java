package app.scale;

import ble.BleProperty;
import ble.CharacteristicInfo;
import ble.Packet;
import cn.icomon.icbleprotocol.a_2;
import cn.icomon.icbleprotocol.ICBleProtocol;
import ble.worker.BleWorker;
import event.StepEvent;
import model.CenterData;
import model.LegacyWeightData;
import model.MeasureData;
import request.WriteRequest;
import setting.SettingPublish;
import types.BfaType;
import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.DeviceType;
import types.MeasureStep;
import types.SettingCallBackCode;
import types.WeightUnit;
import upload.UploadEvents;
import user.UserInfo;
import util.BleUtils;
import util.BodyCalc;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Drives one scale in either connect mode or broadcast mode. In connect mode it uses service FFB0,
 * writes to FFB1 and takes notifications from FFB2; in broadcast mode it reads scan packets.
 * Incoming bytes go through the protocol object into decodePacket, which turns weight (0xd5),
 * center (0xd0), ADC (0xd6), HR (0xd7) and whole-package (0xd8) items into events. Outgoing user
 * data goes out through sendUsers and sendUserInfo, optionally via the write queue. onWorkerReady
 * must run first, since it creates the queue and protocol object the other methods use.
 */
public class ScaleDevice2 extends BleWorker {
    // Protocol codec
    private ICBleProtocol protocol;

    // Current measurement result
    MeasureData measure;
    /**
     * Same object as measure after a stable weight on a body-fat scale. Center packets read the
     * total weight from it and are dropped while it is null.
     */
    MeasureData lastMeasure;
    /**
     * Non-null only while center packets are accepted. It is created after a stable weight when
     * supportPh is set, and cleared by a stable center packet, an unstable weight, the timeout or
     * a plain-scale finish path.
     */
    CenterData centerData;

    // Measurement timeout
    private CountdownTimer timeout;

    // Write queue
    private ArrayList<DataBlock> writeQueue;
    // Index of the chunk being written from the head block
    private Integer writeIndex;

    // State management
    boolean ready;
    /**
     * Set by the first stable weight packet and cleared only by an unstable weight packet or a
     * disconnect, so repeated stable packets for the same weigh-in are ignored.
     */
    boolean measuring;
    /**
     * True once a measurement has sent its final MeasureOver; HR packets are ignored while it is
     * set.
     */
    boolean finished;

    /**
     * Copied into the offset of each result; onWorkerReady resets it to 0.
     */
    double offset;
    /**
     * Taken from the stable weight packet. When set, center data is awaited before ADC, and the
     * timeout skips its AdcResult event.
     */
    boolean supportPh;
    /**
     * Refreshed by every weight packet; it decides whether an ADC result leads into HR measurement
     * or ends the measurement.
     */
    boolean supportHr;
    /**
     * True between HrStart and the HR result; a disconnect in that window reports hr 0 and ends
     * the measurement.
     */
    boolean hrMeasuring;
    /**
     * True unless characteristic discovery finds that FFB1 passes the write-without-response
     * check. When true, outgoing chunks go through writeQueue one at a time, each waiting for
     * onWriteData.
     */
    boolean useWriteResponse;

    /**
     * Whether a write with response is in flight
     */
    private boolean writing;

    /**
     * Enters data into the write queue
     */
    private void enqueue(DataBlock chunk) {
        // Rejected because the write below reads chunk 0 of the head block, which an empty block
        // does not have.
        if (chunk == null || chunk.chunks.size() == 0) {
            Logger.error(LogTag.get(), "write data is empty");
            return;
        }

        // The size before adding tells whether this block became the head of an empty queue.
        Integer old = writeQueue.size();
        writeQueue.add(chunk);
        // Only a block landing in an empty queue with nothing in flight starts a write at once;
        // any other block waits until advanceWriteQueue reaches it after earlier writes complete.
        if (useWriteResponse && !writing && old == 0) {
            writeIndex = 0;
            List<byte[]> data = writeQueue.get(0).chunks;
            writing = true;
            writeData(data.get(writeIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!useWriteResponse) {
            writeData(writeQueue.get(0).chunks.get(0), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Wraps the chunks into one block and enqueues it
     */
    private void enqueueChunks(List<byte[]> chunks) {
        // Each call forms one queue entry, so all chunks of one encoded message are written back
        // to back before the next message starts.
        DataBlock block = new DataBlock();
        block.index = 0;
        block.chunks = chunks;
        enqueue(block);
    }

    /**
     * Gets the device flag
     */
    private int getDeviceFlags() {
        // Example: a connect-mode scale with subType 9 yields 0x20 | 9 = 0x29, while in broadcast
        // mode the same subType yields 0xA0 | 9 = 0xA9.
        int flags;
        if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeConnect) {
            flags = 1 << 5;
        } else {
            flags = (1 << 7) | (1 << 5);
        }

        // subType is ORed in unshifted, so a subType value with bit 5 or 7 set merges with the
        // mode bits.
        flags |= worker.device.subType;
        return flags;
    }

    //MARK: - Data parsing
    /**
     * Parses the data packet
     */
    private void decodePacket(a_2 packet, String from) {
        // packet.a holds the packet status. Only the complete status is decoded; the imperfect
        // status returns silently, and error statuses are logged and dropped.
        if (packet.a == a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
        } else if (packet.a == a_2.a_3.ICBlePacketStatusPerfect) {
            // Each map in the returned list is one decoded item keyed by package_type, handled in
            // order. The returns inside the loop leave decodePacket entirely, skipping later items
            // and the empty-list log.
            List<Map<String, Object>> list = protocol.c(packet.b, 0);
            for (Map<String, Object> item : list) {
                Integer packageType = (Integer) item.get("package_type");
                // Logs the whole list rather than just this item, so a list of n items is logged n
                // times.
                Logger.info(LogTag.get(), "decode data:%s", BleUtils.toJson(list));
                if (packageType.intValue() == 0xd5) {
                    // Weight data
                    int state = (Integer) item.get("state");
                    int dianji = (Integer) item.get("dianji");
                    int supportZx = (Integer) item.get("supportZx");
                    int supportPh = (Integer) item.get("supportPh");
                    int supportHr = (Integer) item.get("supportHr");
                    int unit = (Integer) item.get("unit");
                    int precision_lb = (Integer) item.get("precision_lb");
                    int precision_kg = (Integer) item.get("precision_kg");
                    double weight_st_lb = (Double) item.get("weight_st_lb");
                    int weight_st = (Integer) item.get("weight_st");
                    double weight_lb = (Double) item.get("weight_lb");
                    int weight_g = (Integer) item.get("weight_g");
                    double weight_kg = (Double) item.get("weight_kg");
                    int kg_scale_division = (Integer) item.get("kg_scale_division");
                    int lb_scale_division = (Integer) item.get("lb_scale_division");
                    int has_temperature = (Integer) item.get("has_temperature");
                    // Every weight packet clears hrMeasuring, so a later disconnect no longer
                    // reports hr 0 for an earlier HR phase.
                    this.supportHr = supportHr == 1;
                    this.hrMeasuring = false;
                    boolean changed;
                    // State 0 marks an unstable weight; any other value marks a stable one.
                    if (state == 0x00) {
                        // Unstable weight, ends any running measurement
                        if (measuring) {
                            if (timeout != null) {
                                timeout.cancel();
                                timeout = null;
                            }
                            if (measure != null) {
                                measure.isStabilized = true;
                                sendMeasureEvent(MeasureStep.ICMeasureStepMeasureOver, measure.clone());
                                measure = null;
                            }
                        }
                        // Full reset so the next stable packet is processed as a fresh
                        // measurement; with lastMeasure null, center packets are ignored until
                        // then.
                        finished = false;
                        measuring = false;
                        centerData = null;
                        lastMeasure = null;

                        // measure is reused across unstable packets, so only weight changes emit
                        // events.
                        if (measure == null) {
                            measure = new MeasureData();
                            measure.bfaType = userInfo.bfaType;
                        }
                        // Sync weight unit
                        WeightUnit realUnit = WeightUnit.fromValue(unit);
                        // When the scale reports a unit other than the user's, the user's unit is
                        // updated and posted as UploadData with type 1. The same sync appears in
                        // the stable and ADC branches.
                        if (realUnit != worker.userInfo.weightUnit) {
                            worker.userInfo.weightUnit = realUnit;
                            Map<String, Object> data = new HashMap<>();
                            data.put("unit", unit);
                            data.put("type", 0x01);
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
                        }

                        // Weight data parsing
                        changed = Math.abs(weight_kg - measure.weightKg) > 0.0001f;
                        measure.supportHr = supportHr == 1;
                        if (changed) {
                            measure.kgScaleDivision = kg_scale_division;
                            measure.lbScaleDivision = lb_scale_division;
                            measure.electrode = dianji == 1 ? 8 : 4;
                            measure.precisionKg = precision_kg;
                            // precision_lb fills both the st:lb and lb precisions, since the
                            // packet carries no separate st precision.
                            measure.precisionStLb = precision_lb;
                            measure.precisionLb = precision_lb;
                            measure.weightG = weight_g;
                            measure.weightKg = weight_kg;
                            measure.weightLb = weight_lb;
                            measure.weightSt = weight_st;
                            measure.weightStLb = weight_st_lb;
                            // Timestamps are Unix seconds from the local clock.
                            measure.time = System.currentTimeMillis() / 1000;
                            measure.isStabilized = false;
                            sendMeasureEvent(MeasureStep.ICMeasureStepMeasureWeightData, measure.clone());
                        }
                    } else {
                        WeightUnit realUnit = WeightUnit.fromValue(unit);
                        // Sync weight unit
                        if (realUnit != worker.userInfo.weightUnit) {
                            worker.userInfo.weightUnit = realUnit;
                            Map<String, Object> data = new HashMap<>();
                            data.put("unit", unit);
                            data.put("type", 0x01);
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
                        }
                        // Stable weight, handled once per measurement
                        if (measuring) {
                            return;
                        }
                        if (measure == null) {
                            measure = new MeasureData();
                            measure.bfaType = userInfo.bfaType;
                        }

                        // measuring is false at this point, since the method returned otherwise,
                        // so changed is true and the block below runs for every first stable
                        // packet.
                        changed = !measuring;
                        measuring = true;
                        // Weight parsing
                        changed = changed || Math.abs(weight_kg - measure.weightKg) > 0.0001f;
                        measure.supportHr = supportHr == 1;
                        this.supportPh = supportPh == 1;
                        if (changed) {
                            measure.kgScaleDivision = kg_scale_division;
                            measure.lbScaleDivision = lb_scale_division;
                            measure.electrode = dianji == 1 ? 8 : 4;
                            measure.precisionKg = precision_kg;
                            measure.precisionStLb = precision_lb;
                            measure.precisionLb = precision_lb;
                            measure.weightG = weight_g;
                            measure.weightKg = weight_kg;
                            measure.weightLb = weight_lb;
                            measure.weightSt = weight_st;
                            measure.weightStLb = weight_st_lb;

                            // A plain weight scale finishes at once with BMI. centerData becomes
                            // non-null but lastMeasure stays null, so center packets are still
                            // ignored.
                            if (worker.device.deviceType == DeviceType.ICDeviceTypeWeightScale) {
                                measure.isStabilized = true;
                                measure.time = System.currentTimeMillis() / 1000;
                                measure.bmi = BodyCalc.calcBmi((float) measure.weightKg, worker.userInfo.height, worker.userInfo.bfaType.getValue(), worker.userInfo.peopleType.ordinal());

                                sendMeasureEvent(MeasureStep.ICMeasureStepMeasureOver, measure.clone());

                                centerData = new CenterData();
                                finished = true;
                                measure = null;
                            } else {
                                // On the body-fat path the copy is the fallback result, reported
                                // by the timeout if no center, ADC or HR packet arrives within
                                // 5000 ms. Each of those packet types cancels the timer first.
                                final MeasureData copy = measure.clone();
                                copy.isStabilized = true;
                                copy.time = System.currentTimeMillis() / 1000;
                                // The copy gets the offset, BMI and a stabilized flag that the
                                // live measure does not have yet.
                                copy.offset = this.offset;
                                copy.bmi = BodyCalc.calcBmi((float) measure.weightKg, worker.userInfo.height, worker.userInfo.bfaType.getValue(), worker.userInfo.peopleType.ordinal());

                                // Finish with the weight alone if no further data arrives in time
                                timeout = CountdownTimer.create(5000, new CountdownTimer.TaskCallback() {
                                    @Override
                                    public void run() {
                                        if (timeout != null) {
                                            timeout.cancel();
                                            timeout = null;
                                        }

                                        finished = true;
                                        lastMeasure = null;
                                        centerData = null;
                                        measure = null;
                                        if (!ScaleDevice2.this.supportPh) {
                                            sendMeasureEvent(MeasureStep.ICMeasureStepAdcResult, copy);
                                        }
                                        sendMeasureEvent(MeasureStep.ICMeasureStepMeasureOver, copy);
                                    }
                                });

                                timeout.start();
                                // WeightData carries the unstabilized measure; the stabilized copy
                                // is reported only by the timeout.
                                sendMeasureEvent(MeasureStep.ICMeasureStepMeasureWeightData, measure.clone());

                                // lastMeasure is the same object as measure, not a copy, so fields
                                // later written into measure are visible through it too.
                                lastMeasure = measure;

                                // With center support, AdcStart is deferred until a stable center
                                // packet arrives; without it, the ADC phase is announced now.
                                if (this.supportPh) {
                                    centerData = new CenterData();
                                } else {
                                    sendMeasureEvent(MeasureStep.ICMeasureStepAdcStart, lastMeasure.clone());
                                }
                            }
                        }
                    }
                } else if (packageType.intValue() == 0xd0) {
                    // Center data
                    if (timeout != null) {
                        // Any center packet cancels the fallback timeout, even one that is then
                        // ignored.
                        timeout.cancel();
                        timeout = null;
                    }
                    // Center packets before a stable weight, or after the measurement state was
                    // reset, are dropped.
                    if (lastMeasure == null) {
                        return;
                    }
                    // State 1 marks a stable center reading; any other value marks an unstable
                    // one.
                    int state = (Integer) item.get("state");
                    double l_kg_weight = (Double) item.get("weight_kg_l");
                    int l_g_weight = (Integer) item.get("weight_g_l");

                    double kg_weight = lastMeasure.weightKg;
                    // Right-side grams are the total minus the left, e.g. 70000 g total and 35700
                    // g left give 34700 g.
                    int g_weight = lastMeasure.weightG - l_g_weight;

                    double lb_weight = BleUtils.kgToLb(l_kg_weight, 2);
                    double lb_weight_last = lastMeasure.weightLb;

                    int precision = (Integer) item.get("precision");

                    // Left share in whole percent, truncated: 35700 / 70000 = 0.51, times 10000 =
                    // 5100, / 100.0 = 51.0, so percent is 51 and percent_2 is 49. A left reading
                    // of 35749 g gives 5107, then 51.07, then 51, so fractions never round up.
                    int percent = (int) ((int) (l_g_weight / (lastMeasure.weightG * 1.0) * 10000) / 100.0);
                    int percent_2 = 100 - percent;

                    int scale_kg = (Integer) item.get("kg_scale_division");
                    int scale_lb = (Integer) item.get("lb_scale_division");

                    boolean stabilized = state == 1;

                    // centerData is filled only while it is non-null, i.e. after a stable weight
                    // on a scale with center support and before a stable center packet.
                    if (centerData != null && lastMeasure != null) {
                        // Unstable packets whose left weight differs from the last reported one by
                        // less than 0.001 kg are skipped, so no duplicate event is posted; stable
                        // ones always pass.
                        if (!stabilized && Math.abs(l_kg_weight - centerData.weightKgL) < 0.001) {
                            return;
                        }
                        // Right-side kg is the stable total minus the left reading.
                        double out_kg_weight = lastMeasure.weightKg - l_kg_weight;

                        centerData.weightGL = l_g_weight;
                        centerData.weightGR = g_weight;
                        centerData.kgScaleDivision = 0;
                        centerData.lbScaleDivision = lastMeasure.lbScaleDivision;
                        centerData.stable = state == 1;
                        centerData.time = System.currentTimeMillis() / 1000;
                        centerData.percentL = percent;
                        centerData.percentR = percent_2;
                        centerData.weightKgL = l_kg_weight;
                        centerData.weightKgR = out_kg_weight;

                        // Left lb is converted from kg using the weight packet's lb precision;
                        // right lb is the total lb minus it.
                        double lb_center_weight = BleUtils.kgToLb(l_kg_weight, lastMeasure.precisionLb);
                        double lb_percent_weight = lastMeasure.weightLb - lb_center_weight;

                        // Stone split: the cast to int drops the fraction before dividing, e.g.
                        // 100.5 lb gives 100 / 14 = 7 st and a remainder of 100.5 - 98 = 2.5 lb.
                        int st_p = (int) lb_percent_weight / 14;
                        int st_w = (int) lb_center_weight / 14;
                        centerData.weightLbL = lb_center_weight;
                        centerData.weightLbR = lb_percent_weight;
                        centerData.stL = st_w;
                        centerData.stR = st_p;
                        centerData.stLbL = lb_center_weight - st_w * 14;
                        centerData.stLbR = lb_percent_weight - st_p * 14;
                        centerData.precisionKg = precision;
                        centerData.precisionLb = lastMeasure.precisionLb;
                        centerData.precisionStLb = lastMeasure.precisionStLb;

                        // Each accepted packet, stable or not, posts a clone of centerData.
                        sendMeasureEvent(MeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());

                        // A stable center packet ends the center phase: centerData is cleared so
                        // further center packets are skipped, and AdcStart announces the ADC
                        // phase.
                        if (centerData.stable) {
                            centerData = null;
                            sendMeasureEvent(MeasureStep.ICMeasureStepAdcStart, measure.clone());
                        }
                    }
                } else if (packageType.intValue() == 0xd6) {
                    // Impedance (ADC) data
                    if (timeout != null) {
                        timeout.cancel();
                        timeout = null;
                    }
                    // ADC packets count only while measure is open and not yet stabilized, so the
                    // isStabilized set below makes later ADC packets for the same measurement be
                    // ignored.
                    if (measure == null || measure.isStabilized) {
                        return;
                    }

                    // The adcs list is cast unchecked, and its elements are read as Double.
                    List<Double> adcs = (List<Double>) item.get("adcs");
                    int unit = (Integer) item.get("unit");
                    int device_type = (Integer) item.get("device_type");
                    int alg_type = (Integer) item.get("alg_type");

                    BfaType bfaType = worker.userInfo.bfaType;
                    // A nonzero alg_type from the scale overrides the user's bfaType for this
                    // result.
                    if (alg_type != 0) {
                        bfaType = BleUtils.toBfaType(alg_type);
                    }

                    WeightUnit realUnit = WeightUnit.fromValue(unit);
                    // Sync weight unit
                    if (realUnit != worker.userInfo.weightUnit) {
                        worker.userInfo.weightUnit = realUnit;
                        Map<String, Object> data = new HashMap<>();
                        data.put("unit", unit);
                        data.put("type", 0x01);
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
                    }

                    if (measure != null) {
                        // With five values, the last becomes the main adc and the first four fill
                        // adc2 to adc5. Four or two values fill the adc fields in order and are
                        // kept as adcList, and one value fills adc only. Other counts leave the
                        // adc fields untouched.
                        if (adcs.size() == 5) {
                            measure.adc = (Double) adcs.get(4);
                            measure.adc2 = (Double) adcs.get(0);
                            measure.adc3 = (Double) adcs.get(1);
                            measure.adc4 = (Double) adcs.get(2);
                            measure.adc5 = (Double) adcs.get(3);
                        } else if (adcs.size() == 4) {
                            measure.adc = (Double) adcs.get(0);
                            measure.adc2 = (Double) adcs.get(1);
                            measure.adc3 = (Double) adcs.get(2);
                            measure.adc4 = (Double) adcs.get(3);

                            measure.adcList = adcs;
                        } else if (adcs.size() == 2) {
                            measure.adc = (Double) adcs.get(0);
                            measure.adc2 = (Double) adcs.get(1);

                            measure.adcList = adcs;
                        } else if (adcs.size() == 1) {
                            measure.adc = (Double) adcs.get(0);
                        }

                        measure.isStabilized = true;
                        measure.offset = this.offset;
                        // Time is restamped when ADC arrives, replacing the weight packet's time.
                        measure.time = System.currentTimeMillis() / 1000;

                        measure.calcType = 0;
                        measure.bfaType = bfaType;
                        int sex = worker.userInfo.sex.ordinal();
                        int height = worker.userInfo.height;
                        int age = worker.userInfo.age;
                        // weight is the kg value narrowed to float and widened back, so it carries
                        // only float precision.
                        double weight = (float) measure.weightKg;
                        // BMI uses the bfaType that alg_type may have overridden, plus the user's
                        // height.
                        measure.bmi = BodyCalc.calcBmi((float) measure.weightKg, height, bfaType.getValue(), userInfo.peopleType.ordinal());

                        // Body composition is computed only for a positive main impedance;
                        // otherwise the result carries just weight and BMI.
                        if (measure.adc > 0) {
                            measure.bfaType = bfaType;
                            measure.bodyFatPercent = BodyCalc.calcBodyFatPercent(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.subcutaneousFatPercent = BodyCalc.calcSubcutaneousFatPercent(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.visceralFat = BodyCalc.calcVisceralFat(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.musclePercent = BodyCalc.calcMusclePercent(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.bmr = BodyCalc.calcBmr(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.boneMass = BodyCalc.calcBoneMass(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.moisturePercent = BodyCalc.calcMoisturePercent(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.physicalAge = BodyCalc.calcPhysicalAge(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.proteinPercent = BodyCalc.calcProteinPercent(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                            measure.skeletalMusclePercent = BodyCalc.calcSkeletalMusclePercent(measure.adc, 0, sex, age, weight, height, bfaType.getValue(), userInfo.peopleType.ordinal());
                        }

                        sendMeasureEvent(MeasureStep.ICMeasureStepAdcResult,measure.clone());

                        // With HR support the measurement stays open for HR packets; otherwise it
                        // ends here and measure is cleared.
                        if (supportHr) {
                            hrMeasuring = true;

                            sendMeasureEvent(MeasureStep.ICMeasureStepHrStart, measure.clone());
                        } else {
                            finished = true;

                            sendMeasureEvent(MeasureStep.ICMeasureStepMeasureOver, measure.clone());

                            measure = null;
                        }
                    }
                } else if (packageType == 0xd7) {
                    // HR data
                    if (timeout != null) {
                        timeout.cancel();
                        timeout = null;
                    }
                    // HR packets are dropped after MeasureOver or when no measurement is open.
                    if (finished || measure == null) {
                        return;
                    }

                    int data_type = (Integer) item.get("data_type");
                    // Only data_type 0 carries the final hr; other data types are ignored and
                    // leave the measurement open.
                    if (data_type == 0) {
                        finished = true;

                        int hr = (Integer) item.get("hr");

                        hrMeasuring = false;
                        measure.hr = hr;

                        // HrResult and MeasureOver carry the same final data, after which measure
                        // is cleared so further HR packets are dropped.
                        sendMeasureEvent(MeasureStep.ICMeasureStepHrResult, measure.clone());
                        sendMeasureEvent(MeasureStep.ICMeasureStepMeasureOver, measure.clone());

                        measure = null;
                    }
                } else if (packageType == 0xd8) {
                    // Whole package data
                    Map<String, Object> weight = (Map<String, Object>) item.get("weight");
                    // A whole-package item holds weight, center and ADC data together. It is
                    // reported as one LegacyWeightData via UploadData, not as step events, and
                    // does not touch measure, lastMeasure or the timeout.
                    Map<String, Object> coord = (Map<String, Object>) item.get("coord");
                    List<Double> adcs = (List<Double>) item.get("adcs");
                    int hr = (Integer) item.get("hr");
                    int time = (Integer) item.get("time");
                    int uint = (Integer) item.get("uint");
                    int alg_type = (Integer) item.get("alg_type");
                    int device_type = (Integer) item.get("device_type");

                    LegacyWeightData wholeData = new LegacyWeightData();
                    BfaType bfaType = worker.userInfo.bfaType;
                    // Set from the user here and overwritten below with the value that alg_type
                    // may have changed.
                    wholeData.bfaType = bfaType;

                    if (alg_type != 0) {
                        bfaType = BleUtils.toBfaType(alg_type);
                    }

                    // Same ADC mapping as the 0xd6 branch.
                    if (adcs.size() == 5) {
                        wholeData.adc = (Double) adcs.get(4);
                        wholeData.adc2 = (Double) adcs.get(0);
                        wholeData.adc3 = (Double) adcs.get(1);
                        wholeData.adc4 = (Double) adcs.get(2);
                        wholeData.adc5 = (Double) adcs.get(3);
                    } else if (adcs.size() == 4) {
                        wholeData.adc = (Double) adcs.get(0);
                        wholeData.adc2 = (Double) adcs.get(1);
                        wholeData.adc3 = (Double) adcs.get(2);
                        wholeData.adc4 = (Double) adcs.get(3);

                        wholeData.adcList = adcs;
                    } else if (adcs.size() == 2) {
                        wholeData.adc = (Double) adcs.get(0);
                        wholeData.adc2 = (Double) adcs.get(1);

                        wholeData.adcList = adcs;
                    } else if (adcs.size() == 1) {
                        wholeData.adc = (Double) adcs.get(0);
                    }

                    wholeData.hr = hr;

                    int dianji = (Integer) weight.get("dianji");
                    int supportZx = (Integer) weight.get("supportZx");
                    int supportPh = (Integer) weight.get("supportPh");
                    int supportHr = (Integer) weight.get("supportHr");
                    int precision_lb = (Integer) weight.get("precision_lb");
                    int precision_kg = (Integer) weight.get("precision_kg");
                    double weight_st_lb = (Double) weight.get("weight_st_lb");
                    int weight_st = (Integer) weight.get("weight_st");
                    double weight_lb = (Double) weight.get("weight_lb");
                    int weight_g = (Integer) weight.get("weight_g");
                    double weight_kg = (Double) weight.get("weight_kg");
                    int kg_scale_division = (Integer) weight.get("kg_scale_division");
                    int lb_scale_division = (Integer) weight.get("lb_scale_division");
                    int has_temperature = (Integer) weight.get("has_temperature");

                    wholeData.kgScaleDivision = kg_scale_division;
                    wholeData.lbScaleDivision = lb_scale_division;
                    wholeData.electrode = dianji == 1 ? 8 : 4;
                    wholeData.precisionKg = precision_kg;
                    wholeData.precisionStLb = precision_lb;
                    wholeData.precisionLb = precision_lb;
                    wholeData.weightG = weight_g;
                    wholeData.weightKg = weight_kg;
                    wholeData.weightLb = weight_lb;
                    wholeData.weightSt = weight_st;
                    wholeData.weightStLb = weight_st_lb;
                    // Uses the packet's own time rather than the local clock used by the live
                    // branches.
                    wholeData.time = time;

                    // Center fields are filled only when the packet's weight map has supportPh
                    // set, and the coord map is read only then.
                    if (supportPh == 1) {
                        CenterData centerData = new CenterData();
                        wholeData.centerData = centerData;

                        double l_kg_weight = (Double) coord.get("weight_kg_l");
                        int l_g_weight = (Integer) coord.get("weight_g_l");

                        int g_weight = weight_g - l_g_weight;
                        double lb_weight = BleUtils.kgToLb(l_kg_weight, 2);

                        double lb_percent_weight = weight_lb - lb_weight;
                        int st_w = (int) lb_weight / 14;
                        // Same stone split as the live branch, e.g. 30.8 lb gives 2 st and a
                        // remainder of 2.8 lb.
                        double lb_residual_weight = lb_weight - st_w * 14;
                        int st_p = (int) lb_percent_weight / 14;
                        double lb_percent_residual_weight = lb_percent_weight - st_p * 14;

                        int precision = (Integer) coord.get("precision");

                        // Same truncating percentage as the live branch: 35700 g of 70000 g gives
                        // 51.
                        int percent = (int) ((int) (l_g_weight / (weight_g * 1.0) * 10000) / 100.0);
                        int scale_kg = (Integer) coord.get("kg_scale_division");
                        int scale_lb = (Integer) coord.get("lb_scale_division");
                        // Center data from a whole package is always marked stable.
                        boolean stabilized = true;
                        double out_kg_weight = weight_kg - l_kg_weight;

                        centerData.weightGL = l_g_weight;
                        centerData.weightGR = g_weight;
                        centerData.kgScaleDivision = scale_kg;
                        centerData.lbScaleDivision = scale_lb;
                        centerData.stable = stabilized;
                        centerData.time = time;
                        centerData.percentL = percent;
                        centerData.percentR = 100 - percent;
                        centerData.weightKgL = l_kg_weight;
                        centerData.weightKgR = out_kg_weight;
                        centerData.weightLbL = lb_weight;
                        centerData.weightLbR = lb_percent_weight;
                        centerData.stL = st_w;
                        centerData.stR = st_p;
                        centerData.stLbL = lb_residual_weight;
                        centerData.stLbR = lb_percent_residual_weight;
                        centerData.precisionKg = precision;
                        centerData.precisionLb = wholeData.precisionLb;
                        centerData.precisionStLb = wholeData.precisionStLb;
                    }

                    wholeData.calcType = 0;
                    wholeData.bfaType = bfaType;

                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, wholeData);
                }
            }
            // An empty decode result is logged with the packet's bytes in hex.
            if (list.size() == 0) {
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
            }
        } else if (packet.a == a_2.a_3.ICBlePacketStatusImperfect) {
            // Partial package
            return;
        } else if (packet.a == a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    /**
     * Sends measurement data
     */
    private void sendMeasureEvent(MeasureStep step, Object data) {
        // Every measurement step travels as an UploadDataEx event wrapping step and payload.
        // Callers here pass clones, or the timeout's own copy, rather than the live measure.
        StepEvent event = new StepEvent();
        event.step = step;
        event.data = data;

        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDataEx, event);
    }

    // MARK: - Encoding

    /**
     * Sends user data
     */
    private void sendUserInfo() {
        // Unix seconds truncated to int.
        int time = (int) (System.currentTimeMillis() / 1000);
        // getRawOffset gives the zone's standard offset in milliseconds, without daylight saving.
        int timezoneOffset = TimeZone.getDefault().getRawOffset();

        Map<String, Object> data = new HashMap<>();
        // Same flags as sendUsers, so both messages carry the current connection mode.
        data.put("device_type", getDeviceFlags());
        data.put("time", time);
        data.put("utc_offset", timezoneOffset);
        data.put("unit", worker.userInfo.weightUnit.getValue());
        // Only the current user is sent, always as index 1.
        data.put("user_index", 1);
        data.put("height", worker.userInfo.height);
        data.put("weight", worker.userInfo.weight);
        data.put("target_weight", worker.userInfo.targetWeight);
        data.put("weight_type", worker.userInfo.weightType);
        // Sex is sent as 1 when the enum ordinal is 1 and as 2 for any other ordinal; sendUsers
        // sends the raw ordinal instead.
        data.put("sex", worker.userInfo.sex.ordinal() == 1 ? 1 : 2);
        data.put("age", worker.userInfo.age);

        // e gets 1 here, or 3 for subType 9; sendUsers passes 2 or 4.
        int count = 1;
        if (worker.device.subType == 9) {
            count = 3;
        }
        // Nothing is written when no chunks come back. With write responses the chunks form one
        // queued block; otherwise each is written immediately in order.
        List<byte[]> chunks = protocol.e(data, count);
        if (chunks != null && chunks.size() > 0) {
            if (useWriteResponse) {
                enqueueChunks(chunks);
            } else {
                for (byte[] bytes : chunks) {
                    writeData(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    /**
     * Advances the write queue
     */
    private void advanceWriteQueue() {
        // Runs after each write completion. An empty queue just resets the index and clears the
        // in-flight flag.
        if (writeQueue.size() == 0) {
            writeIndex = 0;
            writing = false;
            return;
        }
        // Moves to the next chunk of the head block; once past its end, the block is removed and
        // the next block starts at chunk 0. Example: enqueue sends chunk 0 of a three-chunk block,
        // completions send chunks 1 and 2, and the third completion removes the block.
        writeIndex += 1;
        writing = false;
        List<byte[]> data = writeQueue.get(0).chunks;
        if (writeIndex >= data.size()) {
            writeIndex = 0;
            writeQueue.remove(0);

            if (writeQueue.size() == 0) {
                data = null;
            } else {
                data = writeQueue.get(0).chunks;
            }
        }

        // writing stays false when the queue has drained, so the next enqueue starts a new write.
        if (data != null) {
            writing = true;
            writeData(data.get(writeIndex),"0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    // MARK: - Override
    @Override
    public void disconnectManually() {
        // Broadcast mode has no connection: disconnected is set, scanning stops and the worker
        // finishes directly.
        if (device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWorker();
        } else {
            // Notifications on FFB2 are switched off only while connected, before the base class
            // disconnects.
            if (connectState == ConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            }
            super.disconnectManually();
        }
    }

    public void sendUsers() {
        // Every user in userInfoList is sent in one message with its own user_index, unlike
        // sendUserInfo, which sends only the current user.
        List<UserInfo> list = userInfoList;
        List<Map<String, Object>> users = new ArrayList<>();
        for (UserInfo info : list) {
            Map<String, Object> map = new HashMap<>();
            map.put("user_index", info.userIndex);
            map.put("height", info.height);
            map.put("weight", info.weight);
            map.put("sex", info.sex.ordinal());
            map.put("age", info.age);
            map.put("target_weight", info.targetWeight);
            map.put("weight_type", info.weightType);

            users.add(map);
        }

        Map<String, Object> data = new HashMap<>();
        data.put("device_type", getDeviceFlags());
        data.put("users", users);

        int count = 2;
        if (worker.device.subType == 9) {
            count = 4;
        }

        // Same write path as sendUserInfo: one queued block with write responses, direct writes
        // otherwise.
        List<byte[]> chunks = protocol.e(data, count);
        if (chunks != null && chunks.size() > 0) {
            if (useWriteResponse) {
                enqueueChunks(chunks);
            } else {
                for (byte[] bytes : chunks) {
                    writeData(bytes, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
        }
    }

    // MARK: - BleWorker impl
    @Override
    public void unregisterEvents() {
        // Cancelling here keeps the fallback timer from firing and posting measurement events
        // after events are unregistered.
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        super.unregisterEvents();
    }

    @Override
    public void onWorkerReady() {
        // Resets all per-connection state. writeQueue and protocol are created here, and enqueue
        // and decodePacket need both.
        ready = false;
        measuring = false;
        finished = false;
        offset = 0;
        supportPh = false;
        supportHr = false;
        // Queued writes with response are the default until characteristic discovery decides
        // otherwise.
        useWriteResponse = true;
        hrMeasuring = false;
        writing = false;
        writeQueue = new ArrayList<>();
        writeIndex = 0;

        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerScaleNew2);

        // Broadcast mode
        if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            // Broadcast mode reports Connected right away and decodes scan packets in
            // onScanDevice; connect mode continues in onConnectChanged.
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void onStateChanged(BleState state) {
        // Any adapter state change ends the worker.
        finishWorker();
    }

    @Override
    public void onConnectChanged(ConnectState connectState, Exception error) {
        if (connectState == ConnectState.ICDeviceConnectStateConnected) {
            // Connection continues with service discovery, then characteristic discovery, which
            // sends the user data.
            discoverServices();
        } else {
            // On disconnect the fallback timer is stopped and measuring is cleared, so the next
            // stable weight starts fresh.
            if (timeout != null) {
                timeout.cancel();
                timeout = null;
            }
            measuring = false;
            // An HR measurement cut off by the disconnect is closed with hr 0, so listeners still
            // get HrResult and MeasureOver.
            if (hrMeasuring && !finished) {
                finished = true;
                measure.hr = 0;

                sendMeasureEvent(MeasureStep.ICMeasureStepHrResult, measure.clone());
                sendMeasureEvent(MeasureStep.ICMeasureStepMeasureOver, measure.clone());

                measure = null;
            }

            finishWorker();
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onServicesDiscovered(List<String> uuidList, Exception error) {
        // Requests the characteristics of the FFB0 service whatever the discovered list holds.
        discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public void onCharacteristicsDiscovered(String uuid, List<CharacteristicInfo> list, Exception error) {
        if (uuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            for (CharacteristicInfo characteristic : list) {
                // If FFB1 passes this property check, writes switch to write-without-response and
                // bypass the queue.
                if (characteristic.uuid.equalsIgnoreCase("0000FFB1-0000-1000-8000-00805F9B34FB") && (characteristic.properties & BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    this.useWriteResponse = false;
                    break;
                }
            }
            // Notifications on FFB2 are enabled before any user data is sent.
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");

            // Sends the user list and then the current user info, twice over, with 50 ms blocking
            // pauses between sends. In queued mode these calls only enqueue, so Connected below
            // can be posted before every chunk has been written.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendUsers();

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendUserInfo();

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendUsers();

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendUserInfo();

            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onReadData(byte[] data, String serviceUUID, CharacteristicInfo characteristic, Exception error) {
        // Only data from the FFB0 service is decoded, with the characteristic's uuid passed along
        // as the source.
        if (serviceUUID.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            a_2 p = protocol.a(data);
            decodePacket(p, characteristic.uuid);
        }
    }

    @Override
    public void onWriteData(String serviceUUID, CharacteristicInfo characteristic, Exception error) {
        // Each completed write, including one reported with an error, advances the queue.
        advanceWriteQueue();
    }

    @Override
    public void onScanDevice(Packet packet) {
        byte[] data = packet.data;
        // Scan packets are decoded only in broadcast mode and only when they carry data.
        if (data == null || worker.device.communicationType != CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            return;
        }

        a_2 p = protocol.a(data);
        decodePacket(p, "A");
    }

    @Override
    public void replySettingNotSupported(Integer msgId, SettingPublish.SettingCode code, Object data) {
        // In broadcast mode every setting is answered as not supported. In connect mode only a
        // unit change is handled, by storing the unit and resending user info; other codes get no
        // callback here.
        if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            worker.sendSettingCallback(msgId, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else {
            if (code == SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit) {
                WeightUnit unit = (WeightUnit) data;
                worker.userInfo.weightUnit = unit;
                sendUserInfo();
            }
        }
    }

    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        super.onUserInfoUpdated(newInfo, oldInfo);
    }

    @Override
    public void onUserInfoListUpdated(List<UserInfo> users) {
        // Any change to the user list is pushed to the scale right away.
        sendUsers();
    }

}
