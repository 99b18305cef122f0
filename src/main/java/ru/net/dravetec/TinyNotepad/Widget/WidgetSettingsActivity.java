/*
 * Runs when a widget is placed: the user picks a note in an embedded ExplorerFragment and a color
 * theme. Confirming calls WidgetProvider.updateWidget with the widget id from the launching intent
 * and returns RESULT_OK. The result starts as RESULT_CANCELED, so leaving without a choice reports
 * the widget as not configured. The theme index chosen in the color picker stays in selectedTheme
 * until confirmation.
 */
package ru.net.dravetec.TinyNotepad.Widget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import ru.net.dravetec.TinyNotepad.Custom.ColorPicker.ColorPickerDialog;
import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerEntry;
import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerFragment;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.tinynotepad.R;

public class WidgetSettingsActivity extends AppCompatActivity implements ExplorerFragment.ExplorerListener
{
    private ExplorerFragment explorerFragment;
    /**
     * Holds an index into the colors array, which is also the theme number passed to
     * WidgetProvider; 0 matches the flat_0 color the theme button starts with.
     */
    private int selectedTheme = 0;
    private static final String logTag = WidgetSettingsActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        AppSettings.applyTheme(this);
        setContentView(R.layout.activity_widget_settings);

        // Color i is the body color shown for theme i, so the picker's index can be used directly
        // as the theme number.
        final int[] colors = new int[] {
                ContextCompat.getColor(getBaseContext(), R.color.color_widget_body_flat_0),
                ContextCompat.getColor(getBaseContext(), R.color.color_widget_body_flat_1),
                ContextCompat.getColor(getBaseContext(), R.color.color_widget_body_flat_2),
                ContextCompat.getColor(getBaseContext(), R.color.color_widget_body_flat_3),
                ContextCompat.getColor(getBaseContext(), R.color.color_widget_body_flat_4),
                ContextCompat.getColor(getBaseContext(), R.color.color_widget_body_flat_5)
        };

        View headerDivider = findViewById(R.id.widgetSettingsExplorerHeaderDivider);
        if(headerDivider != null) {
            headerDivider.setBackgroundColor(AppSettings.getPrimaryDarkColor(this));
        }


        final Button themeButton = (Button) findViewById(R.id.widgetSettingsThemeButton);
        themeButton.setBackgroundColor(getResources().getColor(R.color.color_widget_body_flat_0));
        themeButton.setOnClickListener(view -> {
            // The dialog gets every theme color and preselects the color of the current theme.
            ColorPickerDialog dialog = ColorPickerDialog.newInstance(getApplicationContext().
                            getResources().getString(R.string.dialog_title_color),
                    colors,
                    colors[selectedTheme], 3, colors.length);
            // The callback reports the index of the chosen color; it recolors the button and sets
            // the theme that saveSelection will use.
            dialog.setOnColorSelectedListener((index, color) -> {
                themeButton.setBackgroundColor(color);
                themeButton.setTag(index);
                selectedTheme = index;
            });
            dialog.show(this);

        });


        Button doneButton = (Button)findViewById(R.id.widgetSettingsOkButton);
        // This button and the menu OK item both go through saveSelection.
        doneButton.setOnClickListener(view -> saveSelection(explorerFragment.getSelectedItem()));

        // After the activity is recreated, the fragment manager already holds the fragment under
        // this tag, so it is reused instead of adding a second one; setRootPath runs only for a
        // new fragment.
        ExplorerFragment fragment = (ExplorerFragment)getSupportFragmentManager().findFragmentByTag("explorer-fragment");

        if(fragment != null) {
            explorerFragment = fragment;
        }
        else {
            explorerFragment =
                    ExplorerFragment.newInstance()
                            .setHardTitle(getResources().getString(R.string.widget_activity_title))
                            .setCanSelect()
                            .hideDatetime()
                            .enableShortCard()
                            .setSecret(AppSettings.getMasterPassword(getApplicationContext()))
                            .build();

            getSupportFragmentManager()
                    .beginTransaction().add(R.id.widgetSettingsExplorerFragmentPlaceholder, explorerFragment, "explorer-fragment")
                    .commit();

            explorerFragment.setRootPath(AppSettings.getHomeDir(this));
        }

        // set default result (widget was not configured)
        int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // The host removes the widget if configuration ends with a canceled result, so this
        // default stands until saveSelection replaces it.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_CANCELED, resultValue);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_widget_settings, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.widget_settings_action_ok) {
            saveSelection(explorerFragment.getSelectedItem());
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The explorer list is reloaded each time the screen comes to the front.
        explorerFragment.loadRoot();
    }

    /**
     * Clicks are not handled here; the chosen note is read from getSelectedItem on confirmation.
     */
    @Override
    public void onItemClick(ExplorerEntry entry, int level)
    {
    }

    @Override
    public void onItemLongClick(ExplorerEntry entry, int level)
    {
    }

    /**
     * With a selected entry, the widget is drawn and linked right away, because the host does not
     * send an update when configuration finishes. With none, an error dialog is shown and the
     * screen stays open.
     */
    private void saveSelection(ExplorerEntry selectedEntry)
    {
        if(selectedEntry!=null) {
            int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            WidgetProvider.updateWidget(this, appWidgetId, selectedEntry.getPath(), selectedTheme);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
            return;
        }
        UiHelper.showMessageDialog(this, R.string.app_name_full, R.string.widget_settings_no_note_selected_error);
    }
}
