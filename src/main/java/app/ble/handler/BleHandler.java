/*
 * Runs the app's Bluetooth LE work as one shared instance. Requests arrive on the event bus as
 * BleRequestEvent, handleBleEvent sends them to the scan, search, connect, GATT and advertising
 * helpers, and results and failures go back out as BleUploadEvent. Scanning is reference-counted
 * and shared between callers. Scan results are sorted into Packet records and kept in devices, a
 * map that is also saved to and restored from CacheStore. GATT helpers find devices by identifier
 * and share one timeout slot per identifier, and most platform callbacks move their work onto
 * TaskRunner.
 */
package app.ble.handler;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.ParcelUuid;

import util.AppContext;
import util.BitReader;
import util.BleUtils;
import util.CacheStore;
import util.CountdownTimer;
import util.Logger;
import util.ScanRecordParser;
import util.TaskRunner;

import cn.icomon.icbleprotocol.ICBleProtocol;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import types.BleState;
import types.CommunicationType;
import types.ConnectState;
import types.DeviceType;

import bus.BusEvent;
import bus.EventBus;

import publish.BleRequestEvent;

import upload.BleUploadEvent;

import request.BaseRequest;
import request.ConnectRequest;
import request.NotifyRequest;
import request.ReadRequest;
import request.ScanRequest;
import request.WriteRequest;

import error.BleErrorCode;
import error.BleErrors;

import ble.BleProperty;
import data.CharacteristicData;
import ble.CharacteristicInfo;
import data.ConnectData;
import data.NotifyData;
import ble.Packet;
import data.ReadData;
import data.RssiData;
import data.ServiceData;
import data.StateData;
import data.WriteEvent;

import global.GlobalEvent;

/**
 * Used as one shared handler from getInstance and subscribed to BleRequestEvent and GlobalEvent in
 * registerCallbacks. The public constructor does no setup, so an instance built directly has null
 * collections and counters until init runs.
 */
public class BleHandler implements EventBus.BusListener {

    /**
     * Boxed constant used only as the monitor for lazy creation in getInstance.
     */
    private static final Integer LOCK = 1;
    private static BleHandler instance = null;
    /**
     * MODE_IDLE and MODE_ACTIVE are the two values of scanPhase, which onScanIntervalTimeout flips
     * to take and release one unfiltered scan reference in turn.
     */
    private static final Integer MODE_IDLE = 0;
    private static final Integer MODE_ACTIVE = 1;
    /**
     * startTimeout uses this length for every per-identifier timeout, not only connecting.
     * Disconnect, service and characteristic discovery, notify setup and the delayed connect retry
     * all wait 7000 ms.
     */
    private static final Integer CONNECT_TIMEOUT_MS = 7000;
    /**
     * Period of scanIntervalTimer, and the minimum gap since lastScanTime before
     * onScanIntervalTimeout may start or stop a scan.
     */
    private static final Integer SCAN_INTERVAL_MS = 4000;
    private final String tag = "BleHanlder";
    /**
     * True from a startScan until the stopScan that brings scanRefCount to zero, or until
     * resetState. While it is true, startScan stops the running platform scan before it starts a
     * new one with the updated filter set.
     */
    private boolean scanning;
    /**
     * Number of outstanding startScan calls. stopScan lowers it and stops the platform scan only
     * when it reaches zero, and negative values are clamped back to zero.
     */
    private Integer scanRefCount;
    /**
     * Number of active scan requests made without services. While it is above zero, getFilterUuids
     * returns null and no service filter narrows the scan.
     */
    private Integer unfilteredScanCount;

    /**
     * Payloads waiting to go on air, aired one at a time from the head by updateAdvertising.
     * addAdvertisement skips a payload that is byte-equal to one already queued.
     */
    List<AdvertiseEntry> advertiseQueue;
    /**
     * Drives updateAdvertising every 100 ms. It is null when no pass is pending, which lets
     * scheduleAdvertising tell whether it must create one.
     */
    CountdownTimer advertiseTimer;
    /**
     * Whether leAdvertiser is currently started with advertiseCallback, so stopAdvertising is only
     * called after a start.
     */
    boolean advertising;
    BluetoothLeAdvertiser leAdvertiser;
    AdvertiseCallback advertiseCallback;
    /**
     * Last mapped adapter state. handleBleEvent drops every request unless this is powered on, and
     * stays Unsupported when no BluetoothManager exists.
     */
    private BleState state;
    /**
     * Built once in init and used only in handleScanResult, for manufacturer data that starts with
     * 0xBC and comes without service UUIDs.
     */
    private ICBleProtocol protocol;
    /**
     * Every known device, keyed by its generated identifier. addDevice fills it from scans and
     * restoreDevices from the cache, and lookups by MAC walk all entries.
     */
    private HashMap<String, DeviceInfo> devices;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * MAC addresses of searches not yet matched. Each one holds one unfiltered scan reference
     * until handleScanResult sees the device or stopSearch drops it.
     */
    private ArrayList<String> pendingSearches;
    /**
     * One service list per filtered startScan call. stopScan removes the first list whose UUIDs
     * match the ones it is given, ignoring case and order.
     */
    private ArrayList<List<String>> serviceFilters;
    /**
     * At most one pending timeout per identifier. Starting another replaces it, so overlapping
     * operations on one device share a single slot.
     */
    private HashMap<String, CountdownTimer> timeoutTimers;
    private BluetoothLeScanner leScanner;
    private ScanCallback scanCallback;
    private BluetoothGattCallback gattCallback;
    private BluetoothStateReceiver stateReceiver;
    /**
     * cacheDevicesKey holds the stored device list and cacheVersionKey the version written with
     * it. restoreDevices reads the list only when the stored version equals cacheVersion, so
     * raising cacheVersion discards older caches on the next start.
     */
    private String cacheDevicesKey = "ICBLE";
    private String cacheVersionKey = "ICBLE_VER";
    private Integer cacheVersion = 7;

    private int scanPhase = MODE_IDLE;
    /**
     * Repeating scan interval timer. It restarts itself each time it fires and runs until
     * stopScanIntervalTimer or restartScanIntervalTimer replaces it.
     */
    private CountdownTimer scanIntervalTimer;
    /**
     * Wall-clock milliseconds of the last scan start or final stop. onScanIntervalTimeout does
     * nothing while less than SCAN_INTERVAL_MS has passed since then.
     */
    private long lastScanTime = 0;

    public BleHandler() {
    }

