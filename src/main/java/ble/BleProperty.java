/*
 * Holds the characteristic property flags as an enum whose values are distinct powers of two, so
 * they can be combined with "|" into one bit set.
 */
package ble;

public class BleProperty {

    /**
     * Characteristic property bits, combined with "|" in CharacteristicInfo.properties.
     */
    public enum CharacteristicProperty {
        /**
         * Zero, so it adds no bit when combined. Example: write plus notify is 2 | 8 = 10.
         */
        ICBleCharacteristicPropertyUnSupport(0),
        ICBleCharacteristicPropertyWriteWithoutResponse(1),
        ICBleCharacteristicPropertyWrite(2),
        ICBleCharacteristicPropertyRead(4),
        ICBleCharacteristicPropertyNotify(8);

        private final int value;

        CharacteristicProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
