/*
 * Adapter that feeds a list of ExplorerEntry items into ExplorerRowView rows and tracks one
 * selected position. getView reuses the row it is given, or else inflates row_explorer. The row
 * then binds the entry with the shared ExplorerStyle and two flags: whether the entry is an empty
 * list and whether its position is the selected one. setSelectedPosition and getSelectedEntity
 * share selectedPosition, where -1 means nothing is selected.
 */
package ru.net.dravetec.TinyNotepad.EntityExplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import ru.net.dravetec.tinynotepad.R;

class ExplorerAdapter extends ArrayAdapter
{
    final static private String tag = "a";

    private Context context;
    private List<ExplorerEntry> entities;
    private ExplorerStyle style;
    private int selectedPosition = -1;

    ExplorerAdapter(Context c, List<ExplorerEntry> entities, boolean showDatetime, boolean shortCard)
    {
        super(c, R.layout.row_explorer, entities);
        this.context = c;
        this.entities = entities;

        // The style is fetched once per adapter with the date and short-card options and is passed
        // to every row.
        this.style = ExplorerStyle.getInstance(c, showDatetime, shortCard);
    }

    ExplorerEntry getSelectedEntity()
    {
        ExplorerEntry result = null;
        // With -1 this returns null; any other position must lie within the list, or List.get
        // throws.
        if (selectedPosition > -1)
        {
            result = entities.get(selectedPosition);
        }

        return result;
    }

    void setSelectedPosition(int position)
    {
        this.selectedPosition = position;
    }

    public ExplorerEntry getEntity(int position)
    {
        return entities.get(position);
    }


    @Override
    public Object getItem(int position)
    {
        return getEntity(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ExplorerRowView row = (ExplorerRowView)view;

        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null)
            {
                row = (ExplorerRowView) inflater.inflate(R.layout.row_explorer, null);
            }
        }

        if (row != null)
        {
            ExplorerEntry entity = entities.get(position);

            // Show strikethrough for empty list titles
            boolean isEmptyList = entity.isList() && entity.isEmpty();

            boolean isSelected = position == selectedPosition;

            row.bind(entity, style, isEmptyList, isSelected);
        }

        return row;
    }
}
