/*
 * Drives a Bluetooth LE scale on service FFB0, writing commands to FFB1 and reading notifications
 * from FFB2. Connection runs connect, service discovery and characteristic discovery, then sends
 * user info, time and unit. onReadData joins split frames and passes each decoded packet to
 * handlePacket, which dispatches on every item's package_type. It moves shared state (currentData,
 * measuring, measureDone, lastStableData, pendingRecord and one timer) from live weight through a
 * lock to a final stabilized result, posting each step. With a writable FFB1, commands queue and
 * send one chunk per write completion; otherwise chunks go out at once without response.
 */
package app.scale;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScale;
import static cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusError;
import static cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusImperfect;
import static cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect;
import static cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusVerifyError;
import static types.CommunicationType.ICDeviceCommunicationTypeConnect;
import static types.DeviceType.ICDeviceTypeWeightScale;
import static types.SettingCallBackCode.ICSettingCallBackCodeFailed;
import static types.SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport;
import static types.SettingCallBackCode.ICSettingCallBackCodeSuccess;
import static ble.BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyWrite;
import static request.WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithResponse;
import static request.WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse;

import ble.worker.BleWorker;

import cn.icomon.icbleprotocol.ICBleProtocol;
import cn.icomon.icbleprotocol.a_2;

import com.icomon.icbodyfatalgorithms.ICBodyFatAlgorithms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import bodyfat.AgeGroup;
import bodyfat.BodyFatInput;
import bodyfat.BodyFatResult;
import bodyfat.GenderType;
import bodyfat.PeopleType;
import util.AppContext;
import util.BitReader;
import util.BleUtils;
import util.BodyCalc;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import types.BleState;
import types.ConnectState;
import types.SettingCallBackCode;
import types.WeightUnit;
import ble.CharacteristicInfo;
import model.CenterData;
import model.MeasureData;
import setting.SettingPublish;
import upload.UploadEvents.UploadEventType;
import user.UserInfo;

public class ScaleDevice4 extends BleWorker {

  /**
   * Created in onWorkerReady before connect(). Every outgoing command is built by protocol.e,
   * incoming frames go through protocol.a and items come from protocol.c, so it must exist before
   * any callback runs.
   */
  private ICBleProtocol protocol; // 协议实例
  /**
   * Holds a 20-byte frame that starts with 0xAC and has 0xFF as its third byte. It waits here
   * until a 20-byte frame starting with 1 arrives; both are then fed to protocol.a and this field
   * is cleared.
   */
  private byte[] lastPacket; // 上一个包
  /**
   * At most one lock timer exists at a time. Every path that ends or resets a measurement cancels
   * it and sets it to null, and its own callback does the same before posting.
   */
  private CountdownTimer timeoutTask; // 超时定时器
  /**
   * The measurement being built. The weight handlers create it lazily, it is cloned for every
   * posted event, and it is set to null once a final result is posted, so the next reading starts
   * with a new object.
   */
  private MeasureData currentData; // 当前测量数据
  /**
   * Set to currentData when a weight locks and cleared on each reset. The 0xC0 and 0xC4 split
   * frames need it together with pendingRecord to compute differences against the locked weight.
   */
  private MeasureData lastStableData; // 最后一个稳定数据
  /**
   * Created when a final result is posted or the lock timer fires, and for 0xAD frames already at
   * lock. 0xC0 frames fill it and post it as unstable; 0xC4 posts it as stable and sets it back to
   * null.
   */
  private CenterData pendingRecord; // 分体秤数据
  /**
   * Keeps the Connected event to at most one per connection, raised by the first successful
   * acknowledgement of type 3.
   */
  private boolean connectedReported; // 已上报连接事件
  /**
   * True when FFB1 has the write property bit. It chooses between the acknowledged queue and
   * direct writes without response, and it decides whether acknowledgements can raise Connected.
   */
  private boolean writable; // 可写标记 -> 特征可写
  /**
   * True while a queued chunk is in flight. enqueueBlock starts sending only when this is false
   * and the queue was empty.
   */
  private boolean writing; // 写入中
  /**
   * True from the moment a weight locks until a live-weight reset or a disconnect. The lock
   * handlers check it, so each measurement is locked only once.
   */
  private boolean measuring; // 测量中
  /**
   * True once a final result has been posted. Later lock frames, 0xA9 frames and 0xcb/0xab body
   * frames are ignored until a live-weight reset clears it.
   */
  private boolean measureDone; // 测量完成
  /**
   * Prevents repeated point-info requests while 0x07 frames keep arriving before the 0x05 reply.
   */
  private boolean pointInfoSent; // 已发送 -> 小数点位
  /**
   * Starts true on each connection and is turned off by a 0x10 item. While it is off, 0xcb/0xab
   * frames only store the adc, body results come from 0x01 items, and the 0xCA/0xAA lock timer
   * lasts 8000 ms instead of 5000.
   */
  private boolean realtimeEnabled; // 实时测量
  /**
   * Decimal places for kilograms, taken from the 0x05 item. roundKg and roundTo use it, and it
   * sets kgScaleDivision to 3 when it is 1 and to 0 otherwise.
   */
  private int pointKg; // 公斤小数点位
  /**
   * Decimal places for pounds. toPounds truncates to it, and it sets lbScaleDivision in the same
   * way as pointKg does for kilograms.
   */
  private int pointLb; // 磅小数点位
  /**
   * Decimal places for the stone remainder, passed to roundTo.
   */
  private int pointSt; // 石小数点位
  /**
   * Scale of the raw 0x07 weight integer. roundKg and toPounds divide by 10 to this power, and
   * toScaledWeight multiplies by 10 to the power 3 minus it.
   */
  private int pointSrc; // 小数点位来源
  /**
   * Latest reported temperature. Stabilized results copy this value, because the lock-time clones
   * and the final posts read it rather than the live frame.
   */
  private double lastTemperature; // 最后一次温度
  /**
   * FIFO of command blocks. Only the head is sent, chunk by chunk, and it stays at the head after
   * its last chunk until an 0xCC acknowledgement removes it.
   */
  private ArrayList<DataBlock> writeQueue; // 写队列
  /**
   * Index of the head block's current chunk. It is set to -1 before writeNext, so the increment
   * there restarts at 0 for the following block.
   */
  private Integer writeIndex; // 写索引
  /**
   * The last 0x05 item. While it is null, 0x07 weight frames are skipped because the point counts
   * are not known yet.
   */
  private Map<String, Object> pointInfo; // 小数位信息

  /**
   * Appends a block and starts sending only when nothing is in flight and the queue was empty;
   * otherwise the block waits until an acknowledgement lets writeNext reach it. A null or empty
   * block is logged and dropped, since get(0) on an empty chunk list would throw.
   */
  private void enqueueBlock(DataBlock block) {
    if (block == null || block.chunks.size() == 0) {
      Logger.error(LogTag.get(), "write data is empty");
      return;
    }

    // 发送数据
    Integer oldSize = writeQueue.size();
    writeQueue.add(block);
    // Both checks are needed. A block that has sent all its chunks but still awaits its
    // acknowledgement leaves writing false and the queue non-empty, so a new block must wait
    // behind it.
    if (!writing && oldSize.equals(0)) {
      writeIndex = 0;
      DataBlock b = writeQueue.get(0);
      List<byte[]> chunks = b.chunks;

      // 直接发送
      writing = true;
      // Sends with response. Each completion reported to onWriteData calls writeNext, which sends
      // chunk 1 onward.
      byte[] data = chunks.get(writeIndex);
      writeData(data, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB",
          ICBlePWriteDataTypeWriteWithResponse);
    }
  }

