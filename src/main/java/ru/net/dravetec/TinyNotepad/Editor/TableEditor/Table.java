/*
 * Lays out an editable two-column table as a TableLayout whose children are EditableRows, with a
 * DividerRow before each row but the first. New rows take the table's current typeface, text size,
 * selection color and column weight, and all use one listener that opens edit dialogs and toggles
 * single selection. Two kinds of position are used: child indexes into the full child list, and
 * row indexes that count EditableRows only. Rows of type 1 and 2 are fixed top and fixed bottom,
 * and inserts and moves keep other rows inside them. Edits, adds, removals, moves, collapses and
 * width changes set the modified flag, which only setModified clears.
 */
package ru.net.dravetec.TinyNotepad.Editor.TableEditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;

import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.DialogFactory;
import ru.net.dravetec.TinyNotepad.model.NoteFiles;

public class Table extends TableLayout
{
    private static final String logTag = Table.class.getSimpleName();

    /**
     * Defaults given to rows made by addRowInternal; their setters affect only rows added later.
     */
    private int selectionColor = Color.GRAY;
    private int textSize = 14;
    private Typeface typeface;
    private boolean modified = false;
    /**
     * The second cell's weight out of 100, passed to EditableRow.setColumnWidth.
     */
    private byte columnWidth = 50;
    /**
     * Shared by every row. A cell click opens an edit dialog filled with that cell's text;
     * confirming stores the trimmed input and marks the table modified, and both confirm and
     * cancel hide the soft keyboard.
     */
    private EditableRow.RowEventListener rowEventListener = new EditableRow.RowEventListener()
    {
        @Override
        public void onFirstCellEdit(EditableRow row)
        {
            DialogFactory.createEditDialog(getContext(), row.getFirstCellText(), d ->
            {
                row.setFirstCellText(d.getInputText().trim());
                modified = true;
                UiHelper.setSoftKeyboardVisibleDelayed(getContext(), Table.this, false, -1);
            }, d ->
            {
                UiHelper.setSoftKeyboardVisibleDelayed(getContext(), Table.this, false, -1);
            }).showDialog();
        }

        @Override
        public void onSecondCellEdit(EditableRow row)
        {
            DialogFactory.createEditDialog(getContext(), row.getSecondCellText(), d ->
            {
                row.setSecondCellText(d.getInputText().trim());
                modified = true;
                UiHelper.setSoftKeyboardVisibleDelayed(getContext(), Table.this, false, -1);
            }, d ->
            {
                UiHelper.setSoftKeyboardVisibleDelayed(getContext(), Table.this, false, -1);
            }).showDialog();
        }

        @Override
        public void onRowLongClick(EditableRow row)
        {
            // A long click toggles single selection: the old selection is cleared, and the pressed
            // row is selected unless it was that old selection, so a second long press on it
            // deselects it.
            EditableRow oldSelectedRow = getSelectedRow();
            if (oldSelectedRow != null)
                oldSelectedRow.setSelected(false);

            if (oldSelectedRow != row)
                row.setSelected(true);

            // The outer listener receives the row itself as the view.
            if (rowLongClickListener != null)
                rowLongClickListener.onLongClick(row);
        }
    };
    private View.OnLongClickListener rowLongClickListener;

    public Table(Context context)
    {
        super(context);
        initLayout();
    }

    public Table(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLayout();
    }

    /**
     * Returns a child index for attachTo: 0 for the top, -1 to append. Under a fixed top row it is
     * 1, the slot right after that row. Above a fixed bottom row it is that row's block start: in
     * [A, dB, B] with B fixed it is 1, so the new block goes in before dB.
     */
    private int getInsertIndex(boolean addToTop)
    {
        int result = addToTop ? 0 : -1;

        if (addToTop && isFirstRowFixedTop())
            result = 1;
        if (!addToTop && isLastRowFixedBottom())
        {
            // The last child is a row whenever dividers sit before their rows; if it is not, the
            // result stays -1.
            EditableRow row = getRowAt(getChildCount() - 1);
            if (row != null)
                result = row.getParentIndex();
        }

        return result;
    }

    /**
     * Looks up by child index; dividers and out-of-range indexes give null.
     */
    private EditableRow getRowAt(int position)
    {
        if (0 <= position && position < getChildCount())
        {
            View v = getChildAt(position);
            if (v instanceof EditableRow)
                return (EditableRow) v;
        }

        return null;
    }

    /**
     * Looks up by row index, skipping dividers, and gives null when there are fewer rows; in [A,
     * dB, B] position 1 returns B.
     */
    private EditableRow getRowByPosition(int position)
    {
        if (0 <= position && position < getChildCount())
        {
            int r = 0;
            for (int i = 0; i < getChildCount(); i++)
            {
                View v = getChildAt(i);
                if (v instanceof EditableRow)
                {
                    if (r++ == position)
                        return (EditableRow) v;
                }
            }
        }
        return null;
    }

