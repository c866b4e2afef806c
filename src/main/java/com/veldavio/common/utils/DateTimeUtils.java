package com.veldavio.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the server's texts ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") and how they are shown.
 */
public class DateTimeUtils {
    private static final String[] SERVER_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private static DateTimeUtils instance;

    private DateTimeUtils() {
    }

    public static synchronized DateTimeUtils getInstance() {
        if (instance == null) {
            instance = new DateTimeUtils();
        }
        return instance;
    }

    /**
     * A server time text as a Date, or null when it is empty or in neither server pattern.
     */
    public static Date toDate(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        for (String pattern : SERVER_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.CHINA);
                format.setLenient(false);
                return format.parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }

    /**
     * How long before {@code now} the date was: "刚刚", "5分钟前", "3小时前", "2天前"; a month or more
     * back, the day itself ("yyyy-MM-dd"). A null date gives "".
     */
    public String getUpdateDateString(Date date, Date now) {
        if (date == null) {
            return "";
        }
        long diff = now.getTime() - date.getTime();
        if (diff < MINUTE) {
            return "刚刚";
        } else if (diff < HOUR) {
            return diff / MINUTE + "分钟前";
        } else if (diff < DAY) {
            return diff / HOUR + "小时前";
        } else if (diff < 30 * DAY) {
            return diff / DAY + "天前";
        }
        return DateToString(date, "yyyy-MM-dd");
    }

    public String DateToString(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * Re-writes a date text from one pattern to another; "" when the value is null or doesn't parse.
     */
    public static String stringDateToStringData(String fromPattern, String toPattern, String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(fromPattern, Locale.CHINA).parse(value);
            return new SimpleDateFormat(toPattern, Locale.CHINA).format(date);
        } catch (ParseException e) {
            return "";
        }
    }

    /** True when the "yyyy-MM-dd" text is today's date. */
    public boolean isToday(String date) {
        if (StringUtils.isEmpty(date)) {
            return false;
        }
        try {
            Date day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date);
            return DateToString(day, "yyyy-MM-dd").equals(DateToString(new Date(), "yyyy-MM-dd"));
        } catch (ParseException e) {
            return false;
        }
    }
}