  /**
   * Wraps the chunks with the setting request id, which may be null. A non-null id makes the
   * matching type 2, 3 or 4 acknowledgement answer that request through sendSettingCallback.
   */
  private void sendWriteList(List<byte[]> chunks, Integer publishId) {
    DataBlock block = new DataBlock();
    block.index = publishId;
    block.chunks = chunks;
    enqueueBlock(block);
  }

  /**
   * Truncates to the given decimals but rounds up when the scaled fraction exceeds 0.9, which
   * lifts values sitting just under a step. Example: 72.35 with 1 decimal gives 723.5, fraction
   * 0.5, so 72.3; 72.395 gives about 723.95, fraction above 0.9, so 724 and 72.4.
   */
  private double roundTo(double value, int decimals) {
    double factor = Math.pow(10, decimals);
    double tmp = value * factor;
    int tmpInt = (int) tmp;
    if (tmp - tmpInt > 0.9f) {
      tmpInt++;
    }
    return tmpInt / Math.pow(10, decimals);
  }

  // 设备类型编码
  private Integer deviceTypeCode() {
    // Code sent as device_type with every command. Fat scale and balance give 2 when
    // communicationType is connect and 0 otherwise, and the temperature fat scale gives 3 or 1.
    // Any other device type keeps 0.
    Integer deviceType = 0;
    switch (device.deviceType) {
      case ICDeviceTypeFatScale:
        if (device.communicationType == ICDeviceCommunicationTypeConnect) {
          deviceType = 2;
        } else {
          deviceType = 0;
        }
        break;
      case ICDeviceTypeFatScaleWithTemperature:
        if (device.communicationType == ICDeviceCommunicationTypeConnect) {
          deviceType = 3;
        } else {
          deviceType = 1;
        }
        break;
      case ICDeviceTypeBalance:
        if (device.communicationType == ICDeviceCommunicationTypeConnect) {
          deviceType = 2;
        } else {
          deviceType = 0;
        }
        break;
    }
    return deviceType;
  }

  /**
   * Asks for the decimal-point settings with command type 5, and the 0x05 reply fills pointInfo
   * and the point fields. In non-writable mode every chunk is written at once without response;
   * otherwise the chunks join the queue with no request id, so their acknowledgement reports
   * nothing.
   */
  private void requestPointInfo() {
    Logger.debug(LogTag.get(), "get point info");
    Map<String, Object> params = new HashMap<>();
    params.put("device_type", deviceTypeCode());

    List<byte[]> chunks = protocol.e(params, 5);
    if (!writable) {
      for (byte[] chunk : chunks) {
        writeData(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB",
            ICBlePWriteDataTypeWriteWithoutResponse);
      }
    } else {
      sendWriteList(chunks, null);
    }
  }

