/*
 * Shows a file system listing inside a dialog so the user can pick a folder or open a file. A
 * caller chooses a mode with forDirectory or forOpenFile, adds callbacks, then calls showDialog.
 * onCreateDialog builds the view and wires the clicks, and showPath fills the list for one folder
 * and records it as current. Tapping a folder or '..' reloads the list through showPath, tapping a
 * file ends with the select callback, and OK returns the folder shown in the path view. Only path,
 * rootPath, filter and mode are kept in the saved state bundle when the fragment is recreated.
 */
package ru.net.dravetec.TinyNotepad.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.tinynotepad.R;

/** Dialog for browsing the file system **/
public class FileBrowserDialog extends DialogFragment {
	private static final String TAG = FileBrowserDialog.class.getSimpleName();
	private Dialog dialog = null;
	private View contentView = null;
	private ListView listView = null;
	/**
	 * Set by init; a recreated fragment has none, so onCreateDialog falls back to the host
	 * activity.
	 */
	private Context context = null;
    /**
     * Folder at which no '..' entry is offered; it is compared with the shown path as an exact
     * string.
     */
    private String rootPath = null;
    private String path = null;
    /**
     * Regular expression searched for in file names; null lists every file.
     */
    private String filter = null;
    /**
     * 2 lists folders only, 4 titles the dialog for saving, and 8 opens a file with the create and
     * OK buttons hidden.
     */
    private byte mode = 0;
    private PathCallback onOkListener = null;
    private PathCallback onCancelListener = null;
    private PathCallback onSelectListener = null;

    /**
     * Stores the settings passed by forDirectory or forOpenFile and returns this so the setters
     * can be chained.
     */
    private FileBrowserDialog init(final Context context, final String rootPath, final String path, final String filter, final byte mode) {
        this.context = context;
        this.rootPath = rootPath;
        this.path = path;
        this.filter = filter;
        this.mode = mode;
        return this;
    }

	/**
	 * Lists one folder as FileEntry items (type 0 folder, 1 file, 2 parent) in a new adapter on
	 * listView, so onCreateDialog must create contentView and listView first.
	 */
	private void showPath(final String requestPath) {
		// A null or empty request shows the file system root.
		String path = File.separator;
        if (requestPath != null && !requestPath.isEmpty()) {
			path = requestPath;
		}

		final TextView textView = contentView.findViewById(R.id.FileBrowserActivityPathView);
		textView.setText(path);

		final List<FileEntry> entries = new ArrayList<>();	
		final File folder = new File(path);
        FileFilter fileFilter = null;
        if (filter != null) {
            Log.d(TAG, "Filter = " + filter);
            fileFilter = new FileFilter() {
                private final Pattern pattern = Pattern.compile(filter);

                @Override
                public boolean accept(File pathname) {
                    Log.d(TAG, "Filter pathname = " + pathname.getName());
                    // Folders always pass so navigation still works; files pass when the pattern
                    // is found anywhere in the name, e.g. \.txt$ keeps notes.txt.
                    return pathname.isDirectory() || pattern.matcher(pathname.getName()).find();
                }
            };
        }
		// listFiles gives null when the path is not a readable folder, which leaves the list
		// empty.
		final File[] items = folder.listFiles(fileFilter);
		
		if (items != null) {
			for (final File file : items) {
				// Names starting with a dot are never listed.
				if (!file.getName().startsWith(".")) {
					final String date = DateFormat.getDateTimeInstance().format(new Date(file.lastModified()));
					FileEntry entry;
					if (file.isDirectory()) {
						entry = new FileEntry(file.getName(), "", date, file.getAbsolutePath(), 0);
					} else {
                        // directory mode lists folders only
                        if (mode == 2) continue;
                        // Sizes over 1 MiB show whole MiB and sizes over 1 KiB show whole KiB,
                        // rounded down: 3,500,000/1024 = 3417, then 3417/1024 = 3, so "3 M";
                        // exactly 1024 bytes stays "1024".
                        String note = String.valueOf(file.length());
						if (file.length() > 1024 * 1024) {
							note = file.length() / 1024 / 1024 + " M";
						} else if (file.length() > 1024) {
							note = file.length() / 1024 + " K";
						}
						entry = new FileEntry(file.getName(), note, date, file.getAbsolutePath(), 1);
					}
					entries.add(entry);
				}
			}
		}
		// sort files in the path
		Collections.sort(entries, (entry1, entry2) -> entry1.compareTo(entry2));

		Log.d(TAG, "processFileBrowse path = " + path + " rootPath = " + rootPath);
		// add '..' if not at the top; the path shown, so an empty request counts as the root
		if (!path.equals(rootPath)) {
			// The parent is the text before the last separator, and it goes in at index 0 after
			// sorting so it stays on top: /sdcard/Notes gives /sdcard, and /sdcard gives an empty
			// string that showPath turns into the root.
			final int i = path.lastIndexOf(File.separator);
			if (i >= 0) {
				entries.add(0, new FileEntry("..", "", "", path.substring(0, i), 2));
			}
		}
        // Recorded so onSaveInstanceState reopens this folder.
        this.path = path;
		final FileListAdapter adapter = new FileListAdapter(context, entries);
		
		listView.setAdapter(adapter);
	}

