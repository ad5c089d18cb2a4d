package com.fenmevik.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.fenmevik.remote.common.AppPreferences;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * The host's part for tests: the device network is loopback (127.0.0.1/255.0.0.0, so the PC search
 * broadcast goes to 127.255.255.255), and the static singletons that hold the previous test's
 * Application (Robolectric makes a new one per test) are dropped.
 */
public final class TestHost {
    private TestHost() {
    }

    public static void fresh() {
        reset(AppPreferences.class);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;  // 127.0.0.1, little-endian as Android stores it
        dhcp.netmask = 0x000000FF;    // 255.0.0.0
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    public static void reset(Class<?>... classes) {
        try {
            for (Class<?> c : classes) {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