    /**
     * Column 0 stretches into spare width, and all columns may shrink to fit the table's width.
     */
    private void initLayout()
    {
        setColumnStretchable(0, true);
        setShrinkAllColumns(true);
    }

    /**
     * setType comes after the typeface and size are set, so the bold styling it reapplies uses
     * them.
     */
    private void addRowInternal(String firstCellText, String secondCellText, int type, boolean spanned, boolean editable, boolean addToTop)
    {
        EditableRow row = new EditableRow(getContext());
        row.setCellTexts(firstCellText, secondCellText);
        row.setTypeface(typeface);
        row.setSelectionColor(selectionColor);
        row.setTextSize(textSize);
        row.setColumnWidth(columnWidth);
        if (spanned)
            row.spanCells();
        row.setType(type);
        row.setOnRowEventListener(rowEventListener);
        row.attachTo(Table.this, getInsertIndex(addToTop));
        row.setEditable(editable);

        // A row put at child 0 gets no divider, and the former first row, now row 1, had none, so
        // updateDivider gives it one. Under a fixed top row the new row already has its divider
        // and this call changes nothing.
        if (addToTop)
        {
            EditableRow nextRow = getRowByPosition(1);
            if (nextRow != null)
                nextRow.updateDivider();
        }

        modified = true;
    }

    //region Interface

