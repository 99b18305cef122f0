/*
 * Robolectric tests of how NoteView turns stored image references into picture spans and writes
 * them back. They also cover how thumbnails are sized from the view width and cached per width,
 * how BitmapScaler shrinks pictures, and how FileUtils names pictures in the image store. setUp
 * gives each test a fresh 400×300 NoteView with no padding and a 40×20 PNG in the app's pics
 * folder. The helpers build references, load stored text and read the spans back, and the last
 * test drives DrawerActivity to check an in-place redraw.
 */
package ru.net.dravetec.TinyNotepad.Editor.NoteEditor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import ru.net.dravetec.TinyNotepad.Drawer.DrawerActivity;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.BitmapScaler;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.TextImageSpan;
import ru.net.dravetec.TinyNotepad.MainActivityTest;
import ru.net.dravetec.tinynotepad.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules under J6/J7: image references in note text, thumbnails and their cache, scaling, names. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class NoteImageRulesTest {

    private Activity activity;
    private NoteView view;
    private File dir;
    private String cat;

    @Before
    public void setUp() throws Exception {
        // Caches left by an earlier test would otherwise answer the thumbnail lookups below.
        MainActivityTest.clearCaches();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme_0);
        view = new NoteView(activity, null);
        view.setPadding(0, 0, 0, 0);
        view.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        // An exact 400 px width with zero padding is the base that every expected thumbnail width
        // below is worked out from.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 300);
        dir = activity.getExternalFilesDir("pics");
        cat = png(dir, "cat.png", 40, 20);
    }

    /**
     * Writes a blank ARGB bitmap of w×h as PNG into dir and returns the file's path.
     */
    public static String png(File dir, String name, int w, int h) throws Exception {
        File f = new File(dir, name);
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getPath();
    }

    private static String ref(String path) {
        // Builds the stored form of an image reference, as NoteView reads it in and writes it
        // back.
        return "[chitbook::image:" + path + "]";
    }

    private void show(String stored) {
        // setContent takes the stored text, and resetContent rebuilds what the view shows from it.
        view.setContent(stored);
        view.resetContent();
    }

    private TextImageSpan[] spans() {
        Spanned text = view.getText();
        return text.getSpans(0, text.length(), TextImageSpan.class);
    }

    /**
     * Returns the bounds of the picture span that covers the character at offset; it throws if no
     * span is there.
     */
    private Rect thumb(int offset) {
        return view.getText().getSpans(offset, offset + 1, TextImageSpan.class)[0].getDrawable().getBounds();
    }

    private String cached(String image, int width) {
        // Builds the expected cache file: the picture's path with '/' made '_', then a dot and the
        // width. For example, /a/cat.png at width 100 becomes the images dir plus /_a_cat.png.100.
        return AppSettings.getImagesDir(activity) + "/" + image.replace('/', '_') + "." + width;
    }

    /** A file named like a picture that holds text: it decodes to nothing, as on a device. */
    private String notPicture() throws Exception {
        // With invalid data disallowed, the shadow decoder returns null for these bytes, as a real
        // decoder would.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File f = new File(dir, "notes.png");
        Files.write(f.toPath(), "not a picture".getBytes("UTF-8"));
        return f.getPath();
    }

    @Test
    public void referencesInTheTextBecomeImagesAndAreWrittenBack() throws Exception {
        String gif = dir + "/anim.gif";
        // The path is also named as plain text before its reference.
        String stored = "see " + cat + "\n" + ref(cat) + "x" + ref(dir + "/gone.png") + ref(gif);
        show(stored);

        String head = "see " + cat + "\n";
        // In the shown text the found picture becomes the single character '.', and the missing
        // file becomes the not-found marker. The gif reference and the plain path on the first
        // line stay as text.
        assertEquals(head + ".x[tn::image:FILE NOT FOUND]" + ref(gif), view.getText().toString());
        TextImageSpan[] images = spans();
        assertEquals(1, images.length);
        assertEquals(cat, images[0].getText());
        assertEquals(head.length(), view.getText().getSpanStart(images[0]));
        // getContent writes the picture back as its reference and keeps the not-found marker;
        // sharing puts [image] in the picture's place.
        assertEquals(head + ref(cat) + "x[tn::image:FILE NOT FOUND]" + ref(gif), view.getContent());
        assertEquals(head + "[image]x[tn::image:FILE NOT FOUND]" + ref(gif), view.getContentForSharing());

        // a file that is not a picture is marked like a missing one
        show(ref(cat) + ref(notPicture()));
        assertEquals(".[tn::image:FILE NOT FOUND]", view.getText().toString());
    }

    @Test
    public void copyAndPasteCarryTheReference() {
        show("ab" + ref(cat) + "cd");
        // Selection 1 to 4 of 'ab.cd' is 'b.c', and its picture is copied as the full reference.
        view.setSelection(1, 4);
        view.onTextContextMenuItem(android.R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("b" + ref(cat) + "c", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        view.setSelection(view.length());
        view.onTextContextMenuItem(android.R.id.paste);
        // Pasting at the end turns the copied reference back into a picture, which makes a second
        // span.
        assertEquals("ab.cdb.c", view.getText().toString());
        assertEquals(2, spans().length);
        assertEquals("ab" + ref(cat) + "cdb" + ref(cat) + "c", view.getContent());

        // shorter text pasted over a selection up to the end leaves the cursor after it
        clipboard.setPrimaryClip(ClipData.newPlainText("note-content", "z"));
        // Replacing offset 3 to the end of 'ab.cdb.c' with 'z' leaves 'ab.z' with the cursor at 4.
        view.setSelection(3, view.length());
        view.onTextContextMenuItem(android.R.id.paste);
        assertEquals("ab.z", view.getText().toString());
        assertEquals(4, view.getSelectionStart());
        // a text clip whose item holds a Uri pastes nothing
        clipboard.setPrimaryClip(new ClipData("image", new String[] {"text/plain"}, new ClipData.Item(Uri.fromFile(new File(cat)))));
        view.onTextContextMenuItem(android.R.id.paste);
        assertEquals("ab.z", view.getText().toString());
    }

    @Test
    public void thumbnailsFitTheViewWidthAndAreCachedPerWidth() throws Exception {
        String dog = png(dir, "dog.png", 10, 10);
        // Scale 4 (default): (400 - 0 padding) / 4 = 100 wide, height kept in proportion.
        assertTrue(view.insertImage(cat));
        // cat is 40×20, so the 100-wide thumbnail is 50 high, and a cache file for width 100 is
        // written.
        assertEquals(new Rect(0, 0, 100, 50), thumb(0));
        assertTrue(new File(cached(cat, 100)).exists());
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("settings_editor_embed_image_scale", "2").apply();
        assertTrue(view.insertImage(dog));
        // The second picture lands at offset 1, after the first. At scale 2 the 10×10 dog is
        // enlarged to 200×200.
        assertEquals(new Rect(0, 0, 200, 200), thumb(1));
        assertTrue(new File(cached(dog, 200)).exists());

        // A cached thumbnail of the width is used in place of the picture.
        png(new File(AppSettings.getImagesDir(activity)), new File(cached(cat, 200)).getName(), 200, 30);
        // The fake 200×30 cache file does not match cat's 2:1 ratio, so these bounds prove the
        // cache file was read in place of the picture.
        show(ref(cat));
        assertEquals(new Rect(0, 0, 200, 30), thumb(0));

        // Deleting one picture's thumbnails takes every width of it, and nothing of another.
        FileUtils.deleteCachedImages(activity, cat);
        assertFalse(new File(cached(cat, 100)).exists());
        assertFalse(new File(cached(cat, 200)).exists());
        assertTrue(new File(cached(dog, 200)).exists());

        view.setSelection(0);
        // A missing file is refused but still leaves the not-found marker at the cursor.
        assertFalse(view.insertImage(dir + "/gone.png"));
        assertTrue(view.getText().toString().startsWith("[tn::image:FILE NOT FOUND]"));
    }

    @Test
    public void largePicturesShrinkToFitSmallOnesKeepTheirSize() throws Exception {
        Bitmap wide = BitmapScaler.loadScaledBitmap(png(dir, "w.png", 400, 300), 100, 100);
        // Fitting 400×300 into 100×100 keeps the ratio: the width limit gives a factor of 1/4, so
        // the result is 100×75.
        assertEquals(100, wide.getWidth());
        assertEquals(75, wide.getHeight());
        Bitmap small = BitmapScaler.loadScaledBitmap(cat, 100, 100);
        assertEquals(40, small.getWidth());
        assertEquals(20, small.getHeight());
        // a file that is not a picture gives a blank one of the asked size to draw on
        Bitmap blank = BitmapScaler.loadScaledBitmap(notPicture(), 100, 80);
        assertEquals(100, blank.getWidth());
        assertEquals(80, blank.getHeight());
    }

    @Test
    public void picturesAreSavedUnderFreeNamesOrInPlaceInTheStore() throws Exception {
        String store = AppSettings.getImageStorePath(activity);
        assertEquals(store + "/cat.png", FileUtils.newImagePath(activity, "cat"));
        String inStore = png(new File(store), "cat.png", 40, 20);
        String second = FileUtils.newImagePath(activity, "cat");
        // Once cat.png exists, the next name adds an underscore and 36 hex digits and dashes. With
        // no name given, only that part is used.
        assertTrue(second.matches(store + "/cat_[-0-9a-f]{36}\\.png"));
        assertTrue(FileUtils.newImagePath(activity, null).matches(store + "/[-0-9a-f]{36}\\.png"));

        // A picture already in the store is redrawn in place, and its old thumbnails go.
        FileUtils.cacheImage(activity, inStore, Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888), 100);
        DrawerActivity drawer = Robolectric.buildActivity(DrawerActivity.class,
                new Intent().putExtra("filepath", inStore)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View canvas = drawer.findViewById(R.id.drawerView);
        long t = SystemClock.uptimeMillis();
        // A short stroke from (5,5) to (20,10) draws on the canvas before OK is pressed.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 20, 10, 0));
        shadowOf(drawer).clickMenuItem(R.id.drawer_action_ok);
        // The result names the same path, the old thumbnail is gone and the store still holds one
        // file, so no copy was made.
        assertEquals(inStore, shadowOf(drawer).getResultIntent().getStringExtra("filepath"));
        assertFalse(new File(cached(inStore, 100)).exists());
        assertEquals(1, new File(store).list().length);
    }
}
