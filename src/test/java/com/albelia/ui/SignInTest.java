/*
 * Robolectric tests for the sign-in and register screens hosted by SplashActivity: form
 * validation, server errors, storing the login in preferences and reaching HomeActivity. start()
 * builds the splash and waits for its start-up request. type() sets a field's text, and click()
 * clicks and then drains the main looper, so a validation dialog is already showing when the next
 * line reads it. message() reads the latest AlertDialog's message, and dialogSays() turns that
 * into a poll condition for replies that come back from the server. waitForHome() polls the
 * splash's started activities for HomeActivity without consuming the intent.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.albelia.AppTestRunner;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.ui.fragments.login.SignInFragmentNew;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class SignInTest {

    /**
     * Splash activity under test. It is replaced when a test simulates a fresh start.
     */
    private SplashActivity mSplash;

    @Test
    public void signInShowsTheServerErrorThenStoresTheLoginAndOpensHome() throws Exception {
        start();
        // A logged-out start shows SignInFragmentNew first, and the screen's text begins with its
        // SIGN IN title.
        assertTrue(mSplash.getSupportFragmentManager().getFragments().get(0) instanceof SignInFragmentNew);
        assertTrue(TestUtil.texts(mSplash.getWindow().getDecorView()).startsWith("SIGN IN\n"));
        type(R.id.login_email, "jane@example.com");
        type(R.id.login_password, "9999");
        click(R.id.login_submit);
        // A wrong PIN brings up the server's message in a dialog, and no activity is started.
        TestUtil.waitUntil("the error", dialogSays("Wrong e-mail or PIN"));
        assertEquals(null, shadowOf(mSplash).peekNextStartedActivity());

        type(R.id.login_password, "1234");
        click(R.id.login_submit);
        waitForHome();
        // A successful login stores the logged-in flag, the email and the user id returned for it
        // (1001 here), then finishes the splash.
        assertTrue(Pref.getPrefBoolean("is_looged_in"));
        assertEquals("jane@example.com", Pref.getPrefString("email"));
        assertEquals("1001", Pref.getPrefString("mycheck_user_id"));
        assertTrue(mSplash.isFinishing());

        // A new process: APIMethod's in-memory session is gone, the prefs stay, and MCApp starts again.
        ((BasicCookieStore) ReflectionHelpers.getStaticField(APIMethod.class, "sCookieStore")).clear();
        // Both static fields are reset, so nothing from the previous login's session can be
        // reused.
        ReflectionHelpers.setStaticField(APIMethod.class, "sImportedWebCookies", null);
        // Blanking the first name gives the wait below something to watch. It is filled again only
        // when the start-up check reloads the user.
        Pref.setPrefString(Pref.FIRST_NAME, "");
        RuntimeEnvironment.getApplication().onCreate();
        // Stops on either outcome, so a failed check ends the wait and fails the next assertion
        // instead of timing out.
        TestUtil.waitUntil("the logged-in check", () -> "Jane".equals(Pref.getPrefString(Pref.FIRST_NAME))
                || !Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
        assertTrue(Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
        mSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitForHome();
    }

    @Test
    public void registerWithABirthDateFromThePickerGoesHome() throws Exception {
        start();
        type(R.id.login_email, "sam@example.com");
        // The email typed on sign-in carries over to the register form.
        click(R.id.login_register);
        assertEquals("sam@example.com", text(R.id.email));
        type(R.id.first_name, "Sam");
        type(R.id.last_name, "O'Neil");
        type(R.id.password, "4321");
        click(R.id.birth_day);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 is March. The field shows day/month/year
        // without padding (5/3/1990), and the server returns year-month-day (1990-3-5).
        picker.updateDate(1990, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5/3/1990", text(R.id.birth_day));
        click(R.id.submit);
        waitForHome();
        assertEquals("sam@example.com", Pref.getPrefString("email"));
        // First and last name are stored separately, with the apostrophe kept.
        assertEquals("Sam O'Neil", Pref.getPrefString(Pref.FIRST_NAME) + " " + Pref.getPrefString(Pref.LAST_NAME));
        // Reads the new account back through GetUserDetails to check what the server received.
        GetUserDetails details = new GetUserDetails(RuntimeEnvironment.getApplication());
        details.call();
        assertEquals("1990-3-5", details.getResult().getDateOfBirth());
        assertEquals("O'Neil", details.getResult().getLastName());
        // The stored user id matches the id the server returns for the account.
        assertEquals(String.valueOf(details.getResult().getId()), Pref.getPrefString("mycheck_user_id"));
    }

    @Test
    public void loggedInStartGoesStraightHome() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        // With a stored login, the splash starts HomeActivity during setup itself, so no polling
        // is needed.
        mSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(HomeActivity.class.getName(), shadowOf(mSplash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mSplash.isFinishing());
    }

    @Test
    public void emptyFieldsAndAShortPinAreListedAndNothingIsSent() throws Exception {
        start();
        type(R.id.login_email, "");
        click(R.id.login_submit);
        // Every missing field is listed, one per line, under a single heading.
        assertEquals("Please fill in:\nEmail address\n4-digit PIN", message());
        type(R.id.login_email, "jane@example.com");
        click(R.id.login_submit);
        assertEquals("Please fill in:\n4-digit PIN", message());

        click(R.id.login_register);
        type(R.id.first_name, "Sam");
        // The email typed on sign-in carries over, so only the empty last name and the 2-digit PIN
        // are listed. A too-short PIN counts as missing.
        type(R.id.password, "12");
        click(R.id.submit);
        assertEquals("Please fill in:\nLast name\n4-digit PIN", message());
        shadowOf(Looper.getMainLooper()).idle();
        // Even after draining the looper, no /login or /register request was seen, so validation
        // stops before any call.
        assertFalse(TestDevice.server.requests.contains("/login") || TestDevice.server.requests.contains("/register"));
    }

    private void start() throws Exception {
        mSplash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.waitUntil("the start-up loads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestDevice.server.requests.contains("/GetHomeScreenDataDrarora");
            }
        });
    }

    private void waitForHome() throws Exception {
        TestUtil.waitUntil("HomeActivity", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(mSplash).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(HomeActivity.class.getName());
            }
        });
    }

    private Callable<Boolean> dialogSays(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The null check comes first because message() cannot read a dialog that does not
                // exist yet.
                return ShadowAlertDialog.getLatestAlertDialog() != null && text.equals(message());
            }
        };
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) mSplash.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) mSplash.findViewById(id)).setText(text);
    }

    private void click(int id) {
        mSplash.findViewById(id).performClick();
        // Runs the work the click queued, so its dialog or screen change is visible right away.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
