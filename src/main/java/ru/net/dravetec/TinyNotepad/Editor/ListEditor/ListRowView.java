/*
 * Draws one row of the to-do list: an optional number, the item text, a done mark and a delete
 * button. onFinishInflate looks up the layout's child views once, so bind may only run on an
 * inflated row. bind then styles the row from the item and from app settings. For both the done
 * and not-done cases it sets strike-through, colors, visibility and the delete listener, so a row
 * reused for another item keeps none of the old item's state.
 */
package ru.net.dravetec.TinyNotepad.Editor.ListEditor;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.tinynotepad.R;

/**
 * Класс виджета для строки списка дел.
 */
public class ListRowView extends LinearLayout {
    private static final String TAG = ListRowView.class.getSimpleName();

    private TextView numberView, nameView;
    private ImageView doneView, deleteView;

    public ListRowView(Context context) {
        super(context);
    }

    public ListRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Метод для связывания виджета данных.
     */
    public void bind(Context context, ListItem dataItem, boolean editable, ListItemAdapter.ItemClickListener listener, int pos, boolean showIndex) {
        int textColor = AppSettings.getTextPrimaryColor(context), doneColor = AppSettings.getTextSecondaryColor(context);
        Typeface typeface = AppSettings.getEditorTypeface(context);
        int fontSize = AppSettings.getEditorFontSize(context);
        String number;
        if (showIndex) {
            numberView.setVisibility(VISIBLE);
            // The number shown is the item's stored position, not pos. For example, position 3
            // with symbol setting 2 shows "3).".
            number = String.valueOf(dataItem.getPosition());
            // Any symbol setting other than 0, 1 or 2 leaves the bare number.
            switch (AppSettings.getEditorListItemSymbol(getContext())) {
                case 0:
                    number += ".";
                    break;
                case 1:
                    number += ")";
                    break;
                case 2:
                    number += ").";
                    break;
                default:
                    break;
            }
            numberView.setText(number);
            numberView.setTextSize(fontSize);
        } else
            numberView.setVisibility(GONE);
        nameView.setText(dataItem.getText());
        if (typeface != null) {
            nameView.setTypeface(typeface);
            if (showIndex)
                numberView.setTypeface(typeface);
        }
        nameView.setTextSize(fontSize);
        if (dataItem.isDone()) {
            // A done item shows its done mark only outside edit mode. In edit mode the delete
            // button is shown instead.
            doneView.setVisibility(editable ? GONE : VISIBLE);
            // OR-ing sets only the strike-through bit, and the AND with its complement below
            // clears only that bit, so the other paint flags are kept.
            nameView.setPaintFlags(nameView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            nameView.setTextColor(doneColor);
            numberView.setTextColor(doneColor);
        } else {
            nameView.setPaintFlags(nameView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            doneView.setVisibility(View.GONE);
            nameView.setTextColor(textColor);
            if (showIndex)
                numberView.setTextColor(textColor);
        }
        if (editable) {
            deleteView.setVisibility(VISIBLE);
            // The click reports pos as captured at bind time, so the row must be bound again after
            // the list changes for the index to stay correct.
            deleteView.setOnClickListener(v -> {
                if (listener != null)
                    listener.onItemClick(v, pos);
            });
        } else {
            // Clearing the listener stops a reused row from deleting an item by a stale position.
            deleteView.setOnClickListener(null);
            deleteView.setVisibility(GONE);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These ids come from the row layout, and bind uses the fields without null checks.
        numberView = findViewById(R.id.todoListItemNumTextView);
        nameView = findViewById(R.id.todoListItemNameTextView);
        deleteView = findViewById(R.id.todoListItemDelImageView);
        doneView = findViewById(R.id.todoListItemDoneImageView);
    }
}
