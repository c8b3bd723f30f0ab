/*
 * Starts the splash screen while logged out and waits for the start-up requests and the business
 * list. It then checks that the application class is MCApp, that the sign-in fragment with its
 * register text is shown, and that the app-strings database is stamped with this build's version
 * code and holds 30 for RefreshAfterPayInterval. It also checks that the first business was parsed
 * with id 101 and its latitude, and that the logged-in flag stays false.
 */
package com.albelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.albelia.api.APIMethod;
import com.albelia.ui.SplashActivity;
import com.albelia.ui.fragments.login.SignInFragmentNew;
import com.albelia.utils.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AppStartTest {

    @Test
    public void loggedOutStartLoadsFromTheServerAndShowsSignIn() throws Exception {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TestUtil.waitUntil("the start-up loads", AppLauncher.startUpLoaded());

        assertTrue(RuntimeEnvironment.getApplication() instanceof MCApp);
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof SignInFragmentNew);
        assertTrue(TestUtil.texts(activity.getWindow().getDecorView()).contains("New here? Register"));
        assertEquals(BuildConfig.VERSION_CODE, Pref.getPrefInt("version_code_app_strings_db_init"));
        assertEquals("30", DatabaseHelper.getInstance(activity).getAppStringRepo()
                .getDataByAppStringKey("RefreshAfterPayInterval"));
        assertEquals(101, APIMethod.mBusinessList.get(0).getId());
        assertEquals(51.5287, APIMethod.mBusinessList.get(0).getLat(), 1e-4);
        assertFalse(Pref.getPrefBoolean(Pref.IS_LOOGED_IN));
    }
}
