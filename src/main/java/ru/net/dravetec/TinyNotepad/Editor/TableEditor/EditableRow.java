/*
 * Shows one two-cell row with a thin divider between the cells and keeps it placed inside a Table.
 * Once attached, the row inserts itself at a child index and, unless it is the first row, puts a
 * DividerRow directly before itself, so the table's children run row, divider, row, divider, row.
 * Row indexes count EditableRow children only, while parent indexes point at the start of a row's
 * block in the full child list. Clicks and long clicks on the cells go to the RowEventListener set
 * by the owner, and any nonzero type makes the text bold and one size larger.
 */
package ru.net.dravetec.TinyNotepad.Editor.TableEditor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.tinynotepad.R;

public class EditableRow extends TableRow
{
    private static final String logTag = EditableRow.class.getSimpleName();

    /**
     * Returned by getIndex and getParentIndex when no table is set or the row is not among the
     * table's children.
     */
    public static int NO_INDEX = -1;

    /**
     * Set by attachTo and not cleared by detachFromTable, so index lookups after a detach scan the
     * table and return NO_INDEX.
     */
    private Table table;
    /**
     * Separator placed directly before this row in the table; null while the row is first or
     * detached.
     */
    private DividerRow dividerRow = null;
    private TextView firstCell;
    private TextView secondCell;
    private View divider;
    // 0 - normal, 1 - fixed top, 2 - fixed bottom
    private int type = 0;

    private Typeface typeface = null;
    private int textSize = 12;
    private int selectionColor = Color.GRAY;
    /**
     * Own selection flag read by isSelected; setSelected changes only this flag and the
     * background.
     */
    private boolean selected = false;

    private boolean spanned = false;

