/*
 * Feeds the to-do ListView. getView reuses or inflates a row_list view, then has ListRowView.bind
 * fill it from the item at that position, together with the edit flag, the delete listener and the
 * numbering flag. Each setter changes one flag and redraws every row through notifyDataSetChanged.
 */
package ru.net.dravetec.TinyNotepad.Editor.ListEditor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.net.dravetec.tinynotepad.R;

/**
 * Adapter of the to-do list rows. It shows the caller's list itself, so changes to it show after
 * notifyDataSetChanged.
 */
public class ListItemAdapter extends BaseAdapter {
    private final Context context;
    private final List<ListItem> items;
    private boolean showIndex;
    private boolean editable;
    private ItemClickListener listener;

    /**
     * Called by a row's delete icon with the row's position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public ListItemAdapter(Context context, List<ListItem> items, boolean editable, boolean showIndex) {
        this.context = context;
        this.items = items;
        this.editable = editable;
        this.showIndex = showIndex;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
        notifyDataSetChanged();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so after a reorder it follows the row, not the item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are cast straight to ListRowView, so the root of row_list must be one.
        ListRowView row = (ListRowView) convertView;
        if (row == null) {
            row = (ListRowView) LayoutInflater.from(context).inflate(R.layout.row_list, parent, false);
        }
        // The position is passed down so the row can hand it to the delete listener and show it as
        // its number.
        row.bind(context, items.get(position), editable, listener, position, showIndex);
        return row;
    }
}
