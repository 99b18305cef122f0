/*
 * Converts between stored note text, where each image is a "[chitbook::image:<path>]" marker, and
 * the EditText display, where each image is one "." character carrying a TextImageSpan.
 * parseRichText turns markers into scaled bitmaps through a width-keyed cache. serializeText and
 * getPlainTextRange turn spans back into markers, and getDisplayText turns them into "[image]".
 * insertImage and replaceImage edit the live text, with replaceImage built on insertImage. Scaling
 * needs the EditText laid out with a positive width, since Bitmap.createScaledBitmap rejects a
 * width of zero.
 */
package ru.net.dravetec.TinyNotepad.Editor.NoteEditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.widget.EditText;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.TextImageSpan;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.tinynotepad.R;

public class NoteImageHelper {

    private static final String TAG = NoteImageHelper.class.getSimpleName();
    private Context context;
    private EditText editText;
    /**
     * Attached to every span this helper creates, so both parsed and inserted images report
     * clicks.
     */
    private TextImageSpan.ClickListener imageListener;


    NoteImageHelper(Context context, EditText editText, TextImageSpan.ClickListener imageListener) {
        this.context = context;
        this.editText = editText;
        this.imageListener = imageListener;
    }

    /**
     * Content width divided by the scale, truncated. For example a width of 1080 with 40 px
     * padding on each side and scale 2.0 gives 500.
     */
    private int calculateImageWidth(final float scaleFactor) {
        Log.d(TAG, "calculateImageWidth() editText.getWidth()=" + editText.getWidth());
        return (int) ((editText.getWidth()
                - editText.getTotalPaddingLeft() - editText.getTotalPaddingRight()) / scaleFactor);
    }


