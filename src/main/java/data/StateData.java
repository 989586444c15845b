/*
 * Holds a single Bluetooth state value, which is null until set.
 */
package data;

import types.BleState;

public class StateData {
    public BleState state;
}
