/*
 * Bean over one scan result: name, MAC, signal strength, service UUIDs and the device's type,
 * subtype and communication type.
 */
package model;

import java.util.List;

import api.DeviceSubType;
import types.CommunicationType;
import types.DeviceType;

/**
 * A device found by a scan, as handed to the scan callback.
 */
public class ScanDeviceInfo {
    private String name;
    private String macAddr;
    /**
     * rssi is a primitive int, so an unset value reads 0, not null.
     */
    private int rssi;
    /**
     * setServices keeps the caller's list itself, so later changes to that list show through
     * getServices.
     */
    private List<String> services;
    private DeviceType type;
    private DeviceSubType subType;
    /**
     * Every reference field is null until its setter runs.
     */
    private CommunicationType communicationType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        // The address is stored exactly as given; no format check or case change happens here.
        this.macAddr = macAddr;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public List<String> getServices() {
        return services;
    }

    public void setServices(List<String> services) {
        this.services = services;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public DeviceSubType getSubType() {
        return subType;
    }

    public void setSubType(DeviceSubType subType) {
        this.subType = subType;
    }

    public CommunicationType getCommunicationType() {
        return communicationType;
    }

    public void setCommunicationType(CommunicationType communicationType) {
        this.communicationType = communicationType;
    }
}
