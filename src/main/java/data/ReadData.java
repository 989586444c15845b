/*
 * Pairs the bytes read with the service and characteristic they belong to.
 */
package data;

import ble.CharacteristicInfo;

public class ReadData {
    public String serviceUuid;
    public CharacteristicInfo characteristic;
    public byte[] data;
}
