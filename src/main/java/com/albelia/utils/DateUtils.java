package com.albelia.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The form of the dates in the server replies, e.g. "2014-07-14 19:52:14". */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Rewrites a date from inFormat to outFormat. A date that cannot be parsed is returned
     * unchanged.
     */
    public static String convertDate(String inFormat, String date, String outFormat) {
        try {
            Date parsed = new SimpleDateFormat(inFormat).parse(date);
            return new SimpleDateFormat(outFormat).format(parsed);
        } catch (Exception e) {
            return date;
        }
    }

    /**
     * Rewrites a date in SERVER_DATE_FORMAT to outFormat.
     */
    public static String convertDate(String date, String outFormat) {
        return convertDate(SERVER_DATE_FORMAT, date, outFormat);
    }
}
