/*
 * Each constant carries its numeric code; BleUtils.toBfaType maps a code back and gives
 * ICBFATypeUnknown for any code not listed.
 */
package types;

/**
 * Body-fat algorithm type; the value is the algorithm code that scales report and the
 * workers test (8, 9, 10, 17). Code 0 is no algorithm type.
 */
public enum BfaType {
    ICBFATypeUnknown(0),
    ICBFATypeWLA08(8),
    ICBFATypeWLA09(9),
    ICBFATypeWLA10(10),
    ICBFATypeWLA17(17);

    private final int value;

    BfaType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
