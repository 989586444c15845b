/*
 * Turns a scale's scan packets into measurement upload events. Each scanned packet's 8 measurement
 * bytes go to the protocol object, and handlePacket then dispatches every decoded segment by its
 * package_type. Weight segments update one shared MeasureData and post it while readings change. A
 * session ends through the countdown commit, commitStable, the 0xfb and 0xfe paths, the adc path
 * or state 2; each posts a stabilized record, sets sessionDone and prepares a CenterData for any
 * left/right readings that follow. Flags and records persist between packets and the timer
 * callback, and onWorkerReady must run first because it builds the protocol object and resets that
 * state.
 */
package app.scale;

import cn.icomon.icbleprotocol.ICBleProtocol;
import cn.icomon.icbleprotocol.a_2;
import model.CenterData;
import model.MeasureData;
import ble.Packet;
import types.BleState;
import upload.UploadEvents;
import util.BleUtils;
import util.BodyCalc;
import util.CountdownTimer;
import util.LogTag;
import util.Logger;
import ble.worker.BleWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ScaleDevice3 extends BleWorker {
    private boolean ready;
    /**
     * Set by the first in-progress reading (0xCA/0xAA) of a session. Commits leave it set; only a
     * new-session segment (0xCE/0xAE) or onWorkerReady clears it. While it is set, each further
     * in-progress reading restarts the commit countdown.
     */
    private boolean busy;
    private boolean active;
    /**
     * True from onWorkerReady until a 0x10 segment clears it, and nothing in this class sets it
     * true again. While true, body metrics are computed here from the adc value. Once false, the
     * scale's own 0xfe and 0xfb segments are accepted and state 1 segments only record adc.
     */
    private boolean suspended;
    private boolean paused;
    /**
     * Set by every path that posts a stabilized record, and cleared only by 0xCE/0xAE and
     * onWorkerReady. While set, scheduleDelayedCommit and commitStable do nothing, and 0xA9 and
     * 0xCB/0xAB segments are skipped.
     */
    private boolean sessionDone;
    private boolean inFrame;

    /**
     * Latest temperature from a 0xA9 segment, or from a 0xCE/0xCA segment whose has_temperature is
     * 1. It is written into every stabilized record, so a commit reports the last temperature seen
     * even when currentWeight's own value is older.
     */
    private double lastTemperature;
    /**
     * Holds at most one pending countdown, because every path cancels it before creating a new one
     * or finishing a session.
     */
    private CountdownTimer timer;
    private ICBleProtocol protocol;
    /**
     * Record of the session in progress. Commit paths set it to null, except the countdown
     * callback, which leaves it in place. Weight branches recreate it on demand with the user's
     * bfaType.
     */
    private MeasureData currentWeight;
    /**
     * Points at the same object as currentWeight once an in-progress reading changes it. It keeps
     * that object after commits null currentWeight, which gives the left/right branches the
     * committed total in kg and lb. A new-session segment clears it.
     */
    private MeasureData stableWeight;
    /**
     * Non-null only between a commit, which creates a fresh CenterData, and either a 0xA4/0xC4
     * segment or a new-session segment, both of which clear it. The left/right branches fill and
     * post it only while it and stableWeight are both set.
     */
    private CenterData pendingMeasure;
    private ArrayList<DataBlock> listeners;
    private Integer mode2;

    @Override
    public void disconnectManually() {
        this.disconnected = true;   // 标记已断开连接
        this.stopScan();  // 停止设备的扫描
        this.finishWorker();    // 结束设备操作
    }

    // 扫描到的设备：从广播数据中取出 8 字节测量数据并解析
    @Override
    public void onScanDevice(Packet bleData) {
        // Advertising data must hold at least 20 bytes, because bytes 12 through 19 are copied. A
        // shorter array makes System.arraycopy throw IndexOutOfBoundsException. A null array ends
        // the packet here without effect.
        if(bleData.data != null) {
            byte[] wd = new byte[8];
            System.arraycopy(bleData.data, 12, wd, 0, 8);
            a_2 scaleData = this.protocol.a(wd);

            this.handlePacket(scaleData, "BM02");
        }
    }

    /**
     * Decodes a packet only when its status equals ICBlePacketStatusPerfect and logs the error
     * statuses. Each decoded segment is a map keyed by field name. Its package_type picks one
     * branch, and that branch reads its values by cast and unboxing, so the keys it uses must be
     * present with those types. Segments run in list order and share the instance state, so an
     * earlier segment in the same packet can commit a session that a later segment then sees.
     */
    private void handlePacket(a_2 packet, String mac) {
        a_2.a_3 status = packet.a;
        if(status == a_2.a_3.ICBlePacketStatusPerfect) {    // 数据完整
            // The list can be empty; that case is reported after the loop, with the raw bytes in
            // hex.
            List<Map<String, Object>> data = this.protocol.c(packet.b, 0);
            for (Map<String, Object> seg : data) {
                Integer packageType = (Integer) seg.get("package_type");
                Logger.info(LogTag.get(), "decode data:%s", BleUtils.toJson(data));

                // 0xCE carries an optional temperature and 0xAE does not; apart from that, both
                // open a session the same way.
                if (packageType == 0xCE || packageType == 0xAE) {  // 开始新的测量：先结束上一次未完成的测量并重置状态
                    // A session that had in-progress readings but no commit yet is flushed as a
                    // stabilized record here, so its last reading reaches the upload queue before
                    // the state is reset. When sessionDone is already true, nothing is posted,
                    // because that session's result was sent by its commit.
                    if (this.busy) {
                        this.cancelTimer();
                        if(!this.sessionDone && this.currentWeight != null) {
                            this.currentWeight.isStabilized = true;
                            this.currentWeight.temperature = this.lastTemperature;
                            this.currentWeight.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                        }
                        // Cleared whether or not the flush posted, so the new session below always
                        // starts from a fresh MeasureData.
                        this.currentWeight = null;
                    }
                    this.sessionDone = false;
                    this.busy = false;
                    this.pendingMeasure = null;
                    this.stableWeight = null;

                    // currentWeight is only cleared above when busy was set. If the previous
                    // session never reached an in-progress reading, the existing record is reused,
                    // keeping its last weight and temperature as the comparison base.
                    if (this.currentWeight == null) {
                        currentWeight = new MeasureData();
                        currentWeight.bfaType = userInfo.bfaType;
                    }

                    double weight_kg = (Double) seg.get("weight_kg");
                    double weight_lb = (Double) seg.get("weight_lb");
                    Integer weight_st = (Integer) seg.get("weight_st");
                    double weight_st_lb = (Double) seg.get("weight_st_lb");
                    Integer precision = (Integer) seg.get("precision");
                    Integer weight_g = (Integer) seg.get("weight_g");
                    Integer kg_scale_division = (Integer) seg.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) seg.get("lb_scale_division");
                    Integer has_temperature = (Integer) seg.get("has_temperature");

                    // A change counts only above 1e-4 kg. For example, 70.00 then 70.05 kg gives
                    // 0.05 and posts, while 70.00 then 70.00004 kg gives 0.00004 and posts
                    // nothing.
                    boolean needUpdateData = false;
                    if(packageType == 0xCE) {
                        needUpdateData = Math.abs(weight_kg - this.currentWeight.weightKg) > 1e-4f;
                        if(has_temperature == 1) {
                            double temperature = (Double) seg.get("temperature");
                            // Temperature needs to move by more than 0.001 to count as a change,
                            // e.g. 36.50 to 36.52 differs by 0.02. When it changes, both
                            // lastTemperature and the record are updated, so later commits report
                            // it.
                            if(Math.abs(temperature - this.currentWeight.temperature) > 0.001f){
                                needUpdateData = true;
                                lastTemperature = temperature;
                                this.currentWeight.temperature = temperature;
                            }
                        }
                    }else{
                        needUpdateData = Math.abs(weight_kg - this.currentWeight.weightKg) > 1e-4f;
                    }
                    // The same precision value is stored for grams, pounds and kilograms. The
                    // record is posted as not stabilized, because this only opens the session.
                    if (needUpdateData) {
                        this.currentWeight.weightG = weight_g;
                        this.currentWeight.kgScaleDivision = kg_scale_division;
                        this.currentWeight.lbScaleDivision = lb_scale_division;
                        this.currentWeight.precisionG = precision;
                        this.currentWeight.precisionLb = precision;
                        this.currentWeight.precisionKg = precision;
                        this.currentWeight.weightKg = weight_kg;
                        this.currentWeight.weightLb = weight_lb;
                        this.currentWeight.weightSt = weight_st;
                        this.currentWeight.weightStLb = weight_st_lb;
                        this.currentWeight.isStabilized = false;
                        // Times are whole seconds from integer division, e.g. 12,345 ms gives 12
                        // s.
                        this.currentWeight.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentWeight.clone());
                    }
                } else if (packageType == 0xA9) {   // 温度与体重
                    // Once the session is committed, this leaves the segment loop, so no later
                    // segments of the packet are handled.
                    if (this.sessionDone) {
                        break;
                    }
                    double temperature = (Double) seg.get("temperature");
                    double weight_kg = (Double) seg.get("weight_kg");
                    double weight_lb = (Double) seg.get("weight_lb");
                    Integer weight_st = (Integer) seg.get("weight_st");
                    double weight_st_lb = (Double) seg.get("weight_st_lb");
                    Integer weight_g = (Integer) seg.get("weight_g");
                    Integer kg_scale_division = (Integer) seg.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) seg.get("lb_scale_division");
                    Integer precision = (Integer) seg.get("precision");

                    if (this.currentWeight == null) {
                        currentWeight = new MeasureData();
                        currentWeight.bfaType = userInfo.bfaType;
                    }
                    // Temperature is stored on every 0xA9 segment, but a post happens only when
                    // the weight changed. A temperature-only change therefore reaches the upload
                    // queue with the next posted reading or the commit.
                    this.lastTemperature = temperature;
                    this.currentWeight.temperature = temperature;
                    if (Math.abs(weight_kg - this.currentWeight.weightKg) > 1e-4f) {
                        this.currentWeight.weightG = weight_g;
                        this.currentWeight.kgScaleDivision = kg_scale_division;
                        this.currentWeight.lbScaleDivision = lb_scale_division;
                        this.currentWeight.precisionG = precision;
                        this.currentWeight.precisionLb = precision;
                        this.currentWeight.precisionKg = precision;
                        this.currentWeight.weightKg = weight_kg;
                        this.currentWeight.weightLb = weight_lb;
                        this.currentWeight.weightSt = weight_st;
                        this.currentWeight.weightStLb = weight_st_lb;
                        this.currentWeight.isStabilized = false;
                        this.currentWeight.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                    }
                } else if (packageType == 0xCA || packageType == 0xAA) { // 过程中体重：0xCA 0xAA，更新体重并延时提交
                    if(this.busy){
                        // Later readings of a session restart the countdown, so the commit fires
                        // once the readings stop arriving; a changed value is applied below. Once
                        // the session is done, the rest of the packet is dropped.
                        if (!this.scheduleDelayedCommit()) {
                            break;
                        }
                    }

                    // Created here too, because an in-progress reading can arrive without a
                    // preceding 0xCE/0xAE segment, or after a commit nulled the record.
                    if (this.currentWeight == null) {
                        currentWeight = new MeasureData();
                        currentWeight.bfaType = userInfo.bfaType;
                    }
                    double weight_kg = (Double) seg.get("weight_kg");
                    double weight_lb = (Double) seg.get("weight_lb");
                    Integer weight_st = (Integer) seg.get("weight_st");
                    double weight_st_lb = (Double) seg.get("weight_st_lb");
                    Integer precision = (Integer) seg.get("precision");
                    Integer weight_g = (Integer) seg.get("weight_g");
                    Integer kg_scale_division = (Integer) seg.get("kg_scale_division");
                    Integer lb_scale_division = (Integer) seg.get("lb_scale_division");
                    Integer has_temperature = (Integer) seg.get("has_temperature");

                    // The first reading of a session is always posted; a later one only when its
                    // weight or temperature changed.
                    boolean isFirstPacket = !this.busy;
                    this.busy = true;

                    boolean needUpdateData = isFirstPacket;
                    // Only 0xCA can carry a temperature; 0xAA is compared on weight alone.
                    if(packageType == 0xCA) {
                        if(Math.abs(weight_kg - this.currentWeight.weightKg) > 1e-4f){
                            needUpdateData = true;
                        }
                        if(has_temperature == 1) {
                            double temperature = (Double) seg.get("temperature");
                            if(Math.abs(temperature - this.currentWeight.temperature) > 0.001f){
                                needUpdateData = true;
                                lastTemperature = temperature;
                                this.currentWeight.temperature = temperature;
                            }
                        }
                    }else if (Math.abs(weight_kg - this.currentWeight.weightKg) > 1e-4f) {
                        needUpdateData = true;
                    }

                    if (needUpdateData) {
                        this.currentWeight.weightG = weight_g;
                        this.currentWeight.kgScaleDivision = kg_scale_division;
                        this.currentWeight.lbScaleDivision = lb_scale_division;
                        this.currentWeight.precisionG = precision;
                        this.currentWeight.precisionLb = precision;
                        this.currentWeight.precisionKg = precision;
                        this.currentWeight.weightKg = weight_kg;
                        this.currentWeight.weightLb = weight_lb;
                        this.currentWeight.weightSt = weight_st;
                        this.currentWeight.weightStLb = weight_st_lb;

                        // This is a reference to the same object, not a separate record, so later
                        // changes to currentWeight also show in stableWeight until a commit
                        // replaces currentWeight with null.
                        this.stableWeight = currentWeight;
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, currentWeight.clone());
                        // Restarting the countdown after the fields are written makes its snapshot
                        // hold the new reading. It replaces the countdown started above, whose
                        // snapshot held the previous values.
                        this.scheduleDelayedCommit();
                    }
                } else if (packageType == 0xA0) {
                    // The first left/right segment after in-progress readings commits the open
                    // session at once instead of waiting for the countdown. Because commitStable
                    // creates pendingMeasure, the same segment then falls through into the
                    // left/right update below.
                    if (this.stableWeight != null && !this.sessionDone && this.busy) {
                        this.commitStable();
                    }

                    // The right side in kg is the committed total minus the left. For example, a
                    // stable 70.0 kg with a left reading of 34.6 kg gives 35.4 kg on the right.
                    if (this.pendingMeasure != null && this.stableWeight != null) {
                        double weight_kg_l = (Double) seg.get("weight_kg_l");
                        double weight_lb_l = (Double) seg.get("weight_lb_l");
                        int weight_st_l = (Integer) seg.get("weight_st_l");
                        double weight_st_lb_l = (Double) seg.get("weight_st_lb_l");

                        double weight_kg_r = (Double) seg.get("weight_kg_r");
                        double weight_lb_r = (Double) seg.get("weight_lb_r");
                        int weight_st_r = (Integer) seg.get("weight_st_r");
                        double weight_st_lb_r = (Double) seg.get("weight_st_lb_r");

                        int precision = (Integer) seg.get("precision");
                        int percent_l = (Integer) seg.get("weight_percent_l");
                        int percent_r = (Integer) seg.get("weight_percent_r");

                        Integer weight_g_l = (Integer) seg.get("weight_g_l");
                        Integer weight_g_r = (Integer) seg.get("weight_g_r");
                        Integer kg_scale_division = (Integer) seg.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) seg.get("lb_scale_division");

                        // A left reading within 0.001 kg of the last one leaves the segment loop
                        // without posting.
                        if (Math.abs(weight_kg_l - this.pendingMeasure.weightKgL) < 0.001) {
                            break;
                        }
                        double diff = this.stableWeight.weightKg - weight_kg_l;
                        this.pendingMeasure.stable = false;
                        this.pendingMeasure.weightGL = weight_g_l;
                        this.pendingMeasure.weightGR = weight_g_r;
                        // 0xA0 and 0xA4 store mode 0, while 0xC0 and 0xC4 store mode 3; the
                        // segment shape is otherwise the same.
                        this.pendingMeasure.mode = 0;
                        this.pendingMeasure.lbScaleDivision = stableWeight.lbScaleDivision;
                        this.pendingMeasure.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                        this.pendingMeasure.percentL = percent_l;
                        this.pendingMeasure.percentR = percent_r;

                        this.pendingMeasure.weightKgL = weight_kg_l;
                        this.pendingMeasure.weightKgR = diff;
                        // The right side in pounds is the stable total minus the left: 154.4 - 76.3 = 78.1 lb.
                        double lb_l = BleUtils.kgToLb(weight_kg_l, this.stableWeight.precisionKg);
                        double lb_r = this.stableWeight.weightLb - lb_l;
                        // Each call returns [whole stones, remaining pounds], read back here as
                        // index 0 and index 1.
                        List pack2 = toStonePounds(lb_r);
                        double st_lb_r = (Double) pack2.get(1);
                        Integer st_r = (Integer) pack2.get(0);
                        List pack = toStonePounds(lb_l);
                        double st_lb_l = (Double) pack.get(1);
                        Integer st_l = (Integer) pack.get(0);

                        this.pendingMeasure.weightLbL = lb_l;
                        this.pendingMeasure.weightLbR = lb_r;
                        this.pendingMeasure.stL = st_l;
                        this.pendingMeasure.stR = st_r;
                        this.pendingMeasure.stLbL = st_lb_l;
                        this.pendingMeasure.stLbR = st_lb_r;

                        this.pendingMeasure.precision = precision;
                        // kg and lb precision come from the committed weight rather than from the
                        // segment, so the left/right values share the units and precision of the
                        // total they are derived from.
                        this.pendingMeasure.precisionKg = this.stableWeight.precisionKg;
                        this.pendingMeasure.precisionLb = this.stableWeight.precisionLb;
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pendingMeasure.clone());
                    }
                } else if (packageType == 0xC0) {
                    if (this.stableWeight != null && !this.sessionDone && this.busy) {
                        this.commitStable();
                    }

                    // Same handling as 0xA0, with mode 3 and the results posted as not stable.
                    if (this.pendingMeasure != null && this.stableWeight != null) {
                        double weight_kg_l = (Double) seg.get("weight_kg_l");
                        double weight_lb_l = (Double) seg.get("weight_lb_l");
                        int weight_st_l = (Integer) seg.get("weight_st_l");
                        double weight_st_lb_l = (Double) seg.get("weight_st_lb_l");

                        double weight_kg_r = (Double) seg.get("weight_kg_r");
                        double weight_lb_r = (Double) seg.get("weight_lb_r");
                        int weight_st_r = (Integer) seg.get("weight_st_r");
                        double weight_st_lb_r = (Double) seg.get("weight_st_lb_r");

                        int precision = (Integer) seg.get("precision");
                        int percent_l = (Integer) seg.get("weight_percent_l");
                        int percent_r = (Integer) seg.get("weight_percent_r");

                        Integer weight_g_l = (Integer) seg.get("weight_g_l");
                        Integer weight_g_r = (Integer) seg.get("weight_g_r");
                        Integer kg_scale_division = (Integer) seg.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) seg.get("lb_scale_division");

                        double left = Math.abs(weight_kg_l - this.pendingMeasure.weightKgL);
                        // A left reading within 0.001 kg of the last one skips only this segment,
                        // and the loop goes on to the next one.
                        if (left < 0.001) {
                            continue;
                        }
                        this.pendingMeasure.stable = false;
                        double diff = this.stableWeight.weightKg - weight_kg_l;
                        this.pendingMeasure.weightGL = weight_g_l;
                        this.pendingMeasure.weightGR = weight_g_r;
                        this.pendingMeasure.mode = 3;
                        this.pendingMeasure.lbScaleDivision = stableWeight.lbScaleDivision;
                        this.pendingMeasure.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                        this.pendingMeasure.percentL = percent_l;
                        this.pendingMeasure.percentR = percent_r;
                        this.pendingMeasure.weightKgL = weight_kg_l;
                        this.pendingMeasure.weightKgR = diff;
                        double lb_l = BleUtils.kgToLb(weight_kg_l, this.stableWeight.precisionKg);
                        double lb_r = this.stableWeight.weightLb - lb_l;

                        List pack2 = toStonePounds(lb_r);
                        double st_lb_r = (Double) pack2.get(1);
                        Integer st_r = (Integer) pack2.get(0);

                        List pack = toStonePounds(lb_l);
                        double st_lb_l = (Double) pack.get(1);
                        Integer st_l = (Integer) pack.get(0);

                        this.pendingMeasure.weightLbL = lb_l;
                        this.pendingMeasure.weightLbR = lb_r;
                        this.pendingMeasure.stL = st_l;
                        this.pendingMeasure.stR = st_r;
                        this.pendingMeasure.stLbL = st_lb_l;
                        this.pendingMeasure.stLbR = st_lb_r;

                        this.pendingMeasure.precision = precision;
                        this.pendingMeasure.precisionKg = this.stableWeight.precisionKg;
                        this.pendingMeasure.precisionLb = this.stableWeight.precisionLb;
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pendingMeasure.clone());
                    }
                } else if (packageType == 0xA4) {
                    if (this.stableWeight != null && !this.sessionDone && this.busy) {
                        this.commitStable();
                    }

                    // The final left/right reading: it has no unchanged-value check, so it is
                    // posted even when equal to the last one, and it is marked stable.
                    if (this.pendingMeasure != null && this.stableWeight != null) {
                        double weight_kg_l = (Double) seg.get("weight_kg_l");
                        double weight_lb_l = (Double) seg.get("weight_lb_l");
                        int weight_st_l = (Integer) seg.get("weight_st_l");
                        double weight_st_lb_l = (Double) seg.get("weight_st_lb_l");

                        double weight_kg_r = (Double) seg.get("weight_kg_r");
                        double weight_lb_r = (Double) seg.get("weight_lb_r");
                        int weight_st_r = (Integer) seg.get("weight_st_r");
                        double weight_st_lb_r = (Double) seg.get("weight_st_lb_r");

                        int precision = (Integer) seg.get("precision");
                        int percent_l = (Integer) seg.get("weight_percent_l");
                        int percent_r = (Integer) seg.get("weight_percent_r");

                        Integer weight_g_l = (Integer) seg.get("weight_g_l");
                        Integer weight_g_r = (Integer) seg.get("weight_g_r");
                        Integer kg_scale_division = (Integer) seg.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) seg.get("lb_scale_division");

                        double diff = stableWeight.weightKg - weight_kg_l;
                        this.pendingMeasure.stable = true;
                        this.pendingMeasure.weightGL = weight_g_l;
                        this.pendingMeasure.weightGR = weight_g_r;
                        this.pendingMeasure.mode = 0;
                        this.pendingMeasure.lbScaleDivision = stableWeight.lbScaleDivision;
                        this.pendingMeasure.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                        this.pendingMeasure.percentL = percent_l;
                        this.pendingMeasure.percentR = percent_r;
                        this.pendingMeasure.weightKgL = weight_kg_l;
                        this.pendingMeasure.weightKgR = diff;
                        double lb_l = BleUtils.kgToLb(weight_kg_l, this.stableWeight.precisionKg);
                        double lb_r = this.stableWeight.weightLb - lb_l;

                        List pack2 = toStonePounds(lb_r);
                        double st_lb_r = (Double) pack2.get(1);
                        Integer st_r = (Integer) pack2.get(0);

                        List pack = toStonePounds(lb_l);
                        double st_lb_l = (Double) pack.get(1);
                        Integer st_l = (Integer) pack.get(0);

                        this.pendingMeasure.weightLbL = lb_l;
                        this.pendingMeasure.weightLbR = lb_r;
                        this.pendingMeasure.stL = st_l;
                        this.pendingMeasure.stR = st_r;
                        this.pendingMeasure.stLbL = st_lb_l;
                        this.pendingMeasure.stLbR = st_lb_r;

                        this.pendingMeasure.precision = precision;
                        this.pendingMeasure.precisionKg = this.stableWeight.precisionKg;
                        this.pendingMeasure.precisionLb = this.stableWeight.precisionLb;

                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pendingMeasure.clone());
                        // Cleared after posting, so further left/right segments are ignored until
                        // another commit creates a CenterData, and that needs a new session first,
                        // because sessionDone stays set.
                        this.pendingMeasure = null;
                    }
                } else if (packageType == 0xC4) {
                    if (this.stableWeight != null && !this.sessionDone && this.busy) {
                        this.commitStable();
                    }

                    if (this.pendingMeasure != null && this.stableWeight != null) {
                        double weight_kg_l = (Double) seg.get("weight_kg_l");
                        double weight_lb_l = (Double) seg.get("weight_lb_l");
                        int weight_st_l = (Integer) seg.get("weight_st_l");
                        double weight_st_lb_l = (Double) seg.get("weight_st_lb_l");

                        double weight_kg_r = (Double) seg.get("weight_kg_r");
                        double weight_lb_r = (Double) seg.get("weight_lb_r");
                        int weight_st_r = (Integer) seg.get("weight_st_r");
                        double weight_st_lb_r = (Double) seg.get("weight_st_lb_r");

                        int precision = (Integer) seg.get("precision");
                        int percent_l = (Integer) seg.get("weight_percent_l");
                        int percent_r = (Integer) seg.get("weight_percent_r");

                        Integer weight_g_l = (Integer) seg.get("weight_g_l");
                        Integer weight_g_r = (Integer) seg.get("weight_g_r");
                        Integer kg_scale_division = (Integer) seg.get("kg_scale_division");
                        Integer lb_scale_division = (Integer) seg.get("lb_scale_division");

                        double diff = this.stableWeight.weightKg - weight_kg_l;
                        this.pendingMeasure.stable = true;
                        this.pendingMeasure.weightGL = weight_g_l;
                        this.pendingMeasure.weightGR = weight_g_r;
                        this.pendingMeasure.mode = 3;
                        this.pendingMeasure.lbScaleDivision = stableWeight.lbScaleDivision;
                        this.pendingMeasure.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                        this.pendingMeasure.percentL = percent_l;
                        this.pendingMeasure.percentR = percent_r;

                        this.pendingMeasure.weightKgL = weight_kg_l;
                        this.pendingMeasure.weightKgR = diff;
                        double lb_l = BleUtils.kgToLb(weight_kg_l, this.stableWeight.precisionKg);
                        double lb_r = this.stableWeight.weightLb - lb_l;
                        List pack2 = toStonePounds(lb_r);
                        double st_lb_r = (Double) pack2.get(1);
                        Integer st_r = (Integer) pack2.get(0);

                        List pack = toStonePounds(lb_l);
                        double st_lb_l = (Double) pack.get(1);
                        Integer st_l = (Integer) pack.get(0);

                        this.pendingMeasure.weightLbL = lb_l;
                        this.pendingMeasure.weightLbR = lb_r;
                        this.pendingMeasure.stL = st_l;
                        this.pendingMeasure.stR = st_r;
                        this.pendingMeasure.stLbL = st_lb_l;
                        this.pendingMeasure.stLbR = st_lb_r;

                        this.pendingMeasure.precision = precision;
                        this.pendingMeasure.precisionKg = this.stableWeight.precisionKg;
                        this.pendingMeasure.precisionLb = this.stableWeight.precisionLb;
                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, pendingMeasure.clone());
                        // As with 0xA4, clearing it ends left/right reporting for this session.
                        this.pendingMeasure = null;
                    }
                } else if (packageType == 0xCB || packageType == 0xAB) {
                    // Body composition for an already committed session is ignored segment by
                    // segment.
                    if(this.sessionDone){
                        continue;
                    }

                    Integer type = (Integer) seg.get("type");
                    Map extras = (Map) seg.get("data");
                    // Types 253 and 0xa001 carry an adc/state body handled below the block. Every
                    // other type is handled inside the block and always reaches the continue at
                    // its end, including unmatched types, which do nothing.
                    if (type != 253 && type != 0xa001) {
                        if (type == 0xfe) {
                            // Accepted only after a 0x10 segment has cleared suspended. Each
                            // segment sets one metric chosen by configtype, so a full result
                            // arrives over several segments, and the one with state 1 commits the
                            // accumulated record.
                            if (!this.suspended && this.currentWeight != null) {
                                Integer configtype = (Integer) extras.get("type");
                                Integer state = (Integer) extras.get("state");

                                this.currentWeight.isStabilized = true;
                                this.currentWeight.temperature = this.lastTemperature;

                                // configtype 0 and values above 10 set no metric, but a state of 1
                                // still commits the record.
                                if (configtype == 0) {
                                } else if (configtype == 1) {
                                    Double bmi = (Double) extras.get("bmi");
                                    this.currentWeight.bmi = bmi;
                                } else if (configtype == 2) {
                                    Double fatRate = (Double) extras.get("fatRate");
                                    this.currentWeight.bodyFatPercent = fatRate;
                                } else if (configtype == 3) {
                                    double subcutaneousFat = (Double) extras.get("subcutaneousFat");
                                    this.currentWeight.subcutaneousFatPercent = subcutaneousFat;
                                } else if (configtype == 4) {
                                    Integer visceralFat = (Integer) extras.get("visceralFat");
                                    this.currentWeight.visceralFat = visceralFat;
                                } else if (configtype == 5) {
                                    Double muscle = (Double) extras.get("muscle");
                                    this.currentWeight.musclePercent = muscle;
                                } else if (configtype == 6) {
                                    Integer bmr = (Integer) extras.get("bmr");
                                    this.currentWeight.bmr = bmr;
                                } else if (configtype == 7) {
                                    Double boneMass = (Double) extras.get("boneMass");
                                    this.currentWeight.boneMass = boneMass;
                                } else if (configtype == 8) {
                                    Double moisture = (Double) extras.get("moisture");
                                    this.currentWeight.moisturePercent = moisture;
                                } else if (configtype == 9) {
                                    Integer physicalAge = (Integer) extras.get("physicalAge");
                                    this.currentWeight.physicalAge = physicalAge;
                                } else if (configtype == 10) {
                                    double proteinRate = (Double) extras.get("proteinRate");
                                    this.currentWeight.proteinPercent = proteinRate;
                                }
                                // State 1 ends the session: the countdown is dropped so it cannot
                                // post a second record, and a fresh CenterData prepares for
                                // left/right readings.
                                if (state == 1) {
                                    if (this.timer != null) {
                                        this.timer.cancel();
                                        this.timer = null;
                                    }
                                    sessionDone = true;
                                    this.currentWeight.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                                    postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                                    this.currentWeight = null;
                                    this.pendingMeasure = new CenterData();
                                }
                            }
                        } else if (type == 0xfb && !this.sessionDone && !this.suspended && this.currentWeight != null) {
                            if (this.timer != null) {
                                this.timer.cancel();
                                this.timer = null;
                            }
                            Integer height = this.userInfo.height;
                            double weight_kg = this.currentWeight.weightKg;

                            this.currentWeight.isStabilized = true;
                            this.currentWeight.temperature = this.lastTemperature;
                            this.currentWeight.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);

                            postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());

                            this.sessionDone = true;
                            this.currentWeight = null;
                            this.pendingMeasure = new CenterData();
                        }

                        continue;
                    }
                    // The adc and state segments need an open record, because they write into
                    // currentWeight.
                    if(this.currentWeight == null) {
                        continue;
                    }
                    Integer state = (Integer) extras.get("state");
                    // State 1 carries the impedance reading in adc. While suspended is true,
                    // metrics are computed here; otherwise only adc is kept and the scale's 0xfe
                    // segments supply the metrics.
                    if (state == 1) {
                        double adc = (Double) extras.get("adc");
                        int sex = userInfo.sex.ordinal();
                        Integer height = userInfo.height;
                        Integer age = userInfo.age;
                        float weight_kg = (float) this.currentWeight.weightKg;

                        if (this.suspended) {
                            this.currentWeight.bmi = BodyCalc.calcBmi(weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                            // Only a positive adc produces body metrics and ends the session. An
                            // adc of zero or below only logs, and leaves the session and its
                            // countdown running.
                            if (adc > 0) {
                                this.cancelTimer();
                                this.currentWeight.isStabilized = true;
                                this.currentWeight.temperature = this.lastTemperature;
                                this.currentWeight.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                                this.currentWeight.adc = adc;
                                this.currentWeight.bmi = BodyCalc.calcBmi(weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                // Every metric uses the same inputs: adc, sex ordinal, age, the
                                // weight narrowed to float, height, bfaType value and peopleType
                                // ordinal. They change together when any of those inputs changes.
                                this.currentWeight.bodyFatPercent = BodyCalc.calcBodyFatPercent(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                this.currentWeight.subcutaneousFatPercent = BodyCalc.calcSubcutaneousFatPercent(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                this.currentWeight.visceralFat = BodyCalc.calcVisceralFat(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                this.currentWeight.musclePercent = BodyCalc.calcMusclePercent(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                this.currentWeight.bmr = BodyCalc.calcBmr(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                this.currentWeight.boneMass = BodyCalc.calcBoneMass(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                this.currentWeight.moisturePercent = BodyCalc.calcMoisturePercent(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                // The physical age result is truncated to a whole number of years.
                                this.currentWeight.physicalAge = BodyCalc.calcPhysicalAge(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal()).intValue();
                                this.currentWeight.proteinPercent = BodyCalc.calcProteinPercent(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                this.currentWeight.skeletalMusclePercent = BodyCalc.calcSkeletalMusclePercent(adc, 0.0, sex, age, weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
                                this.sessionDone = true;
                                this.postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                                this.currentWeight = null;
                                this.pendingMeasure = new CenterData();

                            } else {
                                Logger.info(LogTag.get(), "imp...");
                            }
                        } else {
                            this.currentWeight.adc = adc;
                        }
                    } else if (state == 2 && !this.sessionDone){
                        this.cancelTimer();
                        Integer height = this.userInfo.height;
                        float weight_kg = (float)this.currentWeight.weightKg;
                        this.currentWeight.isStabilized = true;
                        this.currentWeight.temperature = this.lastTemperature;
                        this.currentWeight.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
                        this.currentWeight.bmi = BodyCalc.calcBmi(weight_kg, height, userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());

                        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, this.currentWeight.clone());
                        this.sessionDone = true;
                        this.currentWeight = null;
                        this.pendingMeasure = new CenterData();

                    }
                } else if (packageType == 0x10) {
                    // Switches to the scale's own metrics (0xfe, 0xfb): later state 1 segments
                    // only store adc.
                    this.suspended = false;
                }
            }
            // Checked after the loop, so a packet whose segment list is empty shows up once as an
            // error, with its raw bytes in hex.
            if (data.size() == 0) {
                Logger.error(LogTag.get(), "decode failed:%s", BleUtils.bytesToHex(packet.b));
            }
        } else if (status == a_2.a_3.ICBlePacketStatusImperfect){
            // do nothing
        } else if (status == a_2.a_3.ICBlePacketStatusError) {
            Logger.error(LogTag.get(), "packet data error");
        } else if (status == a_2.a_3.ICBlePacketStatusVerifyError) {
            Logger.error(LogTag.get(), "verify data error");
        }
    }

    // 磅数拆成 [英石, 剩余磅]
    private List toStonePounds(double pounds) {
        // The cast truncates toward zero. For example, 154.4 lb gives 154.4 / 14 = 11.03, so 11
        // stones, and 154.4 - 154 leaves 0.4 lb, subject to floating-point rounding. A negative
        // input such as -3 lb gives 0 stones and -3 lb.
        int stones = (int)(pounds / 14.0);
        List weight = new ArrayList();
        weight.add(stones);
        double remainder = pounds - (double)(stones * 14);
        weight.add(remainder);

        return weight;
    }

    /**
     * Freezes a stabilized copy of the current reading and schedules it to be posted when the
     * countdown created with 5000 runs out. Each call replaces any earlier countdown, so only the
     * snapshot from the last call is posted. Returns false, without touching the timer, once the
     * session is done; the 0xCA/0xAA branch uses that to stop handling the packet.
     */
    public boolean scheduleDelayedCommit() {
        if (this.sessionDone) {
            return false;
        }

        this.cancelTimer();
        // Every caller reaches this while sessionDone is false, and in that state currentWeight
        // has been set, because each path that nulls it also sets sessionDone, except the
        // new-session branch, which recreates it at once.
        final MeasureData snapshot = this.currentWeight.clone();
        snapshot.isStabilized = true;
        snapshot.temperature = this.lastTemperature;
        // BMI is computed now from the weight at scheduling time, so the posted snapshot never
        // reflects readings that arrive after this call.
        snapshot.bmi = BodyCalc.calcBmi((float) this.currentWeight.weightKg, this.userInfo.height, this.userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
        snapshot.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);

        // The callback runs later, outside the packet loop. It marks the session done, posts the
        // frozen snapshot and prepares a CenterData for left/right readings. Unlike commitStable,
        // it leaves currentWeight in place.
        this.timer = CountdownTimer.create(5000, new CountdownTimer.TaskCallback() {
            @Override
            public void run() {
                if (ScaleDevice3.this.timer != null) {
                    ScaleDevice3.this.timer.cancel();
                    ScaleDevice3.this.timer = null;
                }

                ScaleDevice3.this.sessionDone = true;
                ScaleDevice3.this.postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, snapshot);
                ScaleDevice3.this.pendingMeasure = new CenterData();
            }
        });

        this.timer.start();
        return true;
    }

    /**
     * Immediate form of the delayed commit: it drops any countdown, posts a stabilized snapshot
     * with BMI, marks the session done, prepares the CenterData and clears currentWeight. The
     * left/right branches call it only when stableWeight is set and busy is true, so a record is
     * open.
     */
    public void commitStable() {
        if (this.sessionDone) {
            return;
        }

        // The countdown is cancelled first so it cannot post the same session a second time.
        this.cancelTimer();
        MeasureData snapshot = this.currentWeight.clone();
        snapshot.isStabilized = true;
        snapshot.temperature = this.lastTemperature;
        snapshot.bmi = BodyCalc.calcBmi((float) this.currentWeight.weightKg, this.userInfo.height, this.userInfo.bfaType.getValue(), userInfo.peopleType.ordinal());
        snapshot.time = System.currentTimeMillis() / TimeUnit.SECONDS.toMillis(1);
        this.sessionDone = true;
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeUploadData, snapshot);
        this.pendingMeasure = new CenterData();
        this.currentWeight = null;

    }

    public void cancelTimer() {
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    @Override
    public void unregisterEvents() {
        // The countdown is stopped before the base class unregisters, so a pending commit is not
        // left scheduled for a worker that is shutting down.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }

        super.unregisterEvents();
    }

    @Override
    public void onWorkerReady() {
        this.sessionDone = false;
        this.ready = false;
        this.busy = false;
        this.active = false;
        // Starting suspended means body metrics are computed here from adc until the scale sends a
        // 0x10 segment.
        this.suspended = true;
        this.paused = false;
        this.inFrame = false;
        this.lastTemperature = 0.0;
        this.listeners = new ArrayList<>();
        this.mode2 = 0;
        // The protocol object has to exist before startScan below, because onScanDevice uses it
        // for every scanned packet.
        this.protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerScale);

        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeConnected, null);
        startScan();
    }

    @Override
    public void onStateChanged(BleState state) {
        // Every state change ends the worker; the new state is not inspected.
        finishWorker(); // 结束设备操作
    }
}
