package com.albelia;

import static com.albelia.ui.fragments.dinein.DineIn.pos;
import static org.junit.Assert.*;

import com.albelia.api.APIMethod;
import com.albelia.api.methods.table.GetClientCode;
import com.albelia.data.AppStrings;
import com.albelia.utils.database.DatabaseHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

/**
 * Exercises MCApp's background loaders against the stub server: app strings and page content,
 * retries after failures, the login check, home-screen polling, reward status, order-ahead and the
 * VIP popup. setUp waits for the start-up loads and for the login flag to be written. It then
 * shortens the static MCApp.INTERVAL_JUMPING to 1 (tearDown puts back 5), counts widget listener
 * calls in changed, sets RefreshAfterPayInterval to 2 on the server, reloads the strings and signs
 * in. serverPut edits the stub's live seed, asked counts requests per path, and visit opens and
 * closes a table through the POS endpoints to change the server's data.
 */
@RunWith(AppTestRunner.class)
public class MCAppTest {
    private final MCApp app = (MCApp) RuntimeEnvironment.getApplication();
    /**
     * A one-element array so that the widget listener lambda can increment it.
     */
    private final int[] changed = new int[1];

    @Before
    public void setUp() throws Exception {
        // Also waits for IS_LOOGED_IN to be written, so the app's own login check is done before
        // the test signs in.
        TestUtil.waitUntil("the start-up loads",
                () -> AppLauncher.startUpLoaded().call() && Pref.getPrefString(Pref.IS_LOOGED_IN) != null);
        MCApp.INTERVAL_JUMPING = 1;
        app.setWidgetListener(() -> changed[0]++);
        // Changes the server's value and reloads with true, so the local copy becomes 2 before any
        // test runs.
        serverPut("appStrings", "RefreshAfterPayInterval", "2");
        app.loadAppStrings(true);
        TestUtil.signIn("jane@example.com", "1234");
    }

    @After
    public void tearDown() {
        MCApp.INTERVAL_JUMPING = 5;
    }

    @Test
    public void appStringsSeededOncePerVersionThenReplacedFromServer() throws Exception {
        serverPut("appStrings", "NoPlaces", "Nothing near");
        // Passes null for BdayText. The next load then still leaves the locally written "old" in
        // place.
        serverPut("appStrings", "BdayText", null);
        serverPut("pageContent", "Menu", "http://menu/2");
        setString("BdayText", "old");
        // NoPlaces takes the server's new value, while BdayText keeps the value set locally above.
        app.loadAppStrings(true);
        assertEquals("Nothing near", string("NoPlaces"));
        assertEquals("old", string("BdayText"));
        // Setting the stored version code one below the build's makes the next load seed the
        // strings again, and the seed's text replaces "old".
        Pref.setPrefInt(Pref.VERSION_CODE_APP_STRINGS_DB_INIT, BuildConfig.VERSION_CODE - 1);
        app.loadAppStrings(true);
        assertEquals("Tell us your birthday and get a dessert on us.", string("BdayText"));
        app.loadPageContent();
        assertEquals("http://menu/2", DatabaseHelper.getInstance(app).getPageContentRepo().getDataByPageContentKey("Menu"));
    }

    @Test
    public void cachedAppStringsAreFollowedByAForcedCall() throws Exception {
        int port = TestDevice.server.getPort();
        // Frees the stub's port so that a raw socket can answer the next request. It accepts one
        // connection, reads the request headers up to the blank line, and only then brings back a
        // real stub server with NoPlaces set.
        TestDevice.server.stop();
        ServerSocket failing = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = failing.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                while (!in.readLine().isEmpty()) {
                    continue;
                }
                failing.close();
                TestDevice.server = StubServer.start(port);
                serverPut("appStrings", "NoPlaces", "Nothing near");
                // Sends a chunked reply that stops partway through the JSON, with no final chunk,
                // so the first load gets a broken body.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n9\r\n{\"ErrorCo".getBytes());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        app.loadAppStrings(true);
        assertEquals("Nothing near", string("NoPlaces"));
        // Exactly one /GetAppStrings reaches the restored server, and it carries the new value.
        // The broken reply was therefore followed by a single forced call.
        assertEquals(1, asked("/GetAppStrings"));

        TestDevice.server.stop(); // the forced call fails as well: the cached strings stay
        app.loadAppStrings(true);
        assertEquals("Nothing near", string("NoPlaces"));
    }

