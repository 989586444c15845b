/*
 * Turns the data from one BLE body scale into measurement steps. It works in two modes: in
 * broadcast mode it reads advertisement payloads from a scan, and in connect mode it uses service
 * FFB0, writing to characteristic FFB1 and taking notifications from FFB2. Every incoming payload
 * goes through the protocol object into handlePacket. handlePacket looks at the package_type of
 * each decoded record and moves a session forward through shared state: measureData,
 * lastMeasureData, centerData and the measuring and measureOver flags. Each stage is posted
 * through uploadStep. User info goes out as chunks through a queue that sends one chunk per write
 * callback, and onWorkerReady must run first because it builds that queue and the protocol object.
 */
package app.scale;

import cn.icomon.icbleprotocol.ICBleProtocol;
import cn.icomon.icbleprotocol.a_2;

import com.icomon.icbodyfatalgorithms.ICBodyFatAlgorithms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import ble.BleProperty;
import ble.CharacteristicInfo;
import ble.Packet;
import bodyfat.AgeGroup;
import bodyfat.BodyFatInput;
import bodyfat.BodyFatResult;
import bodyfat.GenderType;
import event.StepEvent;
import model.CenterData;
import model.LegacyWeightData;
import model.MeasureData;
import request.WriteRequest;
import setting.SettingPublish.SettingCode;
import types.BfaType;
import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.MeasureStep;
import types.SettingCallBackCode;
import types.WeightUnit;
import upload.UploadEvents.UploadEventType;
import user.UserInfo;
import util.BleUtils;
import util.BodyCalc;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import ble.worker.BleWorker;

/**
 * Subclass of BleWorker, which supplies the scan, connect, discovery, notify and write calls used
 * here, and the callbacks overridden below that feed this class.
 */
public class WeightScaleDevice extends BleWorker {
    /**
     * The weight record of the current locked reading. Center records subtract their left side
     * from it to get the right side. It is set on a locked weight record and cleared on a live
     * (state 0) one.
     */
    MeasureData lastMeasureData;
    /**
     * Copied into measureData when an ADC record completes. In the code shown it is only ever set
     * to 0, in onWorkerReady.
     */
    double extraValue;
    /**
     * Non-null only while center readings are expected. A locked weight on a scale reporting
     * supportPh opens it. Records 0xA0 and 0xC0 update it in place, and the stable records 0xA4
     * and 0xC4 post it and then null it.
     */
    CenterData centerData;
    /**
     * The working record of the open session. It is created lazily by a weight record and nulled
     * as soon as MeasureOver is posted for it.
     */
    MeasureData measureData;
    /**
     * Becomes true on the first locked weight record. While it is true, further locked records are
     * skipped, and only a live weight record resets it.
     */
    boolean measuring;
    private ICBleProtocol protocol;
    /**
     * Set once a session has been finished, either by an ADC result on a scale without heart rate
     * or by a heart rate result. While it is set, later heart rate records are ignored. A live
     * weight record resets it.
     */
    boolean measureOver;
    private boolean writing;
    /**
     * Taken from the latest locked weight record. It decides whether ADC start waits for stable
     * center data or is posted right away.
     */
    boolean supportPh;
    /**
     * Refreshed from every weight record, live or locked. After an ADC result it decides between
     * posting heart rate start and posting MeasureOver.
     */
    boolean supportHr;
    /**
     * Cancelled and nulled on every center, ADC or heart rate record, when a new live weight
     * arrives during a session, on disconnect and in unregisterEvents.
     */
    private CountdownTimer measureTimeout;
    /**
     * Index of the chunk of the head block whose write is in flight. writeNext moves it forward.
     */
    private Integer writeIndex;
    /**
     * FIFO queue of blocks to write. The head block is the one being sent, and it is removed only
     * after its last chunk's write callback.
     */
    private ArrayList<DataBlock> writeQueue;
    boolean ready;

    /**
     * Restarted on every live weight record and cancelled by a locked one. It fires only when no
     * further live record arrives before the countdown created with 600 runs out, and it then
     * posts a zero weight.
     */
    CountdownTimer stableTimer;
    /**
     * Starts true in onWorkerReady. Characteristic discovery sets it false when the property test
     * on FFB1 matches.
     */
    boolean writeWithResponse;

