/*
 * Drives the DeviceManager facade end to end under Robolectric with one device, picked by the kind
 * property. The flow is fixed: install a printing listener, set the user info, init and wait for
 * the first callback, build the device Part, scan until its MAC is seen, add it, wait for the
 * Part's ready condition, let it measure and settle, then remove it and settle again. Every
 * listener callback is printed through describe, and its method name goes into callbacks, which
 * both the init wait and settle poll. KINDS maps a kind name to a factory that takes the MAC, and
 * each factory reads its own system properties.
 */
package manager;

import devices.DeviceStandIn;
import devices.FatScale;
import model.ClientContext;
import user.UserInfo;
import types.Sex;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays a host app of the SDK facade: a phone with Bluetooth LE and a stand-in device of the kind
 * named by -Dkind, which it scans for, adds, lets measure and removes, printing every listener
 * callback. The user comes from -Dage, -Dheight (cm), -Dsex (male/female); each kind's readings
 * from its own properties (see KINDS).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerExample {
    /**
     * Every Part is built with this address, and the scan match, addDevice and removeDevice all
     * use it.
     */
    static final String MAC = "C8:47:8C:00:56:78";

    /** A device of one kind: its radio, when it is ready to measure, and how it measures. */
    static class Part {
        /**
         * The radio side; run polls its advertise() count before it expects a scan hit.
         */
        final DeviceStandIn device;
        /**
         * Polled by run after addDevice; each kind checks what its device has received, for
         * example fatscale waits until setup() holds three entries.
         */
        final BooleanSupplier ready;
        /**
         * Runs once on the test thread; some kinds also wait inside it for their own completion.
         */
        final Runnable measure;

        Part(DeviceStandIn device, BooleanSupplier ready, Runnable measure) {
            this.device = device;
            this.ready = ready;
            this.measure = measure;
        }
    }

    /** One line a kind: the device part in stubs/devices that plays it, with its readings. */
    static final Map<String, Function<String, Part>> KINDS = new LinkedHashMap<>();
    static {
        // fatscale: -Dweights=kg,kg,... (the last one locked) -Dimpedance=ohms (0 for none)
        KINDS.put("fatscale", mac -> { FatScale s = new FatScale(mac); return new Part(s.device, () -> s.setup().size() == 3, () -> s.measure(numbers("weights", "70.1,70.4"), numbers("impedance", "500")[0])); });
        // Measures, then keeps the SDK running for a fixed time before printing the app
        // advertisement as hex: 500 ms with an impedance, 6000 ms when the impedance is 0. The
        // default impedance of 500 gives half a second.
        KINDS.put("broadcastweight", mac -> { devices.BroadcastWeightScale s = new devices.BroadcastWeightScale(mac, Integer.getInteger("unit", 0)); return new Part(s.device, () -> s.device.advertise() > 0, () -> { double impedance = numbers("impedance", "500")[0]; s.measure(numbers("weights", "70.1,70.4"), impedance); long end = System.currentTimeMillis() + (impedance > 0 ? 500 : 6000); SdkHost.waitUntil(() -> System.currentTimeMillis() >= end); System.out.println("app advertisement " + util.BleUtils.bytesToHex(DeviceStandIn.appAdvertisement())); }); });
        // The device is built from OtaDevice.firmware with -Dfile (default firmware.bin in the
        // temp directory) and -Dsize (default 1000). Measure posts an AddOTADevices publish event
        // on the TaskRunner carrying the same path, waits until upgraded() holds and prints how
        // many commands and blocks arrived; both path expressions must stay identical.
        KINDS.put("ota", mac -> { devices.OtaDevice o = new devices.OtaDevice(mac, devices.OtaDevice.firmware(System.getProperty("file", new java.io.File(System.getProperty("java.io.tmpdir"), "firmware.bin").getPath()), Integer.getInteger("size", 1000))); return new Part(o.device, () -> o.scale.setup().size() == 3, () -> { devicerequest.DeviceOperationRequest r = new devicerequest.DeviceOperationRequest(); r.devices = List.of(new ClientContext()); r.devices.get(0).mac = mac; r.filePath = System.getProperty("file", new java.io.File(System.getProperty("java.io.tmpdir"), "firmware.bin").getPath()); System.out.println("== AddOTADevices " + r.filePath); util.TaskRunner.getInstance().runTask(() -> bus.EventBus.post(deviceevent.DevicePublishEvent.create(deviceevent.DevicePublishEvent.PublishEventType.ICWPublishEventTypeAddOTADevices, null, r))); SdkHost.waitUntil(() -> o.device.advertise() >= 0 && o.upgraded()); System.out.println("== upgraded: " + o.upgraded() + ", commands and blocks received: " + o.received().size()); }); });
        // -Dbroadcast picks when the device is ready: when true, once it advertises; otherwise
        // once users() holds one entry. hr is truncated to int.
        KINDS.put("a4scale", mac -> { devices.A4Scale s = new devices.A4Scale(mac, Boolean.getBoolean("broadcast")); return new Part(s.device, () -> Boolean.getBoolean("broadcast") ? s.device.advertise() > 0 : s.users().size() == 1, () -> s.measure(numbers("weights", "70.1,70.4"), numbers("left", "0")[0], numbers("impedances", "500"), (int) numbers("hr", "0")[0])); });
        // History starts an hour ago, and -Dhistory and -Djumps are truncated to int. Measure
        // registers a printer for SettingRequest answers, then posts three settings, each with its
        // code's ordinal as requestId: user info with -Dweight, skip mode with -Dsetting, and
        // stop. -Dmode indexes SkipMode.values() by its place in free, timing, count; any other
        // value gives -1, which throws.
        KINDS.put("rope", mac -> { devices.JumpRope r = new devices.JumpRope(mac, Integer.getInteger("battery", 80)); r.history((int) (System.currentTimeMillis() / 1000) - 3600, Arrays.stream(numbers("history", "2,3,0,3")).mapToInt(v -> (int) v).toArray()); r.skip(Arrays.stream(numbers("jumps", "2,3,3,0,3,4")).mapToInt(v -> (int) v).toArray()); return new Part(r.device, r::ready, () -> { bus.EventBus.register(setting.SettingRequest.class, e -> System.out.println("setting answer " + ((setting.SettingRequest) e).requestId + " " + ((setting.SettingRequest) e).code)); java.util.function.BiConsumer<setting.SettingPublish.SettingCode, Object> set = (code, value) -> { setting.SettingPublish p = new setting.SettingPublish(); p.requestId = code.ordinal(); p.code = code; p.device = new ClientContext(); p.device.mac = mac; p.data = value; util.TaskRunner.getInstance().runTask(() -> bus.EventBus.post(p)); }; UserInfo u = new UserInfo(); u.weight = numbers("weight", "70")[0]; set.accept(setting.SettingPublish.SettingCode.ICSettingPublishCodeSetUserInfo, u); set.accept(setting.SettingPublish.SettingCode.ICSettingPublishCodeSetSkipMode, Map.of("mode", constant.SkipMode.values()[Arrays.asList("free", "timing", "count").indexOf(System.getProperty("mode", "timing"))], "setting", Integer.getInteger("setting", 5))); set.accept(setting.SettingPublish.SettingCode.ICSettingPublishCodeSetSkipStop, null); }); });
        // Ready once it advertises; temperature defaults to 0 and left to 34.5.
        KINDS.put("newscale", mac -> { devices.NewScale s = new devices.NewScale(mac, true, Integer.getInteger("unit", 0)); return new Part(s.device, () -> s.device.advertise() > 0, () -> s.measure(numbers("weights", "70.1,70.4"), numbers("temperature", "0")[0], numbers("impedance", "500")[0], numbers("left", "34.5")[0])); });
        // History weights are stamped whole days apart, the last one a day ago: with history
        // 69.5,70 the first is stamped 2 × 86400 s back and the second 86400 s back. The live
        // measure passes only the positive impedances, so -Dimpedances=0 sends none.
        KINDS.put("generalscale", mac -> { devices.GeneralScale s = new devices.GeneralScale(mac, true); return new Part(s.device, () -> s.setup().size() == 3, () -> { double[] h = numbers("history", "69.5"); for (int i = 0; i < h.length; i++) s.history((int) (System.currentTimeMillis() / 1000) - 86400 * (h.length - i), h[i], numbers("impedances", "500")); s.measure(numbers("weights", "70.1,70.4"), Arrays.stream(numbers("impedances", "500")).filter(v -> v > 0).toArray(), Integer.getInteger("hr", 0)); }); });
        // The thermometer is on unless -Dthermometer is exactly false.
        KINDS.put("broadcastscale", mac -> { devices.BroadcastScale s = new devices.BroadcastScale(mac, !"false".equals(System.getProperty("thermometer"))); return new Part(s.device, () -> s.device.advertise() > 0, () -> s.measure(numbers("weights", "70.1,70.4"), numbers("temperatures", "21.5"), numbers("impedance", "500")[0])); });
        // Ready once four commands have reached the device.
        KINDS.put("newscale2", mac -> { devices.NewScale2 s = new devices.NewScale2(mac); return new Part(s.device, () -> s.commands().size() == 4, () -> s.measure(numbers("weights", "70.1,70.4"), numbers("balance", "0")[0], numbers("impedance", "500")[0], (int) numbers("hr", "0")[0])); });
        // Ready once heard() holds; -Dtemp is read as an integer.
        KINDS.put("bm15", mac -> { devices.Bm15Scale s = new devices.Bm15Scale(mac); return new Part(s.device, s::heard, () -> s.measure(numbers("weights", "70.1,70.4"), numbers("impedance", "500")[0], Integer.getInteger("temp", 0))); });
        // Ready once three items were received; the points are truncated to int before measure.
        KINDS.put("balance", mac -> { devices.BalanceScale s = new devices.BalanceScale(mac); return new Part(s.device, () -> s.received().size() == 3, () -> s.measure(numbers("weights", "70.1,70.4"), Arrays.stream(numbers("points", "10,-20,12,-18")).mapToInt(v -> (int) v).toArray())); });
        // Ready after four commands; the history weights go first in the measure call.
        KINDS.put("fff0scale", mac -> { devices.Fff0Scale s = new devices.Fff0Scale(mac); return new Part(s.device, () -> s.commands().size() == 4, () -> s.measure(numbers("history", "69.5"), numbers("weights", "70.1,70.4"), numbers("impedance", "500")[0])); });
    }

    /**
     * Method names of the listener callbacks in arrival order; run and settle look only at whether
     * it is empty and at its size.
     */
    final List<String> callbacks = new ArrayList<>();

    @Test
    public void run() {
        // An unknown kind fails before the SDK is touched, and the message lists the valid names
        // in KINDS insertion order.
        String kind = System.getProperty("kind", "fatscale");
        if (!KINDS.containsKey(kind)) {
            throw new IllegalArgumentException("-Dkind=" + kind + ": one of " + KINDS.keySet());
        }
        DeviceManager manager = DeviceManager.getInstance();
        // The listener and the user info are set before init, so callbacks fired during init
        // already reach the printer.
        manager.setListener(printing());
        UserInfo user = new UserInfo();
        user.age = Integer.getInteger("age", 30);
        user.height = Integer.getInteger("height", 175);
        // Any sex other than exactly female, including none, maps to male.
        user.sex = "female".equals(System.getProperty("sex")) ? Sex.ICSexTypeFemal : Sex.ICSexTypeMale;
        manager.updateUserInfo(user);
        manager.init(SdkHost.config(SdkHost.phone(true, true)));
        // Init counts as done at the first listener callback of any kind.
        SdkHost.waitUntil(() -> !callbacks.isEmpty());

        Part part = KINDS.get(kind).apply(MAC);
        System.out.println("== " + kind + " " + MAC + " advertises; startScan");
        List<String> found = new ArrayList<>();
        manager.startScan(info -> {
            found.add(info.getMacAddr());
            System.out.println("onScanDevice " + describe(info));
        });
        // Waits first for the device to have advertised, then for the scan callback to report this
        // MAC; other devices found are printed but otherwise ignored.
        SdkHost.waitUntil(() -> part.device.advertise() > 0);
        SdkHost.waitUntil(() -> found.contains(MAC));
        manager.stopScan();

        System.out.println("== addDevice " + MAC);
        ClientContext device = new ClientContext();
        device.mac = MAC;
        // The add result is only printed; run moves on by polling part.ready instead.
        manager.addDevice(device, (d, code) -> System.out.println("add result " + d + " " + code));
        SdkHost.waitUntil(part.ready);
        System.out.println("== the device measures");
        part.measure.run();
        // Lets the measurement's callbacks finish before removal starts.
        settle();

        System.out.println("== removeDevice " + MAC);
        List<Object> removed = new ArrayList<>();
        manager.removeDevice(device, (d, code) -> {
            removed.add(code);
            System.out.println("remove result " + d + " " + code);
        });
        // Unlike add, removal is awaited through its callback before the final settle.
        SdkHost.waitUntil(() -> !removed.isEmpty());
        settle();
    }

    /** The listener: prints each callback with its arguments. */
    DeviceManagerListener printing() {
        // A dynamic proxy implements every listener method at once, so any method
        // DeviceManagerListener declares is printed and recorded the same way.
        return (DeviceManagerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {DeviceManagerListener.class}, (proxy, method, args) -> {
                    // equals, hashCode and toString go to this test object instead of being
                    // printed and counted.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    StringBuilder line = new StringBuilder(method.getName());
                    for (Object a : args) {
                        line.append(' ').append(describe(a));
                    }
                    System.out.println(line);
                    callbacks.add(method.getName());
                    // The handler returns null, which fits void listener methods.
                    return null;
                });
    }

    /** Runs the SDK until no callback has come for half a second. */
    void settle() {
        // One-element arrays let the lambda update captured state. last starts at -1, so the first
        // poll always sees a change and starts the clock.
        int[] last = {-1};
        long[] since = {0};
        SdkHost.waitUntil(() -> {
            if (callbacks.size() != last[0]) {
                last[0] = callbacks.size();
                since[0] = System.currentTimeMillis();
            }
            // Example: callbacks at 0 ms and 300 ms move since to 300, so the wait ends at the
            // first poll past 800 ms.
            return System.currentTimeMillis() - since[0] > 500;
        });
    }

    /**
     * Splits the property on commas, or otherwise when the property is unset, and parses each
     * piece; "70.1,70.4" gives {70.1, 70.4}, and an empty or non-numeric piece throws
     * NumberFormatException.
     */
    static double[] numbers(String property, String otherwise) {
        return Arrays.stream(System.getProperty(property, otherwise).split(",")).mapToDouble(Double::parseDouble).toArray();
    }

    /** Values print as they are; the SDK's data classes as their public fields that are set. */
    static String describe(Object o) {
        // Plain values, collections, ClientContext and UserInfo print through their own toString.
        if (o == null || o instanceof Enum || o instanceof Number || o instanceof Boolean || o instanceof String
                || o instanceof ClientContext || o instanceof UserInfo || o instanceof Iterable || o instanceof Map) {
            return String.valueOf(o);
        }
        StringBuilder s = new StringBuilder(o.getClass().getSimpleName()).append('{');
        // Walks up the class chain so inherited fields appear too, stopping before Object.
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                // Static and synthetic fields are left out.
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                    continue;
                }
                // Needed to read private fields, including those declared in superclasses.
                f.setAccessible(true);
                try {
                    Object v = f.get(o);
                    // Null, false and any number equal to zero are left out as unset, so a field
                    // that is 0 on purpose does not print. A nested data object recurses through
                    // describe.
                    if (v != null && !Boolean.FALSE.equals(v) && !(v instanceof Number && ((Number) v).doubleValue() == 0)) {
                        // No separator right after the opening brace; every later field gets a
                        // comma before it.
                        s.append(s.charAt(s.length() - 1) == '{' ? "" : ", ").append(f.getName()).append('=').append(describe(v));
                    }
                } catch (IllegalAccessException e) {
                    // setAccessible was just called, so an access failure here is treated as
                    // impossible.
                    throw new AssertionError(e);
                }
            }
        }
        return s.append('}').toString();
    }
}
