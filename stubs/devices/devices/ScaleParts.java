// Stand-in pieces that the device parts share: the vendor's FFB0 device, the packages the app writes, the weight packages.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the scale and rope parts have in common: a {@link DeviceStandIn} that advertises FFB0 and the
 * vendor header AC with its model byte, its FFB1 (the app writes) and FFB2 (the device notifies) and
 * its device information (180A); the packages of each write, decoded with the codec's device side and
 * kept; and the keys of a weight package, computed from kg.
 */
class ScaleParts {
    static final String INFO = "0000180a-0000-1000-8000-00805f9b34fb";
    static final String SERVICE = "0000ffb0-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000ffb1-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY = "0000ffb2-0000-1000-8000-00805f9b34fb";

    /** A device that advertises FFB0 and the manufacturer data AC, {@code model}, then four zero bytes. */
    static DeviceStandIn advertising(String mac, String name, int model) {
        return new DeviceStandIn(mac, name).advertiseServices(SERVICE)
                .setManufacturerData(new byte[]{(byte) 0xAC, (byte) model, 0, 0, 0, 0});
    }

    /** FFB1, which the app writes, and FFB2, which the device notifies, on FFB0. */
    static void addWriteAndNotify(DeviceStandIn device) {
        device.addCharacteristic(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        device.addCharacteristic(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    /** One device information characteristic (its 16-bit UUID) with the value the app reads. */
    static void addInfo(DeviceStandIn device, String short16, byte[] value) {
        String full = "0000" + short16 + "-0000-1000-8000-00805f9b34fb";
        device.addCharacteristic(INFO, full, BluetoothGattCharacteristic.PROPERTY_READ);
        device.setValue(full, value);
    }

    /** The packages of one write, decoded with the codec's device side; none unless the frame is perfect. */
    static List<Map<String, Object>> decode(ICBleProtocol codec, byte[] data) {
        cn.icomon.icbleprotocol.a_2 packet = codec.a(data);
        if (packet.a != cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect) {
            return new ArrayList<>();
        }
        return codec.c(packet.b, 0);
    }

    /** Keeps a package in a list that the app's thread adds to and the caller reads. */
    static void record(List<Map<String, Object>> received, Map<String, Object> item) {
        synchronized (received) {
            received.add(item);
        }
    }

    /** The packages kept so far. */
    static List<Map<String, Object>> copy(List<Map<String, Object>> received) {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Keeps each package of a write and acknowledges it on FFB2 with an 0xCC package of its type, state 1. */
    static void acknowledge(DeviceStandIn device, ICBleProtocol codec, List<Map<String, Object>> received, byte[] data) {
        for (Map<String, Object> item : decode(codec, data)) {
            record(received, item);
            Map<String, Object> ack = new HashMap<>();
            ack.put("type", item.get("package_type"));
            ack.put("state", 1);
            device.notify(NOTIFY, codec.e(ack, 0xCC));
        }
    }

    /** The scale protocol's impedance package (0xCB): state 1 with the impedance in ohms, 2 the end without one. */
    static Map<String, Object> impedance(int state, double ohms) {
        Map<String, Object> data = new HashMap<>();
        data.put("state", state);
        data.put("adc", ohms);
        Map<String, Object> item = new HashMap<>();
        item.put("type", 253);
        item.put("data", data);
        return item;
    }

    /** A frame as a scale that can broadcast sends it: as its advertisement, or notified on FFB2. */
    static void sendRaw(DeviceStandIn device, boolean broadcast, byte[] bytes) {
        if (broadcast) {
            device.broadcast(bytes);
        } else {
            device.notify(NOTIFY, bytes);
        }
    }

    /** The weight of {@code kg} in each unit: kg, the pounds the scale shows, stones and pounds, grams. */
    static Map<String, Object> weightKeys(double kg, double lb) {
        int st = (int) (lb / 14);
        Map<String, Object> m = new HashMap<>();
        m.put("weight_kg", kg);
        m.put("weight_lb", lb);
        m.put("weight_st", st);
        m.put("weight_st_lb", lb - st * 14);
        m.put("weight_g", (int) Math.round(kg * 1000));
        return m;
    }

    /** A weight package of {@code kg}, with the pounds and stones the scale computes from it, one precision and the divisions. */
    static Map<String, Object> weight(double kg, int precision) {
        Map<String, Object> m = weightKeys(kg, kg * 2.20462);
        m.put("precision", precision);
        return divisions(m);
    }

    /** Puts the scale divisions (kg 1, lb 2) into a weight package. */
    static Map<String, Object> divisions(Map<String, Object> m) {
        m.put("kg_scale_division", 1);
        m.put("lb_scale_division", 2);
        return m;
    }

    /** The weight on each foot: the left's kg, the rest of the total on the right. */
    static Map<String, Object> split(double leftKg, double totalKg) {
        double rightKg = totalKg - leftKg;
        Map<String, Object> m = new HashMap<>();
        m.put("weight_kg_l", leftKg);
        m.put("weight_kg_r", rightKg);
        m.put("weight_lb_l", leftKg * 2.20462);
        m.put("weight_lb_r", rightKg * 2.20462);
        m.put("precision", 1);
        m.put("weight_percent_l", (int) Math.round(leftKg * 100 / totalKg));
        m.put("weight_percent_r", (int) Math.round(rightKg * 100 / totalKg));
        m.put("weight_g_l", (int) Math.round(leftKg * 1000));
        m.put("weight_g_r", (int) Math.round(rightKg * 1000));
        return divisions(m);
    }
}
