/*
 * Fixed configuration values: default map location and radius, fonts, locale, help-page ordering,
 * layout weights and feature switches. The debug flags all follow BuildConfig.DEBUG, so they are
 * false in this release build. MCApp reads the location, radius, LOCALE and MAX_NIKOOVIM values
 * when it loads businesses, sets the locale and stores visit counts.
 */
package com.albelia;

import com.albelia.ui.fragments.biz.BusinessDetailsNewFragment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * App constants
 */
public class Constants {

    public static final String APP_TYPE = "Drarora";
    public static final String APP_TYPE_URL = "appType=drarora";
    public static final String COUNTRY = "uk";
    /**
     * MCApp.setDefaultLocale switches to US English for any value other than "pt_BR".
     */
    public static final String LOCALE = "en_GB";
    /**
     * MCApp.loadBusinesses requests businesses around this point with DEFAULT_RADIUS, rather than
     * around the device position.
     */
    public static final float DEFAULT_LAT_LOCATION = 51.52864f;
    public static final float DEFAULT_LNG_LOCATION = -0.1015987f;
    public static final int DEFAULT_RADIUS = 160;
    /**
     * Zero turns off the modulo in MCApp.loadRewardStatus; a value of 10 would store 23 visits as
     * 3.
     */
    public static final int MAX_NIKOOVIM = 0;
    public static final float GOOGLE_WALLET_LIMIT = 1800f;
    /**
     * All three are false in this build because DEBUG is false.
     */
    public static final boolean SHOW_LOGS = BuildConfig.DEBUG;
    public final static boolean MIX_PANEL_DEBUG = BuildConfig.DEBUG;
    public final static boolean DEBUG_MODE = BuildConfig.DEBUG;
    public static final String DATE_FORMAT_ON_HISTORY_PAGE = "dd/MM/yyyy";
    public static final float DEFAULT_MAX_TIP = 100;
    public static final int CHAIN_ID = 5;
    public static final boolean SHOULD_SHOW_POPUP_AFTER_NOTIFICATION = false;

    /*****************************************************************************/
    /** Default Fonts ************************************************************/
    /*****************************************************************************/
    public static final boolean IS_REGULAR_BOLD_BUTTON = true;
    public static final String REGULAR_FONT = "VAGRounded_Light.otf";
    public static final String BOLD_FONT = "VAGRounded_Bold.ttf";
    public static final int SPLASH_STEPS = 6;

    /*****************************************************************************/
    /** Businesses ***************************************************************/
    /*****************************************************************************/
    public static final String LOCATION_NAME_FIELD = "Name";
    public static final String BUSINESS_NAME_FIELD = "Name";
    public static final String OPEN_HOURS_FIELD = "open_text";

    /**
     * These lists start empty; final only stops reassignment, so their contents can still change
     * at runtime.
     */
    public static final ArrayList<String> HEADER_SHOULD_CHANGE_TO_ABOUT_US = new ArrayList<>();
    public static ArrayList<String> ABOUT_US_ORDER_TITLES = new ArrayList<>();
    public static ArrayList<String> ABOUT_US_ORDER_KEYS = new ArrayList<>();

    /**
     * Both help lists hold four entries in the same order; only the first entry differs between
     * the title list and the key list.
     */
    public static ArrayList<String> HELP_ORDER_TITLES = new ArrayList<>(Arrays.asList("App FAQs", "Tutorial", "Terms & Conditions", "Privacy Policy"));
    public static ArrayList<String> HELP_ORDER_KEYS = new ArrayList<>(Arrays.asList("FAQ", "Tutorial", "Terms & Conditions", "Privacy Policy"));
    public static final ArrayList<String> HEADER_SHOULD_CHANGE_TO_HELP = new ArrayList<>();

    public static final int BUSINESS_LIST_NUMBER_OF_TABS = 2;

    /**
     * The two weights add up to 1.0.
     */
    public static final float MAP_LAYOUT_WEIGHT = 0.4f;
    public static final float DESCRIPTION_LAYOUT_WEIGHT = 0.6f;

    /*****************************************************************************/
    /** Businesses New ***********************************************************/
    /*****************************************************************************/
    public static final ArrayList<BusinessDetailsNewFragment.BusinessDetailsNew> BUSINESS_DETAILS_NEW = null;

    public static final int DEFAULT_TYPE_FOR_NIKOOVIM = 2;

    public static final boolean SHOULD_SPLIT_TAX_ON_SPLIT_EVENLY_FROM_ALL_THE_TAX =
            true;


}
