/*
 * Keeps home-screen widgets in step with note files. Each widget id is stored in AppSettings with
 * a note file name and a theme, and the static entry points let the rest of the app refresh,
 * relink or mark widgets lost when a file changes, is renamed or disappears. A refresh checks that
 * the file exists and loads it as a NoteFile with the master password. renderNote then picks a
 * layout by the note's mode and theme, fills its text, attaches a tap intent that opens the note's
 * editor, and writes the registration back. A missing file leads to showLostWidget, and onDeleted
 * drops the registration of removed widgets.
 */
package ru.net.dravetec.TinyNotepad.Widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.model.DatedNoteFile;
import ru.net.dravetec.TinyNotepad.model.ListNoteFile;
import ru.net.dravetec.TinyNotepad.model.NoteFile;
import ru.net.dravetec.tinynotepad.R;

public class WidgetProvider extends AppWidgetProvider
{
    private static final String LOG_TAG = WidgetProvider.class.getSimpleName();

    /**
     * Maps a theme number to a list layout: 1 to 5 pick the matching flat layout, and any other
     * value, including 0 or an out-of-range number, falls back to flat_0.
     */
    private static RemoteViews createListViews(Context context, int theme)
    {
        switch(theme) {
            case 1:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_list_flat_1);
            case 2:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_list_flat_2);
            case 3:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_list_flat_3);
            case 4:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_list_flat_4);
            case 5:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_list_flat_5);
            default:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_list_flat_0);
        }
    }

    /**
     * Uses the same theme mapping as createListViews, for the card layouts drawn for mode 8 notes.
     */
    private static RemoteViews createCardViews(Context context, int theme)
    {
        switch(theme) {
            case 1:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_card_flat_1);
            case 2:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_card_flat_2);
            case 3:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_card_flat_3);
            case 4:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_card_flat_4);
            case 5:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_card_flat_5);
            default:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_card_flat_0);
        }
    }

    /**
     * Uses the same theme mapping for the plain note layouts, which also carry the lost message
     * drawn by showLostWidget.
     */
    private static RemoteViews createNoteViews(Context context, int theme)
    {
        switch(theme) {
            case 1:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_1);
            case 2:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_2);
            case 3:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_3);
            case 4:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_4);
            case 5:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_5);
            default:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_0);
        }
    }

    /**
     * Serves mode 16 notes and picks the same layout for each theme as createNoteViews.
     */
    private static RemoteViews createNoteViewsFallback(Context context, int theme)
    {
        switch(theme) {
            case 1:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_1);
            case 2:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_2);
            case 3:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_3);
            case 4:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_4);
            case 5:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_5);
            default:
                return new RemoteViews(context.getPackageName(), R.layout.widget1x1_note_flat_0);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // The appWidgetIds argument is not used; every widget of this provider is queried and
        // redrawn.
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        for(int appWidgetId: widgetIds) {
            String fileName = AppSettings.getWidgetValue(context, appWidgetId);
            // A widget with no stored file name, such as one whose configuration was never
            // finished, is left as it is.
            if(fileName==null) continue;
            refreshWidget(context, appWidgetId, fileName, AppSettings.getWidgetTheme(context, appWidgetId));
        }
    }

    /**
     * Marks every widget registered for fileName as lost, for example after the note is deleted; a
     * file with no registered widgets does nothing.
     */
    public static void showLostWidgets(Context context, String fileName)
    {
        int[] widgetIds = AppSettings.getWidgetIds(context, fileName);
        if(widgetIds == null) return;

        for(int widgetId: widgetIds) {
            showLostWidget(context, widgetId, fileName, AppSettings.getWidgetTheme(context, widgetId));
        }
    }

    public static void relinkWidgets(Context context, String renamedFrom, String renamedTo)
    {
        int[] widgetIds = AppSettings.getWidgetIds(context, renamedFrom);
        if(widgetIds==null) return;

        for(int widgetId: widgetIds) {
            // The theme is read before removeWidget, so it can be written back under the new
            // registration.
            int theme = AppSettings.getWidgetTheme(context, widgetId);

            // This is checked for each widget, so if the target file is missing, every widget of
            // the old name shows the lost message and is unregistered from it.
            if(!FileUtils.exists(renamedTo)) {
                showLostWidget(context, widgetId, renamedFrom, theme);
                continue;
            }
            // Moves the registration: the id leaves the old file's list, the widget's value points
            // to the new name, and the id joins the new file's list before the redraw.
            AppSettings.removeWidget(context, widgetId, renamedFrom);
            AppSettings.setWidgetValue(context, widgetId, renamedTo);
            AppSettings.addWidgetId(context, renamedTo, widgetId);
            AppSettings.setWidgetTheme(context, widgetId, theme);
            refreshWidget(context, widgetId, renamedTo, theme);
        }
    }

    /**
     * Redraws each widget registered for fileName with its own stored theme, for example after the
     * note was saved.
     */
    public static void refreshWidgets(Context context, String fileName)
    {
        int[] widgetIds = AppSettings.getWidgetIds(context, fileName);
        if(widgetIds == null) return;

        for(int widgetId: widgetIds) {
            refreshWidget(context, widgetId, fileName, AppSettings.getWidgetTheme(context, widgetId));
        }
    }

    /**
     * The settings activity calls this method, which renders without refreshWidget's existence and
     * signature checks, so a newly chosen note is drawn and registered at once.
     */
    public static void updateWidget(Context context, int appWidgetId, String fileName, int theme)
    {
        NoteFile noteFile = loadNote(context, fileName);
        renderNote(context, appWidgetId, noteFile, theme);
    }

    private static void refreshWidget(Context context, int appWidgetId, String fileName, int theme)
    {
        // A missing file is never loaded; the widget gets the lost message instead.
        if(!FileUtils.exists(fileName)) {
            showLostWidget(context, appWidgetId, fileName, theme);
            return;
        }
        NoteFile noteFile = loadNote(context, fileName);
        // Only notes with the app's header are re-rendered here. For any other note the widget keeps its
        // current views.
        if(noteFile.isSigned()) {
            renderNote(context, appWidgetId, noteFile, theme);
        }
    }

    /**
     * The note's folder is taken from the file's own path, and the master password from settings
     * is handed to NoteFile.create.
     */
    private static NoteFile loadNote(Context context, String fileName)
    {
        String parentPath = FileUtils.getParentPath(fileName);
        return NoteFile.create(parentPath, fileName, AppSettings.getMasterPassword(context));
    }

    private static void renderNote(Context context, int appWidgetId, NoteFile noteFile, int theme)
    {
        // The target activity depends on the note's mode, so a tap opens the editor that matches
        // the note type.
        Intent editIntent = new Intent(context, UiHelper.getActivityClass(noteFile.getMode()));
        editIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        // The extra named "path" carries the note's title, not its folder.
        String path = noteFile.getTitle();
        String filename = noteFile.getFileName();

        editIntent.putExtra("path", path);
        editIntent.putExtra("filename", filename);
        editIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        Log.d(LOG_TAG, "##### path = " + path + " filename = " + filename + " ID = " + appWidgetId + " #######");

        // Each render rewrites the registration keyed by the note's own file name, so
        // refreshWidget, relinkWidgets and updateWidget all leave the settings matching what is
        // drawn.
        AppSettings.addWidgetId(context, filename, appWidgetId);
        AppSettings.setWidgetValue(context, appWidgetId, filename);
        AppSettings.setWidgetTheme(context, appWidgetId, theme);

        // Using the widget id as the request code keeps one PendingIntent per widget, since extras
        // alone do not make intents distinct. FLAG_CANCEL_CURRENT drops the previous intent so the
        // new extras take effect.
        PendingIntent appIntent = PendingIntent.getActivity(context, appWidgetId, editIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        RemoteViews views = null;
        switch (noteFile.getMode()) {
            // A mode 8 note is cast to DatedNoteFile for the footer date, so a mode 8 note of
            // another class would throw here; both the title and the content views open the note.
            case 8:
                views = createCardViews(context, theme);
                views.setTextViewText(R.id.widgetOptTextView, noteFile.getName());
                views.setTextViewText(R.id.widgetContentTextView, noteFile.getContent());
                views.setTextViewText(R.id.widgetFooterTextView, ((DatedNoteFile) noteFile).getFormattedDate());
                views.setOnClickPendingIntent(R.id.widgetContentTextView, appIntent);
                views.setOnClickPendingIntent(R.id.widgetOptTextView, appIntent);
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
                return;
            case 1:
                views = createNoteViews(context, theme);
                break;
            // The option line shows style and item count, for example style 3 with 12 items gives
            // "3/12"; the cast expects mode 2 notes to be ListNoteFile.
            case 2:
                views = createListViews(context, theme);
                views.setTextViewText(R.id.widgetContentTextView, noteFile.getName());
                views.setTextViewText(R.id.widgetOptTextView, String.valueOf(noteFile.getStyle()) + "/" + ((ListNoteFile) noteFile).getItemCount());
                views.setOnClickPendingIntent(R.id.widgetContentTextView, appIntent);
                views.setOnClickPendingIntent(R.id.widgetOptTextView, appIntent);
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
                return;
            case 16:
                views = createNoteViewsFallback(context, theme);
                break;
            default:
                // unsupported mode: the widget gets no views
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
                return;
        }

        // This is the shared tail for modes 1 and 16: only the name is shown, and only the content
        // view opens the note.
        views.setTextViewText(R.id.widgetContentTextView, noteFile.getName());
        views.setOnClickPendingIntent(R.id.widgetContentTextView, appIntent);
        AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
    }

    private static void showLostWidget(Context context, int appWidgetId, String fileName, int theme)
    {
        Log.d(LOG_TAG, "%%%%%%%%%%% showLostWidget: " + fileName);

        RemoteViews views = null;
        AppSettings.removeWidget(context, appWidgetId, fileName);

        // The lost message uses the plain note layout in the widget's own theme, whatever mode the
        // note had.
        views = createNoteViews(context, theme);
        views.setTextViewText(R.id.widgetContentTextView, context.getResources().getString(R.string.widget_lost));
        // A null intent removes the tap action, so tapping a lost widget opens nothing.
        views.setOnClickPendingIntent(R.id.widgetContentTextView, null);

        if(views != null) {
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Each deleted id's registration is removed from the file it pointed to; ids with a null
        // or empty stored name are skipped.
        for(int id: appWidgetIds) {
            String fileName = AppSettings.getWidgetValue(context, id);
            if(fileName == null || fileName.isEmpty()) continue;
            AppSettings.removeWidget(context, id, fileName);
        }
    }
}
