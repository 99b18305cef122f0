/*
 * Preference category whose title is drawn in the app's accent colour at size 18 each time its
 * view is bound. The context kept from construction supplies that colour.
 */
package ru.net.dravetec.TinyNotepad.Settings;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class CustomPreferenceCategory extends PreferenceCategory {
    private Context context;

    public CustomPreferenceCategory(Context context) {
        super(context);
        this.context = context;
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public CustomPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        // super binds first, so the title view exists and already holds its text before it is
        // restyled.
        super.onBindView(view);
        // Get the title from the resulted view
        TextView titleView = (TextView) view.findViewById(android.R.id.title);

        // Color the title
        titleView.setTextColor(AppSettings.getAccentColor(context));
        // setTextSize(float) uses scaled pixels, so this follows the user's system font scale.
        titleView.setTextSize(18);
    }
}
