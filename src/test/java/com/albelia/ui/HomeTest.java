/*
 * Robolectric tests for the home screen: the reward panel, the book-a-table, dine-in, locations
 * and account entries, and the birthday prompt. home() waits for the start-up request, signs in,
 * builds SplashActivity, then builds HomeActivity from the intent the splash started, so home is
 * reached the way the app reaches it. Started activities are read back from HomeActivity's shadow.
 * next() drains the main looper and takes the next start, while waitForStart() polls until the
 * next start is of a given class. panel() flattens the reward panel's texts so the whole panel can
 * be compared as one string.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.albelia.AppTestRunner;
import com.albelia.CallApiMehods;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.data.UserDetails;
import com.albelia.ui.dialogs.EnterPasswordDialog;
import com.albelia.ui.dialogs.WebViewDialog;
import com.albelia.ui.dialogs.YesNoDialog;
import com.albelia.ui.fragments.biz.BusinessListPagerFragment;
import com.albelia.ui.fragments.profile.EditAccountFragment;
import com.albelia.ui.fragments.profile.UserDetailsFragmentBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class HomeTest {

    /**
     * Home activity of the current test. home() sets it, and the birthday test rebuilds it to
     * check a second start.
     */
    private HomeActivity mHome;

    @Test
    public void rewardPanelShowsItsDefaultsThenTheHomeData() throws Exception {
        home("jane@example.com", "1234");
        // Right after start the panel holds its built-in defaults. The leading 0 is what the wait
        // below watches change.
        assertEquals("0\nmore steps to your next reward\n39\nmore steps to enlightenment\n0\nrewards available\n", panel());
        // Starts the data load the wait below polls for. The panel counts as updated once its
        // first value is no longer 0.
        CallApiMehods.callAllMethod(RuntimeEnvironment.getApplication(), false);
        TestUtil.waitUntil("the home data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !panel().startsWith("0\n");
            }
        });
        // With the home data the captions change too. The second line now counts pounds toward a
        // £10 voucher instead of steps, and the rewards count becomes 2.
        assertEquals("1\nvisit to your free curry\n14\npounds to spend until your next \u00a310 voucher\n2\nrewards available\n", panel());
    }

    @Test
    public void bookATableOpensThePageWithTheEncodedUserDetails() throws Exception {
        home("jane@example.com", "1234");
        mHome.findViewById(R.id.home_book_a_table).performClick();
        // The booking page opens in WebViewDialog, with its URL passed in the html extra. The
        // account's first name, last name and email are appended as query parameters, with @
        // encoded as %40.
        Intent next = waitForStart(WebViewDialog.class);
        assertEquals("https://www.drarora.example/book?venue=drarora&firstName=Jane&lastName=Doe"
                + "&emailAddress=jane%40example.com", next.getStringExtra("html"));
        // The previous read consumed the only start, so the click started exactly one activity.
        assertNull(shadowOf(mHome).getNextStartedActivity());
    }

    @Test
    public void aUserWithoutABirthDateIsAskedOnceAndOkOpensTheAccount() throws Exception {
        // This account has no birth date, so a YesNoDialog prompt opens by itself after home
        // loads.
        home("locked@example.com", "1111");
        Intent popup = waitForStart(YesNoDialog.class);
        assertEquals(mHome.getString(R.string.birthday_popup_text), popup.getStringExtra("message"));
        // Answering OK opens MainActivity with start_screen 16 and the user's details in params,
        // which shows EditAccountFragment.
        shadowOf(mHome).receiveResult(popup, Activity.RESULT_OK, null);
        Intent edit = waitForStart(MainActivity.class);
        assertEquals(16, edit.getIntExtra("start_screen", 0));
        assertEquals("Larry", ((UserDetails) edit.getParcelableExtra("params")).getFirstName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, edit).setup().get();
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof EditAccountFragment);

        // waitForStart only peeks at the first unread start, so on the second home start below it
        // would stall if the prompt opened again before the page.
        int asked = Collections.frequency(TestDevice.server.requests, "/GetUserDetails");
        mHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        mHome.findViewById(R.id.home_book_a_table).performClick();
        waitForStart(WebViewDialog.class);
        // Each home start asks for the user details exactly once. For example, with 3 requests
        // counted above, 4 must be seen now.
        assertEquals(asked + 1, Collections.frequency(TestDevice.server.requests, "/GetUserDetails"));
    }

    @Test
    public void rewardPanelOpensTheRewardsWhenLoggedInElseTheSplash() throws Exception {
        home("jane@example.com", "1234");
        mHome.findViewById(R.id.reward_panel).performClick();
        assertEquals(RewardListActivity.class.getName(), next().getComponent().getClassName());
        // With the logged-in flag cleared, the same panel click goes to SplashActivity and
        // finishes home.
        Pref.setPrefBoolean("is_looged_in", false);
        mHome.findViewById(R.id.reward_panel).performClick();
        assertEquals(SplashActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(mHome.isFinishing());
    }

    @Test
    public void entriesOpenDineInLocationsAndMyAccount() throws Exception {
        home("jane@example.com", "1234");
        mHome.findViewById(R.id.home_dine_in).performClick();
        Intent pin = next();
        assertEquals(EnterPasswordDialog.class.getName(), pin.getComponent().getClassName());
        // Dine-in asks for the PIN first through EnterPasswordDialog, with its own title text.
        assertEquals("Enter your 4-digit PIN to dine in", pin.getStringExtra("title"));
        mHome.findViewById(R.id.home_locations).performClick();
        assertTrue(screen(next()) instanceof BusinessListPagerFragment);
        mHome.findViewById(R.id.home_my_account).performClick();
        assertTrue(screen(next()) instanceof UserDetailsFragmentBase);
    }

    /**
     * Checks that the intent targets MainActivity, builds it and returns its first fragment, so a
     * test can tell which screen an entry opened.
     */
    private Object screen(Intent intent) {
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get()
                .getSupportFragmentManager().getFragments().get(0);
    }

    private void home(String email, String pin) throws Exception {
        TestUtil.waitUntil("the start-up loads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestDevice.server.requests.contains("/GetHomeScreenDataDrarora");
            }
        });
        TestUtil.signIn(email, pin);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Home is built from the splash's own started intent, so any extras the splash adds reach
        // it.
        mHome = Robolectric.buildActivity(HomeActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drains the main looper first so starts posted by a click are recorded. Returns null if
     * nothing started.
     */
    private Intent next() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mHome).getNextStartedActivity();
    }

    private Intent waitForStart(final Class<?> cls) throws Exception {
        TestUtil.waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeks without consuming, so a missing or different start keeps the poll going.
                // The matching intent is taken only after the wait.
                Intent next = shadowOf(mHome).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(cls.getName());
            }
        });
        return shadowOf(mHome).getNextStartedActivity();
    }

    private String panel() {
        return TestUtil.texts(mHome.findViewById(R.id.reward_panel_text));
    }
}
