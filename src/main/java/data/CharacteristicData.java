/*
 * Pairs a service UUID with a list of its characteristic descriptions.
 */
package data;

import java.util.List;

import ble.CharacteristicInfo;

public class CharacteristicData {
    public String serviceUuid;
    public List<CharacteristicInfo> characteristics;
}