    /**
     * Shared by both cells. Returns true only when a listener exists, which consumes the long
     * press; false lets default handling run.
     */
    private View.OnLongClickListener longClickListener = new OnLongClickListener()
    {
        @Override
        public boolean onLongClick(View v)
        {
            Log.d(logTag, "onLongClick()");
            if (eventListener != null)
            {
                eventListener.onRowLongClick(EditableRow.this);
                return true;
            }

            return false;
        }
    };
    private RowEventListener eventListener;
    /**
     * Both click listeners are attached to the cells only while the row is editable; see
     * setEditable.
     */
    private View.OnClickListener firstClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (eventListener != null)
                eventListener.onFirstCellEdit(EditableRow.this);
        }
    };
    private View.OnClickListener secondClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (eventListener != null)
                eventListener.onSecondCellEdit(EditableRow.this);
        }
    };

    public EditableRow(Context context)
    {
        super(context);
        initViews();
    }

    //region Private section

    private void initViews()
    {
        // Inflating with attach set makes the cells direct children of this row, so findViewById
        // can reach them.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.row_table, this, true);
        divider = findViewById(R.id.divider);
        divider.setBackgroundColor(AppSettings.getPrimaryColor(getContext()));
        firstCell = (TextView) findViewById(R.id.firstCell);
        secondCell = (TextView) findViewById(R.id.secondCell);
    }

    /**
     * position is a child index in the table, not a row index; negative or past-the-end values
     * append. Position 0 or an empty table makes a first row with no divider. Otherwise the
     * divider goes at position and the row right after it: with [A, dB, B] and position 1 the
     * result is [A, dX, X, dB, B].
     */
    private void layoutAt(int position)
    {
        if (table != null)
        {
            int size = table.getChildCount();
            Log.d(logTag, "layout() size = " + size + " position=" + position + " " + toString());

            int insertPosition = position;
            if (position != 0 && size > 0)
            {
                if (dividerRow == null)
                    dividerRow = new DividerRow(table.getContext());

                if (0 <= position && position < size)
                    table.addView(dividerRow, insertPosition++);
                else
                    table.addView(dividerRow);
            }

            if (0 <= position && position < size)
                table.addView(this, insertPosition);
            else
                table.addView(this);
        }
    }

    /**
     * Bold weight and one extra size unit go together on both cells; with base 12 a fixed row
     * shows 13, and false restores normal weight and 12.
     */
    private void applyBoldStyle(boolean isEnabled)
    {
        firstCell.setTypeface(typeface, isEnabled ? Typeface.BOLD : Typeface.NORMAL);
        firstCell.setTextSize(isEnabled ? textSize + 1 : textSize);
        secondCell.setTypeface(typeface, isEnabled ? Typeface.BOLD : Typeface.NORMAL);
        secondCell.setTextSize(isEnabled ? textSize + 1 : textSize);
    }

    //endregion

    //region Interface

    public void detachFromTable()
    {
        // Removes the row's divider along with the row itself.
        if (table != null)
        {
            if (dividerRow != null)
            {
                table.removeView(dividerRow);
                dividerRow = null;
            }

            table.removeView(this);
        }
    }

    public void setCellTexts(String firstCellText, String secondCellText)
    {
        firstCell.setText(firstCellText);
        secondCell.setText(secondCellText);
    }

    public void attachTo(Table table, int position)
    {
        this.table = table;
        layoutAt(position);
    }

    public boolean isSpanned()
    {
        return spanned;
    }

    /**
     * Hides the divider and second cell, so the first cell's weight takes the whole row. spanned is
     * only ever set to true.
     */
    public void spanCells()
    {
        divider.setVisibility(View.GONE);
        secondCell.setVisibility(View.GONE);
        spanned = true;
    }

    /**
     * Brings the divider in line with the current row index: the first row must have none, any
     * other row needs one.
     */
    public void updateDivider()
    {
        if (getIndex() == 0)
        {
            if (dividerRow != null)
            {
                table.removeView(dividerRow);
                dividerRow = null;
            }
        } else
        {
            if (dividerRow == null)
            {
                // dividerRow is assigned before getParentIndex runs, so that call returns the
                // index just before the row and the divider lands at the row's old slot, pushing
                // the row on by one. Example: a row at child 2 gives parent index 1, the divider
                // goes in at 2 and the row moves to 3.
                dividerRow = new DividerRow(table.getContext());
                table.addView(dividerRow, getParentIndex() + 1);
            }
        }
    }

    public String getFirstCellText()
    {
        return firstCell.getText().toString();
    }

    /**
     * Counts only EditableRow children before this one, so dividers do not shift the result; in
     * [A, dB, B] row B has index 1.
     */
    public int getIndex()
    {
        if (table != null)
        {
            int childCount = table.getChildCount();
            int r = 0;
            for (int i = 0; i < childCount; i++)
            {
                View v = table.getChildAt(i);
                if (v instanceof EditableRow)
                {
                    if (v == this)
                        return r;

                    r++;
                }
            }
        }

        return NO_INDEX;
    }

    /**
     * Gives the child index where this row's block starts: the divider's index when the row has
     * one, otherwise the row's own. In [A, dB, B], B gives 1 and A gives 0. Relies on the divider
     * sitting directly before the row.
     */
    public int getParentIndex()
    {
        if (table != null)
        {
            int size = table.getChildCount();
            for (int i = 0; i < size; i++)
            {
                View v = table.getChildAt(i);
                if (v == this)
                    return dividerRow != null ? i - 1 : i;
            }
        }

        return NO_INDEX;
    }

    public String getSecondCellText()
    {
        return secondCell.getText().toString();
    }

    public int getType()
    {
        return type;
    }

    @Override
    public boolean isSelected()
    {
        return selected;
    }

    /**
     * weight is the second cell's share out of 100; 30 gives the first cell 70 and the second 30.
     */
    public void setColumnWidth(int weight)
    {
        TableRow.LayoutParams params;

        params = (TableRow.LayoutParams) firstCell.getLayoutParams();
        params.weight = 100 - weight;
        firstCell.setLayoutParams(params);

        params = (TableRow.LayoutParams) secondCell.getLayoutParams();
        params.weight = weight;
        secondCell.setLayoutParams(params);
    }

    /**
     * Turning editing off removes the click listeners and also clears selection, so a read-only
     * row cannot stay highlighted.
     */
    public void setEditable(boolean isEditable)
    {
        firstCell.setLongClickable(isEditable);
        secondCell.setLongClickable(isEditable);
        firstCell.setOnClickListener(isEditable ? firstClickListener : null);
        secondCell.setOnClickListener(isEditable ? secondClickListener : null);
        firstCell.setOnLongClickListener(isEditable ? longClickListener : null);
        secondCell.setOnLongClickListener(isEditable ? longClickListener : null);

        if (!isEditable && isSelected())
            setSelected(false);
    }

    public void setFirstCellText(String text)
    {
        firstCell.setText(text);
    }

    /**
     * Disabling sets type to 0 whatever it held before, so it also clears a fixed-top type, and
     * drops the bold styling.
     */
    public void setFixedBottom(boolean isEnabled)
    {
        type = isEnabled ? 2 : 0;
        applyBoldStyle(isEnabled);
    }

    public void setFixedTop(boolean isEnabled)
    {
        type = isEnabled ? 1 : 0;
        applyBoldStyle(isEnabled);
    }

    public void setOnRowEventListener(RowEventListener eventListener)
    {
        this.eventListener = eventListener;
    }

    public void setSecondCellText(String text)
    {
        secondCell.setText(text);
    }

    /**
     * The View implementation is not called; selection is shown only by the background,
     * selectionColor when selected and transparent otherwise.
     */
    @Override
    public void setSelected(boolean selected)
    {
        this.selected = selected;
        setBackgroundColor(this.selected ? selectionColor : Color.TRANSPARENT);
    }

    public void setSelectionColor(int color)
    {
        selectionColor = color;
    }

    public void setTextSize(int textSize)
    {
        this.textSize = textSize;
        // A fixed row stays one size larger.
        applyBoldStyle(type != 0);
    }

    /**
     * Any nonzero type is styled bold and one size larger.
     */
    public void setType(int type)
    {
        this.type = type;
        applyBoldStyle(type != 0);
    }

    public void setTypeface(Typeface typeface)
    {
        this.typeface = typeface;
        // A fixed row stays bold.
        applyBoldStyle(type != 0);
    }

    @Override
    public String toString()
    {
        return firstCell.getText().toString() + "|" + secondCell.getText().toString() + " type=" + type;
    }

    //endregion

    public interface RowEventListener
    {
        /**
         * Each callback receives the row whose cell was touched; they fire only while the row is
         * editable.
         */
        void onFirstCellEdit(EditableRow row);

        void onSecondCellEdit(EditableRow row);

        void onRowLongClick(EditableRow row);
    }
}
