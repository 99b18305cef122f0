/*
 * Decides at each call whether to ask the user to rate the app, using a launch counter and
 * first-launch time kept in AppSettings, then leads them through a chain of dialogs. checkAndShow
 * is the entry point and opens showEnjoyDialog, which branches to showRateDialog on yes or
 * showFeedbackDialog on no. Both follow-up dialogs set the "never" flag on refusal, or when
 * openStoreListing succeeds, and that flag makes every later checkAndShow return at once.
 */
package ru.net.dravetec.TinyNotepad;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Date;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.tinynotepad.R;

class AppRater
{
    private static final String TAG = AppRater.class.getSimpleName();

    static void checkAndShow(Context context)
    {
        // do nothing if rater is disabled
        if (AppSettings.isAppRaterNever(context)) { return; }

        // check first launch
        long firstLaunch = AppSettings.getAppRaterFirstLaunch(context);
        if (firstLaunch == 0L) {
            AppSettings.setAppRaterFirstLaunch(context, System.currentTimeMillis());
        }
        Log.d(TAG, "@@@@@@@@@@@@@ APP RATER firstLaunch = " + TimeFormats.formatDateTime(new Date(firstLaunch)) + " @@@@@@@@@@");

        // increment and store launch counter
        long count = AppSettings.getAppRaterLaunchCount(context);
        // Pre-increment so the stored and compared value is the new one: the call that stores 10
        // is the first to get past the threshold below.
        AppSettings.setAppRaterLaunchCount(context, ++count);
        Log.d(TAG, "@@@@@@@@@@@@@ APP RATER COUNT = " + count + " @@@@@@@@@@");

        // ensure minimal count
        if (count < 10) {
            return;
        }

        // ensure minimal period between first & current
        long timeToRate = AppSettings.getAppRaterFirstLaunch(context) + 3 * 24 * 60 * 60 * 1000;
        Log.d(TAG, "@@@@@@@@@@@@@ APP RATER timeToRate = " + TimeFormats.formatDateTime(new Date(timeToRate)) + " @@@@@@@@@@");

        // timeToRate is the first launch plus 3 days (3*24*60*60*1000 = 259,200,000 ms, within int
        // range before it is added to the long). The setting is re-read, so on the very first call
        // it sees the time just saved. Since the counter keeps growing past 10, every launch after
        // the three days shows the dialog until the never flag is set.
        if (System.currentTimeMillis() > timeToRate) {
            showEnjoyDialog(context);
        }
    }

    private static void showEnjoyDialog(Context context)
    {
        MessageDialog dialog = new MessageDialog();
        // The never flag is not touched here; only the two follow-up dialogs set it.
        dialog.setMessageResource(context, R.string.app_rater_enjoy_title)
            .setPositiveText(R.string.app_rater_yes_button)
            .setNegativeText(R.string.app_rater_not_button)
            .setPositiveCallback(messageDialog -> {
                showRateDialog(context);
            })
            .setNegativeCallback(messageDialog -> {
                showFeedbackDialog(context);
            });
        dialog.showDialog();
    }

    private static void showRateDialog(Context context)
    {
        MessageDialog dialog = new MessageDialog();
        dialog.setMessageResource(context, R.string.app_rater_rate_title)
            .setPositiveText(R.string.app_rater_ok_button)
            .setNegativeText(R.string.app_rater_no_button)
            .setPositiveCallback(messageDialog -> {
                // if app store was opened ok
                if (openStoreListing(context)) {
                    // The flag is set only when a store screen really opened; if both intents
                    // fail, the prompt returns on a later launch.
                    AppSettings.setAppRaterNever(context, true);
                }
            })
            .setNegativeCallback(messageDialog -> {
                AppSettings.setAppRaterNever(context, true);
            });
        dialog.showDialog();
    }

    private static void showFeedbackDialog(Context context)
    {
        MessageDialog dialog = new MessageDialog();
        dialog.setMessageResource(context, R.string.app_rater_feedback_title)
            .setPositiveText(R.string.app_rater_ok_button)
            .setNegativeText(R.string.app_rater_no_button)
            .setPositiveCallback(messageDialog -> {
                // if app store was opened ok
                if (openStoreListing(context)) {
                    AppSettings.setAppRaterNever(context, true);
                }
            })
            .setNegativeCallback(messageDialog -> {
                AppSettings.setAppRaterNever(context, true);
            });
        dialog.showDialog();
    }

    /**
     * Tries the market: scheme first, then the web listing URL, and returns true as soon as either
     * activity starts, or false when no app handles either one.
     */
    private static boolean openStoreListing(Context context)
    {
        boolean result = false;

        // intent for requesting market app
        Intent intent = new Intent(Intent.ACTION_VIEW);

        String appName = "ru.net.dravetec.tinynotepad";
        String storeName = "market://details?id=" + appName;
        intent.setData(Uri.parse(storeName));
        try
        {
            context.startActivity(intent);
            result = true;
        }
        catch (ActivityNotFoundException ex)
        {
            // Fallback for devices with no app registered for market: links; the same intent is
            // reused with new data.
            storeName = "https://play.google.com/store/apps/details?id=" + appName;
            intent.setData(Uri.parse(storeName));
            try {
                context.startActivity(intent);
                result = true;
            }
            catch (ActivityNotFoundException ex1) {
                return false;
            }
        }

        return result;
    }

}
