/*
 * Describes one characteristic by its UUID and an integer bit set of property values.
 */
package ble;

/**
 * A GATT characteristic: its UUID and its BleProperty.CharacteristicProperty bits.
 */
public class CharacteristicInfo {
    public String uuid;
    public Integer properties;
}
