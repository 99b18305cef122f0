/*
 * Holds one list entry: its text, done flag, position and id. A negative position at construction
 * marks the item as new, and that flag is fixed from then on. compareWith compares two items' text
 * without regard to case for sort orders 1 and 2.
 */
package ru.net.dravetec.TinyNotepad.Editor.ListEditor;

import android.util.Log;

public class ListItem {
    private static final String TAG = ListItem.class.getSimpleName();

    private String text = null;
    private boolean done = false;
    /**
     * -1 means no position yet; the constructor always replaces it with its argument.
     */
    private int position = -1;
    private int id = 0;
    private boolean isNew = false;

    public ListItem(int position, String text, boolean done) {
        this.text = text;
        this.done = done;
        this.position = position;

        // For example, position -1 gives isNew true and position 0 gives false. Later calls to
        // setPosition do not change isNew.
        this.isNew = position < 0;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns a negative, zero or positive value. For "apple" against "Banana" it is negative in
     * order 1 and positive in order 2. It is 0 when either text is null or the order is not 1 or
     * 2.
     */
    int compareWith(ListItem item, byte sortOrder) {
        int result = 0;

        // 1 = ascending, 2 = descending, anything else keeps the order
        switch (sortOrder) {
            case 1:
                if (this.text != null && item.getText() != null) {
                    result = this.text.toLowerCase().compareTo(item.getText().toLowerCase());
                }
                break;

            case 2:
                if (this.text != null && item.getText() != null) {
                    result = -1 * this.text.toLowerCase().compareTo(item.getText().toLowerCase());
                }
                break;
        }

        return result;
    }

    public void setId(int id) {
        Log.d(TAG, "# setId() id = " + id);
        this.id = id;
    }
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }

    void setPosition(int position) {
        this.position = position;
    }

    public boolean isDone() {
        return this.done;
    }

    void toggleDone() {
        this.done = ! this.done;
    }

    int getPosition() {
        return this.position;
    }

    public boolean isNew() {
        return this.isNew;
    }
}
