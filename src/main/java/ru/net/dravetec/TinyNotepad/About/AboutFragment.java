/*
 * Fills the about screen with styled text. When the view is created, it loads an HTML string
 * resource, puts the app version name in place of the APP_VERSION marker, renders the HTML with
 * clickable links and applies the theme's primary text color. Resources come from the context
 * saved in onAttach, and the framework attaches a fragment before it calls onCreateView.
 */
package ru.net.dravetec.TinyNotepad.About;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.tinynotepad.R;

public class AboutFragment extends Fragment {
    private final static String TAG = AboutFragment.class.getSimpleName();
    /**
     * Static, so it is shared by every instance and holds whichever context reached onAttach
     * last.
     */
    private static Context hostContext;


    /**
     * The framework re-creates fragments by reflection when state is restored, so this public
     * no-argument constructor must stay.
     */
    public AboutFragment() {
        // Нужно иметь пустой конструктор
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    /**
     * Reads hostContext, so onAttach must already have run for this instance.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        TextView text = (TextView) view.findViewById(R.id.AboutDialogTextView);
        // The check skips the styling when the inflated layout has no view with this id, instead
        // of failing.
        if (text != null) {
            // replace() changes every occurrence before the HTML is parsed, so with a version name
            // of "1.2", the text "v APP_VERSION" becomes "v 1.2".
            CharSequence styledText =
                    Html.fromHtml(
                        hostContext.getResources().getString(R.string.dialog_text_about)
                            .replace("APP_VERSION", AppSettings.getVersionName())
                    );
            text.setText(styledText);
            // Without LinkMovementMethod, anchors from the HTML would be drawn as links but taps
            // would not open them.
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setTextColor(AppSettings.getTextPrimaryColor(hostContext));
        }

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each attach overwrites the shared field.
        hostContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
