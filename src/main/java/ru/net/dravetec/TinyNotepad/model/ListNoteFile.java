/*
 * Holds a checklist note whose content is the item string built by NoteFiles.serializeList. The
 * constructor loads an existing file or marks a new note as a list. saveEdited resolves the title,
 * names or renames the file and relinks widgets before writing. The list mode and numbering are
 * kept in the header, not in the content.
 */
package ru.net.dravetec.TinyNotepad.model;

import android.content.Context;
import android.util.Log;

import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;

public class ListNoteFile extends NoteFile {
	private static final String TAG = ListNoteFile.class.getSimpleName();

	public ListNoteFile(String title, String filename, String password) {
		super(title, filename, password);
		if (title != null && filename != null) {
			load();
		} else {
			getState().getType().setList();
		}
	}

	public boolean saveEdited(Context context, String newTitle, String content) {
		String oldTitle = getTitleFromFile();
		if (newTitle == null || newTitle.isEmpty())
			newTitle = oldTitle;
		if (newTitle == null)
			newTitle = TimeFormats.currentTimestamp();
		if (!isDirty()) return true;
		this.content = content;

		if (fileName == null)
			fileName = NoteFiles.constructFileName(newTitle, title);
		else
		if (!oldTitle.equals(newTitle)) {
			String oldFileName = fileName;
			fileName = FileUtils.renameFile(oldFileName, newTitle);
			Log.d(TAG, "save() oldFileName=" + oldFileName + " mFileName=" + fileName);
			WidgetProvider.relinkWidgets(context, oldFileName, fileName);
		}

		return saveContent();
	}

	/**
	 * Both setters mark the note dirty, so the next saveEdited writes the changed header instead
	 * of returning early.
	 */
	public void setListMode(byte mode) {
		getState().getSort().setBits(mode);
		setDirty(true);
	}

	public void setNumbered(boolean b) {
		getState().getList().setNumbered(b);
		setDirty(true);
	}

	public int getItemCount() {
		// Re-parses the content on every call, and raw fields that are not item records also count
		// as items.
		return NoteFiles.parseList(content).size();
	}

	public String getTitleFromFile() {
		if (fileName != null) {
			return NoteFiles.getBaseName(fileName);
		}
		return null;
	}

	public boolean isNumbered() {
		return getState().getList().isNumbered();
	}

	public byte getListMode() {
		return getState().getSort().getBits();
	}

}