    /**
     * Creates and initialises the handler on the first call. init runs inside the lock, so bus
     * registration, the adapter lookup and the cache restore finish before any caller gets the
     * instance.
     */
    public static BleHandler getInstance() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new BleHandler();
                instance.init();
            }
        }
        return instance;
    }

    /**
     * Queues a payload to be advertised as a list of 16-bit service UUIDs and makes sure the
     * advertising timer runs. A duplicate must match in both length and every byte, so a different
     * array with the same content is still skipped.
     */
    private void addAdvertisement(byte[] advData) {
        int i = 0;

        // Equality is checked by content. After a full comparison, one differing byte is enough to
        // move on to the next entry.
        for (AdvertiseEntry ent : this.advertiseQueue) {
            if (advData.length == ent.data.length) {
                boolean equ = true;
                for (i = 0; i < advData.length; i++) {
                    if (advData[i] != ent.data[i]) {
                        equ = false;
                    }
                }

                if (equ) {
                    return;
                }

            }
        }

        AdvertiseEntry entry = new AdvertiseEntry();
        entry.data = advData;
        // updateAdvertising keeps an entry on air for at least this many milliseconds. Because
        // lastTime is stored in whole seconds, the check moves in 1000 ms steps.
        entry.interval = 1000;
        ArrayList<ParcelUuid> services = new ArrayList<ParcelUuid>();

        // Each pair of bytes becomes one 16-bit UUID placed in the Bluetooth base UUID, built from
        // the pair's hex text with spaces removed. A 6-byte payload gives three UUIDs, a 5-byte
        // payload gives two and drops the last byte, and an empty payload gives an entry with no
        // UUIDs.
        for (i = 0; i != advData.length / 2; i++) {
            byte[] v = new byte[]{advData[i * 2], advData[i * 2 + 1]};
            String uuid = String.format("0000%s-0000-1000-8000-00805F9B34FB", BleUtils.bytesToHex(v).replace(" ", ""));
            services.add(ParcelUuid.fromString(uuid));
        }

        entry.serviceUuids = services;
        this.advertiseQueue.add(entry);
        // Adding to the queue alone is not enough; the timer must exist for updateAdvertising to
        // pick the entry up.
        this.scheduleAdvertising();
    }

    /**
     * Merges every stored service filter into one UUID array for the platform scan, with
     * duplicates removed by exact string. It returns null while any unfiltered request is active,
     * so a filtered request cannot narrow the scan another caller needs. The same UUID written in
     * two different letter cases stays twice.
     */
    private UUID[] getFilterUuids() {

        if (this.unfilteredScanCount > 0) {
            return null;
        }

        HashSet<String> uuids = new HashSet<String>();


        for (List<String> filter : this.serviceFilters) {
            uuids.addAll(filter);
        }

        UUID[] result = new UUID[uuids.size()];
        int i = 0;
        for (Object id : uuids) {

            // UUID.fromString throws IllegalArgumentException on malformed text, and that
            // exception leaves startScan after the counters and filters have already been updated.
            UUID uuid = UUID.fromString(id.toString());
            if (uuid != null) {
                result[i] = uuid;
                i++;
            }
        }

        return result;
    }

    /**
     * Registers one more scan user and restarts the platform scan with the filters of all users. A
     * non-empty services list is stored as a filter; null or empty counts as unfiltered. The
     * platform fixes a scan's filters when the scan starts, so a scan that is already running is
     * stopped and started again rather than left alone.
     */
    private void startScan(List<String> services) {
        // Clamps counters that earlier unbalanced stops may have pushed below zero, before
        // counting this request.
        if (scanRefCount < 0) {
            this.scanRefCount = 0;
        }

        if (unfilteredScanCount < 0) {
            this.unfilteredScanCount = 0;
        }
        if (services != null && services.size() > 0) {
            serviceFilters.add(services);
        } else {
            this.unfilteredScanCount++;
        }

        // Computed after this request is recorded, so it includes this call's services. It is null
        // whenever any unfiltered request exists.
        UUID[] serviceUuids = getFilterUuids();

        if (this.scanning) {
            try {
                // Fixed 30 ms pauses sit between scanner calls here and before most GATT calls in
                // this class. They block the calling thread each time.
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                this.leScanner.stopScan(this.scanCallback);
            } catch (Exception e) {
                Logger.info(this.tag, "stop scan exception: " + e.getLocalizedMessage());
            }
        }

        // The counters change before the platform call. A startScan that throws below still leaves
        // the reference counted and scanning true, so the caller's matching stopScan is still
        // needed.
        this.scanRefCount++;
        this.scanning = true;

        try {
            Thread.sleep(30L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Filters are built only when this call has services. If an unfiltered request is also
        // active, serviceUuids is null and the list stays empty, so this scan matches every
        // advertiser.
        if (services != null && services.size() != 0) {
            List<ScanFilter> filters = new ArrayList<>();
            // While an unfiltered scan is active there are no service filters
            if (serviceUuids != null) {
                for (UUID uuid : serviceUuids) {
                    ScanFilter filter = (new ScanFilter.Builder()).setServiceUuid(ParcelUuid.fromString(uuid.toString())).build();
                    filters.add(filter);
                }
            }

            // The same scan settings are used in both branches; only the filter list differs.
            ScanSettings setting = (new ScanSettings.Builder()).setScanMode(2).build();
            Logger.info(this.tag, "start scan2, refCount=%d", this.scanRefCount);
            // Stamping the start time and restarting the interval timer makes
            // onScanIntervalTimeout wait a full interval after this start.
            this.lastScanTime = System.currentTimeMillis();
            restartScanIntervalTimer();

            try {
                this.leScanner.startScan(filters, setting, this.scanCallback);
            } catch (Exception e) {
                Logger.info(this.tag, "start scan exception: " + e.getLocalizedMessage());
            }

        } else {
            Logger.info(this.tag, "start scan1, refCount=%d", this.scanRefCount);

            // An empty filter list means the platform reports every advertiser it hears.
            ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();


            ScanSettings setting = (new ScanSettings.Builder()).setScanMode(2).build();

            Logger.info(this.tag, "start scan2, refCount=%d", this.scanRefCount);
            this.lastScanTime = System.currentTimeMillis();
            restartScanIntervalTimer();
            try {
                this.leScanner.startScan(filters, setting, this.scanCallback);
            } catch (Exception e) {
                Logger.info(this.tag, "start scan exception: " + e.getLocalizedMessage());
            }
        }


    }

    /**
     * Cancels any running interval timer before creating a new one, so at most one exists. The new
     * timer calls onScanIntervalTimeout after SCAN_INTERVAL_MS.
     */
    private void restartScanIntervalTimer() {
        if (this.scanIntervalTimer != null) {
            this.scanIntervalTimer.cancel();
            this.scanIntervalTimer = null;
        }

        this.scanIntervalTimer = CountdownTimer.create(SCAN_INTERVAL_MS, new CountdownTimer.TaskCallback() {
            public void run() {
                BleHandler.this.onScanIntervalTimeout();
            }
        });
        this.scanIntervalTimer.start();
        Logger.info(this.tag, "start scan interval timer");
    }

    /**
     * Cancels and drops the interval timer. Calling it when no timer exists does nothing.
     */
    private void stopScanIntervalTimer() {
        if (this.scanIntervalTimer != null) {
            Logger.info(this.tag, "stop scan interval timer");
            this.scanIntervalTimer.cancel();
            this.scanIntervalTimer = null;
        }
    }

    /**
     * Looks for one device by MAC. A MAC already pending is ignored with an error log and takes no
     * second scan reference. A device already in devices is reported at once from stored data;
     * otherwise the MAC is queued and one unfiltered scan reference is taken, which
     * handleScanResult or stopSearch later releases.
     */
    private void startSearch(String mac) {
        Logger.info(this.tag, "start search %s", mac);

        for (String ent : this.pendingSearches) {
            if (BleUtils.isSameMac(mac, ent)) {
                Logger.error(this.tag, "%s already in cache", mac);
                return;
            }
        }

        DeviceInfo d = findDeviceByMac(mac);

        if (d != null) {
            Logger.info(this.tag, "already search device:%s", mac);

            // No fresh advertisement is at hand, so rssi is 0 and data is null. mode receives the
            // stored subType and subType receives deviceSubType, the reverse of how addDevice
            // stores these two values.
            Packet pkg = new Packet();
            pkg.identifier = d.identifier;
            pkg.services = d.services;
            pkg.name = d.name;
            pkg.mac = d.mac;
            pkg.deviceType = d.deviceType;
            pkg.communicationType = d.communicationType;
            pkg.rssi = 0;
            pkg.mode = d.subType;
            pkg.subType = d.deviceSubType;
            pkg.data = null;

            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSearch, d.identifier, pkg, null);
            EventBus.post(ev);
        } else {
            Logger.info(this.tag, "cache no device:%s, start scan", mac);
            // The MAC is queued before the scan starts, so a result delivered right away can
            // already be matched.
            this.pendingSearches.add(mac);

            // start common scan
            this.startScan(new ArrayList<String>());
        }

    }

    /**
     * Removes the first matching pending MAC and releases the unfiltered scan reference
     * startSearch took for it. When nothing matches, for example because a scan result already
     * satisfied the search, no reference is released, so the count is not lowered twice.
     */
    private void stopSearch(String mac) {
        Logger.info(this.tag, "stop search %s", mac);

        for (String ent : this.pendingSearches) {
            if (BleUtils.isSameMac(mac, ent)) {
                // The list changes inside the for-each loop, and the break right after it keeps
                // the iterator from being advanced again.
                this.pendingSearches.remove(ent);
                Logger.info(this.tag, "remove search %s", mac);
                this.stopScan(new ArrayList<String>());
                break;
            }
        }
    }

    /**
     * Releases one scan reference. A non-empty services list removes the first matching stored
     * filter; null or empty releases an unfiltered reference. Example: startScan([A]) then
     * startScan(null) gives a count of 2 with 1 unfiltered; stopScan([a]) removes the filter and
     * leaves a count of 1, and the running scan is not restarted. The platform scan and the
     * interval timer stop only when the count reaches zero.
     */
    public void stopScan(List<String> services) {
        // With no references left, this only clears the count and stops the interval timer, and
        // the scanner is not called.
        if (this.scanRefCount <= 0) {
            Logger.info(this.tag, "no start scan, so no stop scan");
            this.scanRefCount = 0;
            stopScanIntervalTimer();
        } else {


            if (services != null && services.size() != 0) {
                int i = -1;
                int found = -1;
                for (List<String> filter : this.serviceFilters) {
                    i++;
                    // A stored filter matches when it has the same size and holds each requested
                    // UUID, ignoring case. Only containment is checked, so a request of [A, A]
                    // matches a stored [A, B].
                    if (services.size() != filter.size()) {
                        continue;
                    } else {
                        boolean equ = true;
                        for (String key : services) {
                            boolean search = false;
                            for (Object s : filter) {
                                if (key.equalsIgnoreCase(s.toString())) {
                                    search = true;
                                    break;
                                }
                            }

                            if (!search) {
                                equ = false;
                                break;
                            }
                        }

                        if (equ) {
                            found = i;
                            break;
                        }
                    }
                }

                // When no stored filter matches, the list is left as it is, but the reference
                // count below still drops.
                if (found >= 0) {
                    this.serviceFilters.remove(found);
                }
            } else {
                this.unfilteredScanCount--;
            }

            this.scanRefCount--;
            Logger.info(this.tag, "stop scan, ref count = %d", this.scanRefCount);
            if (this.unfilteredScanCount <= 0) {
                this.unfilteredScanCount = 0;
            }

            // On the last release, all unfiltered references are cleared too, so a later startScan
            // begins from zero.
            if (this.scanRefCount <= 0) {
                stopScanIntervalTimer();
                this.scanRefCount = 0;

                this.unfilteredScanCount = 0;

                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Stamping the stop time keeps onScanIntervalTimeout from acting during the next
                // interval.
                this.lastScanTime = System.currentTimeMillis();
                this.leScanner.stopScan(this.scanCallback);
                this.scanning = false;
                Logger.info(this.tag, "no scan ref count , so stop scan");
            }
        }
    }

    /**
     * Creates the 100 ms advertising timer only when none exists. updateAdvertising cancels it and
     * sets it to null once the queue is empty, so the next addAdvertisement creates a fresh one.
     */
    void scheduleAdvertising() {
        if (this.advertiseTimer == null) {
            this.advertiseTimer = CountdownTimer.create(100, new CountdownTimer.TaskCallback() {
                public void run() {
                    BleHandler.this.updateAdvertising();
                }
            });
            this.advertiseTimer.start();
        }
    }

    /**
     * Turns notifications or indications on or off for one characteristic and posts exactly one
     * SetNotify event. The checks run in this order: unknown identifier, characteristic not found,
     * characteristic with neither the notify nor the indicate bit, then whether the platform
     * accepts the change. Success is posted once the descriptor writes are issued, without waiting
     * for them to complete.
     */
    private void setNotify(boolean enable, final String identifier, final String serviceUuid, final String characteristicUuid) {
        final DeviceInfo d = findDeviceByIdentifier(identifier);
        if (d != null) {
            Logger.info(d.mac, "set notify, characteristic:%s", characteristicUuid);
            final BluetoothGattCharacteristic c = findCharacteristic(identifier, serviceUuid, characteristicUuid);
            if (c != null) {
                final NotifyData result = new NotifyData();
                CharacteristicInfo characteristic = new CharacteristicInfo();
                result.characteristic = characteristic;
                characteristic.uuid = characteristicUuid;
                characteristic.properties = this.convertProperties(c.getProperties());
                result.serviceUuid = serviceUuid;
                result.enabled = enable;

                // Bits 16 and 32 are the two that convertProperties maps to Notify. A
                // characteristic with neither bit set is reported as not supported.
                if ((c.getProperties() & 16) > 0 || (c.getProperties() & 32) > 0) {
                    // The timeout covers the pause and the calls below, and it is cancelled on
                    // this same thread before the event is posted. It fires only if these steps
                    // block for longer than CONNECT_TIMEOUT_MS.
                    startTimeout(identifier, new CountdownTimer.TaskCallback() {
                        public void run() {
                            Logger.info(d.mac, "set notify timeout, characteristic:%s", characteristicUuid);

                            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_SETNOTIFY_TIMEOUT);
                            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSetNotify, identifier, result, e);
                            EventBus.post(ev);
                        }
                    });
                    BluetoothGatt gatt = d.gatt;

                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // setCharacteristicNotification only changes local delivery on the phone. The
                    // descriptor writes that follow are what ask the remote device to start or
                    // stop sending.
                    boolean bSet = gatt.setCharacteristicNotification(c, enable);
                    if (bSet) {
                        List<BluetoothGattDescriptor> descList = c.getDescriptors();
                        if (descList != null && descList.size() > 0) {
                            // Every descriptor of the characteristic gets the value. When both
                            // bits are set, the indication check runs second and overwrites the
                            // notification value; for example, properties 0x30 with enable true
                            // writes the indication value. Disabling writes the disable value in
                            // both cases.
                            for (BluetoothGattDescriptor descriptor : descList) {
                                byte[] value = null;
                                if ((c.getProperties() & 16) > 0) {
                                    if (enable) {
                                        value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                                    } else {
                                        value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                    }
                                }

                                if ((c.getProperties() & 32) > 0) {
                                    if (enable) {
                                        value = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
                                    } else {
                                        value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
                                    }
                                }

                                descriptor.setValue(value);
                                // The boolean results of writeDescriptor are ignored, so a refused
                                // descriptor write still ends in a success event.
                                gatt.writeDescriptor(descriptor);
                            }
                        }
                    }

                    this.cancelTimeout(identifier);
                    result.enabled = enable;
                    BleUploadEvent ev;
                    if (bSet) {
                        Logger.info(d.mac, "set notify success");
                        ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSetNotify, identifier, result, null);
                    } else {
                        Logger.error(d.mac, "set notify error");
                        // A refused setCharacteristicNotification posts a fixed GATT error code
                        // with null data. The not-supported case instead carries the filled-in
                        // result.
                        Exception e = BleErrors.createGatt(-15663104, "GATT Exception:-15663104");
                        ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, e);
                    }

                    EventBus.post(ev);
                } else {
                    Logger.error(d.mac, "set notify error, not support");
                    Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_SETNOTIFY_CHARACTERISTIC_NOT_SUPPORT);
                    BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSetNotify, identifier, result, e);
                    EventBus.post(ev);
                }
            } else {
                Logger.error(d.mac, "set notify error, not found");
                Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_SETNOTIFY_CHARACTERISTIC_NIL);
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, e);
                EventBus.post(ev);
            }
        } else {
            Logger.error(this.tag, "set notify failed, mac=%s not found", identifier);
            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, e);
            EventBus.post(ev);
        }

    }

    /**
     * Issues one characteristic write and reports only failures found before the write is sent;
     * success comes later from onCharacteristicWrite. Null or empty data is rejected before any
     * device lookup. delay is the request's option value in milliseconds, slept on the calling
     * thread before writing.
     */
    private void writeCharacteristic(byte[] data, String identifier, String serviceUuid, String characteristicUuid, WriteRequest.WriteType type, int delay) {
        if (data != null && data.length != 0) {
            DeviceInfo d = findDeviceByIdentifier(identifier);
            if (d != null) {
                Logger.info(d.mac, "write value ,service=%s, characteristic=%s", serviceUuid, characteristicUuid);
                BluetoothGattCharacteristic c = findCharacteristic(identifier, serviceUuid, characteristicUuid);
                if (c != null) {
                    // Bit 8 is plain write and bit 4 is write without response, as
                    // convertProperties maps them. Either bit allows the write.
                    if ((c.getProperties() & 8) > 0 || (c.getProperties() & 4) > 0) {
                        BluetoothGatt gatt = d.gatt;
                        c.setValue(data);
                        // Only the without-response request type selects WRITE_TYPE_NO_RESPONSE;
                        // every other type writes with response.
                        c.setWriteType(type == WriteRequest.WriteType.ICBlePWriteDataTypeWriteWithoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

                        try {
                            // A negative delay makes Thread.sleep throw IllegalArgumentException,
                            // which leaves this method without posting any event.
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // false means the platform refused to queue the write, for example while
                        // another GATT operation is running on this connection. No
                        // onCharacteristicWrite follows, so the error is posted here.
                        boolean bSuccess = gatt.writeCharacteristic(c);
                        if (!bSuccess) {
                            Logger.error(d.mac, "write value error");
                            WriteEvent ev = new WriteEvent();
                            CharacteristicInfo characteristic = new CharacteristicInfo();
                            ev.characteristic = characteristic;
                            characteristic.uuid = this.uuidToString(c.getUuid());
                            characteristic.properties = this.convertProperties(c.getProperties());
                            ev.serviceUuid = serviceUuid;
                            Exception e = BleErrors.createGatt(-15663103, "Write Exception:-15663103");
                            BleUploadEvent upload = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeWriteData, this.getDeviceIdentifier(gatt.getDevice()), ev, e);
                            EventBus.post(upload);
                        }
                    } else {
                        Logger.error(d.mac, "write value error, not support write");
                        Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_WRITEDATA_CHARACTERISTIC_NOT_WRITE);
                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeWriteData, identifier, null, e);
                        EventBus.post(ev);
                    }
                } else {
                    Logger.error(d.mac, "write value error, not found");
                    Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_NOT_FOUND_CHARACTERISTIC);
                    BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeWriteData, identifier, null, e);
                    EventBus.post(ev);
                }
            } else {
                Logger.error(this.tag, "write value, mac=%s not found", identifier);
                Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeWriteData, identifier, null, e);
                EventBus.post(ev);
            }
        } else {
            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_WRITEDATA_DATA_NIL);
            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeWriteData, identifier, null, e);
            EventBus.post(ev);
        }

    }

    /**
     * Fetches the LE scanner and builds fresh scan and GATT callbacks. It runs from init and after
     * every adapter state change, because the platform returns a null scanner while the adapter is
     * off.
     */
    private void createCallbacks() {
        Logger.info(this.tag, "refresh bluetooth");

        this.leScanner = this.bluetoothAdapter.getBluetoothLeScanner();

        this.scanCallback = new ScanCallback() {

            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            // Takes the advertised name, the service UUIDs as strings (null when none), the raw
            // record bytes and the RSSI, then passes them to handleScanResult, which does the rest
            // on TaskRunner.
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                String name = result.getScanRecord().getDeviceName();
                List<ParcelUuid> services = result.getScanRecord().getServiceUuids();
                List<String> uuids = toServiceStrings(services);
                // getBytes returns the whole raw advertisement record, not only the manufacturer
                // data; ScanRecordParser splits it up later.
                byte[] manufacture = result.getScanRecord().getBytes();
                int nRssi = result.getRssi();
                BleHandler.this.handleScanResult(device, name, uuids, nRssi, manufacture);
            }

            public void onScanFailed(int errorCode) {
                Logger.warn(BleHandler.this.tag, "scan device failed " + errorCode);
                super.onScanFailed(errorCode);
            }

        };

        this.gattCallback = new BluetoothGattCallback() {
            // The value is copied on the callback thread before the task is queued, because the
            // characteristic object is reused and a later notification could change its value
            // before the task runs. Notifications are posted with the same ReadData upload type as
            // reads.
            public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
                byte[] data = characteristic.getValue();
                final byte[] rawData = Arrays.copyOf(data, data.length);
                TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                    public void run() {
                        BluetoothDevice d = gatt.getDevice();
                        String identifier = BleHandler.this.getDeviceIdentifier(d);
                        final String serviceUuid = BleHandler.this.uuidToString(characteristic.getService().getUuid());
                        final String characteristicUuid = BleHandler.this.uuidToString(characteristic.getUuid());
                        final DeviceInfo device = BleHandler.this.findDeviceByIdentifier(identifier);
                        final ReadData readData = new ReadData();
                        CharacteristicInfo temp = new CharacteristicInfo();
                        temp.uuid = characteristicUuid;
                        temp.properties = BleHandler.this.convertProperties(characteristic.getProperties());
                        readData.characteristic = temp;
                        readData.serviceUuid = serviceUuid;
                        readData.data = rawData;
                        Logger.info(device.mac, "upload data2: %s", BleUtils.bytesToHex(rawData));
                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadData, identifier, readData, null);
                        EventBus.post(ev);
                    }
                });
            }

            // Unlike onCharacteristicChanged, the value is read inside the task. A null or empty
            // value posts no event at all, even when status reports an error.
            public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                    public void run() {
                        byte[] data = characteristic.getValue();
                        if (data != null && data.length != 0) {
                            byte[] rawData = Arrays.copyOf(data, data.length);
                            BluetoothDevice d = gatt.getDevice();
                            String identifier = BleHandler.this.getDeviceIdentifier(d);
                            DeviceInfo device = BleHandler.this.findDeviceByIdentifier(identifier);
                            String serviceUuid = BleHandler.this.uuidToString(characteristic.getService().getUuid());
                            String characteristicUuid = BleHandler.this.uuidToString(characteristic.getUuid());
                            ReadData readData = new ReadData();
                            CharacteristicInfo temp = new CharacteristicInfo();
                            temp.uuid = characteristicUuid;
                            temp.properties = BleHandler.this.convertProperties(characteristic.getProperties());
                            readData.characteristic = temp;
                            readData.serviceUuid = serviceUuid;
                            Exception e = null;
                            if (status == BluetoothGatt.GATT_SUCCESS) {

                                readData.data = rawData;
                                Logger.info(device.mac, "upload data: %s", BleUtils.bytesToHex(rawData));
                            } else {
                                Logger.error(device.mac, "upload data error: %d", status);
                                e = BleErrors.createGatt(status, "GATT Exception:" + status);
                            }

                            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadData, identifier, readData, e);
                            EventBus.post(ev);
                        }
                    }
                });
            }

            // Runs directly on the callback thread without TaskRunner. On a non-success status it
            // calls the gatt's non-public refresh method through reflection; the result is
            // discarded and any reflection failure is only printed before the error is posted.
            public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                String serviceUuid = BleHandler.this.uuidToString(characteristic.getService().getUuid());
                final WriteEvent ev = new WriteEvent();
                CharacteristicInfo temp = new CharacteristicInfo();
                temp.uuid = BleHandler.this.uuidToString(characteristic.getUuid());
                temp.properties = BleHandler.this.convertProperties(characteristic.getProperties());
                ev.characteristic = temp;
                ev.serviceUuid = serviceUuid;
                String identifier = BleHandler.this.getDeviceIdentifier(gatt.getDevice());
                DeviceInfo device = BleHandler.this.findDeviceByIdentifier(identifier);
                Exception e = null;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Logger.info(device.mac, "write data success");
                } else {
                    Logger.error(device.mac, "write data error:%d", status);
                    try {
                        ((Boolean) gatt.getClass().getMethod("refresh").invoke(gatt)).booleanValue();
                    } catch (NoSuchMethodException e3) {
                        e3.printStackTrace();
                    } catch (IllegalAccessException e4) {
                        e4.printStackTrace();
                    } catch (InvocationTargetException e5) {
                        e5.printStackTrace();
                    }
                    e = BleErrors.createGatt(status, "GATT Exception:" + status);
                }

                BleUploadEvent upload = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeWriteData, BleHandler.this.getDeviceIdentifier(gatt.getDevice()), ev, e);
                EventBus.post(upload);
            }

            // Connecting and disconnecting are only logged. For connected or disconnected, the
            // pending timeout is cancelled, connectState is updated and a ConnectChanged event is
            // posted. A success status with connected stores the gatt; with disconnected, the gatt
            // is closed unless the device was already marked disconnected. Any other status closes
            // the gatt and marks the device disconnected, whatever newState says.
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                    public void run() {
                        String identifier = BleHandler.this.getDeviceIdentifier(gatt.getDevice());
                        DeviceInfo device = BleHandler.this.findDeviceByIdentifier(identifier);
                        ConnectState old = device.connectState;
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Logger.info(device.mac, "connected, gatt=%d, lastState=%s", status, old);
                        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                            Logger.info(device.mac, "connecting, gatt=%d, lastState=%s", status, old);
                            return;
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Logger.info(device.mac, "disconnected, gatt=%d, lastState=%s", status, old);
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                            Logger.info(device.mac, "disconnecting, gatt=%d, lastState=%s", status, old);
                            return;
                        }

                        // Cancelling here ends a pending connect or disconnect timeout, so after a
                        // real state change the timeout event does not also fire.
                        BleHandler.this.cancelTimeout(identifier);
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                device.connectState = ConnectState.ICDeviceConnectStateConnected;
                                device.gatt = gatt;
                            } else {
                                device.connectState = ConnectState.ICDeviceConnectStateDisconnected;
                                // A gatt whose device was already marked disconnected is not
                                // disconnected and closed a second time.
                                if (old != ConnectState.ICDeviceConnectStateDisconnected) {
                                    try {
                                        gatt.disconnect();
                                        gatt.close();
                                        Logger.info(device.mac, "close gatt");
                                    } catch (Exception e) {
                                        Logger.error(device.mac, "close gatt error, " + e.getMessage());
                                    }
                                }
                            }
                        } else {
                            // A non-success status closes the gatt even when newState is
                            // connected, so the device is reported as disconnected in that case.
                            gatt.disconnect();
                            gatt.close();
                            Logger.info(device.mac, "close gatt");
                            device.connectState = ConnectState.ICDeviceConnectStateDisconnected;
                        }

                        ConnectData cdata = new ConnectData();
                        cdata.state = device.connectState;
                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeConnectChanged, identifier, cdata, null);
                        EventBus.post(ev);
                    }
                });
            }

            // Posts the RSSI on success. On failure the RssiData carries no RSSI value and a GATT
            // error built from the status is attached instead.
            public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
                TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                    public void run() {
                        BluetoothDevice d = gatt.getDevice();
                        String identifier = BleHandler.this.getDeviceIdentifier(d);
                        RssiData rData = new RssiData();
                        DeviceInfo device = BleHandler.this.findDeviceByIdentifier(identifier);
                        Exception e = null;
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            rData.rssi = rssi;
                            Logger.info(device.mac, "upload rssi: %d", rssi);
                        } else {
                            Logger.error(device.mac, "upload rssi error: %d", status);
                            e = BleErrors.createGatt(status, "GATT Exception:" + status);
                        }

                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadRSSI, identifier, rData, e);
                        EventBus.post(ev);
                    }
                });
            }

            // Cancels the timeout started by discoverServices, then posts the service UUID strings
            // in the order the gatt lists them, or the status as a GATT error.
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                    public void run() {
                        BluetoothDevice d = gatt.getDevice();
                        final String identifier = BleHandler.this.getDeviceIdentifier(d);
                        BleHandler.this.cancelTimeout(identifier);
                        DeviceInfo device = BleHandler.this.findDeviceByIdentifier(identifier);
                        BleUploadEvent ev;
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            List<String> uuids = new ArrayList();
                            Iterator serviceIterator = gatt.getServices().iterator();

                            while (serviceIterator.hasNext()) {
                                BluetoothGattService s = (BluetoothGattService) serviceIterator.next();
                                uuids.add(BleHandler.this.uuidToString(s.getUuid()));
                            }

                            Logger.info(device.mac, "upload discover services, %s", BleUtils.joinServices(uuids));
                            ServiceData sData = new ServiceData();
                            sData.services = uuids;
                            ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverService, identifier, sData, null);
                        } else {
                            Logger.error(device.mac, "upload discover services err=%d", status);
                            Exception e = BleErrors.createGatt(status, "GATT Exception:" + status);
                            ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, e);
                        }

                        EventBus.post(ev);
                    }
                });
            }
        };
    }

    /**
     * Only STATE_ON counts as powered on. The turning states, STATE_OFF and the ERROR default used
     * by BluetoothStateReceiver all map to powered off.
     */
    private BleState convertBleState(int nState) {
        BleState b = BleState.ICBleStatePoweredOff;

        if (BluetoothAdapter.STATE_ON == nState) {
            b = BleState.ICBleStatePoweredOn;
        }

        return b;
    }

    /**
     * Registers listeners first, then resets counters and collections, then looks up the adapter.
     * Without a BluetoothManager it posts Unsupported and returns, leaving bluetoothAdapter, the
     * scanner and the callbacks null. Otherwise it posts the current adapter state and restores
     * cached devices last, after the devices map exists.
     */
    private void init() {
        this.registerCallbacks();

        this.scanning = false;
        this.scanRefCount = 0;
        this.unfilteredScanCount = 0;
        this.pendingSearches = new ArrayList();
        this.serviceFilters = new ArrayList();
        this.devices = new HashMap();
        this.timeoutTimers = new HashMap();

        this.advertising = false;
        this.advertiseQueue = new ArrayList();
        // The protocol object is built once with a fixed version constant and reused for every
        // scan result in the 0xBC branch.
        this.protocol = ICBleProtocol.b(ICBleProtocol.a_2.ICBleProtocolVerBroadcastScaleBM15);

        BluetoothManager btMgr = (BluetoothManager) AppContext.getInstance().getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        this.bluetoothManager = btMgr;
        if (this.bluetoothManager == null) {
            Logger.error(this.tag, "ble not support");
            this.state = BleState.ICBleStateUnsupported;
            notifyStateChanged(this.state);
            return;
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();

        this.createCallbacks();

        int nState = this.bluetoothAdapter.getState();
        BleState bleState = this.convertBleState(nState);
        this.state = bleState;
        notifyStateChanged(this.state);
        Logger.info(this.tag, "BleHandler Init");
        this.restoreDevices();
    }

    /**
     * Subscribes this handler to both bus event classes and registers BluetoothStateReceiver for
     * adapter STATE_CHANGED broadcasts on the app context.
     */
    private void registerCallbacks() {
        EventBus.register(BleRequestEvent.class, this);
        EventBus.register(GlobalEvent.class, this);

        this.stateReceiver = new BluetoothStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        AppContext.getInstance().getContext().registerReceiver(this.stateReceiver, filter);
    }

    public void onMemoryWarning() {
    }

    /**
     * Asks the gatt to disconnect. The timeout is normally cancelled by onConnectionStateChange,
     * which also posts the ConnectChanged event. When the stored state is not Connected, a
     * Disconnected event is posted right away as well, and the timeout is left to be cancelled by
     * a later state change or to fire after CONNECT_TIMEOUT_MS.
     */
    private void disconnect(final String identifier) {
        final DeviceInfo d = this.findDeviceByIdentifier(identifier);
        if (d != null) {
            this.startTimeout(identifier, new CountdownTimer.TaskCallback() {
                public void run() {
                    Logger.error(d.mac, "disconnect timeout");
                    Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_DISCONNECT_TIMEOUT);
                    BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, e);
                    EventBus.post(ev);
                }
            });
            // Without a gatt there is nothing to disconnect, so the timeout just started is
            // cancelled and NO_CONNECT is reported.
            if (d.gatt == null) {
                Logger.error(d.mac, "gatt is null");
                this.cancelTimeout(identifier);
                Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_NO_CONNECT);
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, e);
                EventBus.post(ev);
            } else {
                Logger.info(d.mac, "disconnect...");
                final BluetoothGatt gatt = d.gatt;
                final ConnectState lastState = d.connectState;
                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                gatt.disconnect();
                if (lastState != ConnectState.ICDeviceConnectStateConnected) {
                    ConnectData ev = new ConnectData();
                    ev.state = ConnectState.ICDeviceConnectStateDisconnected;
                    BleUploadEvent upload = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeConnectChanged, identifier, ev, null);
                    EventBus.post(upload);
                }
            }
        } else {
            Logger.error(this.tag, " disconnect mac=%s not found", identifier);
            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, e);
            EventBus.post(ev);
        }
    }

    /**
     * Stops the scan interval timer for any state other than powered on. Only a change in the
     * mapped state resets scan bookkeeping and timeouts, rebuilds the callbacks and posts the new
     * state. Example: TURNING_OFF followed by OFF both map to powered off, so the second broadcast
     * changes nothing.
     */
    public void onBluetoothStateChanged(int nState) {
        BleState newState = this.convertBleState(nState);
        BleState oldState = this.state;
        Logger.info(this.tag, "ble state changed: old %s, new %d", oldState, nState);

        if (newState != BleState.ICBleStatePoweredOn) {
            stopScanIntervalTimer();
        }

        if (newState != this.state) {
            this.state = newState;
            this.resetState();
            this.createCallbacks();
            this.notifyStateChanged(newState);
        }
    }

    /**
     * Built by hand with no identifier, since the event describes the adapter rather than one
     * device.
     */
    public void notifyStateChanged(BleState state) {
        StateData sData = new StateData();
        sData.state = state;
        BleUploadEvent ev = new BleUploadEvent();
        ev.type = BleUploadEvent.UploadEventType.ICBleUploadEventTypeStateChanged;
        ev.data = sData;
        EventBus.post(ev);
    }

    /**
     * Clears scan counters, filters, pending searches and all per-device timeouts without calling
     * the platform scanner. The devices map, gatt objects and advertising queue are kept.
     */
    public void resetState() {
        Logger.info(this.tag, "re-init");

        this.scanRefCount = 0;
        this.unfilteredScanCount = 0;
        this.scanning = false;

        stopScanIntervalTimer();

        this.pendingSearches = new ArrayList();
        this.serviceFilters = new ArrayList();

        for (CountdownTimer timer : this.timeoutTimers.values()) {
            timer.cancel();
        }

        this.timeoutTimers.clear();
    }

    /**
     * Services come from the gatt's earlier discovery, so the lookup is synchronous and the
     * timeout is cancelled right after it. Posts the characteristics with converted properties, or
     * NOT_FOUND_SERVICE when the gatt or the service is missing.
     */
    private void discoverCharacteristics(final String identifier, String serviceUuid) {
        final DeviceInfo d = this.findDeviceByIdentifier(identifier);
        if (d != null) {
            this.startTimeout(identifier, new CountdownTimer.TaskCallback() {
                public void run() {
                    Logger.error(d.mac, "discover characteristics timeout");
                    Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_DISCOVER_CHARACTERISTIC_TIMEOUT);
                    BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, null, e);
                    EventBus.post(ev);
                }
            });

            try {
                Thread.sleep(30L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // A missing gatt and a missing service lead to the same error. A malformed serviceUuid
            // makes toUuid throw IllegalArgumentException when a gatt exists.
            BluetoothGattService s = d.gatt == null ? null : d.gatt.getService(this.toUuid(serviceUuid));
            this.cancelTimeout(identifier);
            if (s == null) {
                Logger.error(d.mac, "gatt is null");
                Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_NOT_FOUND_SERVICE);
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, null, e);
                EventBus.post(ev);
            } else {
                Logger.info(d.mac, "discover characteristics");
                List<BluetoothGattCharacteristic> c = s.getCharacteristics();
                List<CharacteristicInfo> uuids = new ArrayList();
                StringBuffer buffer = new StringBuffer();
                Iterator characteristicIterator = c.iterator();

                while (characteristicIterator.hasNext()) {
                    BluetoothGattCharacteristic c1 = (BluetoothGattCharacteristic) characteristicIterator.next();
                    CharacteristicInfo characteristicInfo = new CharacteristicInfo();
                    characteristicInfo.uuid = this.uuidToString(c1.getUuid());
                    characteristicInfo.properties = this.convertProperties(c1.getProperties());
                    uuids.add(characteristicInfo);
                    // buffer is used only for the log line and ends with a trailing comma.
                    buffer.append(characteristicInfo.uuid + ",");
                }

                Logger.info(d.mac, "upload characteristics:%s", buffer.toString() );
                CharacteristicData result = new CharacteristicData();
                // UUID.toString gives lowercase text, so the posted service and characteristic
                // UUIDs are lowercase whatever case the request used.
                result.serviceUuid = this.uuidToString(s.getUuid());
                result.characteristics = uuids;
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, result, null);
                EventBus.post(ev);
            }
        } else {
            Logger.error(this.tag, "discover characteristics, mac=%s not found", identifier);
            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, identifier, null, e);
            EventBus.post(ev);
        }

    }

    /**
     * Starts a timeout that onServicesDiscovered cancels, then asks the gatt to discover services.
     * The boolean result of discoverServices is ignored, so a start the platform refuses ends only
     * in the timeout event.
     */
    private void discoverServices(final String identifier) {
        final DeviceInfo d = this.findDeviceByIdentifier(identifier);
        if (d != null) {
            this.startTimeout(identifier, new CountdownTimer.TaskCallback() {
                public void run() {
                    Logger.error(d.mac, "discover services timeout");
                    Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_DISCOVER_SERVICE_TIMEOUT);
                    BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, e);
                    EventBus.post(ev);
                }
            });
            if (d.gatt == null) {
                Logger.error(d.mac, "gatt is null");
                this.cancelTimeout(identifier);
                Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_NO_CONNECT);
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, e);
                EventBus.post(ev);
            } else {
                Logger.info(d.mac, "discover services");

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                d.gatt.discoverServices();
            }
        } else {
            Logger.error(this.tag, "discover services, mac=%s not found", identifier);
            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeDiscoverService, identifier, null, e);
            EventBus.post(ev);
        }

    }

    /**
     * Success is posted later by onReadRemoteRssi. No timeout is started here, so if that callback
     * never comes, no event is posted.
     */
    private void readRssi(String identifier) {
        DeviceInfo d = this.findDeviceByIdentifier(identifier);
        if (d != null) {
            Logger.info(d.mac, "read rssi");
            if (d.gatt != null) {
                d.gatt.readRemoteRssi();
            } else {
                Logger.info(d.mac, "read rssi error");
                Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_NO_CONNECT);
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadRSSI, identifier, null, e);
                EventBus.post(ev);
            }
        } else {
            Logger.error(this.tag, "read rssi failed, mac=%s not found", identifier);
            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadRSSI, identifier, null, e);
            EventBus.post(ev);
        }
    }

    /**
     * Bit 2 is the read property, as convertProperties maps it. A read the platform accepts is
     * posted later by onCharacteristicRead; a refused read posts a fixed GATT error code here,
     * with the characteristic details and null data.
     */
    private void readCharacteristic(String identifier, String serviceUuid, String characteristicUuid) {
        DeviceInfo d = this.findDeviceByIdentifier(identifier);
        if (d != null) {
            Logger.info(d.mac, "read value ,service=%s, characteristic=%s", serviceUuid, characteristicUuid);
            BluetoothGattCharacteristic c = this.findCharacteristic(identifier, serviceUuid, characteristicUuid);
            if (c != null) {
                if ((c.getProperties() & 2) > 0) {
                    BluetoothGatt gatt = d.gatt;
                    try{
                        Thread.sleep(30L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    boolean bSuccess = gatt.readCharacteristic(c);
                    if (!bSuccess) {
                        Logger.error(d.mac, "read value error");
                        String uuid = this.uuidToString(c.getUuid());
                        ReadData ev = new ReadData();
                        CharacteristicInfo temp = new CharacteristicInfo();
                        temp.uuid = uuid;
                        temp.properties = this.convertProperties(c.getProperties());
                        ev.characteristic = temp;
                        ev.serviceUuid = serviceUuid;
                        ev.data = null;
                        Exception e = BleErrors.createGatt(-15663102, "Read Exception:-15663102");
                        BleUploadEvent upload = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadData, identifier, ev, e);
                        EventBus.post(upload);
                    }
                } else {
                    Logger.error(d.mac, "read value error, not support read");
                    Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_READDATA_CHARACTERISTIC_NOT_READ);
                    BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadData, identifier, null, e);
                    EventBus.post(ev);
                }
            } else {
                Logger.error(d.mac, "read value error, not found");
                Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_NOT_FOUND_CHARACTERISTIC);
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadData, identifier, null, e);
                EventBus.post(ev);
            }
        } else {
            Logger.error(this.tag, "read value, mac=%s not found", identifier);
            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadData, identifier, null, e);
            EventBus.post(ev);
        }

    }

    /**
     * Event types other than BleRequestEvent and GlobalEvent are ignored.
     */
    @Override
    public void onEvent(BusEvent event) {
        if (event instanceof BleRequestEvent) {
            this.handleBleEvent((BleRequestEvent) event);
        } else if (event instanceof GlobalEvent) {
            this.handleSdkEvent((GlobalEvent) event);
        }

    }

    /**
     * Every request is dropped without an error event unless the adapter is powered on. Requests
     * are cast to the subtype their event type implies, so a mismatched request throws
     * ClassCastException.
     */
    private void handleBleEvent(BleRequestEvent event) {
        if (this.state == BleState.ICBleStatePoweredOn) {
            BaseRequest request = event.request;
            String identifier = event.identifier;
            ScanRequest sReq;
            List dict;
            switch (event.type) {
                case ICBlePublishEventTypeStartScan:
                    sReq = (ScanRequest) request;
                    // A null scan request scans without filters, and a null stop request releases
                    // an unfiltered reference.
                    if (sReq == null) {
                        this.startScan(new ArrayList());
                    } else {
                        this.startScan(sReq.getServiceUuids());
                    }
                    break;
                case ICBlePublishEventTypeStopScan:
                    sReq = (ScanRequest) request;
                    if (sReq == null) {
                        this.stopScan(new ArrayList());
                    } else {
                        this.stopScan(sReq.getServiceUuids());
                    }
                    break;
                case ICBlePublishEventTypeSearch:
                    // The MAC is passed through toMacAddress before search and stop, so both
                    // compare the same form against pendingSearches.
                    this.startSearch(BleUtils.toMacAddress(((ConnectRequest) request).mac));
                    break;
                case ICBlePublishEventTypeStopSearch:
                    this.stopSearch(BleUtils.toMacAddress(((ConnectRequest) request).mac));
                    break;
                case ICBlePublishEventTypeConnect:
                    this.connect(identifier);
                    break;
                case ICBlePublishEventTypeDisconnect:
                    this.disconnect(identifier);
                    break;
                // Both branches call discoverServices the same way; the request's content is not
                // used.
                case ICBlePublishEventTypeDiscoverService:
                    sReq = (ScanRequest) request;
                    if (sReq == null) {
                        this.discoverServices(identifier);
                    } else {
                        this.discoverServices(identifier);
                    }
                    break;
                case ICBlePublishEventTypeDiscoverCharacteristic:
                    sReq = (ScanRequest) request;
                    // One service is handled per request: the first key, in the map's iteration
                    // order, whose list is non-null. If every list is null, the last key visited
                    // is used, and an empty map leaves serviceUuid null.
                    Map<String, List<String>> map = sReq.getCharacteristicMap();
                    Iterator it = map.keySet().iterator();
                    String serviceUuid = null;
                    dict = null;
                    while (it.hasNext()) {
                        String key = (String) it.next();
                        serviceUuid = key;
                        if (map.get(key) != null) {
                            dict = map.get(key);
                            break;
                        }
                    }
                    int count = 0;
                    if (dict != null) {
                        count = dict.size();
                    }
                    this.discoverCharacteristics(identifier, serviceUuid);
                    break;

                case ICBlePublishEventTypeReadValue:
                    ReadRequest readRequest = (ReadRequest) request;
                    if (readRequest == null) {
                        Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_READDATA_MODEL_NIL);
                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeReadData, identifier, null, e);
                        EventBus.post(ev);
                    } else {
                        this.readCharacteristic(identifier, readRequest.serviceUuid, readRequest.characteristicUuid);
                    }
                    break;
                case ICBlePublishEventTypeWriteValue:
                    WriteRequest writeRequest = (WriteRequest) request;
                    if (writeRequest == null) {
                        Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_READDATA_MODEL_NIL);
                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeWriteData, identifier, null, e);
                        EventBus.post(ev);
                    } else {
                        // The request's option value is passed as the delay slept before the
                        // write.
                        this.writeCharacteristic(writeRequest.data, identifier, writeRequest.serviceUuid, writeRequest.characteristicUuid, writeRequest.writeType, writeRequest.option);
                    }
                    break;
                case ICBlePublishEventTypeSetNotify:
                    NotifyRequest notifyRequest = (NotifyRequest) request;
                    if (notifyRequest == null) {
                        Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_WRITEDATA_MODEL_NIL);
                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSetNotify, identifier, null, e);
                        EventBus.post(ev);
                    } else {
                        this.setNotify(notifyRequest.enable, identifier, notifyRequest.serviceUuid, notifyRequest.characteristicUuid);
                    }
                    break;
                case ICBlePublishEventTypeReadRSSI:
                    this.readRssi(identifier);
                    break;
                case ICBlePublishEventTypePostAdv:
                    // The advertising payload is read from event.data as a byte array.
                    this.addAdvertisement((byte[]) event.data);
                    break;
            }
        }
    }

    private void handleSdkEvent(GlobalEvent event) {
        if (event.type == GlobalEvent.GlobalEventType.ICGPublishEventTypeMemoryWaring) {
            this.onMemoryWarning();
        }

    }

    /**
     * Keeps one timer per identifier and replaces any pending one. When the timer fires, its
     * wrapper removes its own map entry before running the callback, so the callback may start a
     * new timeout for the same identifier, as connect's delayed retry does.
     */
    private void startTimeout(final String identifier, final CountdownTimer.TaskCallback callback) {
        if (this.hasPendingTimeout(identifier)) {
            this.cancelTimeout(identifier);
        }
        CountdownTimer timer = CountdownTimer.create(CONNECT_TIMEOUT_MS, new CountdownTimer.TaskCallback() {
            public void run() {
                BleHandler.this.timeoutTimers.get(identifier).cancel();
                BleHandler.this.timeoutTimers.remove(identifier);
                if (callback != null) {
                    callback.run();
                }

            }
        });
        this.timeoutTimers.put(identifier, timer);
        timer.start();
    }

    /**
     * Does nothing when no timer is pending, so callers may cancel without checking first.
     */
    private void cancelTimeout(String identifier) {
        CountdownTimer timer = this.timeoutTimers.get(identifier);
        if (timer != null) {
            timer.cancel();
            this.timeoutTimers.remove(identifier);
        }

    }

    private boolean hasPendingTimeout(String identifier) {
        CountdownTimer timer = this.timeoutTimers.get(identifier);
        return timer != null;
    }

    /**
     * Limits attempts to one per device every 5 seconds, counted in whole seconds. A request
     * inside that window is put off by a timeout that calls connect again after
     * CONNECT_TIMEOUT_MS. Example: last attempt at second 100 and a request at 103 gives 3 < 5, so
     * the retry runs near 110, where 10 ≥ 5 lets it through.
     */
    private void connect(String identifier) {
        final DeviceInfo info = this.findDeviceByIdentifier(identifier);
        if (info != null) {
            Logger.info(info.mac, "start connect...");
            final int nCurTime = (int) (System.currentTimeMillis() / 1000L);
            if (nCurTime - info.lastConnectTime >= 5) {
                this.startTimeout(identifier, new CountdownTimer.TaskCallback() {
                    public void run() {
                        // When the connect times out, the gatt is only disconnected, not closed,
                        // before the timeout error is posted.
                        if (info.gatt != null) {
                            Logger.info(info.mac, "close gatt");
                            info.gatt.disconnect();
                        }

                        Logger.error(info.mac, "connect timeout...");
                        Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_TIMEOUT);
                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, e);
                        EventBus.post(ev);
                    }
                });
                final BluetoothDevice device = info.device;
                // Stamped before the connect is issued, so a second request arriving while this
                // one is under way is put off.
                info.lastConnectTime = nCurTime;

                BluetoothGatt gatt = info.gatt;
                if (gatt != null) {
                    // The previous gatt is closed before a new one is opened. info.gatt still
                    // points to the closed object until the task below replaces it.
                    gatt.close();
                }

                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                    public void run() {
                        // With autoConnect false the platform makes one direct connection attempt.
                        // gattCallback is shared by all devices, and each callback finds its
                        // device again by address.
                        BluetoothGatt gatt = device.connectGatt(AppContext.getInstance().getContext(), false, BleHandler.this.gattCallback);
                        info.gatt = gatt;
                    }
                });
            } else {
                Logger.info(info.mac, "connect speed too fast, wait connect...");
                this.startTimeout(identifier, new CountdownTimer.TaskCallback() {
                    public void run() {
                        BleHandler.this.connect(identifier);
                    }
                });
            }
        } else {
            Logger.error(this.tag, "connect mac=%s not found", identifier);
            Exception e = BleErrors.create(BleErrorCode.BLE_ERROR_CONNECT_IDENTIFIER_NIL);
            BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeConnectChanged, identifier, null, e);
            EventBus.post(ev);
        }

    }

    /**
     * Maps Android property bits to the SDK's flag values, starting from the UnSupport value.
     * Notify and indicate both map to Notify. Example: 0x0A sets the read bit 2 and the write bit
     * 8, giving the Read and Write flags.
     */
    private int convertProperties(int nProperties) {
        int result = BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyUnSupport.getValue();
        if ((nProperties & 2) > 0) {
            result |= BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyRead.getValue();
        }

        if ((nProperties & 8) > 0) {
            result |= BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue();
        }

        if ((nProperties & 4) > 0) {
            result |= BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue();
        }

        if ((nProperties & 16) > 0 || (nProperties & 32) > 0) {
            result |= BleProperty.CharacteristicProperty.ICBleCharacteristicPropertyNotify.getValue();
        }

        return result;
    }

    /**
     * Returns null when the device, its gatt or the service is missing. Both UUIDs are parsed with
     * UUID.fromString, so any letter case works but malformed text throws.
     */
    private BluetoothGattCharacteristic findCharacteristic(String identifier, String serviceId, String characteristicId) {
        BluetoothGattService s = this.findService(identifier, serviceId);
        return s == null ? null : s.getCharacteristic(UUID.fromString(characteristicId));
    }

    private BluetoothGattService findService(String identifier, String serviceId) {
        DeviceInfo d = this.findDeviceByIdentifier(identifier);
        if (d != null && d.gatt != null) {
            return d.gatt.getService(UUID.fromString(serviceId));
        } else {
            return null;
        }
    }

    /**
     * Sorts one scan result on TaskRunner. It fixes the name, parses the record and decides from
     * services, name or manufacturer bytes whether the device is one to report. It then sets type,
     * communication type, mode and subType, drops unknown types, stores the device, completes a
     * matching pending search and posts a ScanDevice event.
     */
    private void handleScanResult(final BluetoothDevice device, final String _name, final List<String> _uuids, final Integer rssi, final byte[] scanRecord) {
        TaskRunner.getInstance().runTask(new TaskRunner.Task() {
            public void run() {
                boolean exist = false;
                boolean isInBody = false;
                boolean isWeightOnly = false;
                boolean isBroadcast = false;
                boolean isTemp = true;

                String name = _name;
                int add_flag = 0;
                List<String> serviceUuids = _uuids;
                // The advertised name is preferred, then the name the platform has for the device,
                // then a fixed placeholder, so name is never null or empty below.
                if (name == null) {
                    name = device.getName();
                }
                if (name == null || name.length() == 0) {
                    name = "acme";
                }

                String address = device.getAddress();
                String mac = address.toUpperCase();
                ScanRecordParser parser = ScanRecordParser.parse(scanRecord);
                // When the parser yields exactly two segments, the second is taken as manufacturer
                // data and the service list is replaced by the FFB0 base UUID.
                if (parser.segments.size() == 2) {
                    parser.manufacturerData = parser.segments.get(1);
                    serviceUuids = new ArrayList<String>();
                    serviceUuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                }

                // For this device name, a 10-byte block that starts 0x04 0x05 has its first two
                // bytes rewritten in place to 0xAC 0x60. It then reaches the vendor path below:
                // 0x60 has category (0x60 & 0x70) >> 4 = 6 and nVal 0, so it becomes the Skip type
                // with flag 2.
                if (name.equalsIgnoreCase("PPlusOTA")) {
                    byte[] buff = parser.manufacturerData;
                    if (null != buff && buff.length == 10 && buff[0] == (byte) 0x04 && buff[1] == 0x05) {
                        buff[0] = (byte) 0xAC;
                        buff[1] = 0x60;
                        add_flag = 2;
                        serviceUuids = new ArrayList<String>();
                        serviceUuids.add("0000FFB0-0000-1000-8000-00805F9B34FB");
                    }
                }


                // Services come from the scan record first and from the parser only when the
                // record had none and no branch above replaced them.
                if (serviceUuids == null) {
                    serviceUuids = parser.serviceUuids;
                }

                if (serviceUuids != null && serviceUuids.size() > 0) {

                    // The device counts as known when any of its service UUIDs equals one of the
                    // app's known ones, ignoring case. The reorder below runs only when the
                    // matching known entry is the short text FFB0.
                    for (String knownServiceUuid : AppContext.getInstance().getServiceUuids()) {
                        for (String serviceUuid : serviceUuids) {
                            if (knownServiceUuid.equalsIgnoreCase(serviceUuid)) {
                                exist = true;
                                if (knownServiceUuid.equalsIgnoreCase("FFB0")) {
                                    byte[] buff = parser.manufacturerData;
                                    if (null != buff && buff.length == 16) {
                                        byte[] newBuff = new byte[16];
                                        // Move the 0xAC 0x26 header to the front, then bytes 8-13, then bytes 0-7
                                        if (buff[14] == (byte) 0xAC && buff[15] == (byte) 0x26) {
                                            System.arraycopy(buff, 14, newBuff, 0, 2);

                                            System.arraycopy(parser.manufacturerData, 8, newBuff, 2, 6);
                                            System.arraycopy(parser.manufacturerData, 0, newBuff, 8, 8);


                                            // The parser's array is replaced rather than changed
                                            // in place, so pkg.data and data below use the new
                                            // order; without the 0xAC 0x26 ending the block is
                                            // left as it was.
                                            parser.manufacturerData = newBuff;
                                        }
                                    }
                                }
                                break;
                            }
                        }

                        if (exist) {
                            break;
                        }
                    }

                    // A name containing the checked text marks a connect-type fat scale even when
                    // no known service matched.
                    if (name.contains("InBody")) {
                        isInBody = true;
                        exist = true;
                    }
                } else {

                    // With no services, only manufacturer data longer than 5 bytes that starts
                    // with 0xBC can make the device known.
                    if (parser.manufacturerData != null
                            && parser.manufacturerData.length > 5) {
                        // The two exact names are compared with the raw advertised name, not with
                        // the fallback name from above.
                        if (parser.manufacturerData[0] == (byte) 0xBC
                                && parser.manufacturerData[1] == (byte) 0x01
                                && ("MGV2060".equalsIgnoreCase(_name)
                                || "MGV2070".equalsIgnoreCase(_name))) {
                            isInBody = false;
                            isWeightOnly = true;
                            exist = true;
                        } else if (parser.manufacturerData[0] == (byte) 0xBC) {
                            if (serviceUuids == null || serviceUuids.size() == 0) {
                                cn.icomon.icbleprotocol.a_2 results = protocol
                                        .a(parser.manufacturerData);
                                // Only when the protocol call reports the perfect-packet status
                                // and returns a non-empty list is the device taken as a broadcast
                                // scale. A temp value of zero in the first map makes it a plain
                                // fat scale.
                                if (results.a == cn.icomon.icbleprotocol.a_2.a_3.ICBlePacketStatusPerfect) {
                                    List<Map<String, Object>> ary = protocol
                                            .c(results.b, 0);
                                    if (ary != null && ary.size() > 0) {
                                        isTemp = (Integer) ary.get(0)
                                                .get("temp") != 0;

                                        isBroadcast = true;
                                        exist = true;
                                    }
                                }
                            }
                        }
                    }
                }

                // Devices that matched no rule end here, with no event and no entry in devices.
                if (!exist) {
                    return;
                }

                int nVal = 0;
                byte[] data = null;
                Packet pkg = new Packet();
                pkg.name = name;
                pkg.rssi = rssi;
                pkg.services = serviceUuids;

                pkg.data = parser.manufacturerData;
                data = parser.manufacturerData;

                DeviceType deviceType;
                CommunicationType communicationType;
                // Devices recognised by name get mode 100 and subType 4, the weight-only names get
                // mode 3, and protocol broadcasts get mode 1. Only the last is a broadcast type.
                if (isInBody) {
                    pkg.mode = 100;
                    pkg.communicationType = CommunicationType.ICDeviceCommunicationTypeConnect;
                    deviceType = DeviceType.ICDeviceTypeFatScale;
                    pkg.deviceType = deviceType;
                    nVal = 4;
                    pkg.subType = nVal;
                } else if (isWeightOnly) {
                    pkg.mode = 3;
                    pkg.communicationType = CommunicationType.ICDeviceCommunicationTypeConnect;
                    deviceType = DeviceType.ICDeviceTypeFatScale;
                    pkg.deviceType = deviceType;
                } else if (isBroadcast) {
                    pkg.mode = 1;
                    pkg.communicationType = CommunicationType.ICDeviceCommunicationTypeBroadcast;
                    if (isTemp) {
                        pkg.deviceType = DeviceType.ICDeviceTypeFatScaleWithTemperature;
                    } else {
                        deviceType = DeviceType.ICDeviceTypeFatScale;
                        pkg.deviceType = deviceType;
                    }
                } else {
                    // Every other device needs manufacturer data whose first byte is 0xAC, or it
                    // is dropped without a log.
                    if (data == null || data.length == 0) {
                        return;
                    }

                    BitReader reader = BitReader.wrap(data);
                    int vendorType = reader.readUInt8();
                    if (vendorType != 0xAC) {
                        return;
                    }

                    // The second byte is split into the getBit result at position 7, a category in
                    // bits 4 to 6 and nVal in bits 0 to 3. Example: 0x92 gives category (0x92 &
                    // 0x70) >> 4 = 1 and nVal 2, a weight scale with subType 2.
                    Integer org_type = reader.readUInt8() & 0xFF;
                    Integer isConnectable = BleUtils.getBit(org_type, 7);
                    Integer nCategory = (org_type & 0x70) >> 4;
                    nVal = org_type & 0x0F;
                    // Category 0 uses the whole byte as a code: 0 and 1 are broadcast with mode 2,
                    // 2 and 3 are connect, 10 is a ruler with mode 3, and 4 is a kitchen scale.
                    // Any other value, such as 0x80, becomes unknown and is dropped below.
                    if (nCategory == 0) {
                        pkg.mode = 0;
                        if (org_type == 10) {
                            pkg.mode = 3;
                        }

                        if (org_type == 0 || org_type == 1) {
                            pkg.communicationType = CommunicationType.ICDeviceCommunicationTypeBroadcast;
                            pkg.mode = 2;
                        } else if (org_type == 2 || org_type == 3) {
                            pkg.communicationType = CommunicationType.ICDeviceCommunicationTypeConnect;
                        } else {
                            pkg.communicationType = CommunicationType.ICDeviceCommunicationTypeConnect;
                        }

                        if (org_type == 0 || org_type == 2) {
                            deviceType = DeviceType.ICDeviceTypeFatScale;
                            pkg.deviceType = deviceType;
                        } else if (org_type == 1 || org_type == 3) {
                            deviceType = DeviceType.ICDeviceTypeFatScaleWithTemperature;
                            pkg.deviceType = deviceType;
                        } else if (org_type == 10) {
                            deviceType = DeviceType.ICDeviceTypeRuler;
                            pkg.deviceType = deviceType;
                        } else if (org_type == 4) {
                            deviceType = DeviceType.ICDeviceTypeKitchenScale;
                            pkg.deviceType = deviceType;
                        } else {
                            deviceType = DeviceType.ICDeviceTypeUnKnown;
                            pkg.deviceType = deviceType;
                        }
                    } else {
                        // A zero from getBit gives Connect and any other value gives Broadcast.
                        if (isConnectable == 0) {
                            communicationType = CommunicationType.ICDeviceCommunicationTypeConnect;
                            pkg.communicationType = communicationType;
                        } else {
                            communicationType = CommunicationType.ICDeviceCommunicationTypeBroadcast;
                            pkg.communicationType = communicationType;
                        }

                        pkg.subType = nVal;
                        // A fat-scale category with nVal 0 gets mode 4.
                        if (nVal == 0) {
                            if (nCategory == 2) {
                                pkg.mode = 4;
                            }
                        }
                        // Five fixed MAC addresses have subType forced to 8, which overrides nVal
                        // set just above.
                        if (mac.equalsIgnoreCase("CC:A7:63:23:A4:97") || mac.equalsIgnoreCase("11:12:01:00:06:AA") || mac.equalsIgnoreCase("42:00:8E:01:02:3C") || mac.equalsIgnoreCase("11:12:04:00:02:0F") || mac.equalsIgnoreCase("11:12:03:00:06:C5")) pkg.subType = 8;
                        // Categories 1 to 6 map to types. Category 7 falls to the default, becomes
                        // unknown and is dropped; category 6 with a non-zero nVal is dropped as
                        // well.
                        switch (nCategory) {
                            case 0:
                            default:
                                deviceType = DeviceType.ICDeviceTypeUnKnown;
                                pkg.deviceType = deviceType;
                                break;
                            case 1:
                                pkg.deviceType = DeviceType.ICDeviceTypeWeightScale;
                                break;
                            case 2:
                                deviceType = DeviceType.ICDeviceTypeFatScale;
                                pkg.deviceType = deviceType;
                                if (nVal == 1) {
                                    deviceType = DeviceType.ICDeviceTypeFatScaleWithTemperature;
                                    pkg.deviceType = deviceType;
                                    // The temperature fat scale and the Skip type both get flag 2,
                                    // the same value the rewritten-header case above sets.
                                    add_flag = 2;
                                }
                                break;
                            case 3:
                                deviceType = DeviceType.ICDeviceTypeBalance;
                                pkg.deviceType = deviceType;
                                break;
                            case 4:
                                deviceType = DeviceType.ICDeviceTypeKitchenScale;
                                pkg.deviceType = deviceType;
                                break;
                            case 5:
                                deviceType = DeviceType.ICDeviceTypeRuler;
                                pkg.deviceType = deviceType;
                                break;
                            case 6:
                                if (nVal == 0) {
                                    deviceType = DeviceType.ICDeviceTypeSkip;
                                    pkg.deviceType = deviceType;
                                    add_flag = 2;
                                } else  {
                                    deviceType = DeviceType.ICDeviceTypeUnKnown;
                                    pkg.deviceType = deviceType;
                                }
                                break;
                        }
                    }
                }

                // Unknown or unset types are dropped, and the whole raw record is logged for
                // diagnosis.
                if (pkg.deviceType == null || pkg.deviceType == DeviceType.ICDeviceTypeUnKnown) {
                    Logger.error(BleHandler.this.tag, "scan result[unknown], name=%s, manfacture=%s, services=%s",
                            name,
                            BleUtils.bytesToHex(scanRecord),
                            BleUtils.joinServices(serviceUuids));
                    return;
                }

                pkg.mac = mac;
                pkg.flag = add_flag;
                Logger.info(BleHandler.this.tag, "scan result, name=%s,mac=%s,type=%s,com_type=%s,rssi=%d, manfacture=%s, services=%s, bm15=%d",
                        name,
                        address,
                        pkg.deviceType,
                        pkg.communicationType,
                        pkg.rssi,
                        BleUtils.bytesToHex(scanRecord),
                        BleUtils.joinServices(serviceUuids),
                        pkg.mode);

                // addDevice returns the existing identifier for a known MAC without updating its
                // stored fields, so a device keeps the type, mode and services from its first
                // sighting.
                String identifier = BleHandler.this.addDevice(device, serviceUuids, address, name, pkg.deviceType, pkg.communicationType, pkg.mode, pkg.subType);
                pkg.identifier = identifier;
                // Only the first pending search for this MAC is completed. It is removed, its scan
                // reference is released and a Search event is posted; the loop breaks right after
                // the list changes.
                Iterator<String> searchIterator = BleHandler.this.pendingSearches.iterator();

                while (searchIterator.hasNext()) {
                    String searchMac = searchIterator.next();
                    if (BleUtils.isSameMac(mac, searchMac)) {
                        BleHandler.this.pendingSearches.remove(searchMac);
                        Logger.info(BleHandler.this.tag, "already search device:%s", address);
                        BleHandler.this.stopScan(new ArrayList<String>());
                        BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeSearch, pkg.identifier, pkg, null);
                        EventBus.post(ev);
                        break;
                    }
                }

                // The ScanDevice event is posted for every classified result, including one that
                // just completed a search.
                BleUploadEvent ev = BleUploadEvent.create(BleUploadEvent.UploadEventType.ICBleUploadEventTypeScanDevice, identifier, pkg, null);
                EventBus.post(ev);
            }
        });
    }

    /**
     * Finds a stored device by MAC, walking all entries, and returns its identifier unchanged.
     * Otherwise it creates an entry with a generated identifier in the disconnected state, adds it
     * and saves the whole map. nSubType is stored as subType and xSubType as deviceSubType.
     */
    private String addDevice(BluetoothDevice bleDevice, List<String> services, String mac, String name, DeviceType deviceType, CommunicationType communicationType, int nSubType, int xSubType) {
        DeviceInfo info = null;
        String identifier = null;
        Iterator keyIterator = this.devices.keySet().iterator();

        while (keyIterator.hasNext()) {
            identifier = (String) keyIterator.next();
            info = this.devices.get(identifier);
            if (BleUtils.isSameMac(info.mac, mac)) {
                break;
            }

            // Reset on every miss so that, once the loop ends, non-null values mean a match.
            info = null;
            identifier = null;
        }


        String d;
        DeviceInfo fakeInfo;
        if (info != null) {
            fakeInfo = info;
            d = identifier;
        } else {
            d = BleUtils.generateIdentifier();
            String n = name;
            // A null name falls back to the platform's name for the device, which may also be
            // null; saveDevices then leaves the entry out of the cache.
            if (n == null) {
                n = bleDevice.getName();
            }

            fakeInfo = new DeviceInfo();
            fakeInfo.name = n;
            fakeInfo.mac = mac;
            fakeInfo.identifier = d;
            fakeInfo.services = services;
            fakeInfo.deviceType = deviceType;
            fakeInfo.subType = nSubType;

            fakeInfo.communicationType = communicationType;
            fakeInfo.device = bleDevice;
            fakeInfo.deviceSubType = xSubType;

            ConnectState state = ConnectState.ICDeviceConnectStateDisconnected;
            fakeInfo.connectState = state;
            this.devices.put(d, fakeInfo);
            this.saveDevices();
        }

        return d;
    }

    /**
     * Rewrites the whole cached list on each call. Entries missing an identifier, name, MAC or
     * services are skipped, so a device seen without services is never cached. Enums are stored as
     * ordinals, so reordering DeviceType or CommunicationType changes the meaning of cached
     * entries unless cacheVersion is raised.
     */
    private void saveDevices() {
        ArrayList<Object> data = new ArrayList();

        for (DeviceInfo one : this.devices.values()) {
            if (one.identifier != null && one.name != null && one.mac != null && one.services != null) {
                HashMap<String, Object> dict = new HashMap();
                dict.put("identifier", one.identifier);
                dict.put("deviceType", one.deviceType.ordinal());
                dict.put("name", one.name);
                dict.put("macAddr", one.mac);
                dict.put("subType", one.subType);
                dict.put("deviceSubType", one.deviceSubType);
                dict.put("communicationType", one.communicationType.ordinal());
                dict.put("services", one.services);

                data.add(dict);
            }
        }

        CacheStore.getInstance().putList(this.cacheDevicesKey, data);
        CacheStore.getInstance().putInt(this.cacheVersionKey, this.cacheVersion);
    }

    /**
     * Loads cached devices only when the stored version matches. A mismatched cache is ignored
     * here and overwritten by the next saveDevices. Restored entries have no device, gatt or
     * connectState; findDeviceByIdentifier fills in device, and connectState stays null until a
     * connection state change sets it.
     */
    private void restoreDevices() {
        int cacheVersion = CacheStore.getInstance().getInt(this.cacheVersionKey);
        if (cacheVersion != this.cacheVersion) {
            Logger.info(this.tag, "refresh ble cache");
        } else {
            List<Object> data = CacheStore.getInstance().getList(this.cacheDevicesKey);
            if (data == null) {
                return;
            }

            Iterator dataIterator = data.iterator();

            while (dataIterator.hasNext()) {
                Map<String, Object> dict = (Map) dataIterator.next();
                // Numbers are read back through toString and parseInt, which accepts whatever
                // object the store returns as long as its text is a plain integer.
                int nValue = Integer.parseInt(dict.get("communicationType").toString());
                CommunicationType communicationType = CommunicationType.values()[nValue];
                nValue = Integer.parseInt(dict.get("deviceType").toString());
                DeviceInfo d = new DeviceInfo();
                d.name = (dict.get("name")).toString();
                d.mac = (dict.get("macAddr")).toString();
                d.identifier = (dict.get("identifier")).toString();
                d.deviceType = DeviceType.values()[nValue];
                d.communicationType = communicationType;
                d.services = (List) dict.get("services");
                d.subType = Integer.parseInt(dict.get("subType").toString());
                d.deviceSubType = Integer.parseInt(dict.get("deviceSubType").toString());
                this.devices.put(d.identifier, d);
            }
        }

    }

    /**
     * Returns null for a null or unknown identifier. On each lookup it refreshes device from the
     * adapter by MAC, which also gives restored entries a device; getRemoteDevice throws
     * IllegalArgumentException for an address it rejects.
     */
    private DeviceInfo findDeviceByIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        } else {
            DeviceInfo d = this.devices.get(identifier);
            if (d != null) {
                BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(BleUtils.toMacAddress(d.mac));
                if (device != null) {
                    d.device = device;
                    return d;
                }
            }

            return null;
        }
    }

    /**
     * Same MAC search as addDevice, refreshing device from the adapter on a match. The adapter is
     * given the MAC that was passed in, not the stored one.
     */
    private DeviceInfo findDeviceByMac(String mac) {
        if (mac == null) {
            return null;
        } else {
            DeviceInfo info = null;
            Iterator keyIterator = this.devices.keySet().iterator();

            while (keyIterator.hasNext()) {
                String id = (String) keyIterator.next();
                info = this.devices.get(id);
                if (BleUtils.isSameMac(info.mac, mac)) {
                    break;
                }

                info = null;
            }

            if (info == null) {
                return null;
            } else {
                BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(BleUtils.toMacAddress(mac));
                if (device != null) {
                    info.device = device;
                    return info;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * The device must already be in devices; for an unknown address info is null and this throws
     * NullPointerException.
     */
    private String getDeviceIdentifier(BluetoothDevice device) {
        DeviceInfo info = this.findDeviceByMac(device.getAddress());
        return info.identifier;
    }

    /**
     * Returns null for a null or empty list, which lets handleScanResult fall back to the parser's
     * service UUIDs.
     */
    private List<String> toServiceStrings(List<ParcelUuid> services) {
        if (services != null && services.size() != 0) {
            List<String> result = new ArrayList<>();
            Iterator serviceIterator = services.iterator();

            while (serviceIterator.hasNext()) {
                ParcelUuid service = (ParcelUuid) serviceIterator.next();
                result.add(this.parcelUuidToString(service));
            }

            return result;
        } else {
            return null;
        }
    }

    private UUID toUuid(String uuid) {
        return UUID.fromString(uuid);
    }

    /**
     * Both string helpers give UUID.toString's lowercase form, so known-service and filter
     * comparisons elsewhere ignore case.
     */
    private String parcelUuidToString(ParcelUuid u) {
        return u.toString();
    }

    private String uuidToString(UUID u) {
        return u.toString();
    }

    /**
     * Runs on each advertising timer tick. An empty queue stops the timer and advertising. An
     * entry already aired stays on air until its interval has passed, then it is removed and the
     * next one starts; a new head entry is started at once. Example: an entry started at 50.9 s is
     * checked at 51.0 s, truncated to 51 − 50 = 1 s, so it is removed after 0.1 s; real air time
     * ranges from just over 0 to just under 2 seconds.
     */
    void updateAdvertising() {
        if (this.advertiseQueue.size() == 0) {
            if (this.advertiseTimer != null) {
                this.advertiseTimer.cancel();
                this.advertiseTimer = null;
            }

            if (this.leAdvertiser != null && this.advertising) {
                this.leAdvertiser.stopAdvertising(this.advertiseCallback);
                this.advertising = false;
            }
        } else {
            if (this.leAdvertiser == null) {
                // The advertiser is fetched the first time it is needed and kept after that.
                this.leAdvertiser = this.bluetoothAdapter.getBluetoothLeAdvertiser();
            }

            AdvertiseEntry entry = this.advertiseQueue.get(0);
            int nCurTime = (int) (System.currentTimeMillis() / 1000L);
            // lastTime of 0 means the head entry has not been aired yet, so it skips the interval
            // check and starts below.
            if (entry.lastTime > 0) {
                if ((nCurTime - entry.lastTime) * 1000 < entry.interval) {
                    return;
                }

                this.advertiseQueue.remove(0);
                if (this.advertising) {
                    this.leAdvertiser.stopAdvertising(this.advertiseCallback);
                    this.advertising = false;
                }
            }

            if (this.advertiseQueue.size() == 0) {
                if (this.advertiseTimer != null) {
                    this.advertiseTimer.cancel();
                    this.advertiseTimer = null;
                }

            } else {
                // The running advertisement is stopped with its own callback before a new one
                // starts, since each start below creates a new callback object.
                if (this.advertising) {
                    this.leAdvertiser.stopAdvertising(this.advertiseCallback);
                    this.advertising = false;
                }

                // Non-connectable, with timeout 0 so the platform keeps advertising until
                // stopAdvertising. The mode and power levels are fixed constants.
                AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();
                settingsBuilder.setAdvertiseMode(2);
                settingsBuilder.setConnectable(false);
                settingsBuilder.setTimeout(0);
                settingsBuilder.setTxPowerLevel(3);
                AdvertiseSettings setting = settingsBuilder.build();

                AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
                // The advertised data is only the TX power level and the entry's service UUIDs;
                // the device name is left out.
                dataBuilder.setIncludeDeviceName(false);
                dataBuilder.setIncludeTxPowerLevel(true);

                for (ParcelUuid u : entry.serviceUuids) {
                    dataBuilder.addServiceUuid(u);
                }

                AdvertiseData data = dataBuilder.build();
                this.advertiseCallback = new AdvertiseCallback() {
                    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                        super.onStartSuccess(settingsInEffect);
                    }

                    public void onStartFailure(int errorCode) {
                    }
                };
                this.leAdvertiser.startAdvertising(setting, data, this.advertiseCallback);
                // The whole-second stamp is what later ticks measure the interval against.
                entry.lastTime = nCurTime;
                this.advertising = true;
            }
        }
    }

    /**
     * Restarts its own timer first, so it keeps ticking even when it returns early. It skips any
     * action within SCAN_INTERVAL_MS of the last start or final stop; otherwise it takes or
     * releases one unfiltered scan reference in turn. Example: a start at t = 0 and a tick at t =
     * 4000 give 4000, which is not < 4000, so it acts.
     */
    private void onScanIntervalTimeout() {
        Logger.info(this.tag, "scan interval timeout");
        restartScanIntervalTimer();

        if (System.currentTimeMillis() - lastScanTime < SCAN_INTERVAL_MS) {
            Logger.info(this.tag, "last scan interval is too short");
            return;
        }

        // Alternate between starting and stopping an unfiltered scan
        if (this.scanPhase == MODE_IDLE) {
            this.scanPhase = MODE_ACTIVE;
            this.startScan(null);

        } else {
            this.scanPhase = BleHandler.MODE_IDLE;
            this.stopScan(null);
        }
    }

    /**
     * One stored device, kept in devices under its identifier. subType holds the packet's mode and
     * deviceSubType its subType (see addDevice).
     */
    static class DeviceInfo {
        String identifier;
        String mac;
        String name;
        List<String> services;
        DeviceType deviceType;
        CommunicationType communicationType;
        int subType;
        int deviceSubType;
        BluetoothDevice device;
        /**
         * Set by connect's TaskRunner task and again on a successful connect. It stays set after
         * disconnect and close, so connect closes the old object before opening a new one.
         */
        BluetoothGatt gatt;
        /**
         * Null for entries restored from the cache until a connection state change sets it.
         */
        ConnectState connectState;
        /** Whole seconds of the last connect attempt. */
        int lastConnectTime;
    }

    /**
     * One queued advertisement. interval is in milliseconds, lastTime in whole seconds (0 until it
     * goes on air).
     */
    static class AdvertiseEntry {
        /**
         * Compared by length and each byte in addAdvertisement to skip duplicates.
         */
        byte[] data;
        int interval;
        int lastTime;
        List<ParcelUuid> serviceUuids;
    }

    /**
     * Hands adapter state changes (ACTION_STATE_CHANGED) to onBluetoothStateChanged.
     */
    class BluetoothStateReceiver extends BroadcastReceiver {
        /**
         * A broadcast without the state extra gives ERROR, which convertBleState maps to powered
         * off.
         */
        public void onReceive(Context context, Intent intent) {
            BleHandler.this.onBluetoothStateChanged(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR));
        }
    }
}
