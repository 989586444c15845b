/*
 * Base class for a per-device Bluetooth LE worker that talks to the rest of the program only
 * through EventBus. Outgoing operations (scan, connect, GATT reads, writes, notify, advertising)
 * are wrapped as BleRequestEvent tagged with this worker's MAC address and posted. Incoming
 * BleUploadEvent, SettingPublish and GlobalEvent messages arrive in onEvent and are unpacked into
 * empty on* hooks that subclasses override. One of the two init methods has to run first, because
 * it sets the context, macAddress and userInfo fields the other methods read, registers the
 * listener and then calls onWorkerReady. finishWorker and requestReconnect end the worker's bus
 * subscription.
 */
package ble.worker;

import util.BleUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import model.ClientContext;
import user.UserInfo;

import types.BleState;
import types.ConnectState;
import types.SettingCallBackCode;

import bus.BusEvent;
import bus.EventBus;

import publish.BleRequestEvent;

import upload.BleUploadEvent;

import request.BaseRequest;
import request.NotifyRequest;
import request.ReadRequest;
import request.ScanRequest;
import request.WriteRequest;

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

import setting.SettingPublish;
import setting.SettingRequest;

import upload.UploadEvents;

/**
 * Fields are public and are read and written directly; worker points to this instance once either
 * init method has run, and the code reaches mode, userInfoList and the setting callback through
 * it.
 */
public class BleWorker implements EventBus.BusListener {
    //user info
    public UserInfo userInfo;

    /**
     * Only compared with 1 in handleGlobalEvent, where that value makes the worker ignore
     * user-info updates; initWorkerWithOta never assigns it.
     */
    public int mode;

    //device info
    public String macAddress;
    public Packet device;
    /**
     * Last connection state from a connect-changed event for this MAC; stays null until the first
     * such event arrives.
     */
    public ConnectState connectState;
    /**
     * Set to true only by disconnectManually and reset to false by either init method;
     * disconnect() leaves it unchanged.
     */
    public boolean disconnected;

    //worker info
    public String otaFilePath;
    public ClientContext context;
    public BleWorker worker;
    /**
     * Starts as powered-on at init and afterwards follows the state-changed events that
     * handleDeviceEvent handles in its other-device branch.
     */
    public BleState bleState;
    /**
     * Holds the list reference it was given, without cloning, and is replaced as a whole on a
     * user-info-list global event.
     */
    public List<UserInfo> userInfoList;

    /**
     * Chooses how handleDeviceEvent filters scan results; true after init and overwritten by each
     * startScanning call.
     */
    private boolean strictScan;

    /* ================== Lifecycle ================== */

    public void initWorker(String macAddress, ClientContext context, Packet device,
                           UserInfo userInfo, List<UserInfo> userInfoList, int mode) {
        // Logs the incoming userInfo before cloning it; context must be non-null because it is
        // dereferenced at once.
        Logger.info(context.getMac(),"create %s worker, userInfo:%s", getClass().getSimpleName(), userInfo);
        worker = this;
        strictScan = true;
        this.macAddress = macAddress;
        this.context = context;
        // Stores userInfo.clone(), so a null userInfo throws NullPointerException here.
        this.userInfo = userInfo.clone();
        this.device = device;
        this.userInfoList = userInfoList;
        this.mode = mode;
        disconnected = false;
        bleState = BleState.ICBleStatePoweredOn;
        // Subscribes to the three event classes onEvent dispatches on, before onWorkerReady runs,
        // so events posted from then on reach this worker.
        EventBus.register(BleUploadEvent.class, this);
        EventBus.register(SettingPublish.class, this);
        EventBus.register(GlobalEvent.class, this);
        // Hook called last, once all fields are set and the listener is registered.
        onWorkerReady();
    }

