/*
 * Stands in for the app process and phone around the SDK under Robolectric. newProcess resets the
 * SDK's singletons and the bus by reflection, phone sets the Bluetooth LE feature, location
 * permission and adapter state, and the small factories build configs, devices, users and
 * settings. Work in the SDK is asynchronous across its TaskRunner thread and the main looper, so
 * tests never sleep for fixed times: idle() flushes both, and waitUntil repeats idle() until a
 * condition holds. The listener proxy records callbacks into two lists that stay aligned by index,
 * and the test base reads them by that index.
 */
package manager;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import api.DeviceManagerConfig;
import app.ble.handler.BleHandler;
import bus.BusEvent;
import bus.EventBus;
import devices.DeviceStandIn;
import model.ClientContext;
import setting.SettingPublish;
import types.Sex;
import user.UserInfo;
import util.AppContext;
import util.CacheStore;
import util.CountdownTimer;
import util.TaskRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test host of the SDK under Robolectric: a fresh process (the SDK's singletons and bus emptied,
 * as at app start), the phone's Bluetooth LE feature, permission and adapter, and a wait that runs
 * the SDK's worker thread and the main looper until a condition holds.
 */
public final class SdkHost {

    private SdkHost() {
    }

    /** Empties what a new process would not have; Robolectric keeps static fields between tests. */
    public static void newProcess() throws Exception {
        // The old TaskRunner's handler thread is stopped first, because once its instance field is
        // cleared nothing can reach that thread again.
        Field runner = TaskRunner.class.getDeclaredField("instance");
        runner.setAccessible(true);
        TaskRunner old = (TaskRunner) runner.get(null);
        if (old != null) {
            Field work = TaskRunner.class.getDeclaredField("workHandler");
            work.setAccessible(true);
            ((Handler) work.get(old)).getLooper().quitSafely();
        }
        // Clears the instance field of each SDK singleton, so the next getInstance() builds a new
        // one; both DeviceManager classes are reset, the facade and the device centre.
        for (Class<?> c : new Class<?>[] {TaskRunner.class, AppContext.class, CacheStore.class, BleHandler.class,
                DeviceManager.class, app.devicemanager.DeviceManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field listeners = EventBus.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((Map<?, ?>) listeners.get(null)).clear();
    }

    /** The phone: Bluetooth LE feature and location permission as given, adapter on. */
    public static Application phone(boolean bleFeature, boolean locationGranted) {
        Application app = RuntimeEnvironment.getApplication();
        // The feature and the permission are set on the shadow of the same application that
        // RuntimeEnvironment returns, so an app returned earlier reports these changes too.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bleFeature);
        if (locationGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        // Every phone starts with the adapter on, whatever the earlier run left.
        DeviceStandIn.setBluetoothOn(true);
        return app;
    }

    public static DeviceManagerConfig config(Application app) {
        DeviceManagerConfig config = new DeviceManagerConfig();
        config.context = app;
        return config;
    }

    public static ClientContext device(String mac) {
        ClientContext device = new ClientContext();
        device.mac = mac;
        return device;
    }

    public static UserInfo user(Sex sex, int height, int age) {
        UserInfo user = new UserInfo();
        user.sex = sex;
        user.height = height;
        user.age = age;
        return user;
    }

    /** A setting for the device, as the facade posts it. */
    public static SettingPublish setting(int requestId, String mac, SettingPublish.SettingCode code, Object value) {
        SettingPublish setting = new SettingPublish();
        setting.requestId = requestId;
        setting.code = code;
        setting.device = device(mac);
        setting.data = value;
        return setting;
    }

    /** Posts the event on the bus from the SDK's own thread, as the facade does. */
    public static void postFromSdkThread(BusEvent event) {
        // The post is queued on the TaskRunner thread, so its listeners run in the same order as
        // the SDK's own work.
        TaskRunner.getInstance().runTask(() -> EventBus.post(event));
    }

    /** A listener that hands each callback to the sink as "name [arguments]" and its last argument to data. */
    public static DeviceManagerListener listener(List<String> sink, List<Object> data) {
        return (DeviceManagerListener) Proxy.newProxyInstance(DeviceManagerListener.class.getClassLoader(),
                new Class<?>[] {DeviceManagerListener.class}, (proxy, method, args) -> {
                    // Object methods such as toString, equals and hashCode are answered by the
                    // sink list, so the proxy can be printed and compared without recording a
                    // callback.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(sink, args);
                    }
                    // seen and data are appended together under one lock, so index i of seen
                    // always matches index i of data, which received() relies on.
                    synchronized (sink) {
                        sink.add(method.getName() + " " + Arrays.toString(args));
                        data.add(args[args.length - 1]);
                    }
                    return null;
                });
    }

    /** Waits until a timer of ms, started now on the SDK's clock, fires: any timer started before it has fired too. */
    public static void waitPast(long ms) {
        AtomicBoolean due = new AtomicBoolean();
        // The marker timer is scheduled after any timers already pending, so once it fires they
        // have fired as well.
        CountdownTimer marker = CountdownTimer.schedule(ms, () -> due.set(true));
        waitUntil(due::get);
        // The marker has already fired when cancel() is reached, so cancelling it only makes sure
        // it is released.
        marker.cancel();
    }

    /**
     * Runs the SDK's queued work and the main looper's callbacks until the condition holds, 15 s at
     * most: BleHandler holds back a reconnect within 5 s of the last connect for its 7 s timeout.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        do {
            // idle() runs before the first check, so work that was already queued is done before
            // the condition is read.
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // A short sleep between rounds lets timers due in real time fire between flushes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("condition not reached in 15 s");
    }

    /** Waits until the SDK's worker thread has run what is queued, then runs the main looper's callbacks. */
    public static void idle() {
        // Three rounds, because worker tasks may post to the main looper and its callbacks may
        // post back to the worker; each round carries one such hop.
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // The latch task is queued behind all earlier work, so once it counts down that work
            // has run.
            TaskRunner.getInstance().runTask(done::countDown);
            try {
                if (!done.await(5, TimeUnit.SECONDS)) {
                    throw new AssertionError("SDK worker thread busy for 5 s");
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Main-looper callbacks only run when the test thread calls idle() on the looper's
            // shadow.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
