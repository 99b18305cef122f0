/*
 * A settings row that stores the index of a bar color from a fixed palette of fifteen colors, not
 * the color value itself. The bound row paints a swatch in the current color. A click opens
 * ColorPickerDialog over the palette, and the chosen index is persisted as an int before the row
 * is redrawn. The starting index comes from the persisted int or from the XML default. Instance
 * state carries the index only when the preference is not persistent, because otherwise storage
 * already holds it.
 */
package ru.net.dravetec.TinyNotepad.Custom.BarColorSelector;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import ru.net.dravetec.TinyNotepad.Custom.ColorPicker.ColorPickerDialog;
import ru.net.dravetec.tinynotepad.R;

public class BarColorSelectorPreference extends Preference {
    private static final String TAG = BarColorSelectorPreference.class.getSimpleName();

    /**
     * Field initializers run after super(context, attrs) returns, so getContext() already works
     * here. Stored values are positions in this array, so reordering it changes which color every
     * saved index means.
     */
    private int[] colors = new int[] {
        ContextCompat.getColor(getContext(), R.color.colorPrimary_0),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_1),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_2),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_3),

        ContextCompat.getColor(getContext(), R.color.colorPrimary_4),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_5),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_6),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_7),

        ContextCompat.getColor(getContext(), R.color.colorPrimary_8),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_9),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_10),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_11),

        ContextCompat.getColor(getContext(), R.color.colorPrimary_12),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_13),
        ContextCompat.getColor(getContext(), R.color.colorPrimary_14),
    };

    /**
     * The value is used directly as an index into colors, so it has to stay within 0..14.
     */
    private int colorIndex = 0;

    public BarColorSelectorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // This layout supplies the box view that onBindView looks up and paints.
        setWidgetLayoutResource(R.layout.stm_color_picker_preference_widget);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View box = view.findViewById(R.id.StmColorPickerPreferenceWidgetBox);
        if (box != null) {
            Log.d(TAG, "onBindView() colorIndex=" + colorIndex);
            // For example, an index of 3 paints the box with the color of R.color.colorPrimary_3.
            box.setBackgroundColor(colors[colorIndex]);
        }
    }

    @Override
    protected void onClick() {
        // The dialog gets the whole palette and the current color as its initial selection.
        ColorPickerDialog cpDialog =
            ColorPickerDialog.newInstance(getContext().getResources().getString(R.string.dialog_title_color),
                                colors,
                                colors[colorIndex], 5, colors.length);

        // The dialog reports a palette index. The index is saved first, and notifyChanged() then
        // makes the row bind again, so onBindView repaints the swatch.
        cpDialog.setOnColorSelectedListener((index, color) -> {
            colorIndex = index;
            persistInt(colorIndex);
            notifyChanged();
        });

        // The cast needs the preference to live in an Activity context.
        cpDialog.show((Activity) getContext());
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The default read from XML is an index and falls back to 0 when it is not given.
        return a.getInteger(index, 0);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class comparison sends any state this class did not create straight to the
        // superclass.
        if (!state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        colorIndex = myState.savedColorIndex;
        notifyChanged();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference already has its index in storage, so it saves only the
        // superclass state.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.savedColorIndex = colorIndex;
        return myState;
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // When nothing has been stored yet, getPersistedInt returns the current colorIndex,
            // which is 0.
            colorIndex = this.getPersistedInt(colorIndex);
        } else {
            // The default is the Integer from onGetDefaultValue. It is written at once, so the
            // next read finds a persisted value.
            colorIndex = (Integer) defaultValue;
            persistInt(colorIndex);
        }
    }

    /**
     * The parcel holds the superclass fields followed by the index. The Parcel constructor must
     * read them in that same order.
     */
    private static class SavedState extends BaseSavedState {
        int savedColorIndex;

        public SavedState(Parcel source) {
            super(source);
            savedColorIndex = source.readInt();
        }

        public SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(savedColorIndex);
        }

        /**
         * Parcelable needs this CREATOR to rebuild SavedState from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
