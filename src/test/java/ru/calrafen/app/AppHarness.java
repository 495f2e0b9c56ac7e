package ru.calrafen.app;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import keystore.AndroidKeyStoreProvider;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import unnamed.Diagnostics;
import unnamed.PinLoginController;

/** The host's part for the tests: a fresh device keystore, MainActivity started, the portal login. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String PORTAL = "https://learning-portal.example";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    PinLoginController pin;

    @Before
    public void startApp() throws Exception {
        AndroidKeyStoreProvider.install();
        // Each test is a new process: the app's diagnostics are created again by its start.
        Diagnostics.instance = null;
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        pin = activity.pageController;
        idle();
    }

    static void idle() { Shadows.shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, while the app's executors work. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) out.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, out);
    }

    static <T extends View> List<T> find(Dialog dialog, Class<T> type) { return find(dialog.getWindow().getDecorView(), type); }

    static void positive(AlertDialog dialog) { dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle(); }

    /** Signs in on the portal's web login, as the page would, and leaves the session cookie in the WebView's store. */
    static void webLogin(String user) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(PORTAL + "/login").openConnection();
        http.setInstanceFollowRedirects(false);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) { out.write(("login=" + user + "&password=secret").getBytes()); }
        http.getResponseCode();
        CookieManager.getInstance().setCookie(PORTAL, http.getHeaderField("Set-Cookie").split(";")[0]);
    }
}
