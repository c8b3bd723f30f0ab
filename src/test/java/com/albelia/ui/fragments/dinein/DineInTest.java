/*
 * Three tests drive the dine-in button through DineIn against the test server. The first checks
 * the code screen Intent, with its code, business and rewards, and checks that a cached PIN skips
 * the PIN dialog. The second covers the code screen with an open table, the reward toggles and the
 * change button. The third covers the error dialogs for GPS off, no nearby business, wrong PIN,
 * locked account and missing card. Table state on the server carries through each test, so the
 * steps are ordered.
 */
package com.albelia.ui.fragments.dinein;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.albelia.AppTestRunner;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestUtil;
import com.albelia.data.Business;
import com.albelia.data.Reward;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.fragments.biz.BusinessListPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class DineInTest {

    @Test
    public void pinThenNearestBusinessCodeAndRewardsOpenTheCodeScreen() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        DineIn.placeAt(DineIn.EXMOUTH);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        Intent intent = DineIn.dineIn(home, "1234");
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // start_screen 2 selects the code screen.
        assertEquals(2, intent.getIntExtra("start_screen", 0));
        Bundle params = intent.getBundleExtra("params");
        assertEquals("48210", params.getString("code"));
        assertEquals("Show this code to your waiter", params.getString("show_text"));
        assertEquals(101, ((Business) params.getParcelable("business")).getId());
        assertTrue(params.getBoolean("is_quick_pay"));
        ArrayList<Reward> rewards = params.getParcelableArrayList("rewards");
        assertEquals("Free lassi", rewards.get(0).getTitle());
        // A correct PIN is cached after the first dine-in.
        assertEquals("1234", Pref.getCachedPin());

        // With the PIN cached, no PIN dialog is started and the null pin is never typed.
        intent = DineIn.dineIn(home, null);
        assertEquals("48210", intent.getBundleExtra("params").getString("code"));
    }

    @Test
    public void codeRewardsToggleAndNotInHere() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        DineIn.placeAt(DineIn.EXMOUTH);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, DineIn.dineIn(home, "1234")).setup();
        String texts = TestUtil.texts(first.get().getWindow().getDecorView());
        assertTrue(texts, texts.contains("48210\nShow this code to your waiter") && texts.contains("Not in Drarora Exmouth Market?"));
        // The first /orderDetails poll happens before the table is opened, so a later poll is the
        // one that sees it.
        DineIn.asked("/orderDetails", 1);
        DineIn.pos("/pos/openTable", "Code", "48210", "Items", "[{\"Name\":\"Lassi\",\"Price\":3.5}]");
        // With a table open, "Not in ...?" makes the app ask the server again and show a notice
        // instead of changing business.
        first.get().findViewById(R.id.btn_change).performClick();
        DineIn.asked("/orderDetails", 2);
        TestUtil.waitUntil("the notice", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("You already have an open table.", DineIn.alert());
        first.pause();
        // Closing the table lets the next dine-in show the code screen with rewards instead of the
        // open-table notice.
        DineIn.pos("/pos/closeTable", "OrderId", "9100");

        final MainActivity main = Robolectric.buildActivity(MainActivity.class, DineIn.dineIn(home, null)).setup().get();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // There is one indicator dot per reward page, so both counts are 2.
        assertEquals(2, ((ViewGroup) main.findViewById(R.id.indicator_dots)).getChildCount());
        assertEquals(2, pager.getAdapter().getCount());
        final ImageView toggle = (ImageView) pager.getChildAt(0).findViewById(R.id.toggle);
        assertTrue(TestUtil.texts(pager.getChildAt(0)).contains("Free curry"));
        // A true result means the first reward's title is on screen and not clipped away.
        assertTrue(pager.getChildAt(0).findViewById(R.id.reward_title).getGlobalVisibleRect(new Rect()));
        // Each tap sends one request, and the icon only changes after the reply: vv2 after
        // registering the benefit, vv1 after cancelling it.
        toggle.performClick();
        DineIn.asked("/RegisterBenefit", 1);
        TestUtil.waitUntil("the tick", () -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.vv2);
        toggle.performClick();
        DineIn.asked("/CancelBenefit", 1);
        TestUtil.waitUntil("no tick", () -> shadowOf(toggle.getDrawable()).getCreatedFromResId() == R.drawable.vv1);

        // With no table open, the same button leaves the code screen for the business list.
        main.findViewById(R.id.btn_change).performClick();
        TestUtil.waitUntil("the business list", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof BusinessListPagerFragment);
    }

    @Test
    public void gpsOffNoBusinessWrongPinLockedAndNoCardShowErrors() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        // The test expects no business near this point, as the second error shows; GPS is turned
        // off right after because placeAt always turns it on.
        LocationManager lm = DineIn.placeAt(new double[] {40.7128, -74.0060});
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // Each null means an error dialog appeared instead of a started screen.
        assertNull(DineIn.dineIn(home, "1234"));
        assertEquals("Location services are turned off. Please turn on location to find places near you.", DineIn.alert());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertNull(DineIn.dineIn(home, "1234"));
        assertEquals("There is no Drarora near you.", DineIn.alert());
        DineIn.placeAt(DineIn.SOHO);
        assertNull(DineIn.dineIn(home, "9999"));
        assertEquals("Wrong PIN", DineIn.alert());
        // A wrong PIN is not cached.
        assertNull(Pref.getCachedPin());

        // Signing in as other users makes the server answer with their account states, and the PIN
        // is asked again.
        TestUtil.signIn("locked@example.com", "1111");
        assertNull(DineIn.dineIn(home, "1111"));
        assertEquals("Your account is locked. Please contact us.", DineIn.alert());
        TestUtil.signIn("nocard@example.com", "2222");
        assertNull(DineIn.dineIn(home, "2222"));
        assertEquals("Please add a payment method first", DineIn.alert());
    }
}
