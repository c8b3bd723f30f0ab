/*
 * Application class that sets up crash reporting, analytics, location, Pref, the API document
 * cache, the Facebook SDK, push notifications, the locale and the Kount data collector when the
 * process starts. It then starts background threads that load app strings, businesses, login
 * status and page content. The app strings thread seeds defaults from assets, fetches fresh
 * strings, stores them in the database and then starts CallApiMehods. The other public load
 * methods block while they poll the server, write results to Pref and notify the widget and
 * benefit listeners registered here. A key-object map lets callers pass objects through the shared
 * instance.
 */
package com.albelia;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.kount.api.DataCollector;
import com.albelia.api.APIMethod;
import com.albelia.api.methods.app.GetAppStrings;
import com.albelia.api.methods.app.GetPageContent;
import com.albelia.api.methods.biz.GetBusinessList;
import com.albelia.api.methods.reward.GetBenfitNikovim;
import com.albelia.api.methods.reward.GetRewardStatus;
import com.albelia.api.methods.reward.IsBenefitMatchConditionsQuick;
import com.albelia.api.methods.user.GetUserDetails;
import com.albelia.data.AppStrings;
import com.albelia.data.PageContent;
import com.albelia.data.RewardStatus;
import com.albelia.data.UserDetails;
import com.albelia.stats.Analytics;
import com.albelia.ui.fragments.HomeFragment;
import com.albelia.ui.gw.GoogleManager;
import com.albelia.utils.FileUtils;
import com.albelia.utils.GPSUtil;
import com.albelia.utils.database.DatabaseHelper;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.notifications.DefaultNotificationFactory;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class MCApp extends Application {

    /**
     * Asset files copied into the database once per new version code by initDefaultAppStringValues
     * and initDefaultPageContentValues, so the app has strings and content before the server
     * answers.
     */
    private static final String APP_STRING_FILE_NAME = "app_strings.json";
    private static final String PAGE_CONTENT_FILE_NAME = "page_content.json";
    public static String  BLOCK_HEAD_BENEFIT_ID = "blockHeadsBenefit";
    /**
     * Both the step added to every polling counter and the sleep between polls in seconds; with 5,
     * RefreshAfterPayInterval 30 allows six attempts.
     */
    public static int INTERVAL_JUMPING = 5;
    public static final String OBJ_CUSTOM_FRAGMENT = "customFragment";

    private GoogleManager mGoogleManager;

    /**
     * Null until loadRewardStatus gets a successful answer; each later success replaces it with
     * the list from that answer.
     */
    private ArrayList<RewardStatus> mRewardsStatus;

    private HomeFragment.BenefitUpdating benefitListener;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();
        Fabric.with(this, new Crashlytics());

        new Analytics(getApplicationContext());

        GPSUtil.findMyLocation(getApplicationContext());

        Pref.init(this); /* init Pref before using getPrefBoolean() */

        APIMethod.initDocCache(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        initUrbanAirship();

        // Created here, so getObject and setObject throw NullPointerException if called before
        // onCreate.
        mObjects = new HashMap<>();

        /*********************************************************************************************/
        /** Analytics ********************************************************************************/
        /*********************************************************************************************/
        /* SharedPref first time use */
        if (!Pref.getPrefBoolean("handled_first_time")) {
            // The flag is written before onFirstTime, so the first-launch branch runs only while
            // the flag is unset.
            Pref.setPrefBoolean("handled_first_time", true);
            Analytics.sendOpenApp("true");
            onFirstTime();
        } else {
            Analytics.sendOpenApp("false");
        }

        /*********************************************************************************************/
        /** Loading ********************************************************************************/
        /*********************************************************************************************/
        loadAppStringsAsync();
        // Together with loadAppStringsAsync above, each of these starts its own thread, so the
        // four loads run concurrently with no order between them and onCreate returns without
        // waiting.
        loadBusinessesAsync();
        checkLoggedInAsync();
        loadPageContentAsync();

        /*********************************************************************************************/
        /*********************************************************************************************/
        /*********************************************************************************************/

        mGoogleManager = new GoogleManager();

        /*********************************************************************************************/
        setDefaultLocale();
        setKountDataCollector();
    }


    /**
     * Key-object handoff shared through the Application; getObject with clear set returns the
     * value once and drops it, so a second read gets null.
     */
    private HashMap<String, Object> mObjects;

    public Object getObject(String key, boolean clear) {

        Object retVal = mObjects.get(key);

        if (clear) {
            mObjects.remove(key);
        }

        return retVal;
    }

    public void setObject(String key, Object object) {
        mObjects.put(key, object);
    }

    public GoogleManager getGoogleManager() {
        return mGoogleManager;
    }

    /**
     * Returns the field itself, not a copy; null before the first successful loadRewardStatus.
     */
    public ArrayList<RewardStatus> getRewardsStatus() {
        return mRewardsStatus;
    }


    /**
     * Blocks on the network call, so it runs on the thread from loadBusinessesAsync. The request
     * uses the default location and radius from Constants, and its result goes into the static
     * APIMethod.mBusinessList.
     */
    public void loadBusinesses() {
        if (this != null) {
            GetBusinessList method = new GetBusinessList(this, Constants.DEFAULT_LAT_LOCATION, Constants.DEFAULT_LNG_LOCATION,
                    Constants.DEFAULT_RADIUS, false);
            method.call();

            if (method != null) {
                APIMethod.mBusinessList = method.getResult();
            }
        }
    }


    /**
     * Blocking loader run on a background thread. It reseeds defaults from assets once per version
     * code, then waits for the network and retries every four seconds by calling itself until a
     * result arrives, with no retry limit. On success it stores the strings and, unless
     * shouldLoadJustAppString is true, starts CallApiMehods.
     */
    public void loadAppStrings(boolean shouldLoadJustAppString) {

        // Example: a stored 3010 is below VERSION_CODE 3011, so defaults load and 3011 is stored;
        // later starts skip this until the version code rises.
        if (Pref.getPrefInt("version_code_app_strings_db_init") < BuildConfig.VERSION_CODE) {
            /*****************************************************************************************/
            /** App Strings   ************************************************************************/
            /*****************************************************************************************/
            initDefaultAppStringValues();

            Pref.setPrefInt("version_code_app_strings_db_init", BuildConfig.VERSION_CODE);
        }

        // No network: wait four seconds and try again through recursion.
        if (!APIMethod.isNetworkAvail(MCApp.this)) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                Logger.l(e);
            }

            loadAppStrings(shouldLoadJustAppString);
        } else {


            GetAppStrings method = new GetAppStrings(getApplicationContext());
            method.call();

            AppStrings appStrings = method.getResult();

            // A null result retries after the same 4-second wait.
            if (appStrings == null) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    Logger.l(e);
                }

                loadAppStrings(shouldLoadJustAppString);
            } else {

                // A cached answer triggers a second, forced call so that the stored strings come
                // from the server. When that second call fails, the cached strings are stored.
                if (method.isCachedResponse()) {
                    method = new GetAppStrings(getApplicationContext());
                    method.forceUpdate(true);
                    method.call();
                    if (method.getResult() != null) {
                        appStrings = method.getResult();
                    }
                }

                // insertOrReplace overwrites the seeded defaults with the fetched strings.
                DatabaseHelper.getInstance(getApplicationContext()).getAppStringRepo()
                        .insertOrReplace(appStrings);

                // With false, CallApiMehods makes a single makeCallApi attempt on its own thread.
                if (!shouldLoadJustAppString) {
                    CallApiMehods.callAllMethod(getApplicationContext(), false);
                }
            }
        }
    }

    private void loadPageContentAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadPageContent();
            }
        });

        thread.start();
    }

    /**
     * Same pattern as loadAppStrings for page content, with its own version key, but nothing is
     * started after the store.
     */
    public void loadPageContent() {
        if (Pref.getPrefInt("version_code_page_content_db_init") < BuildConfig.VERSION_CODE) {
            /*****************************************************************************************/
            /** Page Content ************************************************************************/
            /*****************************************************************************************/
            initDefaultPageContentValues();
            Pref.setPrefInt("version_code_page_content_db_init", BuildConfig.VERSION_CODE);
        }

        if (!APIMethod.isNetworkAvail(MCApp.this)) {
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                Logger.l(e);
            }

            loadPageContent();
        } else {

            GetPageContent method = new GetPageContent(getApplicationContext());
            method.call();

            PageContent pageContent = method.getResult();

            // Same retry rules as loadAppStrings: a 4-second wait before each retry.
            if (pageContent == null) {
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    Logger.l(e);
                }

                loadPageContent();
            } else {
                DatabaseHelper.getInstance(getApplicationContext()).getPageContentRepo()
                        .insertOrReplace(pageContent);
            }
        }
    }

    /**
     * Runs on the calling thread and sleeps between polls. Without polling, the loop makes one
     * attempt (counter 0 < 5). With RefreshAfterPayInterval 30, it makes up to six attempts five
     * seconds apart, stopping once the stored visit count changes. A failed call does
     * not sleep; it moves straight to the next step.
     */
    public void loadRewardStatus(boolean shouldLoadWithInterval) {

        int itervalCounter = 0;
        int maxInterval = INTERVAL_JUMPING;
        // Stays 0 unless polling; either way it is written to nikoovim_count_old before the first
        // call.
        int nikoovimCountOld = 0;

        if (shouldLoadWithInterval) {
            maxInterval = Integer.parseInt(DatabaseHelper.getInstance(getApplicationContext())
                    .getAppStringRepo().getDataByAppStringKey("RefreshAfterPayInterval"));
            nikoovimCountOld = Pref.getPrefInt("nikoovim_count");
        }


        Pref.setPrefInt("nikoovim_count_old", nikoovimCountOld);

        for (; itervalCounter < maxInterval; itervalCounter += INTERVAL_JUMPING) {
            GetRewardStatus method = new GetRewardStatus(getApplicationContext());
            method.call();

            if (method.getErrorCode() == 0) {
                int nikoovimCount = method.getVisits();
                int nikoovimUntilNext = method.getUntilNext();

                if (mRewardsStatus == null) {
                    mRewardsStatus = new ArrayList<>();
                }

                mRewardsStatus = method.getRewardsStatus();

                //Calculating how many nikoovim i have to put according to the configuration.
                int nikoovimForProgressBar = Constants.MAX_NIKOOVIM > 0
                        ? nikoovimCount % Constants.MAX_NIKOOVIM : nikoovimCount;

                // With MAX_NIKOOVIM at 0, the stored count is the raw visit count. Polling compares
                // this stored form with the one stored before.
                Pref.setPrefInt("nikoovim_count", nikoovimForProgressBar);
                // The until-next value is stored as received; only the count passes through the
                // MAX_NIKOOVIM step.
                Pref.setPrefInt("nikoovim_until_next", nikoovimUntilNext);

                // The listener is called after both Pref writes so it sees the new counts; it runs
                // on this method's thread.
                if (widgetListener != null) {
                    widgetListener.onNikoovimChanged();
                }

                if (shouldLoadWithInterval) {
                    // Example: 4 was stored before polling and the server now says 5, so the loop
                    // stops; an equal count sleeps and tries again.
                    if (nikoovimForProgressBar != nikoovimCountOld) {
                        break;
                    } else {
                        try {
                            Thread.sleep(INTERVAL_JUMPING * 1000);
                        } catch (InterruptedException e) {
                            //nothing to do
                        }
                    }
                } else {
                    break;
                }
            }
        }
    }

    /**
     * Runs on the calling thread, only when the should_load_nikoovim resource is true. It polls
     * the visit-count endpoint for the HomeBenefit key read from the app strings, storing count
     * and quantity on each success. Without polling one attempt is made; with
     * RefreshAfterPayInterval 30 there are up to six, five seconds apart, stopping once the count
     * differs from the one stored before polling. A failed call skips the sleep and uses up a
     * step.
     */
    public void loadNikoovimAsync(boolean shouldLoadWithInterval) {

        if (!getResources().getBoolean(R.bool.should_load_nikoovim)) {
            return;
        }

        int itervalCounter = 0;
        int maxInterval = INTERVAL_JUMPING;
        int nikoovimCountOld = 0;

        if (shouldLoadWithInterval) {
            maxInterval = Integer.parseInt(DatabaseHelper.getInstance(getApplicationContext())
                    .getAppStringRepo().getDataByAppStringKey("RefreshAfterPayInterval"));
            nikoovimCountOld = Pref.getPrefInt("nikoovim_count");
        }

        for (; itervalCounter < maxInterval; itervalCounter += INTERVAL_JUMPING) {
            // HomeBenefit is read from the database on each pass, so a string update between polls
            // takes effect on the next call.
            GetBenfitNikovim method = new GetBenfitNikovim(getApplicationContext(), DatabaseHelper
                    .getInstance(getApplicationContext()).getAppStringRepo().
                            getDataByAppStringKey("HomeBenefit"));
            method.call();

            if (method.getErrorCode() == 0) {
                int nikoovimCount = method.getBenefitNikovim().getCount();
                int nikoovimQuantity = method.getBenefitNikovim().getQuantity();

                Pref.setPrefInt("nikoovim_count", nikoovimCount);
                Pref.setPrefInt("nikoovim_quantity", nikoovimQuantity);


                // The VIP popup flag is set only on a change to VIP: the server says VIP, the
                // after-payment flag is set, and the stored flag is not yet VIP. The after-payment
                // flag is cleared and is_user_vip updated, so the popup is raised once per change.
                if (getResources().getBoolean(R.bool.should_check_vip_user_on_nikoovim_api_request)) {
                    Boolean isVipUser = method.getBenefitNikovim().isVip();
                    if (isVipUser &&
                            Pref.getPrefBoolean("is_nikoovim_load_after_payment") &&
                            !Pref.getPrefBoolean("is_user_vip")) {

                        //now we can show the popup for the vip user
                        Pref.setPrefBoolean("is_nikoovim_load_after_payment", false);
                        Pref.setPrefBoolean("should_show_vip_popup", true);
                    }

                    Pref.setPrefBoolean("is_user_vip", isVipUser);
                }

                if (widgetListener != null) {
                    widgetListener.onNikoovimChanged();
                }

                if (shouldLoadWithInterval) {
                    // Compares the raw server count with nikoovim_count as read before polling,
                    // which this loop overwrites on each success.
                    if (nikoovimCount != nikoovimCountOld) {
                        break;
                    } else {
                        try {
                            Thread.sleep(INTERVAL_JUMPING * 1000);
                        } catch (InterruptedException e) {
                            //nothing to do
                        }
                    }
                } else {
                    break;
                }

            }
        }
    }

    /**
     * Runs on the calling thread when the should_load_is_benefit_match_condition_quick resource is
     * true. has_benefit is true only when the check returns error code 0; it is written and the
     * benefit listener called after every attempt. Success stops the loop; without polling a
     * failure also stops it, and with polling a failure sleeps five seconds before the next try,
     * for up to RefreshAfterPayInterval divided by INTERVAL_JUMPING attempts.
     */
    public void loadOrderAheadAsync(boolean shouldLoadWithInterval) {

        if (!getResources().getBoolean(R.bool.should_load_is_benefit_match_condition_quick)) {
            return;
        }


        int itervalCounter = 0;
        int maxInterval = INTERVAL_JUMPING;

        if (shouldLoadWithInterval) {
            maxInterval = Integer.parseInt(DatabaseHelper.getInstance(getApplicationContext())
                    .getAppStringRepo().getDataByAppStringKey("RefreshAfterPayInterval"));
        }

        for (; itervalCounter < maxInterval; itervalCounter += INTERVAL_JUMPING) {
            IsBenefitMatchConditionsQuick isBenefitMatchConditionsQuick = new IsBenefitMatchConditionsQuick(getApplicationContext(), DatabaseHelper
                    .getInstance(getApplicationContext()).getAppStringRepo().
                            getDataByAppStringKey("HomeBenefit"));
            isBenefitMatchConditionsQuick.call();

            Pref.setPrefBoolean("has_benefit",
                    isBenefitMatchConditionsQuick.getErrorCode() == 0);

            if (benefitListener != null) {
                benefitListener.onBenefitChanged();
            }

            if (isBenefitMatchConditionsQuick.getErrorCode() == 0) {
                break;
            }

            if (shouldLoadWithInterval) {
                try {
                    Thread.sleep(INTERVAL_JUMPING * 1000);
                } catch (InterruptedException e) {
                    //nothing to do
                }
            } else {
                break;
            }
        }
    }

    private void loadAppStringsAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadAppStrings(false);
            }
        });

        thread.start();
    }

    /**
     * Checks the session on a new thread. Success marks the user logged in and stores name and
     * email; a failure clears the flag only when the network is available, so an offline start
     * keeps the last known state.
     */
    public void checkLoggedInAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                GetUserDetails method = new GetUserDetails(getApplicationContext());
                method.call();

                if (method.getErrorCode() == 0) {
                    Pref.setPrefBoolean("is_looged_in", true);

                    UserDetails userDetails = method.getResult();

                    Pref.setPrefString("last_name", userDetails.getLastName());
                    Pref.setPrefString("first_name", userDetails.getFirstName());
                    Pref.setPrefString("email", userDetails.getUsername());
                    if (Pref.getPrefBoolean("should_init_mix_panel_notifications")) {
                        // The flag is cleared before the call, so the Mixpanel notification setup
                        // runs at most once each time the flag is raised.
                        Pref.setPrefBoolean("should_init_mix_panel_notifications", false);

                        Analytics.initMixPanelNotification(userDetails.getId(),
                                userDetails.getFirstName(),
                                userDetails.getLastName(),
                                userDetails.getUsername());
                    }
                } else if (APIMethod.isNetworkAvail(getApplicationContext())) {
                    Pref.setPrefBoolean("is_looged_in", false);
                }
            }
        });

        thread.start();
    }

    private void loadBusinessesAsync() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadBusinesses();
            }
        });

        thread.start();
    }

    /**
     * Keys, secrets and the sender id come from string resources, and inProduction true makes the
     * library use the production pair. The notification icon and color are applied in the ready
     * callback, and user notifications are enabled right after takeOff.
     */
    private void initUrbanAirship() {
        AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
        options.developmentAppKey = getResources().getString(R.string.urban_airship_development_app_key);
        options.developmentAppSecret = getResources().getString(R.string.urban_airship_development_app_secret);
        options.productionAppKey = getResources().getString(R.string.urban_airship_production_app_key);
        options.productionAppSecret = getResources().getString(R.string.urban_airship_production_app_secret);
        options.gcmSender = getResources().getString(R.string.google_project_number);
        options.inProduction = true;

        UAirship.takeOff(this, options, new UAirship.OnReadyCallback() {
            @Override
            public void onAirshipReady(UAirship airship) {
                DefaultNotificationFactory notificationFactory = new DefaultNotificationFactory(getApplicationContext());
                notificationFactory.setSmallIconId(R.drawable.notification_icon);
                notificationFactory.setColor(getResources().getColor(R.color.push_notification_icon_background_color));
                airship.getPushManager().setNotificationFactory(notificationFactory);
            }
        });

        // Enable notifications
        UAirship.shared().getPushManager().setUserNotificationsEnabled(true);
    }

    /********************************************************************************************/
    /** Actions ********************************************************************************/
    /********************************************************************************************/
    private void onFirstTime() {

        // Both counts start at 0 on first launch, only when the nikoovim feature is enabled.
        if (getResources().getBoolean(R.bool.should_load_nikoovim)) {
            Pref.setPrefInt("nikoovim_count", 0); // empty start
            Pref.setPrefInt("nikoovim_quantity", 0); // empty start
        }
    }

    /**
     * Seeds the app string table from the bundled asset; when loadJSONFromAsset returns null
     * nothing is stored.
     */
    private void initDefaultAppStringValues() {
        JSONObject json = FileUtils.loadJSONFromAsset(this, APP_STRING_FILE_NAME);

        if (json != null) {
            AppStrings appStrings = new AppStrings(json);
            DatabaseHelper.getInstance(this).getAppStringRepo().insertOrReplace(appStrings);
        }
    }

    /**
     * Same as above, for page content.
     */
    private void initDefaultPageContentValues() {
        JSONObject json = FileUtils.loadJSONFromAsset(this, PAGE_CONTENT_FILE_NAME);

        if (json != null) {
            PageContent pageContents = new PageContent(json);
            DatabaseHelper.getInstance(this).getPageContentRepo().insertOrReplace(pageContents);
        }
    }

    private void setDefaultLocale() {
        // With LOCALE set to "en_GB", this branch runs, so the app uses US English whatever the
        // device setting.
        if (!Constants.LOCALE.equals("pt_BR")) {
            Locale locale = Locale.US;
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;

            // updateConfiguration applies the locale to the base context's resources, so strings
            // resolved through them follow US English.
            this.getBaseContext().getResources().updateConfiguration(config, this.getBaseContext().getResources().getDisplayMetrics());
        }
    }

    private void setKountDataCollector() {
        // Debug output follows BuildConfig.DEBUG, which is false in this build.
        DataCollector.getInstance().setDebug(BuildConfig.DEBUG);                             // Set the debug flag
        DataCollector.getInstance().setContext(this);                                   // Set the current context
        DataCollector.getInstance().setLocationCollectorConfig(DataCollector.LocationConfig.COLLECT);

        // Set the Kount environment the merchant account is under
        DataCollector.getInstance().setEnvironment(2);
    }

    /**
     * Set by setWidgetListener and read by the polling loops here and by
     * CallApiMehods.makeCallApi; null means nothing is notified.
     */
    private HomeFragment.WidgetUpdating widgetListener;

    public void setWidgetListener(HomeFragment.WidgetUpdating widegtListenr) {
        this.widgetListener = widegtListenr;
    }

    public HomeFragment.WidgetUpdating getWidgetListner() {
        return widgetListener;
    }

    /**
     * Only loadOrderAheadAsync calls this listener; null skips the call.
     */
    public void setBenefitListener(HomeFragment.BenefitUpdating benefitListener) {
        this.benefitListener = benefitListener;
    }
}
