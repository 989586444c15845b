/*
 * Keeps a registry of devices that the app asked to connect to or to upgrade, and starts a BLE
 * worker for a device once that device turns up in a search or scan. Device commands from the
 * event bus add or drop DeviceEntry records, each tied to a MAC and a flow type. While Bluetooth
 * is powered on, processEntries then posts a search for each normal entry and a scan start for
 * each OTA entry. A search result starts a normal worker whose class is chosen from the scan
 * packet. A scan result starts an OTA worker that carries the entry's file path. When a worker
 * reports that it is over or reconnecting, its task is dropped, its entry is reset or removed, and
 * processEntries runs again.
 */
package app.devicemanager;

import ble.worker.BleWorker;
import ble.worker.TypedBleWorker;

import app.ruler.RulerGemHandler;
import app.ruler.RulerGeneralHandler;
import app.ruler.RulerHandler;

import app.scale.Bm15ScaleDevice;
import app.scale.BleScaleDevice;
import app.scale.BodyFatScaleDevice;
import app.scale.BodyScaleDevice;
import app.scale.Fff0ScaleDevice;
import app.scale.JumpRopeDevice;
import app.scale.KitchenScaleDevice;
import app.scale.ScaleDevice;
import app.scale.ScaleDevice2;
import app.scale.ScaleDevice3;
import app.scale.ScaleDevice4;
import app.scale.WeightScaleDevice;
import app.scale.WeightScaleDevice2;

import ota.OtaUpgrader;

import util.BleUtils;
import util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import model.ClientContext;
import model.PendingRequest;
import user.UserInfo;

import types.AddDeviceCallBackCode;
import api.AddDeviceCallback;
import types.BleState;
import types.CommunicationType;
import types.DeviceType;
import types.RemoveDeviceCallBackCode;
import api.RemoveDeviceCallback;
import types.SettingCallBackCode;

import bus.BusEvent;
import bus.EventBus;

import publish.BleRequestEvent;

import upload.BleUploadEvent;

import request.BaseRequest;
import request.ConnectRequest;
import request.ScanRequest;

import ble.Packet;
import data.StateData;

import global.GlobalEvent;

import setting.SettingPublish;
import setting.SettingRequest;

import upload.UploadEvents;
import deviceevent.DevicePublishEvent;

import devicerequest.DeviceOperationRequest;

import deviceresult.DeviceOperateResult;

/**
 * One shared instance holds every entry, worker and user profile. Changes reach it through the bus
 * listeners that init registers, and through its public methods.
 */
public class DeviceManager {
    private static DeviceManager instance;

    /**
     * Monitor that guards the lazy creation in getInstance.
     */
    private static final Integer instanceLock = 1;

    /**
     * Last Bluetooth state reported by a state-changed upload. processEntries, startNormalTask and
     * startOtaTask return at once unless it is powered on.
     */
    private BleState bleState;
    /**
     * Set to true on the enter-background app event and to false on the enter-foreground event.
     */
    private boolean inBackground;
    /**
     * Default user profile given to a normal worker when userInfoByMac has no profile for the
     * device, and given to every OTA worker.
     */
    private UserInfo userInfo;
    /**
     * User list from the last list-update event, passed to every worker. It stays null until that
     * event arrives.
     */
    public List<UserInfo> userInfoList;
    /**
     * Per-device profiles from set-user-info settings, keyed by the exact MAC string in the event.
     * startNormalTask looks them up with the entry's MAC string, so both strings must be written
     * the same way.
     */
    HashMap<String, UserInfo> userInfoByMac;
    /**
     * Registered devices. A device can appear once per flow type, because duplicates are only
     * checked within the same flow.
     */
    ArrayList<DeviceEntry> entries;
    /**
     * Live workers. startNormalTask and startOtaTask add them, and removeTaskByMac drops them on
     * over or reconnect events.
     */
    ArrayList<BleWorker> tasks;
    String storeName;
    ArrayList<PendingRequest> pendingRequests;

    /**
     * The ordinal order matters. processEntries keeps the entry with the higher ordinal when one
     * device has several, so an OTA entry wins over a normal one.
     */
    enum FlowType {
        ICDeviceFlowTypeUnknown,
        ICDeviceFlowTypeNormal,
        ICDeviceFlowTypeOTA,
    }

    /**
     * Removes at most one worker, the first whose MAC loosely matches through isSameMac. For the
     * OTA flow the worker must also be a TypedBleWorker, while for the normal flow any matching
     * worker qualifies. For the unknown flow nothing is removed.
     */
    private void removeTaskByMac(String macAddress, FlowType flowType) {
        BleWorker targetTask = null;
        for (BleWorker task : tasks) {
            if (!isSameMac(task.context.getMac(), macAddress)) {
                continue;
            }
            if (flowType == FlowType.ICDeviceFlowTypeOTA && task instanceof TypedBleWorker) {
                targetTask = task;
            } else if (flowType == FlowType.ICDeviceFlowTypeNormal) {
                targetTask = task;
            }
            if (targetTask != null) {
                break;
            }
        }
        if (targetTask != null) {
            tasks.remove(targetTask);
        }
    }

