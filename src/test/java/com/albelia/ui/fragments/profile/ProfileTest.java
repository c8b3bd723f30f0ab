/*
 * Robolectric tests for the profile area: signing in, opening MainActivity from the home screen's
 * account button, and checking the profile rows and fonts, logout, the partners page, the history
 * and rewards lists, and the account-edit flow with its PIN check. Static helpers do the shared
 * work. They build activities from intents the previous activity started and find the fragment in
 * fragment_container. They poll through TestUtil.waitUntil until a fragment class or dialog
 * message appears, read all on-screen text as one newline-separated string, and hand results back
 * to activities started for result. Login state is read and written through Pref, and the fake
 * server in TestDevice both gates start-up and is locked in one test to hold its replies back.
 */
package com.albelia.ui.fragments.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Drarora.ui.fragments.HistoryAndRewardsFragment;
import com.Drarora.ui.fragments.PartnersFragment;
import com.Drarora.ui.fragments.UsageRewardsFragment;
import com.Drarora.ui.fragments.UserDetailsListFragment;
import com.albelia.AppTestRunner;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.SplashActivity;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.fragments.biz.PastPaymentDetailsFragment;
import com.albelia.utils.FontUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class ProfileTest {

    /**
     * Sign-in waits until the fake server has recorded the home-screen data request, so start-up
     * has reached the server first. The HomeActivity is then built fresh and taken through create,
     * start and resume by setup().
     */
    static HomeActivity openHome(String email, String pin) throws Exception {
        TestUtil.waitUntil("the start-up loads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestDevice.server.requests.contains("/GetHomeScreenDataDrarora");
            }
        });
        TestUtil.signIn(email, pin);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    static MainActivity openProfile(String email, String pin) throws Exception {
        HomeActivity home = openHome(email, pin);
        // The click makes HomeActivity start an intent. getNextStartedActivity removes it from the
        // shadow's queue, and MainActivity is built from that same intent, so it gets the extras a
        // real tap would send.
        home.findViewById(R.id.home_my_account).performClick();
        return Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /**
     * Null until a fragment has been added to the container.
     */
    static Fragment current(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * isInstance makes subclasses of cls match too; the class's simple name is only the label
     * passed to waitUntil.
     */
    static void waitFor(final MainActivity activity, final Class<?> cls) throws Exception {
        TestUtil.waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cls.isInstance(current(activity));
            }
        });
    }

    /**
     * Every text in the window's view tree, each followed by a newline, e.g. "Log out\n", which is
     * why the assertions search for newline-joined runs.
     */
    static String texts(MainActivity activity) {
        return TestUtil.texts(activity.getWindow().getDecorView());
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work the button posted before the caller asserts on its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void profileRowsInFlavourFontsAndLogoutAsksThenClearsLogin() throws Exception {
        MainActivity activity = openProfile("jane@example.com", "1234");
        assertTrue(texts(activity).contains("Personal details\nPayment\nHistory\nPartners\nLog out\n"));
        assertEquals(FontUtils.getFont(activity, FontUtils.Font.PROXIMA_REGULAR),
                ((TextView) activity.findViewById(R.id.edit_payment_methods)).getTypeface());
        assertEquals(FontUtils.getFont(activity, FontUtils.Font.PROXIMA_BOLD),
                ((TextView) activity.findViewById(R.id.logout)).getTypeface());

        // Set to 3 so that the later check for 0 shows logout cleared it, rather than it never
        // having been set.
        Pref.setPrefInt("totalBenefits", 3);
        activity.findViewById(R.id.logout).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out?", shadowOf(ask).getMessage().toString());
        // Still logged in while the question is showing: only the positive button logs out.
        assertTrue(Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
        click(ask, DialogInterface.BUTTON_POSITIVE);

        assertFalse(Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
        assertEquals("", Pref.getPrefString("email"));
        assertEquals("", Pref.getPrefString("mycheck_user_id"));
        assertEquals(0, Pref.getPrefInt("totalBenefits"));
        // A user-details request made after logout must get the sign-in message back.
        GetUserDetails details = new GetUserDetails(activity);
        details.call();
        assertEquals("Please sign in", details.getReturnString());
        // Logout starts SplashActivity and finishes MainActivity.
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void partnersShowsTheFourPairsAndAUrlOpensTheBrowser() throws Exception {
        MainActivity activity = openProfile("jane@example.com", "1234");
        activity.findViewById(R.id.partners).performClick();
        waitFor(activity, PartnersFragment.class);
        assertTrue(texts(activity).contains("Powered by Albelia\nwww.albelia.example\n"
                + "In collaboration with Drarora\nwww.drarora.example\nChanbeer\nwww.chanbeer.example\n"
                + "All rights reserved\nwww.drarora.example/terms\n"));
        activity.findViewById(R.id.chanbeer_url).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.chanbeer.example", browser.getDataString());
    }

    /**
     * Looks through parent's child fragments (the pager pages) for the first instance of cls and
     * returns its R.id.list. It gives null while no such page is attached, and the waitUntil
     * callers poll on that.
     */
    static ListView list(Fragment parent, Class<?> cls) {
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return (ListView) f.getView().findViewById(R.id.list);
            }
        }
        return null;
    }

    @Test
    public void historyListsOrdersAndRewardsAndARowOpensThePastPayment() throws Exception {
        final MainActivity activity = openProfile("jane@example.com", "1234");
        synchronized (TestDevice.server) { // holds the server: History is left before its lists load
            activity.findViewById(R.id.history).performClick();
            waitFor(activity, HistoryAndRewardsFragment.class);
            // Only waits for the rewards page to exist, not for its data, so back is pressed while
            // the list requests are still held.
            TestUtil.waitUntil("the pages", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return list(current(activity), UsageRewardsFragment.class) != null;
                }
            });
            activity.onBackPressed();
        }
        // Once the lock is released, the held replies of the first visit can arrive while History
        // is closed. The test then checks that the screen is still the details list and that a
        // second visit loads both lists.
        Thread.sleep(1000);
        waitFor(activity, UserDetailsListFragment.class);
        activity.findViewById(R.id.history).performClick();
        waitFor(activity, HistoryAndRewardsFragment.class);
        final Fragment history = current(activity);
        // Two order rows in the history list, and any adapter at all on the rewards list, mark
        // both pages as loaded.
        TestUtil.waitUntil("both lists", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(history, UsageHistoryFragment.class).getChildCount() == 2
                        && list(history, UsageRewardsFragment.class).getAdapter() != null;
            }
        });
        ListView orders = list(history, UsageHistoryFragment.class);
        assertEquals("11/04/2024\nDrarora Soho\n\u00a322.80\n02/03/2024\nDrarora Exmouth Market\n\u00a339.60\n",
                TestUtil.texts(orders));
        assertEquals("Birthday dessert\nMay 17, 2024\n", TestUtil.texts(list(history, UsageRewardsFragment.class)));
        ViewPager pager = (ViewPager) history.getView().findViewById(R.id.pager);
        TextView tab1 = (TextView) history.getView().findViewById(R.id.tab_1);
        TextView tab2 = (TextView) history.getView().findViewById(R.id.tab_2);
        // A tab click moves the pager to page 1 and whitens tab 1's text. Setting the pager
        // directly back to 0 whitens tab 2, so the tab colours follow the pager whichever way it
        // moves.
        tab2.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Color.WHITE, tab1.getCurrentTextColor());
        pager.setCurrentItem(0);
        assertEquals(Color.WHITE, tab2.getCurrentTextColor());

        // Clicking position 0 opens that order's past payment; its total of 22.80 matches the
        // first row.
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        waitFor(activity, PastPaymentDetailsFragment.class);
        assertTrue(texts(activity).contains("Lamb seekh kebab\n\u00a319.00\n"));
        assertTrue(texts(activity).contains("Total\n\u00a322.80\n"));
        // Two backs pass through History to the details list, so both screens are on the back
        // stack.
        activity.onBackPressed();
        waitFor(activity, HistoryAndRewardsFragment.class);
        activity.onBackPressed();
        waitFor(activity, UserDetailsListFragment.class);
    }

    static String field(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Throws when no alert dialog has been shown; shows() checks for null before calling it.
     */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Takes the next intent started for result off the queue and delivers result and data to the
     * activity, so onActivityResult runs with the request code that intent was started with.
     */
    static void answer(MainActivity activity, int result, Intent data) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, data);
    }

    /**
     * A waitUntil condition that becomes true once the latest alert's message begins with text.
     */
    static Callable<Boolean> shows(final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && message().startsWith(text);
            }
        };
    }

    @Test
    public void editAccountAsksThePinSavesAndGoesBack() throws Exception {
        MainActivity activity = openProfile("jane@example.com", "1234");
        activity.findViewById(R.id.edit_my_profile_information).performClick();
        waitFor(activity, EditAccountFragment.class);
        assertEquals("Hello Jane Doe", field(activity, R.id.edit_profile_username_greeting));
        assertEquals("Jane Doe jane@example.com 07700900123 17/05/1990", field(activity, R.id.first_name) + " "
                + field(activity, R.id.last_name) + " " + field(activity, R.id.email) + " "
                + field(activity, R.id.phone) + " " + field(activity, R.id.birth_of_date_field));

        ((EditText) activity.findViewById(R.id.first_name)).setText("Janet");
        activity.findViewById(R.id.birth_of_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, so (1985, 0, 2) is 2 January 1985. The field shows it
        // day/month/year without padding ("2/1/1985"), while the saved value read back later is
        // year-month-day ("1985-1-2").
        picker.updateDate(1985, 0, 2);
        click(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2/1/1985", field(activity, R.id.birth_of_date_field));
        activity.findViewById(R.id.submit).performClick();
        // Peek leaves the PIN dialog's intent queued so that answer() can take it.
        assertEquals(EnterPasswordDialog.class.getName(),
                shadowOf(activity).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The returned code equals the PIN used to sign in.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("code", "1234"));
        TestUtil.waitUntil("the saved dialog", shows("Your account details have been saved."));
        assertEquals("Janet", Pref.getPrefString("first_name"));
        assertEquals("Hello Janet Doe", field(activity, R.id.edit_profile_username_greeting));
        GetUserDetails saved = new GetUserDetails(activity);
        saved.call();
        assertEquals("Janet", saved.getResult().getFirstName());
        assertEquals("1985-1-2", saved.getResult().getDateOfBirth());
        // Confirming the saved dialog returns to the details list.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(activity, UserDetailsListFragment.class);
    }

    @Test
    public void editAccountFromTheBirthdayPromptValidatesAndHandlesThePinAnswers() throws Exception {
        // This account is greeted by the birthday prompt, an activity HomeActivity starts for
        // result.
        final HomeActivity home = openHome("locked@example.com", "1111");
        TestUtil.waitUntil("the birthday prompt", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(home).peekNextStartedActivityForResult() != null;
            }
        });
        // Answering the prompt with RESULT_OK and no data makes home start MainActivity on the
        // edit screen.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        TestUtil.waitUntil("the edit screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Intents other than MainActivity are dropped from the queue so that the next peek
                // can reach the MainActivity one; the wait ends when it is at the head.
                Intent next = shadowOf(home).peekNextStartedActivity();
                if (next != null && !MainActivity.class.getName().equals(next.getComponent().getClassName())) {
                    shadowOf(home).getNextStartedActivity();
                }
                return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(activity, EditAccountFragment.class);
        assertEquals("Larry Locked", field(activity, R.id.first_name) + " " + field(activity, R.id.last_name));

        ((EditText) activity.findViewById(R.id.first_name)).setText("");
        ((EditText) activity.findViewById(R.id.email)).setText("larry@");
        ((EditText) activity.findViewById(R.id.password)).setText("12");
        // The empty name, "larry@" email and two-digit PIN each add one line to a single message,
        // in that order.
        activity.findViewById(R.id.submit).performClick();
        assertEquals("Please fill in:\nFirst name\nA valid email address\nA 4-digit PIN", message());

        ((EditText) activity.findViewById(R.id.first_name)).setText("Lars");
        ((EditText) activity.findViewById(R.id.email)).setText("locked@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("New PIN");
        activity.findViewById(R.id.submit).performClick();
        // With result code -3 the wrong-PIN message is already showing when answer returns,
        // without a wait.
        answer(activity, -3, null);
        assertEquals("Wrong PIN. Please try again.", message());

        activity.findViewById(R.id.submit).performClick();
        // Result code -4 leads to a reminder message naming the account's email; it is waited for.
        answer(activity, -4, null);
        TestUtil.waitUntil("the reminder", shows("A PIN reminder was sent to locked@example.com"));

        ((EditText) activity.findViewById(R.id.password)).setText("5678");
        activity.findViewById(R.id.submit).performClick();
        // The server rejects "0000" as the PIN, and first_name keeps its old value, so nothing was
        // saved.
        answer(activity, Activity.RESULT_OK, new Intent().putExtra("code", "0000"));
        TestUtil.waitUntil("the server's answer", shows("Wrong PIN"));
        assertEquals("Larry", Pref.getPrefString("first_name"));
    }
}
