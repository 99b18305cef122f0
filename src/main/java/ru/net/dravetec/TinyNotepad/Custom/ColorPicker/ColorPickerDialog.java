/*
 * Shows a modal grid of round colour swatches, built in code, and reports the tapped swatch.
 * newInstance fills the fields, and show builds rows of `columns` swatches from the first `size`
 * colours. It marks each swatch whose colour equals `selected`. A tap closes the dialog and then
 * passes the swatch's index and colour to the listener, if one is set; Cancel only closes it.
 */
package ru.net.dravetec.TinyNotepad.Custom.ColorPicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.net.dravetec.TinyNotepad.Utils.UiHelper;

/**
 * Dialog with a grid of colour swatches. A tap reports the swatch's index and colour and closes it.
 */
public class ColorPickerDialog {
    private String title;
    private int[] colors;
    /**
     * Compared by colour value, not by index, so every swatch holding that value gets the mark.
     */
    private int selected;
    private int columns;
    private int size;
    private OnColorSelectedListener listener;

    public interface OnColorSelectedListener {
        void onColorSelected(int index, int color);
    }

    /**
     * @param selected the marked colour
     * @param size     how many of the colours are shown (both callers pass colors.length)
     */
    public static ColorPickerDialog newInstance(String title, int[] colors, int selected, int columns, int size) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.title = title;
        dialog.colors = colors;
        dialog.selected = selected;
        dialog.columns = columns;
        dialog.size = size;
        return dialog;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes are given in dp and turned into pixels: at density 2 a swatch is 96 px and the
        // margin 8 px, so the grid gets 32 px of padding above and below.
        int swatch = Math.round(48 * density), margin = Math.round(4 * density);

        LinearLayout grid = new LinearLayout(activity);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setGravity(Gravity.CENTER_HORIZONTAL);
        grid.setPadding(0, 4 * margin, 0, 4 * margin);
        // The dialog is built before the swatches exist because each click handler captures it to
        // dismiss it. Rows added to grid afterwards still show, since the same view object was
        // handed to the builder.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        LinearLayout row = null;
        for (int i = 0; i < size; i++) {
            // A new row starts every `columns` swatches: with 5 columns and size 12 the rows hold
            // 5, 5 and 2. columns must be above zero and size at most colors.length, or this loop
            // throws.
            if (i % columns == 0) {
                row = new LinearLayout(activity);
                grid.addView(row);
            }
            final int index = i, color = colors[i];
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.OVAL);
            background.setColor(color);
            // The border is a quarter of the margin but at least 1 px: a margin of 4 gives 1, and
            // a margin of 12 gives 3.
            background.setStroke(Math.max(1, margin / 4), Color.GRAY);

            // The selected swatch carries a check mark that contrasts with its colour.
            TextView view = new TextView(activity);
            UiHelper.setViewBackground(view, background);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(24);
            view.setTextColor(isDark(color) ? Color.WHITE : Color.BLACK);
            view.setText(color == selected ? "\u2713" : "");
            view.setOnClickListener(v -> {
                dialog.dismiss();
                if (listener != null) {
                    listener.onColorSelected(index, color);
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(swatch, swatch);
            params.setMargins(margin, margin, margin, margin);
            row.addView(view, params);
        }
        dialog.show();
    }

    /**
     * Compares weighted brightness, scaled by 1000, with half of 255. Pure red gives 255 × 299 =
     * 76245, below 128000, so it counts as dark and gets a white mark. Yellow adds 255 × 587 for
     * 225930 and gets a black one.
     */
    private static boolean isDark(int color) {
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }
}
