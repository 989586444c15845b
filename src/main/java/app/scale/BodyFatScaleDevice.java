/*
 * Drives a BLE body-fat scale as a BleWorker. onWorkerReady resets state and connects. The
 * connect, service, characteristic, read and notify callbacks then chain into a fixed handshake:
 * read the Device Information characteristics if present, enable FFB3 and then FFB2 notifications,
 * and send the user settings. Data arriving for the FFB0 service goes through the protocol object
 * into decodePacket, which handles each decoded item by its cmd value (setting replies, scale
 * configuration, live weight, final results with body composition, history records) and posts
 * events upward. Outgoing messages share one rolling package index and a queue that, when writes
 * use responses, writes one chunk at a time and is advanced by onWriteData.
 */
package app.scale;

import cn.icomon.icbleprotocol.ICBleProtocol;
import cn.icomon.icbleprotocol.a_2;

import com.icomon.icbodyfatalgorithms.ICBodyFatAlgorithms;

import ble.worker.BleWorker;

import util.BleUtils;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;

import model.BodyCompositionData;
import model.LegacyWeightData;
import model.MeasureData;

import info.ScaleInfo;
import user.UserInfo;

import types.BfaType;
import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.MeasureStep;
import types.SettingCallBackCode;
import types.WeightUnit;

import request.WriteRequest;

import ble.BleProperty;
import ble.CharacteristicInfo;

import setting.SettingPublish;

import upload.UploadEvents;

import event.StepEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * onWorkerReady must run before any other callback, because the write queue, the callback map, the
 * characteristic list, scaleInfo and the protocol object are all created there.
 */
public class BodyFatScaleDevice extends BleWorker {
    /**
     * Rolling index stamped into each message built by sendMeasureReply, sendUserSettings and
     * sendUserList. Each of them increments it and wraps 256 back to 0, so it stays within 0..255.
     * The package_index values read from decoded items are separate locals that shadow this field.
     */
    private int packageIndex;
    /**
     * Last live-weight state other than 1 that was uploaded, so each such state is reported once.
     * The value -1 set in onWorkerReady means none yet.
     */
    private int lastHistoryStep;
    /**
     * Maps "EVE_ID:" plus the package index of a sent unit-setting message to the caller's
     * callback id. A later cmd 160 item carrying that index in reply_package_index is answered
     * through this map.
     */
    HashMap<String, Integer> pendingCallbacks;
    /**
     * Handshake guard armed when FFB3 notifications are enabled. It disconnects unless a cmd 161
     * item cancels it first, and it is null whenever no guard is pending.
     */
    CountdownTimer timeoutTimer;
    /**
     * Set true once the FFB3 notification callback runs. Until then setting requests fail and
     * user-list updates are not sent.
     */
    boolean ready;
    /**
     * Starts true and becomes false only when the Device Information service is found. While it is
     * false, the first cmd 161 item also posts a clone of scaleInfo as device information.
     */
    boolean needDeviceInfo;
    /**
     * Becomes true on the first cmd 161 item. The user list, the Connected event and the
     * device-info event therefore go out once per connection, while later cmd 161 items only
     * refresh scaleInfo and get a reply.
     */
    boolean scaleConfigured;
    /**
     * Package index of the last final result accepted after the live steps had changed. A repeat
     * of that index is dropped; every cmd 162 item resets it to -1.
     */
    int lastWeightReply;
    /**
     * time field of the last history record handled. A record with the same time is acknowledged
     * but not uploaded; -1 from onWorkerReady means none.
     */
    int lastHistoryTime;
    private ICBleProtocol protocol;
    /**
     * Measurement built across cmd 162 and cmd 163 items. It is dropped when a live weight follows
     * a completed result, and it is cloned whenever it is uploaded.
     */
    MeasureData currentMeasurement;
    /**
     * FIFO of data blocks awaiting write-with-response. The head block is the one being written,
     * and it is removed only after its last chunk's write completes.
     */
    private ArrayList<DataBlock> pendingPackets;
    /**
     * Position of the chunk within the head block that is currently being written.
     */
    private Integer pendingIndex;
    /**
     * True while a write-with-response is outstanding. enqueuePacket starts a new write only when
     * this is false and the queue was empty.
     */
    private boolean sending;
    boolean flagR;
    /**
     * Set true after a final cmd 163 result is uploaded; the next cmd 162 item then discards
     * currentMeasurement so a fresh one starts. Cleared by cmd 160, 161 and 162 items and on
     * disconnect.
     */
    boolean measuring;
    boolean flagT;
    /**
     * Copied into every final result; onWorkerReady sets it to 0.0.
     */
    double calibrationOffset;
    /**
     * Chooses between queued write-with-response and immediate write-without-response. It starts
     * true and is cleared in onCharacteristicsDiscovered from the FFB1 characteristic's property
     * bits.
     */
    boolean useWriteResponse;
    /**
     * Device Information characteristics read one after another, in list order, by the
     * onCharacteristicsDiscovered and onReadData chain.
     */
    private ArrayList<String> deviceInfoCharacteristics;
    /**
     * Index of the next characteristic to read. It is incremented right after each readValue call,
     * so onReadData sees it equal to the list size (7) only after the last read has returned.
     */
    private int deviceInfoIndex;
    /**
     * Capabilities from the cmd 161 item plus the Device Information reads. Every measurement
     * copies its divisions, pole, impedance property and algorithm type from here.
     */
    private ScaleInfo scaleInfo;
    /**
     * Raw map passed as the third argument to protocol.d on every decode. It is created empty on
     * first use and replaced by the cmd 161 item itself.
     */
    private Map decodedData;

