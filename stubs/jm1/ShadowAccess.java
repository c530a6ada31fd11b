/*
 * Stand-in part: the "radio" between the stand-in JM1 device (Jm1Device) and the app. On this
 * machine the app runs under Robolectric, whose Bluetooth shadows stand in for the Android
 * Bluetooth stack. Robolectric is a test-scoped library while stubs/ is compiled with the app,
 * so the few shadow calls the device needs are made by name here.
 */
package jm1;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class ShadowAccess {
    private ShadowAccess() {
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, ShadowAccess.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the JM1 stand-in needs Robolectric's Bluetooth shadows", e);
        }
    }

    /** The shadow object behind a framework object. */
    static Object shadow(Object real) {
        return call(type("org.robolectric.shadow.api.Shadow"), null, "extract", real);
    }

    /** Calls a public method found by name and argument count on target (or static on type). */
    static Object call(Class<?> type, Object target, String name, Object... args) {
        Class<?> c = type != null ? type : target.getClass();
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                if (!fits(m.getParameterTypes(), args)) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    Throwable t = e.getCause();
                    if (t instanceof RuntimeException) throw (RuntimeException) t;
                    throw new IllegalStateException(t);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("no " + name + " on " + c.getName());
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) continue;
            Class<?> t = types[i];
            if (t == boolean.class) t = Boolean.class;
            else if (t == int.class) t = Integer.class;
            if (!t.isInstance(args[i])) return false;
        }
        return true;
    }

    static Object onShadow(Object real, String name, Object... args) {
        Object shadow = shadow(real);
        return call(shadow.getClass(), shadow, name, args);
    }

    /** Has the shadow of device call back for every new GATT client made on it. */
    static void interceptGattConnections(Object device, final GattSink sink) {
        Class<?> hook = type("org.robolectric.shadows.ShadowBluetoothDevice$BluetoothGattConnectionInterceptor");
        Object proxy = Proxy.newProxyInstance(hook.getClassLoader(), new Class<?>[]{hook}, new InvocationHandler() {
            @Override
            public Object invoke(Object p, Method m, Object[] a) {
                if (m.getName().equals("onNewGattConnection")) {
                    sink.onNewGatt(a[0]);
                    return null;
                }
                if (m.getName().equals("hashCode")) return System.identityHashCode(p);
                if (m.getName().equals("equals")) return p == a[0];
                return "jm1-gatt-interceptor";
            }
        });
        onShadow(device, "setGattConnectionInterceptor", proxy);
    }

    /**
     * Tells Robolectric's BluetoothManager shadow that the GATT link of device is up or down (the shadow only adds
     * devices: it is refilled with the other devices connected).
     */
    static synchronized void setGattConnected(BluetoothDevice device, boolean connected) {
        Context app = (Context) call(type("org.robolectric.RuntimeEnvironment"), null, "getApplication");
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> others = new ArrayList<>(manager.getConnectedDevices(BluetoothProfile.GATT));
        others.remove(device);
        if (connected) others.add(device);
        call(type("org.robolectric.shadows.ShadowBluetoothManager"), null, "reset");
        for (BluetoothDevice d : others) onShadow(manager, "addDevice", BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, d);
    }

    @SuppressWarnings("unchecked")
    static Collection<Object> collection(Object value) {
        return value == null ? Collections.emptySet() : (Collection<Object>) value;
    }

    interface GattSink {
        void onNewGatt(Object gatt);
    }
}
