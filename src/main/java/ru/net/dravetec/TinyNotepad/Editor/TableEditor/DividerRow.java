/*
 * Builds a table row holding one line in the app's primary color, which EditableRow places before
 * each row except the first. The constructor inflates the row layout into itself, tints the
 * divider view and sets its column span to four.
 */
package ru.net.dravetec.TinyNotepad.Editor.TableEditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableRow;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.tinynotepad.R;

public class DividerRow extends TableRow
{
    private static final String logTag = DividerRow.class.getSimpleName();

    public DividerRow(Context context)
    {
        super(context);
        initDivider();
    }

    //region Private section

    private void initDivider()
    {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.row_table_divider, this, true);
        View divider = findViewById(R.id.divider);
        divider.setBackgroundColor(AppSettings.getPrimaryColor(getContext()));
        TableRow.LayoutParams params = (LayoutParams) divider.getLayoutParams();
        params.span = 4;
        divider.setLayoutParams(params);
    }

    //endregion
}