    /**
     * Same setup as initWorker except that mode is not assigned and otaFilePath comes from
     * options; options must be non-null and its "ota_file_path" entry must be a String or absent,
     * or the cast throws ClassCastException.
     */
    public void initWorkerWithOta(String macAddress, ClientContext context, Packet device,
                                  UserInfo userInfo, List<UserInfo> userInfoList, Map<String, Object> options) {
        Logger.info(context.getMac(),"create %s worker, userInfo:%s", getClass().getSimpleName(), userInfo);
        worker = this;
        strictScan = true;
        this.macAddress = macAddress;
        this.context = context;
        this.userInfo = userInfo.clone();
        this.device = device;
        this.userInfoList = userInfoList;
        this.otaFilePath = (String) options.get("ota_file_path");
        disconnected = false;
        bleState = BleState.ICBleStatePoweredOn;
        EventBus.register(BleUploadEvent.class, this);
        EventBus.register(SettingPublish.class, this);
        EventBus.register(GlobalEvent.class, this);
        onWorkerReady();
    }

    /**
     * Unsubscribes first so no further bus events reach the worker, then posts a worker-over event
     * carrying this worker as its data.
     */
    public void finishWorker() {
        unregisterEvents();
        Logger.info(context.getMac(),"worker over");
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeWorkerOver, this);
    }

    public void unregisterEvents() {
        EventBus.unregister(this);
    }

    /**
     * Empty hook for subclasses, called at the end of both init methods.
     */
    public void onWorkerReady() {}

    /* ================== Event dispatch (EventBus → callbacks) ================== */

    @Override
    public void onEvent(BusEvent event) {
        // Dispatches by runtime type; any other BusEvent is ignored.
        if (event instanceof BleUploadEvent) {
            handleDeviceEvent((BleUploadEvent) event);
        } else if (event instanceof SettingPublish) {
            handleSettingResult((SettingPublish) event);
        } else if (event instanceof GlobalEvent) {
            handleGlobalEvent((GlobalEvent) event);
        }
    }

    /**
     * Events whose macAddress is null or names another device are used only for adapter state: a
     * state-changed event updates bleState and calls onStateChanged, and everything else is
     * dropped. Events for this worker's MAC, compared ignoring case, go through the second switch,
     * where a state-changed type falls to default.
     */
    private void handleDeviceEvent(BleUploadEvent event) {
        if (event.macAddress == null || !event.macAddress.equalsIgnoreCase(macAddress)) {
            switch (event.type) {
                case ICBleUploadEventTypeStateChanged:
                    // Casts event.data to StateData; any other payload type throws
                    // ClassCastException.
                    bleState = ((StateData) event.data).state;
                    onStateChanged(bleState);
                    break;
                default:
                    break;
            }
            return;
        }
        switch (event.type) {
            case ICBleUploadEventTypeScanDevice: {
                Packet d = (Packet) event.data;
                // In strict scanning only devices whose address matches the context id by
                // BleUtils.isSameMac are reported. Otherwise every result for this MAC is passed on.
                if (strictScan) {
                    if (BleUtils.isSameMac(context.getMac(), d.mac)) {
                        onScanDevice(d);
                    }
                } else {
                    onScanDevice(d);
                }
                break;
            }
            case ICBleUploadEventTypeConnectChanged: {
                ConnectData data = (ConnectData) event.data;
                // An attached exception overrides the reported state, so the hook sees
                // Disconnected together with that exception.
                if (event.exception != null) {
                    connectState = ConnectState.ICDeviceConnectStateDisconnected;
                } else {
                    connectState = data.state;
                }
                onConnectChanged(connectState, event.exception);
                break;
            }
            case ICBleUploadEventTypeDiscoverService: {
                ServiceData data = (ServiceData) event.data;
                // These callbacks accept a null payload by passing null fields, or an empty
                // service UUID for characteristic and notify events, along with the exception.
                onServicesDiscovered(data != null ? data.services : null, event.exception);
                break;
            }
            case ICBleUploadEventTypeDiscoverCharacteristic: {
                CharacteristicData data = (CharacteristicData) event.data;
                onCharacteristicsDiscovered(data != null ? data.serviceUuid : "",
                        data != null ? data.characteristics : null, event.exception);
                break;
            }
            case ICBleUploadEventTypeSetNotify: {
                NotifyData data = (NotifyData) event.data;
                onNotifyChanged(data != null ? data.serviceUuid : "",
                        data != null ? data.characteristic : null, event.exception);
                break;
            }
            case ICBleUploadEventTypeReadData: {
                ReadData data = (ReadData) event.data;
                onReadData(data != null ? data.data : null,
                        data != null ? data.serviceUuid : null,
                        data != null ? data.characteristic : null, event.exception);
                break;
            }
            case ICBleUploadEventTypeWriteData: {
                WriteEvent data = (WriteEvent) event.data;
                onWriteData(data != null ? data.serviceUuid : null,
                        data != null ? data.characteristic : null, event.exception);
                break;
            }
            case ICBleUploadEventTypeReadRSSI: {
                RssiData data = (RssiData) event.data;
                // With no RssiData the hook receives 0xFF (255) instead of a reading; the int is
                // boxed to Integer for onRssi.
                onRssi(data != null ? data.rssi : 0xFF, event.exception);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Answers each setting request for the same device, matched through context.getMac() and
     * BleUtils.isSameMac, via replySettingNotSupported, which subclasses can override.
     */
    private void handleSettingResult(SettingPublish result) {
        if (BleUtils.isSameMac(context.getMac(), result.device.getMac())) {
            replySettingNotSupported(result.requestId, result.code, result.data);
        }
    }

    private void handleGlobalEvent(GlobalEvent event) {
        if (event.type == GlobalEvent.GlobalEventType.ICGPublishEventTypeMemoryWaring) {
            onMemoryWarning();
        } else if (event.type == GlobalEvent.GlobalEventType.ICGPublishEventTypeUpdateUserInfo) {
            // Workers in mode 1 keep their initial userInfo and skip onUserInfoUpdated; list
            // updates below still apply in every mode.
            if (worker.mode == 1) {
                return;
            }
            UserInfo newInfo = (UserInfo) event.data;
            // The old value is cloned before being replaced so onUserInfoUpdated gets both old and
            // new; newInfo must be non-null.
            UserInfo oldInfo = userInfo.clone();
            userInfo = newInfo.clone();
            Logger.info(context.getMac(),"update user info:%s", newInfo);
            onUserInfoUpdated(userInfo, oldInfo);
        } else if (event.type == GlobalEvent.GlobalEventType.ICGPublishEventTypeUpdateUserInfoList) {
            // Unchecked cast; the list is stored as given and handed to the hook.
            List<UserInfo> list = (List<UserInfo>) event.data;
            worker.userInfoList = list;
            onUserInfoListUpdated(list);
        }
    }

    /**
     * Empty callbacks invoked from handleDeviceEvent and handleGlobalEvent; subclasses override
     * the ones they need.
     */
    public void onStateChanged(BleState state) {}
    public void onConnectChanged(ConnectState state, Exception exception) {}
    public void onCharacteristicsDiscovered(String serviceUuid, List<CharacteristicInfo> characteristics, Exception exception) {}
    public void onServicesDiscovered(List<String> services, Exception exception) {}
    public void onMemoryWarning() {}
    public void onReadData(byte[] data, String uuid, CharacteristicInfo characteristic, Exception exception) {}
    public void onWriteData(String uuid, CharacteristicInfo characteristic, Exception exception) {}
    public void onNotifyChanged(String uuid, CharacteristicInfo characteristic, Exception exception) {}
    public void onUserInfoUpdated(UserInfo newInfo, UserInfo oldInfo) {}
    public void onUserInfoListUpdated(List<UserInfo> users) {}
    public void onScanDevice(Packet device) {}
    public void onRssi(Integer rssi, Exception exception) {}

    /* ================== Sending / Posting ================== */

    public void postAdvertisement(byte[] data) {
        // Sends the raw bytes as event data instead of a request object.
        postEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypePostAdv, data);
    }

    /**
     * Unsubscribes before asking for a reconnect, so this instance receives no further events; the
     * reconnect event carries the worker itself.
     */
    public void requestReconnect() {
        EventBus.unregister(this);
        postWorkerEvent(UploadEvents.UploadEventType.ICWUploadEventTypeReConnect, this);
    }

    /**
     * Private counterpart of publish that attaches arbitrary data through createWithData instead
     * of a BaseRequest.
     */
    private void postEvent(BleRequestEvent.PublishEventType type, Object data) {
        BleRequestEvent event = BleRequestEvent.createWithData(type, this.macAddress, data);
        EventBus.post(event);
    }

    /**
     * Every outgoing request is tagged with this worker's macAddress; connect and disconnect pass
     * a null request.
     */
    public void publish(BleRequestEvent.PublishEventType type, BaseRequest request) {
        BleRequestEvent event = BleRequestEvent.create(type, this.macAddress, request);
        EventBus.post(event);
    }

    /**
     * Addressed by both context and macAddress, with no exception attached.
     */
    public void postWorkerEvent(UploadEvents.UploadEventType type, Object data) {
        UploadEvents event = UploadEvents.create(type, context, macAddress, data, null);
        EventBus.post(event);
    }

    /**
     * Posts the SettingRequest itself on the bus, carrying only the request id, the code and the
     * context.
     */
    public void sendSettingCallback(Integer requestId, SettingCallBackCode callBackCode) {
        SettingRequest request = new SettingRequest();
        request.requestId = requestId;
        request.code = callBackCode;
        request.context = context;
        EventBus.post(request);
    }

    /* ================== Scan ================== */

    public void startScan() {
        startScanning(true);
    }

    public void startScanning(boolean strict) {
        // The flag only affects how scan results are filtered, and startScan() uses strict mode.
        // Start and stop both send an empty device list: one unfiltered scan reference.
        strictScan = strict;
        ScanRequest request = new ScanRequest();
        request.scanType = ScanRequest.ScanType.ICBlePScanTypeScanDevice;
        request.setDeviceList(new ArrayList<>());
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStartScan, request);
    }

    public void stopScan() {
        ScanRequest request = new ScanRequest();
        request.scanType = ScanRequest.ScanType.ICBlePScanTypeScanDevice;
        request.setDeviceList(new ArrayList<>());
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStopScan, request);
    }

    /* ================== Connect / Disconnect ================== */

    public void connect() {
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeConnect, null);
    }

    public void disconnect() {
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeDisconnect, null);
    }

    /**
     * Differs from disconnect only in setting disconnected before the request is published.
     */
    public void disconnectManually() {
        disconnected = true;
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeDisconnect, null);
    }

    /* ================== GATT operations ================== */

    public void discoverServices() {
        // Sends a ScanRequest with no fields set; the result comes back as a discover-service
        // event to onServicesDiscovered.
        ScanRequest request = new ScanRequest();
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeDiscoverService, request);
    }

    public void discoverCharacteristics(String serviceUuid) {
        ScanRequest request = new ScanRequest();
        // Sends the service UUID with an empty characteristic list; results arrive in
        // onCharacteristicsDiscovered.
        request.setServiceCharacteristics(serviceUuid, new ArrayList<>());
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeDiscoverCharacteristic, request);
    }

    /**
     * The value comes back through a read-data event to onReadData.
     */
    public void readValue(String serviceUuid, String characteristicUuid) {
        ReadRequest request = new ReadRequest();
        request.serviceUuid = serviceUuid;
        request.characteristicUuid = characteristicUuid;
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeReadValue, request);
    }

    public void writeData(byte[] data, String serviceUuid, String characteristicUuid,
                          WriteRequest.WriteType writeType) {
        // Logs the full payload as hex before the request is published.
        Logger.info(context.getMac(),"write data:%s, type=%s", BleUtils.bytesToHex(data), writeType);
        WriteRequest request = new WriteRequest();
        request.serviceUuid = serviceUuid;
        request.characteristicUuid = characteristicUuid;
        request.data = data;
        request.writeType = writeType;
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeWriteValue, request);
    }

    /**
     * The outcome comes back through onNotifyChanged.
     */
    public void setNotify(boolean enable, String serviceUuid, String characteristicUuid) {
        NotifyRequest request = new NotifyRequest();
        request.serviceUuid = serviceUuid;
        request.characteristicUuid = characteristicUuid;
        request.enable = enable;
        publish(BleRequestEvent.PublishEventType.ICBlePublishEventTypeSetNotify, request);
    }

    /* ================== Settings ================== */

    public void replySettingNotSupported(Integer requestId, SettingPublish.SettingCode settingCode, Object data) {
        worker.sendSettingCallback(requestId, SettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    /* ================== Inner classes ================== */

    public class DataBlock {
        /**
         * Index paired with the byte-array chunks below; as a non-static inner class, each block
         * needs an enclosing BleWorker instance.
         */
        public Integer index;
        public List<byte[]> chunks;
    }
}
