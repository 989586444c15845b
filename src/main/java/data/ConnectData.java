/*
 * Holds a single connection state, which is null until set.
 */
package data;

import types.ConnectState;

public class ConnectData {
    public ConnectState state;
}
