/*
 * Runs the note, list, table and time-format code in-process on Robolectric, with no activity
 * started, against a Notes folder on the emulated external storage. Each test builds the objects
 * directly, feeds them content and compares a compact string made by the helpers: saveNote returns
 * the file name a save produced, items renders a stored list, and row and rows walk a table's
 * rows. Notes saved within one test stay in the folder, so a later save can collide with an
 * earlier name.
 */
package ru.net.dravetec.TinyNotepad;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListItem;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListView;
import ru.net.dravetec.TinyNotepad.Editor.TableEditor.EditableRow;
import ru.net.dravetec.TinyNotepad.Editor.TableEditor.Table;
import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.model.DatedNoteFile;
import ru.net.dravetec.TinyNotepad.model.NoteFiles;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the editors rest on: note names, list order, list and table storage, card times. */
@RunWith(RobolectricTestRunner.class)
public class EditorRulesTest {

    /**
     * Four digits, five dash-led two-digit groups, an optional underscore counter and .cbt, so
     * "2030-01-02-03-04-05_1.cbt" matches.
     */
    private static final String STAMP = "\\d{4}(-\\d\\d){5}(_\\d+)?\\.cbt";
    /**
     * The Robolectric application, which the list and table views need as their context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() {
        // The folder may already hold notes from an earlier setUp in the same run, since mkdirs
        // only adds what is absent.
        dir = new File(Environment.getExternalStorageDirectory(), "Notes");
        dir.mkdirs();
    }

    private String saveNote(String text) {
        // A null file name makes a new note in the folder, named when it is saved.
        PlainNoteFile note = new PlainNoteFile(dir.getAbsolutePath(), null, null);
        note.setContent(text);
        // The name is chosen by this save, so it must succeed before getFileName means anything.
        assertTrue(note.updateContent(text));
        // Only the last path part is returned, so the checks do not depend on where external
        // storage lives.
        return new File(note.getFileName()).getName();
    }

    @Test
    public void noteIsNamedAfterItsFirstLine() {
        // The colon, slash and question mark are dropped and the second line is ignored: "Shop:
        // milk/eggs?" gives "Shop milkeggs".
        assertEquals("Shop milkeggs.cbt", saveNote("Shop: milk/eggs?\nmore"));
        // past 64 characters the name ends at the last whole word
        assertEquals("one two three four five six seven eight nine ten eleven twelve.cbt",
            saveNote("one two three four five six seven eight nine ten eleven twelve thirteen"));
        // a taken name, a blank first line or a leading image give a time stamp, numbered within a second
        assertTrue(saveNote("Shop milkeggs\nagain").matches(STAMP));
        // A first line of one space counts as blank.
        assertTrue(saveNote(" \nbody").matches(STAMP));
        assertTrue(saveNote("[chitbook::image:/a.png]\nx").matches(STAMP));
        // Two named notes plus three stamped ones: the count shows that no stamped save in the
        // same second overwrote another.
        assertEquals(5, dir.list().length);
    }

    /** The list's items as stored: "+" marks a ticked one. */
    static String items(String stored) {
        StringBuilder out = new StringBuilder();
        // Parses the stored form back into items, so this checks storage and not only the view's
        // memory.
        for (ListItem item : NoteFiles.parseList(stored)) {
            out.append(item.isDone() ? "+" : "").append(item.getText()).append(' ');
        }
        // An item with empty text leaves two spaces inside the result; trim only strips the
        // trailing one.
        return out.toString().trim();
    }

    @Test
    public void listKeepsUndoneItemsFirstAndSortsEachGroup() {
        ListView list = new ListView(context);
        list.setContent(NoteFiles.serializeList(Arrays.asList(
            new ListItem(1, "b", false), new ListItem(2, "C", false), new ListItem(3, "a", false))));
        // Ticking "b" moves it below every undone item while the undone ones keep their order: "C
        // a +b".
        list.setItemDone(0);
        assertEquals("C a +b", items(list.getContent()));
        // Order 1 sorts the undone group ignoring case, so "a" comes before "C" although 'C' is
        // lower in ASCII.
        list.applySortOrder((byte) 1);
        assertEquals("a C +b", items(list.getContent()));
        list.applySortOrder((byte) 2);
        // Under order 2, descending, "d" lands first because it sorts highest, not because of the
        // top flag.
        list.addItem("d", true);
        assertEquals("d C a +b", items(list.getContent()));
        // unsorted: "at top" puts an item first, otherwise it follows the undone ones
        list.applySortOrder((byte) 0);
        list.addItem("e", true);
        list.addItem("f", false);
        assertEquals("e d C a f +b", items(list.getContent()));
        // e, d, C, a and f are undone; the ticked b is not counted.
        assertEquals(5, list.getUndoneCount());
    }

    @Test
    public void listItemsSurviveStorage() {
        String stored = NoteFiles.serializeList(Arrays.asList(
            new ListItem(1, "a]b|c", true), new ListItem(2, "", false), new ListItem(-1, "loose", false)));
        assertEquals("+a]b|c  loose", items(stored));
        // The item built with id -1 comes back marked new.
        assertTrue(NoteFiles.parseList(stored).get(2).isNew());
        // the older four-field form keeps its text and tick
        assertEquals("+old", items("x|y|b2xk|1]"));
    }

