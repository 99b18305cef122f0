package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerEntry;
import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerStyle;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

import static org.junit.Assert.assertEquals;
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

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals(true, titles.contains("Work"));
        assertEquals(true, titles.contains("Shopping"));
    }
}
