// Stand-in for a Bluetooth LE device (scale, ruler, kitchen scale, rope) played over Robolectric's Bluetooth shadows.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * One device seen by the app's android.bluetooth code. It advertises a record built from its name,
 * service UUIDs and manufacturer data (broadcast devices put each frame there and advertise again);
 * on connectGatt it answers the connection, offers its services for discovery, lets notifications
 * be switched on, answers reads from the values set here, records every write and hands it to the
 * device part ({@link WriteHandler}), which answers with {@link #notify(String, byte[])}.
 */
public class DeviceStandIn {

    /** The device-specific part: decodes what the app wrote and notifies the answer frames. */
    public interface WriteHandler {
        void onWrite(DeviceStandIn device, String characteristicUuid, byte[] data);
    }

    /** One write of the app, in the order the device received them. */
    public static class Write {
        public final String characteristicUuid;
        public final byte[] data;

        Write(String characteristicUuid, byte[] data) {
            this.characteristicUuid = characteristicUuid;
            this.data = data;
        }
    }

    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String BASE_UUID_TAIL = "-0000-1000-8000-00805f9b34fb";

    public final String mac;
    public final String name;
    /**
     * A real device's signal strength changes from reading to reading; here every advertisement
     * and every remote RSSI read report this one value.
     */
    public int rssi = -60;
    private final BluetoothDevice device;
    private final List<String> advertisedServices = new ArrayList<>();
    private byte[] manufacturerData;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final List<Write> writes = new ArrayList<>();
    private final List<Write> unanswered = new ArrayList<>();
    private final Set<String> subscribed = new LinkedHashSet<>();
    private WriteHandler writeHandler;
    private boolean answering;
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;

    public DeviceStandIn(String mac, String name) {
        this.mac = mac.toUpperCase();
        this.name = name;
        // The adapter caches devices by address, so the app's getRemoteDevice finds this instance.
        this.device = adapter().getRemoteDevice(this.mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    /** Turns the adapter on or off and tells the app, as the system does, with ACTION_STATE_CHANGED. */
    public static void setBluetoothOn(boolean on) {
        int state = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        BluetoothAdapter adapter = adapter();
        int old = adapter.getState();
        shadowOf(adapter).setState(state);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        if (old != state) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED);
            intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, old);
            intent.putExtra(BluetoothAdapter.EXTRA_STATE, state);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }

    static BluetoothAdapter adapter() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSystemService(BluetoothManager.class).getAdapter();
    }

    public DeviceStandIn advertiseServices(String... uuids) {
        advertisedServices.addAll(Arrays.asList(uuids));
        return this;
    }

    public DeviceStandIn setManufacturerData(byte[] data) {
        manufacturerData = data;
        return this;
    }

    public DeviceStandIn setWriteHandler(WriteHandler handler) {
        writeHandler = handler;
        return this;
    }

    /**
     * Adds a characteristic (and its service on first use). Notify and indicate characteristics get
     * the client configuration descriptor that the app writes to subscribe.
     */
    public BluetoothGattCharacteristic addCharacteristic(String serviceUuid, String characteristicUuid, int properties) {
        BluetoothGattService service = findService(serviceUuid);
        if (service == null) {
            service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            services.add(service);
        }
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(c);
        return c;
    }

    /** The value the app gets when it reads this characteristic (device information and the like). */
    public void setValue(String characteristicUuid, byte[] value) {
        findCharacteristic(characteristicUuid).setValue(value);
    }

    /**
     * Sends the current advertisement to every running scan whose filters it matches, the way the
     * stack reports a device in range. Returns how many scans got it.
     */
    public int advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi,
                SystemClock.elapsedRealtimeNanos());
        int count = 0;
        for (BluetoothLeScanner scanner : scanners()) {
            ShadowBluetoothLeScanner shadow = shadowOf(scanner);
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadow.getActiveScans())) {
                if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    count++;
                }
            }
        }
        return count;
    }

    /** A broadcast device's frame: put into the manufacturer data and advertised. */
    public int broadcast(byte[] frame) {
        manufacturerData = frame;
        return advertise();
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    private static List<BluetoothLeScanner> scanners() {
        List<BluetoothLeScanner> result = new ArrayList<>();
        for (BluetoothAdapter a : Arrays.asList(adapter(), BluetoothAdapter.getDefaultAdapter())) {
            BluetoothLeScanner scanner = a.getBluetoothLeScanner();
            if (scanner != null && !result.contains(scanner)) {
                result.add(scanner);
            }
        }
        return result;
    }

    /** The raw record: flags, then the name, the service UUIDs and the manufacturer data when set. */
    byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putField(out, 0x01, new byte[]{0x06});
        if (name != null) {
            putField(out, 0x09, name.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream short16 = new ByteArrayOutputStream();
        ByteArrayOutputStream long128 = new ByteArrayOutputStream();
        for (String s : advertisedServices) {
            UUID u = UUID.fromString(s);
            if (u.toString().endsWith(BASE_UUID_TAIL) && u.toString().startsWith("0000")) {
                int v = (int) (u.getMostSignificantBits() >>> 32);
                short16.write(v & 0xFF);
                short16.write((v >> 8) & 0xFF);
            } else {
                for (long half : new long[]{u.getLeastSignificantBits(), u.getMostSignificantBits()}) {
                    for (int i = 0; i < 8; i++) {
                        long128.write((int) (half >>> (8 * i)) & 0xFF);
                    }
                }
            }
        }
        if (short16.size() > 0) {
            putField(out, 0x03, short16.toByteArray());
        }
        if (long128.size() > 0) {
            putField(out, 0x07, long128.toByteArray());
        }
        if (manufacturerData != null) {
            putField(out, 0xFF, manufacturerData);
        }
        return out.toByteArray();
    }

    private static void putField(ByteArrayOutputStream out, int type, byte[] data) {
        out.write(data.length + 1);
        out.write(type);
        out.write(data, 0, data.length);
    }

    /** connectGatt under Robolectric makes the gatt and calls this; nothing reports the link by itself. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new DeviceSide());
        shadow.setRssi(rssi);
        for (BluetoothGattService s : services) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if (!c.getDescriptors().isEmpty()) {
                    shadow.allowCharacteristicNotification(c);
                }
            }
        }
        shadow.notifyConnection(mac);
    }

    /** The device drops the link (powered off, walked away). */
    public void disconnect() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** Notifies a frame on a characteristic, as the device does after the app subscribed. */
    public void notify(String characteristicUuid, byte[] value) {
        if (!isConnected()) {
            throw new IllegalStateException(mac + " is not connected");
        }
        // A real peripheral notifies only after the app enables notifications through the client
        // configuration descriptor; here any connected device delivers the frame, and the
        // subscription is only recorded for isSubscribed.
        BluetoothGattCharacteristic c = findCharacteristic(characteristicUuid);
        c.setValue(value);
        appCallback.onCharacteristicChanged(gatt, c, value);
    }

    /** Notifies a package that goes out in several frames (the codec's chunks), one after another. */
    public void notify(String characteristicUuid, List<byte[]> frames) {
        for (byte[] frame : frames) {
            notify(characteristicUuid, frame);
        }
    }

    public boolean isSubscribed(String characteristicUuid) {
        synchronized (subscribed) {
            return subscribed.contains(UUID.fromString(characteristicUuid).toString());
        }
    }

    public List<Write> getWrites() {
        synchronized (writes) {
            return new ArrayList<>(writes);
        }
    }

    /**
     * The app's own advertisement (the broadcast path of BleHandler): each 16-bit service UUID gives
     * back its two bytes, in order. Null when the app has not advertised.
     */
    public static byte[] appAdvertisement() {
        BluetoothLeAdvertiser advertiser = adapter().getBluetoothLeAdvertiser();
        AdvertiseData data = advertiser == null ? null : shadowOf(advertiser).getLastAdvertisingData();
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (ParcelUuid u : data.getServiceUuids()) {
            int v = (int) (u.getUuid().getMostSignificantBits() >>> 32);
            out.write((v >> 8) & 0xFF);
            out.write(v & 0xFF);
        }
        return out.toByteArray();
    }

    private BluetoothGattService findService(String uuid) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(UUID.fromString(uuid))) {
                return s;
            }
        }
        return null;
    }

    private BluetoothGattCharacteristic findCharacteristic(String uuid) {
        for (BluetoothGattService s : services) {
            BluetoothGattCharacteristic c = s.getCharacteristic(UUID.fromString(uuid));
            if (c != null) {
                return c;
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid + " on " + mac);
    }

    /**
     * Writes are answered in the order they came, after the app has had its write confirmation; a
     * write made inside that confirmation waits for the one before it.
     */
    private void answerWrites() {
        synchronized (unanswered) {
            if (answering) {
                return;
            }
            answering = true;
        }
        try {
            while (true) {
                Write w;
                synchronized (unanswered) {
                    if (unanswered.isEmpty()) {
                        answering = false;
                        return;
                    }
                    w = unanswered.remove(0);
                }
                if (writeHandler != null) {
                    writeHandler.onWrite(this, w.characteristicUuid, w.data);
                }
            }
        } catch (RuntimeException e) {
            synchronized (unanswered) {
                answering = false;
            }
            throw e;
        }
    }

    /** Sits between the shadow gatt and the app's callback: sees writes and subscriptions. */
    private class DeviceSide extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : Arrays.copyOf(c.getValue(), c.getValue().length);
            Write w = new Write(c.getUuid().toString(), value);
            synchronized (writes) {
                writes.add(w);
            }
            synchronized (unanswered) {
                unanswered.add(w);
            }
            appCallback.onCharacteristicWrite(g, c, status);
            answerWrites();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            appCallback.onCharacteristicRead(g, c, value, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            appCallback.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (CLIENT_CONFIG.equals(d.getUuid())) {
                String uuid = d.getCharacteristic().getUuid().toString();
                boolean on = d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0;
                synchronized (subscribed) {
                    if (on) {
                        subscribed.add(uuid);
                    } else {
                        subscribed.remove(uuid);
                    }
                }
            }
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            appCallback.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int value, int status) {
            appCallback.onReadRemoteRssi(g, value, status);
        }
    }
}
