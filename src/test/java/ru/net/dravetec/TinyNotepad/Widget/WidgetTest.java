/*
 * Tests home-screen widgets that each show one note. WidgetProvider draws and updates them,
 * WidgetSettingsActivity binds a newly added widget to a note and a colour theme, and AppSettings
 * keeps the links both ways: from widget id to file path, and from file path to its widget ids.
 * Robolectric's ShadowAppWidgetManager stands in for the home screen. It creates widget ids,
 * renders each widget into a view the test inspects and clicks, and returns the provider so
 * broadcasts can be delivered to it. Each test starts from a fresh home folder made by
 * MainActivityTest.newHome. It saves notes there through the model classes, then follows them
 * through configure, save, rename, delete or widget removal.
 */
package ru.net.dravetec.TinyNotepad.Widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListActivity;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListItem;
import ru.net.dravetec.TinyNotepad.MainActivityTest;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.model.DatedNoteFile;
import ru.net.dravetec.TinyNotepad.model.ListNoteFile;
import ru.net.dravetec.TinyNotepad.model.NoteFiles;
import ru.net.dravetec.tinynotepad.R;

import static ru.net.dravetec.TinyNotepad.MainActivityTest.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private File home;
    /**
     * The shadow of the application's AppWidgetManager. It creates ids, returns rendered views and
     * gives access to the provider instances.
     */
    private ShadowAppWidgetManager host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        home = MainActivityTest.newHome();
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** A list note with one undone and one done item, saved in the home folder. */
    private String shoppingList() {
        // The widget later shows "1/2" for these two items.
        String content = NoteFiles.serializeList(Arrays.asList(
                new ListItem(1, "milk", false), new ListItem(2, "bread", true)));
        ListNoteFile note = new ListNoteFile(home.getAbsolutePath(), null, null);
        note.setContent(content);
        note.setStyle((byte) 1);
        // Saving under a title gives the note its file. getFileName returns that path, which the
        // widgets are linked to.
        note.saveEdited(app, "Shopping", content);
        return note.getFileName();
    }

    /** A widget the home screen added and the settings screen bound to the file in a theme. */
    private int widget(String file, int theme) {
        // Binds the widget directly with WidgetProvider.updateWidget and skips the configure
        // screen. The theme number picks the body colour, as checked through background.
        int id = host.createWidget(WidgetProvider.class, R.layout.widget1x1_note_flat_0);
        WidgetProvider.updateWidget(app, id, file, theme);
        return id;
    }

    private int colour(int res) {
        return app.getResources().getColor(res);
    }

    private static int background(View widget) {
        // The widget root's background is a plain colour. That colour is the theme's body colour.
        return ((ColorDrawable) widget.getBackground()).getColor();
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** The home screen adds a widget, then starts the configure activity that widget_info names. */
    private Activity addWidget() throws Exception {
        // Reads the configure activity from the widget info XML, as a launcher would, instead of
        // naming the class directly.
        int id = host.createWidget(WidgetProvider.class, R.layout.widget1x1_note_flat_0);
        XmlResourceParser xml = app.getResources().getXml(R.xml.widget_info);
        // Skips to the first start tag, the root element whose attributes include configure.
        while (xml.next() != XmlResourceParser.START_TAG) { }
        // The attribute is looked up in the android namespace.
        String configure = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "configure");
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClassName(app, configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        assertEquals(WidgetSettingsActivity.class.getName(), configure);
        // The configure intent carries the new widget id. The activity must send that id back in
        // its result.
        Activity settings = Robolectric.buildActivity(WidgetSettingsActivity.class, intent).setup().get();
        idle();
        return settings;
    }

    @Test
    public void configuredWidgetShowsTheListInItsColourAndOpensIt() throws Exception {
        String file = shoppingList();
        Activity settings = addWidget();
        // The id the settings screen received, later compared with the id in its result.
        int id = settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // Selects the note row by its title before choosing a colour.
        MainActivityTest.click(settings, "Shopping");
        settings.findViewById(R.id.widgetSettingsThemeButton).performClick();
        idle();
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup grid = (ViewGroup) shadowOf(colours).getView();
        ((ViewGroup) grid.getChildAt(1)).getChildAt(0).performClick();   // the 4th colour: theme 3
        idle();
        settings.findViewById(R.id.widgetSettingsOkButton).performClick();
        idle();

        // A configure activity reports success with RESULT_OK and the widget id, then finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(settings.isFinishing());
        // The view the host rendered for the widget after the settings screen drew it.
        View widget = host.getViewFor(id);
        assertEquals("Shopping", text(widget, R.id.widgetContentTextView));
        assertEquals("1/2", text(widget, R.id.widgetOptTextView));
        assertEquals(app.getResources().getColor(R.color.color_widget_body_flat_3),
                ((ColorDrawable) widget.getBackground()).getColor());

        // Clicking the note text starts the list editor. The test builds the editor from that
        // intent and checks it opens the same file.
        widget.findViewById(R.id.widgetContentTextView).performClick();
        idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), open.getComponent().getClassName());
        Activity editor = Robolectric.buildActivity(ListActivity.class, open).setup().get();
        idle();
        assertEquals("Shopping", ((EditText) editor.findViewById(R.id.title)).getText().toString());
        assertEquals(file, open.getStringExtra("filename"));
    }

    @Test
    public void rowScrolledBackToAFolderLosesTheNotesSelectionAndStrikeThrough() throws Exception {
        // Six folders fill positions 0 to 5, so the note Done is picked at position 6.
        for (String folder : new String[] {"a", "b", "c", "d", "e", "f"}) {
            new File(home, folder).mkdirs();
        }
        ListNoteFile done = new ListNoteFile(home.getAbsolutePath(), null, null);
        done.setContent(NoteFiles.serializeList(Arrays.asList(new ListItem(1, "milk", true))));
        done.saveEdited(app, "Done", done.getContent());
        Activity settings = addWidget();
        ListView list = settings.findViewById(R.id.explorerListView);
        // Scrolling one pixel more than a row height moves the first row fully off screen, so its
        // view is recycled.
        int row = list.getChildAt(0).getHeight() + 1;

        // the list, all done, is picked, scrolls in under the folders and out again: its row
        // comes back as the first folder's
        list.performItemClick(null, 6, 6);
        list.scrollListBy(row);
        list.scrollListBy(-row);

        TextView folder = list.getChildAt(0).findViewById(R.id.entity_name_view);
        assertEquals("a", folder.getText().toString());
        // The reused row must drop the strike-through and the selected text colour and show the
        // plain primary colour.
        assertEquals(0, folder.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
        assertEquals(AppSettings.getTextPrimaryColor(app), folder.getCurrentTextColor());
    }

    @Test
    public void confirmingWithoutANoteShowsTheErrorAndBackCancels() throws Exception {
        shoppingList();
        Activity settings = addWidget();
        int id = settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

        // Confirming with no note selected shows an error dialog and keeps the screen open.
        settings.findViewById(R.id.widgetSettingsOkButton).performClick();
        idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.widget_settings_no_note_selected_error), shadowOf(error).getMessage());
        assertFalse(settings.isFinishing());
        MainActivityTest.answer(null);

        // Back cancels the setup. The result still carries the widget id, and no file is stored
        // for that id.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
        assertEquals(id, shadowOf(settings).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertNull(AppSettings.getWidgetValue(app, id));
    }

    @Test
    public void savedCardRefreshesItsWidget() {
        // A dated note, saved with a timestamp in milliseconds.
        DatedNoteFile card = new DatedNoteFile(home.getAbsolutePath(), null, null);
        card.setContent("Call Ann");
        card.saveEdited(app, "Dentist", "Call Ann", 1000000000000L);
        int id = widget(card.getFileName(), 5);

        card.setContent("Call Bob");
        // A second save with a later timestamp. refreshWidgets then redraws each widget linked to
        // this file.
        card.saveEdited(app, "Dentist", "Call Bob", 1100000000000L);
        WidgetProvider.refreshWidgets(app, card.getFileName());

        View view = host.getViewFor(id);
        // The card's title goes in the upper text, the body goes below it, and the footer shows
        // the saved time formatted by TimeFormats.
        assertEquals("Dentist", text(view, R.id.widgetOptTextView));
        assertEquals("Call Bob", text(view, R.id.widgetContentTextView));
        assertEquals(TimeFormats.formatDateTime(new Date(1100000000000L)), text(view, R.id.widgetFooterTextView));
        assertEquals(colour(R.color.color_widget_body_flat_5), background(view));
    }

    @Test
    public void renamedNoteKeepsEachWidgetAndItsTheme() {
        String file = shoppingList();
        // Two widgets on the same file with different themes. Both must survive the rename with
        // their own colours.
        int first = widget(file, 2), second = widget(file, 4);

        String renamed = FileUtils.renameFile(file, "Groceries");
        // Moves every link from the old path to the new one and redraws the widgets under the new
        // name.
        WidgetProvider.relinkWidgets(app, file, renamed);

        // The old path keeps no ids, and the new path holds both widgets.
        assertNull(AppSettings.getWidgetIds(app, file));
        assertEquals(2, AppSettings.getWidgetIds(app, renamed).length);
        assertEquals(renamed, AppSettings.getWidgetValue(app, second));
        assertEquals("Groceries", text(host.getViewFor(first), R.id.widgetContentTextView));
        assertEquals(colour(R.color.color_widget_body_flat_2), background(host.getViewFor(first)));
        assertEquals(colour(R.color.color_widget_body_flat_4), background(host.getViewFor(second)));

        // relinked to a path where no file is, the widgets say the note is lost
        WidgetProvider.relinkWidgets(app, renamed, home + "/Old/Groceries.cbt");
        assertEquals(app.getString(R.string.widget_lost), text(host.getViewFor(first), R.id.widgetContentTextView));
        assertNull(AppSettings.getWidgetIds(app, renamed));
    }

    @Test
    public void removingOneWidgetForgetsOnlyThatOne() {
        String file = shoppingList();
        int removed = widget(file, 0), kept = widget(file, 1);

        // Delivers the delete broadcast for one widget id, as the host does when that widget is
        // removed.
        host.getAppWidgetProviderFor(removed).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, removed));

        assertNull(AppSettings.getWidgetValue(app, removed));
        // The file keeps only the remaining widget's id.
        assertArrayEquals(new int[] { kept }, AppSettings.getWidgetIds(app, file));
    }

    @Test
    public void deletedNoteMakesItsWidgetLostAndDead() {
        // write returns the note's File; its title, Ideas, is what the widget shows.
        String note = MainActivityTest.write(home.getAbsolutePath(), null, "Ideas\nsail").getPath();
        // A second widget on a different note, used for the update broadcast below.
        int id = widget(note, 0), other = widget(shoppingList(), 0);
        assertEquals("Ideas", text(host.getViewFor(id), R.id.widgetContentTextView));

        FileUtils.deleteFile(note);
        // Marks every widget linked to the deleted file as lost and drops its links.
        WidgetProvider.showLostWidgets(app, note);
        // An update broadcast for the other widget only. The lost widget must keep its lost state
        // and have no link back.
        host.getAppWidgetProviderFor(other).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { other }));

        View view = host.getViewFor(id);
        assertEquals(app.getString(R.string.widget_lost), text(view, R.id.widgetContentTextView));
        assertNull(AppSettings.getWidgetIds(app, note));
        assertNull(AppSettings.getWidgetValue(app, id));
        // Clicking a lost widget starts no activity.
        view.findViewById(R.id.widgetContentTextView).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