    @Test
    public void failedLoadsAreAskedAgainOnlyAfterTheWait() throws Exception {
        // Clears the doc_cache preferences so that no stored reply can stand in for the failed
        // loads.
        app.getSharedPreferences("doc_cache", 0).edit().clear().commit();
        int port = TestDevice.server.getPort();
        TestDevice.server.stop();
        ServerSocket failing = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        // Records the first line of every request and closes the connection without replying, so
        // each load fails. Closing the socket ends the loop through the IOException.
        Thread accepting = new Thread(() -> {
            try {
                while (true) {
                    try (Socket s = failing.accept()) {
                        requests.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    }
                }
            } catch (IOException closed) {
                // the test has put the server back
            }
        });
        accepting.start();
        // The two loaders run on their own threads so that both fail during the same two-second
        // window.
        Thread strings = new Thread(() -> app.loadAppStrings(true));
        Thread pages = new Thread(app::loadPageContent);
        strings.start();
        pages.start();
        Thread.sleep(2000);
        failing.close();
        accepting.join(); // the port is free only once the blocked accept has returned
        TestDevice.server = StubServer.start(port);
        strings.join();
        pages.join();
        // Two request lines in all over two seconds. The test expects one each from the strings
        // and the page content loader, and no retries until the server is back.
        assertEquals(2, requests.size());
    }

