// Stand-in for the protocol library's per-version tables (the library is not served here).
package cn.icomon.icbleprotocol;

import static cn.icomon.icbleprotocol.ICBleProtocol.a_2.ICBleProtocolVerScale;

import java.io.ByteArrayOutputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Per protocol version: the frame header and, per package type, the fields of one record, in
 * order, for what the device sends ({@code up}, decoded by the app) and what the app writes
 * ({@code down}). A version without a table decodes nothing and encodes nothing. Adding a version
 * is one {@code version(...)} line followed by its {@code up}/{@code down} lines.
 */
final class ProtocolTable {

    private static final Map<ICBleProtocol.a_2, ProtocolTable> TABLES = new EnumMap<>(ICBleProtocol.a_2.class);

    static {
        Field[] weight = {
                num("weight_kg", 2, 100), num("weight_lb", 2, 100), u8("weight_st"), num("weight_st_lb", 2, 100),
                u8("precision"), s32("weight_g"), u8("kg_scale_division"), u8("lb_scale_division"),
                u8("has_temperature"), num("temperature", 2, 10)};
        Field[] split = {
                num("weight_kg_l", 2, 100), num("weight_lb_l", 2, 100), u8("weight_st_l"), num("weight_st_lb_l", 2, 100),
                num("weight_kg_r", 2, 100), num("weight_lb_r", 2, 100), u8("weight_st_r"), num("weight_st_lb_r", 2, 100),
                u8("precision"), u8("weight_percent_l"), u8("weight_percent_r"), s32("weight_g_l"), s32("weight_g_r"),
                u8("kg_scale_division"), u8("lb_scale_division")};
        Field[] impedance = {u16("type"), group("data", u8("state"), num("adc", 2, 10))};
        version(ICBleProtocolVerScale, 0xAC)
                .up(0xCC, u8("type"), u8("state"))
                .up(0x05, u8("point_src"), u8("point_st"), u8("point_lb"), u8("point_kg"))
                .up(0x07, u8("state"), s32("weight"), num("temp", 2, 10), u8("has_temperature"))
                .up(0xCE, weight).up(0xAE, weight).up(0xCA, weight).up(0xAA, weight).up(0xA9, weight)
                .up(0xC0, split).up(0xC4, split)
                .up(0xAD, u8("state"), u8("unit"), num("weight_kg", 2, 100), num("weight_lb", 2, 100), u8("weight_st"),
                        num("weight_st_lb", 2, 100), s32("weight_g"), u8("kg_scale_division"), u8("lb_scale_division"),
                        u8("precision_kg"), u8("precision_lb"))
                .up(0xCB, impedance).up(0xAB, impedance)
                .up(0x10)
                .up(0x01, num("adc", 2, 10), num("bmi", 2, 10), num("fatRate", 2, 10), num("subcutaneousFat", 2, 10),
                        num("visceralFat", 2, 10), num("muscle", 2, 10), num("bmr", 2, 1), num("boneMass", 2, 10),
                        num("moisture", 2, 10), u8("physicalAge"), num("proteinRate", 2, 10))
                .down(2, u8("device_type"), u8("sex"), u8("age"), u8("height"), u8("user_index"))
                .down(3, u8("device_type"), s32("time"))
                .down(4, u8("device_type"), u8("unit"))
                .down(5, u8("device_type"));
    }

    final int header;
    final Map<Integer, Field[]> up = new HashMap<>();
    final Map<Integer, Field[]> down = new HashMap<>();

    private ProtocolTable(int header) {
        this.header = header;
    }

    static ProtocolTable of(ICBleProtocol.a_2 version) {
        ProtocolTable table = TABLES.get(version);
        return table != null ? table : new ProtocolTable(0xAC);
    }

    static ProtocolTable version(ICBleProtocol.a_2 version, int header) {
        ProtocolTable table = new ProtocolTable(header);
        TABLES.put(version, table);
        return table;
    }

    ProtocolTable up(int type, Field... fields) {
        up.put(type, fields);
        return this;
    }

    ProtocolTable down(int type, Field... fields) {
        down.put(type, fields);
        return this;
    }

    static int size(Field[] fields) {
        int size = 0;
        for (Field field : fields) {
            size += field.size;
        }
        return size;
    }

    /** Reads big-endian values from a frame's payload; past its end it reads zeros. */
    static final class Reader {
        private final byte[] data;
        private int pos;
        private final int end;

        Reader(byte[] data, int start, int end) {
            this.data = data;
            this.pos = start;
            this.end = end;
        }

        int left() {
            return end - pos;
        }

        long read(int bytes, boolean signed) {
            long v = 0;
            for (int i = 0; i < bytes; i++) {
                v = (v << 8) | (pos < end ? data[pos] & 0xFF : 0);
                pos++;
            }
            int bits = 64 - 8 * bytes;
            return signed ? (v << bits) >> bits : v;
        }
    }

    /** One key of a record: its size in bytes, how it is read into a map and written from one. */
    abstract static class Field {
        final String key;
        final int size;

        Field(String key, int size) {
            this.key = key;
            this.size = size;
        }

        abstract void read(Reader in, Map<String, Object> item, Map<String, Object> context);

        abstract void write(ByteArrayOutputStream out, Map<String, Object> values);

        static void put(ByteArrayOutputStream out, long v, int bytes) {
            for (int i = bytes - 1; i >= 0; i--) {
                out.write((int) (v >> (8 * i)));
            }
        }

        static Number number(Map<String, Object> values, String key) {
            Object v = values.get(key);
            if (v instanceof Boolean) {
                return (Boolean) v ? 1 : 0;
            }
            return v instanceof Number ? (Number) v : 0;
        }
    }

    /** An integer key, read as an Integer. */
    static Field integer(String key, final int bytes, final boolean signed) {
        return new Field(key, bytes) {
            @Override
            void read(Reader in, Map<String, Object> item, Map<String, Object> context) {
                item.put(key, (int) in.read(bytes, signed));
            }

            @Override
            void write(ByteArrayOutputStream out, Map<String, Object> values) {
                put(out, number(values, key).longValue(), bytes);
            }
        };
    }

    static Field u8(String key) {
        return integer(key, 1, false);
    }

    static Field u16(String key) {
        return integer(key, 2, false);
    }

    static Field s32(String key) {
        return integer(key, 4, true);
    }

    /** A decimal key, sent as an unsigned integer of {@code bytes} times {@code scale}, read as a Double. */
    static Field num(String key, final int bytes, final double scale) {
        return new Field(key, bytes) {
            @Override
            void read(Reader in, Map<String, Object> item, Map<String, Object> context) {
                item.put(key, in.read(bytes, false) / scale);
            }

            @Override
            void write(ByteArrayOutputStream out, Map<String, Object> values) {
                put(out, Math.round(number(values, key).doubleValue() * scale), bytes);
            }
        };
    }

    /** A key holding a nested map of its own fields. */
    static Field group(String key, final Field... fields) {
        return new Field(key, size(fields)) {
            @Override
            void read(Reader in, Map<String, Object> item, Map<String, Object> context) {
                Map<String, Object> nested = new HashMap<>();
                for (Field field : fields) {
                    field.read(in, nested, context);
                }
                item.put(key, nested);
            }

            @Override
            @SuppressWarnings("unchecked")
            void write(ByteArrayOutputStream out, Map<String, Object> values) {
                Object nested = values.get(key);
                Map<String, Object> map = nested instanceof Map ? (Map<String, Object>) nested : new HashMap<String, Object>();
                for (Field field : fields) {
                    field.write(out, map);
                }
            }
        };
    }
}
