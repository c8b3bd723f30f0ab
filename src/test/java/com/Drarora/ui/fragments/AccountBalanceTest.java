/*
 * Robolectric tests of the account balance page, opened from the last row of the rewards list.
 * Each test starts the app through the RewardsTest helpers and waits for the redeem button to
 * become enabled, which it takes as the sign that the balance and coupons have loaded. Coupon
 * entry is driven by answering the EditTextDialog activity result directly. The last test counts
 * the request paths recorded in TestDevice.server.requests.
 */
package com.Drarora.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.Drarora.R;
import com.albelia.AppTestRunner;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.ui.RewardListActivity;
import com.albelia.ui.dialogs.EditTextDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class AccountBalanceTest {

    private RewardListActivity activity;
    private View page;

    private void openBalance() throws Exception {
        RewardsTest.startUp();
        activity = RewardsTest.openRewards();
        ListView list = (ListView) activity.findViewById(R.id.list);
        list.getChildAt(list.getChildCount() - 1).performClick();
        // Runs the fragment transaction started by the click right away, so current(activity)
        // already returns the balance fragment.
        activity.getSupportFragmentManager().executePendingTransactions();
        page = RewardsTest.current(activity).getView();
        assertTrue(RewardsTest.current(activity) instanceof DraroraAccountBalanceFragment);
        // These checks see the page before loading finishes: redeem is still disabled and the
        // coupon progress is showing.
        assertFalse(page.findViewById(R.id.redeem).isEnabled());
        assertEquals(View.VISIBLE, page.findViewById(R.id.load_coupon_progress).getVisibility());
        waitForLoad();
    }

    private void waitForLoad() throws Exception {
        TestUtil.waitUntil("the balance and coupons", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return page.findViewById(R.id.redeem).isEnabled();
            }
        });
    }

    /**
     * Taps Redeem, checks that EditTextDialog was started for a result, and returns resultCode
     * with the code as the "value" extra. A null code stands for a cancel and returns null without
     * waiting. Otherwise it waits for an alert dialog and returns that dialog's message.
     */
    private String redeem(int resultCode, String code) throws Exception {
        page.findViewById(R.id.redeem).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditTextDialog.class.getName(), started.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().putExtra("value", code));
        if (code == null) {
            return null;
        }
        TestUtil.waitUntil("the server's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The reset ensures that a later redeem call waits for a new dialog instead of finding
        // this one at once.
        ShadowAlertDialog.reset();
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void creditFooterOpensBalanceAndCoupons() throws Exception {
        openBalance();
        assertEquals("Your balance\n\u00a35.0\nRedeem a coupon\nWelcome coupon\n\u00a35.00\n10 Jan 2024\n",
                TestUtil.texts(page));
    }

    @Test
    public void redeemAddsTheCouponAndReloads() throws Exception {
        openBalance();
        assertEquals("\u00a310.00 was added to your balance", redeem(Activity.RESULT_OK, "SPRING10"));
        waitForLoad();
        String texts = TestUtil.texts(page);
        // The 10.00 coupon takes the balance from 5.0 to 15.0.
        assertTrue(texts, texts.startsWith("Your balance\n\u00a315.0\n"));
        assertTrue(texts, texts.contains("Spring coupon\n\u00a310.00\n"));
    }

    @Test
    public void wrongCodeAndCancelChangeNothing() throws Exception {
        openBalance();
        String before = TestUtil.texts(page);
        // The loads are counted before redeeming, so the last assert shows that neither the wrong
        // code nor the cancel caused another /couponStats load.
        int loads = Collections.frequency(TestDevice.server.requests, "/couponStats");
        assertEquals("This coupon code is not valid", redeem(Activity.RESULT_OK, "NOPE"));
        assertTrue(page.findViewById(R.id.redeem).isEnabled());
        assertEquals(before, TestUtil.texts(page));
        redeem(Activity.RESULT_CANCELED, null);
        // The pause gives any request from the cancelled entry time to arrive. A single
        // /AddCoupon, from the wrong code only, means the cancel sent none.
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(TestDevice.server.requests, "/AddCoupon"));
        assertEquals(loads, Collections.frequency(TestDevice.server.requests, "/couponStats"));
    }
}
