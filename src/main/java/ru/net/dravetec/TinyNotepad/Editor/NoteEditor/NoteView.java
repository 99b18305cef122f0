/*
 * Provides a rich-text editor field in which a NoteImageHelper turns stored text into styled spans
 * with images and turns them back into text. Cut, copy and paste are taken over: the clipboard
 * receives the helper's plain text, and pasted text is parsed into rich spans. A touch listener
 * records the last touch-down point, and a long click uses it to find the image span under the
 * finger and dispatch a click to it. The helper then passes the image's text and offset to
 * ImageLongClickListener. The changed flag is set by typing, cut, paste and image edits and is
 * cleared by the owner through setWasChanged.
 */
package ru.net.dravetec.TinyNotepad.Editor.NoteEditor;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListItem;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.TextImageSpan;
import ru.net.dravetec.tinynotepad.R;

public class NoteView extends AppCompatEditText {
    private static final String TAG = NoteView.class.getSimpleName();

    /**
     * Starts true, so setEditable(true) returns early until the field has first been made
     * read-only.
     */
    private boolean editable = true;
    private NoteImageHelper contentHelper;

    /**
     * Width of a space and of the letter "a", measured once in the constructor and used by
     * handleLongClick to add up character widths.
     */
    private int spaceSymbolWidth = 0;
    private int symbolWidth = 0;
    private ImageLongClickListener imageLongClickListener = null;
    private final Context context;
    private float touchX;
    private float touchY;
    private boolean changed = false;
    private SpannableStringBuilder styledContent;

    public interface ImageLongClickListener {
        void onImageLongClick(String file, int offset);
    }

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.setTextColor(AppSettings.getTextPrimaryColor(this.context));
        this.setBackgroundColor(AppSettings.getTransparentColor(this.context));

        ScrollView sv = (ScrollView) findViewById(R.id.bodyScrollView);
        if (sv != null) {
            sv.setBackgroundColor(AppSettings.getTransparentColor(this.context));
        }

        Typeface typeface = AppSettings.getEditorTypeface(this.context);
        if (typeface != null) { setTypeface(typeface); }

        setTextSize(AppSettings.getEditorFontSize(this.context));

        this.setOnLongClickListener(view -> handleLongClick());

        // Returning false records the touch point without consuming the event, so normal touch
        // handling continues.
        this.setOnTouchListener((view, me) -> {
            if (me.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = me.getX();
                touchY = me.getY();
            }
            return false;
        });

        this.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                changed = true;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        contentHelper = new NoteImageHelper(this.context, this, (view, offset, bodyText) -> {
            Log.d(TAG, "onLongClick() offset=" + offset + " " + bodyText);
            Log.d(TAG, "onLongClick() mOnImageLongClickListener=" + imageLongClickListener);
            if (imageLongClickListener != null) {
                imageLongClickListener.onImageLongClick(bodyText, offset);
            }
        });

