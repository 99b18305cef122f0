package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerEntry;
import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerStyle;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.browser.FileEntry;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private File home;

    /**
     * Robolectric gives each test a new application, while the app keeps its preference editor and
     * explorer style, and FileProvider its storage roots, in static fields: clear them so that a test
     * reads and writes its own settings and files.
     */
    public static void clearCaches() {
        ReflectionHelpers.setStaticField(AppSettings.class, "editor", null);
        ReflectionHelpers.setStaticField(ExplorerStyle.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Clears the caches and makes the folder Notes on external storage the app's home folder. */
    public static File newHome() {
        clearCaches();
        File home = new File(Environment.getExternalStorageDirectory(), "Notes");
        home.mkdirs();
        AppSettings.setHomeDir(RuntimeEnvironment.getApplication(), home.getAbsolutePath());
        return home;
    }

    /** Writes a plain note the way the note editor saves one: into folder, or over file. */
    public static File write(String folder, String file, String text) {
        PlainNoteFile note = new PlainNoteFile(folder, file, null);
        note.setContent(text);
        note.updateContent(text);
        return new File(note.getFileName());
    }

    /** A note's header byte at index: 2 is the type, 1 the crypto flags. */
    public static byte header(File file, int index) throws Exception {
        return Files.readAllBytes(file.toPath())[index];
    }

    /** A note's body: what follows its 8-byte header. */
    public static String body(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return new String(bytes, 8, bytes.length - 8, "UTF-8");
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (editors load files on a thread). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The last activity that follow started. */
    public static ActivityController<? extends Activity> started;

    /** Starts the activity that the screen asked for last, as the platform would. */
    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<?> cls = Class.forName(intent.getComponent().getClassName());
        started = Robolectric.buildActivity((Class<Activity>) cls, intent).setup();
        idle();
        return started.get();
    }

    /** The dialog shown last, once the looper has shown what it was asked to. */
    public static AlertDialog dialog() {
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the text field of the dialog shown last, if text is given, and presses its positive button. */
    public static void answer(String text) {
        AlertDialog dialog = dialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.messageDialogEditText)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Taps the explorer row with this title. */
    public static void click(Activity activity, String title) {
        ListView list = activity.findViewById(R.id.explorerListView);
        int pos = rows(activity).indexOf(title);
        list.performItemClick(list.getChildAt(pos), pos, pos);
        idle();
    }

    /** Long-presses the explorer row with this title and picks the context menu item. */
    public static void contextAction(Activity activity, String title, int itemId) {
        ListView list = activity.findViewById(R.id.explorerListView);
        int pos = rows(activity).indexOf(title);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
        idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        idle();
    }

    /** Picks the item of MainActivity's drawer. */
    public static void drawer(Activity activity, int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The preference with this key on a settings screen. */
    public static Preference preference(Activity settings, String key) {
        return ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content)).findPreference(key);
    }

    /** Taps the preference on a settings screen; returns the dialog shown last. */
    public static Dialog clickPreference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == fragment.findPreference(key)) list.performItemClick(null, i, i);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row named so in the shown FileBrowserDialog. */
    public static void browse(Dialog picker, String name) {
        ListView list = picker.findViewById(R.id.fileBrowserList);
        for (int i = 0; i < list.getCount(); i++) {
            if (((FileEntry) list.getItemAtPosition(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                break;
            }
        }
        idle();
    }

    @Before
    public void setUp() {
        home = newHome();
        new File(home, "Work").mkdirs();
    }

    public static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.explorerListView);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((ExplorerEntry) list.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void startListsFoldersAndNotesOfTheHomeFolder() {
        write(home.getAbsolutePath(), null, "Shopping\nmilk");

        Activity activity = StartApp.launch();

        List<String> titles = rows(activity);
        assertEquals(2, titles.size());
        assertTrue(titles.contains("Work"));
        assertTrue(titles.contains("Shopping"));
    }
}