    SpannableStringBuilder parseRichText(String body) {
        if (body == null) return null;

        final float imageScaleFactor = AppSettings.getEditorEmbedImageScale(context);
        final String imagesCacheDir = AppSettings.getImagesDir(context);

        final SpannableStringBuilder ssb = new SpannableStringBuilder(body);

        // The path may hold no brackets and must end in a dot and three letters drawn from j, p,
        // g, n in either case, so ".jpg", ".png" and ".JPG" all match.
        final Pattern p = Pattern.compile("\\[chitbook::image:([^\\[\\]]+\\.[jpgnJPGN]{3})\\]");
        final int bmpWidth = calculateImageWidth(imageScaleFactor);
        boolean found = true;
        // Each pass rescans from the start because every replacement changes later indices. The
        // loop ends because each pass turns one marker into "." or "[tn::image:FILE NOT FOUND]",
        // and neither matches the pattern.
        while (found) {
            final String bodyText = ssb.toString();
            final Matcher m = p.matcher(bodyText);

            if (m.find()) {
                final String image = m.group(1);

                int start = m.start();

                if (!image.isEmpty()) {
                    final String imageRef = "[chitbook::image:" +
                            image + "]";
                    File f = new File(image);

                    if (!f.exists()) {
                        ssb.replace(start, start + imageRef.length(), "[tn::image:FILE NOT FOUND]");
                        continue;
                    }

                    Bitmap bmp;
                    // The cached thumbnail name depends on the width, so a changed scale or view
                    // width misses the cache and the image is rescaled.
                    final String bmpFile = FileUtils.getImageCacheFileName(imagesCacheDir, image, bmpWidth);
                    if (bmpFile != null && new File(bmpFile).exists()) {
                        bmp = BitmapFactory.decodeFile(bmpFile);
                    } else {
                        bmp = null;
                    }
                    if (bmp == null) {
                        // make it
                        final Bitmap thumb = BitmapFactory.decodeFile(image);
                        // A file that is not a picture is marked like a missing one.
                        if (thumb == null) {
                            ssb.replace(start, start + imageRef.length(), "[tn::image:FILE NOT FOUND]");
                            continue;
                        }
                        // Keeps the aspect ratio. A 4000×3000 image at width 500 gives height
                        // 500·3000/4000 = 375.
                        int bmHeight = (bmpWidth * (thumb.getHeight())) / thumb.getWidth();
                        bmp = Bitmap.createScaledBitmap(thumb, bmpWidth, bmHeight, false);
                        FileUtils.cacheImage(context, image, bmp, bmpWidth);
                    }

                    // The marker shrinks to one character that the span covers;
                    // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span.
                    ssb.replace(start, start + imageRef.length(), ".");
                    final TextImageSpan span = new TextImageSpan(context, bmp, bmpWidth, image);
                    span.setClickListener(imageListener);
                    ssb.setSpan(span, start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                found = false;
            }

        }
        return ssb;
    }


    /**
     * Maps a display range to the matching substring of the serialized body. Each image before a
     * bound moves that bound by the marker length minus one. For example, in "a.b" with image
     * "x.png" at 1, the marker is 23 chars, so range 2..3 becomes 24..25 and returns "b". Empty
     * text returns null.
     */
    String getPlainTextRange(int fromIdx, int toIdx) {
        final SpannableStringBuilder text = new SpannableStringBuilder(editText.getText());
        String body = text.toString();
        if (body.isEmpty()) return null;
        int displacement = 0;
        int spanStart = -1;
        int bodyFrom = fromIdx;
        int bodyTo = toIdx;

        boolean found = true;
        while (found) {
            // Visits every start and end transition of image spans. getSpans on the one-character
            // range finds only an image that starts there, so end transitions add nothing.
            spanStart = text.nextSpanTransition(spanStart, text.length(), TextImageSpan.class);
            // Spans at or beyond toIdx cannot shift the range, so the scan stops there.
            found = (spanStart < text.length() && spanStart < toIdx);
            if (found) {
                // find the span
                final TextImageSpan[] images = text.getSpans(spanStart, spanStart + 1, TextImageSpan.class);
                if (images.length > 0) {
                    // image found, but we should find an offset
                    String ref = "[chitbook::image:" + images[0].getText() + "]";
                    if (spanStart < fromIdx) {
                        bodyFrom += ref.length()-1;
                    }
                    if (spanStart < toIdx) {
                        bodyTo += ref.length()-1;
                    }
                    body = body.substring(0, spanStart+displacement) + ref +
                        body.substring((spanStart + 1)+displacement);
                    // displacement is how much longer body has grown than the display text, so
                    // later span indices are shifted by it before splicing.
                    displacement += ref.length() - 1;
                }
            }
        }
        // A bound past the end is pulled back by one so substring does not throw.
        if (bodyTo > body.length()) {
            bodyTo--;
        }
        return body.substring(bodyFrom, bodyTo);
    }


    /**
     * Same splice as getPlainTextRange over the whole text, producing the form that parseRichText
     * reads back. Empty text gives null.
     */
    String serializeText() {
        final SpannableStringBuilder text = new SpannableStringBuilder(editText.getText());
        String body = text.toString();
        if (body.isEmpty()) return null;
        int displacement = 0;
        int spanStart = -1;
        boolean found = true;
        while (found) {
            spanStart = text.nextSpanTransition(spanStart, text.length(), TextImageSpan.class);
            found = (spanStart < text.length());
            if (found) {
                // find the span
                final TextImageSpan[] images = text.getSpans(spanStart, spanStart + 1, TextImageSpan.class);
                if (images.length > 0) {
                    // image found, but we should find an offset
                    String ref = "[chitbook::image:" + images[0].getText() + "]";
                    body = body.substring(0, spanStart+displacement) + ref +
                            body.substring((spanStart + 1)+displacement);
                    displacement += ref.length() - 1;
                }
            }
        }
        return body;
    }


    /**
     * Returns false for a null or empty name, or an undecodable file (with a toast). A missing
     * file inserts the not-found marker and also returns false. On success the caret sits after
     * the image. A failed cache write is only reported, and the call still returns true.
     */
    boolean insertImage(String filename, int offset) {
        if (filename == null) return false;
        if (filename.isEmpty()) return false;

        File f = new File(filename);

        if (!f.exists()) {
            editText.getText().insert(offset, "[tn::image:FILE NOT FOUND]");
            return false;
        }

        final float imageScaleFactor = AppSettings.getEditorEmbedImageScale(context);
        Log.d(TAG, "processFromTextToRich() scaleFactor=" + imageScaleFactor);

        final Bitmap thumb = BitmapFactory.decodeFile(filename);
        if(thumb == null) {
            UiHelper.showShortToastText(context, context.getResources().getString(R.string.error_load_image) + filename);
            return false;
        }

        final int bmpWidth = calculateImageWidth(imageScaleFactor);
        Log.d(TAG, "insertImage() bmpWidth=" + bmpWidth);
        final int bmpHeight = (bmpWidth * (thumb.getHeight())) / thumb.getWidth();
        final Bitmap bmp = Bitmap.createScaledBitmap(thumb, bmpWidth, bmpHeight, false);

        // put temporary text
        editText.getText().insert(offset, ".");
        int end = offset + ".".length();
        final SpannableStringBuilder ssb = new SpannableStringBuilder(editText.getText());
        final TextImageSpan span = new TextImageSpan(context, bmp, bmpWidth, filename);

        span.setClickListener(imageListener);
        ssb.setSpan(span, offset, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Replacing the whole text puts the spanned copy into the widget.
        editText.setText(ssb);

        editText.setSelection(end);
        boolean cacheResult = FileUtils.cacheImage(context, filename, bmp, bmpWidth);
        if (!cacheResult) {
            UiHelper.showLongToastText(context, "Cache image failed: " + filename);
            Log.d(TAG, "Cache image failed: " + filename);
        }

        return true;

    }

    /**
     * Each image becomes the 7-character "[image]", so displacement grows by 6 per image.
     */
    String getDisplayText() {
        final SpannableStringBuilder text = new SpannableStringBuilder(editText.getText());
        String body = text.toString();
        if (body.isEmpty()) return null;
        int displacement = 0;
        int spanStart = -1;
        boolean found = true;
        while (found) {
            spanStart = text.nextSpanTransition(spanStart, text.length(), TextImageSpan.class);
            found = (spanStart < text.length());
            if (found) {
                // find the span
                final TextImageSpan[] images = text.getSpans(spanStart, spanStart + 1, TextImageSpan.class);
                if (images.length > 0) {
                    // image found, replace it with a placeholder
                    String ref = "[image]";
                    body = body.substring(0, spanStart + displacement) + ref +
                            body.substring((spanStart + 1) + displacement);
                    displacement += ref.length() - 1;
                }
            }
        }
        return body;
    }

    /**
     * A negative offset targets the first image in the text. The new image is inserted at that
     * position and then the old image character after it is removed, so a new file that cannot be
     * decoded leaves the old image. If the new file is missing, the old image is replaced by the
     * not-found marker instead.
     */
    boolean replaceImage(String filename, int offset) {
        int nextOffset;
        if (offset < 0) {
            nextOffset = findNextImagePosition();
        } else {
            nextOffset = offset;
        }
        if (nextOffset >= 0) {
            // Checked only after a target exists, so a text without images returns false even for
            // an empty name.
            if (filename.isEmpty()) return false;

            File f = new File(filename);

            if (!f.exists()) {
                editText.getText().replace(nextOffset, nextOffset + ".".length(), "[tn::image:FILE NOT FOUND]");
                return false;
            }
            if (!insertImage(filename, nextOffset)) return false;
            // delete old image...
            editText.getText().replace(nextOffset + 1, nextOffset + 2, "");
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first span transition in the text is the start of the earliest image; -1 when there is
     * no image.
     */
    private int findNextImagePosition() {
        final SpannableStringBuilder text = new SpannableStringBuilder(editText.getText());
        int spanStart = text.nextSpanTransition(-1, text.length(), TextImageSpan.class);
        if (spanStart < text.length()) {
            return spanStart;
        } else {
            return -1;
        }
    }


}
