package com.dravodor.traxillac.utill;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateTimeUtils {

    /**
     * Rewrites a date from one pattern to another.
     *
     * @return the date in the pattern "to", or the date as given when it does not match "from"
     */
    public static String getFormattedDate(String date, String from, String to) {
        try {
            return new SimpleDateFormat(to, Locale.ENGLISH).format(new SimpleDateFormat(from, Locale.ENGLISH).parse(date));
        } catch (ParseException e) {
            Log.e("DateTimeUtils", "Unparseable date " + date + " for " + from);
            return date;
        }
    }
}
