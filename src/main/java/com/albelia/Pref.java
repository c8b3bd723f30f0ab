/*
 * Persists app settings in one SharedPreferences file in which every key and every value is
 * encrypted with PBEWithMD5AndDES and stored as Base64 text. init must run before anything else:
 * it opens the preferences and builds the cipher parameters from the device's ANDROID_ID with 20
 * iterations, and every other method reads those static fields. Typed setters turn their value
 * into a string and go through setPrefString, while typed getters decrypt and then parse, falling
 * back to 0, false or a default. Helpers on top group the checked-in business, table and order
 * fields, and keep a PIN that expires after 15 minutes.
 */
package com.albelia;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.albelia.data.Business;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.json.JSONObject;

/**
 * Stores persistant and ecnoded information for the application
 *
 */
public class Pref
{
    /**
     * Null until init runs; any read or write before that throws a NullPointerException.
     */
    private static SharedPreferences sPref = null;
    private static Context mContext;

    /**
     * Name of the single preferences file; changing it leaves everything stored under the old name
     * unreachable.
     */
    private static final String PREF_NAME = "com.MyCheckUSA";

    // User related parameters
    public static final String COOKIES = "cookies";
    /**
     * These names are plain text here but are encrypted before they reach storage, so renaming a
     * constant makes values saved under the old name unreadable.
     */
    public static final String IS_REGISTERED = "is_registered";
    public static final String FINISHED_REGISTER = "finished_register";
    public static final String IS_LOOGED_IN = "is_looged_in";
    public static final String PHONE = "phone_number";
    public static final String PIN = "pin";
    public static final String PIN_SET_TIME = "pin_set_time";
    public static final String EMAIL = "email";
    public static final String HAS_BENEFIT = "has_benefit";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String REWARDS = "rewards";
    public static final String NIKOOVIM_QUANTITY = "nikoovim_quantity";
    public static final String ENLISHTENMENT = "enlightenment";
    public static final String IS_BIRTHDAY_POPUP_SHOWN = "is_birthday_popup_shown";
    public static final String SHOW_POP_UP_ON_LOGIN = "show_pop_up_on_login";

    public static final String FACEBOOK_USER_ID = "facebook_user_id";
    public static final String MYCHECK_USER_ID = "mycheck_user_id";

    // Order and checked in related parameters
    public static final String POPUP_TEXT_AFTER_PUSH_NOTIFICATION = "popup_text_after_push_notification";

    public static final String CHCKED_IN_BIZ = "checked_in_biz";
    public static final String CHCKED_IN_BIZ_NAME = "checked_in_biz_name";
    public static final String CHCKED_IN_BIZ_ID = "checked_in_biz_id";
    public static final String CHCKED_IN_BIZ_QUICK = "checked_in_biz_quick_pay";
    public static final String FORCE_UPDATE_USER_DETAILS = "force_update_user_details";
    public static final String LOGIN_PASSWORD = "login_password";
    public static final String CLUTCH_COLOR = "clutch_color";
    public static final String CLUTCH_BALANCE = "clutch_balance";
    public static final String TABLE_CODE = "table_code";
    public static final String ORDER_ID = "order_id";
    public static final String LAST_TABLE_CLOSE_TIME = "last_table_close_time";
    public static final String IS_TABLE_OPEN = "is_table_open";

    public static final int ORDER_CLOSED = 0;