    /**
     * Asks the BLE layer to search for this one MAC. Matching packets come back as search uploads,
     * which onBleEvent passes to onSearchResult.
     */
    private void postSearchEvent(ClientContext context) {
        ConnectRequest cr = new ConnectRequest();
        cr.mac = context.getMac();

        publishEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypeSearch, null, cr);
    }


    /**
     * The first call creates the instance and runs init inside the lock, so the bus listeners are
     * registered only once.
     */
    public static DeviceManager getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new DeviceManager();
                instance.init();
            }
        }
        return instance;
    }

    /**
     * Runs after every add, remove, worker end and power-on. It turns entries that are neither
     * ready nor removing into bus requests and marks them ready, so a later call does not post
     * them again.
     */
    private void processEntries() {
        if (bleState != BleState.ICBleStatePoweredOn) {
            return;
        }
        // Keeps one entry per device. Example: a normal entry A and then an OTA entry B for the
        // same device; B's higher ordinal removes A and B is added, while a later entry with an
        // equal or lower ordinal is skipped. The break right after the remove stops iterating the
        // list that was just changed.
        ArrayList<DeviceEntry> uniqueList = new ArrayList<DeviceEntry>();
        for (DeviceEntry entry : entries) {
            boolean canAdd = true;
            for (DeviceEntry fEntry : uniqueList) {
                if (entry.device.equals(fEntry.device)) {
                    if (entry.flowType.ordinal() > fEntry.flowType.ordinal()) {
                        uniqueList.remove(fEntry);
                    } else {
                        canAdd = false;
                    }
                    break;
                }
            }
            if (canAdd) {
                uniqueList.add(entry);
            }
        }
        // A ready entry already has a request out or a worker running, and a removing entry waits
        // for its worker to end, so neither gets a new request.
        ArrayList<DeviceEntry> excluded = new ArrayList<DeviceEntry>();
        for (DeviceEntry entry : uniqueList) {
            if (entry.ready || entry.removing) {
                excluded.add(entry);
            }
        }
        if (excluded.size() > 0) {
            uniqueList.removeAll(excluded);
        }
        for (DeviceEntry entry : uniqueList) {
            // An OTA entry gets a scan only when findTask finds no worker with its MAC. Otherwise
            // that worker is disconnected if still connected, and its over event runs this method
            // again through onWorkerUpload.
            if (entry.flowType == FlowType.ICDeviceFlowTypeOTA) {
                boolean needStartScan = false;
                BleWorker task = this.findTask(entry.device, FlowType.ICDeviceFlowTypeOTA);
                if (task != null) {
                    if (task.disconnected == false) {
                        task.disconnectManually();
                    }
                    needStartScan = false;
                } else {
                    BleWorker otaTask = this.findTask(entry.device, FlowType.ICDeviceFlowTypeOTA);
                    if (otaTask == null) {
                        needStartScan = true;
                    } else {
                        if (otaTask.disconnected == false) {
                            otaTask.disconnectManually();
                        }
                        needStartScan = false;
                    }
                }
                // ready is set before the scan is posted, so a repeat call in between does not
                // post a second scan.
                if (needStartScan) {
                    entry.ready = true;
                    startScan(entry.device);
                }
            } else if (entry.flowType == FlowType.ICDeviceFlowTypeNormal) {
                entry.ready = true;
                // Both branches post the same search. pendingFlag only records that the first
                // search has gone out.
                if (entry.pendingFlag) {
                    entry.pendingFlag = false;
                    this.postSearchEvent(entry.device);
                } else {
                    this.postSearchEvent(entry.device);
                }
            }
        }
    }

    /**
     * One registration of a device for one flow. ready means a request is out or a worker runs.
     * removing means removal waits for the worker's over event.
     */
    class DeviceEntry {

        /**
         * A new ClientContext built in addEntry that holds only the caller's MAC.
         */
        private ClientContext device;
        private boolean ready;
        /**
         * Last packet that matched this entry, stored by setScanData just before a worker starts.
         */
        private Packet scanData;
        private FlowType flowType;
        private boolean removing;
        /**
         * Callback to answer when the worker ends during a removal. It is cleared once the result
         * is posted.
         */
        private RemoveDeviceCallback removeInfo;
        private boolean pendingFlag;
        /**
         * Firmware file path for OTA entries. Normal entries get an empty string.
         */
        public String otaFilePath;

        public DeviceEntry() {
            this.ready = false;
            this.removing = false;
            this.pendingFlag = true;
            this.flowType = FlowType.ICDeviceFlowTypeUnknown;
        }
    }

    /**
     * Maps scan data to a worker class name; null means no worker is started. Branch order
     * matters. For connect-type scales mode is tested before subType. For broadcast scales,
     * subType 3 to 6 wins over mode.
     */
    private String resolveTaskClassName(Packet scanData) {
        // The checks run in a fixed order: jump rope, the three scale types, ruler, balance, then
        // kitchen scale. Any other device type falls through to null.
        if (scanData.deviceType == DeviceType.ICDeviceTypeSkip) {
            return JumpRopeDevice.class.getName();
        }
        if (scanData.deviceType == DeviceType.ICDeviceTypeWeightScale ||
                scanData.deviceType == DeviceType.ICDeviceTypeFatScale ||
                scanData.deviceType == DeviceType.ICDeviceTypeFatScaleWithTemperature) {
            // Example: a fat scale broadcasting with subType 4 and mode 2 gets WeightScaleDevice,
            // because subType is tested first. With subType 1 and mode 2 it gets ScaleDevice3.
            if (scanData.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
                if (scanData.subType == 3 ||
                        scanData.subType == 4 ||
                        scanData.subType == 5 ||
                        scanData.subType == 6) {
                    return WeightScaleDevice.class.getName();
                } else {
                    if (scanData.mode == 1) {
                        return BleScaleDevice.class.getName();
                    } else if (scanData.mode == 2) {
                        return ScaleDevice3.class.getName();
                    } else {
                        return WeightScaleDevice2.class.getName();
                    }
                }
            } else if (scanData.communicationType == CommunicationType.ICDeviceCommunicationTypeConnect) {
                // Example: connect mode 0 with subType 8 gives BodyFatScaleDevice. Mode 3 with
                // subType 8 gives Fff0ScaleDevice, because subType is only read in mode 0.
                if (scanData.mode == 0) {
                    if (scanData.subType == 3 ||
                            scanData.subType == 4 ||
                            scanData.subType == 5 ||
                            scanData.subType == 6) {
                        return WeightScaleDevice.class.getName();
                    } else if (scanData.subType == 7 ||
                            scanData.subType == 9) {
                        return ScaleDevice2.class.getName();
                    } else if (scanData.subType == 8) {
                        return BodyFatScaleDevice.class.getName();
                    } else {
                        return ScaleDevice4.class.getName();
                    }
                } else if (scanData.mode == 3) {
                    return Fff0ScaleDevice.class.getName();
                } else if (scanData.mode == 4) {
                    return Bm15ScaleDevice.class.getName();
                } else if (scanData.mode == 100) {
                    return BodyScaleDevice.class.getName();
                } else {
                    return ScaleDevice4.class.getName();
                }
            } else {
                // A scale that reports neither broadcast nor connect communication gets no worker.
                return null;
            }
        }
        if (scanData.deviceType == DeviceType.ICDeviceTypeRuler) {
            // subType 2 or 3 picks the general handler, 1 picks the Gem handler, and any other
            // value, 0 included, picks RulerHandler.
            if (scanData.subType == 2 ||
                    scanData.subType == 3) {
                return RulerGeneralHandler.class.getName();
            } else if (scanData.subType == 1) {
                return RulerGemHandler.class.getName();
            } else {
                return RulerHandler.class.getName();
            }
        }
        if (scanData.deviceType == DeviceType.ICDeviceTypeBalance) {
            // A broadcasting balance shares WeightScaleDevice2 with broadcasting scales. Any other
            // communication type uses ScaleDevice.
            if (scanData.communicationType == CommunicationType.ICDeviceCommunicationTypeBroadcast) {
                return WeightScaleDevice2.class.getName();
            } else {
                return ScaleDevice.class.getName();
            }
        }
        if (scanData.deviceType == DeviceType.ICDeviceTypeKitchenScale) {
            return KitchenScaleDevice.class.getName();
        }
        return null;
    }

    /**
     * Compares the worker's macAddress field for exact equality, ignoring case, unlike the loose
     * match in removeTaskByMac. Both the OTA and normal flows take the first match whatever its
     * worker type, so the flow only decides between that match and null; the unknown flow returns
     * null.
     */
    private BleWorker findTaskByName(String macAddress, FlowType flowType) {
        BleWorker targetTask = null;
        for (BleWorker task : tasks) {
            if (!task.macAddress.equalsIgnoreCase(macAddress)) {
                continue;
            }
            if (flowType == FlowType.ICDeviceFlowTypeOTA) {
                targetTask = task;
            } else if (flowType == FlowType.ICDeviceFlowTypeNormal) {
                targetTask = task;
            }
            if (targetTask != null) {
                break;
            }
        }
        return targetTask;
    }

    /**
     * Starts at most one normal worker for a packet. It stops if a worker already exists under the
     * packet's identifier, resolves the class, stores the packet on the entry, builds the worker
     * and registers it in tasks.
     */
    private void startNormalTask(Packet scanData) {
        if (bleState != BleState.ICBleStatePoweredOn) {
            return;
        }
        // Workers are looked up by the packet's identifier, while the entry lookups below use the
        // packet's mac.
        BleWorker task = findTaskByName(scanData.identifier, FlowType.ICDeviceFlowTypeNormal);
        if (task != null) {
            return;
        }
        String classNameReturn = resolveTaskClassName(scanData);
        if (classNameReturn != null) {
            BleWorker tempTask = null;
            Class<?> taskClass = null;

            try {
                taskClass = Class.forName(classNameReturn);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            // Stores the packet on the matching normal entry. findDevice then returns that entry's
            // context, which the worker receives.
            setScanData(scanData.mac, scanData, FlowType.ICDeviceFlowTypeNormal);
            ClientContext context = findDevice(scanData.mac, FlowType.ICDeviceFlowTypeNormal);
            try {
                // Class.newInstance calls the no-argument constructor. Failures are printed and
                // leave tempTask null, so no worker is added.
                tempTask = (BleWorker) taskClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
            // A per-device profile set through a setting event takes priority over the default
            // profile. outSideUser tells the worker which one it got: 1 for per-device, 0 for
            // default.
            UserInfo userInfoReal = null;
            int outSideUser = 0;
            userInfoReal = userInfoByMac.get(context.mac);
            if (userInfoReal != null) {
                outSideUser = 1;
            } else {
                userInfoReal = userInfo;
                outSideUser = 0;
            }
            if (tempTask != null) {
                // The worker enters tasks only after initWorker returns, so findTaskByName cannot
                // see it earlier.
                tempTask.initWorker(scanData.identifier, context, scanData, userInfoReal, userInfoList, outSideUser);
                tasks.add(tempTask);
            }
        }
    }

    /**
     * Starts an OTA worker for the first OTA entry whose MAC loosely matches the scanned packet.
     * The entry's file path goes in under the key ota_file_path, and then the scan is stopped. A
     * packet that matches no OTA entry leaves the scan running.
     */
    private void startOtaTask(Packet scanData) {
        if (bleState != BleState.ICBleStatePoweredOn) {
            return;
        }

        BleWorker task = findTaskByName(scanData.identifier, FlowType.ICDeviceFlowTypeOTA);
        if (task != null) {
            return;
        }
        boolean needStopScan = false;
        for (DeviceEntry entry : entries) {
            if (!(entry.flowType == FlowType.ICDeviceFlowTypeOTA) || !isSameMac(entry.device.mac, scanData.mac)) {
                continue;
            }
            needStopScan = true;
            String filePath = entry.otaFilePath;
            // Only a packet whose flag is 2 yields a class. For other flags no worker starts, but
            // needStopScan is already set, so the scan still stops.
            String classNameReturn = resolveOtaClassName(scanData);
            if (classNameReturn != null) {
				Class<?> taskClass = null;
				try {
					taskClass = Class.forName(classNameReturn);
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
                setScanData(scanData.mac, scanData, FlowType.ICDeviceFlowTypeOTA);
                ClientContext context = findDevice(scanData.mac, FlowType.ICDeviceFlowTypeOTA);
                BleWorker tempTask = null;

                try {
                    HashMap<String, Object> taskData = new HashMap();
                    taskData.put("ota_file_path", filePath);
                    tempTask = (BleWorker) taskClass.newInstance();
                    tempTask.initWorkerWithOta(scanData.identifier, context, scanData, userInfo, userInfoList, taskData);
                    tasks.add(tempTask);
                } catch (IllegalAccessException | InstantiationException e) {
                    e.printStackTrace();
                }
            }
            // Only the first matching OTA entry is used.
            break;
        }
        if (needStopScan) {
            // The stop request carries an empty device list, the same shape as the start request
            // in startScan.
            ScanRequest scanRequest = new ScanRequest();
            ArrayList<String> devices = new ArrayList<String>();
            scanRequest.setDeviceList(devices);

            publishEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStopScan, null, scanRequest);
        }
    }

    /**
     * Registers one listener for each of the five bus event types, each forwarding to a handler
     * here, then sets the starting state.
     */
    private void init() {
        userInfoByMac = new HashMap<String, UserInfo>();

        EventBus.register(BleUploadEvent.class, new EventBus.BusListener() {
            @Override
            public void onEvent(BusEvent event) {
                onBleEvent((BleUploadEvent) event);
            }
        });

        EventBus.register(UploadEvents.class, new EventBus.BusListener() {
            @Override
            public void onEvent(BusEvent event) {
                onWorkerUpload((UploadEvents) event);
            }
        });

        EventBus.register(DevicePublishEvent.class, new EventBus.BusListener() {
            @Override
            public void onEvent(BusEvent event) {
                onDeviceCommand((DevicePublishEvent) event);
            }
        });

        EventBus.register(GlobalEvent.class, new EventBus.BusListener() {
            @Override
            public void onEvent(BusEvent event) {
                onAppEvent((GlobalEvent) event);
            }
        });
        EventBus.register(SettingPublish.class, new EventBus.BusListener() {
            @Override
            public void onEvent(BusEvent event) {
                onSettingEvent((SettingPublish) event);
            }
        });
        // Bluetooth starts as unknown, so nothing is requested until a powered-on state event
        // arrives.
        bleState = BleState.ICBleStateUnknown;
        inBackground = false;
        storeName = "ICBLEINFO";
        userInfo = new UserInfo();
        tasks = new ArrayList<BleWorker>();
        entries = new ArrayList<DeviceEntry>();
        pendingRequests = new ArrayList<PendingRequest>();
    }

    // MACs match when equal, byte-reversed, or differing by one in the last byte.
    private boolean isSameMac(String mac1, String mac2) {
        // Colons are stripped first, so AA:BB:CC:DD:EE:FF and AABBCCDDEEFF compare equal in any
        // letter case.
        String macStr1 = mac1.replace(":", "");
        String macStr2 = mac2.replace(":", "");
        if (macStr1 == null || macStr2 == null) {
            return false;
        }
        // Strings shorter than 12 digits never match. The byte loops read only the first 12
        // characters, and a pair that is not hex makes Integer.parseInt throw.
        if (macStr1.length() < 12 ||
                macStr2.length() < 12) {
            return false;
        }
        if (macStr1.toLowerCase().equalsIgnoreCase(macStr2)) {
            return true;
        }
        // Reversed match: byte i of the first string equals byte 5-i of the second. Example:
        // AABBCCDDEE01 matches 01EEDDCCBBAA.
        boolean reversedMatch = true;
        for (int i = 0; i < 6; i++) {
            String tempstr1 = macStr1.substring(i * 2, i * 2 + 2);
            String tempstr2 = macStr2.substring((5 - i) * 2, (5 - i) * 2 + 2);
            if (Integer.parseInt(tempstr1, 16) != Integer.parseInt(tempstr2, 16)) {
                reversedMatch = false;
            }
        }
        if (reversedMatch == true) {
            return true;
        }
        // Near match: the first five bytes are equal and the last differs by exactly one. Example:
        // AABBCCDDEE05 matches AABBCCDDEE04 and AABBCCDDEE06, but not AABBCCDDEE07.
        boolean nearMatch = true;
        for (int i = 0; i < 6; i++) {
            String tempstr1 = macStr1.substring(i * 2, i * 2 + 2);
            String tempstr2 = macStr2.substring(i * 2, i * 2 + 2);

            int int1 = Integer.parseInt(tempstr1, 16);
            int int2 = Integer.parseInt(tempstr2, 16);
            if (i == 5) {
                if (nearMatch && !((int1 - 1) == int2)) {
                    if ((int1 + 1) == int2) {
                        ;
                    } else {
                        nearMatch = false;
                    }
                }
            } else {
                if (int1 != int2) {
                    nearMatch = false;
                }
            }
        }
        if (nearMatch == true) {
            return true;
        }
        // Reversed near match: byte order is reversed and the last compared pair differs by one.
        // Example: AABBCCDDEE05 matches 04EEDDCCBBAA, since 05 is paired with 04 and AA with AA.
        boolean reversedNearMatch = true;
        for (int i = 0; i < 6; i++) {
            String tempstr1 = macStr1.substring(i * 2, i * 2 + 2);
            String tempstr2 = macStr2.substring((5 - i) * 2, (5 - i) * 2 + 2);

            int int1 = Integer.parseInt(tempstr1, 16);
            int int2 = Integer.parseInt(tempstr2, 16);
            if (i == 5) {
                if (reversedNearMatch && !((int1 - 1) == int2)) {
                    if ((int1 + 1) == int2) {
                        ;
                    } else {
                        reversedNearMatch = false;
                    }
                }
            } else {
                if (int1 != int2) {
                    reversedNearMatch = false;
                }
            }
        }
        if (reversedNearMatch == true) {
            return true;
        }
        return false;
    }

    /**
     * Wraps the request in a BleRequestEvent for the BLE layer. Every call in this class passes a
     * null objectName.
     */
    private void publishEvent(BleRequestEvent.PublishEventType eventType, String objectName, BaseRequest request) {
        EventBus.post(BleRequestEvent.create(eventType, objectName, request));
    }

    /**
     * For each device that has a normal entry and a running worker, the entry is marked removing
     * and the worker disconnected, and success is posted when the worker reports over. Without a
     * worker, the entry goes at once, its search is stopped and success is posted. Devices without
     * an entry get a not-exist result.
     */
    public void removeDevices(List<ClientContext> devices, RemoveDeviceCallback removeInfo) {
        Iterator<ClientContext> iterator = devices.iterator();
        while (iterator.hasNext()) {
            ClientContext device = iterator.next();
            BleWorker task = null;
            DeviceEntry entry = null;
            ClientContext targetDevice = null;
            // findTask returns null when there is no normal entry, so a worker without an entry
            // counts as not existing.
            task = findTask(device, FlowType.ICDeviceFlowTypeNormal);
            entry = findEntry(device, FlowType.ICDeviceFlowTypeNormal);
            if (entry != null) {
                targetDevice = entry.device;
            }
            if (targetDevice != null) {
                if (task != null) {
                    entry.removing = true;
                    entry.removeInfo = removeInfo;
                    task.disconnectManually();
                } else {
                    removeEntry(targetDevice, FlowType.ICDeviceFlowTypeNormal);

                    ConnectRequest cr = new ConnectRequest();
                    cr.mac = device.getMac();

                    publishEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStopSearch, null, cr);

                    this.postRemoveResult(device, removeInfo, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess);
                }
            } else {
                this.postRemoveResult(device, removeInfo, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndNotExist);
            }
        }
        // Runs once after the whole list, so the remaining entries get their requests in one pass.
        this.processEntries();
    }

    /**
     * Works like removeDevices for OTA entries but posts no result, and an entry without a worker
     * has its scan stopped instead of a search.
     */
    void removeOtaDevices(List<ClientContext> devices) {
		Iterator<ClientContext> iterator = devices.iterator();
		while (iterator.hasNext()) {
			ClientContext device = iterator.next();
			BleWorker task = null;
			DeviceEntry entry = null;
			ClientContext targetDevice = null;
			task = findTask(device, FlowType.ICDeviceFlowTypeOTA);
			entry = findEntry(device, FlowType.ICDeviceFlowTypeOTA);
			if (entry != null) {
				targetDevice = entry.device;
			}
			if (targetDevice != null) {
				if (task != null) {
					// Only marks the entry. The entry is removed when an over event arrives from
					// its TypedBleWorker.
					entry.removing = true;
				} else {
					removeEntry(targetDevice, FlowType.ICDeviceFlowTypeOTA);
					ScanRequest scanRequest = new ScanRequest();
					scanRequest.setDeviceList(new ArrayList<String>());
					publishEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStopScan, null, scanRequest);
				}
			}
		}
		this.processEntries();
	}
    public void removeTask(ClientContext context, FlowType flowType) {
        this.removeTaskByMac(context.getMac(), flowType);
    }

    /**
     * The device list is left empty, so the request names no device and the context is not used.
     */
    public void startScan(ClientContext context) {
        ScanRequest scanRequest = new ScanRequest();
        ArrayList<String> devices = new ArrayList<String>();
        scanRequest.setDeviceList(devices);

        publishEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStartScan, null, scanRequest);

    }

    /**
     * Stores the packet on the first entry of that flow that matches through BleUtils.isSameMac.
     * With no such entry the packet is dropped.
     */
    public void setScanData(String macAddress, Packet scanData, FlowType flowType) {
        DeviceEntry targetEntry = this.findEntryByMac(macAddress, flowType);
        if (targetEntry == null) {
            return;
        }
        targetEntry.scanData = scanData;
    }

    /**
     * Setting ready to false lets the next processEntries post a new search or scan for the entry.
     */
    public void setEntryReady(ClientContext context, FlowType flowType, boolean ready) {
        DeviceEntry targetEntry = this.findEntry(context, flowType);
        if (targetEntry != null) {
            targetEntry.ready = ready;
        }
    }

    /**
     * Adds the entry without a duplicate check. addDevices and addOtaDevices call hasEntry first.
     */
    public void addEntry(ClientContext device, FlowType flowType, String filePath) {
        ClientContext clientContext = new ClientContext();
        clientContext.mac = device.mac;

        DeviceEntry entry = new DeviceEntry();
        entry.flowType = flowType;
        entry.device = clientContext;
        entry.otaFilePath = filePath;

        entries.add(entry);
    }

    /**
     * Each non-null device with no normal entry gets a success result and a new entry. A null or
     * already registered device gets a failed-and-exist result. processEntries runs once after the
     * whole list.
     */
    public void addDevices(List<ClientContext> devices, AddDeviceCallback addInfo) {
        if (devices == null) {
            return;
        }
        Iterator<ClientContext> iterator = devices.iterator();
        do {
            if (!iterator.hasNext()) {
                this.processEntries();
                return;
            } else {
                ClientContext device = iterator.next();
                if (device == null || this.hasEntry(device, FlowType.ICDeviceFlowTypeNormal)) {
                    this.postAddResult(device, addInfo, AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndExist);
                    continue;
                }
                this.postAddResult(device, addInfo, AddDeviceCallBackCode.ICAddDeviceCallBackCodeSuccess);
                this.addEntry(device, FlowType.ICDeviceFlowTypeNormal, "");
            }
        } while (true);
    }

    /**
     * Same loop as addDevices for the OTA flow, with one file path shared by all new entries. No
     * results are posted, whether a device is added or skipped.
     */
    void addOtaDevices(List<ClientContext> devices, String filePath) {
        if (devices == null) {
            return;
        }
        Iterator<ClientContext> iterator = devices.iterator();
        do {
            if (!iterator.hasNext()) {
                this.processEntries();
                return;
            } else {
                ClientContext device = iterator.next();
                if (device == null || this.hasEntry(device, FlowType.ICDeviceFlowTypeOTA)) {
                    continue;
                }
                this.addEntry(device, FlowType.ICDeviceFlowTypeOTA, filePath);
            }
        } while (true);
    }

    /**
     * The three lookups compare MACs differently: this one uses the loose isSameMac,
     * findEntryByMac uses BleUtils.isSameMac, and findEntry uses ClientContext.equals.
     */
    public ClientContext findDevice(String macAddress, FlowType flowType) {
        // Returns the first match in insertion order.
        Iterator<DeviceEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DeviceEntry entry = iterator.next();
            if (isSameMac(macAddress, entry.device.getMac())) {
                if (flowType == entry.flowType) {
                    return entry.device;
                }
            }
        }
        return null;
    }

    public DeviceEntry findEntryByMac(String macAddress, FlowType flowType) {
        Iterator<DeviceEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DeviceEntry entry = iterator.next();
            if (BleUtils.isSameMac(macAddress, entry.device.getMac())) {
                if (flowType == entry.flowType) {
                    return entry;
                }
            }
        }
        return null;
    }

    public DeviceEntry findEntry(ClientContext device, FlowType flowType) {
        Iterator<DeviceEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DeviceEntry entry = iterator.next();
            if (entry.device.equals(device)) {
                if (flowType == entry.flowType) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Only flag 2 maps to OtaUpgrader. Flags 0, 1 and any other value return null, so startOtaTask
     * starts no worker for them.
     */
    public String resolveOtaClassName(Packet scanData) {
        if (scanData.flag == 0) {
            return null;
        }
        if (scanData.flag == 1) {
            return null;
        }
        if (scanData.flag == 2) {
            return OtaUpgrader.class.getName();
        }
        return null;
    }

    /**
     * The entry lookup only gates the search. Once the device has an entry for this flow, the
     * first worker whose MAC matches is returned, whatever its flow or worker type.
     */
    public BleWorker findTask(ClientContext device, FlowType flowType) {
        DeviceEntry entry = this.findEntry(device, flowType);
        if (entry == null) {
            return null;
        }
        BleWorker task = null;
        Iterator<BleWorker> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            task = iterator.next();
            if (BleUtils.isSameMac(task.context.getMac(), device.getMac())) {
                return task;
            }
        }
        return null;
    }


    public boolean hasEntry(ClientContext device, FlowType flowType) {
        DeviceEntry entry = this.findEntry(device, flowType);
        return (entry != null);
    }

    /**
     * State changes update bleState, search results go to onSearchResult to start normal workers,
     * and scan results go to startOtaTask to start OTA workers.
     */
    void onBleEvent(BleUploadEvent event) {
        switch (event.type) {
            case ICBleUploadEventTypeStateChanged: {
                StateData data = (StateData) event.data;
                this.bleState = data.state;
                // Powering on posts requests for every entry that is not yet ready.
                if (bleState == BleState.ICBleStatePoweredOn) {
                    this.processEntries();
                } else {

                    // Entries are reset so the next power-on reposts their searches and OTA
                    // scans.
                    ArrayList<DeviceEntry> removeList = new ArrayList<DeviceEntry>();
                    Iterator<DeviceEntry> iterator = entries.iterator();
                    while (iterator.hasNext()) {
                        DeviceEntry entry = iterator.next();
                        entry.ready = false;
                    }

                    if (removeList.size() > 0) {
                        entries.remove(removeList);
                    }
                }
            }
            break;
            case ICBleUploadEventTypeSearch: {
                Packet scanData = (Packet) event.data;
                this.onSearchResult(event.macAddress, scanData);
            }
            break;
            case ICBleUploadEventTypeScanDevice: {
                Packet scanData = (Packet) event.data;
                this.startOtaTask(scanData);
            }
            break;
            default:
                break;
        }
    }

    public void onAppEvent(GlobalEvent event) {
        switch (event.type) {
            case ICGPublishEventTypeEnterBackground: {
                inBackground = true;
            }
            break;
            case ICGPublishEventTypeEnterForeground: {
                inBackground = false;
            }
            break;
            // Only workers started after this update get the new default profile, because
            // startNormalTask and startOtaTask read it when they build a worker.
            case ICGPublishEventTypeUpdateUserInfo: {
                UserInfo newUserInfo = (UserInfo) event.data;
                userInfo = newUserInfo.clone();
            }
            break;
            case ICGPublishEventTypeUpdateUserInfoList: {
                // The list is stored as given, through an unchecked cast.
                userInfoList = (List<UserInfo>) event.data;
            }
            break;
            default:
                break;
        }
    }

    /**
     * A set-user-info setting stores a per-device profile for the next normal worker on that MAC.
     * Any other setting is answered with device-not-found when no normal worker is found, and is
     * otherwise left to other handlers.
     */
    public void onSettingEvent(SettingPublish event) {
        if (event.code == SettingPublish.SettingCode.ICSettingPublishCodeSetUserInfo) {
            UserInfo userInfo = (UserInfo) event.data;
            userInfoByMac.put(event.device.mac, userInfo);
        } else {
            BleWorker task = this.findTask(event.device, FlowType.ICDeviceFlowTypeNormal);
            if (task == null) {
                SettingCallBackCode code = SettingCallBackCode.ICSettingCallBackCodeDeviceNotFound;
                SettingRequest settingRequest = new SettingRequest();
                settingRequest.requestId = event.requestId;
                settingRequest.code = code;
                EventBus.post(settingRequest);
            }
        }
    }

    /**
     * Each command carries a DeviceOperationRequest whose devices, callbacks or file path go to
     * the matching add or remove method. Other event types fall through.
     */
    public void onDeviceCommand(DevicePublishEvent publishEvent) {
        switch (publishEvent.eventType) {
            case ICWPublishEventTypeAddDevices: {
                DeviceOperationRequest command = (DeviceOperationRequest) publishEvent.data;
                this.addDevices(command.devices, command.addCallback);
            }
            break;
            case ICWPublishEventTypeDeleteDevices: {
                DeviceOperationRequest command = (DeviceOperationRequest) publishEvent.data;
                this.removeDevices(command.devices, command.removeCallback);
            }
            break;
            case ICWPublishEventTypeAddOTADevices: {
                DeviceOperationRequest command = (DeviceOperationRequest) publishEvent.data;
                this.addOtaDevices(command.devices, command.filePath);
			}
			break;
			case ICWPublishEventTypeDeleteOTADevices: {
				DeviceOperationRequest command = (DeviceOperationRequest) publishEvent.data;
				this.removeOtaDevices(command.devices);
			}
			break;
		}
	}

    /**
     * Works out the flow from the worker's class, where a TypedBleWorker means OTA. It then
     * updates the entry, drops the task and reruns processEntries so the device can be searched or
     * scanned again.
     */
    public void onWorkerUpload(UploadEvents workerEvent) {
        ClientContext context = workerEvent.device;
        Object entity = workerEvent.data;
        switch (workerEvent.type) {
            case ICWUploadEventTypeWorkerOver: {
                FlowType flowType = FlowType.ICDeviceFlowTypeUnknown;
                if (entity instanceof BleWorker) {
                    flowType = FlowType.ICDeviceFlowTypeNormal;
                    DeviceEntry entry = this.findEntry(context, flowType);
                    // An over from a TypedBleWorker removes its OTA entry. For a normal worker,
                    // the entry is removed if a removal was pending, with the stored callback
                    // answered once; otherwise it is reset to not ready so it is searched again.
                    if (entity instanceof TypedBleWorker) {
                        flowType = FlowType.ICDeviceFlowTypeOTA;
                        this.removeEntry(context, flowType);
                    } else {
                        if (entry.removing) {
                            this.removeEntry(context, flowType);
                            if (entry.removeInfo != null) {
                                this.postRemoveResult(context, entry.removeInfo, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeSuccess);
                                entry.removeInfo = null;
                            }
                        } else {
                            this.setEntryReady(context, flowType, false);
                        }
                    }
                }
                // When the event data is not a worker, the flow stays unknown, so removeTask
                // matches nothing and no entry changes.
                Logger.info(context.mac, "worker over " + flowType);
                this.removeTask(context, flowType);
                this.processEntries();
            }
            break;
            // A reconnect keeps the entry but resets it and drops the worker, so processEntries
            // posts a fresh search or scan.
            case ICWUploadEventTypeReConnect: {
                FlowType flowType = FlowType.ICDeviceFlowTypeUnknown;
                if (entity instanceof TypedBleWorker) {
                    flowType = FlowType.ICDeviceFlowTypeOTA;
                } else if (entity instanceof BleWorker) {
                    flowType = FlowType.ICDeviceFlowTypeNormal;
                }
                this.setEntryReady(context, flowType, false);
                this.removeTask(context, flowType);
                this.processEntries();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Calls startNormalTask once for each entry of any flow whose MAC matches the packet. A device
     * with both a normal and an OTA entry triggers two calls, and startNormalTask's own worker
     * check decides whether a second start happens.
     */
    public void onSearchResult(String macAddress, Packet scanData) {
        Iterator<DeviceEntry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            DeviceEntry entry = iterator.next();
            boolean isEqual = BleUtils.isSameMac(entry.device.getMac(), scanData.mac);
            if (isEqual) {
                startNormalTask(scanData);
            }
        }
    }

    /**
     * The result goes back over the bus as a device-operate upload that carries the caller's add
     * callback and the code.
     */
    public void postAddResult(ClientContext context, AddDeviceCallback addInfo, AddDeviceCallBackCode code) {
        DeviceOperateResult operation = new DeviceOperateResult();
        operation.addInfo = addInfo;
        operation.device = context;
        operation.addCode = code;
        EventBus.post(UploadEvents.create(UploadEvents.UploadEventType.ICWUploadEventTypeDeviceOperate, context, null, operation,null));
    }

    /**
     * Same path as postAddResult, carrying the remove callback and the remove code.
     */
    public void postRemoveResult(ClientContext context, RemoveDeviceCallback removeInfo, RemoveDeviceCallBackCode code) {
        DeviceOperateResult operation = new DeviceOperateResult();
        operation.removeInfo = removeInfo;
        operation.device = context;
        operation.removeCode = code;
        EventBus.post(UploadEvents.create(UploadEvents.UploadEventType.ICWUploadEventTypeDeviceOperate, context, null, operation,null));
    }

    /**
     * Removes only the first entry of that flow whose device equals the context.
     */
    public void removeEntry(ClientContext context, FlowType flowType) {
        DeviceEntry entry = this.findEntry(context, flowType);
        if (entry != null) {
            entries.remove(entry);
        }
    }
}
