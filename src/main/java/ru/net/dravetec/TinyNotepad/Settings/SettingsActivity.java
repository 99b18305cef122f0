/*
 * Hosts the main settings screen. onCreate applies the theme and puts SettingsFragment into the
 * content layout, and Up behaves like Back. The fragment loads the main preference XML, opens
 * AppearanceSettingsActivity from one entry and attaches a directory picker to each of three path
 * preferences. It also binds four preferences to a listener that mirrors the stored string, or for
 * list preferences the matching entry label, into the summary. A picked directory is written
 * straight to shared preferences and its summary set by hand, because editor writes do not trigger
 * that listener.
 */
package ru.net.dravetec.TinyNotepad.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import java.io.File;

import ru.net.dravetec.TinyNotepad.browser.FileBrowserDialog;
import ru.net.dravetec.tinynotepad.R;

public class SettingsActivity extends AppCompatActivity {
    private static final String TAG =  SettingsActivity.class.getSimpleName();

    /**
     * Installs the listener and calls it once with the stored string so the summary is filled when
     * the screen opens; a key missing from the XML gives null and is skipped.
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
     * Returns true so the change is saved; the summary is only display and does not alter the
     * stored value.
     */
    private static Preference.OnPreferenceChangeListener summaryListener = (preference, value) -> {
        String stringValue = value.toString();
        CharSequence summary = stringValue;

        if (preference instanceof ListPreference) {
            ListPreference listPreference = (ListPreference) preference;
            int index = listPreference.findIndexOfValue(stringValue);

            // An unknown value, such as the empty default for an unset list preference, gives
            // index -1 and a null summary.
            summary = index >= 0 ? listPreference.getEntries()[index] : null;
        }

        preference.setSummary(summary);

        return true;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme(this);
        setContentView(R.layout.activity_settings);
        getFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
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

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            // These four keys must exist in R.xml.preferences, because findPreference's result is
            // used without a null check. Each click listener returns true, which marks the click
            // as handled.
            findPreference("settings_app_home_dir").setOnPreferenceClickListener(preference -> pickDirectory("settings_app_home_dir"));
            findPreference("settings_app_backup_settings_path").setOnPreferenceClickListener(preference -> pickDirectory("settings_app_backup_settings_path"));
            findPreference("settings_appearance").setOnPreferenceClickListener(preference -> {
                startActivity(new Intent(getActivity(), AppearanceSettingsActivity.class));
                return true;
            });
            findPreference("settings_image_store_path").setOnPreferenceClickListener(preference -> pickDirectory("settings_image_store_path"));

            bindSummary(findPreference("settings_app_home_dir"));
            bindSummary(findPreference("settings_app_backup_settings_path"));
            bindSummary(findPreference("settings_editor_embed_image_scale"));
            bindSummary(findPreference("settings_image_store_path"));
        }

        /**
         * Opens a directory browser for the given preference key. It starts at the stored path, or
         * at the external storage root when the value is unset or empty.
         */
        private boolean pickDirectory(String key) {
            FileBrowserDialog dialog = new FileBrowserDialog();
            String root = AppSettings.getExternalStoragePath();

            String path = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(key, null);
            if(path == null || path.isEmpty()) path = root;
            dialog.forDirectory(getActivity(), root, path, null);
            dialog.setOnOkListener(chosenPath -> {
                File dir = new File(chosenPath);

                // This only informs the user; control then continues to the save below.
                if(!dir.canWrite()) {
                    ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog d = new ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog();
                    d.setTitleAndMessage(getActivity(),
                            getResources().getString(R.string.app_name),
                            getResources().getString(R.string.error_cant_write_to_dir) + chosenPath);
                    d.showDialog();
                }

                // The value is saved under the same key the picker was opened for, so the same
                // method serves all three path preferences.
                SharedPreferences.Editor editor = AppSettings.getPrefsEditor(getActivity());

                editor.putString(key, chosenPath);
                editor.apply();

                Preference preference = findPreference(key);
                // Set by hand because editor writes bypass the change listener installed by
                // bindSummary.
                preference.setSummary(chosenPath);
            });

            dialog.showDialog();
            // The dialog is shown without waiting for it; the result arrives later through the OK
            // listener, and true marks the click as handled.
            return true;
        }
    }
}
