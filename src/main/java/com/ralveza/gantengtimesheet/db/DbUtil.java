/*
 * Converts between Date values and database text in three forms: date only, date with time, and
 * time only. Each form uses one shared static SimpleDateFormat.
 */
package com.ralveza.gantengtimesheet.db;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DbUtil {
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The patterns use "HH", a 24-hour clock, so a day's start is written as "00:00:00".
     */
    private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Parsed times carry the epoch day, since the pattern sets no date fields.
     */
    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss");
    private DbUtil() {
        
    }
    public static String formatDate(Date date) {
        return dateFormatter.format(date);
    }
    public static Date parseDate(String text) throws ParseException {
        return dateFormatter.parse(text);
    }
    public static String formatDateTime(Date date) {
        return dateTimeFormatter.format(date);
    }
    public static Date parseDateTime(String text) throws ParseException {
        // Throws ParseException when the start of the text does not match; text after a matching
        // prefix is ignored by DateFormat.parse(String).
        return dateTimeFormatter.parse(text);
    }
    public static String formatTime(Date date) {
        return timeFormatter.format(date);
    }
    public static Date parseTime(String text) throws ParseException {
        return timeFormatter.parse(text);
    }
    
}
