/*
 * Names the service and characteristic that a write went to.
 */
package data;

import ble.CharacteristicInfo;

public class WriteEvent {
    public String serviceUuid;
    public CharacteristicInfo characteristic;
}
