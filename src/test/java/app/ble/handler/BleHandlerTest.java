/*
 * Runs BleHandler under Robolectric against DeviceStandIn peripherals. It feeds in
 * BleRequestEvents the way other SDK parts post them and collects every BleUploadEvent that
 * BleHandler posts back. Each test starts a fresh SdkHost process with Bluetooth on and the
 * service UUIDs FFB0 and FEB0 configured, and turns Bluetooth off afterwards. post idles after
 * each request, so later assertions see the effects of every earlier request in order. scanned
 * blocks until a device's scan result has arrived and returns the identifier BleHandler attached
 * to it.
 */
package app.ble.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static publish.BleRequestEvent.PublishEventType.*;
import static upload.BleUploadEvent.UploadEventType.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import ble.Packet;
import bus.EventBus;
import data.RssiData;
import devices.DeviceStandIn;
import manager.SdkHost;
import publish.BleRequestEvent;
import publish.BleRequestEvent.PublishEventType;
import request.BaseRequest;
import request.ConnectRequest;
import request.ScanRequest;
import upload.BleUploadEvent;
import upload.BleUploadEvent.UploadEventType;
import util.AppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** BleHandler driven over the bus as the device centre and the workers drive it, with stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class BleHandlerTest {
    static final String FFB0 = "0000FFB0-0000-1000-8000-00805F9B34FB";
    static final String FEB0 = "0000FEB0-0000-1000-8000-00805F9B34FB";
    static final String FFF0 = "0000FFF0-0000-1000-8000-00805F9B34FB";

    /**
     * Filled by the bus listener while tests stream over it through of(); the copy-on-write list
     * lets both happen without a ConcurrentModificationException.
     */
    final List<BleUploadEvent> uploads = new CopyOnWriteArrayList<>();

    @Before
    public void poweredOnHandler() throws Exception {
        SdkHost.newProcess();
        AppContext.getInstance().setContext(SdkHost.phone(true, true));
        AppContext.getInstance().setServiceUuids(Arrays.asList(FFB0, FEB0));
        // Registered before BleHandler is created, so no upload it posts is missed.
        EventBus.register(BleUploadEvent.class, e -> uploads.add((BleUploadEvent) e));
        BleHandler.getInstance();
    }

    @After
    public void bluetoothOff() {
        DeviceStandIn.setBluetoothOn(false);
        SdkHost.idle();
    }

    static void post(PublishEventType type, String identifier, BaseRequest request) {
        // Idling after the post makes each request fully handled before the caller sends the next
        // one.
        SdkHost.postFromSdkThread(BleRequestEvent.create(type, identifier, request));
        SdkHost.idle();
    }

    static ScanRequest scan(String... uuids) {
        ScanRequest request = new ScanRequest();
        request.setDeviceList(new ArrayList<>(Arrays.asList(uuids)));
        return request;
    }

    static DeviceStandIn scale(String mac) {
        // Advertises FFB0, one of the configured service UUIDs, together with fixed manufacturer
        // data.
        return new DeviceStandIn(mac, "Fat").advertiseServices(FFB0).setManufacturerData(new byte[] {(byte) 0xAC, 0x02, 1, 2});
    }

    List<BleUploadEvent> of(UploadEventType type) {
        return uploads.stream().filter(e -> e.type == type).collect(Collectors.toList());
    }

    /** Advertises the device and returns the identifier BleHandler gives it. */
    String scanned(DeviceStandIn device) {
        device.advertise();
        // The identifier used in later requests is read from the event's macAddress field rather
        // than taken from the device, so tests address the device the way BleHandler knows it.
        SdkHost.waitUntil(() -> of(ICBleUploadEventTypeScanDevice).stream().anyMatch(e -> ((Packet) e.data).mac.equals(device.mac)));
        return of(ICBleUploadEventTypeScanDevice).stream()
                .filter(e -> ((Packet) e.data).mac.equals(device.mac)).findFirst().get().macAddress;
    }

    @Test
    public void aSearchAndAStrayStopReleaseNoOtherRequestersFilter() {
        post(ICBlePublishEventTypeStartScan, null, scan(FFF0));
        post(ICBlePublishEventTypeStartScan, null, scan(FFB0));
        DeviceStandIn searched = scale("C0:00:00:00:00:01");
        ConnectRequest search = new ConnectRequest();
        search.mac = searched.mac;
        // A search for one MAC runs alongside the two filtered scans; finding the device must not
        // drop the filters those scans set.
        post(ICBlePublishEventTypeSearch, null, search);
        scanned(searched);
        // A stop with a set that no requester started, then a new filtered start restarts the scan.
        post(ICBlePublishEventTypeStopScan, null, scan(FEB0));
        post(ICBlePublishEventTypeStartScan, null, scan("00001802-0000-1000-8000-00805F9B34FB"));

        // The FFB0 device is counted once and the device advertising another service not at all.
        // This shows that the earlier filters survive both the search and the stray stop, and that
        // the scan does not fall back to accepting everything.
        assertEquals(1, new DeviceStandIn("C0:00:00:00:00:02", "In").advertiseServices(FFB0).advertise());
        assertEquals(0, new DeviceStandIn("C0:00:00:00:00:03", "Out").advertiseServices("0000180F-0000-1000-8000-00805F9B34FB").advertise());
    }

    @Test
    public void scanGattAndRssiResultsGoOutOnceUnderTheirOwnType() {
        DeviceStandIn connected = scale("C0:00:00:00:00:01");
        connected.addCharacteristic(FFB0, "0000FFB2-0000-1000-8000-00805F9B34FB", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        post(ICBlePublishEventTypeStartScan, null, null);
        // A nameless advertisement with BC 01 manufacturer data is passed over, and scanning goes on.
        BluetoothAdapter adapter = AppContext.getInstance().getContext().getSystemService(BluetoothManager.class).getAdapter();
        ScanResult nameless = new ScanResult(adapter.getRemoteDevice("C0:00:00:00:00:09"),
                ScanRecord.parseFromBytes(new byte[] {7, (byte) 0xFF, (byte) 0xBC, 0x01, 1, 2, 3, 4}), -60, 0);
        // Delivered straight into every active scan's callback, because no DeviceStandIn
        // advertises this result.
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            scan.scanCallback().onScanResult(1, nameless);
        }
        String a = scanned(connected);
        // Scanned but never connected, so characteristic discovery for it below must end with an
        // exception.
        String neverConnected = scanned(scale("C0:00:00:00:00:02"));
        post(ICBlePublishEventTypeStopScan, null, null);
        post(ICBlePublishEventTypeConnect, a, null);
        SdkHost.waitUntil(() -> connected.isConnected());
        post(ICBlePublishEventTypeDiscoverService, a, new ScanRequest());
        // The wait makes service discovery finish before the characteristic request that follows
        // it.
        SdkHost.waitUntil(() -> !of(ICBleUploadEventTypeDiscoverService).isEmpty());

        ScanRequest characteristics = new ScanRequest();
        characteristics.setServiceCharacteristics(FFB0, new ArrayList<>());
        post(ICBlePublishEventTypeDiscoverCharacteristic, a, characteristics);
        post(ICBlePublishEventTypeDiscoverCharacteristic, neverConnected, characteristics);
        post(ICBlePublishEventTypeReadRSSI, a, null);
        // Past BleHandler's 7 s timeouts, started before.
        SdkHost.waitPast(7000);

        List<BleUploadEvent> discovered = of(ICBleUploadEventTypeDiscoverCharacteristic);
        // Two uploads, one per request: neither is posted a second time when its timeout later
        // runs out.
        assertEquals(2, discovered.size());
        assertEquals(a, discovered.get(0).macAddress);
        assertNull(discovered.get(0).exception);
        assertEquals(neverConnected, discovered.get(1).macAddress);
        assertNotNull(discovered.get(1).exception);
        List<BleUploadEvent> rssi = of(ICBleUploadEventTypeReadRSSI);
        // Only the first ReadRSSI upload is checked; its data arrives as RssiData.
        assertEquals(Integer.valueOf(-60), ((RssiData) rssi.get(0).data).rssi);
    }
}
