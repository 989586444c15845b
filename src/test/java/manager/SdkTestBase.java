package manager;

import android.app.Application;

import api.AddDeviceCallback;
import devices.DeviceStandIn;
import model.MeasureData;
import user.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;

/**
 * Base of the tests that run the SDK through its facade: a new process before each test, Bluetooth
 * off after it, and each listener callback collected, as "name [arguments]" in seen and its last
 * argument in data.
 */
public abstract class SdkTestBase {
    protected final List<String> seen = new ArrayList<>();
    protected final List<Object> data = new ArrayList<>();
    /**
     * Set by start(); add() calls through it, so start() has to come first.
     */
    protected DeviceManager manager;

    @Before
    public void newProcess() throws Exception {
        SdkHost.newProcess();
    }

    @After
    public void bluetoothOff() {
        DeviceStandIn.setBluetoothOn(false);
        // idle() lets the SDK handle the power-off before the next test resets the process.
        SdkHost.idle();
    }

    /** Sets the listener, inits the SDK on the phone and waits for its first callback. */
    protected DeviceManager start(Application phone) {
        return start(phone, null);
    }

    /** Sets the listener, gives the user (null: none), inits the SDK on the phone and waits for its first callback. */
    protected DeviceManager start(Application phone, UserInfo user) {
        manager = DeviceManager.getInstance();
        // The listener is set before init, so onInitFinish is not dropped.
        manager.setListener(SdkHost.listener(seen, data));
        if (user != null) {
            manager.updateUserInfo(user);
        }
        manager.init(SdkHost.config(phone));
        // The first callback is onInitFinish, whether init succeeds or fails.
        SdkHost.waitUntil(() -> !seen.isEmpty());
        return manager;
    }

    /** Adds the stand-in's device through the facade, waits until it is scanned, then until its worker is up. */
    protected void add(DeviceStandIn standIn, AddDeviceCallback callback, BooleanSupplier workerUp) {
        manager.addDevice(SdkHost.device(standIn.mac), callback);
        // The advert is repeated until a running scan receives it, since the add only starts a
        // scan for the device.
        SdkHost.waitUntil(() -> standIn.advertise() > 0);
        SdkHost.waitUntil(workerUp);
    }

    protected boolean has(String text) {
        synchronized (seen) {
            return seen.stream().anyMatch(s -> s.contains(text));
        }
    }

    protected List<MeasureData> measures() {
        List<MeasureData> result = new ArrayList<>();
        // Locking seen, which is also the listener's lock, keeps data from changing during the
        // loop.
        synchronized (seen) {
            for (Object o : data) {
                if (o instanceof MeasureData) {
                    result.add((MeasureData) o);
                }
            }
        }
        return result;
    }

    /** The listener's data of the named callback, in order. */
    protected List<Object> received(String callback) {
        return received(callback, 0);
    }

    /** The listener's data of the named callback, in order, from the callback at index from on. */
    protected List<Object> received(String callback, int from) {
        List<Object> out = new ArrayList<>();
        synchronized (seen) {
            for (int i = from; i < seen.size(); i++) {
                // The trailing space keeps a callback from also matching a longer name that begins
                // with it.
                if (seen.get(i).startsWith(callback + " ")) {
                    // data.get(i) is the last argument of the callback at seen index i.
                    out.add(data.get(i));
                }
            }
        }
        return out;
    }

    /** The measure steps the listener got, in order. */
    protected List<String> steps() {
        List<String> out = new ArrayList<>();
        Pattern step = Pattern.compile("ICMeasureStep(\\w+)");
        synchronized (seen) {
            for (String s : seen) {
                Matcher m = step.matcher(s);
                // Picks the step name from each onReceiveMeasureStepData line, so "ICMeasureStepX"
                // adds "X".
                if (s.startsWith("onReceiveMeasureStepData ") && m.find()) {
                    out.add(m.group(1));
                }
            }
        }
        return out;
    }
}