    @Test
    public void loggedInCheckAndBusinessList() throws Exception {
        // Clears the flag and the first name so that the async check has to restore both from the
        // server.
        Pref.setPrefBoolean(Pref.IS_LOOGED_IN, false);
        Pref.setPrefString(Pref.FIRST_NAME, "");
        app.checkLoggedInAsync();
        waitFor(Pref.FIRST_NAME, "Jane");
        assertTrue(Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
        // With a different session cookie, the check sets the flag to false. waitFor reads the
        // flag with getPrefString, so it waits for the text "false".
        Pref.setPrefString(Pref.COOKIES, "SESSION=t3-out");
        app.checkLoggedInAsync();
        waitFor(Pref.IS_LOOGED_IN, "false");
        app.loadBusinesses();
        assertEquals(3, APIMethod.mBusinessList.size());
    }

    @Test
    public void homeScreenDataStoredAndPolledUntilChanged() throws Exception {
        // The first call returns false and stores the reply's reward step, enlightenment step and
        // benefit count in prefs. The second returns true, and by then the widget listener has run
        // once.
        assertFalse(CallApiMehods.makeCallApi(app));
        assertEquals(1, new JSONObject(Pref.getPrefString(Pref.REWARDS)).getInt("next_step"));
        assertEquals(14, new JSONObject(Pref.getPrefString(Pref.ENLISHTENMENT)).getInt("next_step"));
        assertEquals(2, Pref.getPrefInt(Pref.TOTAL_BENEFITS));
        assertTrue(CallApiMehods.makeCallApi(app));
        assertEquals(1, changed[0]);
        int before = asked("/GetHomeScreenDataDrarora");
        CallApiMehods.loadFromAPIIndividualApp(app, true);
        // Passing true makes this load ask for the home data three times.
        assertEquals(before + 3, asked("/GetHomeScreenDataDrarora"));
        setString("RefreshAfterPayInterval", "30");
        CallApiMehods.callAllMethod(app, true);
        // With RefreshAfterPayInterval at 30, polling from callAllMethod makes two more requests,
        // so the count is before + 5.
        TestUtil.waitUntil("polling", () -> asked("/GetHomeScreenDataDrarora") == before + 5);
        visit();
        // After the visit, polling picks up the benefit count of 3 and stops. No requests arrive
        // during the next 2.5 seconds, and the widget listener has now run twice in all.
        waitFor(Pref.TOTAL_BENEFITS, "3");
        int stopped = asked("/GetHomeScreenDataDrarora");
        Thread.sleep(2500);
        assertEquals(stopped, asked("/GetHomeScreenDataDrarora"));
        assertEquals(5, new JSONObject(Pref.getPrefString(Pref.REWARDS)).getInt("next_step"));
        assertEquals(2, changed[0]);
    }

    @Test
    public void rewardStatusAndOrderAheadWithAndWithoutPolling() throws Exception {
        app.loadRewardStatus(false);
        assertEquals(4, Pref.getPrefInt(Pref.NIKOOVIM_COUNT));
        assertEquals(1, Pref.getPrefInt(Pref.NIKOOVIM_UNTIL_NEXT));
        // A non-polling load stores a count of 4 with 1 left until the next stamp, plus three
        // status entries. The order-ahead check finds no benefit.
        assertEquals(3, app.getRewardsStatus().size());
        app.loadOrderAheadAsync(false);
        assertFalse(Pref.getPrefBoolean(Pref.HAS_BENEFIT));
        int before = asked("/GetRewardStatus") + asked("/IsBenefitMatchConditionsQuick");
        app.loadRewardStatus(true);
        app.loadOrderAheadAsync(true);
        // With the server data unchanged, the two polling loads make four requests between the two
        // paths. After a visit they make two more.
        assertEquals(before + 4, asked("/GetRewardStatus") + asked("/IsBenefitMatchConditionsQuick"));
        visit();
        app.loadRewardStatus(true);
        app.loadOrderAheadAsync(true);
        assertEquals(before + 6, asked("/GetRewardStatus") + asked("/IsBenefitMatchConditionsQuick"));
        assertEquals(5, Pref.getPrefInt(Pref.NIKOOVIM_COUNT));
        // The visit moves the count from 4 to 5, and the previous value is kept in
        // NIKOOVIM_COUNT_OLD.
        assertEquals(4, Pref.getPrefInt(Pref.NIKOOVIM_COUNT_OLD));
        assertTrue(Pref.getPrefBoolean(Pref.HAS_BENEFIT));
    }

    @Test
    public void nikoovimVipPopupOnceAfterPayment() throws Exception {
        app.loadNikoovimAsync(false);
        // Shown as count/quantity, so 4 of 5 before any visit.
        assertEquals("4/5", Pref.getPrefInt(Pref.NIKOOVIM_COUNT) + "/" + Pref.getPrefInt(Pref.NIKOOVIM_QUANTITY));
        assertFalse(Pref.getPrefBoolean(Pref.IS_USER_VIP));
        for (int i = 0; i < 6; i++) {
            visit();
        }
        Pref.setPrefBoolean(Pref.IS_LOAD_NIKOOVIM_AFTER_PAYMENT, true);
        int before = asked("/GetBenfitNikovim");
        // After six visits and with the after-payment flag set, one request makes the count read
        // 0, sets both the popup and VIP flags, and clears the after-payment flag.
        app.loadNikoovimAsync(true);
        assertEquals(before + 1, asked("/GetBenfitNikovim"));
        assertEquals(0, Pref.getPrefInt(Pref.NIKOOVIM_COUNT));
        assertTrue(Pref.getPrefBoolean(Pref.SHOULD_SHOW_VIP_POPUP) && Pref.getPrefBoolean(Pref.IS_USER_VIP));
        assertFalse(Pref.getPrefBoolean(Pref.IS_LOAD_NIKOOVIM_AFTER_PAYMENT));
        Pref.setPrefBoolean(Pref.SHOULD_SHOW_VIP_POPUP, false);
        Pref.setPrefBoolean(Pref.IS_LOAD_NIKOOVIM_AFTER_PAYMENT, true);
        // With the popup dismissed, a load with false does not raise it again, even though the
        // after-payment flag is set.
        app.loadNikoovimAsync(false);
        assertFalse(Pref.getPrefBoolean(Pref.SHOULD_SHOW_VIP_POPUP));
    }

    private String string(String key) {
        return DatabaseHelper.getInstance(app).getAppStringRepo().getDataByAppStringKey(key);
    }

    /**
     * Writes straight to the local app-strings table and skips the server.
     */
    private void setString(String key, String value) throws Exception {
        DatabaseHelper.getInstance(app).getAppStringRepo().insertOrReplace(new AppStrings(new JSONObject().put(key, value)));
    }

    /**
     * Reaches the stub's private mSeed field and its getJSONObject and put methods through
     * reflection, so the test needs no compile-time link to the seed's class. AppTestRunner loads
     * package stubserver outside the sandbox. The edit changes the live seed, so later replies use
     * the new value.
     */
    private static void serverPut(String section, String key, Object value) throws Exception {
        Field seed = StubServer.class.getDeclaredField("mSeed");
        seed.setAccessible(true);
        Object json = seed.get(TestDevice.server);
        json = json.getClass().getMethod("getJSONObject", String.class).invoke(json, section);
        json.getClass().getMethod("put", String.class, Object.class).invoke(json, key, value);
    }

    private static int asked(String path) {
        // Locks the request list while counting, because Collections.frequency iterates over it.
        synchronized (TestDevice.server.requests) {
            return Collections.frequency(TestDevice.server.requests, path);
        }
    }

    private static void waitFor(String key, String value) throws Exception {
        TestUtil.waitUntil(key, () -> value.equals(Pref.getPrefString(key)));
    }

    /**
     * Gets a client code for business 101 with PIN 1234, opens a table with that code, and closes
     * it using the OrderID that the open returned.
     */
    private void visit() throws Exception {
        GetClientCode code = new GetClientCode(app, 101, "1234", "");
        code.call();
        pos("/pos/closeTable", "OrderId", "" + pos("/pos/openTable", "Code", code.getReturnString()).getInt("OrderID"));
    }
}