    public void clearSelection()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            EditableRow row = getRowAt(i);
            if (row != null)
                if (row.isSelected())
                    row.setSelected(false);
        }
    }

    /**
     * Rows added here are always editable.
     */
    public void addRow(String firstCellText, String secondCellText, boolean addToTop, boolean spanned)
    {
        // type 0 - normal row
        addRowInternal(firstCellText, secondCellText, 0, spanned, true, addToTop);
    }

    /**
     * Always appended, above a fixed bottom row when one exists.
     */
    public void addRowOfType(String firstCellText, String secondCellText, int type, boolean spanned, boolean editable)
    {
        addRowInternal(firstCellText, secondCellText, type, spanned, editable, false);
    }

    /**
     * Removing the first row leaves the next row's divider at child 0; it is removed so the first
     * row again has no divider. After removing any other row child 0 is still a row and nothing
     * more is removed.
     */
    public void removeRow(EditableRow row)
    {
        if (row != null)
        {
            row.detachFromTable();
            View divider = getChildAt(0);
            if (divider instanceof DividerRow)
                removeView(divider);
            modified = true;
        }
    }

    /**
     * toPosition is a row index; out-of-range targets, such as moveRowUp on the first row or
     * moveRowDown on the last, are ignored.
     */
    public void moveRowTo(EditableRow row, int toPosition)
    {
        Log.d(logTag, "moveRowTo() index=" + toPosition);
        int size = getRowCount();
        if (0 <= toPosition && toPosition < size)
        {
            if (row.getIndex() != toPosition)
            {
                EditableRow overRow = getRowByPosition(toPosition);
                if (overRow != null)
                    // fixed top (1) and fixed bottom (2) rows are not replaced
                    if (overRow.getType() != 1 && overRow.getType() != 2)
                    {
                        // The first row has no divider, so detaching it frees one child less than
                        // the block size. Example with rows A,B,C as [A, dB, B, dC, C]: moving A
                        // to 1 gives index 1, then 2. After A is detached, child 2 is just past
                        // B, giving [dB, B, dA, A, dC, C].
                        int targetParentIndex = overRow.getParentIndex();
                        if (row.getIndex() == 0)
                            targetParentIndex++;
                        // For the last row the index is raised once more, so after the detach it
                        // is not below the child count and layoutAt appends the block at the end.
                        if (overRow.getIndex() + 1 == size)
                            targetParentIndex++;
                        row.detachFromTable();
                        row.attachTo(Table.this, targetParentIndex);
                        // These updates restore the divider rule: the moved row and the displaced
                        // row each gain or drop a divider by their new index, and the new first
                        // row drops any divider it still carries, as when the old first row moves
                        // down.
                        row.updateDivider();
                        overRow.updateDivider();
                        // updating the first divider
                        getRowByPosition(0).updateDivider();
                        modified = true;
                    }
            }
        }
    }

    public void setRowText(EditableRow row, String firstCellText, String secondCellText)
    {
        if (row != null)
        {
            row.setCellTexts(firstCellText, secondCellText);
            modified = true;
        }
    }

    public void moveRowUp(EditableRow row)
    {
        if (row != null)
            moveRowTo(row, row.getIndex() - 1);
    }

    /**
     * Checks only the first EditableRow in child order; an empty table gives false.
     */
    public boolean isFirstRowFixedTop()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            EditableRow row = getRowAt(i);
            if (row != null)
                return row.getType() == 1;
        }

        return false;
    }

    public void moveRowDown(EditableRow row)
    {
        if (row != null)
            moveRowTo(row, row.getIndex() + 1);
    }

    /**
     * Checks only the last EditableRow in child order; an empty table gives false.
     */
    public boolean isLastRowFixedBottom()
    {
        for (int i = getChildCount() - 1; i >= 0; i--)
        {
            EditableRow row = getRowAt(i);
            if (row != null)
                return row.getType() == 2;
        }

        return false;
    }

    public void collapseRow(EditableRow row)
    {
        if (row != null)
        {
            row.spanCells();
            modified = true;
        }
    }

    /**
     * Row index 1 keeps the row under a fixed top row, which moveRowTo would refuse to replace.
     */
    public void moveRowBelowFixedTop(EditableRow row)
    {
        moveRowTo(row, isFirstRowFixedTop() ? 1 : 0);
    }

    /**
     * Serializing, converting to text and parsing are all done by NoteFiles.
     */
    public String getContent()
    {
        return NoteFiles.serializeTable(this);
    }

    public String getContentText()
    {
        return NoteFiles.tableToText(this);
    }

    public boolean getModified()
    {
        return modified;
    }

    /**
     * Returns the first selected row in child order, or null when none is selected.
     */
    public EditableRow getSelectedRow()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            EditableRow row = getRowAt(i);
            if (row != null)
                if (row.isSelected())
                    return row;
        }

        return null;
    }

    public int getSelectedRowsCount()
    {
        int result = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            EditableRow row = getRowAt(i);
            if (row != null)
                if (row.isSelected())
                    result++;
        }

        return result;
    }

    /**
     * Applies to the rows already present and is stored for rows added later; the byte is widened
     * to int for the row weights.
     */
    public void setColumnWidth(byte columnWidth)
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            EditableRow row = getRowAt(i);
            if (row != null)
                row.setColumnWidth(columnWidth);
        }

        modified = true;
        this.columnWidth = columnWidth;
    }

    public void setContent(String text)
    {
        NoteFiles.parseTable(this, text);
    }

    public void setEditable(boolean editable)
    {
        int size = getChildCount();
        for (int i = 0; i < size; i++)
        {
            EditableRow row = getRowAt(i);
            if (row != null)
                row.setEditable(editable);
        }
    }

    public void setModified(boolean modified)
    {
        this.modified = modified;
    }

    public void setOnRowLongClickListener(View.OnLongClickListener listener)
    {
        rowLongClickListener = listener;
    }

    /**
     * Needs at least two rows; on the last row it only toggles the flag.
     */
    public void setRowFixedBottom(EditableRow row)
    {
        int size = getRowCount();

        if (row == null || size <= 1)
            return;

        if (row.getIndex() == size - 1)
        {
            row.setFixedBottom(row.getType() != 2);
        } else
        {
            EditableRow lastRow = getRowByPosition(getRowCount() - 1);
            if (lastRow == null)
                return;

            // moveRowTo refuses to replace a fixed row, so the current fixed bottom is cleared
            // before the move.
            if (lastRow.getType() == 2)
                lastRow.setFixedBottom(false);

            moveRowTo(row, size - 1);
            row.setFixedBottom(true);
        }
    }

    /**
     * Counts EditableRow children only, unlike getChildCount, which includes dividers.
     */
    private int getRowCount()
    {
        int result = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            View v = getChildAt(i);
            if (v instanceof EditableRow)
                result++;
        }

        return result;
    }

    /**
     * On the first row this toggles the flag. Otherwise the current fixed top is cleared first, so
     * moveRowTo can place the row at 0.
     */
    public void setRowFixedTop(EditableRow row)
    {
        if (row != null)
        {
            if (row.getIndex() == 0)
            {
                row.setFixedTop(row.getType() != 1);
            } else
            {
                EditableRow firstRow = getRowByPosition(0);
                if (firstRow != null)
                {
                    if (firstRow.getType() == 1)
                        firstRow.setFixedTop(false);
                    moveRowTo(row, 0);
                    row.setFixedTop(true);
                }
            }
        }
    }

    /**
     * Only stored, like text size and typeface; rows already in the table keep their settings.
     */
    public void setSelectionColor(int selectionColor)
    {
        this.selectionColor = selectionColor;
    }

    public void setTextSize(int textSize)
    {
        this.textSize = textSize;
    }

    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
    }

    //endregion
}
