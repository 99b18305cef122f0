/*
 * Formats and parses dates and times for display with fixed patterns, and reads or sets a
 * TimePicker's time on both older and newer Android versions. The four shared formatters are built
 * once in the static block, using the default locale read when the class loads. Date and time
 * fields are set on a Calendar for the current moment before formatting.
 */
package ru.net.dravetec.TinyNotepad.Utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.Log;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class TimeFormats {
    private static final String logTag = TimeFormats.class.getSimpleName();
    // Read once, so a later change of the device locale does not reach these formatters.
    private static final Locale locale = Locale.getDefault();
    private static final DateFormat longDateFormat;
    private static final DateFormat shortDateFormat;
    private static final DateFormat timeFormat;
    private static final DateFormat dateTimeFormat;

    static {
        longDateFormat = new SimpleDateFormat("dd MMMM yyyy", locale);
        shortDateFormat = new SimpleDateFormat("dd.MM.yy", locale);
        timeFormat = new SimpleDateFormat("HH:mm", locale);
        dateTimeFormat = new SimpleDateFormat("HH:mm  dd MMMM yyyy", locale);
    }

    private TimeFormats() {}

    // Up to API 22 the older getCurrentHour call is used; later versions use getHour.
    @TargetApi(23)
    public static int getPickerHour(TimePicker picker) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return picker.getCurrentHour();
        } else {
            return picker.getHour();
        }
    }

    public static String currentTimestamp() {
        // A new formatter is made on each call. The fixed-width fields, from year down to second,
        // make these strings sort by time when compared as text.
        return new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", locale).format(new Date());
    }

    // Only hour and minute are set on the current moment, and HH:mm shows nothing else: 9 and 5
    // give "09:05".
    public static String formatTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return timeFormat.format(calendar.getTimeInMillis());
    }

    // monthOfYear is zero-based as in Calendar, so 0 means January; the result uses the full month
    // name in the default locale.
    public static String formatDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, monthOfYear);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        return longDateFormat.format(calendar.getTimeInMillis());
    }

    public static String formatShortDate(Date value) {
        return shortDateFormat.format(value);
    }

    // Any parse failure is logged, and the current moment is returned instead of an error.
    public static Date parseDateTime(String timeText, String dateText) {
        try {
            return dateTimeFormat.parse(dateText + "  " + timeText);
        } catch (Exception e) {
            Log.d(logTag, e.getLocalizedMessage());
        }
        return new Date();
    }

    @TargetApi(23)
    public static void setPickerTime(TimePicker picker, int hour, int minute) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        } else {
            picker.setHour(hour);
            picker.setMinute(minute);
        }
    }

    @TargetApi(23)
    public static int getPickerMinute(TimePicker picker) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return picker.getCurrentMinute();
        } else {
            return picker.getMinute();
        }
    }

    public static String formatLongDate(Date value) {
        return longDateFormat.format(value);
    }

    public static String formatDateTime(Date value) {
        return dateTimeFormat.format(value);
    }

    public static String formatClockTime(Date value) {
        return timeFormat.format(value);
    }

}
