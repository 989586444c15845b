/*
 * Describes one scanned advertisement: identification, signal strength, services, the
 * classification fields BleHandler fills in from the advertisement, and the raw manufacturer
 * bytes.
 */
package ble;

import java.util.List;

import types.CommunicationType;
import types.DeviceType;

/**
 * One advertising device as BleHandler reports it: identifier, MAC, name, RSSI, services, the
 * classification it read from the advertisement (mode, subType, flag) and the manufacturer data.
 */
public class Packet {
    public String identifier;
    public String mac;
    public String name;
    public int rssi;
    public List<String> services;
    public DeviceType deviceType;
    public CommunicationType communicationType;
    public int mode;
    public int subType;
    /** OTA type: 2 marks a device with an OTA upgrader. */
    public int flag;
    public byte[] data;
}