    /**
     * Queue a data block and start writing it when nothing else is pending.
     *
     * @param dataBlock block of encoded chunks to write
     */
    private void enqueuePacket(DataBlock dataBlock) {
        // A null block, or one without chunks, is only logged; nothing is queued.
        if (dataBlock != null && dataBlock.chunks.size() != 0) {
            // Size taken before adding. A value of 0 means this block is now the only one, so
            // nothing else is waiting or in flight.
            Integer queuedCount = pendingPackets.size();
            pendingPackets.add(dataBlock);
            // With responses, only a block entering an idle, empty queue starts writing here. When
            // a write is outstanding or other blocks wait, both branches are skipped and the block
            // stays queued until sendNextPacket reaches it.
            if (useWriteResponse && !sending && queuedCount.intValue() == 0) {
                pendingIndex = 0;
                List<byte[]> chunks = pendingPackets.get(0).chunks;
                // sending is set before the write, so an enqueue made before the completion
                // callback leaves its block queued instead of starting a second write.
                sending = true;
                writeData(chunks.get(pendingIndex), "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
            } else if (!useWriteResponse) {
                // Without response the block's chunks are all written at once and not kept.
                pendingPackets.remove(dataBlock);
                // Each chunk goes to writeData in list order without waiting for a completion.
                for (byte[] chunk : dataBlock.chunks) {
                    writeData(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse);
                }
            }
            return;
        }
        Logger.error(LogTag.get(), "write data is empty");
    }

    /**
     * Wrap encoded packet chunks into a data block and queue it for sending.
     *
     * @param data encoded packet chunks
     */
    private void enqueueData(List<byte[]> data) {
        // The chunk list is stored by reference; a null or empty list is rejected later by
        // enqueuePacket.
        DataBlock dataBlock = new DataBlock();
        dataBlock.index = 0;
        dataBlock.chunks = data;
        
        enqueuePacket(dataBlock);
    }

    /**
     * Decode a received byte stream and handle the resulting payload(s).
     * Handles setting replies, scale configuration, live measurements and history data.
     *
     * @param parsed protocol layer result for the incoming data
     * @param uuid   characteristic UUID that provided the data
     */
    private void decodePacket(a_2 parsed, String uuid) {
        // Only ICBlePacketStatusPerfect is decoded. Error logs and stops, Imperfect waits for more
        // data, and VerifyError logs.
        if (parsed.a == a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
            return;
        }
        if (parsed.a == a_2.a_3.ICBlePacketStatusPerfect) {


            // The shared map is created lazily, so protocol.d always receives a non-null map here.
            if (decodedData == null) {
                decodedData = new HashMap();
            }
            // One packet can yield several items, handled in order. Each handler's continue moves
            // to the next item, while a return abandons the rest of this packet.
            List<Map<String, Object>> decodedItems = protocol.d(parsed.b, 0, decodedData);
            Iterator<Map<String, Object>> decodedItemsIterator = decodedItems.iterator();
            while (decodedItemsIterator.hasNext()) {
                Map<String, Object> item = decodedItemsIterator.next();
                // Local that shadows the packageIndex field; it is the scale's own index for this
                // item and is echoed back in replies.
                Integer packageIndex = (Integer) item.get("package_index");
                Integer unit = (Integer) item.get("unit");
                Integer cmdDecoded = (Integer) item.get("cmd");
                



                // The whole decoded list is logged once for every item.
                Logger.debug(LogTag.get(), "decode data:%s", BleUtils.toJson(decodedItems));
                
                // A unit that differs from the current user's unit replaces it and is posted as an
                // upload-data event of type 1. This happens before the cmd dispatch, so any item
                // kind, setting replies included, can change the unit.
                WeightUnit weightUnit = WeightUnit.fromValue(unit);

                if (weightUnit != worker.userInfo.weightUnit) {
                    worker.userInfo.weightUnit = weightUnit;
                    HashMap<String, Object> data = new HashMap<>();
                        data.put("unit", unit);
                        data.put("type", 1);
                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, data);
                }

                // Reply to a unit setting. A state of 1 maps to success and any other value to
                // failure, and a reply whose index is not pending is ignored. Example:
                // sendUserSettings stamped index 7, so a reply with reply_package_index 7 resolves
                // the entry "EVE_ID:7".
                if (cmdDecoded == 160) {
                    measuring = false;
                    int success = (Integer) item.get("state");
                    String key = "EVE_ID:" + ((Integer) item.get("reply_package_index"));
                    if (pendingCallbacks.containsKey(key)) {
                        int callbackId = pendingCallbacks.get(key);
                        if (success == 1) {
                            sendSettingCallback(callbackId, SettingCallBackCode.ICSettingCallBackCodeSuccess);
                        } else {
                            sendSettingCallback(callbackId, SettingCallBackCode.ICSettingCallBackCodeFailed);
                        }
                    }
                    continue;
                }


                // Scale configuration. It cancels the handshake timeout, refreshes every scaleInfo
                // capability and is acknowledged each time; only the first one per connection
                // completes the handshake.
                if (cmdDecoded == 161) {
                    measuring = false;
                    // Read before scaleConfigured is set below, so ready_new is true only for the
                    // first configuration item of the connection.
                    boolean ready_new = !(scaleConfigured);
                    // This item becomes the map handed to protocol.d for later packets.
                    decodedData = item;

                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }



                    // Each cast unboxes an Integer from the item, so a missing key throws
                    // NullPointerException and leaves the rest of the packet unhandled.
                    int kgDivision = (int) item.get("kg_division");
                    int lbDivision = (int) item.get("lb_division");
                    int supportHr = (int) item.get("supportHr");
                    int supportGravity = (int) item.get("supportGravity");
                    int supportBanlance = (int) item.get("supportBanlance");
                    int supportOTA = (int) item.get("supportOTA");
                    int supportOffline = (int) item.get("supportOffline");
                    int calcType = (int) item.get("calc_type");
                    int supportUserInfo = (int) item.get("supportUserInfo");
                    int userCountMax = (int) item.get("userCount_max");
                    int unitSupportKg = (int) item.get("unit_support_kg");
                    int unitSupportLb = (int) item.get("unit_support_lb");
                    int unitSupportSt = (int) item.get("unit_support_st");
                    int unitSupportJin = (int) item.get("unit_support_jin");
                    int pole = (int) item.get("pole");
                    int freqCount = (int) item.get("freq_count");
                    int funOpenImp = (int) item.get("fun_open_imp");
                    int funOpenBalance = (int) item.get("fun_open_banlance");
                    int funOpenHr = (int) item.get("fun_open_hr");
                    int funOpenGravity = (int) item.get("fun_open_gravity");
                    int battery_type = (int) item.get("battery_type");

                    int algType = (int) item.get("alg_type");
                    int imp_property = (int) item.get("imp_property");
                    int impPrecision = (int) item.get("imp_precision");
                    int impCount = (int) item.get("imp_count");
                    int algType2 = (int) item.get("alg_type2");
                    int poleSupport = (int) item.get("pole_support");

                    this.scaleInfo.kgDivision = kgDivision;
                    this.scaleInfo.lbDivision = lbDivision;
                    // Capability flags arrive as integers; any positive value counts as supported.
                    this.scaleInfo.supportHr = supportHr > 0;
                    this.scaleInfo.supportBalance = supportBanlance > 0;
                    this.scaleInfo.supportGravity = supportGravity > 0;
                    this.scaleInfo.supportOta = supportOTA > 0;
                    this.scaleInfo.supportOffline = supportOffline > 0;
                    this.scaleInfo.calcType = calcType;
                    this.scaleInfo.supportUserInfo = supportUserInfo > 0;
                    this.scaleInfo.userCountMax = userCountMax;
                    this.scaleInfo.unitSupportKg = unitSupportKg > 0;
                    this.scaleInfo.unitSupportLb = unitSupportLb > 0;
                    this.scaleInfo.unitSupportSt = unitSupportSt > 0;
                    this.scaleInfo.unitSupportJin = unitSupportJin > 0;
                    // A pole value of 1 is stored as an eight-electrode scale; any other value is
                    // stored as 4.
                    this.scaleInfo.pole = pole == 1 ? 8 : 4;
                    this.scaleInfo.freqCount = freqCount;
                    this.scaleInfo.impCount = impCount;
                    this.scaleInfo.impPrecision = impPrecision;
                    this.scaleInfo.supportPole = poleSupport > 0;
                    this.scaleInfo.funOpenBalance = funOpenBalance > 0;
                    this.scaleInfo.funOpenImp = funOpenImp > 0;
                    this.scaleInfo.funOpenGravity = funOpenGravity > 0;
                    this.scaleInfo.funOpenHr = funOpenHr > 0;
                    this.scaleInfo.batteryType = battery_type;

                    // A zero algorithm code becomes ICBFATypeUnknown, which the measurement
                    // handlers replace with the user's bfaType.
                    this.scaleInfo.algType = algType == 0 ? BfaType.ICBFATypeUnknown : BleUtils.toBfaType(algType);
                    this.scaleInfo.algType2 = algType2 == 0 ? BfaType.ICBFATypeUnknown : BleUtils.toBfaType(algType2);

                    this.scaleInfo.impProperty = imp_property;


                    // Acknowledged with the item's own package index, on every configuration item.
                    sendMeasureReply(packageIndex, true);
                    if (ready_new) {
                        // The user list is pushed only when the scale reports user-info support.
                        if (this.scaleInfo.supportUserInfo) {
                            sendUserList();
                        }
                        scaleConfigured = true;
                        // Connected is posted here and not in onConnectChanged, so listeners see
                        // it only after the first configuration item.
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
                        // needDeviceInfo is false only when the Device Information reads ran
                        // earlier in this handshake, so scaleInfo already holds their values.
                        if (!needDeviceInfo) {
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDeviceInfo, scaleInfo.clone());
                        }
                    }

                    continue;
                }


                // Live weight. No reply is sent for this item, and a step is uploaded only when
                // weight, state or heart rate changed.
                if (cmdDecoded == 162) {
                    if (decodedData == null) {
                        decodedData = new HashMap();
                    }

                    int precisionKg = 0;
                    int precisionLb = 0;
                    int weightG = 0;
                    double weightKg = 0.0;
                    double weightLb = 0.0;
                    double weightStLb = 0.0;
                    int weightSt = 0;
                    int state = 0;
                    int hr = 0;

                    // Clears the remembered final-result index, so the next cmd 163 item is
                    // compared against -1 instead of an earlier index.
                    lastWeightReply = -1;
                    // After a completed result, a new live weight starts a fresh MeasureData
                    // instead of updating the finished one.
                    if (measuring) {
                        currentMeasurement = null;
                    }
                    measuring = false;
                    precisionKg = (int) item.get("precision_kg");
                    precisionLb = (int) item.get("precision_lb");
                    weightG = (int) item.get("weight_g");
                    weightKg = (double) item.get("weight_kg");
                    weightLb = (double) item.get("weight_lb");
                    weightStLb = (double) item.get("weight_st_lb");
                    weightSt = (int) item.get("weight_st");
                    state = (int) item.get("state");
                    hr = (int) item.get("hr");


                    boolean isNew = false;


                    // A fresh measurement takes the scale's algorithm type, or the user's when the
                    // scale reported ICBFATypeUnknown.
                    if (currentMeasurement == null) {
                        currentMeasurement = new MeasureData();
                        if (scaleInfo.algType == BfaType.ICBFATypeUnknown) {
                            currentMeasurement.bfaType = userInfo.bfaType;
                        } else {
                            currentMeasurement.bfaType = scaleInfo.algType;
                        }
                    }

                    // A reading counts as new when the weight moved by more than 0.0001 or the
                    // state or heart rate differ. Example: 70.00 then 70.00 with state 1 both
                    // times uploads once; 70.00 then 70.05 uploads again.
                    if (Math.abs(weightKg - currentMeasurement.weightKg) > 0.0001f) {
                        isNew = true;
                    } else if (state != currentMeasurement.state) {
                        isNew = true;
                    } else if (hr != currentMeasurement.hr) {
                        isNew = true;
                    }

                    // supportHr is refreshed from scaleInfo on every live item, changed or not.
                    currentMeasurement.supportHr = scaleInfo.supportHr;
                    currentMeasurement.state = state;
                    currentMeasurement.hr = hr;


                    if (isNew) {

                        currentMeasurement.kgScaleDivision = scaleInfo.kgDivision;
                        currentMeasurement.lbScaleDivision = scaleInfo.lbDivision;
                        currentMeasurement.pole = scaleInfo.pole;
                        currentMeasurement.precisionKg = precisionKg;
                        currentMeasurement.precisionLb = precisionLb;
                        currentMeasurement.precisionLbAlt = precisionLb;
                        currentMeasurement.weightG = weightG;
                        currentMeasurement.weightKg = weightKg;
                        currentMeasurement.weightLb = weightLb;
                        currentMeasurement.weightSt = weightSt;
                        currentMeasurement.weightStLb = weightStLb;
                        // time is Unix seconds of the latest change.
                        currentMeasurement.time = System.currentTimeMillis() / 1000;
                        currentMeasurement.stepChanged = false;
                        currentMeasurement.impProperty = scaleInfo.impProperty;
                        currentMeasurement.freqCount = scaleInfo.freqCount;
                        currentMeasurement.state = state;

                        // each intermediate step is reported only once
                        if (state != 1) {
                            // A repeated intermediate state ends handling of the whole packet.
                            if (lastHistoryStep == state) {
                                return;
                            }
                            lastHistoryStep = state;
                        }

                        // State 1 uploads plain weight data. States 2 and 3 both report
                        // ICMeasureStepAdcStart and 4 reports ICMeasureStepHrStart, with
                        // stepChanged marking that the weight-only phase is over. Any other state
                        // is recorded in lastHistoryStep but not uploaded.
                        if (state == 1) {
                            uploadMeasureStep(MeasureStep.ICMeasureStepMeasureWeightData, currentMeasurement.clone());
                        } else {
                            currentMeasurement.stepChanged = true;
                            if (state == 2) {
                                uploadMeasureStep(MeasureStep.ICMeasureStepAdcStart, currentMeasurement.clone());
                            } else if (state == 3) {
                                uploadMeasureStep(MeasureStep.ICMeasureStepAdcStart, currentMeasurement.clone());
                            } else if (state == 4) {
                                uploadMeasureStep(MeasureStep.ICMeasureStepHrStart, currentMeasurement.clone());
                            }


                        }



                    }

                    continue;

                }

                // Final result. The raw impedances are reshaped for the body-fat algorithm, its
                // outputs are copied in, and the result is acknowledged and uploaded as
                // ICMeasureStepMeasureOver.
                if (cmdDecoded == 163) {
                    if (decodedData == null) {
                        decodedData = new HashMap();
                    }


                    int precisionKg = (int) item.get("precision_kg");
                    int precisionLb = (int) item.get("precision_lb");
                    int bfaType = (int) item.get("bfaType");
                    int weightG = (int) item.get("weight_g");
                    double weightKg = (double) item.get("weight_kg");
                    double weightLb = (double) item.get("weight_lb");
                    double weightStLb = (double) item.get("weight_st_lb");
                    int weightSt = (int) item.get("weight_st");

                    int hr = (int) item.get("hr");

                    // imps must hold Double values; any other element type fails at the later
                    // reads with ClassCastException.
                    List<Double> impedances = (List<Double>) item.get("imps");

                    int timestamp = (int) (System.currentTimeMillis() / 1000);

                    // Without a preceding live weight, a fresh MeasureData is made. Once the live
                    // steps have changed, a final result repeating the last accepted package index
                    // ends handling of this packet, so each index is processed once.
                    if (currentMeasurement == null) {
                        currentMeasurement = new MeasureData();
                    } else if (currentMeasurement.stepChanged) {
                        if (lastWeightReply == packageIndex) {
                            return;
                        } else {
                            lastWeightReply = packageIndex;
                        }
                    }

                    // A bfaType of 0 in the item falls back to the scale's type and then the
                    // user's; any other code is converted by BleUtils.toBfaType.
                    if (bfaType == 0) {
                        if (scaleInfo.algType == BfaType.ICBFATypeUnknown) {
                            currentMeasurement.bfaType = worker.userInfo.bfaType;
                        } else {
                            currentMeasurement.bfaType = scaleInfo.algType;
                        }
                    } else {
                        currentMeasurement.bfaType = BleUtils.toBfaType(bfaType);
                    }


                    currentMeasurement.kgScaleDivision = scaleInfo.kgDivision;
                    currentMeasurement.lbScaleDivision = scaleInfo.lbDivision;
                    currentMeasurement.pole = scaleInfo.pole;
                    currentMeasurement.impProperty = scaleInfo.impProperty;
                    currentMeasurement.freqCount = scaleInfo.freqCount;

                    currentMeasurement.state = 0;
                    currentMeasurement.hr = hr;

                    currentMeasurement.precisionKg = precisionKg;
                    currentMeasurement.precisionLb = precisionLb;
                    currentMeasurement.precisionLbAlt = precisionLb;
                    currentMeasurement.weightG = weightG;
                    currentMeasurement.weightKg = weightKg;
                    currentMeasurement.weightLb = weightLb;
                    currentMeasurement.weightSt = weightSt;

                    currentMeasurement.weightStLb = weightStLb;

                    currentMeasurement.stepChanged = true;
                    currentMeasurement.time = timestamp;

                    // Up to the first five raw impedances fill impedance..impedance5; fields
                    // beyond the list length keep whatever the object already held.
                    if (impedances.size() > 0) {
                        currentMeasurement.impedance = impedances.get(0);

                    }

                    if (impedances.size() > 1) {
                        currentMeasurement.impedance2 = impedances.get(1);

                    }


                    if (impedances.size() > 2) {
                        currentMeasurement.impedance3 = impedances.get(2);

                    }

                    if (impedances.size() > 3) {
                        currentMeasurement.impedance4 = impedances.get(3);

                    }

                    if (impedances.size() > 4) {
                        currentMeasurement.impedance5 = impedances.get(4);

                    }


                    currentMeasurement.calibrationOffset = calibrationOffset;

                    currentMeasurement.impedances = impedances;
                    currentMeasurement.pole = scaleInfo.pole;

                    // The algorithm input takes height, sex and age from the worker's user and
                    // weight from this result, narrowed to float.
                    int height_ = worker.userInfo.height;
                    float weight_ = (float) currentMeasurement.weightKg;

                    bodyfat.BodyFatInput input = new bodyfat.BodyFatInput();
                    input.weight = weight_;
                    input.height = height_;
                    input.gender = bodyfat.GenderType.from(worker.userInfo.sex.ordinal());
                    input.age = worker.userInfo.age;

                    // For bfaType value 10 with exactly six readings: all six above 10.0 give five
                    // derived values. Otherwise, on scales with supportPole, a sixth reading above
                    // 10.0 alone gives a four-electrode result. Any other list length, or a failed
                    // check without that fallback, keeps the raw readings.
                    if (currentMeasurement.bfaType.getValue() == 10) {
                        if (impedances.size() == 6) {
                            double zlArm = impedances.get(0);
                            double zlTrunk = impedances.get(1);
                            double zlLeg = impedances.get(5);

                            double zrArm = impedances.get(2);
                            double zrTrunk = impedances.get(3);
                            double zrLeg = impedances.get(4);

                            // all six readings valid: derive five segment impedances
                            if (zlArm > 10.0 && zlTrunk > 10.0 && zrArm > 10.0
                                    && zrTrunk > 10.0 && zlLeg > 10.0 && zrLeg > 10.0)
                            {

                                // Example with readings 500, 520, 480, 510, 300, 310 at indices
                                // 0..5: arm = (520+480+510+300-1000-620)/4 = 47.5, trunk =
                                // (500+480-300)/2 = 340, legs = (500+300-480)/2 = 160, arms =
                                // (310+510-300)/2 = 260, leg = (310+300-510)/2 = 50.
                                double arm = (zlTrunk + zrArm + zrTrunk + zrLeg - 2 * zlArm - 2 * zlLeg) / 4;
                                double trunk = (zlArm + zrArm - zrLeg) / 2;
                                double legs = (zlArm + zrLeg - zrArm) / 2;
                                double arms = (zlLeg + zrTrunk - zrLeg) / 2;
                                double leg = (zlLeg + zrLeg - zrTrunk) / 2;
                                currentMeasurement.impedance = arm;
                                currentMeasurement.impedance2 = trunk;
                                currentMeasurement.impedance3 = legs;
                                currentMeasurement.impedance4 = arms;
                                currentMeasurement.impedance5 = leg;
                                // Pole 8 and the five derived values replace the raw list, so the
                                // algorithm receives five entries.
                                currentMeasurement.pole = 8;
                                impedances = new ArrayList<>();
                                impedances.add(arm);
                                impedances.add(trunk);
                                impedances.add(legs);
                                impedances.add(arms);
                                impedances.add(leg);
                            }
                            // fall back to a four-electrode measurement
                            else if (zlLeg > 10.0 && scaleInfo.supportPole) {
                                currentMeasurement.impedance = zlLeg;
                                // The type switches to toBfaType(8), and the list becomes the
                                // sixth reading followed by four zeros.
                                currentMeasurement.bfaType = BleUtils.toBfaType(8);
                                currentMeasurement.pole = 4;
                                impedances = new ArrayList<>();
                                impedances.add(zlLeg);
                                impedances.add(0.0);
                                impedances.add(0.0);
                                impedances.add(0.0);
                                impedances.add(0.0);
                            }
                        }
                    }
                    else if (currentMeasurement.bfaType.getValue() != 17) {
                        if (scaleInfo.pole == 8) {
                            // Type 8 on an eight-electrode scale rebuilds the list from scratch.
                            // Six readings above 10.0 switch the type to 10 with pole 8 and add
                            // nothing; otherwise a sixth reading above 10.0 becomes the single
                            // entry with pole 4.
                            if (currentMeasurement.bfaType.getValue() == 8) {
                                List<Double> impedances_ = new ArrayList<>();
                                double a1_ = impedances.get(0);
                                double a2_ = impedances.get(1);
                                double a3_ = impedances.get(2);
                                double a4_ = impedances.get(3);
                                double a5_ = impedances.get(4);
                                double a6_ = impedances.get(5);

                                if (a1_ > 10.0 && a2_ > 10.0 && a3_ > 10.0 && a4_ > 10.0 && a5_ > 10.0 && a6_ > 10.0) {
                                    currentMeasurement.pole = 8;
                                    currentMeasurement.bfaType = BleUtils.toBfaType(10);

                                }
                                else if (a6_ > 10.0) {
                                    currentMeasurement.impedance = a6_;
                                    currentMeasurement.pole = 4;
                                    impedances_.add(a6_);

                                }

                                impedances = impedances_;

                            }
                            else {
                                // The list is read in groups of six, and a length that is not a
                                // multiple of six keeps the raw list. A valid group adds five
                                // values by the same formulas as the type 10 path. An invalid
                                // group adds its sixth reading plus four zeros and stops when
                                // supportPole is set; otherwise it adds five zeros and continues.
                                // Example: 12 readings with a valid first group and an invalid
                                // second group under supportPole give 10 entries.
                                if (impedances.size() % 6 == 0) {
                                    List<Double> impedances_ = new ArrayList<>();
                                    int group = impedances.size() / 6;

                                    for (int i = 0; i < group; i++) {

                                        int index = i * 6;

                                        double a1 = impedances.get(index + 0);
                                        double a2 = impedances.get(index + 1);
                                        double a3 = impedances.get(index + 2);
                                        double a4 = impedances.get(index + 3);
                                        double a5 = impedances.get(index + 4);
                                        double a6 = impedances.get(index + 5);

                                        if (a1 > 10.0 && a2 > 10.0 && a3 > 10.0 && a4 > 10.0 && a5 > 10.0 && a6 > 10.0) {
                                            double s1 = (a2 + a3 + a4 + a5 - 2 * a1 - 2 * a6) / 4;
                                            double s2 = (a1 + a3 - a5) / 2;
                                            double s3 = (a1 + a5 - a3) / 2;
                                            double s4 = (a6 + a4 - a5) / 2;
                                            double s5 = (a6 + a5 - a4) / 2;

                                            impedances_.add(s1);
                                            impedances_.add(s2);
                                            impedances_.add(s3);
                                            impedances_.add(s4);
                                            impedances_.add(s5);

                                        }
                                        else {
                                            if (scaleInfo.supportPole) {
                                                impedances_.add(a6);
                                                impedances_.add(0.0);
                                                impedances_.add(0.0);
                                                impedances_.add(0.0);
                                                impedances_.add(0.0);
                                                break;
                                            }
                                            else {
                                                impedances_.add(0.0);
                                                impedances_.add(0.0);
                                                impedances_.add(0.0);
                                                impedances_.add(0.0);
                                                impedances_.add(0.0);
                                            }
                                        }
                                    }

                                    // The first five entries of the rebuilt list fill
                                    // impedance..impedance5.
                                    currentMeasurement.impedance = impedances_.get(0);
                                    currentMeasurement.impedance2 = impedances_.get(1);
                                    currentMeasurement.impedance3 = impedances_.get(2);
                                    currentMeasurement.impedance4 = impedances_.get(3);
                                    currentMeasurement.impedance5 = impedances_.get(4);
                                    currentMeasurement.impedances = impedances_;
                                    impedances = impedances_;

                                }
                            }
                        }
                    }


                    // Stored again after every path, so the result carries the same list the
                    // algorithm receives.
                    currentMeasurement.impedances = impedances;

                    // adc0..adc4 take the five single impedance fields, whichever path set them.
                    input.adc0 = currentMeasurement.impedance;
                    input.adc1 = currentMeasurement.impedance2;
                    input.adc2 = currentMeasurement.impedance3;
                    input.adc3 = currentMeasurement.impedance4;
                    input.adc4 = currentMeasurement.impedance5;
                    input.impedances = impedances;

                    // ageGroup is looked up from the bfaType value.
                    input.ageGroup = bodyfat.AgeGroup.fromValue(currentMeasurement.bfaType.getValue());
                    currentMeasurement.impedances = impedances;

                    // The input goes to ICBodyFatAlgorithms.a, and the returned BodyFatResult is
                    // copied field by field; musclePercent is stored as muscleMass and bmi as
                    // bodyIndex.
                    bodyfat.BodyFatResult output = ICBodyFatAlgorithms.a(input);
                    currentMeasurement.bodyFatPercent = output.bodyFatPercent;
                    currentMeasurement.moisturePercent = output.moisturePercent;
                    currentMeasurement.boneMass = output.boneMass;
                    currentMeasurement.bodyType = output.bodyType;
                    currentMeasurement.muscleMass = output.musclePercent;
                    currentMeasurement.proteinPercent = output.proteinPercent;
                    currentMeasurement.physicalAge = output.physicalAge;
                    currentMeasurement.visceralFat = output.visceralFat;
                    currentMeasurement.bmr = output.bmr;
                    currentMeasurement.subcutaneousFatPercent = output.subcutaneousFatPercent;
                    currentMeasurement.skeletalMusclePercent = output.skeletalMusclePercent;
                    currentMeasurement.idealWeight = output.idealWeight;
                    currentMeasurement.bodyIndex = output.bmi;
                    currentMeasurement.bodyScore = output.bodyScore;

                    // Fat mass adds output.fatMass to the percentage share of the weight. With
                    // output.fatMass 0, a body-fat percent of 20 and 70 kg, it gives 0 + 0.2 × 70
                    // = 14. Lean mass is built the same way from output.leanMass and the moisture
                    // percent.
                    currentMeasurement.fatMassKg = output.fatMass + (currentMeasurement.bodyFatPercent / 100) * weight_;

                    currentMeasurement.leanMassKg = output.leanMass + (currentMeasurement.moisturePercent / 100) * weight_;

                    // Segment fat, muscle, impedance and bone values are copied only when the
                    // final pole is 8. After a four-electrode fallback, composition is left as it
                    // was.
                    if (currentMeasurement.pole == 8) {
                        
                        currentMeasurement.composition = new BodyCompositionData();

                        currentMeasurement.composition.leftArmFat = output.leftArmFat;
                        currentMeasurement.composition.rightArmFat = output.rightArmFat;
                        currentMeasurement.composition.leftLegFat = output.leftLegFat;
                        currentMeasurement.composition.rightLegFat = output.rightLegFat;
                        currentMeasurement.composition.trunkFat = output.trunkFat;

                        currentMeasurement.composition.leftArmMuscle = output.leftArmMuscle;
                        currentMeasurement.composition.rightArmMuscle = output.rightArmMuscle;
                        currentMeasurement.composition.leftLegMuscle = output.leftLegMuscle;
                        currentMeasurement.composition.rightLegMuscle = output.rightLegMuscle;
                        currentMeasurement.composition.trunkMuscle = output.trunkMuscle;

                        currentMeasurement.composition.leftArmImp = output.leftArmImp;
                        currentMeasurement.composition.rightArmImp = output.rightArmImp;
                        currentMeasurement.composition.leftLegImp = output.leftLegImp;
                        currentMeasurement.composition.rightLegImp = output.rightLegImp;
                        currentMeasurement.composition.trunkImp = output.trunkImp;

                        currentMeasurement.composition.leftArmBone = output.leftArmBone;
                        currentMeasurement.composition.rightArmBone = output.rightArmBone;
                        currentMeasurement.composition.leftLegBone = output.leftLegBone;
                        currentMeasurement.composition.rightLegBone = output.rightLegBone;
                        currentMeasurement.composition.trunkBone = output.trunkBone;
                    }

                    // The item is acknowledged before the upload. measuring is set after the
                    // upload, so the next live weight starts a new MeasureData.
                    sendMeasureReply(packageIndex, true);

                    uploadMeasureStep(MeasureStep.ICMeasureStepMeasureOver, currentMeasurement.clone());

                    measuring = true;



                    continue;
                }

                // History record, keyed by its own time field. A repeat is acknowledged but not
                // uploaded. A new record is built into a LegacyWeightData with the same bfaType
                // fallback and impedance reshaping as a final result, without running the body-fat
                // algorithm.
                if (cmdDecoded == 164) {
                    if (decodedData == null) {
                        decodedData = new HashMap();
                    }
                    



                    int time = (int) item.get("time");
                    int precisionKg = (int) item.get("precision_kg");
                    int precisionLb = (int) item.get("precision_lb");
                    int weightG = (int) item.get("weight_g");
                    double weightKg = (double) item.get("weight_kg");
                    double weightLb = (double) item.get("weight_lb");
                    double weightStLb = (double) item.get("weight_st_lb");
                    int weightSt = (int) item.get("weight_st");

                    int bfaType = (int) item.get("bfaType");
                    int hr = (int) item.get("hr");

                        // the same history record was already handled: acknowledge only
                        if (lastHistoryTime == time) {
                            sendMeasureReply(packageIndex, true);
                            return;
                        } else {
                            lastHistoryTime = time;
                        }

                        List<Double> impedances = (List<Double>) item.get("imps");

                        // A new object for each record, so nothing carries over from live
                        // measurements or earlier records.
                        LegacyWeightData measurement = new LegacyWeightData();

                        if (bfaType == 0) {
                            if (scaleInfo.algType == BfaType.ICBFATypeUnknown) {
                                measurement.bfaType = worker.userInfo.bfaType;
                            } else {
                                measurement.bfaType = scaleInfo.algType;
                            }
                        } else {
                            measurement.bfaType = BleUtils.toBfaType(bfaType);
                        }


                        measurement.kgScaleDivision = scaleInfo.kgDivision;
                        measurement.lbScaleDivision = scaleInfo.lbDivision;
                        measurement.pole = scaleInfo.pole;
                        measurement.impProperty = scaleInfo.impProperty;
                        measurement.freqCount = scaleInfo.freqCount;
                        measurement.hr = hr;

                        measurement.precisionKg = precisionKg;
                        measurement.precisionLb = precisionLb;
                        measurement.precisionLbAlt = precisionLb;
                        measurement.weightG = weightG;
                        measurement.weightKg = weightKg;
                        measurement.weightLb = weightLb;
                        measurement.weightSt = weightSt;
                        measurement.weightStLb = weightStLb;
                        measurement.time = time;

                        if (impedances.size() > 0) {
                            measurement.impedance = impedances.get(0);
                            
                        }

                        if (impedances.size() > 1) {
                            measurement.impedance2 = impedances.get(1);
                            
                        }


                        if (impedances.size() > 2) {
                            measurement.impedance3 = impedances.get(2);
                            
                        }

                        if (impedances.size() > 3) {
                            measurement.impedance4 = impedances.get(3);
                            
                        }

                        if (impedances.size() > 4) {
                            measurement.impedance5 = impedances.get(4);
                            
                        }

                        measurement.impedances = impedances;

                        // Same six-reading reshaping as the final-result path, including its
                        // worked numbers.
                        if (measurement.bfaType.getValue() == 10) {
                            if (impedances.size() == 6) {
                                double zlArm = impedances.get(0);
                                double zlTrunk = impedances.get(1);
                                double zlLeg = impedances.get(5);

                                double zrArm = impedances.get(2);
                                double zrTrunk = impedances.get(3);
                                double zrLeg = impedances.get(4);

                                // all six readings valid: derive five segment impedances
                                if (zlArm > 10.0 && zlTrunk > 10.0 && zrArm > 10.0
                                        && zrTrunk > 10.0 && zlLeg > 10.0 && zrLeg > 10.0)
                                {
                                    double arm = (zlTrunk + zrArm + zrTrunk + zrLeg - 2 * zlArm - 2 * zlLeg) / 4;
                                    double trunk = (zlArm + zrArm - zrLeg) / 2;
                                    double legs = (zlArm + zrLeg - zrArm) / 2;
                                    double arms = (zlLeg + zrTrunk - zrLeg) / 2;
                                    double leg = (zlLeg + zrLeg - zrTrunk) / 2;

                                    measurement.impedance = arm;
                                    measurement.impedance2 = trunk;
                                    measurement.impedance3 = legs;
                                    measurement.impedance4 = arms;
                                    measurement.impedance5 = leg;
                                    measurement.pole = 8;

                                    impedances = new ArrayList<>();
                                    impedances.add(arm);
                                    impedances.add(trunk);
                                    impedances.add(legs);
                                    impedances.add(arms);
                                    impedances.add(leg);

                                }
                                // fall back to a four-electrode measurement
                                else if (zlLeg > 10.0 && scaleInfo.supportPole) {
                                    measurement.impedance = zlLeg;
                                    measurement.bfaType = BleUtils.toBfaType(8);
                                    measurement.pole = 4;

                                    impedances = new ArrayList<>();
                                    impedances.add(zlLeg);
                                    impedances.add(0.0);
                                    impedances.add(0.0);
                                    impedances.add(0.0);
                                    impedances.add(0.0);

                                }
                            }
                        }
                        else if (measurement.bfaType.getValue() != 17) {
                            if (scaleInfo.pole == 8) {
                                // Type 8: six valid readings switch to type 10 with pole 8 and add
                                // no entries. A valid sixth reading alone gives one entry with
                                // pole 4; otherwise the list ends up empty.
                                if (measurement.bfaType.getValue() == 8) {
                                    List<Double> impedances1 = new ArrayList<>();
                                    double a1_ = impedances.get(0);
                                    double a2_ = impedances.get(1);
                                    double a3_ = impedances.get(2);
                                    double a4_ = impedances.get(3);
                                    double a5_ = impedances.get(4);
                                    double a6_ = impedances.get(5);

                                    if (a1_ > 10.0 && a2_ > 10.0 && a3_ > 10.0 && a4_ > 10.0 && a5_ > 10.0 && a6_ > 10.0) {
                                        measurement.pole = 8;
                                        measurement.bfaType = BleUtils.toBfaType(10);

                                    }
                                    else if (a6_ > 10.0) {
                                        measurement.impedance = a6_;
                                        measurement.pole = 4;
                                        impedances1.add(a6_);

                                    }

                                    impedances = impedances1;

                                }
                                else {
                                    // Groups of six as in the final-result path: 18 readings give
                                    // three groups of five values, unless an invalid group under
                                    // supportPole stops the loop early.
                                    if (impedances.size() % 6 == 0) {
                                        int group = impedances.size() / 6;
                                        List<Double> impedances_ = new ArrayList<>();

                                        for (int i = 0; i < group; i++) {

                                            int index = i * 6;

                                            double a1 = impedances.get(index + 0);
                                            double a2 = impedances.get(index + 1);
                                            double a3 = impedances.get(index + 2);
                                            double a4 = impedances.get(index + 3);
                                            double a5 = impedances.get(index + 4);
                                            double a6 = impedances.get(index + 5);

                                            if (a1 > 10.0 && a2 > 10.0 && a3 > 10.0 && a4 > 10.0 && a5 > 10.0 && a6 > 10.0) {
                                                double s1 = (a2 + a3 + a4 + a5 - 2 * a1 - 2 * a6) / 4;
                                                double s2 = (a1 + a3 - a5) / 2;
                                                double s3 = (a1 + a5 - a3) / 2;
                                                double s4 = (a6 + a4 - a5) / 2;
                                                double s5 = (a6 + a5 - a4) / 2;

                                                impedances_.add(s1);
                                                impedances_.add(s2);
                                                impedances_.add(s3);
                                                impedances_.add(s4);
                                                impedances_.add(s5);

                                            } else {
                                                if (scaleInfo.supportPole) {
                                                    impedances_.add(a6);
                                                    impedances_.add(0.0);
                                                    impedances_.add(0.0);
                                                    impedances_.add(0.0);
                                                    impedances_.add(0.0);
                                                    break;
                                                } else {
                                                    impedances_.add(0.0);
                                                    impedances_.add(0.0);
                                                    impedances_.add(0.0);
                                                    impedances_.add(0.0);
                                                    impedances_.add(0.0);
                                                }
                                            }
                                        }

                                        measurement.impedance = impedances_.get(0);
                                        measurement.impedance2 = impedances_.get(1);
                                        measurement.impedance3 = impedances_.get(2);
                                        measurement.impedance4 = impedances_.get(3);
                                        measurement.impedance5 = impedances_.get(4);
                                        measurement.impedances = impedances_;
                                        impedances = impedances_;
                                    }
                                }
                            }
                        }

                        // Stored after every path, including those that replaced the list.
                        measurement.impedances = impedances;

                        // Acknowledged before the history event is posted with a clone of the
                        // record.
                        sendMeasureReply(packageIndex, true);

                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadHistoryData, measurement.clone());

                    continue;

                }




            }

            // A Perfect packet that yields no items is logged with its bytes in hex.
            if (decodedItems.size() == 0) {
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(parsed.b));
            }

        }
        else if (parsed.a == a_2.a_3.ICBlePacketStatusImperfect) {
            // incomplete packet: wait for the remaining data
        } else if (parsed.a == a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    /**
     * Post a measurement progress step to the upper layer.
     *
     * @param step enumerated step indicating the phase of measurement
     * @param data step-specific payload
     */
    private void uploadMeasureStep(MeasureStep step, Object data) {
        // Every measurement step, from weight-only to ICMeasureStepMeasureOver, goes out as one
        // UploadDataEx event wrapping the step and its payload.
        StepEvent stepData = new StepEvent();
        stepData.step = step;
        stepData.data = data;
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadDataEx, stepData);
    }

    /**
     * Acknowledge a received packet back to the device.
     *
     * @param index   package index to acknowledge
     * @param success whether the packet was accepted
     */
    private void sendMeasureReply(int index, boolean success) {
        // The reply carries the acknowledged index and this worker's own next index. state is 0
        // when success is true and 1 otherwise, and the user's current unit is included.
        HashMap<String, Object> req = new HashMap();
        req.put("reply_package_index", index);
        req.put("state", !success ? 1 : 0);
        req.put("package_index", packageIndex);
        req.put("unit", worker.userInfo.weightUnit.getValue());
        // Example: index 255 is stamped, the counter becomes 256 and is wrapped to 0.
        packageIndex++;
        if (packageIndex > 255) {
            packageIndex = 0;
        }
        // The map is passed to protocol.e with 176; a null or empty result sends nothing.
        List<byte[]> data = protocol.e(req, 176);
        if (data != null && data.size() > 0) {
            enqueueData(data);
        }
    }

    /**
     * Send current user settings (index, height, weight, etc.) to the scale.
     *
     * @param unit preferred weight unit for this user
     * @return the package index used for this message (for acknowledgment tracking)
     */
    private int sendUserSettings(WeightUnit unit) {
        // Unix time in seconds, narrowed to int.
        int timestamp = (int) (System.currentTimeMillis() / 1000);
        TimeZone tz = TimeZone.getDefault();
        // getRawOffset gives the zone's standard offset in milliseconds, without daylight saving.
        int offset = tz.getRawOffset();
        HashMap<String, Object> req = new HashMap();
        // The index is captured before the increment, so the caller gets the value the message
        // carries; replySettingNotSupported stores it to match the cmd 160 reply. Example: field 7
        // gives message index 7 and return value 7, and the field becomes 8.
        int result = packageIndex;
        req.put("package_index", packageIndex);
        req.put("unit", unit.getValue());
        packageIndex++;
        if (packageIndex > 255) {
            packageIndex = 0;
        }
        req.put("time", timestamp);
        req.put("utc_offset", offset);
        req.put("user_index", worker.userInfo.userIndex);
        req.put("height", worker.userInfo.height);
        req.put("weight", worker.userInfo.weight);
        // Only sex ordinal 1 is sent as 1; every other ordinal is sent as 0.
        req.put("sex", worker.userInfo.sex.ordinal() == 1 ? 1 : 0);
        req.put("age", worker.userInfo.age);
        // target_weight is filled from the user's current weight.
        req.put("target_weight", worker.userInfo.weight);
        req.put("fun_open_imp", worker.userInfo.funOpenImp ? 1 : 0);
        req.put("fun_open_banlance", worker.userInfo.funOpenBalance ? 1 : 0);
        req.put("fun_open_hr", worker.userInfo.funOpenHr ? 1 : 0);
        req.put("fun_open_gravity", worker.userInfo.funOpenGravity ? 1 : 0);
        // Passed to protocol.e with 177. The chunks are queued, so they follow any messages
        // already waiting.
        List<byte[]> data = protocol.e(req, 177);
        if (data != null && data.size() > 0) {
            enqueueData(data);
        }
        return result;
    }

    /**
     * Push the local user list to the scale.
     */
    private void sendUserList() {
        // Reads userInfoList from the base worker. Each user becomes a map with the body fields of
        // sendUserSettings, without time, offset or function switches.
        List<UserInfo> users = userInfoList;
        List<HashMap<String, Object>> usersArray = new ArrayList<>();
        Iterator<UserInfo> iterator = users.iterator();
        while (iterator.hasNext()) {
            UserInfo user = iterator.next();
            HashMap<String, Object> user_ = new HashMap();
            user_.put("user_index", user.userIndex);
            user_.put("height", user.height);
            user_.put("weight", user.weight);
            user_.put("target_weight", user.weight);
            user_.put("sex", user.sex.ordinal() == 1 ? 1 : 0);
            user_.put("age", user.age);
            usersArray.add(user_);
        }
        HashMap<String, Object> req = new HashMap();
        req.put("users", usersArray);
        // The whole list shares one package index.
        req.put("package_index", packageIndex);
        req.put("unit", worker.userInfo.weightUnit.getValue());
        packageIndex++;
        if (packageIndex > 255) {
            packageIndex = 0;
        }
        // Passed to protocol.e with 178. An empty user list still builds a request with an empty
        // users array.
        List<byte[]> data = protocol.e(req, 178);

        if (data != null && data.size() > 0) {
            enqueueData(data);
        }
    }

    /**
     * Called after a write completes: write the next queued chunk with response,
     * moving on to the next block once the current one is done.
     */
    private void sendNextPacket() {
        // With an empty queue, only the cursor and the sending flag are reset.
        if (pendingPackets.size() == 0) {
            pendingIndex = 0;
            sending = false;
            return;
        }

        // Moves past the chunk whose write just finished. Example: a three-chunk block is written
        // as 0, 1, 2. The completion after chunk 2 makes the index 3, which removes the block and
        // starts chunk 0 of the next block.
        pendingIndex = pendingIndex + 1;
        sending = false;

        List<byte[]> chunks = pendingPackets.get(0).chunks;

        if (pendingIndex >= chunks.size()) {
            pendingIndex = 0;
            pendingPackets.remove(0);

            if (pendingPackets.size() != 0) {
                chunks = pendingPackets.get(0).chunks;
            } else {
                chunks = null;
            }
        }

        // chunks is null only when the last block has finished, leaving sending false so the next
        // enqueue starts writing again.
        if (chunks != null) {
            sending = true;
            byte[] data = chunks.get(pendingIndex);
            writeData(data, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB", WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Handle disconnect initiated by the app. For broadcast-type devices,
     * this stops scanning; for connected devices, notifications are disabled first.
     */
    @Override
    public void disconnectManually() {
        // Broadcast devices are handled by flagging the disconnect, stopping the scan and
        // finishing the worker, without the base disconnect.
        if (device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            disconnected = true;
            stopScan();
            finishWorker();
        } else {
            // FFB2 and FFB3 notifications are turned off only while connected, before the base
            // class disconnects.
            if (connectState == ConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
                setNotify(false, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB3-0000-1000-8000-00805F9B34FB");
            }
            super.disconnectManually();
        }
    }

    /**
     * Cancel the handshake timeout, then run the base cleanup.
     */
    @Override
    public void unregisterEvents() {
        // Cancelling the handshake timer here keeps its callback from calling disconnect after the
        // events are unregistered.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        super.unregisterEvents();
    }

    /**
     * Initialize worker state and start connecting.
     */
    @Override
    public void onWorkerReady() {
        // Every per-connection field is reset before connect, since the callbacks below depend on
        // the objects created in this method.
        lastHistoryTime = -1;
        lastWeightReply = -1;
        ready = false;
        flagR = false;
        measuring = false;
        scaleConfigured = false;
        flagT = false;
        calibrationOffset = 0.0;
        // Write-with-response is the default until the FFB1 characteristic's properties are
        // inspected.
        useWriteResponse = true;
        // Starts true; onServicesDiscovered clears it when the Device Information service is
        // present.
        needDeviceInfo = true;
        sending = false;
        pendingPackets = new ArrayList<DataBlock>();
        pendingIndex = 0;
        packageIndex = 0;
        lastHistoryStep = -1;

        pendingCallbacks = new HashMap<>();

        // Read order is 2A23, 2A24, 2A25, 2A26, 2A28, 2A27, 2A29. onReadData stores each of these
        // except 2A26, which has no branch there, but the chain still advances past it.
        deviceInfoCharacteristics = new ArrayList<>();
        deviceInfoCharacteristics.add("00002A23-0000-1000-8000-00805F9B34FB");
        deviceInfoCharacteristics.add("00002A24-0000-1000-8000-00805F9B34FB");
        deviceInfoCharacteristics.add("00002A25-0000-1000-8000-00805F9B34FB");
        deviceInfoCharacteristics.add("00002A26-0000-1000-8000-00805F9B34FB");
        deviceInfoCharacteristics.add("00002A28-0000-1000-8000-00805F9B34FB");
        deviceInfoCharacteristics.add("00002A27-0000-1000-8000-00805F9B34FB");
        deviceInfoCharacteristics.add("00002A29-0000-1000-8000-00805F9B34FB");
        deviceInfoIndex = 0;
        scaleInfo = new ScaleInfo();

        // One protocol object per worker, obtained from ICBleProtocol.b with
        // ICBleProtocolVerWeightGeneral and used for every protocol call in this class.
        protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerWeightGeneral);

        // The handshake continues in onConnectChanged once the connection state changes.
        connect();
    }

    /**
     * Called when the BLE stack state changes; tears down the worker.
     *
     * @param state new BLE state
     */
    @Override
    public void onStateChanged(BleState state) {
        // Any adapter state change ends the worker, whatever the new state.
        finishWorker();
    }

    /**
     * Handle connection state change.
     * On connect: discover services. On disconnect: clean up.
     *
     * @param state     new connection state
     * @param exception connection exception, if any
     */
    @Override
    public void onConnectChanged(ConnectState state, Exception exception) {
        // Connected leads to service discovery. Every other state clears measuring, finishes the
        // worker and reports DisConnected.
        if (state == ConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            measuring = false;
            finishWorker();
            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Handle characteristic discovery: start reading device information,
     * or check the write property and enable notifications for the primary service.
     *
     * @param service  service UUID
     * @param entries  discovered characteristic entries
     * @param exception discovery error, if any
     */
    @Override
    public void onCharacteristicsDiscovered(String service, List<CharacteristicInfo> entries, Exception exception) {
        // A discovery error ends the connection instead of continuing the handshake.
        if (exception != null) {
            disconnect();
            return;
        }
        // For Device Information, only the first read starts here; onReadData starts each
        // following read when the previous one returns.
        if (service.equalsIgnoreCase("0000180A-0000-1000-8000-00805F9B34FB")) {
            readValue("0000180A-0000-1000-8000-00805F9B34FB", deviceInfoCharacteristics.get(deviceInfoIndex));
            deviceInfoIndex = deviceInfoIndex + 1;
        } else if (service.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            for (CharacteristicInfo entry : entries) {
                if (entry.uuid.equalsIgnoreCase("0000FFB1-0000-1000-8000-00805F9B34FB")) {
                    int value = entry.properties.intValue();
                    int flag = BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue();
                    // When this property is chosen, useWriteResponse becomes false and
                    // enqueuePacket writes every chunk at once.
                    if ((value & flag) == 1) {
                        useWriteResponse = false;
                        break;
                    }
                }
            }
            // Only FFB3 notifications are enabled here; onNotifyChanged enables FFB2 from the FFB3
            // callback.
            setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB3-0000-1000-8000-00805F9B34FB");
        }
    }

    /**
     * Handle service discovery: read device information first when the
     * device information service is present.
     *
     * @param services   list of discovered service UUIDs
     * @param exception  discovery error, if any
     */
    @Override
    public void onServicesDiscovered(List<String> services, Exception exception) {
        if (exception != null) {
            disconnect();
            return;
        }

        // List.contains matches exact strings, so only this lowercase form is found. Without it,
        // the FFB0 service is discovered directly and no device information is read.
        if (services.contains("0000180a-0000-1000-8000-00805f9b34fb")) {
            needDeviceInfo = false;
            discoverCharacteristics("0000180A-0000-1000-8000-00805F9B34FB");
        } else {
            discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
        }
    }

    /**
     * Handle a setting request. Fails before the handshake, is unsupported on
     * broadcast devices, and sends the new scale unit otherwise.
     *
     * @param eveID   pending callback id
     * @param code    setting code
     * @param value   setting value
     */
    @Override
    public void replySettingNotSupported(Integer eveID, SettingPublish.SettingCode code, Object value) {
        // Before ready, every setting fails, and broadcast devices report not supported. Otherwise
        // only the scale-unit code is handled, and any other code gets no callback here.
        if (!ready) {
            worker.sendSettingCallback(eveID, SettingCallBackCode.ICSettingCallBackCodeFailed);
        } else if (worker.device.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
            worker.sendSettingCallback(eveID, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        } else if (code == SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit) {
            WeightUnit unit = ((WeightUnit) value);
            // The user's unit is updated before sending, so the settings and later replies carry
            // the new unit.
            worker.userInfo.weightUnit = unit;
            int packageIndex = sendUserSettings(unit);
            // The callback stays pending until a cmd 160 item echoes this index.
            pendingCallbacks.put("EVE_ID:" + packageIndex, eveID);
        }
    }

    /**
     * Handle notification changes: after FFB3, arm the handshake timeout and
     * enable FFB2; after FFB2, send the user settings.
     *
     * @param service service UUID
     * @param info    affected characteristic
     * @param exception error if any
     */
    @Override
    public void onNotifyChanged(String service, CharacteristicInfo info, Exception exception) {
        if (service.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            if (info.uuid.equalsIgnoreCase("0000FFB3-0000-1000-8000-00805F9B34FB")) {

                // Armed before FFB2 and the user settings go out. If no cmd 161 item cancels it
                // first, the callback clears the field and disconnects.
                timeoutTimer = CountdownTimer.schedule(3000, new CountdownTimer.TaskCallback() {
                    @Override
                    public void run() {
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                        disconnect();
                    }
                });

                // ready is set before the scale has sent its configuration, so setting requests
                // and user-list updates are accepted from this point.
                ready = true;
                try {
                    // Blocks the callback's thread for 160 ms before enabling FFB2.
                    Thread.sleep(160);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
            } else if (info.uuid.equalsIgnoreCase("0000FFB2-0000-1000-8000-00805F9B34FB")) {
                try {
                    // Blocks for 60 ms before sending the handshake's user settings.
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The returned index is not stored in pendingCallbacks, so no setting callback is
                // tied to this message.
                sendUserSettings(worker.userInfo.weightUnit);
            }
        }
    }

    /**
     * Update local user settings, then push to device.
     *
     * @param newInfo updated user settings
     * @param oldInfo previous user settings
     */
    @Override
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
        // The base class applies the update first. The settings are then sent with the new unit,
        // whether or not the handshake has reached ready.
        super.onUserInfoUpdated(newInfo, oldInfo);
        sendUserSettings(newInfo.weightUnit);
    }

    /**
     * Push the user list to the device once the handshake has started.
     *
     * @param users new user list
     */
    @Override
    public void onUserInfoListUpdated(List<UserInfo> users) {
        // Updates before ready are dropped; the first configuration item still sends the list when
        // the scale supports user info.
        if (!ready) {
            return;
        }
        sendUserList();
    }

    /**
     * Handle value read from characteristic.
     * Updates scale information or decodes packet.
     *
     * @param data      raw data
     * @param service   service UUID
     * @param characteristic characteristic info
     * @param exception error if any
     */
    @Override
    public void onReadData(byte[] data, String service, CharacteristicInfo characteristic, Exception exception) {
        if (service.equalsIgnoreCase("0000180A-0000-1000-8000-00805F9B34FB")) {
            if (characteristic.uuid.equalsIgnoreCase("00002A23-0000-1000-8000-00805F9B34FB")) {
                // The System ID is stored as hex with spaces removed, then passed through
                // BleUtils.toMacAddress.
                String value = BleUtils.bytesToHex(data);
                value = value.replace(" ", "");
                value = BleUtils.toMacAddress(value);
                scaleInfo.systemId = value;
            } else if (characteristic.uuid.equalsIgnoreCase("00002A24-0000-1000-8000-00805F9B34FB")) {
                // Text values are built with the platform default charset.
                scaleInfo.modelNumber = new String(data);
            } else if (characteristic.uuid.equalsIgnoreCase("00002A25-0000-1000-8000-00805F9B34FB")) {
                // An empty or null serial number becomes the empty string.
                if (data == null || data.length == 0) {
                    scaleInfo.serialNumber = "";
                } else {
                    scaleInfo.serialNumber = new String(data);
                }
            } else if (characteristic.uuid.equalsIgnoreCase("00002A28-0000-1000-8000-00805F9B34FB")) {
                scaleInfo.softwareRevision = new String(data);
            } else if (characteristic.uuid.equalsIgnoreCase("00002A27-0000-1000-8000-00805F9B34FB")) {
                scaleInfo.hardwareRevision = new String(data);
            } else if (characteristic.uuid.equalsIgnoreCase("00002A29-0000-1000-8000-00805F9B34FB")) {
                scaleInfo.manufacturer = new String(data);
            }
    
            // When deviceInfoIndex reaches size, the read chain stops and the main FFB0 service
            // is discovered.
            if (deviceInfoIndex == deviceInfoCharacteristics.size()) {
                discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
            } else {
                readValue("0000180A-0000-1000-8000-00805F9B34FB", deviceInfoCharacteristics.get(deviceInfoIndex));
                deviceInfoIndex = deviceInfoIndex + 1;
            }
    
        } else if (service.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
            // The result of protocol.a is handed to decodePacket together with the characteristic
            // UUID.
            a_2 parsed = protocol.a(data);
            decodePacket(parsed, characteristic.uuid);
        }


    }

    /**
     * Handle write completion; writes the next queued chunk.
     *
     * @param service service UUID
     * @param info    characteristic info
     * @param e       exception if any
     */
    @Override
    public void onWriteData(String service, CharacteristicInfo info, Exception e) {
        // Every completion advances the write queue; the exception is not examined, so the next
        // chunk follows either way.
        sendNextPacket();
    }




}
