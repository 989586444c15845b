// Stand-in for the device protocol codec library (not served here): table-driven frames in a layout of its own.
package cn.icomon.icbleprotocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frame codec. A frame is {@code [header][type][n][payload n][sum]} with {@code n < 0xFF}, or, when
 * it does not fit one 20-byte write, {@code [header][type][0xFF][n hi][n lo][payload n][sum]} sent
 * as a first chunk of 20 bytes and 20-byte continuation chunks {@code [seq 1,2,..][19 bytes]}. The
 * sum is the low byte of the sum of every byte after the header. The payload is one or more
 * records of the package type, laid out by the version's {@link ProtocolTable}.
 */
public class ICBleProtocol {

    /** Protocol versions; each one's package types and keys are in {@link ProtocolTable}. */
    public enum a_2 {
        ICBleProtocolVerScale,
        ICBleProtocolVerScaleNew,
        ICBleProtocolVerScaleNew2,
        ICBleProtocolVerScaleA4,
        ICBleProtocolVerBalanceScale,
        ICBleProtocolVerWeightGeneral,
        ICBleProtocolVerKitchenScale,
        ICBleProtocolVerBroadcastScale,
        ICBleProtocolVerBroadcastScaleBM15,
        ICBleProtocolVerAppBoradcast,
        ICBleProtocolVerJumpRope,
        ICBleProtocolVerJumpRopeOTA,
        ICBleProtocolVerRuler,
        ICBleProtocolVerRulerGeneral,
        ICBleProtocolVerRulerGem
    }

    static final int CHUNK = 20;
    static final int LONG = 0xFF;

    private final ProtocolTable table;
    /** Package types this side decodes and encodes. */
    private final Map<Integer, ProtocolTable.Field[]> in, out;

    private byte[] pending;
    private int filled;
    private int nextSeq;

    private ICBleProtocol(ProtocolTable table, boolean device) {
        this.table = table;
        this.in = device ? table.down : table.up;
        this.out = device ? table.up : table.down;
    }

    /** A codec for the app's side of the given version. */
    public static ICBleProtocol b(a_2 version) {
        return new ICBleProtocol(ProtocolTable.of(version), false);
    }

    /** The same version seen from the device: decodes what the app writes, encodes what it reads. */
    public ICBleProtocol device() {
        return new ICBleProtocol(table, true);
    }

    /**
     * Takes one received chunk. A long frame's first chunks give Imperfect until the last one
     * completes it; the codec keeps the part between calls.
     */
    public cn.icomon.icbleprotocol.a_2 a(byte[] data) {
        if (data == null || data.length == 0) {
            return packet(cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusError, data);
        }
        int first = data[0] & 0xFF;
        if (pending != null && first == nextSeq) {
            int n = Math.min(data.length - 1, pending.length - filled);
            System.arraycopy(data, 1, pending, filled, n);
            filled += n;
            nextSeq = (nextSeq + 1) & 0xFF;
            return filled < pending.length
                    ? packet(cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusImperfect, data) : complete(pending);
        }
        pending = null;
        if (first != table.header || data.length < 4) {
            return packet(cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusError, data);
        }
        int n = data[2] & 0xFF;
        if (n != LONG) {
            if (data.length < 4 + n) {
                return packet(cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusError, data);
            }
            return complete(Arrays.copyOf(data, 4 + n));
        }
        if (data.length < 5) {
            return packet(cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusError, data);
        }
        byte[] frame = new byte[6 + (((data[3] & 0xFF) << 8) | (data[4] & 0xFF))];
        filled = Math.min(data.length, frame.length);
        System.arraycopy(data, 0, frame, 0, filled);
        if (filled == frame.length) {
            return complete(frame);
        }
        pending = frame;
        nextSeq = 1;
        return packet(cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusImperfect, data);
    }

    private cn.icomon.icbleprotocol.a_2 complete(byte[] frame) {
        pending = null;
        return packet(sum(frame, frame.length - 1) == (frame[frame.length - 1] & 0xFF)
                ? cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect
                : cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusVerifyError, frame);
    }

