/*
 * An image span that also carries a text and a width, and passes clicks to an optional listener
 * along with that text.
 */
package ru.net.dravetec.TinyNotepad.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.style.ImageSpan;
import android.view.View;

public class TextImageSpan extends ImageSpan
{
    private String text;
    /**
     * Stored as given and returned by getWidth; this class does not use it to size the image.
     */
    private int width = 0;

    public interface ClickListener {
        void onClick(View view, int position, String text);
    }

    private ClickListener clickListener = null;


    public TextImageSpan(Context context, Bitmap image, int width, String text)
    {
        super(context, image);
        this.text = text;
        this.width = width;
    }

    public String getText() { return text; }

    /**
     * The listener gets the position passed here. Without a listener the click
     * is ignored.
     */
    public void dispatchClick(View view, int position) {
        if (clickListener != null) {
            clickListener.onClick(view, position, text);
        }
    }

    public void setClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    public int getWidth() {
        return width;
    }
}
