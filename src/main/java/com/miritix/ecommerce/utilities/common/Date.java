/*
 * Formats and parses dates with SimpleDateFormat under Locale.ENGLISH, so month names are in
 * English whatever the device locale. Failures are caught and returned as an empty string or null
 * instead of an exception.
 */
package com.miritix.ecommerce.utilities.common;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Date {
    public static String getStringCurrentDate() {
        return getStringCurrentDate("dd MMM yyyy");
    }

    public static String getStringCurrentDate(String format) {
        String date = "";
        try {
            date = new SimpleDateFormat(format, Locale.ENGLISH).format(new java.util.Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.wtf(Date.class.getName(), "Get Date: " + format + " - " + date);
        return date;
    }

    public static String getStringCurrentDateTime() {
        return getStringCurrentDate("dd-MMM-yyyy HH:mm:ss");
    }

    public static java.util.Date getDateFromString(String stringDate) {
        return getDateFromString(stringDate, "yyyy-MM-dd");
    }

    public static java.util.Date getDateFromString(String stringDate, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        java.util.Date date = null;
        try {
            date = sdf.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // This is null when the text does not match the pattern. A null stringDate is not caught
        // here.
        return date;
    }

    public static String changeDateStringFormat(String stringDate, String formatOld, String formatNew) {
        try {
            SimpleDateFormat sdfOld = new SimpleDateFormat(formatOld, Locale.ENGLISH);
            java.util.Date date = sdfOld.parse(stringDate);
            SimpleDateFormat sdfNew = new SimpleDateFormat(formatNew, Locale.ENGLISH);
            // Parses with the old pattern, then formats with the new one; for example,
            // "yyyy-MM-dd" to "dd MMM yyyy" turns the month number into its English abbreviation.
            // Mismatched text returns "", but an invalid pattern is not caught.
            return sdfNew.format(date);
        } catch (ParseException | NullPointerException e) { e.printStackTrace(); }
        return "";
    }
}
