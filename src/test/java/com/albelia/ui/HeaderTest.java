/*
 * Robolectric tests that drive the shared header bar through real activities, clicking header
 * views by id and checking titles, visibility, tints and started intents. The helper home() waits
 * until the start-up request to /GetHomeScreenDataDrarora has been seen, signs in, builds
 * HomeActivity and drains the main looper, so any test that needs the home screen calls it before
 * using mActivity. view() looks ids up inside the header only, and title() reads the header's
 * title text through it. mCalls records listener callbacks as text, so their order can be checked
 * with one string comparison.
 */
package com.albelia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.albelia.AppTestRunner;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.ui.views.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class HeaderTest {

    /**
     * Activity under test. Each test sets it, either directly or through home(), and view() and
     * title() both read it.
     */
    private BaseActivity mActivity;
    /**
     * JUnit builds a new test instance for every test method, so this log starts empty in each
     * test.
     */
    private final StringBuilder mCalls = new StringBuilder();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void eachScreenSetsTheHeaderAndBackReturnsToSignIn() throws Exception {
        // The splash opens on sign-in, where the back button is INVISIBLE rather than GONE.
        mActivity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals("SIGN IN", title());
        assertEquals(View.INVISIBLE, view(R.id.header_back).getVisibility());
        mActivity.findViewById(R.id.login_register).performClick();
        // Drains the main looper so any work the click queued has run before the new title is
        // read.
        idle();
        assertEquals("REGISTER", title());
        // On the register screen the back arrow is tinted white.
        assertEquals(Color.WHITE, ((ImageView) view(R.id.header_back)).getImageTintList().getDefaultColor());
        view(R.id.header_back).performClick();
        idle();
        assertEquals("SIGN IN", title());
        assertEquals(View.INVISIBLE, view(R.id.header_back).getVisibility());
        // Back switched screens inside the same activity instead of finishing it.
        assertFalse(mActivity.isFinishing());

        home();
        assertEquals("DRARORA", title());
        // With true as the second argument, the title shows exactly as passed, mixed case
        // included. The screen titles above all show in capitals.
        mActivity.getHeader().setTitle("Mixed Case", true);
        assertEquals("Mixed Case", title());
        mActivity.getHeader().setTitle("Drarora Exmouth Market", true);
        // Lets a second of main-looper time pass so anything scheduled after the title change has
        // run before positions are measured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView title = (TextView) view(R.id.header_title);
        // The title must keep two back-button widths clear on both sides. For example, with a 48
        // px button it starts at x >= 96 and ends at least 96 px before its parent's right edge.
        int buttons = 2 * view(R.id.header_back).getWidth();
        assertTrue(title.getLeft() >= buttons && ((View) title.getParent()).getWidth() - title.getRight() >= buttons);
        // Text that still does not fit is cut at the end with an ellipsis.
        assertEquals(TextUtils.TruncateAt.END, title.getEllipsize());
    }

    @Test
    public void homeGoesHomeUnlessLockedAndClearHidesTheButtons() throws Exception {
        home();
        Header header = mActivity.getHeader();
        header.showHomeButton(true);
        header.showXButton(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalls.append("x");
            }
        });
        // The lock stops the home button below, but the X button still reacts, as the next two
        // clicks show.
        header.lockHeader(true);
        view(R.id.header_home).performClick();
        idle();
        // No activity start was recorded, so the locked home button did nothing.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        view(R.id.header_x).performClick();
        assertEquals("x", mCalls.toString());

        // clear() hides home with GONE but the X with INVISIBLE. After it and a fresh
        // showHomeButton, the home click works again, so the earlier lock no longer applies.
        header.clear();
        assertEquals(View.GONE, view(R.id.header_home).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.header_x).getVisibility());
        header.showHomeButton(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(R.id.header_home).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // Home is started with FLAG_ACTIVITY_CLEAR_TOP and the current activity finishes.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void tabsAndTheSearchPanel() throws Exception {
        home();
        Header header = mActivity.getHeader();
        // Two labels, two nulls and index 1. Tabs replace the title, labels show upper-cased, and
        // the null entries add no text. Index 1 highlights tab_2, so the index counts from zero.
        header.setTabs("Near", "By name", null, null, 1);
        assertEquals(View.GONE, view(R.id.header_title).getVisibility());
        assertEquals("NEAR\nBY NAME\n", TestUtil.texts(view(R.id.tabs)));
        assertEquals(mActivity.getResources().getColor(R.color.tab_selected),
                ((TextView) view(R.id.tab_2)).getCurrentTextColor());

        header.showSearchButton(new Header.SearchListener() {
            @Override
            public void doSearch(String str) {
                mCalls.append("search:").append(str).append(';');
            }

            @Override
            public void onSearchCancelled() {
                mCalls.append("cancelled");
            }
        });
        // Once a search listener is set, the action image opens the search panel.
        view(R.id.header_action_img).performClick();
        assertEquals(View.VISIBLE, view(R.id.search_panel).getVisibility());
        ((TextView) view(R.id.search_edit)).setText("cur");
        view(R.id.search_cancel).performClick();
        // Cancel reports the typed text, then an empty search, then the cancellation, in that
        // order. For example, typing "cur" gives "search:cur;search:;cancelled".
        assertEquals("search:cur;search:;cancelled", mCalls.toString());
        assertEquals(View.GONE, view(R.id.search_panel).getVisibility());
    }

    @Test
    public void rewardsCounterIsRefreshedFromTheServerAndOpensTheRewards() throws Exception {
        home();
        // Polls until the counter shows 2, the value loaded after the home screen opens. The same
        // number lands in the totalBenefits preference.
        TestUtil.waitUntil("the counter the home screen asks for", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "2".equals(((TextView) view(R.id.reward_btn_text)).getText().toString());
            }
        });
        assertEquals(2, Pref.getPrefInt("totalBenefits"));
        view(R.id.rewards_btn).performClick();
        assertEquals(RewardListActivity.class.getName(),
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
    }

    private void home() throws Exception {
        // Waits for the app's start-up request before signing in, so the sign-in follows that
        // load.
        TestUtil.waitUntil("the start-up loads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TestDevice.server.requests.contains("/GetHomeScreenDataDrarora");
            }
        });
        TestUtil.signIn("jane@example.com", "1234");
        mActivity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // Drops intents recorded while home was set up, so later reads see only what the test
        // itself triggers.
        shadowOf(mActivity).clearNextStartedActivities();
    }

    private String title() {
        return ((TextView) view(R.id.header_title)).getText().toString();
    }

    private View view(int id) {
        return mActivity.getHeader().findViewById(id);
    }

    /**
     * Runs the tasks already due on the main looper without advancing its clock, unlike idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
