package ota;

import static manager.SdkHost.device;
import static manager.SdkHost.postFromSdkThread;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;

import deviceevent.DevicePublishEvent;
import devicerequest.DeviceOperationRequest;
import devices.DeviceStandIn;
import devices.OtaDevice;
import manager.SdkHost;
import manager.SdkTestBase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OtaUpgrader started by the device centre for an OTA entry, with a stand-in upgradable scale. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpgraderTest extends SdkTestBase {
    static final String MAC = "C0:00:00:00:00:24";
    /**
     * Prefix of each percent callback line; what follows it, up to the closing bracket, is
     * "status, value".
     */
    static final String PERCENT = "onReceiveUpgradePercent [ClientContext{mac=" + MAC + "}, ";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String firmware;

    @Before
    public void startWithFirmware() throws Exception {
        // 600 bytes: parts of 256, 256 and 88 bytes, in 4, 4 and 2 blocks of at most 64.
        firmware = OtaDevice.firmware(new File(folder.getRoot(), "firmware.bin").getPath(), 600);
        start(SdkHost.phone(true, true));
    }

    /** Posts the OTA entry on the bus as a host does, and advertises until the centre's scan finds the device. */
    OtaDevice upgrade(OtaDevice device, String path) {
        return upgrade(device, path, false);
    }

    /** The same, with Bluetooth turned off and on while the centre's scan waits for the device when toggle is set. */
    OtaDevice upgrade(OtaDevice device, String path, boolean toggle) {
        DeviceOperationRequest request = new DeviceOperationRequest();
        request.devices = List.of(device(MAC));
        request.filePath = path;
        // Posted from the SDK thread, as a host posts it, with no listener argument, so results
        // come only through the facade's listener.
        postFromSdkThread(DevicePublishEvent.create(DevicePublishEvent.PublishEventType.ICWPublishEventTypeAddOTADevices, null, request));
        if (toggle) {
            // Turning Bluetooth off ends the running scans, as on a phone.
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            // Waits until a scan is registered, so the toggle happens while the centre is waiting
            // for the device.
            SdkHost.waitUntil(() -> !shadowOf(scanner).getScanCallbacks().isEmpty());
            // Iterates over a copy, because stopScan removes entries from the shadow's callback
            // list.
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                scanner.stopScan(callback);
            }
            DeviceStandIn.setBluetoothOn(false);
            SdkHost.idle();
            DeviceStandIn.setBluetoothOn(true);
        }
        SdkHost.waitUntil(() -> device.device.advertise() > 0);
        // Waits for a final status, the first percent whose status is not Upgrading.
        SdkHost.waitUntil(() -> percents().stream().anyMatch(p -> !p.contains("Upgrading")));
        return device;
    }

    List<String> percents() {
        List<String> list = new ArrayList<>();
        synchronized (seen) {
            for (String s : seen) {
                if (s.startsWith(PERCENT)) {
                    // For example, "…, ICUpgradeStatusUpgrading, 10]" becomes
                    // "ICUpgradeStatusUpgrading, 10".
                    list.add(s.substring(PERCENT.length(), s.length() - 1));
                }
            }
        }
        return list;
    }

    List<Object> types(OtaDevice device) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : device.received()) {
            // Each packet becomes its package_type, with ".block" added for block packets, so the
            // third block gives "3.2".
            list.add(m.get("package_type") + (m.containsKey("block_index") ? "." + m.get("block_index") : ""));
        }
        return list;
    }

    /** The centre's entries: the OTA one goes when its worker ends. */
    static List<?> entries() {
        try {
            // The centre keeps its entries private, so the field is read by reflection.
            Field f = app.devicemanager.DeviceManager.class.getDeclaredField("entries");
            f.setAccessible(true);
            return (List<?>) f.get(app.devicemanager.DeviceManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void writesTheWholeFileInPartsAndBlocksWithPercentsThenSuccessAndTheEntryGoes() throws Exception {
        OtaDevice device = upgrade(new OtaDevice(MAC, firmware), firmware);
        // Success alone is not enough: the test also waits for the disconnect and for the entry to
        // be removed.
        SdkHost.waitUntil(() -> !device.device.isConnected() && entries().isEmpty());

        assertTrue(device.upgraded());
        // Ten blocks in total (4 + 4 + 2), and each one adds 10, so the percents run from 10 to
        // 100 and then Success is reported at 100.
        assertEquals(List.of("ICUpgradeStatusUpgrading, 10", "ICUpgradeStatusUpgrading, 20", "ICUpgradeStatusUpgrading, 30",
                "ICUpgradeStatusUpgrading, 40", "ICUpgradeStatusUpgrading, 50", "ICUpgradeStatusUpgrading, 60",
                "ICUpgradeStatusUpgrading, 70", "ICUpgradeStatusUpgrading, 80", "ICUpgradeStatusUpgrading, 90",
                "ICUpgradeStatusUpgrading, 100", "ICUpgradeStatusSuccess, 100"), percents());
        // A status request, then per part its info and its blocks, then the finish.
        assertEquals(List.of("5", "2", "3.0", "3.1", "3.2", "3.3", "2", "3.0", "3.1", "3.2", "3.3", "2", "3.0", "3.1", "6"),
                types(device));
        // Index 11 is the third part's info, after "5", the first "2" with 4 blocks and the second
        // "2" with 4 blocks; its 88 bytes need two 64-byte blocks.
        Map<String, Object> last = device.received().get(11);
        assertEquals(Map.of("package_type", 2, "part_index", 2, "part_count", 3, "size", 88, "group_count", 2), last);
    }

    @Test
    public void bluetoothOffAndOnWhileTheScanWaitsStillUpgrades() throws Exception {
        OtaDevice device = upgrade(new OtaDevice(MAC, firmware), firmware, true);
        SdkHost.waitUntil(() -> !device.device.isConnected() && entries().isEmpty());
        assertTrue(device.upgraded());
    }

    @Test
    public void aBlockThatFailsTheCheckMakesThePartStartAgainFromItsFirstBlock() throws Exception {
        OtaDevice device = new OtaDevice(MAC, firmware);
        // Only part 1 is affected: it sends blocks 0 to 2, then its info is sent again and all
        // four blocks follow, as the expected sequence shows.
        device.garble(1, 2);
        upgrade(device, firmware);
        SdkHost.waitUntil(() -> !device.device.isConnected());

        assertTrue(device.upgraded());
        assertEquals(List.of("5", "2", "3.0", "3.1", "3.2", "3.3", "2", "3.0", "3.1", "3.2", "2", "3.0", "3.1", "3.2", "3.3",
                "2", "3.0", "3.1", "6"), types(device));
        assertEquals("ICUpgradeStatusSuccess, 100", percents().get(percents().size() - 1));
    }

    @Test
    public void aFileThatDoesNotExistEndsInFailureWithoutConnecting() throws Exception {
        OtaDevice device = upgrade(new OtaDevice(MAC, firmware), new File(folder.getRoot(), "missing.bin").getPath());
        SdkHost.waitUntil(() -> entries().isEmpty());

        assertEquals(List.of("ICUpgradeStatusFailFileInvalid, 0"), percents());
        assertTrue(device.received().isEmpty());
        assertFalse(device.device.isConnected());
    }
}
