/*
 * Names a service and a characteristic and whether notification is on for it.
 */
package data;

import ble.CharacteristicInfo;

public class NotifyData {
    public String serviceUuid;
    public CharacteristicInfo characteristic;
    public boolean enabled;
}