  /**
   * Only perfect packets are decoded: protocol.c splits packet.b into items, and each item's
   * package_type selects a branch. Several branches return instead of continuing, which drops the
   * rest of the items in the same packet. 0x07 frames that arrive without point info use continue
   * instead.
   */
  private void handlePacket(a_2 packet, String chr) {
    if (packet.a == ICBlePacketStatusError) {
      // 数据错误 -> 直接丢弃
      Logger.error(LogTag.get(), "packet data error");
    } else if (packet.a == ICBlePacketStatusPerfect) {
      // 取出数据
      List<Map<String, Object>> items = protocol.c(packet.b, 0);
      for (Map<String, Object> item : items) {
        Integer packageType = (Integer) item.get("package_type");
        Logger.debug(LogTag.get(), "decode data:%s", BleUtils.toJson(items));
        // Acknowledgements are matched to the queue head by order only. Types 2, 3 and 4 report a
        // result, where a state of 0 means failed and any other value means success.
        if (packageType.equals(0xcc)) {
          // 写入应答 -> 取出code
          Integer cmdCode = (Integer) item.get("type");
          Integer code = (Integer) item.get("state");
          // With an empty queue, as in non-writable mode, the acknowledgement falls through and
          // the loop goes on with the next item.
          if (writeQueue.size() > 0) {
            DataBlock block = writeQueue.get(0);
            if (cmdCode == 2 || cmdCode == 3 || cmdCode == 4) {
              SettingCallBackCode callbackCode = ICSettingCallBackCodeSuccess;
              if (code.equals(0)) {
                callbackCode = ICSettingCallBackCodeFailed;
              }
              // Only in writable mode does the first successful type 3 acknowledgement raise
              // Connected. Non-writable mode posts Connected right after its setup writes.
              if (cmdCode == 3 && !connectedReported && callbackCode == ICSettingCallBackCodeSuccess) {
                connectedReported = true;
                if (writable) {
                  postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
                }
              }
              if (block.index != null) {
                sendSettingCallback(block.index, callbackCode);
              }
            }
            // The head is removed whatever the acknowledged type, and the queue advances only
            // here. The -1 lets the increment in writeNext start the next block at chunk 0.
            writeIndex = -1;
            this.writeQueue.remove(0);
            writeNext();
            // Returning ends this packet, so any items after an acknowledgement are not handled.
            return;
          }
        } else if (packageType.equals(0x05)) {
          // Each point field is cast to Integer and unboxed into an int, so every key must be
          // present.
          pointInfo = item;

          pointSrc = (Integer) pointInfo.get("point_src");
          pointSt = (Integer) pointInfo.get("point_st");
          pointLb = (Integer) pointInfo.get("point_lb");
          pointKg = (Integer) pointInfo.get("point_kg");
        } else if (packageType.equals(0x07)) {
          // 还没获取到小数点位信息
          if (pointInfo == null) {
            // pointInfoSent limits this to one request per connection, however many weight frames
            // arrive first.
            if (!pointInfoSent) {
              requestPointInfo();
              pointInfoSent = true;
            }
            continue;
          }

          // These values are unboxed straight from the item, so each key must be present with the
          // matching boxed type.
          int state = (int) item.get("state");
          int weight = (int) item.get("weight");
          double temp = (double) item.get("temp");
          int hasTemp = (int) item.get("has_temperature");
          // State 1 is a live reading. An open locked measurement is first closed by posting
          // currentData as stabilized, unless the lock timer already posted a result, and then the
          // measurement state is reset.
          if (state == 1) {
            if (measuring) {
              if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
              }
              if (!measureDone) {
                currentData.isStabilized = true;
                currentData.temperature = lastTemperature;
                currentData.time = System.currentTimeMillis() / 1000;
                postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
              }
              // Set to null only when a measurement was open. Otherwise the live currentData is
              // reused, so its last weight is the baseline for the change check below.
              currentData = null;
            }
            measureDone = false;
            measuring = false;
            pendingRecord = null;
            lastStableData = null;

            if (currentData == null) {
              currentData = new MeasureData();
              currentData.bfaType = userInfo.bfaType;
            }

            // 换算公斤和磅
            double weightGramsTemp = toScaledWeight(weight);
            double kgWeight = roundKg(weight);
            double lb = toPounds(weight);
            List st = splitStones(lb);
            Integer stWeight = (Integer) st.get(0);
            double stLbWeight = (Double) st.get(1);

            boolean needPost = false;
            // A change of 0.0001 kg or less posts nothing, so repeated identical frames are
            // suppressed. Temperature counts only when has_temperature is 1.
            if (Math.abs(kgWeight - currentData.weightKg) > 0.0001f) {
              needPost = true;
            }

            if (hasTemp == 1 && Math.abs(temp - currentData.temperature) > 0.001f) {
              needPost = true;
              lastTemperature = temp;
              currentData.temperature = temp;
            }

            if (needPost) {
              currentData.weightG = (int) weightGramsTemp;
              // The division code is 3 when one decimal place is used and 0 otherwise, for both kg
              // and lb.
              currentData.kgScaleDivision = pointKg == 1 ? 3 : 0;
              currentData.lbScaleDivision = pointLb == 1 ? 3 : 0;
              currentData.precisionKg = pointKg;
              currentData.precisionStLb = pointSt;
              currentData.precisionLb = pointLb;

              currentData.weightKg = roundTo(kgWeight, pointKg);
              currentData.weightLb = roundTo(lb, pointLb);
              currentData.weightSt = stWeight;
              currentData.weightStLb = roundTo(stLbWeight, pointSt);
              currentData.time = System.currentTimeMillis() / 1000;

              currentData.isStabilized = false; // 不稳定
              postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
            }
          } else {
            // States 2 and 3 lock the weight once per measurement. The guard on measuring and
            // measureDone ignores later lock frames until a state 1 reset.
            if (state == 2 || state == 3) {
              if (!measuring && !measureDone) {
                if (currentData == null) {
                  currentData = new MeasureData();
                  currentData.bfaType = userInfo.bfaType;
                }

                // 换算公斤和磅
                double weightGramsTemp = toScaledWeight(weight);
                double kgWeight = roundKg(weight);
                double lb = toPounds(weight);
                List st = splitStones(lb);
                Integer stWeight = (Integer) st.get(0);
                double stLbWeight = (Double) st.get(1);
                // This branch runs only while measuring is false, so needPost starts true and the
                // locked reading is always posted.
                boolean needPost = !measuring;
                measuring = true;

                if (Math.abs(kgWeight - currentData.weightKg) > 0.0001f) {
                  needPost = true;
                }

                if (hasTemp == 1 && Math.abs(temp - currentData.temperature) > 0.001f) {
                  lastTemperature = temp;
                  currentData.temperature = temp;
                  needPost = true;
                }

                if (needPost) {
                  currentData.weightG = (int) weightGramsTemp;
                  currentData.kgScaleDivision = pointKg == 1 ? 3 : 0;
                  currentData.lbScaleDivision = pointLb == 1 ? 3 : 0;
                  currentData.precisionKg = pointKg;
                  currentData.precisionStLb = pointSt;
                  currentData.precisionLb = pointLb;

                  currentData.weightKg = roundTo(kgWeight, pointKg);
                  currentData.weightLb = roundTo(lb, pointLb);
                  currentData.weightSt = stWeight;
                  currentData.weightStLb = roundTo(stLbWeight, pointSt);

                  // lastStableData refers to the same object as currentData, so later changes to
                  // currentData show through it until a reset.
                  lastStableData = currentData;
                  postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
                  // The final result is a clone taken now, with BMI and the current
                  // lastTemperature. The timer posts it 5000 ms later unless impedance data or a
                  // reset finishes the measurement first and cancels the timer.
                  MeasureData md = currentData.clone();
                  md.isStabilized = true;
                  md.temperature = lastTemperature;
                  md.bmi =
                      BodyCalc.calcBmi(
                          (float) currentData.weightKg,
                          userInfo.height,
                          userInfo.bfaType.getValue(),
                          userInfo.peopleType.ordinal());
                  timeoutTask =
                      CountdownTimer.create(
                          5000,
                          new CountdownTimer.TaskCallback() {
                            @Override
                            public void run() {
                              if (timeoutTask != null) {
                                timeoutTask.cancel();
                                timeoutTask = null;
                              }
                              // Setting measureDone blocks later lock and body frames, and the new
                              // pendingRecord opens the 0xC0/0xC4 split sequence.
                              measureDone = true;
                              md.time = System.currentTimeMillis() / 1000;
                              postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, md);
                              pendingRecord = new CenterData();
                            }
                          });
                  timeoutTask.start();
                }
              }
            }
          }
        } else if (packageType.equals(0xCE) || packageType.equals(0xAE)) {
          // 0xCE and 0xAE carry weights that are already converted, so no point info is needed. An
          // open measurement is closed and the state is reset exactly as for a 0x07 state 1 frame.
          if (measuring) {
            if (timeoutTask != null) {
              timeoutTask.cancel();
              timeoutTask = null;
            }
            if (!measureDone && currentData != null) {
              currentData.isStabilized = true;
              currentData.temperature = lastTemperature;
              currentData.time = System.currentTimeMillis() / 1000;
              postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
            }
            currentData = null;
          }
          measureDone = false;
          measuring = false;
          pendingRecord = null;
          lastStableData = null;

          if (currentData == null) {
            currentData = new MeasureData();
            currentData.bfaType = userInfo.bfaType;
          }

          double weightKg = (double) item.get("weight_kg");
          double weightLb = (double) item.get("weight_lb");
          Integer weightSt = (Integer) item.get("weight_st");
          double weightStLb = (double) item.get("weight_st_lb");
          Integer precision = (Integer) item.get("precision");
          Integer weightG = (Integer) item.get("weight_g");
          Integer kgDivision = (Integer) item.get("kg_scale_division");
          Integer lbDivision = (Integer) item.get("lb_scale_division");
          Integer hasTemperature = (Integer) item.get("has_temperature");

          boolean needPost = false;

          // Only 0xCE frames can carry a temperature; 0xAE frames compare the weight alone.
          if (packageType.equals(0xCE)) {
            if (Math.abs(weightKg - currentData.weightKg) > 0.0001f) {
              needPost = true;
            }

            if (hasTemperature == 1) {
              double temperature = (double) item.get("temperature");
              if (Math.abs(temperature - currentData.temperature) > 0.001f) {
                lastTemperature = temperature;
                currentData.temperature = temperature;
                needPost = true;
              }
            }
          } else {
            if (Math.abs(weightKg - currentData.weightKg) > 0.0001f) {
              needPost = true;
            }
          }

          if (needPost) {
            currentData.weightG = weightG;
            currentData.kgScaleDivision = kgDivision;
            currentData.lbScaleDivision = lbDivision;
            // A single precision value serves kg, st:lb and lb alike.
            currentData.precisionKg = precision;
            currentData.precisionStLb = precision;
            currentData.precisionLb = precision;

            currentData.weightKg = weightKg;
            currentData.weightLb = weightLb;
            currentData.weightSt = weightSt;
            currentData.weightStLb = weightStLb;
            currentData.time = System.currentTimeMillis() / 1000;

            currentData.isStabilized = false;

            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
          }
        } else if (packageType.equals(0xA9)) {
          // Returns from the whole handler, not just this item, once the measurement is done.
          if (measureDone) return;
          if (currentData == null) {
            currentData = new MeasureData();
            currentData.bfaType = userInfo.bfaType;
          }

          double temperature = (double) item.get("temperature");
          double weightKg = (double) item.get("weight_kg");
          double weightLb = (double) item.get("weight_lb");
          Integer weightSt = (Integer) item.get("weight_st");
          double weightStLb = (double) item.get("weight_st_lb");
          Integer weightG = (Integer) item.get("weight_g");
          Integer kgDivision = (Integer) item.get("kg_scale_division");
          Integer lbDivision = (Integer) item.get("lb_scale_division");
          Integer precision = (Integer) item.get("precision");
          // The temperature is stored on every 0xA9 frame, but a post happens only when the kg
          // weight moved by more than 0.0001. This branch neither resets nor locks the
          // measurement.
          lastTemperature = temperature;
          currentData.temperature = temperature;

          if (Math.abs(weightKg - currentData.weightKg) > 0.0001f) {
            currentData.weightG = weightG;
            currentData.kgScaleDivision = kgDivision;
            currentData.lbScaleDivision = lbDivision;
            currentData.precisionKg = precision;
            currentData.precisionStLb = precision;
            currentData.precisionLb = precision;

            currentData.weightKg = weightKg;
            currentData.weightLb = weightLb;
            currentData.weightSt = weightSt;
            currentData.weightStLb = weightStLb;
            currentData.isStabilized = false;
            currentData.time = System.currentTimeMillis() / 1000;

            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
          }
        } else if (packageType.equals(0xCA) || packageType.equals(0xAA)) {
          // Returns from the whole handler, dropping the remaining items, while a measurement is
          // locked or finished.
          if (measureDone || measuring) return;

          if (currentData == null) {
            currentData = new MeasureData();
            currentData.bfaType = userInfo.bfaType;
          }
          double weightKg = (double) item.get("weight_kg");
          double weightLb = (double) item.get("weight_lb");
          Integer weightSt = (Integer) item.get("weight_st");
          double weightStLb = (double) item.get("weight_st_lb");
          Integer weightGrams = (Integer) item.get("weight_g");
          Integer kgDivision = (Integer) item.get("kg_scale_division");
          Integer lbDivision = (Integer) item.get("lb_scale_division");
          Integer precision = (Integer) item.get("precision");
          Integer hasTemperature = (Integer) item.get("has_temperature");
          // measuring is false at this point, so needPost is always true and the lock is always
          // posted.
          boolean needPost = !measuring;
          measuring = true;
          if (packageType.equals(0xCA)) {
            if (Math.abs(weightKg - currentData.weightKg) > 0.0001f) {
              needPost = true;
            }

            if (hasTemperature == 1) {
              double temperature = (double) item.get("temperature");
              if (Math.abs(temperature - currentData.temperature) > 0.001f) {
                needPost = true;
                lastTemperature = temperature;
                currentData.temperature = temperature;
              }
            }
          } else if (Math.abs(weightKg - currentData.weightKg) > 0.0001f) {
            needPost = true;
          }

          if (needPost) {
            currentData.weightG = weightGrams;
            currentData.kgScaleDivision = kgDivision;
            currentData.lbScaleDivision = lbDivision;
            currentData.precisionKg = precision;
            currentData.precisionStLb = precision;
            currentData.precisionLb = precision;

            currentData.weightKg = weightKg;
            currentData.weightLb = weightLb;
            currentData.weightSt = weightSt;
            currentData.weightStLb = weightStLb;

            lastStableData = currentData;
            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());

            MeasureData md = currentData.clone();
            md.isStabilized = true;
            md.temperature = lastTemperature;
            md.bmi =
                BodyCalc.calcBmi(
                    (float) currentData.weightKg,
                    userInfo.height,
                    userInfo.bfaType.getValue(),
                    userInfo.peopleType.ordinal());
            // With real-time body data off the timer waits 8000 ms instead of 5000. A 0x01 result
            // that arrives first cancels it.
            final int timeout = realtimeEnabled ? 5000 : 8000;
            timeoutTask =
                CountdownTimer.create(
                    timeout,
                    new CountdownTimer.TaskCallback() {
                      @Override
                      public void run() {
                        if (timeoutTask != null) {
                          timeoutTask.cancel();
                          timeoutTask = null;
                        }
                        measureDone = true;
                        md.time = System.currentTimeMillis() / 1000;
                        postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, md);
                        pendingRecord = new CenterData();
                      }
                    });
            timeoutTask.start();
          }
        } else if (packageType.equals(0xC0)) {
          // Split frames are used only after a result has created pendingRecord and while the
          // locked weight is still held; otherwise they are ignored.
          if (pendingRecord != null && lastStableData != null) {
            double weightKgL = (double) item.get("weight_kg_l");
            double weightLbL = (double) item.get("weight_lb_l");
            int weightStLb = (int) item.get("weight_st_l");
            double weightStLbLb = (double) item.get("weight_st_lb_l");

            double weightKgR = (double) item.get("weight_kg_r");
            double weightLbR = (double) item.get("weight_lb_r");
            int weightStLbR = (int) item.get("weight_st_r");
            double weightStLbRLb = (double) item.get("weight_st_lb_r");

            int precision = (int) item.get("precision");
            int weightPercentL = (int) item.get("weight_percent_l");
            int weightPercentR = (int) item.get("weight_percent_r");
            Integer weightGramsL = (Integer) item.get("weight_g_l");
            Integer weightGramsR = (Integer) item.get("weight_g_r");
            Integer kgDivision = (Integer) item.get("kg_scale_division");
            Integer lbDivision = (Integer) item.get("lb_scale_division");

            // Posts only when the _l kg value moved by 0.001 or more from the value last stored in
            // the record.
            if (!(Math.abs(weightKgL - pendingRecord.weightKgL) < 0.001)) {
              // Example: a locked 72.4 kg and a weight_kg_l of 30.1 give a weightKgDiff of about
              // 42.3.
              double changeKg = lastStableData.weightKg - weightKgL;
              pendingRecord.stable = false;
              pendingRecord.weightGL = weightGramsL;
              pendingRecord.weightGR = weightGramsR;
              pendingRecord.mode = 3;
              pendingRecord.lbScaleDivision = lastStableData.lbScaleDivision;
              pendingRecord.time = System.currentTimeMillis() / 1000;
              pendingRecord.percentL = weightPercentL;
              pendingRecord.percentR = weightPercentR;
              pendingRecord.weightKgL = weightKgL;
              pendingRecord.weightKgDiff = changeKg;
              // centerKg is weightKgL in pounds at the lock's lbPrecision, and lbDiff is the locked
              // weightLb minus centerKg. Both go through splitStones, so a negative difference
              // gives negative stones and a negative remainder.
              double centerKg = BleUtils.kgToLb(weightKgL, lastStableData.precisionLb);
              double diffKg = lastStableData.weightLb - centerKg;

              List t = splitStones(diffKg);
              Integer diffStones = (Integer) t.get(0);
              double diffStoneRemainder = (Double) t.get(1);

              t = splitStones(centerKg);
              Integer centerStones = (Integer) t.get(0);
              double centerStoneRemainder = (Double) t.get(1);

              pendingRecord.centerKg = centerKg;
              pendingRecord.lbDiff = diffKg;
              pendingRecord.centerStones = centerStones;
              pendingRecord.diffStones = diffStones;
              pendingRecord.centerRemainder = centerStoneRemainder;
              pendingRecord.diffRemainder = diffStoneRemainder;
              pendingRecord.precision = precision;
              pendingRecord.precisionLb = lastStableData.precisionLb;
              pendingRecord.precisionStLb = lastStableData.precisionStLb;
              postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, pendingRecord.clone());
            }
          }
        } else if (packageType.equals(0xC4)) {
          // 0xC4 posts the record as stable without any change check and then clears
          // pendingRecord. Later split frames are ignored until a new result creates another
          // record.
          if (pendingRecord != null && lastStableData != null) {
            double weightKgL = (double) item.get("weight_kg_l");
            double weightLbL = (double) item.get("weight_lb_l");
            int weightStLb = (int) item.get("weight_st_l");
            double weightStLbLb = (double) item.get("weight_st_lb_l");
            double weightKgR = (double) item.get("weight_kg_r");
            double weightLbR = (double) item.get("weight_lb_r");
            int weightStLbR = (int) item.get("weight_st_r");
            double weightStLbRLb = (double) item.get("weight_st_lb_r");
            int precision = (int) item.get("precision");

            int weightPercentL = (int) item.get("weight_percent_l");
            int weightPercentR = (int) item.get("weight_percent_r");
            Integer weightGramsL = (Integer) item.get("weight_g_l");
            Integer weightGramsR = (Integer) item.get("weight_g_r");

            Integer kgDivision = (Integer) item.get("kg_scale_division");
            Integer lbDivision = (Integer) item.get("lb_scale_division");

            double changeKg = lastStableData.weightKg - weightKgL;
            pendingRecord.stable = true;
            pendingRecord.weightGL = weightGramsL;
            pendingRecord.weightGR = weightGramsR;
            pendingRecord.mode = 3;
            pendingRecord.lbScaleDivision = lastStableData.lbScaleDivision;
            pendingRecord.time = System.currentTimeMillis() / 1000;
            pendingRecord.percentL = weightPercentL;
            pendingRecord.percentR = weightPercentR;
            pendingRecord.weightKgL = weightKgL;
            pendingRecord.weightKgDiff = changeKg;
            // Same pound and stone derivation as for 0xC0 frames. Example for splitStones: an
            // lbDiff of 93.1 gives 6 stones and about 9.1 left over.
            double centerKg = BleUtils.kgToLb(weightKgL, lastStableData.precisionLb);

            double diffKg = lastStableData.weightLb - centerKg;
            List t = splitStones(diffKg);
            Integer diffStones = (Integer) t.get(0);
            double diffStoneRemainder = (Double) t.get(1);

            t = splitStones(centerKg);
            Integer centerStones = (Integer) t.get(0);
            double centerStoneRemainder = (Double) t.get(1);

            pendingRecord.centerKg = centerKg;
            pendingRecord.lbDiff = diffKg;
            pendingRecord.centerStones = centerStones;
            pendingRecord.diffStones = diffStones;
            pendingRecord.centerRemainder = centerStoneRemainder;
            pendingRecord.diffRemainder = diffStoneRemainder;
            pendingRecord.precision = precision;
            pendingRecord.precisionLb = lastStableData.precisionLb;
            pendingRecord.precisionStLb = lastStableData.precisionStLb;
            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, pendingRecord.clone());

            pendingRecord = null;
          }
        } else if (packageType.equals(0xAD)) {
          // 体重信息
          int weightState = (int) item.get("state");
          int unit = (int) item.get("unit");
          double weightKg = (double) item.get("weight_kg");
          double weightLb = (double) item.get("weight_lb");
          int weightSt = (int) item.get("weight_st");
          double weightStLb = (double) item.get("weight_st_lb");
          Integer weightG = (Integer) item.get("weight_g");
          Integer kgDivision = (Integer) item.get("kg_scale_division");
          Integer lbDivision = (Integer) item.get("lb_scale_division");
          WeightUnit weightUnit = WeightUnit.fromValue(unit);
          int weightKgPrecision = (int) item.get("precision_kg");
          int weightlbPrecision = (int) item.get("precision_lb");
          if (weightState == 0) {
            // Closes an open measurement as the other live branches do, but keeps currentData, so
            // its previous weight stays the baseline for the change check.
            if (measuring) {
              if (timeoutTask != null) {
                timeoutTask.cancel();
                timeoutTask = null;
              }
              if (!measureDone) {
                currentData.isStabilized = true;
                currentData.temperature = lastTemperature;
                currentData.time = System.currentTimeMillis() / 1000;
                postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
              }
            }
            measureDone = false;
            measuring = false;
            pendingRecord = null;
            lastStableData = null;

            if (currentData == null) {
              currentData = new MeasureData();
              currentData.bfaType = userInfo.bfaType;
            }

            // A unit changed on the scale is copied into userInfo and reported as a map with the
            // unit and type 1. Live and locked frames both do this.
            if (weightUnit != userInfo.weightUnit) {
              userInfo.weightUnit = weightUnit;
              Map<String, Object> params = new HashMap<>();
              params.put("unit", unit);
              params.put("type", 1);
              postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, params);
            }

            boolean needPost = false;

            if (Math.abs(weightKg - currentData.weightKg) > 0.0001f) {
              needPost = true;
            }

            if (needPost) {
              currentData.weightG = weightG;
              currentData.kgScaleDivision = kgDivision;
              currentData.lbScaleDivision = lbDivision;

              currentData.precisionKg = weightKgPrecision;
              currentData.precisionStLb = weightlbPrecision;
              currentData.precisionLb = weightlbPrecision;

              currentData.weightKg = weightKg;
              currentData.weightLb = weightLb;
              currentData.weightSt = weightSt;
              currentData.weightStLb = weightStLb;
              currentData.time = System.currentTimeMillis() / 1000;

              currentData.isStabilized = false;

              postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
            }
          } else {
            if (weightUnit != userInfo.weightUnit) {
              userInfo.weightUnit = weightUnit;
              Map<String, Object> params = new HashMap<>();
              params.put("unit", unit);
              params.put("type", 1);
              postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, params);
            }
            // Returns from the whole handler once the weight is locked, so later items in the
            // packet are skipped.
            if (measuring) return;

            if (currentData == null) {
              currentData = new MeasureData();
              currentData.bfaType = userInfo.bfaType;
            }

            // Created before the lock is posted, so split frames can be used as soon as
            // lastStableData is set.
            pendingRecord = new CenterData();

            // measuring is false at this point, so the lock always posts.
            boolean needPost = !measuring;
            measuring = true;
            if (Math.abs(weightKg - currentData.weightKg) > 0.0001f) {
              needPost = true;
            }

            if (needPost) {
              currentData.precisionKg = weightKgPrecision;

              currentData.precisionStLb = weightlbPrecision;
              currentData.precisionLb = weightlbPrecision;

              currentData.weightKg = weightKg;
              currentData.weightLb = weightLb;
              currentData.weightSt = weightSt;
              currentData.weightStLb = weightStLb;
              lastStableData = currentData;
              // For ICDeviceTypeWeightScale the lock itself is the final result. It is posted
              // stabilized, measureDone is set and currentData is dropped.
              if (device.deviceType == ICDeviceTypeWeightScale) {
                currentData.isStabilized = true;
                postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
                pendingRecord = new CenterData();
                measureDone = true;
                currentData = null;
              } else {
                // Other device types post the lock and arm a 5000 ms timer for the stabilized
                // clone. Its time is taken now, at lock, and the timer does not create
                // pendingRecord because it already exists.
                postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
                MeasureData md = currentData.clone();
                md.isStabilized = true;
                md.temperature = lastTemperature;
                md.bmi =
                    BodyCalc.calcBmi(
                        (float) currentData.weightKg,
                        userInfo.height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                md.time = System.currentTimeMillis() / 1000;
                timeoutTask =
                    CountdownTimer.create(
                        5000,
                        new CountdownTimer.TaskCallback() {
                          @Override
                          public void run() {
                            if (timeoutTask != null) {
                              timeoutTask.cancel();
                              timeoutTask = null;
                            }
                            measureDone = true;
                            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, md);
                          }
                        });
                timeoutTask.start();
              }
            }
          }
        } else if (packageType.equals(0xcb) || packageType.equals(0xab)) {
          // Body frames are used only until the measurement is done. Types 253 and 40961 carry a
          // state and an adc in their data map, and type 254 uses a fixed adc of 520.
          if (!measureDone) {
            Integer dataType = (Integer) item.get("type");
            Map data = (Map) item.get("data");
            if (dataType == 253 || dataType == 40961) {
              // Without a current measurement the frame is dropped.
              if (currentData != null) {
                // State 1 carries the adc; state 2 ends the measurement without body composition.
                Integer code = (Integer) data.get("state");
                if (code == 1) {
                  double adc = (double) data.get("adc");
                  Integer sex = userInfo.sex.ordinal();
                  Integer height = userInfo.height;
                  Integer age = userInfo.age;
                  float weight = (float) currentData.weightKg;
                  // With real-time data on, a positive adc finishes the measurement here and
                  // cancels the lock timer, so the weight-only clone is never posted.
                  if (realtimeEnabled) {
                    currentData.bmi =
                        BodyCalc.calcBmi(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                    if (adc > 0) {
                      if (timeoutTask != null) {
                        timeoutTask.cancel();
                        timeoutTask = null;
                      }
                      currentData.isStabilized = true;
                      currentData.temperature = lastTemperature;
                      currentData.time = System.currentTimeMillis() / 1000;
                      currentData.adc = adc;
                      // Below 300 the whole result comes from ICBodyFatAlgorithms.a, with the
                      // default bfaType and a normal people type. From 300 upward each metric
                      // comes from BodyCalc with the user's bfaType and people type.
                      if (adc < 300) {
                        currentData.bfaType = BleUtils.getDefaultBfaType();
                        BodyFatInput input = new BodyFatInput();
                        input.weight = weight;
                        input.height = userInfo.height;
                        input.gender = GenderType.from(userInfo.sex.ordinal());
                        input.age = userInfo.age;
                        input.adc0 = currentData.adc;
                        input.ageGroup = AgeGroup.fromValue(currentData.bfaType.getValue());
                        input.peopleType = PeopleType.ICPeopleTypeNormal;
                        BodyFatResult result = ICBodyFatAlgorithms.a(input);
                        currentData.bmi = result.bmi;
                        currentData.bodyFatPercent = result.bodyFatPercent;
                        currentData.subcutaneousFatPercent = result.subcutaneousFatPercent;
                        currentData.visceralFat = result.visceralFat;
                        currentData.musclePercent = result.musclePercent;
                        currentData.bmr = result.bmr;
                        currentData.boneMass = result.boneMass;
                        currentData.moisturePercent = result.moisturePercent;
                        currentData.physicalAge = result.physicalAge;
                        currentData.proteinPercent = result.proteinPercent;
                        currentData.bodyScore = result.bodyScore;
                        currentData.level = result.level;
                      } else {
                        currentData.bmi =
                            BodyCalc.calcBmi(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                        currentData.bodyFatPercent =
                            BodyCalc.calcBodyFatPercent(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                        currentData.subcutaneousFatPercent =
                            BodyCalc.calcSubcutaneousFatPercent(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                        currentData.visceralFat =
                            BodyCalc.calcVisceralFat(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                        currentData.musclePercent =
                            BodyCalc.calcMusclePercent(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                        currentData.bmr =
                            BodyCalc.calcBmr(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                        currentData.boneMass =
                            BodyCalc.calcBoneMass(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                        currentData.moisturePercent =
                            BodyCalc.calcMoisturePercent(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                        currentData.physicalAge =
                            BodyCalc.calcPhysicalAge(
                                    adc,
                                    0,
                                    sex,
                                    age,
                                    weight,
                                    height,
                                    userInfo.bfaType.getValue(),
                                    userInfo.peopleType.ordinal())
                                .intValue();
                        currentData.proteinPercent =
                            BodyCalc.calcProteinPercent(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                        currentData.bodyScore =
                            BodyCalc.bodyScore(
                                adc,
                                0,
                                sex,
                                age,
                                weight,
                                height,
                                userInfo.bfaType.getValue(),
                                userInfo.peopleType.ordinal());
                      }
                      // measureDone blocks further body and lock frames. currentData is dropped so
                      // the next live frame starts a new object, and pendingRecord opens the split
                      // sequence.
                      measureDone = true;
                      postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
                      currentData = null;

                      pendingRecord = new CenterData();
                    } else {
                      // An adc of 0 or less only logs; the lock timer keeps running and later
                      // posts the weight-only result.
                      Logger.debug(LogTag.get(), "imp...");
                    }
                  } else {
                    // With real-time data off the adc is only stored here, and a 0x01 item
                    // supplies the body values later.
                    currentData.adc = adc;
                  }
                } else if (code == 2 && !measureDone) {
                  // 测量完成
                  if (timeoutTask != null) {
                    timeoutTask.cancel();
                    timeoutTask = null;
                  }

                  // Finishes with weight, temperature and BMI only, and it cancels the lock timer
                  // first so the timer cannot post a second result.
                  Integer height = userInfo.height;
                  float weight = (float) currentData.weightKg;
                  currentData.isStabilized = true;
                  currentData.temperature = lastTemperature;
                  currentData.time = System.currentTimeMillis() / 1000;
                  currentData.bmi =
                      BodyCalc.calcBmi(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                  postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
                  measureDone = true;
                  currentData = null;

                  pendingRecord = new CenterData();
                }
              }
            } else if (dataType == 254) {
              // The condition holds only when AppContext's enabled flag is set, realtimeEnabled is
              // true and currentData exists.
              if ((realtimeEnabled || currentData == null)
                  && AppContext.getInstance().enabled
                  && realtimeEnabled
                  && currentData != null) {
                Integer sex = userInfo.sex.ordinal();
                Integer height = userInfo.height;
                Integer age = userInfo.age;
                double weight = (float) currentData.weightKg;
                currentData.bmi =
                    BodyCalc.calcBmi(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                if (timeoutTask != null) {
                  timeoutTask.cancel();
                  timeoutTask = null;
                }
                currentData.isStabilized = true;
                currentData.temperature = lastTemperature;
                currentData.time = System.currentTimeMillis() / 1000;
                // 固定阻抗值
                double adc = 520;
                currentData.adc = adc;
                currentData.bmi =
                    BodyCalc.calcBmi(weight, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                // Every BodyCalc metric here combines the fixed adc with the user's sex, age,
                // height, bfaType and people type, and with currentData's weight narrowed to
                // float.
                currentData.bodyFatPercent =
                    BodyCalc.calcBodyFatPercent(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                currentData.subcutaneousFatPercent =
                    BodyCalc.calcSubcutaneousFatPercent(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                currentData.visceralFat =
                    BodyCalc.calcVisceralFat(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                currentData.musclePercent =
                    BodyCalc.calcMusclePercent(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                currentData.bmr =
                    BodyCalc.calcBmr(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                currentData.boneMass =
                    BodyCalc.calcBoneMass(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                currentData.moisturePercent =
                    BodyCalc.calcMoisturePercent(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                currentData.physicalAge =
                    BodyCalc.calcPhysicalAge(
                            adc,
                            0,
                            sex,
                            age,
                            weight,
                            height,
                            userInfo.bfaType.getValue(),
                            userInfo.peopleType.ordinal())
                        .intValue();
                currentData.proteinPercent =
                    BodyCalc.calcProteinPercent(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                currentData.bodyScore =
                    BodyCalc.bodyScore(
                        adc,
                        0,
                        sex,
                        age,
                        weight,
                        height,
                        userInfo.bfaType.getValue(),
                        userInfo.peopleType.ordinal());
                measureDone = true;
                postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
                currentData = null;

                pendingRecord = new CenterData();
              }
            }
          }
        } else if (packageType.equals(0x10)) {
          // Switches body results to 0x01 items for the rest of the connection; onWorkerReady
          // turns it back on.
          realtimeEnabled = false;
        } else if (packageType.equals(0x01)) {
          // Accepted only while real-time data is off and a measurement exists. It cancels the
          // lock timer and posts the final result with the body values taken from the item.
          if (!realtimeEnabled && currentData != null) {
            double adc = (double) item.get("adc");
            currentData.isStabilized = true;
            currentData.temperature = lastTemperature;
            currentData.adc = adc;

            // Each value is unboxed from the item through a cast, so every key must be present
            // with the matching boxed type.
            currentData.bmi = (double) item.get("bmi");
            currentData.bodyFatPercent = (double) item.get("fatRate");
            currentData.subcutaneousFatPercent = (double) item.get("subcutaneousFat");
            currentData.visceralFat = (double) item.get("visceralFat");
            currentData.musclePercent = (double) item.get("muscle");
            // bmr arrives as a double and is truncated to an int, while physicalAge arrives as an
            // int.
            currentData.bmr = (int) ((double) item.get("bmr"));
            currentData.boneMass = (double) item.get("boneMass");
            currentData.moisturePercent = (double) item.get("moisture");
            currentData.physicalAge = (int) item.get("physicalAge");
            currentData.proteinPercent = (double) item.get("proteinRate");
            if (timeoutTask != null) {
              timeoutTask.cancel();
              timeoutTask = null;
            }
            measureDone = true;
            // dataType 1 is set only on results built from 0x01 items.
            currentData.dataType = 1;
            // bodyScore is not in the item, so it is computed here from the adc truncated to int
            // and the user data.
            currentData.bodyScore =
                BodyCalc.bodyScore(
                    (int) currentData.adc,
                    0,
                    userInfo.sex.ordinal(),
                    userInfo.age,
                    currentData.weightKg,
                    userInfo.height,
                    userInfo.bfaType.getValue(),
                    userInfo.peopleType.ordinal());

            currentData.time = System.currentTimeMillis() / 1000;
            postWorkerEvent(UploadEventType.ICWUploadEventTypeUploadData, currentData.clone());
            currentData = null;

            pendingRecord = new CenterData();
          }
        }
      }
      // An empty decode is logged with the raw bytes in hex.
      if (items.size() == 0) {
        Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
      }
    } else if (packet.a == ICBlePacketStatusImperfect) {
      // 数据不完整 -> 后续包的一部分
    } else if (packet.a == ICBlePacketStatusVerifyError) {
      Logger.error(LogTag.get(), "verify data error");
    }
  }

  /**
   * Scales the raw weight by 10 to the power 3 minus pointSrc. With pointSrc 2, raw 7225 gives
   * 72250; with pointSrc 3 the value is unchanged.
   */
  private int toScaledWeight(int weight) {
    return (int) (weight * Math.pow(10, ((3 - pointSrc))));
  }

  /**
   * Rounds half up at pointKg decimals by checking the first digit beyond them. Example: raw 7225
   * with pointSrc 2 and pointKg 1 gives 72.25, then 722.5; the next digit is 5, so 723.5 is
   * truncated to 723 and the result is 72.3.
   */
  private double roundKg(Integer weight) {
    double kg = weight / Math.pow(10, pointSrc);
    kg = kg * Math.pow(10, pointKg);
    int l2 = (int) kg;
    double l3 = kg - l2;
    l2 = (int) (l3 * 10);
    // 四舍五入
    if (l2 >= 5) {
      kg = kg + 1;
    }
    return (int) kg / Math.pow(10, pointKg);
  }

  private double toPounds(Integer weight) {
    // Done in double, so no fraction of a pound is lost before pointLb applies. Example: weight 7235
    // with pointSrc 2 gives 159502810 / 10000 = 15950.281, then 159.50281.
    double lb = 22046.0 * weight / 10000 / Math.pow(10, pointSrc);
    // Truncates instead of rounding: 159.50281 with pointLb 1 becomes 1595, divided by 10 gives
    // 159.5.
    return (int) (lb * Math.pow(10, pointLb)) / Math.pow(10, pointLb);
  }

  /**
   * Splits pounds into whole stones of 14 lb and the rest. The list holds an Integer and then a
   * Double, which callers cast. Example: 159.5 gives 11 and 5.5, and -20 gives -1 and -6 because
   * the cast truncates toward zero.
   */
  private List splitStones(double lb) {
    int stones = (int) (lb / 14.0);
    List st = new ArrayList();
    st.add(stones);
    st.add(lb - stones * 14);
    return st;
  }

  /**
   * Sends the epoch time in seconds as an int with command type 3. In writable mode its
   * acknowledgement raises the Connected event.
   */
  private void sendTimeSync() {
    Map<String, Object> params = new HashMap<>();
    params.put("device_type", deviceTypeCode());
    params.put("time", (int) (System.currentTimeMillis() / 1000));

    List<byte[]> chunks = protocol.e(params, 3);
    if (!writable) {
      for (byte[] chunk : chunks) {
        writeData(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB",
            ICBlePWriteDataTypeWriteWithoutResponse);
      }
    } else {
      sendWriteList(chunks, null);
    }
  }

  /**
   * Sends the unit value with command type 4. When writable, publishId travels on the queued
   * block, so the type 4 acknowledgement answers the setting request.
   */
  private void sendWeightUnit(WeightUnit unit, Integer publishId) {
    Logger.debug(LogTag.get(), "update weight unit:%s", unit);
    Map<String, Object> params = new HashMap<>();
    params.put("device_type", deviceTypeCode());
    params.put("unit", unit.getValue());
    List<byte[]> chunks = protocol.e(params, 4);
    if (!writable) {
      for (byte[] chunk : chunks) {
        writeData(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB",
            ICBlePWriteDataTypeWriteWithoutResponse);
      }
    } else {
      sendWriteList(chunks, publishId);
    }
  }

  /**
   * Sends sex as the enum ordinal together with age, height and user index.
   */
  private void sendUserInfo() {
    Map<String, Object> params = new HashMap<>();
    params.put("device_type", deviceTypeCode());
    params.put("sex", userInfo.sex.ordinal());
    params.put("age", userInfo.age);
    params.put("height", userInfo.height);
    params.put("user_index", userInfo.userIndex);

    // Type 2 here, like 3 for time sync and 4 for the unit, matches the acknowledgement types that
    // handlePacket reports as setting callbacks when the block carries a request's id (only a unit
    // setting does). Point info uses 5, which gets no callback.
    List<byte[]> chunks = protocol.e(params, 2);
    if (!writable) {
      for (byte[] chunk : chunks) {
        writeData(chunk, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB",
            ICBlePWriteDataTypeWriteWithoutResponse);
      }
    } else {
      sendWriteList(chunks, null);
    }
  }

  /**
   * Called after every write completion and after an acknowledgement removes the head. It moves to
   * the next chunk of the head block, and past the last chunk it resets the index and sends
   * nothing, so the block waits for its acknowledgement. Example: a two-chunk block sends chunk 0
   * from enqueueBlock, chunk 1 on the first completion, and nothing on the second.
   */
  private void writeNext() {
    List<byte[]> chunks = null;
    int size = writeQueue.size();
    // An empty queue only clears the sending state.
    if (size == 0) {
      writeIndex = 0;
      writing = false;
      return;
    }
    writeIndex++;
    // Cleared first and set again only when another chunk goes out.
    writing = false;
    chunks = writeQueue.get(0).chunks;
    if (writeIndex >= chunks.size()) {
      writeIndex = 0;
      chunks = null;
    }

    if (chunks != null) {
      // 直接发送
      writing = true;
      byte[] data = chunks.get(writeIndex);
      writeData(data, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB1-0000-1000-8000-00805F9B34FB",
          ICBlePWriteDataTypeWriteWithResponse);
    }
  }

  @Override
  public void unregisterEvents() {
    // Cancels the lock timer so it cannot post a result after the events are unregistered.
    if (timeoutTask != null) {
      timeoutTask.cancel();
      timeoutTask = null;
    }

    super.unregisterEvents();
  }

  @Override
  public void onWorkerReady() {
    // Per-connection state is reset before connecting: real-time body data is on, the write queue
    // is empty, and neither Connected nor a point-info request has been sent yet.
    pointInfoSent = false;
    measureDone = false;
    writable = false;
    writing = false;
    lastTemperature = 0;
    writeQueue = new ArrayList<>();
    writeIndex = 0;
    connectedReported = false;
    measuring = false;
    realtimeEnabled = true;
    protocol = ICBleProtocol.b(ICBleProtocolVerScale);
    // Connecting leads to onConnectChanged and then to service and characteristic discovery.
    connect();
  }

  @Override
  public void onStateChanged(BleState state) {
    // Any BleState change ends the worker, whatever the new state.
    finishWorker();
  }

  @Override
  public void onConnectChanged(ConnectState state, Exception error) {
    // A connection starts service discovery. Any other state cancels the lock timer, clears
    // measuring, ends the worker and posts Disconnected.
    if (state == ConnectState.ICDeviceConnectStateConnected) {
      discoverServices();
    } else {
      if (timeoutTask != null) {
        timeoutTask.cancel();
        timeoutTask = null;
      }
      measuring = false;
      finishWorker();
      postWorkerEvent(UploadEventType.ICWUploadEventTypeDisConnected, null);
    }
  }

  @Override
  public void onCharacteristicsDiscovered(
      String uuid, List<CharacteristicInfo> characteristics, Exception error) {
    // Only the FFB0 service is used; characteristics reported for any other service cause a
    // disconnect.
    if (uuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
      for (CharacteristicInfo info : characteristics) {
        if (info.uuid.equalsIgnoreCase("0000FFB1-0000-1000-8000-00805F9B34FB")) {
          // writable depends only on FFB1 having the write property bit.
          if ((info.properties & ICBleCharacteristicPropertyWrite.getValue()) > 0) {
            writable = true;
          }
        }
      }

      // Notifications on FFB2 are enabled before any command, and the thread sleeps 100 ms before
      // the first write. An interrupt is printed and setup continues.
      setNotify(true, "0000FFB0-0000-1000-8000-00805F9B34FB", "0000FFB2-0000-1000-8000-00805F9B34FB");
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      // In writable mode the three setup commands queue in order, and their acknowledgements drive
      // the Connected event. Otherwise each command is written twice without response and
      // Connected is posted at once, since no acknowledgement raises it in that mode.
      if (writable) {
        sendUserInfo();
        sendTimeSync();
        sendWeightUnit(userInfo.weightUnit, null);
      } else {
        sendUserInfo();
        sendUserInfo();
        sendTimeSync();
        sendTimeSync();
        sendWeightUnit(userInfo.weightUnit, null);
        sendWeightUnit(userInfo.weightUnit, null);
        postWorkerEvent(UploadEventType.ICWUploadEventTypeConnected, null);
      }
    } else {
      disconnect();
    }
  }

  @Override
  public void onServicesDiscovered(List<String> uuids, Exception error) {
    // Discovers the characteristics of FFB0 whatever services or error are reported.
    discoverCharacteristics("0000FFB0-0000-1000-8000-00805F9B34FB");
  }

  @Override
  public void replySettingNotSupported(
      Integer publishId, SettingPublish.SettingCode code, Object data) {
    // Only the scale unit setting is applied: it is stored in userInfo and sent with the request
    // id. Every other setting is answered as not supported.
    if (code == SettingPublish.SettingCode.ICSettingPublishCodeSetScaleUnit) {
      WeightUnit unit = (WeightUnit) data;
      userInfo.weightUnit = unit;
      sendWeightUnit(unit, publishId);
    } else {
      sendSettingCallback(publishId, ICSettingCallBackCodeFunctionIsNotSupport);
    }
  }

  @Override
  public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {
    // User info is always sent again, even when only the unit changed.
    sendUserInfo();
    // The unit is written only when it changed.
    if (newInfo.weightUnit != oldInfo.weightUnit) {
      sendWeightUnit(newInfo.weightUnit, null);
    }
  }

  @Override
  public void onReadData(
      byte[] data, String uuid, CharacteristicInfo info, Exception error) {
    // Joins split frames. A 20-byte frame whose first byte is 0xAC and third byte is 0xFF is held,
    // and the next 20-byte frame starting with 1 is fed to protocol.a right after it; only the
    // result of that second call is handled.
    if (uuid.equalsIgnoreCase("0000FFB0-0000-1000-8000-00805F9B34FB")) {
      if (data.length == 20) {
        BitReader packet = BitReader.wrap(data);
        int header = packet.readUInt8();
        if (header == 0xAC) {
          packet.skip(1);
          int footer = packet.readUInt8();
          if (footer == 0xFF) {
            // A held frame is not handled on its own; returning here waits for the frame that
            // follows.
            lastPacket = data;
            return;
          }
        } else if (header == 1) {
          if (lastPacket != null && lastPacket.length > 0) {
            // 与上一个包拼接后解析
            protocol.a(lastPacket);
            a_2 p = protocol.a(data);
            lastPacket = null;
            handlePacket(p, info.uuid);
            return;
          }
        }
      }

      // Every other frame goes through protocol.a on its own. This includes a 0xAC frame without
      // 0xFF and a frame starting with 1 when nothing is held.
      a_2 p = protocol.a(data);
      handlePacket(p, info.uuid);
    }
  }

  @Override
  public void onWriteData(String serviceUUID, CharacteristicInfo characteristicInfo, Exception error) {
    // Each completed write advances the queue whatever the error. When the queue is empty,
    // writeNext only resets its index and flag.
    writeNext();
  }

}