    public FileBrowserDialog forDirectory(final Context context, final String rootPath, String initPath, final String filter) {
        return init(context, rootPath, initPath, filter, (byte) 2);
    }

    public FileBrowserDialog setOnOkListener(final PathCallback onOkListener) {
        this.onOkListener = onOkListener;
        return this;
    }

    public void showDialog() {
        // Needs context to be an Activity.
        super.show(((Activity) context).getFragmentManager(), "file-browser-dialog");
    }

    /**
     * Asks for a name, creates that folder inside the folder shown in the path view, and relists
     * it only when FileUtils.createDirectory returns non-null.
     */
    public void onCreateFolder(View view) {
	    new MessageDialog().setPositiveCallback(messageDialog -> {
            String path = ((TextView) contentView.findViewById(R.id.FileBrowserActivityPathView)).getText().toString();
            if (FileUtils.createDirectory(context, path, messageDialog.getInputText()) != null) {
                showPath(path);
            }
        })
        .requestTextResource(context, R.string.dialog_title_folder_name, null, false)
        .showDialog();
    }

    public FileBrowserDialog forOpenFile(final Context context, final String rootPath, final String initPath, final String filter) {
        return init(context, rootPath, initPath, filter, (byte) 8);
    }

    public FileBrowserDialog setOnSelectListener(final PathCallback onSelectListener) {
        this.onSelectListener = onSelectListener;
        return this;
    }

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            dismiss();
        }

        if (context == null) {
            context = getActivity();
        }

		final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		contentView = inflater.inflate(R.layout.dialog_file_browser, null);

        // The mode key marks a bundle written by onSaveInstanceState, and restoring it reopens the
        // last shown folder instead of the initial one.
        if ((savedInstanceState != null) && savedInstanceState.containsKey("mode")) {
            path = savedInstanceState.getString("path");
            rootPath = savedInstanceState.getString("root_path");
            filter = savedInstanceState.getString("filter");
            mode = savedInstanceState.getByte("mode");
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(contentView);

        switch (mode) {
            case 2: builder.setTitle(R.string.dialog_title_select_dir); break;
            case 4: builder.setTitle(R.string.dialog_title_save_file); break;
            case 8:
                builder.setTitle(R.string.dialog_title_open_file);
                contentView.findViewById(R.id.FileBrowserActivityButtonDivider1).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.FileBrowserActivityCreateBtn).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.FileBrowserActivityButtonDivider2).setVisibility(View.INVISIBLE);
                contentView.findViewById(R.id.FileBrowserActivityOkBtn).setVisibility(View.INVISIBLE);
                // The cancel button is widened to fill the row left by the hidden buttons.
                contentView.findViewById(R.id.FileBrowserActivityCancelBtn).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                break;
        }

        listView = contentView.findViewById(R.id.fileBrowserList);

		listView.setOnItemClickListener((adapterView, v, index, id) -> {
			final FileEntry entry = (FileEntry) listView.getAdapter().getItem(index);
			// Folders and '..' navigate; a file closes the dialog before its absolute path goes to
			// the select callback.
			if (entry.getType() == 0 || entry.getType() == 2) {
				showPath(entry.getPath());
			} else {
                dismiss();
				if (onSelectListener != null) {
                    onSelectListener.onPathSelected(entry.getPath());
                }
			}
		});
        final Button okBtn = contentView.findViewById(R.id.FileBrowserActivityOkBtn);
		okBtn.setOnClickListener(v -> {
            if (onOkListener != null) {
                // The path view holds the folder showPath last listed, so OK returns the current
                // folder, not a file.
                String path = ((TextView) contentView.findViewById(R.id.FileBrowserActivityPathView)).getText().toString();
                onOkListener.onPathSelected(path);
            }
            dismiss();
		});
        final Button cancelBtn = contentView.findViewById(R.id.FileBrowserActivityCancelBtn);
		cancelBtn.setOnClickListener(v -> {
            if (onCancelListener != null) {
                // Cancel always reports null.
                onCancelListener.onPathSelected(null);
            }
            dismiss();
        });

        final Button createBtn = contentView.findViewById(R.id.FileBrowserActivityCreateBtn);
		createBtn.setOnClickListener(v -> onCreateFolder(v));

		// Lists the initial or restored folder; a null path shows the root.
		showPath(path);

        dialog = builder.create();
		return dialog;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Listeners are not saved, so after recreation they are null, and OK or a file tap only
        // closes the dialog.
        outState.putString("path", path);
        outState.putString("root_path", rootPath);
        outState.putString("filter", filter);
        outState.putByte("mode", mode);
    }

    public interface PathCallback {
        void onPathSelected(String path);
    }
}
