/*
 * Dialog preference that lets the user pick a typeface from the fonts SystemFonts lists, with a
 * system-default entry first. Each time the dialog is built, parallel lists of names and file
 * paths are rebuilt, the row whose path matches the stored one is pre-checked, and each row is
 * drawn in its own font. Picking a row saves the path under the key plus "_path" and the name
 * under the key itself, sets the summary and closes the dialog, so there is no OK button.
 */
package ru.net.dravetec.TinyNotepad.Settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.net.dravetec.TinyNotepad.Utils.SystemFonts;
import ru.net.dravetec.tinynotepad.R;

public class FontPreference  extends DialogPreference {
    public FontPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        // A TreeMap from display name to font file path, so rows appear sorted by name.
        TreeMap<String, String> fontMap = SystemFonts.listFonts();
        fontPaths = new ArrayList<>();
        fontNames = new ArrayList<>();
        // Row 0 is the system default with a null path; adding it to both lists keeps their
        // indexes aligned.
        fontNames.add(context.getResources().getString(R.string.settings_font_system_default));
        fontPaths.add(null);

        String selectedFontPath = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(getKey() + "_path", "");
        // The stored path matching map entry 2 gives selectedFontIndex 3, because row 0 is the
        // default row; with no match it stays 0 and the default row is checked.
        int index = 0, selectedFontIndex = 0;
        for (String k : fontMap.keySet()) {
            if(fontMap.get(k).equals(selectedFontPath))
                selectedFontIndex = index + 1;
            fontPaths.add(fontMap.get(k));
            fontNames.add(k);
            index++;
        }

        builder.setSingleChoiceItems(new FontListAdapter(), selectedFontIndex, (dialog, item) -> {
            // The checked position of the list view is used as the row index into both lists.
            int selectedPos = ((AlertDialog) dialog).getListView().getCheckedItemPosition();

            SharedPreferences.Editor editor =  PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putString(getKey() + "_path", fontPaths.get(selectedPos));
            editor.putString(getKey(), fontNames.get(selectedPos));
            editor.apply();

            // Writes made through the editor do not trigger the preference's change listener, so
            // the summary is updated here by hand.
            findPreferenceInHierarchy(getKey()).setSummary(fontNames.get(selectedPos));

            dialog.dismiss();
        });

        // With no positive button, a tap on a row commits the choice at once; Cancel closes
        // without saving.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
    }

    private final Context context;
    private List<String> fontPaths;
    private List<String> fontNames;
    private final static String TAG = FontPreference.class.getSimpleName();

    /**
     * Reads the outer lists directly, so it must be created only after onPrepareDialogBuilder has
     * filled them.
     */
    private class FontListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fontNames.size();
        }

        @Override
        public Object getItem(int i) {
            return fontNames.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflates the platform's single-choice row layout, whose text1 view is the
                // CheckedTextView used below.
                view = inflater.inflate(android.R.layout.select_dialog_singlechoice, null);
            }
            if (view != null) {
                CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
                // A font file that cannot be loaded is logged and its row shows the default
                // typeface, not the one a recycled view had.
                try {
                    String s = fontPaths.get(i);
                    text.setTypeface(s != null ? Typeface.createFromFile(s) : Typeface.DEFAULT);
                } catch (Exception e) {
                    Log.d(TAG, e.getLocalizedMessage());
                    text.setTypeface(Typeface.DEFAULT);
                }
                text.setText(fontNames.get(i));

            }
            return view;
        }
    }
}