        this.measureSymbolWidths();
    }

    private boolean cutOrCopySelection(boolean cut) {
        int from = getSelectionStart();
        int to = getSelectionEnd();

        // The clipboard receives the helper's plain text for the selected range rather than the
        // spans.
        String text = contentHelper.getPlainTextRange(from, to);

        if (cut) {
            // Cutting rebuilds a copy of the styled text without the range and sets it back, so
            // the spans outside the range are kept.
            styledContent = new SpannableStringBuilder(getText());
            styledContent.delete(from, to);
            this.setText(styledContent);
            changed = true;
        }

        ClipboardManager cm = (ClipboardManager) this.context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        ClipData data = ClipData.newPlainText("note-content", text);
        cm.setPrimaryClip(data);

        this.clearFocus();
        return true;
    }

    private boolean pasteFromClipboard() {
        ClipboardManager cm = (ClipboardManager) this.context.getSystemService(
                Context.CLIPBOARD_SERVICE);
        // Only clips described as plain text are pasted; anything else falls through, still
        // returning true.
        if (cm.hasPrimaryClip() && cm.getPrimaryClipDescription()
                .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            // An item that holds a Uri rather than text has no text, and nothing is pasted.
            String text = Objects.toString(cm.getPrimaryClip().getItemAt(0).getText(), null);
            if (text != null && !text.isEmpty()) {
                int from = getSelectionStart();
                int to = getSelectionEnd();
                if (from >= 0 && to >= 0) {
                    SpannableStringBuilder pasteText = contentHelper.parseRichText(text);
                    styledContent = new SpannableStringBuilder(getText());
                    // A selection is replaced; a cursor at or past the end appends; otherwise the
                    // text is inserted at the cursor. The cursor moves past the pasted text.
                    if (from != to) {
                        // For example, with "hello" selected from 0 to 5 and "hi" pasted, the text
                        // becomes "hi" and the cursor ends at 2.
                        styledContent.replace(from, to, pasteText);
                        this.setText(styledContent);
                        setSelection(from + pasteText.length());
                    } else if (from >= styledContent.length()) {
                        styledContent.append(pasteText);
                        this.setText(styledContent);
                        setSelection(styledContent.length());
                    } else {
                        styledContent.insert(to, pasteText);
                        this.setText(styledContent);
                        setSelection(to + pasteText.length());
                    }
                }

                changed = true;
            }
        }

        // Always returns true, so the platform's own paste never runs after this one.
        return true;
    }

    /**
     * getTextBounds measures the drawn glyph box, not the advance width, so the gap between glyphs
     * is derived. For example, with "a" at 10 px and "aa" at 22, edge = 2. If "a a" is 30, the
     * space is 30 - 20 - 2 = 8.
     */
    private void measureSymbolWidths() {
        Rect bounds = new Rect();

        Paint paint = this.getPaint();

        paint.getTextBounds("aa", 0, 2, bounds);
        int width2 = bounds.width();

        paint.getTextBounds("a", 0, 1, bounds);
        int edge = width2 - bounds.width() * 2;
        this.symbolWidth = bounds.width();

        paint.getTextBounds("a a", 0, 3, bounds);
        this.spaceSymbolWidth = bounds.width() - this.symbolWidth * 2 - edge;

        Log.d(TAG, "mASymbolSpace=" + this.symbolWidth + " mSpaceSymbolSpace=" + this.spaceSymbolWidth);
    }

    /**
     * Converts the stored touch point to text coordinates by removing padding and adding scroll,
     * then finds the line under it. It walks that line from the left, adding each character's
     * width until the x position falls inside an image span.
     */
    private boolean handleLongClick() {
        int x = (int) touchX;
        int y = (int) touchY;

        Spannable buffer = this.getText();

        x -= this.getTotalPaddingLeft();
        y -= this.getTotalPaddingTop();

        x += this.getScrollX();
        y += this.getScrollY();

        Layout layout = this.getLayout();
        int line = layout.getLineForVertical(y);
        int lineStart = layout.getLineStart(line);
        int lineEnd = layout.getLineEnd(line);

        Rect bounds = new Rect();
        Paint paint = this.getPaint();

        int edge = 0;
        int i = lineStart;
        while (i < lineEnd) {
            int charWidth;
            String text = buffer.toString().substring(i, i+1);
            TextImageSpan[] spans = buffer.getSpans(i, i+1, TextImageSpan.class);
            if (spans.length > 0) {
                int nextEdge = edge + spans[0].getWidth();
                // Both bounds are strict, so a touch exactly on an image's edge does not hit it.
                if (x > edge && x < nextEdge) {
                    spans[0].dispatchClick(this, i);
                    return true;
                }
                charWidth = spans[0].getWidth();
            }
            else if (text.equals(" ")) {
                charWidth = this.spaceSymbolWidth;
            }
            else {
                // A character's width is its box when followed by "a", minus the width of "a". For
                // example, "ba" at 21 px with "a" at 10 gives 11.
                paint.getTextBounds(text + "a", 0, 2, bounds);
                charWidth = bounds.width() - this.symbolWidth;
            }
            edge += charWidth;
            i++;
        }

        // false lets the default long-click behaviour, such as text selection, go ahead.
        return false;
    }

    public boolean isChanged() {
        return changed;
    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Only parses and stores the text. Nothing is shown until resetContent puts it into the view.
     */
    public void setContent(String text) {
        this.styledContent = contentHelper.parseRichText(text);
    }

    public void resetContent() {
        setText(styledContent);
        setSelection(0);
        // Showing stored content counts as a change, so the owner clears the flag if this should
        // not mark the note as modified.
        changed = true;
    }

    public String getContent() {
        return contentHelper.serializeText();
    }

    public String getContentForSharing() { return contentHelper.getDisplayText(); }

    /**
     * Splits the display text into lines, skips the first line and any empty lines, and numbers
     * the rest from 0 as not done. For example, "Title\nmilk\n\nbread" gives milk at 0 and bread
     * at 1, neither of them new.
     */
    public List<ListItem> getListItems() {
        List<ListItem> list = new ArrayList<>();

        int no = 0;
        String content = getContentForSharing();
        if (content != null) {
            String[] listData = content.split("\n");
            for (int i = 1; i < listData.length; i++) {
                if (!listData[i].isEmpty()) {
                    list.add(new ListItem(no++, listData[i], false));
                }
            }
        }

        return  list;
    }

    public void setEditable(boolean editable) {
        Log.d(TAG, "******************* setEditable ***************** mEditable = " +
                this.editable + " editable = " + editable);
        if (editable == this.editable) {
            return;
        }

        // Focusability and the cursor are switched together. Making the field editable also
        // requests focus.
        this.setFocusableInTouchMode(editable);
        this.setFocusable(editable);
        this.setCursorVisible(editable);
        this.editable = editable;

        if (editable) {
            this.requestFocus();
        }
    }

    public void setOnEditorViewImageLongClickListener(ImageLongClickListener listener) {
        this.imageLongClickListener = listener;
    }

    public void setWasChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * changed is set before the helper runs, so it stays set even when the replacement returns
     * false.
     */
    public boolean replaceImage(String path, int start) {
        this.changed = true;
        return contentHelper.replaceImage(path, start);
    }

    public boolean insertImage(String path) {
        this.changed = true;
        return contentHelper.insertImage(path, getSelectionStart());
    }

    /**
     * Cut, copy and paste go through the handlers above, while every other menu action uses the
     * default handling.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean result;
        switch (id) {
            case android.R.id.cut:
                result = cutOrCopySelection(true);
                break;

            case android.R.id.copy:
                result = cutOrCopySelection(false);
                break;

            case android.R.id.paste:
                result = pasteFromClipboard();
                break;

            default:
                result = super.onTextContextMenuItem(id);
        }

        return result;
    }
}
