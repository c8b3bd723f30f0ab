/*
 * The test follows a quick-pay table from opening to receipt. Once the POS endpoint opens the
 * table for the dine-in code, the code screen starts the receipt screen and records the business
 * and open-table flag in Pref. The test then checks three things. Leaving the receipt while its
 * polling thread is blocked must not crash that thread. A fresh receipt waits for items until the
 * table is closed. The receipt button clears the order state and, after the confirmation, goes
 * home. Server table state and Pref values carry from step to step.
 */
package com.albelia.ui.fragments.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.albelia.AppTestRunner;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.data.TableController;
import com.albelia.ui.FloatingActivity;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.fragments.dinein.DineIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(AppTestRunner.class)
public class QuickPayTest {

    @Test
    public void pollingOpensTheReceiptWhichShowsOnceClosedAndDoneGoesHome() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        DineIn.placeAt(DineIn.EXMOUTH);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = DineIn.dineIn(home, "1234");
        DineIn.pos("/pos/openTable", "Code", "48210", "Items", "[{\"Name\":\"Chicken ruby\",\"Price\":12.5}]");
        final MainActivity code = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The code screen polls and starts the receipt by itself once the table is open; peek
        // leaves the Intent in place for the next line to take.
        TestUtil.waitUntil("the receipt screen", () -> shadowOf(code).peekNextStartedActivity() != null);
        intent = shadowOf(code).getNextStartedActivity();
        // The receipt is start_screen 4, where the code screen in DineInTest is 2.
        assertEquals(4, intent.getIntExtra("start_screen", 0));
        assertEquals(101, Pref.getPrefInt(Pref.CHCKED_IN_BIZ_ID));
        assertTrue(Pref.getPrefBoolean(Pref.IS_TABLE_OPEN));

        final Throwable[] crash = new Throwable[1];
        Thread poll;
        // Setup, reading the thread and destroying the activity all happen inside the block, so
        // the thread's first request cannot finish before the fragment is gone.
        synchronized (TestDevice.server) { // the receipt, opened with no order at hand, is left while its first request waits
            // With no order details at hand, the receipt has to fetch them through its polling
            // thread.
            TableController.getInstance().setOrderDetails(null);
            ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class, intent).setup();
            // mCheckOrderStatusThread is read by reflection from the fragment, so renaming that
            // private field breaks the test.
            poll = ReflectionHelpers.getField(left.get().getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container), "mCheckOrderStatusThread");
            // The handler is set before the lock is released, so any exception the thread throws
            // after destroy is recorded in crash.
            poll.setUncaughtExceptionHandler((t, e) -> crash[0] = e);
            left.pause().stop().destroy();
        }
        // join blocks until the thread ends, so the test hangs if polling does not stop after the
        // activity is destroyed.
        poll.join();
        assertNull(crash[0]);

        final MainActivity receipt = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // While the table is still open, the receipt shows its waiting view and hides the receipt
        // body.
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.past_payment_wait_for_items).getVisibility());
        assertEquals(View.GONE, receipt.findViewById(R.id.past_payment_layout_to_hide).getVisibility());
        assertFalse(receipt.findViewById(R.id.email_receipt).isShown());
        // The count is cumulative over the whole test, so reaching 3 shows that this receipt is
        // polling before the table is closed.
        DineIn.asked("/orderDetails", 3);
        DineIn.pos("/pos/closeTable", "OrderId", "9100");
        TestUtil.waitUntil("the closed order", () -> receipt.findViewById(R.id.past_payment_layout_to_hide).getVisibility() == View.VISIBLE);
        String texts = TestUtil.texts(receipt.findViewById(R.id.fragment_container));
        // The receipt shows today's date, so the expected text is formatted at run time as
        // dd/MM/yyyy.
        assertTrue(texts, texts.contains("Code 48210\n" + new SimpleDateFormat("dd/MM/yyyy").format(new Date())));
        assertTrue(texts, texts.contains("Chicken ruby\n£12.50"));
        assertFalse(Pref.getPrefBoolean(Pref.IS_TABLE_OPEN));

        // The tap clears the order from TableController and zeroes the order and business ids in
        // Pref before it starts the confirmation.
        receipt.findViewById(R.id.email_receipt).performClick();
        assertNull(TableController.getInstance().getOrderDetails());
        assertEquals(0, Pref.getPrefInt(Pref.ORDER_ID));
        assertEquals(0, Pref.getPrefInt(Pref.CHCKED_IN_BIZ_ID));
        Intent confirm = shadowOf(receipt).getNextStartedActivity();
        FloatingActivity floating = Robolectric.buildActivity(FloatingActivity.class, confirm).setup().get();
        assertTrue(TestUtil.texts(floating.getWindow().getDecorView()).contains("Thank you for visiting Drarora Exmouth Market"));
        floating.findViewById(R.id.confirmation_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(floating).getResultCode());
        // The confirmation's result is handed back by hand; only after that does the receipt start
        // HomeActivity and finish.
        shadowOf(receipt).receiveResult(confirm, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(receipt).getNextStartedActivity().getComponent().getClassName());
        assertTrue(receipt.isFinishing());
    }
}
