/*
 * Shared steps for the dine-in and locations tests. placeAt feeds a GPS fix to the shadow
 * LocationManager, and dineIn drives the home button through the optional PIN dialog to a started
 * Intent or an error dialog. asked and alert read the server's request log and the latest dialog.
 * pos posts form fields to the server's POS endpoints, and the app's own polling then sees the
 * resulting table state.
 */
package com.albelia.ui.fragments.dinein;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.dialogs.EnterPasswordDialog;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Scanner;

/** Steps the dine-in tests share: the device's location, dining in from home, and the POS stand-in. */
public final class DineIn {
    /**
     * Latitude first, then longitude, since placeAt reads index 0 as latitude and index 1 as
     * longitude.
     */
    public static final double[] EXMOUTH = {51.5287, -0.1012};
    public static final double[] SOHO = {51.5136, -0.1318};

    private DineIn() {
    }

    /**
     * GPS is always enabled here, so a test that wants it off must disable it on the returned
     * manager afterwards.
     */
    public static LocationManager placeAt(double[] latLng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latLng[0]);
        l.setLongitude(latLng[1]);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix looks
        // current to any code that compares it with the clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Idling delivers the simulated fix to listeners on the main looper before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return lm;
    }

    /** Taps dine in, enters the PIN if asked; returns the code screen Intent, or null when an error dialog showed. */
    public static Intent dineIn(final HomeActivity home, String pin) throws Exception {
        // The dialog that was latest before the tap is kept, so a new error is told apart from an
        // old one by identity; a null check would pass on an error left by an earlier call.
        final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Runs main-looper tasks due within a second before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.home_dine_in).performClick();
        // Null here means no PIN was asked for, as on the second dine-in in DineInTest once the
        // PIN is cached.
        Intent ask = shadowOf(home).getNextStartedActivity();
        if (ask != null) {
            EnterPasswordDialog d = Robolectric.buildActivity(EnterPasswordDialog.class, ask).setup().get();
            ((EditText) d.findViewById(R.id.dialog_pin)).setText(pin);
            // The dialog's result code and Intent are passed to home by hand, the way the system
            // would return them.
            shadowOf(home).receiveResult(ask, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        }
        TestUtil.waitUntil("the code or an error", () -> shadowOf(home).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() != before);
        // Returns the Intent the wait saw, or null when only a new dialog appeared.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Waits until the server was asked the path (count times in all). */
    public static void asked(final String path, final int count) throws Exception {
        TestUtil.waitUntil(path, () -> {
            synchronized (TestDevice.server.requests) {
                // The lock on the list keeps it from changing while it is counted; the count
                // covers every request logged so far, so count is a running total.
                return Collections.frequency(TestDevice.server.requests, path) >= count;
            }
        });
    }

    /** The latest error dialog's message. */
    public static String alert() {
        // String.valueOf turns a null message into the text "null".
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** POSTs the fields (name, value, ...) to the stub server's POS stand-in (/pos/openTable, /pos/closeTable). */
    public static JSONObject pos(String path, String... fields) throws Exception {
        StringBuilder form = new StringBuilder();
        // Fields alternate between name and value, so an odd count fails on fields[i + 1]; only
        // values are URL-encoded, and ("Code", "48210") gives "Code=48210&" with the trailing &
        // kept.
        for (int i = 0; i < fields.length; i += 2) {
            form.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8")).append('&');
        }
        // The server's base URL comes from the server.url system property.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("server.url") + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole response body a single token, which is parsed as
            // one JSON object.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }
}
