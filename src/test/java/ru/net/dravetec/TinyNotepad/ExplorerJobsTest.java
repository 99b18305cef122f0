/*
 * Starts the whole app with StartApp.launch and drives the explorer as a user would, through taps,
 * long-press context menus, the drawer, the toolbar menu and dialog answers, most of them helpers
 * shared from MainActivityTest. Each check then looks at both the listed row titles and the files
 * on disk. setUp gives every test a fresh home folder holding a Work subfolder, so Work is present
 * in listings unless a test removes it. Notes are written with a fixed modification time so that
 * date sorts come out the same on every run, and the main looper is idled after each action so
 * that queued dialogs and list refreshes have happened before anything is checked.
 */
package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import ru.net.dravetec.TinyNotepad.About.AboutActivity;
import ru.net.dravetec.TinyNotepad.About.AboutFragment;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListActivity;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListEditorFragment;
import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteFragment;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Settings.SettingsActivity;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;
import ru.net.dravetec.tinynotepad.R;

import static ru.net.dravetec.TinyNotepad.MainActivityTest.answer;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.browse;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.click;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.contextAction;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.dialog;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.drawer;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExplorerJobsTest {

    private File home;

    @Before
    public void setUp() {
        // newHome clears the app's static caches and points the home setting at the Notes folder,
        // so settings from an earlier test do not leak in.
        home = MainActivityTest.newHome();
        new File(home, "Work").mkdirs();
    }

    /**
     * The file name comes from the first line of text; setting the time afterwards overrides the
     * time of the write.
     */
    static File note(File dir, String text, long time) {
        File file = MainActivityTest.write(dir.getAbsolutePath(), null, text);
        file.setLastModified(time);
        return file;
    }

    static void menu(Activity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Menu actions may post work to the main looper; idling runs it before the caller looks at
        // the screen.
        idle();
    }

    static String title(Activity activity) {
        // The toolbar title is a CharSequence; converting it lets it be compared with plain
        // strings.
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void browseEntersAndLeavesFoldersWithTheTitleFollowing() {
        // Gives Work a subfolder so its listing is exactly ".." and "Old".
        new File(home, "Work/Old").mkdirs();
        Activity activity = StartApp.launch();
        assertEquals("Notes", title(activity));

        click(activity, "Work");
        assertEquals("Work", title(activity));
        // Inside a subfolder the first row is "..", which leads back up.
        assertEquals(Arrays.asList("..", "Old"), MainActivityTest.rows(activity));

        click(activity, "..");
        assertEquals("Notes", title(activity));

        click(activity, "Work");
        // Back inside a folder goes up one level rather than closing the screen.
        activity.onBackPressed();
        assertEquals("Notes", title(activity));
        assertTrue(MainActivityTest.rows(activity).contains("Work"));
        activity.onBackPressed();
        // Back at the home folder finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renameFromTheContextMenu() {
        note(home, "Plan\nsteps", 1000);
        Activity activity = StartApp.launch();
        contextAction(activity, "Plan", R.id.explorer_context_item_rename);
        // The answer becomes the new first part of the file name, and the .cbt extension is kept.
        answer("Goals");
        assertTrue(new File(home, "Goals.cbt").exists());
        assertTrue(MainActivityTest.rows(activity).contains("Goals"));
    }

    @Test
    public void newFolderFromTheDrawer() {
        Activity activity = StartApp.launch();
        drawer(activity, R.id.nav_action_new_folder);
        // The question mark is dropped from the folder name, as it is from note names.
        answer("Ideas?");
        assertTrue(new File(home, "Ideas").isDirectory());
        assertTrue(MainActivityTest.rows(activity).contains("Ideas"));

        // With the trash bin open, the new-folder item opens no dialog, so the latest dialog is
        // still the earlier one.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        drawer(activity, R.id.nav_action_trash_bin);
        drawer(activity, R.id.nav_action_new_folder);
        assertEquals(last, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void eachSortItemOrdersAsItSaysAndIsKept() {
        // Times make name order a, b, c and date order b (1000000), c (2000000), a (3000000),
        // different from each other.
        note(home, "b\n", 1000000);
        note(home, "a\n", 3000000);
        note(home, "c\n", 2000000);
        Activity activity = StartApp.launch();
        menu(activity, R.id.action_sort_text_up);
        // The folder Work stays first under every sort order.
        assertEquals(Arrays.asList("Work", "a", "b", "c"), MainActivityTest.rows(activity));
        menu(activity, R.id.action_sort_text_down);
        assertEquals(Arrays.asList("Work", "c", "b", "a"), MainActivityTest.rows(activity));
        menu(activity, R.id.action_sort_dt_up);
        assertEquals(Arrays.asList("Work", "b", "c", "a"), MainActivityTest.rows(activity));
        menu(activity, R.id.action_sort_dt_down);
        assertEquals(Arrays.asList("Work", "a", "c", "b"), MainActivityTest.rows(activity));

        activity.finish();
        activity = StartApp.launch();
        // The last chosen order, newest first, is still applied after a fresh launch, so the
        // choice is stored.
        assertEquals(Arrays.asList("Work", "a", "c", "b"), MainActivityTest.rows(activity));
    }

    /**
     * Opens the folder picker from Plan's context menu, steps into Work, checks the picker now
     * shows Work's full path, then confirms.
     */
    private void pickWorkFolderFor(Activity activity, int action) {
        contextAction(activity, "Plan", action);
        AlertDialog browser = dialog();
        browse(browser, "Work");
        assertEquals(new File(home, "Work").getAbsolutePath(),
            ((TextView) browser.findViewById(R.id.FileBrowserActivityPathView)).getText().toString());
        browser.findViewById(R.id.FileBrowserActivityOkBtn).performClick();
        idle();
    }

    @Test
    public void copyAndMoveThroughTheFolderPicker() {
        note(home, "Plan\nsteps", 1000);
        Activity activity = StartApp.launch();
        pickWorkFolderFor(activity, R.id.explorer_context_item_copy);
        assertTrue(new File(home, "Work/Plan.cbt").exists());
        assertTrue(new File(home, "Plan.cbt").exists());

        // Removes the copy so the move meets no existing file of the same name.
        new File(home, "Work/Plan.cbt").delete();
        pickWorkFolderFor(activity, R.id.explorer_context_item_move);
        assertTrue(new File(home, "Work/Plan.cbt").exists());
        assertFalse(new File(home, "Plan.cbt").exists());
        assertFalse(MainActivityTest.rows(activity).contains("Plan"));
    }

    @Test
    public void copyAndTrashTakeTheWidgetsOfTheirNotesAlong() {
        Context app = RuntimeEnvironment.getApplication();
        // Turns the trash on through the same preference key the settings screen writes.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_app_use_trash", true).commit();
        File days = new File(home, "Trip/Days");
        days.mkdirs();
        File plan = note(home, "Plan\nsteps", 1000), monday = note(days, "Monday\nsea", 1000);
        ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
        // Both widgets use the same layout; the value they are later bound to is what the test
        // follows.
        int planWidget = host.createWidget(WidgetProvider.class, R.layout.widget1x1_note_flat_0);
        int mondayWidget = host.createWidget(WidgetProvider.class, R.layout.widget1x1_note_flat_0);
        // Binds each widget to a note path, so AppSettings records that path as the widget's
        // value.
        WidgetProvider.updateWidget(app, planWidget, plan.getPath(), 0);
        WidgetProvider.updateWidget(app, mondayWidget, monday.getPath(), 0);
        Activity activity = StartApp.launch();

        // the widget goes with the copied note, to the copy
        pickWorkFolderFor(activity, R.id.explorer_context_item_copy);
        assertEquals(new File(home, "Work/Plan.cbt").getPath(), AppSettings.getWidgetValue(app, planWidget));
        // a folder in the trash takes the widgets of the notes in its subfolders
        contextAction(activity, "Trip", R.id.explorer_context_item_delete);
        // The folder keeps its inner structure inside the trash, and the widget's stored path is
        // rewritten to the note's new place.
        assertEquals(AppSettings.getTrashDir(app) + "/Trip/Days/Monday.cbt", AppSettings.getWidgetValue(app, mondayWidget));
        // The widget view is refreshed too and still shows the note's first line as its title.
        assertEquals("Monday", ((TextView) host.getViewFor(mondayWidget).findViewById(R.id.widgetContentTextView)).getText().toString());
    }

    @Test
    public void deleteAsksFirstWhenTheTrashIsOff() {
        note(home, "Plan\nsteps", 1000);
        Activity activity = StartApp.launch();
        contextAction(activity, "Plan", R.id.explorer_context_item_delete);
        // With the trash off, delete asks first; the positive button confirms, and the note is
        // gone from disk and from the list.
        answer(null);
        assertFalse(new File(home, "Plan.cbt").exists());
        assertEquals(Arrays.asList("Work"), MainActivityTest.rows(activity));
    }

    @Test
    public void trashRestoreDeleteAndEmpty() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("settings_app_use_trash", true).commit();
        note(home, "Plan\nsteps", 1000);
        note(home, "Old\n", 1000);
        Activity activity = StartApp.launch();
        contextAction(activity, "Plan", R.id.explorer_context_item_delete);
        contextAction(activity, "Old", R.id.explorer_context_item_delete);
        // Folders can be trashed as well; afterwards the home listing is empty.
        contextAction(activity, "Work", R.id.explorer_context_item_delete);
        assertEquals(Arrays.asList(), MainActivityTest.rows(activity));

        drawer(activity, R.id.nav_action_trash_bin);
        // In the trash the toolbar shows the trash bin's name instead of a folder name.
        assertEquals(activity.getString(R.string.action_trash_bin), title(activity));
        assertEquals(Arrays.asList("..", "Work", "Old", "Plan"), MainActivityTest.rows(activity));
        // Restoring puts the note back in the home folder under its old name.
        contextAction(activity, "Plan", R.id.trash_bin_context_item_restore);
        assertTrue(new File(home, "Plan.cbt").exists());
        contextAction(activity, "Old", R.id.trash_bin_context_item_delete);
        // Deleting from inside the trash asks for confirmation as well.
        answer(null);
        assertEquals(Arrays.asList("..", "Work"), MainActivityTest.rows(activity));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The empty-trash action is shown while the trash has entries and hidden once it is
        // emptied.
        assertTrue(toolbar.getMenu().findItem(R.id.action_empty_trash_bin).isVisible());
        menu(activity, R.id.action_empty_trash_bin);
        answer(null);
        assertEquals(Arrays.asList(".."), MainActivityTest.rows(activity));
        assertFalse(toolbar.getMenu().findItem(R.id.action_empty_trash_bin).isVisible());

        click(activity, "..");
        // Leaving the trash shows home again, with only the restored Plan; Work was removed when
        // the trash was emptied.
        assertEquals(Arrays.asList("Plan"), MainActivityTest.rows(activity));
    }

    @Test
    public void aboutShowsTheVersionAndALink() {
        Activity activity = StartApp.launch();
        drawer(activity, R.id.nav_action_about);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Robolectric does not start the requested activity, so the About screen is built from the
        // captured intent.
        Activity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        TextView text = about.findViewById(R.id.AboutDialogTextView);
        assertTrue(text.getText().toString().contains(AppSettings.getVersionName()));
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        // Tapping the first link in the text starts a view intent.
        links[0].onClick(text);
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
    }

    @Test
    public void ratingPromptOnTheTenthStartAfterThreeDays() {
        Context app = RuntimeEnvironment.getApplication();
        // First launch four days back and eight launches counted, so the next launch makes nine
        // and the one after that makes ten.
        AppSettings.setAppRaterFirstLaunch(app, System.currentTimeMillis() - 4L * 24 * 3600 * 1000);
        AppSettings.setAppRaterLaunchCount(app, 8);
        StartApp.launch();
        // The ninth start shows no prompt.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        Activity activity = StartApp.launch();
        // The tenth start shows the prompt; two positive answers follow before the store intent is
        // sent and the never-ask flag is set.
        answer(null);
        answer(null);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=ru.net.dravetec.tinynotepad", store.getDataString());
        assertTrue(AppSettings.isAppRaterNever(app));
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land")
    public void twoPanesOpenEditorsBesideTheExplorer() {
        note(new File(home, "Work"), "Plan\nsteps", 1000);
        AppCompatActivity activity = (AppCompatActivity) StartApp.launch();
        click(activity, "Work");
        click(activity, "Plan");
        // In this layout tapping a note puts its editor in the placeholder beside the list instead
        // of starting an activity.
        Fragment note = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
        assertTrue(note instanceof NoteFragment);

        // Converting swaps the note editor for the list editor in the same pane.
        menu(activity, R.id.action_convert_to_list);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof ListEditorFragment);
        activity.onBackPressed();
        idle();
        // Back removes the editor pane.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder));
        // Back that closed the editor in view mode leaves the explorer in its folder
        assertEquals("Work", title(activity));

        MainActivity.startEntityIntent(activity, 1, new File(home, "Work").getAbsolutePath(), null);
        // The request that startEntityIntent sends is handed back by hand, since Robolectric does
        // not deliver it; here 1 with a folder path opens a NoteFragment in the pane.
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent",
            ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(activity).getNextStartedActivity()));
        idle();
        assertEquals("Work", title(activity));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof NoteFragment);

        drawer(activity, R.id.nav_action_about);
        // In two panes the About screen also opens as a fragment in the pane, and Back removes it.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) instanceof AboutFragment);
        activity.onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder));
    }

    @Test
    public void anEntityRequestOpensItsEditor() {
        Activity activity = StartApp.launch();
        // In the default one-pane layout, 2 with a folder path leads to the list editor started as
        // its own activity.
        MainActivity.startEntityIntent(activity, 2, home.getAbsolutePath(), null);
        Intent request = shadowOf(activity).getNextStartedActivity();
        ReflectionHelpers.callInstanceMethod(activity, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, request));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), editor.getComponent().getClassName());
        // The editor receives the folder through the "path" extra.
        assertEquals(home.getAbsolutePath(), editor.getStringExtra("path"));
    }

    @Test
    public void homeFolderCheckAsksForOneOrKeepsTheStorageRoot() {
        Context app = RuntimeEnvironment.getApplication();
        // With no home folder set, launch asks for one.
        AppSettings.setHomeDir(app, null);
        Activity activity = StartApp.launch();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative answer keeps the root of external storage as home.
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), AppSettings.getHomeDir(app));

        AppSettings.setHomeDir(app, null);
        activity = StartApp.launch();
        answer(null);
        // The positive answer opens the settings screen for a result.
        assertEquals(SettingsActivity.class.getName(),
            shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        AppSettings.setHomeDir(app, new File(home, "missing").getAbsolutePath());
        StartApp.launch();
        // A home folder that does not exist gives the home-folder error message.
        assertEquals(app.getString(R.string.error_check_home_dir),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void movesKeepTheNameAndReplaceOnlyWhenAsked() throws Exception {
        File plan = note(home, "Plan\nsteps", 1000);
        File trash = new File(home, "trash");
        trash.mkdirs();
        // Moves into the folder and returns the new path, keeping the file name.
        String moved = FileUtils.moveTo(plan.getPath(), trash.getPath(), true);
        assertEquals(new File(trash, "Plan.cbt").getPath(), moved);
        assertFalse(plan.exists());

        // Writes a new Plan.cbt at the old path, since the first one moved away.
        note(home, "Plan\nother", 1000);
        // With replace off and the name already taken in trash, moveTo returns null.
        assertNull(FileUtils.moveTo(plan.getPath(), trash.getPath(), false));
        assertEquals(moved, FileUtils.moveTo(plan.getPath(), trash.getPath(), true));
        // The body now ends with "other", which shows the second note replaced the first.
        assertTrue(MainActivityTest.body(new File(moved)).endsWith("other"));
        // Renaming keeps the folder and the .cbt extension.
        assertEquals(new File(trash, "Goals.cbt").getPath(), FileUtils.renameFile(moved, "Goals"));
        // a name without an extension, in a folder whose name has a dot, stays without one
        File memo = new File(home, "v1.2/memo");
        memo.getParentFile().mkdirs();
        assertTrue(memo.createNewFile());
        // The dot in "v1.2" is not taken as the start of the file's extension.
        assertEquals(new File(home, "v1.2/Goals").getPath(), FileUtils.renameFile(memo.getPath(), "Goals"));
    }
}
