/*
 * Acts as the public entry point of a Bluetooth LE device SDK, built as a lazily created
 * singleton. Callers initialise it, start and stop scans, add or remove devices and update user
 * info; after any synchronous checks, these requests run as TaskRunner tasks and are published on
 * the EventBus for the core and BLE layers. In the other direction it subscribes to BLE upload
 * events and device upload events and turns them into calls on the registered
 * DeviceManagerListener or on the scan, add and remove callbacks, each delivered through
 * TaskRunner.runCallback. The BLE state, the set of connected MACs, the active scan callback, the
 * user info and the initialized flag are shared between the queued tasks and the event handlers.
 * init must run first: add and remove report SDK-not-init until the first BLE state event sets
 * initialized.
 */
package manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import api.AddDeviceCallback;
import types.AddDeviceCallBackCode;
import types.BleState;
import types.ConnectState;
import api.DeviceManagerConfig;
import api.DeviceSubType;
import types.DeviceType;
import constants.MeasureMode;
import types.MeasureStep;
import api.RemoveDeviceCallback;
import types.RemoveDeviceCallBackCode;
import constants.RulerUnit;
import api.ScaleUnit;
import api.UpgradeStatus;
import types.WeightUnit;

import app.ble.handler.BleHandler;

import ble.Packet;
import data.StateData;

import publish.BleRequestEvent;

import upload.BleUploadEvent;

import util.AppContext;
import util.Logger;
import util.TaskRunner;

import core.CoreModule;

import model.CenterData;
import data.DeviceData;
import data.JumpRopeState;
import model.LegacyWeightData;
import model.MeasureData;
import model.Measurement;
import data.WeightRecord;


import deviceevent.DevicePublishEvent;
import upload.UploadEvents;

import devicerequest.DeviceOperationRequest;

import deviceresult.DeviceOperateResult;
import event.StepEvent;

import bus.BusEvent;
import bus.EventBus;

import global.GlobalEvent;

import model.ClientContext;
import model.DeviceInfo;
import model.ScanDeviceInfo;
import user.UserInfo;

import request.BaseRequest;
import request.ScanRequest;