    private static cn.icomon.icbleprotocol.a_2 packet(cn.icomon.icbleprotocol.a_2.a_3 status, byte[] data) {
        return new cn.icomon.icbleprotocol.a_2(status, data);
    }

    private static int sum(byte[] frame, int end) {
        int s = 0;
        for (int i = 1; i < end; i++) {
            s += frame[i] & 0xFF;
        }
        return s & 0xFF;
    }

    /** Decodes a whole frame starting at {@code offset}: one map per record, with its "package_type". */
    public List<Map<String, Object>> c(byte[] data, int offset) {
        return d(data, offset, new HashMap<String, Object>());
    }

    /**
     * As {@link #c}, with {@code context}: values kept by the caller between frames, which a
     * version's fields may read and fill. A frame that is not whole, or whose type the version has
     * no entry for, decodes to nothing.
     */
    public List<Map<String, Object>> d(byte[] data, int offset, Map<String, Object> context) {
        List<Map<String, Object>> items = new ArrayList<>();
        if (data != null && offset >= data.length && context.containsKey("filepath")) {
            // No frame left to decode: the upgrade image the context names is loaded instead.
            return ProtocolTable.Image.load(context);
        }
        if (data == null || data.length - offset < 4 || (data[offset] & 0xFF) != table.header) {
            return items;
        }
        int type = data[offset + 1] & 0xFF;
        int n = data[offset + 2] & 0xFF;
        int start = offset + 3;
        if (n == LONG) {
            if (data.length - offset < 6) {
                return items;
            }
            n = ((data[offset + 3] & 0xFF) << 8) | (data[offset + 4] & 0xFF);
            start = offset + 5;
        }
        int end = start + n;
        if (data.length <= end) {
            return items;
        }
        byte[] frame = Arrays.copyOfRange(data, offset, end + 1);
        ProtocolTable.Field[] fields = in.get(type);
        if (fields == null || sum(frame, frame.length - 1) != (data[end] & 0xFF)) {
            return items;
        }
        ProtocolTable.Reader reader = new ProtocolTable.Reader(data, start, end);
        do {
            Map<String, Object> item = new HashMap<>();
            item.put("package_type", type);
            for (ProtocolTable.Field field : fields) {
                field.read(reader, item, context);
            }
            items.add(item);
        } while (reader.left() > 0 && reader.left() >= ProtocolTable.size(fields) && ProtocolTable.size(fields) > 0);
        return items;
    }

    /**
     * Encodes the values of {@code params} as package {@code type} into the chunks to write, in
     * order. A type the version has no entry for gives no chunk.
     */
    public List<byte[]> e(Map<String, Object> params, int type) {
        return e(params, type, CHUNK);
    }

    /** As {@link #e(Map, int)}, in chunks of {@code size} bytes (a device with less room per frame). */
    public List<byte[]> e(Map<String, Object> params, int type, int size) {
        List<byte[]> chunks = new ArrayList<>();
        ProtocolTable.Field[] fields = out.get(type);
        if (fields == null) {
            return chunks;
        }
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (ProtocolTable.Field field : fields) {
            field.write(payload, params);
        }
        byte[] body = payload.toByteArray();
        boolean small = body.length + 4 <= size && body.length < LONG;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(table.header);
        frame.write(type);
        if (small) {
            frame.write(body.length);
        } else {
            frame.write(LONG);
            frame.write(body.length >> 8);
            frame.write(body.length);
        }
        frame.write(body, 0, body.length);
        byte[] bytes = frame.toByteArray();
        bytes = Arrays.copyOf(bytes, bytes.length + 1);
        bytes[bytes.length - 1] = (byte) sum(bytes, bytes.length - 1);
        if (small) {
            chunks.add(bytes);
            return chunks;
        }
        chunks.add(Arrays.copyOf(bytes, Math.min(size, bytes.length)));
        for (int pos = size, seq = 1; pos < bytes.length; pos += size - 1, seq++) {
            // Continuations are padded to a whole chunk, as a device sends them.
            byte[] chunk = new byte[size];
            chunk[0] = (byte) seq;
            System.arraycopy(bytes, pos, chunk, 1, Math.min(size - 1, bytes.length - pos));
            chunks.add(chunk);
        }
        return chunks;
    }
}
