// Stand-in for an upgradable fat scale (vendor header AC 21, services FFB0 and 5833FF01) that OtaUpgrader upgrades.
package devices;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerJumpRopeOTA;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A {@link FatScale} (header AC 21: OTA type 2) with an upgrade service. On 5833FF02 it takes the
 * app's commands: a status request (5) or the file info (1), answered 0x81; a part's info (2),
 * answered 0x84; the finish (6). On 5833FF04 it takes the blocks of the part, each checked against
 * the firmware file where it falls: a good one is answered 0x87, the part's last 0x85, the last
 * part's last 0x83; a block that is not the one due or differs from the file is answered 0x81, so
 * the part starts again. Answers go out on 5833FF03. Its other writes go to the scale.
 */
public class OtaDevice implements DeviceStandIn.WriteHandler {
    static final String SERVICE = "5833ff01-9b8b-5191-6142-22a4536ef123";
    static final String COMMAND = "5833ff02-9b8b-5191-6142-22a4536ef123";
    static final String REPLY = "5833ff03-9b8b-5191-6142-22a4536ef123";
    static final String BLOCKS = "5833ff04-9b8b-5191-6142-22a4536ef123";

    public final FatScale scale;
    public final DeviceStandIn device;
    private final byte[] file;
    private final ICBleProtocol commands = ICBleProtocol.b(ICBleProtocolVerJumpRopeOTA).device();
    private final ICBleProtocol blocks = ICBleProtocol.b(ICBleProtocolVerJumpRopeOTA).device();
    private final List<Map<String, Object>> received = new ArrayList<>();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private final ByteArrayOutputStream part = new ByteArrayOutputStream();
    private final Set<String> garbled = new HashSet<>();
    private int partIndex = -1, partSize, partCount, nextBlock;
    private boolean finished;

    /** The firmware file is the one the app is given: what the scale must end up holding. */
    public OtaDevice(String mac, String firmware) {
        try {
            file = Files.readAllBytes(Paths.get(firmware));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        scale = new FatScale(mac);
        device = scale.device.setManufacturerData(new byte[]{(byte) 0xAC, 0x21, 0, 0, 0, 0}).setWriteHandler(this);
        device.addCharacteristic(SERVICE, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        device.addCharacteristic(SERVICE, REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        device.addCharacteristic(SERVICE, BLOCKS, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    /** Makes a firmware file of size random bytes at path unless one is there; gives the path. */
    public static String firmware(String path, int size) {
        try {
            if (!Files.exists(Paths.get(path))) {
                byte[] image = new byte[size];
                new Random(size).nextBytes(image);
                Files.write(Paths.get(path), image);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    /** The next time this block of this part comes, it comes spoilt (one byte changed on the way). */
    public void garble(int part, int block) {
        garbled.add(part + ":" + block);
    }

    /** The commands and blocks received, decoded, each with its "package_type". */
    public synchronized List<Map<String, Object>> received() {
        return new ArrayList<>(received);
    }

    /** True once the app has finished the upgrade with the whole file received. */
    public synchronized boolean upgraded() {
        return finished && Arrays.equals(image.toByteArray(), file);
    }

    @Override
    public synchronized void onWrite(DeviceStandIn d, String characteristicUuid, byte[] data) {
        boolean block = characteristicUuid.equals(BLOCKS);
        if (!block && !characteristicUuid.equals(COMMAND)) {
            scale.onWrite(d, characteristicUuid, data);
            return;
        }
        ICBleProtocol codec = block ? blocks : commands;
        for (Map<String, Object> item : ScaleParts.decode(codec, data)) {
            received.add(item);
            int type = (Integer) item.get("package_type");
            if (type == 1 || type == 5) {
                reply(0x81);
            } else if (type == 2) {
                partIndex = (Integer) item.get("part_index");
                partSize = (Integer) item.get("size");
                partCount = (Integer) item.get("part_count");
                nextBlock = 0;
                part.reset();
                reply(0x84);
            } else if (type == 6) {
                finished = true;
            } else if (type == 3) {
                onBlock((Integer) item.get("part_index"), (Integer) item.get("block_index"), (byte[]) item.get("data"));
            }
        }
    }

    private void onBlock(int index, int blockIndex, byte[] data) {
        if (garbled.remove(index + ":" + blockIndex) && data.length > 0) {
            data[0] ^= 0x5A;
        }
        int at = image.size() + part.size();
        if (index != partIndex || blockIndex != nextBlock || at + data.length > file.length
                || !Arrays.equals(data, Arrays.copyOfRange(file, at, at + data.length))) {
            reply(0x81);
            return;
        }
        part.write(data, 0, data.length);
        nextBlock++;
        if (part.size() < partSize) {
            reply(0x87);
            return;
        }
        image.write(part.toByteArray(), 0, part.size());
        part.reset();
        reply(partIndex + 1 < partCount ? 0x85 : 0x83);
    }

    private void reply(int code) {
        Map<String, Object> values = new HashMap<>();
        values.put("resp_type", code);
        device.notify(REPLY, commands.e(values, 0x80));
    }
}