    /**
     * Adds a block to the queue and starts sending only when the block became the head and nothing
     * is in flight. A null block or one with no chunks is logged and dropped. Example: if one
     * block is mid-write, writeCount is 1, so the new block waits until writeNext removes the
     * head.
     */
    private void enqueueWrite(DataBlock block) {
        if (block == null || block.chunks.size() == 0) {
            Logger.error(LogTag.get(), "write data is empty");
            return;
        }
        // The size is read before the add, so a value of 0 means the new block is now the head.
        Integer writeCount = writeQueue.size();

        writeQueue.add(block);
        // In either mode, a write starts here only when the queue was empty and nothing is in
        // flight. After that, each onWriteData callback drives writeNext.
        if (writeWithResponse && (!writing) && writeCount == 0) {
            // Chunk 0 goes out now. writeNext's increment then selects chunk 1 on the next
            // callback.
            writeIndex = 0;
            List<byte[]> chunks = writeQueue.get(0).chunks;
            writing = true;
            writeData(chunks.get(writeIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        } else if (!writeWithResponse && (!writing) && writeCount == 0) {
            // In this branch the first chunk is sent while writing and writeIndex are left as they
            // were.
            List<byte[]> chunks = writeQueue.get(0).chunks;
            writeData(chunks.get(0), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    private void writeChunks(List<byte[]> chunks) {
        // Wraps a chunk list in a block that starts at index 0 and queues it.
        DataBlock block = new DataBlock();
        block.index = 0;
        block.chunks = chunks;
        enqueueWrite(block);
    }

    /**
     * ORs the device flag with a mask chosen by communication type. Example: flag 6 gives 6|32 =
     * 38 in connect mode and 6|160 = 166 in broadcast mode, and flag 4 gives 36 and 164.
     */
    private int getDeviceType() {
        if (this.worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeConnect)
            return (this.worker.device.flag | 32);
        else return (this.worker.device.flag | 160);
    }

    /**
     * Only a packet with the perfect status is decoded. The error and verify-error statuses are
     * just logged, and any other status is ignored.
     */
    private void handlePacket(a_2 packet, String uuid) {

        if (packet.a == a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
        } else if (packet.a == a_2.a_3.ICBlePacketStatusPerfect) {
            // The result can hold several records. They are handled in order, and each continue
            // below skips only the current record.
            List<Map<String, Object>> ret = protocol.c(packet.b, 0);
            for (Map<String, Object> dataInfo : ret) {
                Integer packageType = (Integer) dataInfo.get("package_type");

                Logger.info(LogTag.get(), "decode data:%s", BleUtils.toJson(ret));

                // Weight record. State 0 is treated as a live, still-changing reading that
                // restarts the session, and any other state as a locked reading that starts
                // measuring.
                if (packageType == 0xA5) {
                    int weightState = (Integer) dataInfo.get("state");
                    int electrodeType = (Integer) dataInfo.get("dianji");
                    int zxModel = (Integer) dataInfo.get("supportZx");
                    int phType = (Integer) dataInfo.get("supportPh");
                    int hrType = (Integer) dataInfo.get("supportHr");
                    int weightUnit = (Integer) dataInfo.get("unit");
                    int precisionLb = (Integer) dataInfo.get("precision_lb");
                    int precisionKg = (Integer) dataInfo.get("precision_kg");
                    double weightStLb = (Double) dataInfo.get("weight_st_lb");
                    int weightSt = (Integer) dataInfo.get("weight_st");
                    double weightLb = (Double) dataInfo.get("weight_lb");
                    int weightG = (Integer) dataInfo.get("weight_g");
                    double weightKg = (Double) dataInfo.get("weight_kg");
                    int weightKgDivision = (Integer) dataInfo.get("kg_scale_division");
                    int weightLbDivision = (Integer) dataInfo.get("lb_scale_division");
                    int hasTemperature = (Integer) dataInfo.get("has_temperature");

                    supportHr = hrType == 1;
                    // A live reading during an open session first closes that session by posting
                    // its record as finished, then clears every session field.
                    if (weightState == 0) {
                        if (measuring) {
                            if (measureTimeout != null) {
                                measureTimeout.cancel();
                                measureTimeout = null;
                            }
                            if (measureData != null) {
                                measureData.finished = true;
                                uploadStep(MeasureStep.ICMeasureStepMeasureOver, measureData.clone());
                                measureData = null;
                            }
                        }
                        measureOver = false;
                        measuring = false;
                        centerData = null;
                        lastMeasureData = null;
                        boolean newData = false;
                        // A fresh record has weightKg 0.0, so any nonzero reading counts as new
                        // data. A reading of exactly 0 only restarts the timer.
                        if (measureData == null) {
                            measureData = new MeasureData();
                            measureData.bfaType = userInfo.bfaType;
                        }
                        // The user's unit follows the scale. An upload event carrying the raw unit
                        // and type 1 is posted only when the unit changes, so repeated records do
                        // not repost it.
                        WeightUnit unit = WeightUnit.fromValue(weightUnit);
                        if (unit != this.worker.userInfo.weightUnit) {
                            this.worker.userInfo.weightUnit = unit;
                            HashMap<String, Object> d = new HashMap<>();
                            d.put("unit", weightUnit);
                            d.put("type", 1);
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, d);
                        }
                        // The weight counts as changed only when it moves by more than 0.0001 kg
                        // from the stored value.
                        if (Math.abs(weightKg - measureData.weightKg) > 0.0001f) {
                            newData = true;
                        }

                        measureData.supportHr = hrType == 1;
                        if (stableTimer != null) {
                            stableTimer.cancel();
                            stableTimer = null;
                        }
                        // If the timer fires, the weights are zeroed in place, the time is
                        // stamped, and the record is posted as an unfinished weight step.
                        stableTimer = CountdownTimer.create(600, new CountdownTimer.TaskCallback() {
                            @Override
                            public void run() {
                                if (stableTimer != null) {
                                    stableTimer.cancel();
                                    stableTimer = null;
                                }
                                measureData.weightG = 0;
                                measureData.weightKg = 0.0;
                                measureData.weightLb = 0.0;
                                measureData.weightSt = 0;
                                measureData.weightStLb = 0.0;
                                measureData.time = System.currentTimeMillis() / 1000;
                                measureData.finished = false;
                                uploadStep(MeasureStep.ICMeasureStepMeasureWeightData, measureData.clone());
                            }
                        });
                        stableTimer.start();

                        // Live weights are posted with finished false and with the current time in
                        // seconds.
                        if (newData) {
                            measureData.kgScaleDivision = weightKgDivision;
                            measureData.lbScaleDivision = weightLbDivision;
                            measureData.deviceFlag = electrodeType == 1 ? 8 : 4;
                            measureData.precisionKg = precisionKg;
                            measureData.precisionLb = precisionLb;
                            measureData.precisionLbRaw = precisionLb;
                            measureData.weightG = weightG;
                            measureData.weightKg = weightKg;
                            measureData.weightLb = weightLb;
                            measureData.weightSt = weightSt;
                            measureData.weightStLb = weightStLb;
                            measureData.time = System.currentTimeMillis() / 1000;
                            measureData.finished = false;
                            uploadStep(MeasureStep.ICMeasureStepMeasureWeightData, measureData.clone());
                        }
                    } else {
                        // Stops the zeroing timer so a locked reading is not followed by a zero
                        // weight post.
                        if (stableTimer != null) {
                            stableTimer.cancel();
                            stableTimer = null;
                        }
                        WeightUnit unit = WeightUnit.fromValue(weightUnit);
                        if (unit != this.worker.userInfo.weightUnit) {
                            this.worker.userInfo.weightUnit = unit;
                            HashMap<String, Object> d = new HashMap<>();
                            d.put("unit", weightUnit);
                            d.put("type", 1);
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, d);
                        }

                        // The unit check above still runs, but a repeated locked record is
                        // otherwise ignored until a live record clears measuring.
                        if (measuring) continue;
                        if (measureData == null) {
                            measureData = new MeasureData();
                            measureData.bfaType = userInfo.bfaType;
                        }
                        // measuring is false at this point, so newData starts true and the block
                        // below always runs.
                        boolean newData = !measuring;
                        measuring = true;
                        if (Math.abs(weightKg - measureData.weightKg) > 0.0001f) {
                            newData = true;
                        }

                        measureData.supportHr = hrType == 1;
                        this.supportPh = phType == 1;

                        if (newData) {
                            measureData.finished = true;
                            measureData.kgScaleDivision = weightKgDivision;
                            measureData.lbScaleDivision = weightLbDivision;
                            measureData.deviceFlag = electrodeType == 1 ? 8 : 4;
                            measureData.precisionKg = precisionKg;
                            measureData.precisionLb = precisionLb;
                            measureData.precisionLbRaw = precisionLb;
                            measureData.weightG = weightG;
                            measureData.weightKg = weightKg;
                            measureData.weightLb = weightLb;
                            measureData.weightSt = weightSt;
                            measureData.weightStLb = weightStLb;

                            uploadStep(MeasureStep.ICMeasureStepMeasureWeightData, measureData.clone());
                            // This keeps a reference to the same object as measureData, not a
                            // copy. ADC values written into measureData later also appear here.
                            lastMeasureData = measureData;
                            // Scales reporting supportPh wait for center records before ADC start.
                            // Other scales get ADC start at once, built from the locked weight.
                            if (this.supportPh) {
                                centerData = new CenterData();
                            } else {
                                uploadStep(MeasureStep.ICMeasureStepAdcStart, lastMeasureData.clone());
                            }
                        }

                    }
                } else if (packageType == 0xA0) { //center data unstable
                    // Unstable center record in the mode-0 family. Only some of the decoded values
                    // are read below.
                    double weightKgLeft = (Double) dataInfo.get("weight_kg_l");
                    double weightLbLeft = (Double) dataInfo.get("weight_lb_l");
                    int weightStLeft = (Integer) dataInfo.get("weight_st_l");
                    double weightStLbLeft = (Double) dataInfo.get("weight_st_lb_l");
                    double weightKgRight = (Double) dataInfo.get("weight_kg_r");
                    double weightLbRight = (Double) dataInfo.get("weight_lb_r");
                    int weightStRight = (Integer) dataInfo.get("weight_st_r");
                    double weightStLbRight = (Double) dataInfo.get("weight_st_lb_r");
                    int precision = (Integer) dataInfo.get("precision");
                    int percentLeft = (Integer) dataInfo.get("weight_percent_l");
                    int percentRight = (Integer) dataInfo.get("weight_percent_r");
                    int weightGramsLeft = (Integer) dataInfo.get("weight_g_l");
                    int weightGramsRight = (Integer) dataInfo.get("weight_g_r");

                    int kgDivision = (Integer) dataInfo.get("kg_scale_division");
                    int lbDivision = (Integer) dataInfo.get("lb_scale_division");

                    // A center record cancels the timeout even when no center phase is open.
                    if (measureTimeout != null) {
                        measureTimeout.cancel();
                        measureTimeout = null;
                    }

                    // This is handled only during a center phase, which means after a locked
                    // weight on a scale with supportPh and before the stable center record.
                    if (centerData != null && lastMeasureData != null) {
                        // A left weight within 0.001 kg of the last one posted is skipped, so an
                        // unchanged unstable reading is not sent twice.
                        if (Math.abs(weightKgLeft - centerData.weightKgL) < 0.001) {
                            continue;
                        }
                        // The right side is the total minus the left, not the decoded right value.
                        // Example: total 70.0 kg and left 32.5 kg give right 37.5 kg.
                        double ww = lastMeasureData.weightKg - weightKgLeft;

                        centerData.weightGL = weightGramsLeft;
                        centerData.weightGR = weightGramsRight;
                        centerData.mode = 0;
                        centerData.lbScaleDivision = lastMeasureData.lbScaleDivision;
                        centerData.stable = false;
                        centerData.time = System.currentTimeMillis() / 1000;
                        centerData.percentL = percentLeft;
                        centerData.percentR = percentRight;
                        centerData.weightKgL = weightKgLeft;
                        centerData.weightKgR = ww;
                        // The left kg is converted to pounds at the locked reading's raw pound
                        // precision. The right pounds are the total pounds minus that value.
                        double weightLbLeftR = BleUtils.kgToLb(weightKgLeft, lastMeasureData.precisionLbRaw);
                        double weightLbRightR = lastMeasureData.weightLb - weightLbLeftR;
                        // Example: a right side of 82.7 lb splits into 5 st and 12.7 lb.
                        List retR = splitWeight(weightLbRightR);
                        int stR = (int) retR.get(0);
                        double stLbR = (double) retR.get(1);
                        List retL = splitWeight(weightLbLeftR);
                        int stL = (int) retL.get(0);
                        double stLbL = (double) retL.get(1);
                        centerData.weightLbL = weightLbLeftR;
                        centerData.weightLbR = weightLbRightR;
                        centerData.stL = stL;
                        centerData.stR = stR;
                        centerData.stLbL = stLbL;
                        centerData.stLbR = stLbR;

                        centerData.precision = precision;
                        centerData.precisionLb = lastMeasureData.precisionLbRaw;
                        centerData.precisionLbRaw = lastMeasureData.precisionLb;
                        // A clone is posted so that later in-place updates to centerData do not
                        // change the posted object.
                        uploadStep(MeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                    }

                } else if (packageType == 0xA4) { //center data stable
                    // Stable center record of the mode-0 family. It has no duplicate check,
                    // because it ends the center phase.
                    double weightKgLeft = (Double) dataInfo.get("weight_kg_l");
                    double weightLbLeft = (Double) dataInfo.get("weight_lb_l");
                    int weightStLeft = (Integer) dataInfo.get("weight_st_l");
                    double weightStLbLeft = (Double) dataInfo.get("weight_st_lb_l");
                    double weightKgRight = (Double) dataInfo.get("weight_kg_r");
                    double weightLbRight = (Double) dataInfo.get("weight_lb_r");
                    int weightStRight = (Integer) dataInfo.get("weight_st_r");
                    double weightStLbRight = (Double) dataInfo.get("weight_st_lb_r");
                    int precision = (Integer) dataInfo.get("precision");
                    int percentLeft = (Integer) dataInfo.get("weight_percent_l");
                    int percentRight = (Integer) dataInfo.get("weight_percent_r");
                    int weightGramsLeft = (Integer) dataInfo.get("weight_g_l");
                    int weightGramsRight = (Integer) dataInfo.get("weight_g_r");

                    int kgDivision = (Integer) dataInfo.get("kg_scale_division");
                    int lbDivision = (Integer) dataInfo.get("lb_scale_division");

                    if (measureTimeout != null) {
                        measureTimeout.cancel();
                        measureTimeout = null;
                    }

                    if (centerData != null && lastMeasureData != null) {
                        double ww = lastMeasureData.weightKg - weightKgLeft;
                        centerData.weightGL = weightGramsLeft;
                        centerData.weightGR = weightGramsRight;
                        centerData.mode = 0;
                        centerData.lbScaleDivision = lastMeasureData.lbScaleDivision;
                        centerData.stable = true;
                        centerData.time = System.currentTimeMillis() / 1000;
                        centerData.percentL = percentLeft;
                        centerData.percentR = percentRight;
                        centerData.weightKgL = weightKgLeft;
                        centerData.weightKgR = ww;
                        double weightLbLeftR = BleUtils.kgToLb(weightKgLeft, lastMeasureData.precisionLbRaw);
                        double weightLbRightR = lastMeasureData.weightLb - weightLbLeftR;
                        List retR = splitWeight(weightLbRightR);
                        int stR = (int) retR.get(0);
                        double stLbR = (double) retR.get(1);
                        List retL = splitWeight(weightLbLeftR);
                        int stL = (int) retL.get(0);
                        double stLbL = (double) retL.get(1);
                        centerData.weightLbL = weightLbLeftR;
                        centerData.weightLbR = weightLbRightR;
                        centerData.stL = stL;
                        centerData.stR = stR;
                        centerData.stLbL = stLbL;
                        centerData.stLbR = stLbR;

                        centerData.precision = precision;
                        centerData.precisionLb = lastMeasureData.precisionLbRaw;
                        centerData.precisionLbRaw = lastMeasureData.precisionLb;
                        uploadStep(MeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                        // Nulling the field closes the center phase, so any later center records
                        // are ignored until a new locked weight arrives. ADC start then follows
                        // from the locked reading.
                        centerData = null;
                        uploadStep(MeasureStep.ICMeasureStepAdcStart, lastMeasureData.clone());
                    }

                } else if (packageType == 0xC0) { //center data unstable
                    // Unstable center record handled like 0xA0, except that it tags the data with
                    // mode 3.
                    double weightKgLeft = (Double) dataInfo.get("weight_kg_l");
                    double weightLbLeft = (Double) dataInfo.get("weight_lb_l");
                    int weightStLeft = (Integer) dataInfo.get("weight_st_l");
                    double weightStLbLeft = (Double) dataInfo.get("weight_st_lb_l");
                    double weightKgRight = (Double) dataInfo.get("weight_kg_r");
                    double weightLbRight = (Double) dataInfo.get("weight_lb_r");
                    int weightStRight = (Integer) dataInfo.get("weight_st_r");
                    double weightStLbRight = (Double) dataInfo.get("weight_st_lb_r");
                    int precision = (Integer) dataInfo.get("precision");
                    int percentLeft = (Integer) dataInfo.get("weight_percent_l");
                    int percentRight = (Integer) dataInfo.get("weight_percent_r");
                    int weightGramsLeft = (Integer) dataInfo.get("weight_g_l");
                    int weightGramsRight = (Integer) dataInfo.get("weight_g_r");

                    int kgDivision = (Integer) dataInfo.get("kg_scale_division");
                    int lbDivision = (Integer) dataInfo.get("lb_scale_division");

                    if (measureTimeout != null) {
                        measureTimeout.cancel();
                        measureTimeout = null;
                    }

                    if (centerData != null && lastMeasureData != null) {

                        if (Math.abs(weightKgLeft - centerData.weightKgL) < 0.001) {
                            continue;
                        }
                        double ww = lastMeasureData.weightKg - weightKgLeft;

                        centerData.weightGL = weightGramsLeft;
                        centerData.weightGR = weightGramsRight;
                        // mode 3 marks data from the 0xC0 and 0xC4 records, while 0xA0 and 0xA4
                        // use mode 0.
                        centerData.mode = 3;
                        centerData.lbScaleDivision = lastMeasureData.lbScaleDivision;
                        centerData.stable = false;
                        centerData.time = System.currentTimeMillis() / 1000;
                        centerData.percentL = percentLeft;
                        centerData.percentR = percentRight;
                        centerData.weightKgL = weightKgLeft;
                        centerData.weightKgR = ww;
                        double weightLbLeftR = BleUtils.kgToLb(weightKgLeft, lastMeasureData.precisionLbRaw);
                        double weightLbRightR = lastMeasureData.weightLb - weightLbLeftR;
                        List retR = splitWeight(weightLbRightR);
                        int stR = (int) retR.get(0);
                        double stLbR = (double) retR.get(1);
                        List retL = splitWeight(weightLbLeftR);
                        int stL = (int) retL.get(0);
                        double stLbL = (double) retL.get(1);
                        centerData.weightLbL = weightLbLeftR;
                        centerData.weightLbR = weightLbRightR;
                        centerData.stL = stL;
                        centerData.stR = stR;
                        centerData.stLbL = stLbL;
                        centerData.stLbR = stLbR;
                        centerData.precision = precision;
                        centerData.precisionLb = lastMeasureData.precisionLbRaw;
                        centerData.precisionLbRaw = lastMeasureData.precisionLb;
                        uploadStep(MeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                    }

                } else if (packageType == 0xC4) { //center data stable
                    // Stable center record handled like 0xA4 but with mode 3. It posts the final
                    // center data, closes the phase and posts ADC start.
                    double weightKgLeft = (Double) dataInfo.get("weight_kg_l");
                    double weightLbLeft = (Double) dataInfo.get("weight_lb_l");
                    int weightStLeft = (Integer) dataInfo.get("weight_st_l");
                    double weightStLbLeft = (Double) dataInfo.get("weight_st_lb_l");
                    double weightKgRight = (Double) dataInfo.get("weight_kg_r");
                    double weightLbRight = (Double) dataInfo.get("weight_lb_r");
                    int weightStRight = (Integer) dataInfo.get("weight_st_r");
                    double weightStLbRight = (Double) dataInfo.get("weight_st_lb_r");
                    int precision = (Integer) dataInfo.get("precision");
                    int percentLeft = (Integer) dataInfo.get("weight_percent_l");
                    int percentRight = (Integer) dataInfo.get("weight_percent_r");
                    int weightGramsLeft = (Integer) dataInfo.get("weight_g_l");
                    int weightGramsRight = (Integer) dataInfo.get("weight_g_r");

                    int kgDivision = (Integer) dataInfo.get("kg_scale_division");
                    int lbDivision = (Integer) dataInfo.get("lb_scale_division");

                    if (measureTimeout != null) {
                        measureTimeout.cancel();
                        measureTimeout = null;
                    }


                    if (centerData != null && lastMeasureData != null) {
                        double ww = lastMeasureData.weightKg - weightKgLeft;
                        centerData.weightGL = weightGramsLeft;
                        centerData.weightGR = weightGramsRight;
                        centerData.mode = 3;
                        centerData.lbScaleDivision = lastMeasureData.lbScaleDivision;
                        centerData.stable = true;
                        centerData.time = System.currentTimeMillis() / 1000;
                        centerData.percentL = percentLeft;
                        centerData.percentR = percentRight;
                        centerData.weightKgL = weightKgLeft;
                        centerData.weightKgR = ww;
                        double weightLbLeftR = BleUtils.kgToLb(weightKgLeft, lastMeasureData.precisionLbRaw);
                        double weightLbRightR = lastMeasureData.weightLb - weightLbLeftR;
                        List retR = splitWeight(weightLbRightR);
                        int stR = (int) retR.get(0);
                        double stLbR = (double) retR.get(1);
                        List retL = splitWeight(weightLbLeftR);
                        int stL = (int) retL.get(0);
                        double stLbL = (double) retL.get(1);
                        centerData.weightLbL = weightLbLeftR;
                        centerData.weightLbR = weightLbRightR;
                        centerData.stL = stL;
                        centerData.stR = stR;
                        centerData.stLbL = stLbL;
                        centerData.stLbR = stLbR;

                        centerData.precision = precision;
                        centerData.precisionLb = lastMeasureData.precisionLbRaw;
                        centerData.precisionLbRaw = lastMeasureData.precisionLb;
                        uploadStep(MeasureStep.ICMeasureStepMeasureCenterData, centerData.clone());
                        centerData = null;
                        uploadStep(MeasureStep.ICMeasureStepAdcStart, lastMeasureData.clone());
                    }

                } else if (packageType == 0xA6) {
                    // ADC record. It completes the weight session with body composition values.
                    List<Double> adcList = (List<Double>) dataInfo.get("adcs");
                    int unit = (Integer) dataInfo.get("unit");
                    int deviceType = (Integer) dataInfo.get("device_type");

                    if (measureTimeout != null) {
                        measureTimeout.cancel();
                        measureTimeout = null;
                    }

                    WeightUnit unitType = WeightUnit.fromValue(unit);
                    if (unitType != this.worker.userInfo.weightUnit) {
                        this.worker.userInfo.weightUnit = unitType;
                        HashMap<String, Object> d = new HashMap<>();
                        d.put("unit", unit);
                        d.put("type", 1);
                        postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, d);
                    }

                    // An ADC record without an open session is logged and dropped.
                    if (measureData != null) {
                        // Five values map to adc0 through adc4 by index. A single value fills only
                        // adc4. Any other size leaves the ADC fields as they were.
                        if (adcList.size() == 5) {
                            measureData.adc4 = adcList.get(4);
                            measureData.adc0 = adcList.get(0);
                            measureData.adc1 = adcList.get(1);
                            measureData.adc2 = adcList.get(2);
                            measureData.adc3 = adcList.get(3);
                        } else if (adcList.size() == 1) {
                            measureData.adc4 = adcList.get(0);
                        }

                        measureData.finished = true;
                        measureData.extraValue = this.extraValue;
                        measureData.time = System.currentTimeMillis() / 1000;
                        // The default type is set here. The 38/166 branch below may override it.
                        measureData.bfaType = BleUtils.getDefaultBfaType();
                        int gender = this.worker.userInfo.sex.ordinal();
                        int age = this.worker.userInfo.age;
                        int height = this.worker.userInfo.height;
                        // Casting to float rounds the weight to float precision before it is
                        // widened back to double.
                        double weight = (float) measureData.weightKg;

                        // Computed for every ADC result, before the device-type branch, from
                        // weight, height, WLA09's value and the ordinal of the user's type.
                        measureData.bodyFatCalc = BodyCalc.calcBmi(weight, height, BfaType.ICBFATypeWLA09.getValue(), userInfo.bfaType.ordinal());

                        // These are the values getDeviceType gives for flags 6 and 4. The first
                        // pair runs the local body-fat calculation with algType 0, and the second
                        // sets algType 2 with no local values. Any other type leaves algType
                        // unchanged.
                        if (deviceType == 38 || deviceType == 166) {
                            measureData.algType = 0;
                            // With fewer than five ADC values the type is forced to WLA09, and
                            // that type's value then selects the age group passed to the
                            // calculation.
                            if (adcList.size() != 5) {
                                measureData.bfaType = BfaType.ICBFATypeWLA09;
                            }
                            BodyFatInput bodyFatInput = new BodyFatInput();
                            bodyFatInput.weight = weight;
                            bodyFatInput.height = height;
                            bodyFatInput.gender = GenderType.from(gender);
                            bodyFatInput.age = age;
                            bodyFatInput.ageGroup = AgeGroup.fromValue(measureData.bfaType.getValue());
                            bodyFatInput.adc4 = measureData.adc4;
                            bodyFatInput.adc0 = measureData.adc0;
                            bodyFatInput.adc1 = measureData.adc1;
                            bodyFatInput.adc2 = measureData.adc2;
                            bodyFatInput.adc3 = measureData.adc3;

                            // The input is built from the user's gender ordinal, age and height
                            // together with the session weight and ADC values. Every result field
                            // is copied into the record.
                            BodyFatResult result = ICBodyFatAlgorithms.a(bodyFatInput);
                            measureData.bodyFatPercent = result.bodyFatPercent;
                            measureData.moisturePercent = result.moisturePercent;
                            measureData.musclePercent = result.musclePercent;
                            measureData.boneMass = result.boneMass;
                            measureData.bmr = result.bmr;
                            measureData.visceralFat = result.visceralFat;
                            measureData.proteinPercent = result.proteinPercent;
                            measureData.physicalAge = result.physicalAge;
                            measureData.bodyScore = result.bodyScore;
                            measureData.bodyType = result.bodyType;
                        } else if (deviceType == 36 || deviceType == 164) {
                            measureData.algType = 2;
                            measureData.bfaType = BleUtils.getDefaultBfaType();
                        }
                        uploadStep(MeasureStep.ICMeasureStepAdcResult, measureData.clone());
                        // With heart rate support the session stays open and waits for a heart
                        // rate record. Without it the session ends here and measureData is
                        // released.
                        if (supportHr) {
                            uploadStep(MeasureStep.ICMeasureStepHrStart, measureData.clone());
                        } else {
                            measureOver = true;
                            uploadStep(MeasureStep.ICMeasureStepMeasureOver, measureData.clone());
                            measureData = null;
                        }
                    } else {
                        Logger.error(LogTag.get(), "no weight data");
                    }
                } else if (packageType == 0xA7) {
                    // Heart rate record. The timeout is cancelled before the session checks.
                    if (measureTimeout != null) {
                        measureTimeout.cancel();
                        measureTimeout = null;
                    }
                    // Once a session is over, or before one is open, heart rate records only
                    // cancel the timeout.
                    if (measureOver || measureData == null) continue;
                    Integer type = (Integer) dataInfo.get("data_type");

                    // Only data_type 0 finishes the session. Other types leave it open.
                    if (type == 0) {
                        measureOver = true;
                        int hr = (Integer) dataInfo.get("hr");
                        measureData.hr = hr;
                        uploadStep(MeasureStep.ICMeasureStepHrResult, measureData.clone());
                        uploadStep(MeasureStep.ICMeasureStepMeasureOver, measureData.clone());
                        measureData = null;
                    }
                } else if (packageType == 0xCD) {

                    // Record handled on its own: a complete LegacyWeightData is built from this
                    // one record and posted as upload data, without reading or changing any
                    // session field.
                    Map<String, Object> weightDetail = (Map<String, Object>) dataInfo.get("weight");
                    Map<String, Object> centerDetail = (Map<String, Object>) dataInfo.get("coord");
                    List<Double> adcList = (List<Double>) dataInfo.get("adcs");
                    int hr = (Integer) dataInfo.get("hr");
                    int time = (Integer) dataInfo.get("time");
                    int weightUnit = (Integer) dataInfo.get("uint");
                    int algorithm = (Integer) dataInfo.get("alg_type");
                    int deviceType = (Integer) dataInfo.get("device_type");
                    LegacyWeightData legacyWeightData = new LegacyWeightData();
                    legacyWeightData.bfaType = this.worker.userInfo.bfaType;

                    // The index mapping here differs from the 0xA6 case: index 4 goes to adc, and
                    // indexes 0 to 3 go to adc2 through adc5.
                    if (adcList.size() == 5) {
                        legacyWeightData.adc = adcList.get(4);
                        legacyWeightData.adc2 = adcList.get(0);
                        legacyWeightData.adc3 = adcList.get(1);
                        legacyWeightData.adc4 = adcList.get(2);
                        legacyWeightData.adc5 = adcList.get(3);
                    } else if (adcList.size() == 1) {
                        legacyWeightData.adc = adcList.get(0);
                    }


                    legacyWeightData.hr = hr;
                    int electrodeType = (Integer) weightDetail.get("dianji");
                    int zxModel = (Integer) weightDetail.get("supportZx");
                    int phType = (Integer) weightDetail.get("supportPh");
                    int hrType = (Integer) weightDetail.get("supportHr");
                    int precisionLb = (Integer) weightDetail.get("precision_lb");
                    int precisionKg = (Integer) weightDetail.get("precision_kg");
                    // In this record the weight values are cast as Float, where the 0xA5 record
                    // casts them as Double.
                    float weightStLb = (Float) weightDetail.get("weight_st_lb");
                    int weightSt = (Integer) weightDetail.get("weight_st");
                    float weightLb = (Float) weightDetail.get("weight_lb");
                    int weightG = (Integer) weightDetail.get("weight_g");
                    float weightKg = (Float) weightDetail.get("weight_kg");
                    int weightKgDivision = (Integer) weightDetail.get("kg_scale_division");
                    int weightLbDivision = (Integer) weightDetail.get("lb_scale_division");
                    int hasTemperature = (Integer) weightDetail.get("has_temperature");

                    legacyWeightData.kgScaleDivision = weightKgDivision;
                    legacyWeightData.lbScaleDivision = weightLbDivision;
                    legacyWeightData.deviceFlag = electrodeType == 1 ? 8 : 4;
                    legacyWeightData.precisionKg = precisionKg;
                    legacyWeightData.precisionLb = precisionLb;
                    legacyWeightData.precisionLbRaw = precisionLb;
                    legacyWeightData.weightG = weightG;
                    legacyWeightData.weightKg = weightKg;
                    legacyWeightData.weightLb = weightLb;
                    legacyWeightData.weightSt = weightSt;
                    legacyWeightData.weightStLb = weightStLb;
                    legacyWeightData.time = time;

                    // The center details are read only when the weight details report supportPh.
                    // Otherwise centerData stays unset on the posted record.
                    if (phType == 1) {
                        float weightKgLeft = (float) centerDetail.get("weight_kg_l");
                        float weightLbLeft = (float) centerDetail.get("weight_lb_l");
                        int weightStLeft = (int) centerDetail.get("weight_st_l");
                        float weightStLbLeft = (float) centerDetail.get("weight_st_lb_l");
                        float weightKgRight = (float) centerDetail.get("weight_kg_r");
                        float weightLbRight = (float) centerDetail.get("weight_lb_r");
                        int weightStRight = (int) centerDetail.get("weight_st_r");
                        float weightStLbRight = (float) centerDetail.get("weight_st_lb_r");
                        int precision = (int) centerDetail.get("precision");
                        int percentLeft = (int) centerDetail.get("weight_percent_l");
                        int percentRight = (int) centerDetail.get("weight_percent_r");
                        int weightGramsLeft = (int) centerDetail.get("weight_g_l");
                        int weightGramsRight = (int) centerDetail.get("weight_g_r");
                        int kgDivision = (int) centerDetail.get("kg_scale_division");
                        int lbDivision = (int) centerDetail.get("lb_scale_division");
                        CenterData centerData1 = new CenterData();
                        legacyWeightData.centerData = centerData1;
                        centerData1.weightGL = weightGramsLeft;
                        centerData1.weightGR = weightGramsRight;
                        // In this record mode takes the center record's kg_scale_division value,
                        // unlike the fixed 0 or 3 used for live center data.
                        centerData1.mode = kgDivision;
                        centerData1.lbScaleDivision = lbDivision;
                        centerData1.stable = true;
                        centerData1.time = time;
                        centerData1.percentL = percentLeft;
                        centerData1.percentR = percentRight;
                        centerData1.weightKgL = weightKgLeft;
                        centerData1.weightKgR = weightKgRight;
                        centerData1.weightLbL = weightLbLeft;
                        centerData1.weightLbR = weightLbRight;
                        centerData1.stL = weightStLeft;
                        centerData1.stR = weightStRight;
                        centerData1.stLbL = weightStLbLeft;
                        centerData1.stLbR = weightStLbRight;

                        centerData1.precision = precision;
                        centerData1.precisionLb = legacyWeightData.precisionLbRaw;
                        centerData1.precisionLbRaw = legacyWeightData.precisionLb;
                    }

                    // The type rule matches the 0xA6 case. For device types outside both pairs,
                    // the user's type set when the record was created is kept.
                    if (deviceType == 38 || deviceType == 166) {
                        legacyWeightData.algType = 0;
                        legacyWeightData.bfaType = BleUtils.getDefaultBfaType();
                        if (adcList.size() != 5) {
                            legacyWeightData.bfaType = BfaType.ICBFATypeWLA09;
                        }
                    } else if (deviceType == 36 || deviceType == 164) {
                        legacyWeightData.algType = 2;
                        legacyWeightData.bfaType = BleUtils.getDefaultBfaType();
                    }
                    this.postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, legacyWeightData);
                }
            }

            // An empty decode is logged with the raw bytes in hex so that failed packets can be
            // inspected.
            if (ret.size() == 0) {
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
            }

        } else if (packet.a == a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    /**
     * Wraps a step and its payload in a StepEvent and posts it as an extended upload event.
     * Callers pass clones, so the posted data does not change afterwards.
     */
    private void uploadStep(MeasureStep step, Object data) {
        StepEvent event = new StepEvent();
        event.step = step;
        event.data = data;
        postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadDataEx, event);
    }


    // splits a pound value into whole stones and the remaining pounds
    private List splitWeight(double weight) {
        // Whole stones come from truncating weight/14 toward zero, and the remainder is in pounds.
        // Example: 150.5 lb gives 10 st and 10.5 lb, while -3 lb gives 0 st and -3 lb.
        int v = (int) (weight / 14);
        ArrayList list = new ArrayList();
        list.add(v);
        list.add(weight - v * 14);
        return list;
    }

    /**
     * Builds the user-info map, has the protocol object turn it into chunks and queues them. An
     * empty or null result sends nothing.
     */
    private void sendUserInfo() {
        // Seconds since the epoch, narrowed to int.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        // getRawOffset gives the zone's standard offset in milliseconds and leaves out daylight
        // saving.
        int utcOffset = TimeZone.getDefault().getRawOffset();
        HashMap<String, Object> userInfoPkt = new HashMap<>();
        userInfoPkt.put("device_type", getDeviceType());
        userInfoPkt.put("time", timestamp);
        userInfoPkt.put("utc_offset", utcOffset);
        userInfoPkt.put("unit", this.worker.userInfo.weightUnit.getValue());
        userInfoPkt.put("user_index", 1);
        userInfoPkt.put("height", this.worker.userInfo.height);
        userInfoPkt.put("weight", this.worker.userInfo.weight);
        // Sex is sent as 1 when the enum ordinal is 1 and as 2 for every other value.
        userInfoPkt.put("sex", this.worker.userInfo.sex.ordinal() == 1 ? 1 : 2);
        userInfoPkt.put("age", this.worker.userInfo.age);
        List ret = protocol.e(userInfoPkt, 1);
        if (ret != null && ret.size() > 0) {
            writeChunks(ret);
        }
    }

    /**
     * Runs after each write callback. Example: with a three-chunk head block and chunk 0 in
     * flight, callbacks send chunks 1 and 2. The next callback finds index 3 ≥ 3, removes the head
     * block and sends the next block's chunk 0.
     */
    private void writeNext() {
        Integer count = writeQueue.size();
        // An empty queue leaves the writer idle, so the next enqueueWrite starts sending again.
        if (count == 0) {
            writeIndex = 0;
            writing = false;
            return;
        }
        writeIndex += 1;
        writing = false;
        List<byte[]> chunks = null;
        chunks = writeQueue.get(0).chunks;
        // Once the head block is exhausted it is removed. The index stays at 0 for the next block,
        // or the writer goes idle when none is left.
        if (writeIndex >= chunks.size()) {
            writeIndex = 0;
            writeQueue.remove(0);
            if (writeQueue.size() != 0) {
                chunks = writeQueue.get(0).chunks;
            } else {
                chunks = null;
            }
        }
        if (chunks != null) {
            writing = true;
            writeData(chunks.get(writeIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    @Override
    public void disconnectManually() {
        if (this.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.disconnected = true;
            this.stopScan();
            this.finishWorker();
        } else {
            super.disconnectManually();
        }
    }

    @Override
    public void onWorkerReady() {
        stableTimer = null;
        ready = false;
        measuring = false;
        measureOver = false;
        extraValue = 0;
        supportPh = false;
        supportHr = false;
        writeWithResponse = true;
        writing = false;
        writeQueue = new ArrayList<>();
        writeIndex = 0;
        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerScaleA4);
        if (this.worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            this.connect();
        }
    }

    @Override
    public void unregisterEvents() {
        if (measureTimeout != null) {
            measureTimeout.cancel();
            measureTimeout = null;
        }
        super.unregisterEvents();
    }

    @Override
    public void onStateChanged(BleState state) {
        finishWorker();
    }

    @Override
    public void onScanDevice(Packet data) {
        if (data.data != null) {
            handlePacket(protocol.a(data.data), null);
        }
    }

    @Override
    public void onConnectChanged(ConnectState state, Exception error) {
        if (state == ConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            if (measureTimeout != null) {
                measureTimeout.cancel();
                measureTimeout = null;
            }
            if (stableTimer != null) {
                stableTimer.cancel();
                stableTimer = null;
            }
            this.measuring = false;
            this.finishWorker();
            this.postWorkerEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        super.onUserInfoUpdated(newInfo, oldInfo);
    }

    @Override
    public void onServicesDiscovered(List<String> list, Exception error) {
        discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public void onCharacteristicsDiscovered(String serviceUUID, List<CharacteristicInfo> list, Exception error) {
        if (serviceUUID.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            for (CharacteristicInfo info : list) {
                if (info.uuid.equalsIgnoreCase("0000FFB1-0000-1000-8000-00805F9B34FB")
                        && (info.properties & BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    writeWithResponse = false;
                    break;
                }
            }
            // Notifications are enabled on FFB2. The 100 ms sleep blocks the calling thread before
            // user info is queued, and Connected is posted after the queueing.
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            sendUserInfo();
            this.postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onReadData(byte[] data, String serviceUUID, CharacteristicInfo info, Exception error) {
        if (serviceUUID.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            a_2 packet = protocol.a(data);
            handlePacket(packet, info.uuid);
        }
    }

    @Override
    public void onWriteData(String serviceUUID, CharacteristicInfo info, Exception error) {
        writeNext();
    }

    @Override
    public void replySettingNotSupported(Integer callbackId, SettingCode setCode, Object content) {
        if (this.worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.worker.sendSettingCallback(callbackId, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else {
            if (setCode == SettingCode.ICSettingPublishCodeSetScaleUnit) {
                this.worker.userInfo.weightUnit = (WeightUnit) content;
                sendUserInfo();
            }
        }
    }
}