    public static final String SHOULD_SHOW_VIP_POPUP = "should_show_vip_popup";
    public static final String SHOULD_SHOW_SURVEY_POPUP = "should_show_survey_thanks_popup";
    public static final String HANDLED_FIRST_TIME = "handled_first_time";
    public static final String IS_USER_VIP = "is_user_vip";
    public static final String LAST_USED_LOGIN_EMAIL = "last_used_logCK_CAME_FROM_SELECT_ITEMS_TOTALin_email";
    public static final String HEADER_REWARDS_COUNT = "header_rewards_count";
    public static final String IS_LOAD_NIKOOVIM_AFTER_PAYMENT = "is_nikoovim_load_after_payment";
    public static final String SHOULD_FORCE_UPDATE_USER_BALANCE = "should_force_update_balance";
    public static final String PIN_REQUIRED = "pin_required";
    public static final String SHOULD_INIT_MIX_PANEL_NOTIFICATION = "should_init_mix_panel_notifications";
    public static final String SHOULD_INSERT_CODE_PIN = "should_show_insert_code_pin";
    public static final String PAYPAL_TOKEN = "paypal_token";
    public static final String PAYPAL_EXIT_RESULT = "paypal_exit_result";
    public static final String NIKOOVIM_COUNT = "nikoovim_count";
    public static final String NIKOOVIM_COUNT_OLD = "nikoovim_count_old";
    public static final String NIKOOVIM_UNTIL_NEXT = "nikoovim_until_next";
    public static final String VERSION_CODE_APP_STRINGS_DB_INIT = "version_code_app_strings_db_init";
    public static final String VERSION_CODE_PAGE_CONTENT_DB_INIT = "version_code_page_content_db_init";
    public static final String FIRST_TIME_RATEBIZ = "first_time_ratebiz";
    public static final String TOTAL_BENEFITS = "totalBenefits";
    public static final String BIZ_LIST_LAST_CLICK = "biz_list_last_click";
    public static final String OPENED_DIALOG = "opened_dialog";
    public static final String GOOGLE_WALLET_APPROVED = "google_wallet_approved";
    public static final String GOOGLE_APPROVED = "google_approved";
    public static final String CAME_FROM_BROWSE_APP = "came_from_browse_app";
    public static final String SHOW_GUIDE_SPLIT = "show_guide_split";
    public static final String SHOW_GUIDE_HOME = "show_guide_home";
    public static final String SHOW_GUIDE_ITEMS = "show_guide_items";
    public static final String GUIDE_SHOWN = "guide_shown";
    public static final String TIME_LOGGED_IN = "time_logged_in";

    /**
     * Shared by encrypt and decrypt, so both use the same salt and iteration count; it stays null
     * if building it in init fails.
     */
    private static PBEParameterSpec sPBEParamSpec = null;

    public static void init(Context context)
    {
        mContext = context.getApplicationContext();

        try
        {
            // The salt is this device's ANDROID_ID, so stored keys and values can only be found
            // and decrypted while that ID stays the same.
            sPBEParamSpec = new PBEParameterSpec(Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID).getBytes("utf-8"), 20);
        }
        catch (Exception e)
        {
            Logger.l(e);
        }

