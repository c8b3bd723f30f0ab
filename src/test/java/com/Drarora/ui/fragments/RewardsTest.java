/*
 * Drives the reward list screen under Robolectric against the stub server. Each test waits for the
 * app's start-up requests, then openRewards signs in, taps the reward panel on the home screen and
 * builds the activity from the intent that tap recorded. The tests then check the rows and their
 * texts, a pull-to-refresh reload, that a quick second tap is ignored, how the detail page's close
 * links set its result and pop back to the list, and that back finishes the screen and asks for
 * fresh home data. requested and current are the shared helpers: one polls the server's request
 * log, the other reads the fragment in the container.
 */
package com.Drarora.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.Drarora.R;
import com.albelia.AppLauncher;
import com.albelia.AppTestRunner;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.api.APIMethod;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.RewardListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Collections;
import java.util.Scanner;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class RewardsTest {

    /**
     * Signing in first puts the session and login prefs in place before HomeActivity is built.
     * Under Robolectric the panel click only records the intent, so the reward activity is built
     * from getNextStartedActivity by hand. The wait ends when the ListView has exactly four child
     * views, which the test takes as the rewards and the credit both being loaded.
     */
    static RewardListActivity openRewards() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.reward_panel).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        RewardListActivity activity = Robolectric.buildActivity(RewardListActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        TestUtil.waitUntil("the rewards and the credit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getChildCount() == 4;
            }
        });
        return activity;
    }

    /**
     * Runs before openRewards so that the app's own start-up requests are in before the test signs
     * in, taps and counts requests.
     */
    static void startUp() throws Exception {
        TestUtil.waitUntil("the start-up loads", AppLauncher.startUpLoaded());
    }

    /**
     * Counts with at least rather than exactly, so extra requests don't fail the wait. For
     * example, requested("/BenfitListAll", 2) holds once the first load and one reload are in. The
     * request list is locked while it is counted, because Collections.frequency iterates over it.
     */
    static Callable<Boolean> requested(final String path, final int times) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (TestDevice.server.requests) {
                    return Collections.frequency(TestDevice.server.requests, path) >= times;
                }
            }
        };
    }

    /**
     * Returns the fragment now shown in fragment_container, or null if there is none. The tests
     * call it after idling the main looper so that pending fragment transactions have run.
     */
    static Fragment current(RewardListActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void listsRewardsHidesEmptyTextRefreshesAndIgnoresQuickTaps() throws Exception {
        startUp();
        RewardListActivity activity = openRewards();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Icons load in the background after the texts. Waiting for the first row's drawable means
        // the image request checked below has reached the server.
        TestUtil.waitUntil("the icons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) list.getChildAt(0).findViewById(R.id.icon)).getDrawable() != null;
            }
        });
        // TestUtil.texts reads visible TextViews depth first, one per line, so this string fixes
        // both the row order and which views are shown. The credit row comes last.
        assertEquals("Free curry\nCollect a stamp on every visit\nBirthday dessert\nFree lassi\nExmouth Market welcome\n"
                + "My credit\nCurrent credit: \u00a35.0\n", TestUtil.texts(list));
        // The second row's subtitle is GONE, so texts skips it. That is why "Birthday dessert" has
        // no second line in the string above.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.subtitle).getVisibility());
        assertTrue(TestDevice.server.requests.contains("/images/reward_logo_1.png"));

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.pull_to_refresh_layout);
        refresh.setRefreshing(true);
        // setRefreshing alone does not call the listener, so the listener is read from the private
        // mListener field and called the way a swipe would call it.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        // Checked straight after onRefresh, with no looper idling, so the listener must turn the
        // spinner off synchronously.
        assertFalse(refresh.isRefreshing());
        // The count of two is the first load plus this reload, and it holds for both the rewards
        // list and the balance.
        TestUtil.waitUntil("the reload", requested("/BenfitListAll", 2));
        TestUtil.waitUntil("the reload", requested("/GetUserBalance", 2));

        // Two taps with no idling in between. Only one detail page ends up on the back stack, and
        // it carries offer id 1, which is the first row's offer (row i opens offer i + 1, as the
        // next test shows). So the second tap is dropped.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 1);
        // Runs the pending fragment transaction so that the back stack and the current fragment
        // can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, current(activity).getArguments().getInt(MyEathaiDetailsFragment.ARG_OFFER_ID));
    }

    @Test
    public void rewardPageClosesWithRedeemResults() throws Exception {
        startUp();
        RewardListActivity activity = openRewards();
        ListView list = (ListView) activity.findViewById(R.id.list);
        // A one-element array lets the anonymous Runnable increment a counter that the test reads
        // afterwards.
        final int[] redeemed = {0};
        Runnable onRedeem = new Runnable() {
            @Override
            public void run() {
                redeemed[0]++;
            }
        };
        // The two close addresses are paired by index with the result each one should leave on the
        // page: the first with RESULT_OK, the second with RESULT_PASSWORD.
        String[] closes = {"app://close.address", "app://close.address2"};
        int[] results = {MyEathaiDetailsFragment.RESULT_OK, MyEathaiDetailsFragment.RESULT_PASSWORD};
        for (int i = 0; i < 2; i++) {
            // Waits more than a second before each tap, so that it is not taken as a quick repeat
            // like the second tap in the first test.
            Thread.sleep(1300);
            // Row i + 1 opens offer i + 2, so the first round opens offer 2 and the second round
            // opens offer 3. The URL check below confirms this.
            list.performItemClick(list.getChildAt(i + 1), i + 1, i + 1);
            shadowOf(Looper.getMainLooper()).idle();
            MyEathaiDetailsFragment page = (MyEathaiDetailsFragment) current(activity);
            page.setOnRedeemListener(onRedeem);
            WebView web = (WebView) page.getView().findViewById(R.id.webview);
            assertEquals(APIMethod.BENEFIT_URL + (i + 2), shadowOf(web).getLastLoadedUrl());
            String html;
            // Fetches the loaded page from the stub server. The \A delimiter makes the Scanner
            // return the whole stream as a single token.
            try (Scanner in = new Scanner(new URL(shadowOf(web).getLastLoadedUrl()).openStream(), "UTF-8")) {
                html = in.useDelimiter("\\A").next();
            }
            // The page always holds the link for closes[0]. The second address is tested only by
            // handing it to shouldOverrideUrlLoading directly.
            assertTrue(html, html.contains("<img src=\"/images/reward_" + (i + 2) + ".png\">")
                    && html.contains("<a href=\"" + closes[0] + "\">"));
            // Returning true means the page's WebViewClient handles the close itself. After
            // idling, the redeem listener has run, the result is set, and the list fragment is
            // back with an empty back stack.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, closes[i]));
            shadowOf(Looper.getMainLooper()).idle();
            // The shared counter rises by one each round, so it reads 1 and then 2.
            assertEquals(i + 1, redeemed[0]);
            assertEquals(results[i], page.getResult());
            assertTrue(current(activity) instanceof MyEathaiFragment);
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        }
    }

    @Test
    public void backRefreshesHomeDataAndFinishes() throws Exception {
        startUp();
        RewardListActivity activity = openRewards();
        // Clears the request log so that only requests made after back count toward the home data
        // wait.
        TestDevice.server.requests.clear();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        TestUtil.waitUntil("the home data refresh", requested("/GetHomeScreenDataDrarora", 1));
    }
}
