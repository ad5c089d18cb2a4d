package com.fenmevik.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fenmevik.remote.common.AppPreferences;
import com.fenmevik.remote.connection.ConnectionManager;
import com.fenmevik.remote.net.http.AuthApi;
import com.fenmevik.remote.net.http.RelayApi;
import com.fenmevik.remote.stubs.WebStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Helpers the network tests share: loopback device network, fresh singletons, bounded waits. */
public final class NetTestSupport {
    private NetTestSupport() {
    }

    /** The device network is loopback: 127.0.0.1 / 255.0.0.0, so discovery goes to 127.255.255.255. */
    public static void loopbackNetwork() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0x000000ff;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * Singletons outlive a test's application: start each test with a fresh preference store and
     * fresh server APIs, which read remote.server.base (set to the shared web stand-in) when made.
     */
    public static WebStandIn freshSingletons() throws Exception {
        WebStandIn web = WebStandIn.shared();
        web.failing = false;
        web.hold = null;
        web.replyBody = null;
        clear(AppPreferences.class);
        HandlerThread old = (HandlerThread) clear(AuthApi.class);
        if (old != null) old.quit();
        old = (HandlerThread) clear(RelayApi.class);
        if (old != null) old.quit();
        ConnectionManager.getInstance().reset();
        return web;
    }

    private static Object clear(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, null);
        return old;
    }

    /** Runs the main looper until cond holds; fails after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lays out the list and returns the row whose txt_name shows name, or null. */
    public static View row(RecyclerView list, String name) {
        return row(list, R.id.txt_name, name);
    }

    /** Lays out the list and returns the row whose text view nameId shows name, or null. */
    public static View row(RecyclerView list, int nameId, String name) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView nameView = child.findViewById(nameId);
            if (nameView != null && name.contentEquals(nameView.getText())) return child;
        }
        return null;
    }

    /** The next activity started for a result from `from`, waiting for it. */
    public static ShadowActivity.IntentForResult waitForStarted(Activity from) {
        ShadowActivity shadow = shadowOf(from);
        waitFor("started activity", 5000, () -> shadow.peekNextStartedActivityForResult() != null);
        return shadow.getNextStartedActivityForResult();
    }

    /** A dialog of ConnectionListFragment shown in activity, by the tag's last part. */
    static DialogFragment dialog(FragmentActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ConnectionListFragment." + tag);
    }

    /** Enters code on the real code screen and hands its result back to the activity that asked. */
    static void enterCode(Activity asker, ShadowActivity.IntentForResult request, String code) {
        InputCodeActivity input = Robolectric.buildActivity(InputCodeActivity.class, request.intent).setup().get();
        ((EditText) input.findViewById(R.id.edit_text)).setText(code);
        input.findViewById(R.id.btn_confirm).performClick();
        if (!input.isFinishing()) throw new AssertionError("code screen stayed open");
        shadowOf(asker).receiveResult(request.intent, shadowOf(input).getResultCode(), shadowOf(input).getResultIntent());
    }

    /** The first view of type c under v (v included), or null. */
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), c);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Texts of all TextViews under v, for messages. */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
