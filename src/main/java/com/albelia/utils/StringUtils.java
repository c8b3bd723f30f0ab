package com.albelia.utils;

import android.util.Patterns;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

    /**
     * Reads a yyyy-MM-dd date and writes it in the medium date style of the locale, e.g.
     * "2014-07-14" with Locale.UK gives "14 Jul 2014". A date that cannot be parsed is returned
     * unchanged.
     */
    public static String formatDateYYYMMDD(String date, Locale locale) {
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date);
            return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(parsed);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * The currency symbol shown directly before an amount (a UK app, so pounds).
     */
    public static String getCurrency() {
        return "\u00A3";
    }

    public static boolean isEmailValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
