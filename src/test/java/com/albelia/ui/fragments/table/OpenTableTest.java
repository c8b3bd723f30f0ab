/*
 * Two dine-in table tests. The first goes from a dine-in start at a set place, with scripted POS
 * replies, through Continue to the bill fragment. It checks the stored table prefs, the item rows
 * and totals, the service-charge note, the split tab, and how the header X closes first the panel
 * and then the activity. The second works the TableController singleton directly with OrderDetails
 * parsed from JSON, checking tax, tip and split values with worked numbers. Because the controller
 * is shared, the second test calls closeOrder both before and after its checks.
 */
package com.albelia.ui.fragments.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.Drarora.ui.fragments.DraroraSplitTheBillOrderDetailsFragment;
import com.albelia.AppTestRunner;
import com.albelia.Pref;
import com.albelia.R;
import com.albelia.TestUtil;
import com.albelia.data.OrderDetails;
import com.albelia.data.TableController;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.fragments.dinein.DineIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;

@RunWith(AppTestRunner.class)
public class OpenTableTest {

    @Test
    public void continueOnceOpenedListsTheBillAndSplitsIt() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        DineIn.placeAt(DineIn.SOHO);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // MainActivity is built from the intent DineIn.dineIn makes from home.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, DineIn.dineIn(home, "1234")).setup().get();
        DineIn.asked("/orderDetails", 1);
        // The scripted openTable reply carries the table code and two items. Price 9.5 at quantity
        // 2 gives the 19.00 row, and the service charge, having no quantity, shows as 1 at 2.50.
        DineIn.pos("/pos/openTable", "Code", "48210", "Items", "[{\"Name\":\"Lamb seekh kebab\",\"Price\":9.5,\"Quantity\":2},"
                + "{\"Name\":\"Service charge\",\"Price\":2.5,\"Description\":\"A 12.5% discretionary charge\"}]");

        main.findViewById(R.id.btn_continue).performClick();
        TestUtil.waitUntil("the bill", () -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof DraroraSplitTheBillOrderDetailsFragment);
        DineIn.asked("/orderDetails", 3);
        // After Continue, the place's business id, the table code and the order id are stored in
        // Pref.
        assertEquals(102, Pref.getPrefInt(Pref.CHCKED_IN_BIZ_ID));
        assertEquals("48210", Pref.getPrefString(Pref.TABLE_CODE));
        assertEquals(9100, Pref.getPrefInt(Pref.ORDER_ID));
        final ViewGroup items = (ViewGroup) main.findViewById(R.id.table_items);
        TestUtil.waitUntil("the items", () -> items.getChildCount() == 2);
        String texts = TestUtil.texts(main.getWindow().getDecorView());
        assertTrue(texts, texts.contains("2\nLamb seekh kebab\n£19.00\n1\nService charge\n£2.50\n"));
        // Subtotal 19 + 2.5 = 21.50; tax 4.30 is 20% of that; tip 3.23 is 12.5% of 25.80 (3.225);
        // total 25.80 + 3.23 = 29.03.
        assertTrue(texts, texts.contains("Subtotal\n£21.50\nTax\n£4.30\nTip\n£3.23\nTotal\n£29.03\n"));
        // Only the row with a Description shows the service-charge button, and clicking it alerts
        // that text.
        assertEquals(View.GONE, items.getChildAt(0).findViewById(R.id.bills_service_charge).getVisibility());
        items.getChildAt(1).findViewById(R.id.bills_service_charge).performClick();
        assertEquals("A 12.5% discretionary charge", DineIn.alert());

        main.findViewById(R.id.table_tab_split).performClick();
        texts = TestUtil.texts(main.findViewById(R.id.fragment_container));
        // Split between 2 halves each figure: 21.50 / 2 = 10.75 and 4.30 / 2 = 2.15.
        assertTrue(texts, texts.contains("Split between 2") && texts.contains("Subtotal\n£10.75\nTax\n£2.15\n"));
        // The first X only hides the split panel; the second starts HomeActivity and finishes.
        main.findViewById(R.id.header_x).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.table_split_panel).getVisibility());
        assertFalse(main.isFinishing());
        main.findViewById(R.id.header_x).performClick();
        assertEquals(HomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void tableControllerTaxTipAndSplitRules() throws Exception {
        // Clears whatever an earlier test left in the singleton before getInstance is used.
        TableController.getInstance().closeOrder();
        TableController tc = TableController.getInstance();
        tc.setOrderDetails(new OrderDetails(new JSONObject("{SubTotal:10,TaxPercent:8.3,Tax:0.83,TotalBalance:10.84}")));
        tc.setPaymentMode(TableController.PaymentMode.PAY_ALL);
        tc.setCurrentSubTotal(10);
        // 0.84 is TotalBalance 10.84 minus SubTotal 10, not 8.3% of 10 (0.83); with TotalBalance
        // 10.8 the tax follows to 0.8.
        assertEquals(0.84f, tc.getTaxValue(), 0);
        tc.setOrderDetails(new OrderDetails(new JSONObject("{SubTotal:10,TaxPercent:8.3,Tax:0.83,TotalBalance:10.8}")));
        assertEquals(0.8f, tc.getTaxValue(), 0.001);

        tc.setOrderDetails(new OrderDetails(new JSONObject("{SubTotal:21.5,TaxPercent:20,Tax:4.3,TotalBalance:25.8,TipPercentage:0.125,"
                + "Items:[{Name:'A'},{Name:'B'}]}")));
        tc.setCurrentSubTotal(0);
        // With current subtotal 0, initValues(true) takes TotalBalance 25.8; tip is 0.125 × 25.8 =
        // 3.225, expected as 3.23.
        tc.initValues(true);
        assertEquals(25.8f, tc.getCurrentSubTotal(), 0.001);
        assertEquals(3.23f, tc.getCurrTip(), 0);
        tc.setPaymentMode(TableController.PaymentMode.PAY_SPLIT_EVENLY);
        tc.setSplitBy(3);
        tc.setCurrentSubTotal(21.5f / 3);
        // 21.5 / 3 ≈ 7.17; 20% tax is 1.43; 7.17 + 1.43 ≈ 8.60, a third of 25.8.
        tc.initValues(false);
        assertEquals(1.43f, tc.getTaxValue(), 0);
        assertEquals(8.60f, tc.getCurrentSubTotal(), 0.01);
        tc.setPaymentMode(TableController.PaymentMode.PAY_BY_ITEMS);
        // One of two items at 12.5 gives 20% tax of 2.5, and isAllSelected is false.
        tc.setSelectedItems(new ArrayList<>(tc.getOrderDetails().getItems().subList(0, 1)), 12.5f);
        assertEquals(2.5f, tc.getTaxValue(), 0);
        assertFalse(tc.isAllSelected());

        tc.setCurrentSubTotal(40);
        // 15% of 40 is 6, and recomputing at subtotal 80 gives 12.
        tc.setTipByBoxes(0.15f);
        assertEquals(6f, tc.getCurrTip(), 0);
        tc.setCurrentSubTotal(80);
        tc.setCurrentTipByPercentage();
        assertEquals(12f, tc.getCurrTip(), 0);
        // Total 85 = 80 + 5: after a direct tip of 5, recomputing by percentage leaves the tip at
        // 5, not 12.
        tc.setCurrentTip(5);
        tc.setCurrentTipByPercentage();
        assertEquals(85f, tc.getTotalWithTip(), 0);
        // closeOrder leaves the shared instance with no order details.
        tc.closeOrder();
        assertNull(TableController.getInstance().getOrderDetails());
    }
}