    /**
     * Counts only EditableRow children, skipping the dividers between them, and returns null past
     * the last row, which is what ends the loop in rows.
     */
    static EditableRow row(Table table, int position) {
        for (int i = 0, r = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof EditableRow && r++ == position) {
                return (EditableRow) table.getChildAt(i);
            }
        }
        return null;
    }

    /** The table's rows as "type:first|second", a spanned row without the second cell. */
    static String rows(Table table) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; row(table, i) != null; i++) {
            EditableRow row = row(table, i);
            // The type is 0 for an ordinary row, 1 for a fixed top one and 2 for a fixed bottom
            // one, as the expectations below show.
            out.append(row.getType()).append(':').append(row.getFirstCellText())
                .append(row.isSpanned() ? "" : "|" + row.getSecondCellText()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void tableRowsSurviveStorage() {
        Table table = new Table(context);
        table.addRow("tea", "", false, false);
        // With its flags set, "Drinks" is placed above "tea" and spanned, so row 1 is "tea".
        table.addRow("Drinks", "", true, true);
        table.setRowFixedBottom(row(table, 1));
        Table copy = new Table(context);
        copy.setContent(table.getContent());
        // The copy is rebuilt only from getContent, so the order, types and spanning all come
        // through storage.
        assertEquals("0:Drinks 2:tea|", rows(copy));
        // the older form has no row type
        copy = new Table(context);
        copy.setContent("YQ==|Yg==]");
        // The older form gives type 0 rows.
        assertEquals("0:a|b", rows(copy));
    }

    @Test
    public void fixedRowsStayFirstAndLast() {
        Table table = new Table(context);
        for (String name : new String[] {"A", "B", "C"}) {
            table.addRow(name, "", false, false);
        }
        table.setRowFixedTop(row(table, 2));
        // D goes in right after fixed top C, so row 1 is D, which then becomes fixed bottom; E is
        // then added above it.
        table.addRow("D", "", true, false);
        table.setRowFixedBottom(row(table, 1));
        table.addRow("E", "", false, false);
        assertEquals("1:C| 0:A| 0:B| 0:E| 2:D|", rows(table));
        // Moving A up would pass fixed C and moving E down would pass fixed D, so both leave the
        // order unchanged.
        table.moveRowUp(row(table, 1));
        table.moveRowDown(row(table, 3));
        assertEquals("1:C| 0:A| 0:B| 0:E| 2:D|", rows(table));
        // A moves below B, since only unfixed rows trade places.
        table.moveRowDown(row(table, 1));
        assertEquals("1:C| 0:B| 0:A| 0:E| 2:D|", rows(table));
        // One line per row in display order, each first cell, " | ", second cell, newline.
        assertEquals("C | \nB | \nA | \nE | \nD | \n", NoteFiles.tableToText(table));
    }

    @Test
    public void firstRowMovedDownLandsInThePlaceAskedWithItsDivider() {
        Table table = new Table(context);
        for (String name : new String[] {"A", "B", "C", "D"}) {
            table.addRow(name, "", false, false);
        }
        // A leaves index 0 and is inserted as row 2 of the remaining rows: B, C, A, D.
        table.moveRowTo(row(table, 0), 2);
        assertEquals("0:B| 0:C| 0:A| 0:D|", rows(table));
        // the first row stands alone, each later one follows its divider
        for (int i = 0; i < table.getChildCount(); i++) {
            // Even children are rows and odd ones dividers, so the moved row brought its divider
            // and the new first row lost its own.
            assertEquals(i % 2 == 0, table.getChildAt(i) instanceof EditableRow);
        }
    }

    @Test
    public void cardTimeIsReadBackFromItsLabelsAndItsFile() {
        // Drops the 40000 ms past the last whole minute, leaving 1899999960000, since only a
        // minute-precision value can survive the labels.
        Date time = new Date(1900000000000L - 1900000000000L % 60000);
        assertEquals(time, TimeFormats.parseDateTime(TimeFormats.formatLongDate(time), TimeFormats.formatClockTime(time)));
        long now = System.currentTimeMillis();
        // Labels that cannot be parsed give a time no earlier than the moment before the call.
        assertTrue(TimeFormats.parseDateTime("soon", "later").getTime() >= now);

        DatedNoteFile card = new DatedNoteFile(dir.getAbsolutePath(), null, null);
        card.setContent("x");
        // Saves a title, a two-line body and the chosen time in one step; it must report success.
        assertTrue(card.saveEdited(context, "Trip", "line1\nline2", time.getTime()));
        // Reopens the note from its file name alone, so the body and time come from disk.
        DatedNoteFile back = new DatedNoteFile(dir.getAbsolutePath(), card.getFileName(), null);
        assertEquals("line1\nline2", back.getContent());
        // The time passed to saveEdited is read back as the note's last-modified time.
        assertEquals(time.getTime(), back.getLastModified());
    }
}
