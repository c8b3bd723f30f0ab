/*
 * The single test signs in, puts the simulated GPS fix at one named point, opens the locations
 * screen from home and waits for the list loaded from the test server. It then filters the list by
 * a search, opens one business's details, and checks the booking and navigation Intents. Finally
 * it moves the device and reopens the list to check that the nearest entry changes. Each screen is
 * built with Robolectric from the Intent the previous activity started, so the steps only work in
 * this order.
 */
package com.albelia.ui.fragments.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.Drarora.ui.fragments.DraroraBusinessDetailsFragment;
import com.albelia.AppTestRunner;
import com.albelia.R;
import com.albelia.TestDevice;
import com.albelia.TestUtil;
import com.albelia.ui.HomeActivity;
import com.albelia.ui.MainActivity;
import com.albelia.ui.dialogs.WebViewDialog;
import com.albelia.ui.fragments.dinein.DineIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.time.Duration;

@RunWith(AppTestRunner.class)
public class LocationsTest {

    @Test
    public void listsNearbyBusinessesSearchesAndOpensDetails() throws Exception {
        TestUtil.signIn("jane@example.com", "1234");
        DineIn.placeAt(DineIn.SOHO);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.home_locations).performClick();
        // getNextStartedActivity takes the Intent the click queued, so MainActivity is set up with
        // the same extras a real launch would carry.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.list);
        // The adapter is only set once the server replies, so the wait checks both that it exists
        // and that the nearest entry already comes first.
        TestUtil.waitUntil("the list near Soho", () -> list.getAdapter() != null && TestUtil.texts(list).startsWith("Drarora Soho"));
        String texts = TestUtil.texts(list);
        assertTrue(texts, texts.startsWith("Drarora Soho\n40 Dean Street\n0 m\nDrarora Exmouth Market\n12 Exmouth Market\n"));
        assertTrue(texts.contains("Drarora Brighton"));
        // Image downloads go to the same test server, so its request log shows that list images
        // were fetched.
        TestUtil.waitUntil("the images", () -> TestDevice.server.requests.contains("/images/list_102.png"));

        main.findViewById(R.id.header_action_img).performClick();
        ((EditText) main.findViewById(R.id.search_edit)).setText("exmouth");
        // The count is asserted straight after setText, so the filter must narrow the adapter at
        // once; the wait that follows covers the rows being redrawn.
        assertEquals(1, list.getAdapter().getCount());
        TestUtil.waitUntil("the search", () -> !TestUtil.texts(list).contains("Soho"));

        // Position 0 is the only row left after the filter.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestUtil.waitUntil("the details", () -> main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof DraroraBusinessDetailsFragment);
        View details = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        texts = TestUtil.texts(details);
        assertTrue(texts, texts.contains("12 Exmouth Market") && texts.contains("12:00 - 23:00") && texts.contains("Bombay street food"));

        details.findViewById(R.id.book_a_table_btn).performClick();
        Intent book = shadowOf(main).getNextStartedActivity();
        WebViewDialog dialog = Robolectric.buildActivity(WebViewDialog.class, book).setup().get();
        // The booking button starts a separate WebViewDialog activity, whose WebView must have
        // loaded the business's booking page.
        assertEquals("https://www.drarora.example/exmouth", shadowOf((WebView) dialog.findViewById(R.id.webview)).getLastLoadedUrl());

        details.findViewById(R.id.navigate).performClick();
        // The address goes into the geo query with its spaces percent-encoded.
        assertEquals(Uri.parse("geo:0,0?q=12%20Exmouth%20Market"), shadowOf(main).getNextStartedActivity().getData());

        // Runs every main-looper task due within the next minute before the device is moved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // These coordinates are the point where the test expects the Brighton entry to be nearest,
        // at 0 m.
        DineIn.placeAt(new double[] {50.8265, -0.1390});
        home.findViewById(R.id.home_locations).performClick();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView moved = (ListView) again.findViewById(R.id.list);
        // A new MainActivity from the same home screen must read the new fix and list Brighton
        // first.
        TestUtil.waitUntil("the list near Brighton", () -> moved.getAdapter() != null && TestUtil.texts(moved).startsWith("Drarora Brighton\n5 North Road\n0 m\n"));
    }
}
