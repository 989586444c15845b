/*
 * parse walks the record once, one structure at a time. Each structure's first byte counts its
 * type byte plus its data, so a length byte L spans L + 1 bytes. The data of every complete
 * structure goes to segments whatever its type, and the UUID-list and manufacturer types are also
 * decoded into the other fields. A null record gives an empty parser.
 */
package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Splits a raw advertisement record into its AD structures (length, type, data): segments holds
 * each structure's data in order, manufacturerData the data of the first manufacturer-specific
 * structure (0xFF), serviceUuids the full UUIDs of the service lists.
 */
public class ScanRecordParser {

    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805F9B34FB";

    public List<byte[]> segments = new ArrayList<>();
    public byte[] manufacturerData;
    public List<String> serviceUuids = new ArrayList<>();

    public static ScanRecordParser parse(byte[] record) {
        ScanRecordParser parser = new ScanRecordParser();
        if (record == null) {
            return parser;
        }
        int i = 0;
        // A zero length ends the significant part; a structure running past the end is dropped.
        while (i < record.length) {
            // Example: 03 03 E0 FF has length 3, type 0x03 and data E0 FF.
            int len = record[i] & 0xFF;
            if (len == 0 || i + 1 + len > record.length) {
                break;
            }
            int type = record[i + 1] & 0xFF;
            // The data runs from after the type byte to the end of the structure, len − 1 bytes,
            // so a structure with length 1 adds an empty array.
            byte[] data = Arrays.copyOfRange(record, i + 2, i + 1 + len);
            parser.segments.add(data);
            switch (type) {
                // Types 0x02/0x03, 0x04/0x05 and 0x06/0x07 are the incomplete and complete lists
                // of 16-, 32- and 128-bit service UUIDs.
                case 0x02:
                case 0x03:
                    parser.addUuids(data, 2);
                    break;
                case 0x04:
                case 0x05:
                    parser.addUuids(data, 4);
                    break;
                case 0x06:
                case 0x07:
                    parser.addUuids(data, 16);
                    break;
                case 0xFF:
                    // Only the first manufacturer structure is kept, and its data begins with the
                    // two-byte company identifier.
                    if (parser.manufacturerData == null) {
                        parser.manufacturerData = data;
                    }
                    break;
                default:
                    break;
            }
            i += 1 + len;
        }
        return parser;
    }

    /** UUIDs are little-endian in the record. */
    private void addUuids(byte[] data, int size) {
        // Only whole UUIDs are read; trailing bytes fewer than size are ignored.
        for (int off = 0; off + size <= data.length; off += size) {
            StringBuilder hex = new StringBuilder();
            // Reversing the bytes gives the usual written form: E0 FF becomes FFE0, which then
            // expands to 0000FFE0-0000-1000-8000-00805F9B34FB.
            for (int k = off + size - 1; k >= off; k--) {
                hex.append(String.format(Locale.US, "%02X", data[k] & 0xFF));
            }
            String h = hex.toString();
            if (size == 2) {
                serviceUuids.add("0000" + h + BASE_UUID_SUFFIX);
            } else if (size == 4) {
                serviceUuids.add(h + BASE_UUID_SUFFIX);
            } else {
                // The 32 hex digits are split 8-4-4-4-12 into the standard UUID layout.
                serviceUuids.add(h.substring(0, 8) + "-" + h.substring(8, 12) + "-" + h.substring(12, 16)
                        + "-" + h.substring(16, 20) + "-" + h.substring(20));
            }
        }
    }
}
