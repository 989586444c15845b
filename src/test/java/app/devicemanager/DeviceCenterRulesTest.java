/*
 * Drives DeviceManager only through EventBus. Device commands go in as DevicePublishEvents, and
 * BLE state and results go in as BleUploadEvents. Meanwhile seen records, in order, every
 * BleRequestEvent the centre posts and each add or remove result it reports. Each test starts in a
 * fresh SdkHost process with Bluetooth already reported powered on, and some tests also read the
 * centre's entries and tasks directly.
 */
package app.devicemanager;

import static manager.SdkHost.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.devicemanager.DeviceManager.FlowType;
import ble.Packet;
import bus.EventBus;
import data.ConnectData;
import data.StateData;
import deviceevent.DevicePublishEvent;
import devicerequest.DeviceOperationRequest;
import deviceresult.DeviceOperateResult;
import manager.SdkHost;
import publish.BleRequestEvent;
import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.DeviceType;
import upload.BleUploadEvent;
import upload.UploadEvents;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device centre's own rules, driven over the bus as the facade and BleHandler drive it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceCenterRulesTest {
    final List<String> seen = new ArrayList<>();
    DeviceManager center;

    @Before
    public void poweredOnCenter() throws Exception {
        SdkHost.newProcess();
        center = DeviceManager.getInstance();
        EventBus.register(BleRequestEvent.class, e -> seen.add(((BleRequestEvent) e).type.name()));
        EventBus.register(UploadEvents.class, e -> {
            Object result = ((UploadEvents) e).data;
            if (result instanceof DeviceOperateResult) {
                DeviceOperateResult r = (DeviceOperateResult) result;
                // Records the add code when there is one, otherwise the remove code, so one line
                // format covers both kinds of result.
                seen.add(r.device.mac + " " + (r.addCode != null ? r.addCode : r.removeCode));
            }
        });
        StateData on = new StateData();
        on.state = BleState.ICBleStatePoweredOn;
        // Powered on before any command, because the tests expect the centre to post search and
        // scan requests as soon as devices are added.
        EventBus.post(BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeStateChanged, null, on, null));
    }

    static void command(DevicePublishEvent.PublishEventType type, String mac) {
        DeviceOperationRequest request = new DeviceOperationRequest();
        // Every command carries one device, a file path and no-op callbacks, so the same request
        // works for a normal add, an OTA add and a delete.
        request.devices = List.of(device(mac));
        request.filePath = "firmware.bin";
        request.addCallback = (device, code) -> { };
        request.removeCallback = (device, code) -> { };
        EventBus.post(DevicePublishEvent.create(type, null, request));
    }

    @Test
    public void macsMatchEqualReversedOrOffByOneInTheLastByte() {
        center.addEntry(device("AA:BB:CC:DD:EE:01"), FlowType.ICDeviceFlowTypeNormal, "");
        center.addEntry(device("AA:BB:CC:DD:EE:FF"), FlowType.ICDeviceFlowTypeOTA, "");
        FlowType normal = FlowType.ICDeviceFlowTypeNormal;
        // Each of these matches the first entry. The forms are: lower case without colons; the
        // bytes reversed; the last byte 02 or 00; and the reversed form with its last byte AB, one
        // above the reversed entry's AA.
        for (String same : new String[] {"aabbccddee01", "01:EE:DD:CC:BB:AA", "AA:BB:CC:DD:EE:02", "AA:BB:CC:DD:EE:00",
                "01:EE:DD:CC:BB:AB"}) {
            assertEquals(same, "AA:BB:CC:DD:EE:01", center.findDevice(same, normal).mac);
        }
        // None of these match. The cases are: a last byte two away; a different first byte; only
        // five bytes; and a reversed form that is off by one in its first byte rather than its
        // last.
        for (String other : new String[] {"AA:BB:CC:DD:EE:03", "AB:BB:CC:DD:EE:01", "AA:BB:CC:DD:EE", "02:EE:DD:CC:BB:AA"}) {
            assertNull(other, center.findDevice(other, normal));
        }
        // The OTA entry's last byte FF has no neighbour 00.
        assertNull(center.findDevice("AA:BB:CC:DD:EE:00", FlowType.ICDeviceFlowTypeOTA));
    }

    @Test
    public void anOtaEntryTakesOverTheDevicesNormalOne() {
        command(DevicePublishEvent.PublishEventType.ICWPublishEventTypeAddDevices, "AA:BB:CC:DD:EE:01");
        command(DevicePublishEvent.PublishEventType.ICWPublishEventTypeAddOTADevices, "AA:BB:CC:DD:EE:01");
        command(DevicePublishEvent.PublishEventType.ICWPublishEventTypeAddDevices, "AA:BB:CC:DD:EE:02");
        // The OTA add for 01 reports no add result and posts StartScan instead of a Search. The
        // later normal add for 02 still gets its own success and Search.
        assertEquals(List.of("AA:BB:CC:DD:EE:01 ICAddDeviceCallBackCodeSuccess", "ICBlePublishEventTypeSearch",
                "ICBlePublishEventTypeStartScan",
                "AA:BB:CC:DD:EE:02 ICAddDeviceCallBackCodeSuccess", "ICBlePublishEventTypeSearch"), seen);
    }

    @Test
    public void aRemovalEndsOnlyWhenItsWorkerEnds() {
        command(DevicePublishEvent.PublishEventType.ICWPublishEventTypeAddDevices, "AA:BB:CC:DD:EE:01");
        Packet scale = new Packet();
        scale.identifier = "id-1";
        scale.mac = "AA:BB:CC:DD:EE:01";
        scale.deviceType = DeviceType.ICDeviceTypeFatScale;
        scale.communicationType = CommunicationType.ICDeviceCommunicationTypeConnect;
        // The search result links identifier id-1 to a connect-type fat scale, so deleting it
        // afterwards needs a Disconnect.
        EventBus.post(BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSearch, "id-1", scale, null));
        // Clears the add and search traffic, so only what the delete causes is checked.
        seen.clear();

        command(DevicePublishEvent.PublishEventType.ICWPublishEventTypeDeleteDevices, "AA:BB:CC:DD:EE:01");
        // Until the disconnection is reported, the delete has posted only the Disconnect and
        // reported no result.
        assertEquals(List.of("ICBlePublishEventTypeDisconnect"), seen);
        ConnectData gone = new ConnectData();
        gone.state = ConnectState.ICDeviceConnectStateDisconnected;
        // Reported under the same id-1 the search result used, which is how the centre ties it to
        // the pending removal.
        EventBus.post(BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeConnectChanged, "id-1", gone, null));
        assertEquals(List.of("ICBlePublishEventTypeDisconnect", "AA:BB:CC:DD:EE:01 ICRemoveDeviceCallBackCodeSuccess"), seen);
        // Both the worker task and the entry are gone once the removal has been reported.
        assertEquals(0, center.tasks.size());
        assertEquals(0, center.entries.size());
    }
}
