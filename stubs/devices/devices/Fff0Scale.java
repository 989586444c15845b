// Stand-in for a weight-only scale on service FFF0 (name MGV2060, manufacturer data BC 01, no service UUIDs) that Fff0ScaleDevice drives.
package devices;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scale's part on a {@link DeviceStandIn}: it advertises with no services, so that BleHandler
 * takes the weight-only path, takes the commands the app writes to FFF2 (0xBD frames ending in an
 * XOR byte: 9 the user, 5 the time) and notifies 0xDB frames on FFF1, big-endian: command id, content
 * type (1 a weighing, 2 a stored one), weight in 0.01 kg, resistance, time in seconds and a flag
 * (weighing: 0 live, 1 locked, 2 final with the resistance).
 */
public class Fff0Scale implements DeviceStandIn.WriteHandler {
    static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
    static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";

    public final DeviceStandIn device;
    private final List<Map<String, Object>> commands = new ArrayList<>();

    public Fff0Scale(String mac) {
        device = new DeviceStandIn(mac, "MGV2060").setManufacturerData(new byte[]{(byte) 0xBC, 0x01, 0, 0, 0, 0})
                .setWriteHandler(this);
        device.addCharacteristic(SERVICE, NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        device.addCharacteristic(SERVICE, WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /**
     * The commands received so far whose XOR byte checks, decoded: "command" 9 with "height", "age",
     * "sex" (1 female) and "weight_kg", or 5 with "time" (seconds).
     */
    public List<Map<String, Object>> commands() {
        return ScaleParts.copy(commands);
    }

    @Override
    public void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        int xor = 0;
        for (byte b : data) {
            xor ^= b;
        }
        if (data.length < 4 || (data[0] & 0xFF) != 0xBD || (xor & 0xFF) != 0) {
            return;
        }
        ByteBuffer in = ByteBuffer.wrap(data, 1, data.length - 1);
        Map<String, Object> command = new HashMap<>();
        command.put("command", (int) in.get());
        in.get();
        if (command.get("command").equals(9)) {
            command.put("height", in.get() & 0xFF);
            command.put("age", in.get() & 0xFF);
            command.put("sex", (int) in.get());
            command.put("weight_kg", in.getShort() / 100.0);
        } else if (command.get("command").equals(5)) {
            command.put("time", in.getInt());
        }
        ScaleParts.record(commands, command);
    }

    /**
     * First the stored weighings (kg) with the resistance, then the live weights (kg), the last one
     * locked and then final with the resistance (ohms; 1500 and over is the scale's raw form, 0 none).
     */
    public void measure(double[] history, double[] weights, double resistance) {
        for (double kg : history) {
            send(2, kg, resistance, 0);
        }
        for (double kg : weights) {
            send(1, kg, 0, 0);
        }
        double last = weights[weights.length - 1];
        send(1, last, 0, 1);
        send(1, last, resistance, 2);
    }

    /** One 0xDB frame on FFF1. */
    public void send(int contentType, double kg, double resistance, int flag) {
        ByteBuffer out = ByteBuffer.allocate(12);
        out.put((byte) 0xDB).put((byte) 1).put((byte) contentType).putShort((short) Math.round(kg * 100))
                .putShort((short) Math.round(resistance)).putInt((int) (System.currentTimeMillis() / 1000))
                .put((byte) flag);
        device.notify(NOTIFY, out.array());
    }
}
