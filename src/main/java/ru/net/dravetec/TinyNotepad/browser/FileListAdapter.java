/*
 * Turns the FileEntry list built by the file browser into rows with an icon, name, size note and
 * date. getView reuses rows through a ViewHolder kept in each row's tag, and getItem reads the
 * same list, so clicks map to the entries shown.
 */
package ru.net.dravetec.TinyNotepad.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.net.dravetec.tinynotepad.R;

public class FileListAdapter extends ArrayAdapter {
	private final Context context;
	private final List<FileEntry> items;

	FileListAdapter(final Context context, final List<FileEntry> items) {
		super(context, R.layout.row_file_browser, items);
		this.context = context;
		this.items = items;
	}
	
	/**
	 * The position must be within the list, or List.get throws.
	 */
	public FileEntry getItemAt(final int position) {
		return items.get(position);
	}
	
	@Override
	public Object getItem(final int position) {
        return getItemAt(position);
    }

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		// A recycled row already carries its ViewHolder, so the lookups by id run once per
		// inflated row.
		final ViewHolder holder;
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_file_browser, null);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
				
		final FileEntry entry = items.get(position);
		if (entry != null) {			
			if (holder.icon != null) {
				// Type 1 gets the file icon, 2 gets the up arrow, and any other type, such as
				// folders (0), gets the folder icon.
				switch (entry.getType()) {
					case 1: holder.icon.setImageResource(R.drawable.icon_browser_file); break;
					case 2: holder.icon.setImageResource(R.drawable.icon_browser_arrow_up); break;
					default: holder.icon.setImageResource(R.drawable.icon_bowser_folder);
				}
			}
			holder.name.setText(entry.getName());
			holder.note.setText(entry.getNote());
			holder.date.setText(entry.getDate());
		}
		return view;
	}
	
	static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView note;
		TextView date;
		ViewHolder(final View view) {
			this.icon = (ImageView) view.findViewById(R.id.FileBrowserListRowImageView);
			this.name = (TextView) view.findViewById(R.id.FileBrowserListRowNameView);
			this.note = (TextView) view.findViewById(R.id.FileBrowserListRowNoteView);
			this.date = (TextView) view.findViewById(R.id.FileBrowserListRowDateView);
		}
	}
}
