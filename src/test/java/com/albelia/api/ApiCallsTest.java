package com.albelia.api;

import static com.albelia.ui.fragments.dinein.DineIn.pos;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.Drarora.api.*;
import com.Drarora.api.data.Partner;
import com.albelia.*;
import com.albelia.api.methods.biz.GetBusinessList;
import com.albelia.api.methods.login.Register;
import com.albelia.api.methods.reward.*;
import com.albelia.api.methods.table.*;
import com.albelia.api.methods.user.*;
import com.albelia.api.utils.CustomAsyncTask;
import com.albelia.data.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

/**
 * Calls each API method synchronously against the stub server after the start-up loads and a
 * sign-in. It checks error codes, return strings and parsed results, and runs result objects
 * through parcel to check that they survive a Parcel round trip. The call helper and the anonymous
 * subclasses whose initializer blocks call call() return the method itself, so its getters can be
 * read straight away. details, rewards and methods read the server's current state again after
 * each change. Table and order tests drive the stub's POS endpoints through DineIn.pos.
 */
@RunWith(AppTestRunner.class)
public class ApiCallsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void waitForStartUp() throws Exception {
        // Waits until the login flag is written and two start-up paths are in, so the sign-in that
        // follows does not overlap the app's own start-up calls.
        TestUtil.waitUntil("the start-up loads", () -> Pref.getPrefString(Pref.IS_LOOGED_IN) != null
                && TestDevice.server.requests.containsAll(Arrays.asList("/GetPageContent", "/GetHomeScreenDataDrarora")));
        TestUtil.signIn("jane@example.com", "1234");
    }

    @Test
    public void userCalls() {
        Register register = new Register(app, "Ann", "Lee", "ann@example.com", "4321", "1990-1-2", "");
        register.call();
        assertEquals("Welcome to Drarora, Ann", register.getReturnString());
        // Details now show the registered address, so registering leaves the new user signed in.
        assertEquals("ann@example.com", details().getUsername());
        // The wrong PIN gives error 20 and the right one gives 0. Signing in again stores the user
        // id and sets the logged-in flag.
        assertEquals(20, TestUtil.signIn("jane@example.com", "9999").getErrorCode());
        assertEquals(0, TestUtil.signIn("jane@example.com", "1234").getErrorCode());
        assertEquals("1001", Pref.getPrefString(Pref.MYCHECK_USER_ID));
        assertTrue(Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
        UserDetails ud = parcel(details(), UserDetails.CREATOR);
        assertEquals("Jane", ud.getFirstName());
        ud.setString("FName", "Janet");
        // Passing "0000" in this argument gets error 26 "Wrong PIN". The next call, with no PIN
        // change, saves the edited first name.
        SetUserDetails set = new SetUserDetails(app, ud, "", "5678", "0000", null);
        set.call();
        assertEquals(26, set.getErrorCode());
        assertEquals("Wrong PIN", set.getReturnString());
        new SetUserDetails(app, ud, "", "", null, null).call();
        assertEquals("Janet", details().getFirstName());
    }

    @Test
    public void rewardCalls() {
        // The {{ call(); }} initializer runs the call inside the anonymous subclass's constructor,
        // so the getter sees the result.
        assertEquals(3, new GetAllRewardsList(app) {{ call(); }}.getRewardsList().size());
        assertEquals(2, new GetTotalBenfit(app) {{ call(); }}.getCount());
        Reward lassi = parcel(rewards().get(0), Reward.CREATOR);
        assertEquals("Free lassi", lassi.getTitle());
        assertEquals(APIMethod.REWARD_URL + "reward_3.png", lassi.getImage());
        // Registering a benefit fails with 41 until a client code has been taken. After that it
        // marks the reward redeemed. Cancelling it once gives 0, and cancelling it again gives 44.
        assertEquals(41, call(new RegisterBenefit(app, "3", "101")).getErrorCode());
        call(new GetClientCode(app, 101, "1234", null));
        assertEquals(0, call(new RegisterBenefit(app, "3", "101")).getErrorCode());
        assertTrue(rewards().get(0).isRedeemed());
        assertEquals(0, call(new CancelBenefit(app, "3", "101")).getErrorCode());
        assertFalse(rewards().get(0).isRedeemed());
        assertEquals(44, call(new CancelBenefit(app, "3", "101")).getErrorCode());
        assertEquals("Birthday dessert", new GetBenefitStats(app) {{ call(); }}.getResult().get(0).getName());
    }

    @Test
    public void couponAndBalanceCalls() {
        assertEquals("Welcome coupon", new GetCouponStats(app) {{ call(); }}.getResult().get(0).getName());
        assertEquals("\u00a310.00 was added to your balance", call(new AddCoupon(app, "spring10")).getReturnString());
        // The same code in upper case gets 51. The balance is then 15, the earlier 5.0 credit plus
        // the 10 added.
        assertEquals(51, call(new AddCoupon(app, "SPRING10")).getErrorCode());
        assertEquals(15f, new GetUserBalance(app) {{ call(); }}.getResult().getCurrentBalance(), 0.001);
        assertEquals(2, new GetCouponStats(app) {{ call(); }}.getResult().size());
    }

    @Test
    public void paymentCalls() {
        GetAddCreditCardToken token = new GetAddCreditCardToken(app);
        token.call();
        Map<String, String> card = new HashMap<String, String>() {{ put("cardNumber", "5555555555554444"); put("expiry", "12/39"); }};
        // Every token field from GetAddCreditCardToken is passed on to AddCreditCard, so the token
        // call must come first.
        AddCreditCard add = new AddCreditCard(app, token.getToken(), "Drarora", card, token.getCallback(),
                token.getProcessorId(), token.getVendorId(), token.getTransactionId(), token.getClientRef());
        add.call();
        assertTrue(add.getErrorMsg(), add.isSuccess());
        PaymentMethod added = parcel(methods().get(1), PaymentMethod.CREATOR);
        // The identifier is the card number's last four digits, 4444. The new card starts out not
        // preferred, and UpdatePaymentMethod makes it preferred.
        assertEquals("4444", added.getIdentifier());
        assertFalse(added.isPreffered());
        assertEquals(0, call(new UpdatePaymentMethod(app, "CreditCard", added.getId())).getErrorCode());
        assertTrue(methods().get(1).isPreffered());
        assertEquals(0, call(new RemovePaymentMethod(app, 1, false)).getErrorCode());
        assertEquals(added.getId(), methods().get(0).getId());
        // After the removal call, the added card is at index 0 and is the only method left.
        assertEquals(1, methods().size());
    }

    @Test
    public void clientCodeErrors() {
        GetClientCode code = call(new GetClientCode(app, 101, "1234", ""));
        assertEquals("48210", code.getReturnString());
        assertEquals("Show this code to your waiter", code.getShowText());
        // Taking a client code stores the PIN used in LOGIN_PASSWORD.
        assertEquals("1234", Pref.getPrefString(Pref.LOGIN_PASSWORD));
        assertEquals(26, call(new GetClientCode(app, 101, "1111", "")).getErrorCode());
        TestUtil.signIn("nocard@example.com", "2222");
        assertEquals(30, call(new GetClientCode(app, 101, "2222", "")).getErrorCode());
        TestUtil.signIn("locked@example.com", "1111");
        // Error codes by case: 26 for a wrong PIN, 30 for the user signed in second, and 1000 for
        // the user signed in last.
        assertEquals(1000, call(new GetClientCode(app, 101, "1111", "")).getErrorCode());
    }

    @Test
    public void orderCalls() throws Exception {
        String code = call(new GetClientCode(app, 101, "1234", "")).getReturnString();
        GetOrderDetails byCode = new GetOrderDetails(app, 0, 0L);
        byCode.addCode(code);
        // Looking up an order by code gives 40 until the stub's POS opens a table with that code.
        assertEquals(40, call(byCode).getErrorCode());
        pos("/pos/openTable", "Code", code, "Items", "[{\"Name\":\"Vada pav\",\"Price\":5.0,\"Quantity\":2}]");
        OrderDetails order = call(byCode).getResult();
        assertEquals(9100, order.getId());
        // Two items at 5.0 each give a total balance of 12 here. The order id is also stored in
        // Pref and in TableController.
        assertEquals(12f, order.getTotalBalance(), 0.001);
        assertEquals("Vada pav", parcel(order.getItems().get(0), OrderItem.CREATOR).getName());
        assertEquals(9100, Pref.getPrefInt(Pref.ORDER_ID));
        assertEquals(order, TableController.getInstance().getOrderDetails());
        pos("/pos/closeTable", "OrderId", "9100");
        // After the close, the order reads status 2. It is the first of three entries in the order
        // history.
        assertEquals(2, new GetOrderDetails(app, 9100, 0L) {{ call(); }}.getResult().getStatus());
        List<HistoryOrder> list = new GetOrderList(app) {{ call(); }}.getResult();
        assertEquals(9100, parcel(list.get(0), HistoryOrder.CREATOR).getOrderId());
        assertEquals(3, list.size());
        OrderDetails past = new GetPreviousOrderDetails(app, 9001) {{ call(); }}.getResult();
        assertEquals(2, past.getItems().size());
        // Loading a previous order also replaces the order held by TableController.
        assertEquals(past, TableController.getInstance().getOrderDetails());
    }

    @Test
    public void placesPartnersGiftCardsAndHomeScreen() throws Exception {
        List<Business> near = new GetBusinessList(app, 51.52864f, -0.1015987f, 160, false) {{ call(); }}.getResult();
        assertEquals(3, near.size());
        assertEquals("Drarora Soho", parcel(near.get(1), Business.CREATOR).getName());
        final Partner[] partner = new Partner[1];
        // Runs the call through CustomAsyncTask. waitUntil idles the main looper, which lets the
        // callback set the result.
        new CustomAsyncTask(new GetPartners(app), result -> partner[0] = ((GetPartners) result).getResult()).execute();
        TestUtil.waitUntil("partners", () -> partner[0] != null);
        assertEquals("Powered by Albelia", parcel(partner[0], Partner.CREATOR).getPoweredText());
        assertEquals(60, parcel(new GetGiftCard(app) {{ call(); }}.getResult().get(1), GiftCard.CREATOR).getCardSum());
        GetHomeScreenDataDrarora home = call(new GetHomeScreenDataDrarora(app));
        assertEquals(1, home.getRewards().getNextStep());
        assertEquals(14, home.getEnlightenment().getNextStep());
        assertEquals(2, home.getTotalBenefits());
    }

    @Test
    public void sessionCookieAndWebViewCookies() {
        // Rebuilds the first session cookie as name=value so that it can be written back into the
        // COOKIES pref.
        String jane = APIMethod.getCookies().get(0).getName() + "=" + APIMethod.getCookies().get(0).getValue();
        assertTrue(jane.startsWith("SESSION="));
        TestUtil.signIn("nocard@example.com", "2222");
        assertEquals("Nora", details().getFirstName());
        Pref.setPrefString(Pref.COOKIES, jane);
        // Writing the old cookie back into the pref makes the next call run as the first user
        // again.
        assertEquals("Jane", details().getFirstName());
    }

    @Test
    public void errorReplyCacheAndNoNetwork() {
        // These first calls store replies that the offline calls below can fall back on.
        call(new GetPartners(app));
        call(new GetHomeScreenDataDrarora(app));
        Pref.setPrefString(Pref.COOKIES, "SESSION=t3-off");
        GetUserDetails signedOut = call(new GetUserDetails(app));
        assertEquals(2, signedOut.getErrorCode());
        assertEquals("Please sign in", signedOut.getReturnString());
        TestDevice.server.stop();
        GetPartners cached = call(new GetPartners(app));
        // With the server stopped, GetPartners still gets error 0, from its cached reply. A forced
        // update fails, and so does the home data call.
        assertTrue(cached.getErrorCode() == 0 && cached.isCachedResponse());
        assertEquals("Powered by Albelia", cached.getResult().getPoweredText());
        GetPartners forced = new GetPartners(app);
        forced.forceUpdate(true);
        assertNotEquals(0, call(forced).getErrorCode());
        assertNotEquals(0, call(new GetHomeScreenDataDrarora(app)).getErrorCode());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(APIMethod.showNetworkNotAvailError(activity));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Once the active network is null, the check returns true and shows a dialog with the
        // no_network text. Calls then return that same text.
        assertTrue(APIMethod.showNetworkNotAvailError(activity));
        String noNetwork = app.getString(R.string.no_network);
        assertEquals(noNetwork, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(noNetwork, call(new GetUserDetails(app)).getReturnString());
    }

    private UserDetails details() {
        return new GetUserDetails(app) {{ call(); }}.getResult();
    }

    private ArrayList<Reward> rewards() {
        return new GetRewardList(app, "101") {{ call(); }}.getResult();
    }

    private ArrayList<PaymentMethod> methods() {
        return new GetPaymentMethods(app, 0, false, 0) {{ call(); }}.getResult();
    }

    private static <T extends APIMethod> T call(T method) {
        method.call();
        return method;
    }

    /**
     * Writes the object, rewinds to position 0 and lets the creator read it back. Without the
     * rewind, the read would start at the end of the written data.
     */
    private static <T extends Parcelable> T parcel(T object, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        object.writeToParcel(p, 0);
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }
}
