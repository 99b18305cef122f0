/*
 * Robolectric tests that put pictures into a note through the editor and check what reaches the
 * note file. They use a file browser, the drawing screen, a gallery pick and a camera shot. setUp
 * points external storage at one root, makes a Notes home there and writes a note whose first line
 * is "Pic". Each test opens that note from the explorer with openNote, turns on editing and puts
 * the cursor at offset 4, just after "Pic\n". It then picks a menu item and finds the started
 * activity with started. The answer goes back by hand through receiveResult or a manually built
 * DrawerActivity. A back press saves the note, and stored reads the file back. The helpers call
 * MainActivityTest.idle after each UI step so queued work has run before the next assertion.
 */
package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import ru.net.dravetec.TinyNotepad.Drawer.DrawerActivity;
import ru.net.dravetec.TinyNotepad.Drawer.DrawerView;
import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteImageRulesTest;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.TextImageSpan;
import ru.net.dravetec.tinynotepad.R;

import static ru.net.dravetec.TinyNotepad.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J6, J7 from a note opened in the explorer. LEGACY: NATIVE decodeFile needs java.io opened. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class NoteImagesTest {

    /**
     * Holds the pictures, the DCIM folder and the Notes home, so file paths and provider Uris in
     * the tests are relative to it.
     */
    private File root;
    private File note;

    @Before
    public void setUp() throws Exception {
        MainActivityTest.clearCaches();
        // As on a device, DCIM and the app's files lie under the external storage root.
        root = Environment.getExternalStoragePublicDirectory("");
        // The app's external storage now resolves to the same root as the test files, which is why
        // the viewer Uri below ends in external/Pics/cat.png.
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        File home = new File(root, "Notes");
        home.mkdirs();
        // The explorer lists this folder, so the note written next shows as the row "Pic".
        AppSettings.setHomeDir(RuntimeEnvironment.getApplication(), home.getAbsolutePath());
        // Offset 4 in "Pic\nhello\n" is the "h" of "hello", where the tests insert pictures.
        note = MainActivityTest.write(home.getAbsolutePath(), null, "Pic\nhello\n");
    }

    /**
     * Makes the folder first, then wraps the path that NoteImageRulesTest.png returns for a w by h
     * picture.
     */
    static File png(File dir, String name, int w, int h) throws Exception {
        dir.mkdirs();
        return new File(NoteImageRulesTest.png(dir, name, w, h));
    }

    /** The next activity started (for a result) whose intent names `what`. */
    static Intent started(Activity a, String what) {
        // Each call takes intents off the queue, and ones that don't match are dropped, so each
        // expected start can be found only once.
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(a).getNextStartedActivityForResult()) != null) {
            // Matches by substring of the whole intent text, so `what` can be an action or an
            // activity class name.
            if (r.intent.toString().contains(what)) return r.intent;
        }
        throw new AssertionError("not started: " + what);
    }

    /** Opens the note from the explorer, as a tap on its row does, and waits for it to load. */
    static Activity openNote() throws Exception {
        Activity main = StartApp.launch();
        MainActivityTest.click(main, "Pic");
        Activity editor = MainActivityTest.follow(main);
        // The body becomes visible only once the note has loaded, so assertions on its text must
        // wait for this.
        MainActivityTest.await(() -> editor.findViewById(R.id.body).getVisibility() == View.VISIBLE);
        return editor;
    }

    static EditText body(Activity editor) {
        return editor.findViewById(R.id.body);
    }

    static TextImageSpan[] spans(Activity editor) {
        // Covers the whole text, so spans come back in text order and index 0 is the first
        // picture.
        return body(editor).getText().getSpans(0, body(editor).length(), TextImageSpan.class);
    }

    static String stored(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** A long press on the character at offset, with the finger on its left edge. */
    static void longPress(Activity editor, int offset) {
        EditText body = body(editor);
        Layout layout = body.getLayout();
        int line = layout.getLineForOffset(offset);
        // Layout coordinates leave out the padding, so it is added back. The extra pixel keeps the
        // point inside the character at offset, not on its boundary with the previous one.
        float x = body.getTotalPaddingLeft() + layout.getPrimaryHorizontal(offset) + 1;
        // Vertical middle of the line that holds the offset.
        float y = body.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        // The down event comes first so the view knows where the press is before the long click
        // fires, and the cancel then ends the gesture without a tap.
        touch(body, MotionEvent.ACTION_DOWN, x, y);
        body.performLongClick();
        touch(body, MotionEvent.ACTION_CANCEL, x, y);
        idle();
    }

    static void menu(Activity a, int item) {
        shadowOf(a).clickMenuItem(item);
        idle();
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same, and 0 is the meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static void click(Activity a, int button) {
        a.findViewById(button).performClick();
        idle();
    }

    /** Slides the seek bar of the dialog shown last and presses its positive button. */
    static void slide(int seekBarId, int progress) {
        ((SeekBar) MainActivityTest.dialog().findViewById(seekBarId)).setProgress(progress);
        // Confirms the dialog so the new value is applied before the caller's assertion.
        MainActivityTest.answer(null);
    }

    @Test
    public void fileImageIsKeptInTheNoteAndOpensForViewing() throws Exception {
        // A 40 by 20 PNG outside the image store.
        File cat = png(new File(root, "Pics"), "cat.png", 40, 20);
        Activity editor = openNote();
        menu(editor, R.id.action_edit);
        body(editor).setSelection(4);
        // Opens the app's file browser dialog, which browse then walks folder by folder.
        menu(editor, R.id.action_insert_image_file);
        Dialog files = ShadowDialog.getLatestDialog();
        MainActivityTest.browse(files, "Pics");
        MainActivityTest.browse(files, "cat.png");
        // The span keeps the absolute path of the chosen file.
        assertEquals(cat.getPath(), spans(editor)[0].getText());
        // Leaving the editor saves the note. The check uses endsWith so that anything the file
        // stores before the text does not affect it.
        editor.onBackPressed();
        idle();
        assertTrue(stored(note).endsWith("Pic\n[chitbook::image:" + cat.getPath() + "]hello\n"));

        Activity again = openNote();
        TextImageSpan[] shown = spans(again);
        assertEquals(1, shown.length);
        assertEquals(cat.getPath(), shown[0].getText());
        // Outside edit mode a long press on the picture opens it for viewing, not for drawing.
        longPress(again, 4);
        Intent view = shadowOf(again).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://ru.net.dravetec.tinynotepad.file_provider/external/Pics/cat.png",
                view.getData().toString());
        // The viewer gets a content Uri with read permission and no other flags.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());

        // With the image store on and no folder chosen for it, the picker opens at the root.
        PreferenceManager.getDefaultSharedPreferences(again).edit().putBoolean("settings_image_store", true).commit();
        menu(again, R.id.action_edit);
        menu(again, R.id.action_insert_image_file);
        assertEquals("/", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.FileBrowserActivityPathView)).getText().toString());
    }

    @Test
    public void drawingIsSavedAndReturnedIntoTheNote() throws Exception {
        Activity editor = openNote();
        menu(editor, R.id.action_edit);
        body(editor).setSelection(4);
        menu(editor, R.id.action_insert_image_draw);
        // Robolectric does not start the drawing activity itself, so it is built below from the
        // same intent the editor sent.
        Intent draw = started(editor, "DrawerActivity");
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, draw).setup().get();
        idle();
        DrawerView canvas = drawer.findViewById(R.id.drawerView);
        // One stroke from (10,10) through (60,40) to (100,80).
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_MOVE, 60, 40);
        touch(canvas, MotionEvent.ACTION_UP, 100, 80);
        click(drawer, R.id.drawerBrushColorButton);
        slide(R.id.StmColorPickerDialogHue, 0);
        assertEquals(0xff551414, canvas.getDrawColor());
        click(drawer, R.id.drawerBrushSizeButton);
        slide(R.id.messageDialogSeekBar, 20);
        assertEquals(20, canvas.getStrokeWidth());
        click(drawer, R.id.drawerBrushOpacityButton);
        slide(R.id.messageDialogSeekBar, 50);
        // 127 is half of 255 rounded down.
        assertEquals(127, canvas.getDrawAlpha());
        click(drawer, R.id.drawerFillerButton);
        slide(R.id.StmColorPickerDialogValue, 1000);
        // With the eraser on, the brush color button is hidden, and pressing the eraser button
        // again at 208 turns it back off.
        click(drawer, R.id.drawerEraserButton);
        assertEquals(View.INVISIBLE, drawer.findViewById(R.id.drawerBrushColorButton).getVisibility());
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 10);
        touch(canvas, MotionEvent.ACTION_UP, 30, 30);
        click(drawer, R.id.drawerEraserButton);
        // OK saves the drawing and finishes the activity with its path in the "filepath" extra.
        menu(drawer, R.id.drawer_action_ok);

        assertTrue(drawer.isFinishing());
        Intent result = shadowOf(drawer).getResultIntent();
        String path = result.getStringExtra("filepath");
        assertTrue(path.startsWith(AppSettings.getImageStorePath(drawer) + "/"));
        // A PNG file starts with one byte and then the letters "PNG", so characters 1 to 3 name
        // the format.
        assertEquals("PNG", stored(new File(path)).substring(1, 4));
        Bitmap picture = BitmapFactory.decodeFile(path);
        // The saved picture has exactly the canvas size.
        assertEquals(canvas.getWidth(), picture.getWidth());
        assertEquals(canvas.getHeight(), picture.getHeight());

        // Hands the drawing's result back to the editor, which puts it in at the cursor.
        shadowOf(editor).receiveResult(draw, Activity.RESULT_OK, result);
        idle();
        editor.onBackPressed();
        idle();
        assertTrue(stored(note).endsWith("Pic\n[chitbook::image:" + path + "]hello\n"));
    }

    /** The platform's media store as a gallery sees it: the picked image has the DATA path. */
    public static class MediaStoreProvider extends ContentProvider {
        static String data;
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] columns, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(columns);
            if (data != null) cursor.addRow(new Object[] {data});
            return cursor;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    static void install(String pkg, String action, String scheme) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        pm.addActivityIfNotPresent(app);
        pm.addIntentFilterForActivity(app, filter);
    }

    @Test
    public void galleryAndCameraPicturesGoIntoTheNote() throws Exception {
        MediaStoreProvider.data = png(new File(root, "Pictures"), "dog.png", 30, 30).getPath();
        ProviderInfo media = new ProviderInfo();
        media.authority = MediaStore.AUTHORITY;
        // Registers the fake provider under the media store authority, so media content Uris reach
        // it.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(media);
        install("gallery", Intent.ACTION_PICK, "content");
        install("camera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The camera's output file goes into DCIM, which must exist.
        new File(root, Environment.DIRECTORY_DCIM).mkdirs();

        Activity editor = openNote();
        menu(editor, R.id.action_edit);
        body(editor).setSelection(4);
        // A pick that no provider answers, or that the media store has no row for, inserts nothing.
        for (String picked : new String[] {"content://other.gallery/7", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/8"}) {
            String data = MediaStoreProvider.data;
            MediaStoreProvider.data = null;
            menu(editor, R.id.action_insert_image_gallery);
            shadowOf(editor).receiveResult(started(editor, Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Uri.parse(picked)));
            idle();
            // Restores the picture path so the real pick below finds it.
            MediaStoreProvider.data = data;
        }
        assertEquals("Pic\nhello\n", body(editor).getText().toString());
        menu(editor, R.id.action_insert_image_gallery);
        Intent pick = started(editor, Intent.ACTION_PICK);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        idle();

        // A cancelled shot inserts nothing; the next one goes in after the gallery picture.
        menu(editor, R.id.action_insert_image_camera);
        shadowOf(editor).receiveResult(started(editor, MediaStore.ACTION_IMAGE_CAPTURE), Activity.RESULT_CANCELED, null);
        idle();
        menu(editor, R.id.action_insert_image_camera);
        Intent shot = started(editor, MediaStore.ACTION_IMAGE_CAPTURE);
        // The app chooses where the camera writes and passes it as a content Uri.
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes where the provider Uri points: DCIM under the "external" root.
        try (OutputStream out = new FileOutputStream(new File(root, output.getPath().substring(10)))) {
            Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result carries no data, because the picture is already in the file the app
        // named.
        shadowOf(editor).receiveResult(shot, Activity.RESULT_OK, null);
        idle();

        TextImageSpan[] shown = spans(editor);
        assertEquals(2, shown.length);
        assertEquals(MediaStoreProvider.data, shown[0].getText());
        File photo = new File(shown[1].getText());
        assertEquals(new File(root, Environment.DIRECTORY_DCIM), photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg") && photo.length() > 0);
        editor.onBackPressed();
        idle();
        // The photo marker follows the gallery marker directly, since the cursor moved past the
        // first picture when it was inserted.
        assertTrue(stored(note).endsWith("Pic\n[chitbook::image:" + MediaStoreProvider.data
                + "][chitbook::image:" + photo.getPath() + "]hello\n"));
    }

    @Test
    public void longPressInEditModeRedrawsTheImageInPlace() throws Exception {
        File cat = png(new File(root, "Pics"), "cat.png", 40, 20);
        // Rewrites the existing note so it already holds a picture marker at offset 4.
        MainActivityTest.write(null, note.getPath(), "Pic\n[chitbook::image:" + cat.getPath() + "]hello\n");
        Activity editor = openNote();
        menu(editor, R.id.action_edit);
        longPress(editor, 4);
        Intent redraw = started(editor, "DrawerActivity");
        // The drawing screen is told where the picture sits, so its result can replace that one
        // marker.
        assertEquals(4, redraw.getIntExtra("offset", -1));
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class, redraw).setup().get();
        idle();
        DrawerView canvas = drawer.findViewById(R.id.drawerView);
        touch(canvas, MotionEvent.ACTION_DOWN, 5, 5);
        touch(canvas, MotionEvent.ACTION_UP, 25, 15);
        menu(drawer, R.id.drawer_action_ok);
        Intent result = shadowOf(drawer).getResultIntent();
        // A picture from outside the image store is saved there under its own name.
        String copy = AppSettings.getImageStorePath(drawer) + "/cat.png";
        assertEquals(copy, result.getStringExtra("filepath"));
        // The offset comes back unchanged with the result, and the editor uses it to swap the
        // marker at offset 4.
        assertEquals(4, result.getIntExtra("offset", -1));
        shadowOf(editor).receiveResult(redraw, Activity.RESULT_OK, result);
        idle();
        editor.onBackPressed();
        idle();
        // The note now points at the copy in the image store, not at the original picture.
        assertTrue(stored(note).endsWith("Pic\n[chitbook::image:" + copy + "]hello\n"));
    }
}
