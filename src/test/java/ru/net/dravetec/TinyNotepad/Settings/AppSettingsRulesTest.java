/*
 * Checks, under Robolectric, how AppSettings maps the stored theme number to an activity style and
 * its colours, and how its settings backup is exported and imported. Each test writes the default
 * shared preferences directly, calls AppSettings, and then compares the result with colour
 * resources, with attributes resolved from an activity theme, or with the whole preference map.
 * The backup tests use a file in the app's files dir. One export is round-tripped, and two
 * hand-serialized objects of other kinds must be refused on import.
 */
package ru.net.dravetec.TinyNotepad.Settings;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.TypedValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.net.dravetec.TinyNotepad.MainActivityTest;
import ru.net.dravetec.tinynotepad.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules J14 and J15 rest on: theme and colour mapping, the settings backup. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsRulesTest {
    /**
     * The test application; its default shared preferences are the store AppSettings reads and
     * writes in every test here.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Resets the state that MainActivityTest's helper keeps between tests before the
        // preferences are taken, so no test sees another's settings.
        MainActivityTest.clearCaches();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Resolves an attribute through the activity's current theme. With resolveRefs set to true,
     * references are followed, so data holds the final colour int, or for a boolean 0 for false
     * and -1 for true. The return value of resolveAttribute is not checked.
     */
    private static int attr(Activity activity, int attr) {
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    @Test
    public void themeAppliesItsStyleAndColoursAndAnUnknownOneFallsBackToTheFirstColours() {
        // The theme must be stored before the activities are styled, because applyTheme and
        // applyNoActionBarTheme read it and return the number they applied.
        prefs.edit().putInt("settings_app_theme", 5).commit();
        Activity bar = Robolectric.buildActivity(Activity.class).get();
        Activity noBar = Robolectric.buildActivity(Activity.class).get();
        assertEquals(5, AppSettings.applyTheme(bar));
        assertEquals(5, AppSettings.applyNoActionBarTheme(noBar));
        assertEquals(app.getResources().getColor(R.color.colorPrimary_5), AppSettings.getPrimaryColor(app));
        for (Activity activity : new Activity[] {bar, noBar}) {
            assertEquals(AppSettings.getPrimaryColor(app), attr(activity, R.attr.colorPrimary));
            assertEquals(AppSettings.getPrimaryDarkColor(app), attr(activity, R.attr.colorPrimaryDark));
            assertEquals(AppSettings.getAccentColor(app), attr(activity, R.attr.colorAccent));
        }
        // A true boolean attribute resolves to -1, which has all bits set. So the plain style
        // keeps the action bar and the no-action-bar style turns it off, while both keep the same
        // three colours.
        assertEquals(-1, attr(bar, R.attr.windowActionBar));
        assertEquals(0, attr(noBar, R.attr.windowActionBar));

        // The test treats 15 as a number with no colour set of its own. The colour getters then
        // answer with the set-0 colours instead of failing.
        prefs.edit().putInt("settings_app_theme", 15).commit();
        assertEquals(app.getResources().getColor(R.color.colorPrimary_0), AppSettings.getPrimaryColor(app));
        assertEquals(app.getResources().getColor(R.color.colorAccent_0), AppSettings.getAccentColor(app));
    }

    @Test
    public void backupLeavesOutPasswordAndWidgetsAndRestoresTheRest() {
        String file = new File(app.getFilesDir(), "settings.backup").getPath();
        // A mix of String, boolean, int, long, float and string-set values. The password, the
        // encrypt flag and the three widget keys are the ones the backup must leave out.
        prefs.edit()
                .putString("settings_app_encrypt_master_password", "secret")
                .putBoolean("settings_app_encrypt_new_notes", true)
                .putString("widget_4", "/notes/a.cbt")
                .putInt("widget_theme_4", 2)
                .putStringSet("widget_/notes/a.cbt", Collections.singleton("4"))
                .putString("settings_app_home_dir", "/notes")
                .putBoolean("settings_app_use_trash", true)
                .putInt("settings_app_theme", 5)
                .putLong("app_rater_first_launch", 123L)
                .putFloat("settings_float", 1.5f)
                .commit();
        assertTrue(AppSettings.exportSettings(app, file));
        // These writes come after the export. The import must put the theme back to 5 and drop the
        // font size key, because the expected map below has no entry for it.
        prefs.edit().putInt("settings_app_theme", 9).putString("settings_editor_font_size", "24").commit();

        assertTrue(AppSettings.importSettings(app, file));
        // The values keep their boxed types: 5 stays Integer, 123L stays Long and 1.5f stays
        // Float. Map equality would fail if a type changed.
        Map<String, Object> expected = new HashMap<>();
        expected.put("settings_app_home_dir", "/notes");
        expected.put("settings_app_use_trash", true);
        expected.put("settings_app_theme", 5);
        expected.put("app_rater_first_launch", 123L);
        expected.put("settings_float", 1.5f);
        // what the backup leaves out stays as it was
        expected.put("settings_app_encrypt_master_password", "secret");
        expected.put("settings_app_encrypt_new_notes", true);
        expected.put("widget_4", "/notes/a.cbt");
        expected.put("widget_theme_4", 2);
        expected.put("widget_/notes/a.cbt", Collections.singleton("4"));
        // The whole map is compared, so any leftover key or any extra key fails the test.
        assertEquals(expected, prefs.getAll());
    }

    @Test
    public void backupWithOtherClassesIsRefusedAndChangesNothing() throws Exception {
        File file = new File(app.getFilesDir(), "settings.backup");
        // Neither object is the plain preference map that the export writes: one map holds a Date
        // value, and the other is a bare list of keys.
        HashMap<String, Object> withDate = new HashMap<>();
        withDate.put("settings_app_theme", new Date());
        ArrayList<String> list = new ArrayList<>(Collections.singletonList("settings_app_theme"));
        // This value is stored before the bad files, so the test can show that a refused import
        // leaves existing settings untouched.
        AppSettings.setHomeDir(app, "/notes");
        for (Object content : new Object[] {withDate, list}) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
                out.writeObject(content);
            }
            // Each file is overwritten with the next object and must be refused.
            assertFalse(AppSettings.importSettings(app, file.getPath()));
        }
        // A setting written after the refused imports still reads back, and so does the one
        // written before them.
        AppSettings.setExplorerSortOrder(app, 302);
        assertEquals("/notes", AppSettings.getHomeDir(app));
        assertEquals(302, AppSettings.getExplorerSortOrder(app));
    }
}