import scan.ScanCallback2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DeviceManager {

    /**
     * Monitor for getInstance and every public request method. Those methods hold it only while
     * they validate input and queue a TaskRunner task, so it orders the queuing but not the queued
     * work.
     */
    private final static Integer lock = 1;
    /**
     * Prefix passed to every Logger call in this class.
     */
    private final String tag = "ICDMGR";
    /**
     * Non-null only while a scan started by startScan is active. Scan packets that arrive while it
     * is null are dropped, and stopScan sets it back to null.
     */
    private ScanCallback2 scanCallback;
    /**
     * Receives init, BLE state, connection and measurement callbacks. Each handler copies it into
     * a final local when an event arrives, and the queued task calls that copy.
     */
    private DeviceManagerListener listener = null;
    /**
     * Created in initSdk if it is still null, replaced by a clone in updateUserInfo, and its unit
     * and mode fields are overwritten when a device reports a change.
     */
    private UserInfo userInfo;
    /**
     * Written by checkBleSupport. initSdk stops early with onInitFinish(false) when it is false.
     */
    private boolean bleSupported = false;

    /**
     * Published as the user list during initSdk.
     */
    private List<UserInfo> userInfoList = new ArrayList<>();
    /**
     * Stays false through initSdk. Only the first BLE state-change event sets it to true, and that
     * is also when onInitFinish(true) is queued.
     */
    private boolean initialized = false;
    private static DeviceManager instance;
    /**
     * Null until initSdk gets past the support and permission checks, so a non-null set also makes
     * a second initSdk return early. It suppresses repeated connect and disconnect callbacks per
     * MAC and is cleared whenever BLE leaves the powered-on state.
     */
    private HashSet<String> connectedMacs;
    /**
     * Set to Unknown during init, so the first state event that carries any other value differs
     * from it and is reported.
     */
    private BleState bleState = BleState.ICBleStatePoweredOff;

    /**
     * Instances are obtained through getInstance, which creates one on the first call and returns
     * it afterwards.
     */
    protected DeviceManager() {

    }

    /**
     * Wraps a device request in a DevicePublishEvent and posts it. Add and remove pass a null
     * device because their target list travels inside the request object.
     */
    private void postDeviceEvent (DevicePublishEvent.PublishEventType eventType, ClientContext device, DeviceOperationRequest data) {
        EventBus.post(DevicePublishEvent.create(eventType, device, data));
    }

    /**
     * Every listener and per-request callback goes through TaskRunner.runCallback instead of being
     * invoked inline from the event handler.
     */
    private void postCallback(TaskRunner.Task task) {
        TaskRunner.getInstance().runCallback(task);
    }

    /**
     * The null check and the creation happen under lock, so concurrent first calls create one
     * instance. The read on return happens after the lock is released.
     */
    public static DeviceManager getInstance() {
        synchronized (lock) {
            if (instance == null){
                instance = new DeviceManager();
            }
        }
        return instance;
    }

    /**
     * Runs inside the task queued by init. The config is applied first, so Logger and AppContext
     * have the context before anything else uses them. BLE support is checked next, then
     * permission, and only when both pass are the UUIDs stored, connectedMacs created, the
     * subscriptions registered and the bus, core and BLE handler started. If either check fails,
     * onInitFinish(false) is queued and connectedMacs stays null, so a later init call can try
     * again.
     */
    private void initSdk(DeviceManagerConfig config) {
        // Either flag counts as done: initialized after the first BLE state event, and
        // connectedMacs as soon as the checks below have passed once.
        if (initialized || connectedMacs != null) {
            Logger.warn(tag, "SDK already Init Finish!");
            return;
        }

        // Captured now, so the failure tasks call the listener that was set when init ran, even if
        // setListener changes the field before they execute.
        final DeviceManagerListener currentListener = listener;

        applyConfig(config);
        Logger.init(config.context);
        Logger.info(tag, "SDK Version:" + getSdkVersion());

        // Reads the context that applyConfig just stored in AppContext. checkBleSupport also
        // writes the result into bleSupported itself.
        this.bleSupported = checkBleSupport(AppContext.getInstance().getContext());
        if (!bleSupported) {
            //don't support ble
            Logger.error(tag, "don't support ble");
            // notifyCallback drops this task when no listener is set, so a failed init then
            // produces no callback at all.
            notifyCallback(new TaskRunner.Task() {
                @Override
                public void run() {
                    currentListener.onInitFinish(false);
                }
            });

        } else {
            // The result depends only on the coarse location grant; see hasBlePermission.
            boolean hasPermission = hasBlePermission(config.context);
            if (!hasPermission) {
                Logger.error(tag, "no ble permission");
                notifyCallback(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        currentListener.onInitFinish(false);
                    }
                });
                return;
            }

            // The two service UUID strings are handed to AppContext before EventBus, CoreModule
            // and BleHandler are started below.
            ArrayList<String> uuids = new ArrayList<>();
            String uuid1 = "0000FFB0-0000-1000-8000-00805F9B34FB";
            String uuid2 = "0000FEB0-0000-1000-8000-00805F9B34FB";
            uuids.add(uuid1);
            uuids.add(uuid2);
            AppContext.getInstance().setServiceUuids(uuids);
            // Creating the set marks init as past its checks for the guard at the top.
            connectedMacs = new HashSet<>();

            // A user info already set through updateUserInfo before init is kept. Otherwise a
            // default UserInfo is created, so it is non-null when published below.
            if (userInfo == null) {
                userInfo = new UserInfo();
            }

            //ble event 订阅
            EventBus.register(BleUploadEvent.class, new EventBus.BusListener() {
                @Override
                public void onEvent(BusEvent busEvent) {
                    // The cast holds because this listener was registered for BleUploadEvent only.
                    onBleEvent((BleUploadEvent)busEvent);
                }
            });

            //device event 订阅
            EventBus.register(UploadEvents.class, new EventBus.BusListener() {
                @Override
                public void onEvent(BusEvent busEvent) {
                    // The cast holds because this listener was registered for UploadEvents only.
                    onDeviceEvent((UploadEvents)busEvent);
                }
            });

            // The call keeps its place in the init sequence; the method body is currently empty.
            resetState();
            // Unknown guarantees the first reported state that is not Unknown counts as a change
            // in onBleEvent.
            bleState = BleState.ICBleStateUnknown;
            // Success is not reported here. onBleEvent reports it together with the first BLE
            // state, so onInitFinish(true) waits until the BLE layer has produced a state.
            initialized = false;

            // The two subscriptions above are registered before the bus, the core module and the
            // BLE handler are started.
            EventBus.start();
            CoreModule.init();
            // A different class with the same simple name, from the app.devicemanager package.
            // Only the side effect of obtaining its instance is used; the return value is
            // discarded.
            app.devicemanager.DeviceManager.getInstance();
            BleHandler.getInstance();

            // Publishes the current user info and user list as global events, so modules listening
            // on the bus receive both at startup.
            postUserEvent(GlobalEvent.GlobalEventType.ICGPublishEventTypeUpdateUserInfo, userInfo);
            postUserEvent(GlobalEvent.GlobalEventType.ICGPublishEventTypeUpdateUserInfoList, userInfoList);
            Logger.info(tag, "SDK Init Finish!");
        }
    }

    /**
     * Drops the task when no listener is set or the task is null. The check reads the field when
     * the task is posted, while the task itself uses the listener captured earlier.
     */
    private void notifyCallback(TaskRunner.Task task) {
        if (listener != null && task != null) {
            postCallback(task);
        }
    }

    /**
     * Returns true only when ACCESS_COARSE_LOCATION is granted, judged by comparing the result
     * with PERMISSION_GRANTED.
     */
    public static boolean hasBlePermission(Context context) {
        boolean hasPermission = false;
        int errorCode = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        hasPermission = (errorCode == PackageManager.PERMISSION_GRANTED);

        // the storage permission is queried as well but does not affect the result
        if (hasPermission) {
            errorCode = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        return hasPermission;
    }


    // no state to reset at present
    private void resetState() {
    }

    /**
     * Stores the Android context and the option object from the config in the AppContext
     * singleton, where initSdk and the other layers read them.
     */
    private void applyConfig(DeviceManagerConfig config) {
        AppContext.getInstance().setContext(config.context);
        AppContext.getInstance().option = config.option;
    }

    //ble data handler
    private void onBleEvent(BleUploadEvent event) {
        // Captured once per event, so every task queued for this event targets the same listener.
        final DeviceManagerListener currentListener = listener;

        switch (event.type) {
            case ICBleUploadEventTypeStateChanged: {
                final StateData state = (StateData) event.data;
                // Reports only changes: a repeated event carrying the current state produces no
                // callback.
                if (bleState != state.state) {
                    bleState = state.state;
                    // Any state other than powered-on empties connectedMacs without sending
                    // disconnect callbacks. After BLE returns, the next connected event for each
                    // device is reported again.
                    if (bleState != BleState.ICBleStatePoweredOn) {
                        connectedMacs.clear();

                    }
                    // On the first change after init, onInitFinish(true) is queued before
                    // onBleState. A listener therefore sees init success first, then the state,
                    // for example Unknown to PoweredOn.
                    if (!initialized) {
                        Logger.info(tag, "callback sdk init state=1");
                        initialized = true;
                        notifyCallback(new TaskRunner.Task() {
                            @Override
                            public void run() {
                                currentListener.onInitFinish(true);
                            }
                        });
                    }
                    Logger.info(tag, "callback ble state=%s", bleState);
                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            // state.state equals the bleState just stored, since the event is
                            // final and already applied.
                            currentListener.onBleState(state.state);
                        }
                    });
                }
                break;
            }
            case ICBleUploadEventTypeScanDevice: {
                final Packet packet = (Packet) event.data;
                // Packets are ignored when there is no active scan callback, and when the event
                // carries no packet.
                if (packet != null && scanCallback != null) {
                    final ScanDeviceInfo deviceInfo = new ScanDeviceInfo();
                    deviceInfo.setName(packet.name);
                    deviceInfo.setMacAddr(packet.mac);
                    deviceInfo.setRssi(packet.rssi);
                    deviceInfo.setServices(packet.services);
                    deviceInfo.setType(packet.deviceType);
                    deviceInfo.setCommunicationType(packet.communicationType);

                    // Maps the raw subType onto DeviceSubType. A ruler with subType 3 becomes
                    // Height. A fat, weight or temperature scale with 4 or 6 becomes
                    // EightElectrode, and with 8 becomes EightElectrode2; for example, a weight
                    // scale packet with subType 6 is reported as EightElectrode. Any other
                    // combination leaves the subtype unset on the ScanDeviceInfo.
                    if (packet.deviceType == DeviceType.ICDeviceTypeRuler) {
                        if (packet.subType == 3) {
                            deviceInfo.setSubType(DeviceSubType.ICDeviceSubTypeHeight);
                        }
                    } else if (packet.deviceType == DeviceType.ICDeviceTypeFatScale ||
                            packet.deviceType == DeviceType.ICDeviceTypeWeightScale ||
                            packet.deviceType == DeviceType.ICDeviceTypeFatScaleWithTemperature) {
                        if (packet.subType == 4 || packet.subType == 6) {
                            deviceInfo.setSubType(DeviceSubType.ICDeviceSubTypeEightElectrode);
                        } else if (packet.subType == 8) {
                            deviceInfo.setSubType(DeviceSubType.ICDeviceSubTypeEightElectrode2);
                        }
                    }

                    // Captured when the packet arrives, so this result reaches the callback that
                    // was active then, even if stopScan or a new startScan runs before the task
                    // executes.
                    final ScanCallback2 callback = scanCallback;
                    TaskRunner.getInstance().runCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            ScanCallback2 currentCallback = callback;
                            if (currentCallback != null) {
                                currentCallback.onScanDevice(deviceInfo);
                            }
                        }
                    });
                }
                break;
            }
        }

    }

    /**
     * Dispatches device upload events by type. Connection changes are filtered through
     * connectedMacs, add and remove results go to per-request callbacks, and data uploads are
     * routed by the runtime type of the payload to the matching listener method.
     */
    private void onDeviceEvent(UploadEvents event) {
        final ClientContext device = event.device;
        final DeviceManagerListener currentListener = listener;

        switch (event.type) {
            case ICWUploadEventTypeConnected: {
                // A repeated connected event for a MAC already in the set produces no second
                // callback.
                if (!connectedMacs.contains(device.getMac())) {
                    Logger.info(tag, "callback %s connected", device.getMac());
                    connectedMacs.add(device.getMac());

                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onDeviceConnectionChanged(device, ConnectState.ICDeviceConnectStateConnected);
                        }
                    });

                }
                break;

            }
            case ICWUploadEventTypeDisConnected: {
                // A disconnect is reported only for a MAC still in the set. Devices already
                // cleared when BLE powered off are not reported again here.
                if (connectedMacs.contains(device.getMac())) {
                    connectedMacs.remove(device.getMac());

                    Logger.info(tag, "callback %s disconnected", device.getMac());
                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onDeviceConnectionChanged(device, ConnectState.ICDeviceConnectStateDisconnected);
                        }
                    });

                }
                break;

            }
            case ICWUploadEventTypeDeviceOperate: {
                // The callback travels inside the result, and postCallback is used instead of
                // notifyCallback, so add and remove results are delivered even when no listener is
                // set. When addInfo is present, the remove branch is not checked.
                final DeviceOperateResult result = (DeviceOperateResult)event.data;
                if (result.addInfo != null) {
                    Logger.info(tag, "add device result, mac=%s, state=%s", device.getMac(), result.addCode);
                    postCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            result.addInfo.onResult(device, result.addCode);
                        }
                    });
                } else if (result.removeInfo != null) {
                    Logger.info(tag, "remove device result, mac=%s, state=%s", device.getMac(), result.removeCode);
                    postCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            result.removeInfo.onResult(device, result.removeCode);
                        }
                    });
                }
                break;
            }
            case ICWUploadEventTypeUploadDeviceInfo: {
                // The cast to DeviceInfo happens inside the task, when the listener is called.
                notifyCallback(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        currentListener.onReceiveDeviceInfo(device, (DeviceInfo) event.data);
                    }
                });
                break;
            }
            // The payload is a StepEvent pairing a measure step with that step's data. A null
            // payload is skipped without any callback.
            case ICWUploadEventTypeUploadDataEx: {
                Object obj = event.data;
                if (obj == null) {
                    break;
                }

                StepEvent se = (StepEvent) obj;
                final MeasureStep step = se.step;
                final Object stepObj = se.data;

                if (stepObj instanceof MeasureData) {
                    MeasureData m = (MeasureData) stepObj;
                    // The impedance list is only built for stabilized data at the ADC-result or
                    // measure-over step; other steps pass through unchanged.
                    if (m.isStabilized) {

                        if (step == MeasureStep.ICMeasureStepAdcResult ||
                           step == MeasureStep.ICMeasureStepMeasureOver)
                        {
                            // Fills the list only when it is missing or empty: one entry for
                            // ordinary data, five for electrode 8. For example, electrode 8 gives
                            // [impedance, impedance2, impedance3, impedance4, impedance5], while
                            // electrode 4 gives [impedance]. A list already present is left as is.
                            if (m.impedances == null || m.impedances.size() == 0) {
                                m.impedances = new ArrayList<>();
                                m.impedances.add(m.impedance);

                                if (m.electrode == 8) {
                                    m.impedances.add(m.impedance2);
                                    m.impedances.add(m.impedance3);
                                    m.impedances.add(m.impedance4);
                                    m.impedances.add(m.impedance5);
                                }
                            }
                        }
                    }
                }

                // Every step is forwarded, whether or not its impedance list was built above.
                notifyCallback(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        currentListener.onReceiveMeasureStepData(device, step, stepObj);
                    }
                });
                break;
            }
            // Routes the payload by runtime type. The first matching instanceof branch wins, and
            // payloads of any other type are dropped.
            case ICWUploadEventTypeUploadData: {
                Object obj = event.data;
                if (obj == null) {
                    break;
                }
                if (obj instanceof MeasureData) {
                    final MeasureData measureData = (MeasureData)obj;

                    // Same impedance normalisation as the step path, but gated only on
                    // isStabilized, with no step condition.
                    if (measureData.isStabilized) {
                        if (measureData.impedances == null || measureData.impedances.size() == 0) {
                            measureData.impedances = new ArrayList<>();
                            measureData.impedances.add(measureData.impedance);

                            if (measureData.electrode == 8) {
                                measureData.impedances.add(measureData.impedance2);
                                measureData.impedances.add(measureData.impedance3);
                                measureData.impedances.add(measureData.impedance4);
                                measureData.impedances.add(measureData.impedance5);
                            }
                        }
                    }

                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveMeasureData(device, measureData);
                        }
                    });
                } else if (obj instanceof Measurement) {
                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveMeasurement(device, (Measurement) event.data);
                        }
                    });

                } else if (obj instanceof DeviceData) {
                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveDeviceData(device, (DeviceData) event.data);
                        }
                    });
                } else if (obj instanceof WeightRecord) {

                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveWeightRecord(device, (WeightRecord) event.data);
                        }
                    });
                } else if (obj instanceof JumpRopeState) {

                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveJumpRopeState(device, (JumpRopeState) event.data);
                        }
                    });
                } else if (obj instanceof Integer) {
                    // A bare Integer payload is a scale unit code, converted with
                    // ScaleUnit.fromValue before the task is queued.
                    final ScaleUnit scaleUnit = ScaleUnit.fromValue((Integer) obj);

                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveScaleUnitChanged(device, scaleUnit);
                        }
                    });
                } else if (obj instanceof Map) {
                    // A Map payload carries its kind in "type": 1 weight unit, 2 ruler unit, 3
                    // measure mode, 4 battery, 5 upgrade status with percent, and 0x00100000 raw
                    // string data. Other values produce no callback.
                    Map dic = (Map) obj;
                    Integer type = (Integer) dic.get("type");

                    // The weight unit arrives as an integer code and is also written into userInfo
                    // in place; it is not re-posted as a user event here.
                    if (type == 1) {
                        // weight unit
                        final WeightUnit unit = WeightUnit.fromValue((Integer) dic.get("unit"));
                        userInfo.weightUnit = unit;
                        notifyCallback(new TaskRunner.Task() {
                            @Override
                            public void run() {
                                currentListener.onReceiveWeightUnitChanged(device, unit);
                            }
                        });
                    } else if (type == 2) {

                        // Unlike the weight unit, the ruler unit and measure mode arrive as enum
                        // objects and are cast directly. Each is mirrored into userInfo.
                        final RulerUnit unit = (RulerUnit)dic.get("unit");
                        userInfo.rulerUnit = unit;
                        notifyCallback(new TaskRunner.Task() {
                            @Override
                            public void run() {
                                currentListener.onReceiveRulerUnitChanged(device, unit);
                            }
                        });
                    } else if (type == 3) {
                        final MeasureMode mode = (MeasureMode)dic.get("mode");
                        userInfo.rulerMode = mode;
                        notifyCallback(new TaskRunner.Task() {
                            @Override
                            public void run() {
                                currentListener.onReceiveMeasureModeChanged(device, mode);
                            }
                        });

                    } else if (type == 4) {
                        // The battery level and, below, the upgrade percent are unboxed when the
                        // event is handled, not inside the task.
                        final int battery = (Integer)dic.get("battery");
                        notifyCallback(new TaskRunner.Task() {
                            @Override
                            public void run() {
                                currentListener.onReceiveBattery(device, battery);
                            }
                        });

                    } else if (type == 5) {
                        final UpgradeStatus status = (UpgradeStatus)dic.get("status");
                        final int progress = (Integer)dic.get("percent");
                        notifyCallback(new TaskRunner.Task() {
                            @Override
                            public void run() {
                                currentListener.onReceiveUpgradePercent(device, status, progress);
                            }
                        });
                    } else if (type == 0x00100000) {
                        final String hrData = (String)dic.get("data");
                        notifyCallback(new TaskRunner.Task() {
                            @Override
                            public void run() {
                                // This local shadows the outer type variable and passes the same
                                // constant as the raw-data kind.
                                int type = 0x00100000;
                                currentListener.onReceiveRawData(device, type, hrData);
                            }
                        });
                    }
                } else if (obj instanceof CenterData) {
                    final CenterData data = (CenterData)obj;
                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveCenterData(device, data);
                        }
                    });
                } else if (obj instanceof LegacyWeightData) {
                    // On the plain upload path, LegacyWeightData is normalised without any
                    // isStabilized check and reported through onReceiveWeightHistoryData.
                    final LegacyWeightData data = (LegacyWeightData) obj;
                    if (data.impedances == null || data.impedances.size() == 0) {
                        data.impedances = new ArrayList<>();
                        data.impedances.add(data.impedance);

                        if (data.electrode == 8) {
                            data.impedances.add(data.impedance2);
                            data.impedances.add(data.impedance3);
                            data.impedances.add(data.impedance4);
                            data.impedances.add(data.impedance5);
                        }
                    }

                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveWeightHistoryData(device, data);
                        }
                    });
                }
                break;
            }
            // History uploads deliver LegacyWeightData, Measurement or JumpRopeState records. A
            // null payload is skipped.
            case ICWUploadEventTypeUploadHistoryData: {
                final Object obj = event.data;
                if (obj == null) {
                    break;
                }
                if (obj instanceof LegacyWeightData) {
                    final LegacyWeightData data = (LegacyWeightData) obj;
                    if (data.impedances == null || data.impedances.size() == 0) {
                        data.impedances = new ArrayList<>();
                        data.impedances.add(data.impedance);

                        if (data.electrode == 8) {
                            data.impedances.add(data.impedance2);
                            data.impedances.add(data.impedance3);
                            data.impedances.add(data.impedance4);
                            data.impedances.add(data.impedance5);
                        }
                    }
                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveWeightHistoryData(device, data);
                        }
                    });
                }

                // This chain is checked independently of the LegacyWeightData branch above, not as
                // an else-if of it.
                if (obj instanceof Measurement) {
                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveMeasurementHistory(device, (Measurement) event.data);
                        }
                    });

                } else if (obj instanceof JumpRopeState) {
                    notifyCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            currentListener.onReceiveJumpRopeHistory(device, (JumpRopeState) event.data);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * BLE requests carry no device; the ScanRequest holds what the BLE layer needs.
     */
    private void postBleEvent(BleRequestEvent.PublishEventType eventType, BaseRequest request) {
        EventBus.post(BleRequestEvent.create(eventType, null, request));
    }

    /**
     * Publishes user data as a GlobalEvent, setting its data field to the same object that was
     * passed to create.
     */
    private void postUserEvent (GlobalEvent.GlobalEventType eventType, Object obj) {
        GlobalEvent e = GlobalEvent.create(eventType, obj);
        e.data = obj;
        EventBus.post(e);
    }

    /**
     * Checks the BLE state inside the task, so the check sees the state at run time. When BLE is
     * not powered on, the scan is refused with only a log: the callback is neither stored nor
     * called. When a scan is already active, a stop request is posted first, then the new callback
     * replaces the old one and a start request is posted.
     */
    public void startScan(ScanCallback2 callback) {
        synchronized (lock) {
            TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    if (bleState != BleState.ICBleStatePoweredOn) {
                        Logger.info(tag, "start scan...failed,ble is disable");
                        return;
                    }

                    Logger.info(tag, "start scan...");
                    ScanRequest request = new ScanRequest();
                    // An empty device list is passed with both start and stop requests.
                    request.setDeviceList(new ArrayList<String>());

                    if (scanCallback != null) {
                        postBleEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStopScan, request);
                    }

                    scanCallback = callback;
                    postBleEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStartScan, request);
                }
            });
        }
    }

    /**
     * Neither synchronized nor queued. Events handled after this assignment capture the new
     * listener; tasks already queued keep the one they captured.
     */
    public void setListener(DeviceManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Clears the callback before posting the stop request, so packets handled after this task are
     * dropped. Calling it with no active scan only logs.
     */
    public void stopScan() {
        synchronized (lock) {
            TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    if (scanCallback != null) {
                        Logger.info(tag,"stop scan");
                        scanCallback = null;
                        ScanRequest request = new ScanRequest();
                        request.setDeviceList(new ArrayList<String>());
                        postBleEvent(BleRequestEvent.PublishEventType.ICBlePublishEventTypeStopScan, request);
                    } else {
                        Logger.info(tag, "no start scan, so don't stop scan");
                    }
                }
            });
        }
    }

    /**
     * Stores info.clone() instead of the caller's object and then publishes it. The null check on
     * the context only decides whether the update is logged.
     */
    public void updateUserInfo(UserInfo info) {
        synchronized (lock) {
            TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    if (AppContext.getInstance().getContext() != null) {
                        Logger.info(tag, "update user info : " + String.valueOf(info));
                    }

                    userInfo = info.clone();
                    postUserEvent(GlobalEvent.GlobalEventType.ICGPublishEventTypeUpdateUserInfo, userInfo);
                }
            });
        }
    }

    /**
     * Validates the MAC before queuing anything: colons are removed and exactly 12 characters must
     * remain. For example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", which passes. A null MAC is
     * treated as empty, length 0, and gets ParamError carrying this device. Valid input goes to
     * addDevices, which re-checks it while already holding the same lock.
     */
    public void addDevice(ClientContext device, AddDeviceCallback callback) {
        synchronized (lock) {

            String mac = device.getMac();
            if (mac == null) {
                mac = "";
            }
            mac = mac.replace(":","");
            if (mac.length() != 12) {
                Logger.warn(tag, "add device failed, no mac");
                final AddDeviceCallback cc = callback;
                final ClientContext deviceModel = device;
                TaskRunner.getInstance().runCallback(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        if (cc != null) {
                            cc.onResult(deviceModel, AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError);
                        }
                    }
                });
                return;
            }

            ArrayList<ClientContext> devices = new ArrayList<>();
            devices.add(device);
            addDevices(devices, callback);
        }
    }

    /**
     * An empty or null list yields one ParamError with a null device. Each device whose MAC is
     * invalid yields its own ParamError, also with a null device, and is skipped; the rest are
     * sent as one request. For example, three devices with one bad MAC give one error now and one
     * request for the other two. The callback is optional throughout.
     */
    public void addDevices(List<ClientContext> devices, AddDeviceCallback callback) {
        synchronized (lock) {
            if (devices == null || devices.size() == 0) {
                Logger.warn(tag, "add device failed, no device");
                final AddDeviceCallback cc = callback;
                TaskRunner.getInstance().runCallback(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        if (cc != null) {
                            cc.onResult(null, AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError);
                        }
                    }
                });
                return;
            }

            final ArrayList<ClientContext> validDevices = new ArrayList<>();
            for (final ClientContext device : devices) {
                String mac = device.getMac();
                if (mac == null) {
                    mac = "";
                }
                mac = mac.replace(":","");

                if (mac.length() != 12) {
                    Logger.warn(tag, "add device failed, no mac");
                    final AddDeviceCallback cc = callback;
                    TaskRunner.getInstance().runCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            if (cc != null) {
                                cc.onResult(null, AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError);
                            }
                        }
                    });
                    continue;
                } else {
                    validDevices.add(device);
                }
            }

            // When every MAC is invalid, only the per-device errors are sent.
            if (validDevices.size() == 0) {
                return;
            }

            final AddDeviceCallback cc = callback;
            TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    // initialized is read when the task runs. Before the first BLE state event,
                    // each valid device gets its own SDKNotInit result and nothing is posted.
                    if (!initialized) {
                        Logger.warn(tag, "add device failed, sdk not init");
                        for (final ClientContext device : validDevices) {
                            if (cc != null) {
                                postCallback(new TaskRunner.Task() {
                                    @Override
                                    public void run() {
                                        cc.onResult(device, AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndSDKNotInit);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    Logger.info(tag, "add devices: %s", validDevices);
                    DeviceOperationRequest obj = new DeviceOperationRequest();
                    // The whole valid list and the callback travel in one request, and the result
                    // for it arrives through onDeviceEvent's device-operate case.
                    obj.devices = validDevices;
                    obj.addCallback = cc;
                    postDeviceEvent(DevicePublishEvent.PublishEventType.ICWPublishEventTypeAddDevices, null, obj);
                }
            });
        }
    }

    /**
     * Same MAC rule as addDevice: colons removed, 12 characters required, null treated as empty. A
     * failure reports ParamError with this device; otherwise it delegates to removeDevices.
     */
    public void removeDevice(ClientContext device, RemoveDeviceCallback callback) {
        synchronized (lock) {

            String mac = device.getMac();
            if (mac == null) {
                mac = "";
            }
            mac = mac.replace(":","");
            if (mac.length() != 12) {
                Logger.warn(tag, "remove device failed, no mac");
                final RemoveDeviceCallback cc = callback;
                final ClientContext deviceModel = device;
                TaskRunner.getInstance().runCallback(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        if (cc != null) {
                            cc.onResult(deviceModel, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError);
                        }
                    }
                });
                return;
            }

            ArrayList<ClientContext> devices = new ArrayList<>();
            devices.add(device);
            removeDevices(devices, callback);
        }
    }

    /**
     * Mirrors addDevices: an empty list gives one ParamError with a null device, and each bad MAC
     * gives a ParamError with a null device. Valid devices either get SDKNotInit each, or are
     * posted together as a delete request with the callback.
     */
    public void removeDevices(List<ClientContext> devices, RemoveDeviceCallback callback) {
        synchronized (lock) {
            if (devices == null || devices.size() == 0) {
                Logger.warn(tag, "add device failed, no devices");
                final RemoveDeviceCallback cc = callback;
                TaskRunner.getInstance().runCallback(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        if (cc != null) {
                            cc.onResult(null, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError);
                        }
                    }
                });
                return;
            }

            final ArrayList<ClientContext> validDevices = new ArrayList<>();
            for (final ClientContext device : devices) {
                String mac = device.getMac();
                if (mac == null) {
                    mac = "";
                }
                mac = mac.replace(":","");

                if (mac.length() != 12) {
                    Logger.warn(tag, "remove device failed, no mac");
                    final RemoveDeviceCallback cc = callback;
                    TaskRunner.getInstance().runCallback(new TaskRunner.Task() {
                        @Override
                        public void run() {
                            if (cc != null) {
                                cc.onResult(null, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError);
                            }
                        }
                    });
                    continue;
                } else {
                    validDevices.add(device);
                }
            }

            if (validDevices.size() == 0) {
                return;
            }

            TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                @Override
                public void run() {

                    if (!initialized) {
                        Logger.warn(tag, "remove device failed, sdk not init");
                        for (final ClientContext device : validDevices) {
                            if (callback != null) {
                                postCallback(new TaskRunner.Task() {
                                    @Override
                                    public void run() {
                                        callback.onResult(device, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndSDKNotInit);
                                    }
                                });
                            }
                        }
                        return;
                    }

                    // This log prints the caller's full list, including entries rejected above,
                    // while the request below carries only the valid devices.
                    Logger.info(tag, "remove devices: %s", devices);
                    DeviceOperationRequest obj = new DeviceOperationRequest();
                    obj.devices = validDevices;
                    obj.removeCallback = callback;
                    postDeviceEvent(DevicePublishEvent.PublishEventType.ICWPublishEventTypeDeleteDevices, null, obj);
                }
            });
        }
    }

    /**
     * Only queues initSdk; all checks and the init result are reported asynchronously through the
     * listener, so setListener must be called before init for the result to be seen.
     */
    public void init(DeviceManagerConfig config) {
        synchronized (lock) {

            TaskRunner.getInstance().runTask(new TaskRunner.Task() {
                @Override
                public void run() {
                    initSdk(config);
                }
            });
        }
    }

    //检测系统是否支持蓝牙传输
    public boolean checkBleSupport(Context context) {
        // Queries the package manager for the Bluetooth LE system feature and also stores the
        // answer in bleSupported.
        this.bleSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        return this.bleSupported;
    }

    /**
     * A fixed build identifier, logged during initSdk.
     */
    public String getSdkVersion() {
        return "1.0.9_1_build_258_c393e76_20201014165143";
    }
}
