/*
 * Shows the appearance preference screen. onCreate applies the theme, puts AppearanceFragment into
 * the content layout and gives two editor colour preferences default values when they are unset.
 * The fragment loads the appearance preference XML and binds the font, size and list-symbol
 * preferences to a shared listener that mirrors the current value into the summary. It calls that
 * listener once with the stored value so summaries show as soon as the screen opens. The Up button
 * behaves like Back.
 */
package ru.net.dravetec.TinyNotepad.Settings;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import ru.net.dravetec.tinynotepad.R;

public class AppearanceSettingsActivity extends AppCompatActivity {
    private static final String TAG = AppearanceSettingsActivity.class.getSimpleName();

    /**
     * Installs the listener and then calls it directly with the stored string, because the
     * listener otherwise runs only on later changes. A null preference, which is what
     * findPreference gives for a key absent from the XML, is skipped.
     */
    private static void bindSummary(Preference preference) {
        if(preference != null) {
            preference.setOnPreferenceChangeListener(summaryListener);

            summaryListener.onPreferenceChange(preference,
                    PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                            .getString(preference.getKey(), ""));
        }
    }

    /**
     * For a ListPreference the summary is the human-readable entry matching the stored value
     * instead of the raw value; other preferences show the value string itself. Returning true
     * lets the change be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> {
        String stringValue = value.toString();
        CharSequence summary = stringValue;

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // A value not found among the entry values gives index -1, so the summary becomes null
            // and is cleared; e.g. the empty default from bindSummary on an unset list preference.
            summary = index >= 0 ? listPreference.getEntries()[index] : null;

        }

        preference.setSummary(summary);

        return true;
    };

    /**
     * Gives the editor background and text colours defaults (near-white and near-black) the first
     * time. The two arrays are parallel, so keys[i] pairs with colors[i].
     */
    private void initializeColorPreferences() {
        String keys[] = {"settings_editor_bgnd_color", "settings_editor_text_color"};
        String colors[] = {"#FEFEFE", "#232323"};

        SharedPreferences.Editor editor = AppSettings.getPrefsEditor(this);

        for(int i = 0; i < keys.length; i++) {
            int color = PreferenceManager.getDefaultSharedPreferences(this).getInt(keys[i], 0);

            Log.d(TAG, "initializeColorPreferences(): key = " + keys[i] + " color = " + color);

            // A stored 0 counts as unset, since getInt returns 0 for a missing key; only then is
            // the default written.
            if(color == 0) {
                editor.putInt(keys[i], Color.parseColor(colors[i]));
                editor.apply();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so that any theme it sets applies to the layout being
        // inflated.
        AppSettings.applyTheme(this);
        setContentView(R.layout.activity_settings);
        // replace swaps out whatever fragment is already in R.id.content, so the screen never
        // stacks two copies.
        getFragmentManager().beginTransaction().replace(R.id.content, new AppearanceSettingsActivity.AppearanceFragment()).commit();

        initializeColorPreferences();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class AppearanceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_appearance);

            // FontPreference rows store the chosen font name under their own key, so these
            // summaries show that name when the screen opens.
            bindSummary(findPreference("settings_explorer_font_size"));
            bindSummary(findPreference("settings_explorer_folder_font"));
            bindSummary(findPreference("settings_explorer_note_font"));
            bindSummary(findPreference("settings_explorer_note_encrypted_font"));
            bindSummary(findPreference("settings_explorer_note_classified_font"));
            bindSummary(findPreference("settings_editor_font"));
            bindSummary(findPreference("settings_editor_font_size"));
            bindSummary(findPreference("settings_editor_list_item_symbol"));
            bindSummary(findPreference("settings_card_title_font"));
            bindSummary(findPreference("settings_card_body_font"));
            bindSummary(findPreference("settings_card_date_font"));
        }
    }
}
