/*
 * End-to-end Robolectric tests that start the app through StartApp and open editors from the main
 * screen's add panel or its explorer. They type, tap and drag, then read the saved .cbt file
 * through MainActivityTest's body and header helpers. add, open and convert hand back the editor
 * the main screen started, and leave backs out of it and runs it through the rest of its
 * lifecycle. The asserts pin header field 2 as the note kind: 1 for a note, 2 for a list, 8 for a
 * card and 16 for a table.
 */
package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.SeekBar;
import android.widget.TimePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import ru.net.dravetec.TinyNotepad.Custom.menu.ToolButton;
import ru.net.dravetec.TinyNotepad.Editor.TableEditor.Table;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListItem;
import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteActivity;
import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteView;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.model.ListNoteFile;
import ru.net.dravetec.TinyNotepad.model.NoteFiles;
import ru.net.dravetec.tinynotepad.R;

import static ru.net.dravetec.TinyNotepad.MainActivityTest.answer;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.await;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.body;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.dialog;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.follow;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.header;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.idle;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor jobs J5, J8, J9 and J10, driven from MainActivity's add panel and its explorer, and
 * J20's text file opened from another app.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

    private File home;

    @Before
    public void setUp() {
        // Each test gets a new home folder, and the saved files below are looked up in it.
        home = MainActivityTest.newHome();
    }

    /** Back out of the started editor: it finishes and the platform pauses it. */
    static void leave() {
        // started holds the controller of the last editor opened. pause, stop and destroy are run
        // by hand because onBackPressed only makes the activity finish, and idle then runs
        // whatever was posted.
        started.get().onBackPressed();
        assertTrue(started.get().isFinishing());
        started.pause().stop().destroy();
        idle();
    }

    /** Taps the button with this id in a bar of ToolButtons. */
    static void tap(ViewGroup bar, int button) {
        // Every child that is a ToolButton with this id has its first child clicked, not the
        // ToolButton itself.
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ToolButton && child.getId() == button) {
                ((ViewGroup) child).getChildAt(0).performClick();
            }
        }
        idle();
    }

    /** Opens the add panel through the menu and taps its button (1 note, 2 list, 3 card, 4 table). */
    static Activity add(Activity main, int button) throws Exception {
        // The add panel is the action bar's custom view once the menu item is tapped, and follow
        // returns the editor that the main screen starts.
        shadowOf(main).clickMenuItem(R.id.action_add);
        idle();
        tap((ViewGroup) ((AppCompatActivity) main).getSupportActionBar().getCustomView(), button);
        return follow(main);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the explorer row with this title and follows the editor it opens. */
    static Activity open(Activity main, String title) throws Exception {
        MainActivityTest.click(main, title);
        return follow(main);
    }

    @Test
    public void noteIsTypedSavedUnderItsFirstLineAndReopenedInViewMode() throws Exception {
        Activity main = StartApp.launch();
        Activity editor = add(main, 1);
        type(editor, R.id.body, "Shopping\nmilk");
        // The first back saves the note under its first line, so the file is read while the editor
        // is still open.
        editor.onBackPressed();
        idle();

        File file = new File(home, "Shopping.cbt");
        assertEquals("Shopping\nmilk", body(file));
        assertEquals(1, header(file, 2));

        // The second back leaves the editor, and the main screen's onResume is run by hand before
        // its row is tapped again.
        editor.onBackPressed();
        ((MainActivity) main).onResume();
        idle();
        Activity reopened = open(main, "Shopping");
        NoteView view = reopened.findViewById(R.id.body);
        await(() -> view.getText().toString().equals("Shopping\nmilk"));
        // A reopened note starts in view mode, yet copy and share still give the whole text.
        assertFalse(view.isEditable());
        shadowOf(reopened).clickMenuItem(R.id.action_copy);
        ClipboardManager clip = (ClipboardManager) reopened.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Shopping\nmilk", clip.getPrimaryClip().getItemAt(0).getText().toString());
        shadowOf(reopened).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(reopened).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Shopping\nmilk", share.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(reopened).clickMenuItem(R.id.action_edit);
        assertTrue(view.isEditable());
        // After action_edit, a single back saves the appended line.
        view.append("\neggs");
        reopened.onBackPressed();
        idle();
        assertEquals("Shopping\nmilk\neggs", body(file));
    }

    @Test
    public void textFileOpenedFromAnotherAppIsSavedAsANewNoteInTheHomeFolder() throws Exception {
        // The file sits beside home, under Download, outside the notes folder.
        File shared = new File(home.getParentFile(), "Download/todo.txt");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "Call Anna\nat noon".getBytes("UTF-8"));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "text/plain");
        // Checks that the manifest sends a plain-text VIEW intent to NoteActivity, then builds
        // that activity directly with the same intent.
        String editor = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(NoteActivity.class.getName(), editor);
        started = Robolectric.buildActivity(NoteActivity.class, view).setup();
        NoteView text = started.get().findViewById(R.id.body);
        await(() -> text.getText().toString().equals("Call Anna\nat noon"));
        leave();

        File[] notes = home.listFiles();
        assertEquals(1, notes.length);
        // Leaving saves a copy as the only file in home, named by four digits, then five
        // dash-separated pairs; the original file is left unchanged.
        assertTrue(notes[0].getName().matches("\\d{4}(-\\d\\d){5}\\.cbt"));
        assertEquals("Call Anna\nat noon", body(notes[0]));
        assertEquals("Call Anna\nat noon", new String(Files.readAllBytes(shared.toPath()), "UTF-8"));
    }

    /** Adds a list item (second null) or a table row through the editor's add dialog. */
    static void addItem(Activity editor, String first, String second, boolean top, boolean span) {
        // The dialog's first checkbox puts the entry on top. For a table row, the second field is
        // the other cell and the second checkbox makes the row span both cells. answer then
        // supplies the first text and confirms.
        shadowOf(editor).clickMenuItem(R.id.action_add_item);
        AlertDialog d = dialog();
        ((CheckBox) d.findViewById(R.id.messageDialogCheckBox)).setChecked(top);
        if (second != null) {
            ((EditText) d.findViewById(R.id.messageDialogEditText2)).setText(second);
            ((CheckBox) d.findViewById(R.id.messageDialogCheckBox2)).setChecked(span);
        }
        answer(first);
    }

    @Test
    public void listIsBuiltEditedReorderedSortedTickedAndStored() throws Exception {
        Activity main = StartApp.launch();
        Activity editor = add(main, 2);
        type(editor, R.id.title, "Groceries");
        // milk is added on top, so the rows read milk, bread, apples.
        addItem(editor, "bread", null, false, false);
        addItem(editor, "apples", null, false, false);
        addItem(editor, "milk", null, true, false);
        ListView list = editor.findViewById(R.id.body);
        // in edit mode a tap edits the item and the bin deletes it
        list.performItemClick(list.getChildAt(1), 1, 1);
        answer("rye");
        list.getChildAt(0).findViewById(R.id.todoListItemDelImageView).performClick();
        idle();
        // drag "apples" from the bottom row onto the top one
        list.getChildAt(1).performLongClick();
        View top = list.getChildAt(0);
        float y = top.getTop() + top.getHeight() / 2f;
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        editor.onBackPressed();
        idle();
        File file = new File(home, "Groceries.cbt");
        // EditorRulesTest.items joins the stored items with spaces, and a leading + marks a ticked
        // one.
        assertEquals("apples rye", EditorRulesTest.items(body(file)));

        shadowOf(editor).clickMenuItem(R.id.action_sorting_down);
        idle();
        // out of edit mode a tap ticks the item, and ticked items go below the undone ones
        list.performItemClick(list.getChildAt(1), 1, 1);
        idle();
        leave();
        assertEquals("rye +apples", EditorRulesTest.items(body(file)));
        // Field 2 is 2 for a list, and fields 4 and 6 are pinned at 1 and 2 after the sort and the
        // tick.
        assertEquals(2, header(file, 2));
        assertEquals(1, header(file, 4));
        assertEquals(2, header(file, 6));
    }

    @Test
    public void cardIsSavedWithThePickedDateAndTime() throws Exception {
        Activity main = StartApp.launch();
        Activity editor = add(main, 3);
        type(editor, R.id.cardTitleText, "Dentist");
        type(editor, R.id.cardBodyText, "checkup");
        editor.findViewById(R.id.cardDateText).performClick();
        AlertDialog d = dialog();
        ((DatePicker) d.findViewById(R.id.messageDialogDatePicker)).updateDate(2030, 2, 15);
        answer(null);
        editor.findViewById(R.id.cardTimeText).performClick();
        d = dialog();
        ((TimePicker) d.findViewById(R.id.messageDialogTimePicker)).setHour(9);
        ((TimePicker) d.findViewById(R.id.messageDialogTimePicker)).setMinute(30);
        answer(null);
        editor.onBackPressed();
        idle();

        File file = new File(home, "Dentist.cbt");
        // The card is stored as its body in base64, then ']', then the time in milliseconds.
        String[] stored = body(file).split("]");
        assertEquals("checkup", UiHelper.bytesToUtf8String(UiHelper.decodeBase64(stored[0])));
        Calendar time = Calendar.getInstance();
        time.set(2030, 2, 15, 9, 30, 0);
        // Only seconds are compared, since Calendar.set leaves the current milliseconds in place.
        assertEquals(time.getTimeInMillis() / 1000, Long.parseLong(stored[1]) / 1000);
        assertEquals(8, header(file, 2));

        // reopened, the card is in view mode: its fields take no typing
        editor.onBackPressed();
        ((MainActivity) main).onResume();
        idle();
        Activity reopened = open(main, "Dentist");
        // A reopened card has its fields disabled until edit mode.
        assertFalse(reopened.findViewById(R.id.cardTitleText).isEnabled());
        assertFalse(reopened.findViewById(R.id.cardBodyText).isEnabled());
    }

    @Test
    public void tableRowsAreAddedEditedMovedAndSaved() throws Exception {
        Activity main = StartApp.launch();
        Activity editor = add(main, 4);
        type(editor, R.id.title, "Prices");
        addItem(editor, "tea", "3", false, false);
        addItem(editor, "coffee", "5", false, false);
        // Drinks goes on top as a spanning row with an empty second cell, which gives Drinks, tea,
        // coffee.
        addItem(editor, "Drinks", "", true, true);
        Table table = editor.findViewById(R.id.table);
        // Row 1 is tea, and tapping its second cell changes 3 to 4.
        EditorRulesTest.row(table, 1).findViewById(R.id.secondCell).performClick();
        answer("4");
        // long-press "coffee" and move it up with the row bar
        EditorRulesTest.row(table, 2).findViewById(R.id.firstCell).performLongClick();
        ViewGroup root = (ViewGroup) editor.findViewById(R.id.titleLayout).getParent();
        // The row bar is the last child of the editor's root and shows after a row is
        // long-pressed. Its button 4 moves coffee up above tea.
        ViewGroup bar = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(bar, 4);
        shadowOf(editor).clickMenuItem(R.id.action_table_column_width);
        ((SeekBar) dialog().findViewById(R.id.messageDialogSeekBar)).setProgress(30);
        answer(null);
        // the spanning row's cell is as wide as the table; a two-cell row has a thin divider, cells 70/30
        assertEquals(table.getWidth(), EditorRulesTest.row(table, 0).findViewById(R.id.firstCell).getWidth());
        View tea = EditorRulesTest.row(table, 2);
        int first = tea.findViewById(R.id.firstCell).getWidth(), second = tea.findViewById(R.id.secondCell).getWidth();
        assertEquals(1, tea.findViewById(R.id.divider).getWidth());
        assertEquals(30, Math.round(100f * second / (first + second)));
        editor.onBackPressed();
        idle();
        editor.onBackPressed();
        idle();

        File file = new File(home, "Prices.cbt");
        table = new Table(editor);
        table.setContent(body(file));
        // A fresh Table reads the stored body back. Rows come top to bottom, each prefixed 0:,
        // with a two-cell row's cells joined by |.
        assertEquals("0:Drinks 0:coffee|5 0:tea|4", EditorRulesTest.rows(table));
        // Field 2 is 16 for a table, and field 4 keeps the column width of 30.
        assertEquals(16, header(file, 2));
        assertEquals(30, header(file, 4));
    }

    /** An editor converts its file: the main screen gets the request and opens the new editor. */
    static Activity convert(Activity main, int action) throws Exception {
        // convert acts on whichever editor started last, so it must come after add, open or
        // another convert.
        Activity editor = started.get();
        shadowOf(editor).clickMenuItem(action);
        idle();
        assertTrue(editor.isFinishing());
        ((MainActivity) main).onNewIntent(shadowOf(editor).getNextStartedActivity());
        return follow(main);
    }

    @Test
    public void noteBecomesAListAndTheListANoteAgain() throws Exception {
        Activity main = StartApp.launch();
        // a new note with nothing typed becomes a new empty list
        add(main, 1);
        // A note with nothing typed becomes a list with no items.
        assertEquals(0, ((ListView) convert(main, R.id.action_convert_to_list).findViewById(R.id.body)).getCount());
        Activity editor = add(main, 1);
        type(editor, R.id.body, "Plan\nwash\n\ncook");
        editor.onBackPressed();
        idle();
        File file = new File(home, "Plan.cbt");

        Activity list = convert(main, R.id.action_convert_to_list);
        assertEquals(2, header(file, 2));
        // The first line becomes the list title, the following lines become items, and the blank
        // line is dropped.
        assertEquals("wash cook", EditorRulesTest.items(body(file)));
        assertEquals("Plan", ((EditText) list.findViewById(R.id.title)).getText().toString());
        assertEquals(2, ((ListView) list.findViewById(R.id.body)).getCount());

        Activity note = convert(main, R.id.action_convert_to_note);
        assertEquals(1, header(file, 2));
        // Back as a note, the text is the title, a blank line, then one line per item, each ending
        // in a newline.
        assertEquals("Plan\n\nwash\ncook\n", body(file));
        NoteView text = note.findViewById(R.id.body);
        await(() -> text.getText().toString().equals("Plan\n\nwash\ncook\n"));
    }

    @Test
    public void cardAndTableBecomeNotes() throws Exception {
        Activity main = StartApp.launch();
        Activity editor = add(main, 3);
        type(editor, R.id.cardTitleText, "Call");
        type(editor, R.id.cardBodyText, "Anna");
        // The card's shown time and date, which the converted note ends with.
        String when = ((TextView) editor.findViewById(R.id.cardTimeText)).getText() + " "
            + ((TextView) editor.findViewById(R.id.cardDateText)).getText();
        Activity note = convert(main, R.id.action_convert_to_note);
        File file = new File(home, "Call.cbt");
        assertEquals(1, header(file, 2));
        // The note holds the title, the body, then the time and date.
        assertEquals("Call\nAnna\n" + when, body(file));
        NoteView text = note.findViewById(R.id.body);
        await(() -> text.getText().toString().startsWith("Call\nAnna"));

        editor = add(main, 4);
        type(editor, R.id.title, "Sizes");
        addItem(editor, "S", "36", false, false);
        addItem(editor, "Women", "", true, true);
        convert(main, R.id.action_convert_to_note);
        // A table becomes its title, then the spanning row's text, then each two-cell row as
        // 'first | second', followed by blank lines.
        assertEquals("Sizes\nWomen\nS | 36\n\n", body(new File(home, "Sizes.cbt")));
    }

    @Test
    public void listTitleAloneEditedIsSavedAndNumberingShows() throws Exception {
        // The list file is written without any editor, so the test starts from an already stored
        // list.
        ListNoteFile stored = new ListNoteFile(home.getAbsolutePath(), null, null);
        stored.setContent(NoteFiles.serializeList(Arrays.asList(new ListItem(1, "bread", false))));
        stored.saveEdited(RuntimeEnvironment.getApplication(), "Groceries", stored.getContent());
        Activity main = StartApp.launch();
        Activity editor = open(main, "Groceries");
        // A stored list opens in view mode with its title disabled.
        assertFalse(editor.findViewById(R.id.title).isEnabled());
        shadowOf(editor).clickMenuItem(R.id.action_edit);
        type(editor, R.id.title, "Food");
        editor.onBackPressed();
        idle();
        File file = new File(home, "Food.cbt");
        // Changing the title renames the file: Groceries.cbt is gone, and Food.cbt holds the same
        // item.
        assertFalse(new File(home, "Groceries.cbt").exists());
        assertEquals("bread", EditorRulesTest.items(body(file)));

        shadowOf(editor).clickMenuItem(R.id.action_edit);
        shadowOf(editor).clickMenuItem(R.id.action_show_numbering);
        editor.onBackPressed();
        idle();
        // Turning numbering on stores 1 in field 3, and each row then shows its number as '1.'.
        assertEquals(1, header(file, 3));
        ListView list = editor.findViewById(R.id.body);
        TextView number = list.getChildAt(0).findViewById(R.id.todoListItemNumTextView);
        assertEquals(View.VISIBLE, number.getVisibility());
        assertEquals("1.", number.getText().toString());

        // Out of edit mode a tap ticks bread; entering edit mode and backing out then saves it as
        // '+bread'.
        list.performItemClick(null, 0, 0);
        shadowOf(editor).clickMenuItem(R.id.action_edit);
        editor.onBackPressed();
        idle();
        assertEquals("+bread", EditorRulesTest.items(body(file)));
    }
}
