package manager;

import static manager.SdkHost.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import api.DeviceSubType;
import bus.EventBus;
import devices.DeviceStandIn;
import devices.FatScale;
import model.ClientContext;
import model.MeasureData;
import model.ScanDeviceInfo;
import publish.BleRequestEvent;
import setting.SettingPublish;
import types.CommunicationType;
import types.DeviceType;
import types.Sex;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The facade's jobs, through the bus, the device centre, BleHandler and the workers, with stand-in devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest extends SdkTestBase {
    static final String FFB0 = "0000FFB0-0000-1000-8000-00805F9B34FB";

    /**
     * Add and remove callback results as "add|remove mac code", kept in the order the SDK calls
     * back.
     */
    final List<String> results = new ArrayList<>();

    /** Adds a stand-in fat scale and waits until its worker has connected and set it up. */
    FatScale connected(String mac) {
        // The scale is added through the facade, and the helper returns only after setup() holds
        // three entries, so measurements sent afterwards reach a set-up worker.
        FatScale scale = new FatScale(mac);
        add(scale.device, this::added, () -> scale.setup().size() == 3);
        return scale;
    }

    /** The BMI of the scale's next locked 70 kg reading, as the listener gets it. */
    double bmi(FatScale scale) {
        // Only readings that arrive after this index count, so a stabilized reading from an
        // earlier call is not taken again.
        int before = data.size();
        // Sends a 70 kg reading, so the BMI depends only on the user height the worker holds: 70 /
        // 1.75² ≈ 22.9 for 175 cm.
        scale.measure(new double[] {70.0}, 500);
        SdkHost.waitUntil(() -> stable(before) != null);
        return stable(before).bmi;
    }

    /**
     * Returns the first stabilized MeasureData in data from index from on, or null while none has
     * arrived; bmi() polls it until it is non-null.
     */
    MeasureData stable(int from) {
        for (Object o : data.subList(from, data.size())) {
            if (o instanceof MeasureData && ((MeasureData) o).isStabilized) {
                return (MeasureData) o;
            }
        }
        return null;
    }

    /**
     * Used as the AddDeviceCallback; a null device is written as "null", as the add-with-null-MAC
     * case expects.
     */
    void added(ClientContext device, Object code) {
        results.add("add " + (device == null ? null : device.mac) + " " + code);
    }

    void removed(ClientContext device, Object code) {
        results.add("remove " + (device == null ? null : device.mac) + " " + code);
    }

    @Test
    public void initFailsWithoutBleFeatureOrLocationPermission() throws Exception {
        // No Bluetooth LE feature but location granted: init still reports, with false.
        start(SdkHost.phone(false, true));
        assertEquals(List.of("onInitFinish [false]"), seen);

        // Singletons survive between runs, so a new process is needed before init can be tried
        // again, this time with the feature but without the permission.
        SdkHost.newProcess();
        seen.clear();
        start(SdkHost.phone(true, false));
        SdkHost.idle();
        assertEquals(List.of("onInitFinish [false]"), seen);
    }

    @Test
    public void initFinishesOnFirstStateThenEachChangeIsReportedAndDevicesReconnect() {
        start(SdkHost.phone(true, true));
        FatScale scale = connected("C0:00:00:00:00:01");
        DeviceStandIn.setBluetoothOn(false);
        SdkHost.idle();
        DeviceStandIn.setBluetoothOn(true);
        // Six callbacks: init, the first power-on, the connect, power-off, power-on and the
        // reconnect that follows it.
        SdkHost.waitUntil(() -> seen.size() == 6);
        String connected = "onDeviceConnectionChanged [ClientContext{mac=C0:00:00:00:00:01}, ICDeviceConnectStateConnected]";
        assertEquals(List.of("onInitFinish [true]", "onBleState [ICBleStatePoweredOn]", connected,
                "onBleState [ICBleStatePoweredOff]", "onBleState [ICBleStatePoweredOn]", connected), seen);
        assertTrue(scale.device.isConnected());
    }

    @Test
    public void initWithoutAListenerDropsItsCallbacksUntilOneIsSet() throws Exception {
        // This first init has no listener set, so its callbacks have nowhere to go.
        DeviceManager.getInstance().init(SdkHost.config(SdkHost.phone(false, true)));
        SdkHost.idle();
        SdkHost.newProcess();
        DeviceManager manager = DeviceManager.getInstance();
        // A second init in a fresh process, still with no listener; its onInitFinish and first
        // Bluetooth state come before setListener and are dropped, so the power-off is the only
        // callback seen.
        manager.init(SdkHost.config(SdkHost.phone(true, true)));
        SdkHost.idle();
        manager.setListener(SdkHost.listener(seen, data));
        DeviceStandIn.setBluetoothOn(false);
        SdkHost.waitUntil(() -> !seen.isEmpty());
        assertEquals(List.of("onBleState [ICBleStatePoweredOff]"), seen);
    }

    @Test
    public void removingAConnectedDeviceDisconnectsItThenSucceeds() {
        start(SdkHost.phone(true, true));
        FatScale scale = connected("C0:00:00:00:00:01");
        DeviceManager.getInstance().removeDevice(device("C0:00:00:00:00:01"), this::removed);
        SdkHost.waitUntil(() -> results.size() == 2);
        assertFalse(scale.device.isConnected());
        assertEquals(List.of("add C0:00:00:00:00:01 ICAddDeviceCallBackCodeSuccess",
                "remove C0:00:00:00:00:01 ICRemoveDeviceCallBackCodeSuccess"), results);
        // The disconnect reaches the listener on its own, possibly after the remove result, so the
        // test waits for it separately.
        SdkHost.waitUntil(() -> seen.contains("onDeviceConnectionChanged [ClientContext{mac=C0:00:00:00:00:01}, ICDeviceConnectStateDisconnected]"));
    }

    @Test
    public void userInfoReachesRunningAndLaterWorkersUnlessTheDeviceHasItsOwn() {
        DeviceManager manager = start(SdkHost.phone(true, true));
        // The shared user is given before any worker exists; workers started later still get it.
        manager.updateUserInfo(SdkHost.user(Sex.ICSexTypeMale, 175, 30));
        // A user setting posted directly on the bus for device 05 alone, as if it came from the
        // facade, with a height of 200 cm.
        SettingPublish own = new SettingPublish();
        own.code = SettingPublish.SettingCode.ICSettingPublishCodeSetUserInfo;
        own.device = device("C0:00:00:00:00:05");
        own.data = SdkHost.user(Sex.ICSexTypeMale, 200, 30);
        SdkHost.idle();
        // Posted after idle(), so init has finished and the bus listeners are registered before
        // the event is sent.
        EventBus.post(own);
        FatScale shared = connected("C0:00:00:00:00:01");
        FatScale ownUser = connected("C0:00:00:00:00:05");
        // Shared user 175 cm gives 70 / 1.75² ≈ 22.86; device 05's own 200 cm gives 70 / 2.0² =
        // 17.5.
        assertEquals(22.9, bmi(shared), 0.05);
        assertEquals(17.5, bmi(ownUser), 0.05);

        // Updating the shared user reaches the running worker, giving 70 / 1.6² ≈ 27.3, while
        // device 05 keeps its own user and stays at 17.5.
        manager.updateUserInfo(SdkHost.user(Sex.ICSexTypeMale, 160, 30));
        SdkHost.idle();
        assertEquals(27.3, bmi(shared), 0.05);
        assertEquals(17.5, bmi(ownUser), 0.05);
    }

    @Test
    public void checkBleSupportFollowsTheFeatureAndVersionIsGiven() {
        Application app = SdkHost.phone(false, false);
        assertFalse(DeviceManager.getInstance().checkBleSupport(app));
        // The return value is not used: the call switches the feature on, and the same app then
        // reports it.
        SdkHost.phone(true, false);
        assertTrue(DeviceManager.getInstance().checkBleSupport(app));
        assertEquals("1.0.9_1_build_258_c393e76_20201014165143", DeviceManager.getInstance().getSdkVersion());
    }

    @Test
    public void scanGivesDeviceFieldsAndSubtypes() {
        DeviceManager manager = start(SdkHost.phone(true, true));
        // Keyed by MAC, so repeated adverts of one device leave one entry; it is filled by the
        // scan callback while waitUntil polls its size.
        Map<String, ScanDeviceInfo> found = new ConcurrentHashMap<>();
        manager.startScan(info -> found.put(info.getMacAddr(), info));
        SdkHost.idle();
        // Rows of MAC, the hex byte placed second in the manufacturer data, and the advertised
        // name; the assertions below give the type, subtype and communication type that each row
        // is expected to produce.
        String[][] adverts = {
            {"C0:00:00:00:00:01", "22", "Fat"}, {"C0:00:00:00:00:02", "24", "Fat"}, {"C0:00:00:00:00:03", "26", "Fat"},
            {"C0:00:00:00:00:04", "28", "Fat"}, {"C0:00:00:00:00:05", "53", "Ruler"}, {"C0:00:00:00:00:06", "13", "Weight"},
            {"C0:00:00:00:00:07", "A4", "Fat"},
        };
        for (String[] a : adverts) {
            DeviceStandIn d = new DeviceStandIn(a[0], a[2]).advertiseServices(FFB0)
                    .setManufacturerData(new byte[] {(byte) 0xAC, (byte) Integer.parseInt(a[1], 16), 1, 2});
            d.rssi = -50;
            d.advertise();
        }
        // Each device only has to be seen once; the map's size reaches the table's length when
        // every MAC has arrived.
        SdkHost.waitUntil(() -> found.size() == adverts.length);

        ScanDeviceInfo first = found.get("C0:00:00:00:00:01");
        assertEquals("Fat", first.getName());
        assertEquals(-50, first.getRssi());
        assertEquals(List.of(FFB0.toLowerCase()), first.getServices());
        assertEquals(DeviceType.ICDeviceTypeFatScale, first.getType());
        assertEquals(CommunicationType.ICDeviceCommunicationTypeConnect, first.getCommunicationType());
        // Row 01 is a fat scale with no subtype, while rows 02 and 03 both map to the same
        // eight-electrode subtype.
        assertNull(first.getSubType());
        assertEquals(DeviceSubType.ICDeviceSubTypeEightElectrode, found.get("C0:00:00:00:00:02").getSubType());
        assertEquals(DeviceSubType.ICDeviceSubTypeEightElectrode, found.get("C0:00:00:00:00:03").getSubType());
        assertEquals(DeviceSubType.ICDeviceSubTypeEightElectrode2, found.get("C0:00:00:00:00:04").getSubType());
        assertEquals(DeviceType.ICDeviceTypeRuler, found.get("C0:00:00:00:00:05").getType());
        assertEquals(DeviceSubType.ICDeviceSubTypeHeight, found.get("C0:00:00:00:00:05").getSubType());
        assertEquals(DeviceType.ICDeviceTypeWeightScale, found.get("C0:00:00:00:00:06").getType());
        assertNull(found.get("C0:00:00:00:00:06").getSubType());
        // Row 07 is reported as a broadcast device rather than a connecting one, yet it still
        // carries a subtype.
        assertEquals(CommunicationType.ICDeviceCommunicationTypeBroadcast, found.get("C0:00:00:00:00:07").getCommunicationType());
        assertEquals(DeviceSubType.ICDeviceSubTypeEightElectrode, found.get("C0:00:00:00:00:07").getSubType());
    }

    @Test
    public void scanNeedsBluetoothOnAndStopScanTwicePostsOneStop() {
        DeviceManager manager = start(SdkHost.phone(true, true));
        List<BleRequestEvent.PublishEventType> requests = new ArrayList<>();
        // Records every scan request the facade posts, so the test can check how many start and
        // stop requests reach the bus.
        EventBus.register(BleRequestEvent.class, e -> requests.add(((BleRequestEvent) e).type));
        List<String> found = new ArrayList<>();
        DeviceStandIn scale = new DeviceStandIn("C0:00:00:00:00:01", "Fat").advertiseServices(FFB0)
                .setManufacturerData(new byte[] {(byte) 0xAC, 0x02, 1, 2});

        DeviceStandIn.setBluetoothOn(false);
        SdkHost.idle();
        // A scan started while Bluetooth is off posts no start request, and it is not started
        // later when Bluetooth comes back on.
        manager.startScan(info -> found.add(info.getMacAddr()));
        SdkHost.idle();
        DeviceStandIn.setBluetoothOn(true);
        SdkHost.idle();
        // advertise() returns how many scans received the advert; zero shows that no scan is
        // running.
        assertEquals(0, scale.advertise());
        assertEquals(List.of(), requests);

        manager.startScan(info -> found.add(info.getMacAddr()));
        SdkHost.idle();
        scale.advertise();
        SdkHost.waitUntil(() -> found.size() == 1);
        // The second stopScan finds no running scan and posts nothing, so only one stop request
        // follows the one start request.
        manager.stopScan();
        manager.stopScan();
        SdkHost.idle();
        assertEquals(Arrays.asList(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStartScan,
                BleRequestEvent.PublishEventType.ICBlePublishEventTypeStopScan), requests);
        // After the stop no scan receives the advert.
        assertEquals(0, scale.advertise());
    }

    @Test
    public void addAndRemoveAnswerWithTheirCodes() throws Exception {
        DeviceManager manager = DeviceManager.getInstance();
        // Both the add and the remove are called before init, so each is answered with its
        // not-initialised code.
        manager.addDevice(device("AA:BB:CC:DD:EE:01"), this::added);
        manager.removeDevice(device("AA:BB:CC:DD:EE:01"), this::removed);
        SdkHost.waitUntil(() -> results.size() == 2);
        assertEquals(List.of("add AA:BB:CC:DD:EE:01 ICAddDeviceCallBackCodeFailedAndSDKNotInit",
                "remove AA:BB:CC:DD:EE:01 ICRemoveDeviceCallBackCodeFailedAndSDKNotInit"), results);

        SdkHost.newProcess();
        results.clear();
        start(SdkHost.phone(true, true));
        manager = DeviceManager.getInstance();
        // A MAC that is too short is refused as a parameter error, as is a null MAC inside
        // addDevices; addDevices answers each device with its own callback.
        manager.addDevice(device("AA:BB:CC"), this::added);
        // The colon-free form is accepted as it stands.
        manager.addDevices(List.of(device(null), device("AA:BB:CC:DD:EE:01"), device("AABBCCDDEE02")), this::added);
        manager.addDevice(device("AA:BB:CC:DD:EE:01"), this::added);
        // Removal matches the MAC string as it was added, so the colon form of 02 is not found
        // while the colon-free form is removed.
        manager.removeDevice(device("AA:BB:CC:DD:EE:02"), this::removed);
        manager.removeDevice(device("AABBCCDDEE02"), this::removed);
        SdkHost.waitUntil(() -> results.size() == 7);
        assertEquals(List.of("add AA:BB:CC ICAddDeviceCallBackCodeFailedAndDeviceParamError",
                "add null ICAddDeviceCallBackCodeFailedAndDeviceParamError",
                "add AA:BB:CC:DD:EE:01 ICAddDeviceCallBackCodeSuccess",
                "add AABBCCDDEE02 ICAddDeviceCallBackCodeSuccess",
                "add AA:BB:CC:DD:EE:01 ICAddDeviceCallBackCodeFailedAndExist",
                "remove AA:BB:CC:DD:EE:02 ICRemoveDeviceCallBackCodeFailedAndNotExist",
                "remove AABBCCDDEE02 ICRemoveDeviceCallBackCodeSuccess"), results);
    }
}
