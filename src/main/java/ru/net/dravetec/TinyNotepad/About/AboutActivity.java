/*
 * Shows the about screen by applying the app theme, inflating the activity layout and putting one
 * about fragment into its placeholder. The fragment is kept under the tag "about-fragment", so
 * after the activity is recreated the copy the fragment manager already holds is reused instead of
 * a second one being stacked on top.
 */
package ru.net.dravetec.TinyNotepad.About;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.tinynotepad.R;

public class AboutActivity extends AppCompatActivity {
    private final static String TAG = AboutActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView, because views take their theme attributes
        // only when they are inflated.
        AppSettings.applyTheme(this);
        setContentView(R.layout.activity_about);

        FragmentTransaction fragmentTransaction;
        // This is null on a first launch, and non-null when the fragment manager has restored its
        // fragments after recreation, for example after a rotation.
        AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag("about-fragment");
        if (aboutFragment == null) {
            aboutFragment = AboutFragment.newInstance();
            fragmentTransaction = getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragmentPlaceholder, aboutFragment, "about-fragment");
        } else {
            fragmentTransaction = getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragmentPlaceholder, aboutFragment, "about-fragment");
        }
        // commit() only schedules the transaction, so the fragment's views exist after this method
        // returns, not at this point.
        fragmentTransaction.commit();

        setTitle(R.string.dialog_title_about);
    }
}
