/*
 * Drives the settings jobs end to end through the screens. MainActivity's drawer starts
 * SettingsActivity for a result, and its "appearance" entry starts AppearanceSettingsActivity.
 * Pickers, colour grids and list dialogs are then clicked as a user would. Robolectric does not
 * pass control between activities, so the helpers do it by hand: MainActivity is paused and
 * stopped while a settings screen is built, then restarted, given a cancelled result and resumed.
 * The effect of each change is checked on that return. MainActivityTest.newHome resets the home
 * folder before each test. State passes between the screens through the default shared preferences
 * and the external storage directory.
 */
package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Settings.AppearanceSettingsActivity;
import ru.net.dravetec.TinyNotepad.Settings.SettingsActivity;
import ru.net.dravetec.tinynotepad.R;

import static ru.net.dravetec.TinyNotepad.MainActivityTest.answer;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.browse;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.clickPreference;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.idle;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.preference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14 and J15 through the screens: drawer "settings", its pickers, "appearance", drawer "restore". */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * The application whose default shared preferences both the screens and AppSettings use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Root of the emulated external storage. Folders made here are what the file pickers browse.
     */
    private final File sd = Environment.getExternalStorageDirectory();
    /**
     * Set by each test from StartApp.launchController. The helpers below drive its life cycle.
     */
    private ActivityController<MainActivity> main;
    /** The keys AppSettings and the screens read, on the settings screen and on "appearance". */
    static final String[] SETTINGS = ("settings_app_home_dir settings_app_use_trash settings_app_backup_settings "
            + "settings_app_backup_settings_path settings_appearance settings_app_encrypt_new_notes "
            + "settings_app_encrypt_master_password settings_image_store settings_image_store_path "
            + "settings_drawer_image_store settings_editor_embed_image_scale").split(" ");
    /**
     * The keys that must exist on the second screen, the one reached through "appearance".
     */
    static final String[] APPEARANCE = ("settings_app_theme settings_app_folder_color_in_theme "
            + "settings_app_show_list_divider settings_explorer_folder_square_brackets settings_explorer_dont_show_date "
            + "settings_explorer_font_size settings_explorer_folder_font settings_explorer_note_font "
            + "settings_explorer_note_encrypted_font settings_explorer_note_classified_font settings_editor_font "
            + "settings_editor_font_size settings_editor_list_item_symbol settings_card_dont_show_time "
            + "settings_card_title_font settings_card_body_font settings_card_date_font").split(" ");

    @Before
    public void setUp() {
        MainActivityTest.newHome();
    }

    /** Drawer item of MainActivity; returns the started activity's request, if any. */
    private ShadowActivity.IntentForResult drawer(int id) {
        // Returns null when the drawer item starts no activity for a result, as the restore item
        // does when it opens a dialog instead.
        MainActivityTest.drawer(main.get(), id);
        return shadowOf(main.get()).getNextStartedActivityForResult();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // MainActivity is paused and stopped first, as the system does when another activity
        // covers it. The new activity then gets create, start and resume from setup, and idle runs
        // the work it posted.
        main.pause().stop();
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** Back from settings: MainActivity restarts and receives the result. */
    private void back(Activity settings, ShadowActivity.IntentForResult request) {
        // Back finishes the settings screen. MainActivity then gets restart, the result for its
        // own request (cancelled and without data), and resume last, in the order Android delivers
        // them.
        settings.onBackPressed();
        main.restart();
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        main.resume();
        idle();
    }

    /** "appearance" on the settings screen opens the second screen. */
    static Activity appearance(Activity settings) {
        // The click only records the start intent on the settings screen's shadow. The activity is
        // then built from that intent by hand.
        clickPreference(settings, "settings_appearance");
        Activity appearance = Robolectric.buildActivity(AppearanceSettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        idle();
        return appearance;
    }

    static CharSequence summary(Activity settings, String key) {
        return preference(settings, key).getSummary();
    }

    static void ok(Dialog picker) {
        // Confirms the folder shown in the file picker dialog and lets the preference take the
        // choice.
        picker.findViewById(R.id.FileBrowserActivityOkBtn).performClick();
        idle();
    }

    @Test
    public void themeFromTheColourGridRestartsMainInIt() {
        main = StartApp.launchController();
        ShadowActivity.IntentForResult request = drawer(R.id.nav_action_settings);
        SettingsActivity settings = open(SettingsActivity.class, request.intent);
        Activity appearance = appearance(settings);
        // The key is passed as the assertion message, so a failure names the missing preference.
        for (String key : APPEARANCE) assertNotNull(key, preference(appearance, key));
        clickPreference(appearance, "settings_app_theme");
        // The colour dialog's view is a grid whose rows are ViewGroups of colour cells.
        ViewGroup grid = (ViewGroup) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
        ((ViewGroup) grid.getChildAt(1)).getChildAt(2).performClick(); // the 8th colour
        // The choice is stored before going back through both screens.
        idle();
        appearance.onBackPressed();
        back(settings, request);

        // On return MainActivity finishes itself and starts its replacement. The test builds the
        // replacement from the recorded intent to see the new theme applied.
        assertTrue(main.get().isFinishing());
        Intent restart = shadowOf(main.get()).getNextStartedActivity();
        MainActivity themed = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The eighth cell is theme 7, because theme numbers count from 0.
        int primary = app.getResources().getColor(R.color.colorPrimary_7);
        assertEquals(7, AppSettings.getAppTheme(app));
        // The toolbar takes the theme's primary colour, and the status bar takes its dark primary
        // colour.
        assertEquals(primary, ((ColorDrawable) themed.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(app.getResources().getColor(R.color.colorPrimaryDark_7), themed.getWindow().getStatusBarColor());
    }

    @Test
    public void homeFolderIsChosenWithThePicker() {
        // Other/Inside exists beforehand. Made is created through the picker's create button.
        new File(sd, "Other/Inside").mkdirs();
        main = StartApp.launchController();
        ShadowActivity.IntentForResult request = drawer(R.id.nav_action_settings);
        SettingsActivity settings = open(SettingsActivity.class, request.intent);
        for (String key : SETTINGS) assertNotNull(key, preference(settings, key));
        // clickPreference returns the picker dialog that the home folder preference opens.
        Dialog picker = clickPreference(settings, "settings_app_home_dir");
        // Going up from the current home folder lands in sd, where the create button then makes
        // Made.
        browse(picker, "..");
        picker.findViewById(R.id.FileBrowserActivityCreateBtn).performClick();
        idle();
        // The name is typed into the create prompt. The folder must then exist on disk.
        answer("Made");
        assertTrue(new File(sd, "Made").isDirectory());
        // Going into Made and back up shows that browsing still works after a create; then the
        // picker goes into Other.
        browse(picker, "Made");
        browse(picker, "..");
        browse(picker, "Other");
        ok(picker);
        String other = new File(sd, "Other").getAbsolutePath();
        // The summary shows the absolute path as soon as the choice is confirmed, before any
        // return to MainActivity.
        assertEquals(other, summary(settings, "settings_app_home_dir"));
        back(settings, request);

        assertEquals(other, AppSettings.getHomeDir(app));
        // After the return the explorer lists the new home, whose only entry is the folder Inside.
        assertEquals("[Inside]", MainActivityTest.rows(main.get()).toString());
    }

    @Test
    public void fontChosenInAppearanceIsStoredAndUsedByTheExplorer() throws Exception {
        // The machine's fonts: Android's own, where the app looks for them.
        File fonts = new File("/system/fonts"), font = new File(fonts, "Arvo-Bold.ttf");
        // Records which directory the test itself has to create, so only that one is removed
        // later. The value is null when /system/fonts exists, fonts when only its parent exists,
        // and the parent otherwise (mkdirs then makes both).
        File made = fonts.exists() ? null : fonts.getParentFile().exists() ? fonts : fonts.getParentFile();
        fonts.mkdirs();
        // The font is copied from the test resources only when it is missing, and only a copied
        // font is deleted afterwards.
        boolean own = !font.exists();
        try {
            if (own) {
                try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/Arvo-Bold.ttf")) {
                    Files.copy(in, font.toPath());
                }
            }
            // Gives the explorer a note as row 0, whose title shows the note font.
            MainActivityTest.write(new File(sd, "Notes").getAbsolutePath(), null, "Shopping");
            main = StartApp.launchController();
            // a font takes effect on return, and so does "System default" after it
            for (String name : new String[] {"Arvo Bold", "System default"}) {
                boolean system = name.equals("System default");
                ShadowActivity.IntentForResult request = drawer(R.id.nav_action_settings);
                SettingsActivity settings = open(SettingsActivity.class, request.intent);
                Activity appearance = appearance(settings);
                clickPreference(appearance, "settings_explorer_note_font");
                ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                for (int i = 0; i < choices.getCount(); i++) {
                    // Clicks the entry whose text equals the name, using the same value for
                    // position and id.
                    if (name.equals(choices.getItemAtPosition(i))) choices.performItemClick(null, i, i);
                }
                idle();
                assertEquals(name, summary(appearance, "settings_explorer_note_font"));
                // A chosen font stores its file path next to the name. "System default" leaves no
                // path, so the read returns the null default.
                assertEquals(system ? null : font.getPath(), PreferenceManager.getDefaultSharedPreferences(app)
                        .getString("settings_explorer_note_font_path", null));
                appearance.onBackPressed();
                back(settings, request);

                ListView list = main.get().findViewById(R.id.explorerListView);
                TextView title = list.getAdapter().getView(0, null, list).findViewById(R.id.entity_name_view);
                // The row title takes exactly the typeface AppSettings reports. Only in the
                // "System default" pass is that Typeface.DEFAULT.
                assertEquals(AppSettings.getNoteTypeface(app), title.getTypeface());
                assertEquals(system, Typeface.DEFAULT.equals(title.getTypeface()));
            }
        } finally {
            if (own) font.delete();
            if (made != null) {
                fonts.delete();
                made.delete();
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @SuppressWarnings("unchecked")
    public void backupIsWrittenOnReturnAndRestoredFromTheDrawer() throws Exception {
        new File(sd, "Backup").mkdirs();
        // A master password is stored before the backup is made, so the test can check that it
        // stays out of the file.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("settings_app_encrypt_master_password", "secret").commit();
        main = StartApp.launchController();
        ShadowActivity.IntentForResult request = drawer(R.id.nav_action_settings);
        SettingsActivity settings = open(SettingsActivity.class, request.intent);
        // Turns the backup on. The path preference then opens the folder picker.
        clickPreference(settings, "settings_app_backup_settings");
        Dialog picker = clickPreference(settings, "settings_app_backup_settings_path");
        // Goes up from the home folder to sd and then into Backup.
        browse(picker, "..");
        browse(picker, "Backup");
        ok(picker);
        // The backup file is written when MainActivity gets control back.
        back(settings, request);

        File backup = new File(sd, "Backup/tiny_notepad_settings.backup");
        Map<String, ?> saved;
        // Reads the raw object the export wrote, which must be a map from keys to values.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(backup))) {
            saved = (Map<String, ?>) in.readObject();
        }
        assertTrue((Boolean) saved.get("settings_app_backup_settings"));
        // The home folder in the file is sd/Notes, the one MainActivityTest.newHome set up.
        assertEquals(new File(sd, "Notes").getAbsolutePath(), saved.get("settings_app_home_dir"));
        assertFalse(saved.containsKey("settings_app_encrypt_master_password"));

        // The sort order is changed after the backup was written. The restore must undo the
        // change.
        shadowOf(main.get()).clickMenuItem(R.id.action_sort_dt_down);
        assertEquals(304, AppSettings.getExplorerSortOrder(app));
        // Restore starts no activity for a result; it opens a file picker dialog instead.
        assertNull(drawer(R.id.nav_action_settings_restore));
        // the open-file picker has room for its rows (text measured for real, as on a device)
        ListView files = ShadowDialog.getLatestDialog().findViewById(R.id.fileBrowserList);
        // With native graphics the text is measured as on a device. Every row of the picker's list
        // must then be laid out as a child view, so none is cut off.
        assertEquals(files.getCount(), files.getChildCount());
        // Choosing the backup file in the picker imports it at once.
        browse(ShadowDialog.getLatestDialog(), "tiny_notepad_settings.backup");

        // The restore sets the sort order back to 0.
        assertEquals(0, AppSettings.getExplorerSortOrder(app));
        // The preferences must hold exactly what the backup saved plus the password, which the
        // import leaves as it was.
        Map<String, Object> restored = new HashMap<>(saved);
        restored.put("settings_app_encrypt_master_password", "secret");
        assertEquals(restored, PreferenceManager.getDefaultSharedPreferences(app).getAll());
    }
}
