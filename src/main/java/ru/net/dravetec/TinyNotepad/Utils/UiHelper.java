/*
 * Static helpers for the editor screens: choosing an editor activity from a document type code,
 * Base64 and UTF-8 conversions, toasts, message dialogs, sharing, clipboard copy, storage
 * permission checks and soft keyboard control. No method keeps state between calls, and a private
 * constructor prevents instances. The dialog helpers build and show a MessageDialog. The delayed
 * helpers schedule their work on a java.util.Timer, so that work runs on a timer thread rather
 * than the caller's thread.
 */
package ru.net.dravetec.TinyNotepad.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

import ru.net.dravetec.TinyNotepad.Editor.CardEditor.CardActivity;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListActivity;
import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteActivity;
import ru.net.dravetec.TinyNotepad.Editor.TableEditor.TableActivity;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;

public class UiHelper
{
    private final static String TAG = UiHelper.class.getSimpleName();

    private UiHelper() {}

    // maps a document type code to its editor activity
    public static Class<?> getActivityClass(byte fileType)
    {
        // Only codes 2, 16 and 8 choose a specialised editor; every other value, including 0 and
        // negative bytes, falls through to NoteActivity.
        switch (fileType)
        {
            case 2:
            {
                return ListActivity.class;
            }
            case 16:
            {
                return TableActivity.class;
            }
            case 8:
            {
                return CardActivity.class;
            }
            default:
            {
                return NoteActivity.class;
            }
        }
    }


    public static String encodeBase64(byte []data)
    {
        // NO_WRAP produces a single line with no line breaks, the same flag decodeBase64 uses, so
        // output from here decodes there.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }


    public static void showLongToastText(Context context, String message)
    {
        // A null context makes the call do nothing instead of throwing; the other toast helpers
        // follow the same rule.
        if (context != null)
        {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    public static void restartActivity(Activity activity)
    {
        // finish only marks the activity to close, so it can still start a fresh instance of its
        // own class, which rebuilds the screen from scratch.
        activity.finish();
        activity.startActivity(new Intent(activity, activity.getClass()));
    }

    public static void shareText(Context context, String text)
    {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setType("text/plain");
        // No chooser is wrapped around the intent, and startActivity throws
        // ActivityNotFoundException if no installed app accepts ACTION_SEND for text/plain.
        context.startActivity(intent);
    }

    /**
     * Both ids are resolved to strings at once, and showDialog later casts context to Activity, so
     * the caller must pass an Activity.
     */
    public static void showMessageDialog(Context context, int titleId, int messageId)
    {
        // show modal message
        new MessageDialog().setTitleAndMessage(context, context.getResources().getString(titleId),
                context.getResources().getString(messageId)).showDialog();
    }

    @SuppressWarnings("ConstantConditions")
    public static void disablePermanentMenuKey(Context context)
    {
        try
        {
            // The private static field sHasPermanentMenuKey is overwritten through reflection so
            // the framework reports no hardware menu key; a failed lookup or write lands in the
            // catch block, which only logs.
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
            Log.d(TAG, ex.getLocalizedMessage());
        }
    }

    public static boolean hasStoragePermission(Context activityContext)
    {
        // Before Android 6.0 (API 23), storage permission is granted at install time, so there is
        // no runtime check to make.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        return ContextCompat.checkSelfPermission(activityContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static boolean ensureStoragePermission(Context context, int requestCode)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            return true;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            String []permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // The request casts context to Activity, so callers must pass one; false means the
            // request is pending, and the answer arrives in that activity's
            // onRequestPermissionsResult with the same requestCode.
            ActivityCompat.requestPermissions((Activity)context, permissions, requestCode);
            return false;
        }
        return true;
    }

    public static void showMessageAndFinish(final Activity activity, int title, int messageId)
    {
        // show modal message
        new MessageDialog().setTitleAndMessage(activity, activity.getResources().getString(title),
                activity.getResources().getString(messageId)).showDialog();

        // finish activity after delay
        Timer t = new Timer();
        // The activity is finished 3000 ms later on the Timer's background thread, whether or not
        // the user has already closed the dialog.
        t.schedule(new TimerTask()
        {
            @Override
            public void run() {activity.finish();}
        }, 3000);
    }

    public static void showShortToast(Context context, int messageId)
    {
        if (context != null)
        {
            Toast.makeText(context, context.getResources().getString(messageId), Toast.LENGTH_SHORT).show();
        }
    }

    public static void copyToClipboard(Context context, String data)
    {
        if (context != null)
        {
            // The label "text" is only the clip's description; a null service leaves the clipboard
            // unchanged.
            ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null)
            {
                clipboard.setPrimaryClip(ClipData.newPlainText("text", data));
            }
        }
    }

    public static byte []utf8Bytes(String text)
    {
        try {
            // UTF-8 is a standard Java charset, so the null return is reached only if the name
            // lookup fails; callers must still be ready for null.
            return text.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            Log.d(TAG, ex.getLocalizedMessage());
            ex.printStackTrace();
            return null;
        }
    }

    public static byte []decodeBase64(String text)
    {
        // Malformed input makes Base64.decode throw IllegalArgumentException, which is not caught
        // here.
        return Base64.decode(text, Base64.NO_WRAP);
    }

    public static String bytesToUtf8String(byte []data)
    {
        try
        {
            // Invalid UTF-8 sequences are replaced rather than rejected, so null comes back only
            // if the encoding lookup fails.
            return new String(data, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            Log.d(TAG, ex.getLocalizedMessage());
            ex.printStackTrace();
            return null;
        }
    }

    public static void setSoftKeyboardVisible(Context context, View inputView, boolean visible)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
        {
            if (visible)
            {
                // SHOW_IMPLICIT is a soft request that the system may ignore; hiding needs only
                // the view's window token.
                imm.showSoftInput(inputView, InputMethodManager.SHOW_IMPLICIT);
            }
            else
            {
                imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
            }
        }
        Log.d(TAG, "setSoftKeyboardVisible()");
    }

    public static void setSoftKeyboardVisibleDelayed(final Context context, final View view,
                                                     final boolean visible, int timeout)
    {
        if (timeout < 0)
        {
            // A negative timeout becomes 200 ms, and zero runs as soon as the timer thread is
            // free; the keyboard call is then made on that timer thread.
            timeout = 200;
        }
        // The timer ends its thread once the call has run.
        Timer t = new Timer();
        t.schedule(new TimerTask()
        {
            @Override
            public void run() {setSoftKeyboardVisible(context, view, visible); t.cancel();}
        }, timeout);
    }

    public static void setViewBackground(View view, Drawable drawable)
    {
        view.setBackground(drawable);
    }

    public static void showShortToastText(Context context, String message)
    {
        if (context != null)
        {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showLongToast(Context context, int messageId)
    {
        if (context != null)
        {
            Toast.makeText(context, context.getResources().getString(messageId), Toast.LENGTH_LONG).show();
        }
    }
}
