/*
 * A single-method callback: the scanner calls onScanDevice with each device's ScanDeviceInfo.
 */
package scan;

import model.ScanDeviceInfo;

/**
 * Receives the devices a scan finds; passed to DeviceManager.startScan.
 */
public interface ScanCallback2 {
    void onScanDevice(ScanDeviceInfo deviceInfo);
}
