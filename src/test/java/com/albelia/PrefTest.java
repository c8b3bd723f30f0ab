package com.albelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.albelia.data.Business;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Checks Pref's storage and helpers. Values written through Pref never show their key names or
 * plain values in the raw com.MyCheckUSA preferences, yet they read back unchanged. setCheckInBiz
 * stores the business, table code, order id and both check-in flags, and setCheckoutBiz clears the
 * business, resets the order id to 0 and closes the table. The cached PIN is returned only while
 * it is younger than 15 minutes and no PIN entry is required.
 */
@RunWith(AppTestRunner.class)
public class PrefTest {

    @Test
    public void valuesAreStoredEncryptedAndReadBack() {
        Pref.setPrefString(Pref.EMAIL, "jane@example.com");
        Pref.setPrefInt(Pref.ORDER_ID, 9100);
        Pref.setPrefBoolean(Pref.IS_TABLE_OPEN, true);
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("com.MyCheckUSA", 0).getAll().toString();
        // The raw map contains neither the email, nor the key name order_id, nor 9100, so both
        // keys and values are stored in encoded form.
        assertFalse(stored, stored.contains("jane@") || stored.contains("order_id") || stored.contains("9100"));
        assertEquals("jane@example.com", Pref.getPrefString(Pref.EMAIL));
        assertEquals(9100, Pref.getPrefInt(Pref.ORDER_ID));
        assertTrue(Pref.getPrefBoolean(Pref.IS_TABLE_OPEN));
    }

    @Test
    public void checkInAndCheckout() throws Exception {
        Business biz = new Business(new JSONObject("{\"ID\":101,\"Name\":\"Drarora Exmouth Market\"}"));
        Pref.setCheckInBiz(biz, biz.getName(), 101, true, "48210", 9100);
        assertEquals("Drarora Exmouth Market", Pref.getCheckedInBusiness().getName());
        assertEquals("48210", Pref.getPrefString(Pref.TABLE_CODE));
        assertEquals(9100, Pref.getPrefInt(Pref.ORDER_ID));
        assertTrue(Pref.getPrefBoolean(Pref.IS_TABLE_OPEN) && Pref.getPrefBoolean(Pref.CHCKED_IN_BIZ_QUICK));
        Pref.setCheckoutBiz();
        assertNull(Pref.getCheckedInBusiness());
        assertEquals(0, Pref.getPrefInt(Pref.ORDER_ID));
        assertFalse(Pref.getPrefBoolean(Pref.IS_TABLE_OPEN));
    }

    @Test
    public void cachedPinIsValidFor15Minutes() {
        Pref.cachedPin("1234");
        assertEquals("1234", Pref.getCachedPin());
        Pref.setPrefLong(Pref.PIN_SET_TIME, System.currentTimeMillis() - 14 * 60000);
        assertEquals("1234", Pref.getCachedPin());
        // 14 minutes ago still counts as valid and exactly 15 minutes ago does not, so a PIN that
        // has reached the 15-minute mark is dropped.
        Pref.setPrefLong(Pref.PIN_SET_TIME, System.currentTimeMillis() - 15 * 60000);
        assertNull(Pref.getCachedPin());
        Pref.cachedPin("1234");
        // Even a freshly cached PIN is hidden while SHOULD_INSERT_CODE_PIN is true.
        Pref.setPrefBoolean(Pref.SHOULD_INSERT_CODE_PIN, true);
        assertNull(Pref.getCachedPin());
        Pref.cachedPin("1234");
        Pref.clearCachedPin();
        assertNull(Pref.getCachedPin());
    }
}