        // Mode 0 is MODE_PRIVATE; the file is opened even when the cipher setup above failed.
        sPref = context.getSharedPreferences(PREF_NAME, 0);
    }

    /**
     * The listener receives the stored keys, which are the encrypted forms of the constants above,
     * not the plain names.
     */
    public static void setListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
    {
        sPref.registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Stores biz as its toString text, which getCheckedInBusiness parses back as JSON, so that
     * text must be JSON the Business(JSONObject) constructor accepts; a null biz is stored as ""
     * and later reads back as null.
     */
    public static void setCheckInBiz(Business biz, String bizName, int bizId, boolean quick, String tableCode, int orderId)
    {
        if (biz == null)
        {
            Pref.setPrefString(Pref.CHCKED_IN_BIZ, "");
        }
        else
        {
            Pref.setPrefString(Pref.CHCKED_IN_BIZ, biz.toString());
        }
        Pref.setPrefString(Pref.CHCKED_IN_BIZ_NAME, bizName);
        Pref.setPrefInt(Pref.CHCKED_IN_BIZ_ID, bizId);
        Pref.setPrefBoolean(Pref.CHCKED_IN_BIZ_QUICK, quick);
        Pref.setPrefString(Pref.TABLE_CODE, tableCode);
        Pref.setPrefBoolean(Pref.IS_TABLE_OPEN, true);
        // An orderId of 0 keeps the stored ORDER_ID, e.g. checking in with 0 after order 57 still
        // reads 57; only setCheckoutBiz resets it.
        if (orderId != 0)
        {
            Pref.setPrefInt(Pref.ORDER_ID, orderId);
        }
    }

    /**
     * Resets each field setCheckInBiz writes to "", 0 or false, including ORDER_ID, which
     * setCheckInBiz itself never clears.
     */
    public static void setCheckoutBiz()
    {
        Pref.setPrefString(Pref.CHCKED_IN_BIZ, "");
        Pref.setPrefString(Pref.CHCKED_IN_BIZ_NAME, "");
        Pref.setPrefInt(Pref.CHCKED_IN_BIZ_ID, 0);
        Pref.setPrefBoolean(Pref.CHCKED_IN_BIZ_QUICK, false);
        Pref.setPrefString(Pref.TABLE_CODE, "");
        Pref.setPrefInt(Pref.ORDER_ID, 0);
        Pref.setPrefBoolean(Pref.IS_TABLE_OPEN, false);
    }

    /**
     * Works because encryption with fixed parameters is deterministic, so the same plain text
     * always gives the same ciphertext; if encrypt returns null, the equals call throws.
     */
    public static boolean isEncKey(String enc, String decStr)
    {
        return encrypt(decStr).equals(enc);
    }

    /**
     * A null PIN is stored as "", and saving it starts the 15-minute window and clears the flag
     * that asks for the PIN again.
     */
    public static void cachedPin(String pin)
    {
        setPrefString(PIN, pin == null ? "" : pin);
        setPrefLong(Pref.PIN_SET_TIME, System.currentTimeMillis());
        setPrefBoolean(Pref.SHOULD_INSERT_CODE_PIN, false); // the user successfully inserted the pin so setting this to false
    }

    public static String getCachedPin()
    {
        long lastCheckIn = Pref.getPrefLong(Pref.PIN_SET_TIME);
        // the cached pin is valid for 15 minutes
        if (System.currentTimeMillis() - lastCheckIn < 900000L)
        {
            if (Pref.getPrefBoolean(Pref.SHOULD_INSERT_CODE_PIN))
            {
                return null;
            }

            return getPrefString(PIN);
        }

        return null;
    }

    /**
     * Returns null when nothing is stored, when "" was stored, or when the JSON cannot be parsed,
     * which is only logged.
     */
    public static Business getCheckedInBusiness()
    {
        String jsn = Pref.getPrefString(Pref.CHCKED_IN_BIZ);
        Business biz = null;
        if (!TextUtils.isEmpty(jsn))
        {
            try
            {
                JSONObject json = new JSONObject(jsn);
                biz = new Business(json);
            }
            catch (Exception e)
            {
                Logger.l(e);
            }
        }

        return biz;
    }

    /**
     * Only the timestamp is zeroed; the PIN text stays stored, but getCachedPin now returns null.
     */
    public static void clearCachedPin()
    {
        Pref.setPrefLong(PIN_SET_TIME, 0);
    }

    public static void setPrefString(String key, String value)
    {
        // Logs the key name only, never the value.
        Logger.l("setPrefString " + key);
        setPrefStringEnc(key, value);
    }

    /**
     * The numeric and boolean setters store String.valueOf of the value, which the matching
     * getters parse back.
     */
    public static void setPrefLong(String key, long value)
    {
        setPrefString(key, String.valueOf(value));
    }

    public static void setPrefBoolean(String key, boolean value)
    {
        setPrefString(key, String.valueOf(value));
    }

    public static void setPrefInt(String key, int value)
    {
        setPrefString(key, String.valueOf(value));
    }

    public static void setPrefFloat(String key, float value)
    {
        setPrefString(key, String.valueOf(value));
    }

    public static String getPrefString(String key)
    {
        return getPrefStringEnc(key);
    }

    public static String getPrefString(String key, String def)
    {
        return getPrefStringEnc(key, def);
    }

    /**
     * def is used only when the value is missing, empty or cannot be decrypted; any other stored
     * text except "true" in any letter case gives false, not def.
     */
    public static boolean getPrefBoolean(String key, boolean def)
    {
        boolean retVal = def;

        String value = getPrefStringEnc(key);
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                retVal = Boolean.parseBoolean(value);
            }
            catch (Exception e)
            {
                Logger.l(e);
            }
        }

        return retVal;
    }

    public static boolean getPrefBoolean(String key)
    {
        return getPrefBoolean(key, false);
    }

    /**
     * A missing or unparsable value gives 0, so a stored 0 cannot be told apart from no value;
     * getPrefInt and getPrefFloat behave the same way.
     */
    public static long getPrefLong(String key)
    {
        long retVal = 0;

        String value = getPrefStringEnc(key);
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                retVal = Long.parseLong(value);
            }
            catch (Exception e)
            {
                Logger.l(e);
            }
        }

        return retVal;
    }

    public static int getPrefInt(String key)
    {
        int retVal = 0;

        String value = getPrefStringEnc(key);
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                retVal = Integer.parseInt(value);
            }
            catch (Exception e)
            {
                Logger.l(e);
            }
        }

        return retVal;
    }

    public static float getPrefFloat(String key)
    {
        float retVal = 0;

        String value = getPrefStringEnc(key);
        if (!TextUtils.isEmpty(value))
        {
            try
            {
                retVal = Float.parseFloat(value);
            }
            catch (Exception e)
            {
                Logger.l(e);
            }
        }

        return retVal;
    }


    /**
     * Because key encryption is deterministic, the same plain key always maps to the same stored
     * key and overwrites the earlier value; commit writes synchronously before returning.
     */
    private static void setPrefStringEnc(String key, String value)
    {
        String keyEnc = encrypt(key);
        String valueEnc = encrypt(value);

        SharedPreferences.Editor editor = sPref.edit();
        editor.putString(keyEnc, valueEnc);
        editor.commit();
    }

    /**
     * Returns null both when the key is absent and when decryption fails.
     */
    private static String getPrefStringEnc(String key)
    {
        String retVal = null;
        String keyEnc = encrypt(key);

        String valueEnc = sPref.getString(keyEnc, null);
        if (valueEnc != null)
        {
            retVal = decrypt(valueEnc);
        }

        return retVal;
    }

    /**
     * def is returned only when no entry exists; an entry that fails to decrypt yields null, not
     * def.
     */
    private static String getPrefStringEnc(String key, String def)
    {
        String keyEnc = encrypt(key);

        String valueEnc = sPref.getString(keyEnc, null);
        if (valueEnc != null)
        {
            def = decrypt(valueEnc);
        }

        return def;
    }

    /**
     * Returns Base64 ciphertext, or null if any cipher step throws.
     */
    private static String encrypt(String str)
    {
        String ret = null;

        try
        {
            // This array is the PBE password, not the salt, which comes from sPBEParamSpec;
            // decrypt builds it with the identical loop, and the two must stay the same.
            char salt[] = new char[32];

            for (int i = 0; i < salt.length; i++)
            {
                salt[i] = (char) (40 + (i * 2) - (i / 2));
            }

            // A null input is encrypted as zero bytes, so storing null and storing "" both read
            // back as "".
            byte[] inputBytes = (str != null) ? str.getBytes("utf-8") : new byte[]
            {};

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFac.generateSecret(new PBEKeySpec(salt));

            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, sPBEParamSpec);

            // NO_WRAP keeps the output on one line, so each encrypted key is a single string
            // without line breaks; decrypt's Base64.DEFAULT decoding accepts it.
            ret = new String(Base64.encode(pbeCipher.doFinal(inputBytes), Base64.NO_WRAP), "utf-8");
        }
        catch (Exception e)
        {
            Logger.l(e);
        }

        return ret;
    }

    private static String decrypt(String str)
    {
        String ret = null;

        try
        {
            char salt[] = new char[32];

            for (int i = 0; i < salt.length; i++)
            {
                salt[i] = (char) (40 + (i * 2) - (i / 2));
            }

            byte[] inputBytes = (str != null) ? Base64.decode(str, Base64.DEFAULT) : new byte[]
            {};

            SecretKeyFactory keyFac = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFac.generateSecret(new PBEKeySpec(salt));

            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, sPBEParamSpec);

            // Returns null if the Base64 text or padding is invalid, since the exception is only
            // logged.
            ret = new String(pbeCipher.doFinal(inputBytes), "utf-8");
        }
        catch (Exception e)
        {
            Logger.l(e);
        }

        return ret;
    }
}
