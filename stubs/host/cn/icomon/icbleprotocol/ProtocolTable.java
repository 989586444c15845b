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
                .up(0xC0, split).up(0xC4, split).up(0xA0, split).up(0xA4, split)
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
        version(ICBleProtocol.a_2.ICBleProtocolVerBroadcastScaleBM15, 0xBC)
                .up(0x01, u8("state"), num("weight_kg", 2, 100), num("weight_lb", 2, 100), u8("weight_st"),
                        num("weight_st_lb", 1, 10), integer("temp", 1, true), num("adc", 2, 10), u8("precision"),
                        integer("weight_g", 3, false), u8("kg_scale_division"), u8("lb_scale_division"));
        version(ICBleProtocol.a_2.ICBleProtocolVerBalanceScale, 0xAC)
                .up(0xCC, u8("type"), u8("state"))
                .up(0xCE, weight).up(0xAE, weight).up(0xCA, weight).up(0xAA, weight).up(0xA9, weight)
                .up(0xC1, integer("x", 2, true), integer("y", 2, true))
                .down(2, u8("device_type"), u8("sex"), u8("age"), u8("height"), u8("user_index"))
                .down(3, u8("device_type"), s32("time"))
                .down(4, u8("device_type"), u8("unit"));
        // ScaleNew2: the user goes down as 1 (3 for model 9), the user list as 2 (4 for model 9).
        Field[] new2User = {u8("device_type"), s32("time"), s32("utc_offset"), u8("unit"), u8("user_index"), u8("height"),
                num("weight", 2, 100), num("target_weight", 2, 100), u8("weight_type"), u8("sex"), u8("age")};
        Field[] new2Users = {u8("device_type"), list("users", group("user", u8("user_index"), u8("height"),
                num("weight", 2, 100), u8("sex"), u8("age"), num("target_weight", 2, 100), u8("weight_type")))};
        version(ICBleProtocol.a_2.ICBleProtocolVerScaleNew2, 0xAC)
                .up(0xd5, u8("state"), u8("unit"), u8("dianji"), u8("supportZx"), u8("supportPh"), u8("supportHr"),
                        u8("precision_lb"), u8("precision_kg"), num("weight_st_lb", 2, 100), u8("weight_st"),
                        num("weight_lb", 2, 100), s32("weight_g"), num("weight_kg", 2, 100), u8("kg_scale_division"),
                        u8("lb_scale_division"), u8("has_temperature"))
                .up(0xd0, u8("state"), num("weight_kg_l", 2, 100), s32("weight_g_l"), u8("precision"),
                        u8("kg_scale_division"), u8("lb_scale_division"))
                .up(0xd6, list("adcs", num("adc", 2, 10)), u8("unit"), u8("device_type"), u8("alg_type"))
                .up(0xd7, u8("data_type"), u8("hr"))
                .up(0xd8, group("weight", u8("dianji"), u8("supportZx"), u8("supportPh"), u8("supportHr"),
                                u8("precision_lb"), u8("precision_kg"), num("weight_st_lb", 2, 100), u8("weight_st"),
                                num("weight_lb", 2, 100), s32("weight_g"), num("weight_kg", 2, 100),
                                u8("kg_scale_division"), u8("lb_scale_division"), u8("has_temperature")),
                        group("coord", num("weight_kg_l", 2, 100), s32("weight_g_l"), u8("precision"),
                                u8("kg_scale_division"), u8("lb_scale_division")),
                        list("adcs", num("adc", 2, 10)), u8("hr"), s32("time"), u8("uint"), u8("alg_type"), u8("device_type"))
                .down(1, new2User).down(3, new2User).down(2, new2Users).down(4, new2Users);
        // WeightGeneral: each package starts with its index and the unit; the scale's also with its cmd.
        Field[] generalLive = {u8("package_index"), u8("unit"), u8("cmd"), u8("precision_kg"), u8("precision_lb"),
                s32("weight_g"), num("weight_kg", 2, 100), num("weight_lb", 2, 100), u8("weight_st"),
                num("weight_st_lb", 2, 100), u8("state"), u8("hr")};
        Field[] generalResult = {u8("package_index"), u8("unit"), u8("cmd"), s32("time"), u8("precision_kg"),
                u8("precision_lb"), s32("weight_g"), num("weight_kg", 2, 100), num("weight_lb", 2, 100), u8("weight_st"),
                num("weight_st_lb", 2, 100), u8("bfaType"), u8("hr"), list("imps", num("imp", 2, 10))};
        version(ICBleProtocol.a_2.ICBleProtocolVerWeightGeneral, 0xAC)
                .up(160, u8("package_index"), u8("unit"), u8("cmd"), u8("state"), u8("reply_package_index"))
                .up(161, u8("package_index"), u8("unit"), u8("cmd"), u8("kg_division"), u8("lb_division"), u8("supportHr"),
                        u8("supportGravity"), u8("supportBanlance"), u8("supportOTA"), u8("supportOffline"), u8("calc_type"),
                        u8("supportUserInfo"), u8("userCount_max"), u8("unit_support_kg"), u8("unit_support_lb"),
                        u8("unit_support_st"), u8("unit_support_jin"), u8("pole"), u8("freq_count"), u8("fun_open_imp"),
                        u8("fun_open_banlance"), u8("fun_open_hr"), u8("fun_open_gravity"), u8("battery_type"),
                        u8("alg_type"), u8("imp_property"), u8("imp_precision"), u8("imp_count"), u8("alg_type2"),
                        u8("pole_support"))
                .up(162, generalLive).up(163, generalResult).up(164, generalResult)
                .down(176, u8("package_index"), u8("unit"), u8("reply_package_index"), u8("state"))
                .down(177, u8("package_index"), u8("unit"), s32("time"), s32("utc_offset"), u8("user_index"), u8("height"),
                        num("weight", 2, 100), u8("sex"), u8("age"), num("target_weight", 2, 100), u8("fun_open_imp"),
                        u8("fun_open_banlance"), u8("fun_open_hr"), u8("fun_open_gravity"))
                .down(178, u8("package_index"), u8("unit"), list("users", group("user", u8("user_index"), u8("height"),
                        num("weight", 2, 100), num("target_weight", 2, 100), u8("sex"), u8("age"))));
        Field[] ropeRecord = {u8("mode"), u16("setting"), u16("jumptime"), s32("time"), u16("jump"), u16("avg"), u16("fast"),
                list("durations", u16("duration"))};
        version(ICBleProtocol.a_2.ICBleProtocolVerJumpRope, 0xAC)
                .up(0xA0, u8("mode"), u16("param"), u16("count_time"), u16("count"), u8("battery"))
                .up(0xA1, ropeRecord).up(0xA3, ropeRecord)
                .up(0xA2, u8("battery"))
                .down(0xC0, u8("device_type"), s32("time"), u8("mode"), u16("param"), s32("utc_offset"))
                .down(0xC2, u8("device_type"), u8("type"), u8("cmd"));
        // ScaleNew, header BC: weights (A5, AD; state 0 live), center of balance (A0, A4, C0, C4), impedance (A6),
        // temperature (A9); the app writes the unit (4) and the time (6). Broadcast, these frames are the
        // advertisement, which BleHandler's BM15 check must also take: "temp" from the first byte.
        Field[] newWeight = {u8("has_temperature"), u8("state"), u8("unit"), u8("dianji"), u8("supportZx"), u8("supportPh"),
                u8("supportHr"), u8("precision_kg"), u8("precision_lb"), num("weight_kg", 2, 100), num("weight_lb", 2, 100),
                u8("weight_st"), num("weight_st_lb", 2, 100), s32("weight_g"), u8("kg_scale_division"), u8("lb_scale_division")};
        version(ICBleProtocol.a_2.ICBleProtocolVerScaleNew, 0xBC)
                .up(0xA5, newWeight).up(0xAD, newWeight).up(0xA0, split).up(0xA4, split).up(0xC0, split).up(0xC4, split)
                .up(0xA6, u8("unit"), u8("bfaType"), num("adc1", 2, 10))
                .up(0xA9, u8("unit"), num("temperature", 2, 10))
                .down(4, u8("device_type"), u8("unit"))
                .down(6, u8("device_type"), s32("time"));
        for (int type : new int[] {0xA5, 0xAD, 0xA0, 0xA4, 0xC0, 0xC4, 0xA6, 0xA9}) {
            version(ICBleProtocol.a_2.ICBleProtocolVerBroadcastScaleBM15, 0xBC).up(type, integer("temp", 1, true));
        }
        // ScaleA4, header AC: weights (A5; state 0 live), center of balance (A0, A4, C0, C4), impedances (A6), heart
        // rate (A7); the app writes the user (1). Broadcast, each frame is the advertisement's manufacturer data.
        version(ICBleProtocol.a_2.ICBleProtocolVerScaleA4, 0xAC)
                .up(0xA5, u8("state"), u8("unit"), u8("dianji"), u8("supportZx"), u8("supportPh"), u8("supportHr"),
                        u8("precision_lb"), u8("precision_kg"), num("weight_st_lb", 2, 100), u8("weight_st"),
                        num("weight_lb", 2, 100), s32("weight_g"), num("weight_kg", 2, 100), u8("kg_scale_division"),
                        u8("lb_scale_division"), u8("has_temperature"))
                .up(0xA0, split).up(0xA4, split).up(0xC0, split).up(0xC4, split)
                .up(0xA6, list("adcs", num("adc", 2, 10)), u8("unit"), u8("device_type"))
                .up(0xA7, u8("data_type"), u8("hr"))
                .down(1, u8("device_type"), s32("time"), s32("utc_offset"), u8("unit"), u8("user_index"), u16("height"),
                        num("weight", 2, 100), u8("sex"), u8("age"));
        // BroadcastScale, header AC: the scale's advertisements carry weights (CE, AE live; CA, AA stable; A9) and the
        // impedance (CB, AB); the app answers with its own advertisement, AppBoradcast package 1: MAC, type, unit.
        Field[] broadcastWeight = {u8("unit"), num("weight_kg", 2, 100), num("weight_lb", 2, 100), u8("weight_st"),
                num("weight_st_lb", 2, 100), u8("precision"), integer("weight_g", 3, false), u8("kg_scale_division"),
                u8("lb_scale_division"), u8("has_temperature"), num("temperature", 2, 10)};
        Field[] broadcastImpedance = {group("data", u8("unit"), num("adc", 2, 10))};
        version(ICBleProtocol.a_2.ICBleProtocolVerBroadcastScale, 0xAC)
                .up(0xCE, broadcastWeight).up(0xAE, broadcastWeight).up(0xCA, broadcastWeight).up(0xAA, broadcastWeight)
                .up(0xA9, broadcastWeight).up(0xCB, broadcastImpedance).up(0xAB, broadcastImpedance)
                .up(0xAF, u8("unit"), num("adc", 2, 10), u8("hr"));
        version(ICBleProtocol.a_2.ICBleProtocolVerAppBoradcast, 0xAC).down(1, hex("mac", 6), u8("type"), u8("unit"));
        // JumpRopeOTA: the app loads the image named by "filepath" (see Image) and writes its file info (1), a
        // part's info (2), a block of a part (3), a status request (5) and the finish (6); each device reply is
        // one code (0x80).
        version(ICBleProtocol.a_2.ICBleProtocolVerJumpRopeOTA, 0xAC)
                .up(0x80, u8("resp_type"))
                .down(1, image(s32("size"), (f, v) -> f.length), image(u8("part_count"), (f, v) -> Image.parts(f)))
                .down(2, u8("part_index"), image(u8("part_count"), (f, v) -> Image.parts(f)),
                        image(u16("size"), (f, v) -> Image.part(f, v).length),
                        image(u16("group_count"), (f, v) -> Image.groups(Image.part(f, v))))
                .down(3, u8("part_index"), u16("block_index"), image(bytes("data"), Image::block))
                .down(5).down(6);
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

    /** The version's table; a version named again (two workers' callers) adds to the one it has. */
    static ProtocolTable version(ICBleProtocol.a_2 version, int header) {
        ProtocolTable table = TABLES.containsKey(version) ? TABLES.get(version) : new ProtocolTable(header);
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

    /** A key holding a hex string (a MAC without colons), sent as its {@code bytes} bytes. */
    static Field hex(String key, final int bytes) {
        return new Field(key, bytes) {
            @Override
            void read(Reader in, Map<String, Object> item, Map<String, Object> context) {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < bytes; i++) {
                    s.append(String.format("%02X", in.read(1, false)));
                }
                item.put(key, s.toString());
            }

            @Override
            void write(ByteArrayOutputStream out, Map<String, Object> values) {
                String s = values.get(key) instanceof String ? (String) values.get(key) : "";
                for (int i = 0; i < bytes; i++) {
                    out.write(2 * i + 2 <= s.length() ? Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16) : 0);
                }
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

    /** A list key: a count byte, then that many values of the item field (maps for a group). */
    static Field list(String key, final Field item) {
        return new Field(key, 1) {
            @Override
            void read(Reader in, Map<String, Object> values, Map<String, Object> context) {
                int n = (int) in.read(1, false);
                java.util.List<Object> list = new java.util.ArrayList<>();
                Map<String, Object> one = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    item.read(in, one, context);
                    list.add(one.get(item.key));
                }
                values.put(key, list);
            }

            @Override
            void write(ByteArrayOutputStream out, Map<String, Object> values) {
                Object v = values.get(key);
                java.util.List<?> list = v instanceof java.util.List ? (java.util.List<?>) v : new java.util.ArrayList<Object>();
                put(out, list.size(), 1);
                Map<String, Object> one = new HashMap<>();
                for (Object o : list) {
                    one.put(item.key, o);
                    item.write(out, one);
                }
            }
        };
    }

    /** A byte-string key: two bytes of length, then the bytes; read as a byte[]. */
    static Field bytes(String key) {
        return new Field(key, 2) {
            @Override
            void read(Reader in, Map<String, Object> item, Map<String, Object> context) {
                byte[] b = new byte[(int) in.read(2, false)];
                for (int i = 0; i < b.length; i++) {
                    b[i] = (byte) in.read(1, false);
                }
                item.put(key, b);
            }

            @Override
            void write(ByteArrayOutputStream out, Map<String, Object> values) {
                byte[] b = values.get(key) instanceof byte[] ? (byte[]) values.get(key) : new byte[0];
                put(out, b.length, 2);
                out.write(b, 0, b.length);
            }
        };
    }

    /** What a key holds, worked out from the image file and the caller's values. */
    interface ImageValue {
        Object of(byte[] file, Map<String, Object> values);
    }

    /** A key the app side works out from the image named by "filepath" (empty when unreadable), sent as field. */
    static Field image(final Field field, final ImageValue value) {
        return new Field(field.key, field.size) {
            @Override
            void read(Reader in, Map<String, Object> item, Map<String, Object> context) {
                field.read(in, item, context);
            }

            @Override
            void write(ByteArrayOutputStream out, Map<String, Object> values) {
                byte[] file = Image.read(values);
                Map<String, Object> one = new HashMap<>();
                one.put(field.key, value.of(file == null ? new byte[0] : file, values));
                field.write(out, one);
            }
        };
    }

    /**
     * An upgrade image: the file's bytes, cut into parts of PART bytes, each sent in blocks (groups) of
     * BLOCK bytes. Loading gives "code" (0 read, 1 missing or unreadable, 2 empty) and "partitions",
     * one map per part with its "group_count".
     */
    static final class Image {
        static final int PART = 256;
        static final int BLOCK = 64;

        static byte[] read(Map<String, Object> values) {
            try {
                return java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(String.valueOf(values.get("filepath"))));
            } catch (java.io.IOException | RuntimeException e) {
                return null;
            }
        }

        static java.util.List<Map<String, Object>> load(Map<String, Object> context) {
            byte[] file = read(context);
            Map<String, Object> info = new HashMap<>();
            java.util.List<Map<String, Object>> partitions = new java.util.ArrayList<>();
            info.put("code", file == null ? 1 : file.length == 0 ? 2 : 0);
            for (int i = 0; file != null && i < parts(file); i++) {
                Map<String, Object> part = new HashMap<>();
                part.put("group_count", groups(part(file, i)));
                partitions.add(part);
            }
            info.put("partitions", partitions);
            java.util.List<Map<String, Object>> result = new java.util.ArrayList<>();
            result.add(info);
            return result;
        }

        static int parts(byte[] file) {
            return (file.length + PART - 1) / PART;
        }

        static int groups(byte[] part) {
            return (part.length + BLOCK - 1) / BLOCK;
        }

        /** The part at "part_index"; empty past the end. */
        static byte[] part(byte[] file, Map<String, Object> values) {
            return part(file, Field.number(values, "part_index").intValue());
        }

        static byte[] part(byte[] file, int index) {
            return slice(file, index * PART, PART);
        }

        static byte[] block(byte[] file, Map<String, Object> values) {
            return slice(part(file, values), Field.number(values, "block_index").intValue() * BLOCK, BLOCK);
        }

        private static byte[] slice(byte[] b, int from, int size) {
            int start = Math.min(Math.max(from, 0), b.length);
            return java.util.Arrays.copyOfRange(b, start, Math.min(b.length, start + size));
        }
    }
}
