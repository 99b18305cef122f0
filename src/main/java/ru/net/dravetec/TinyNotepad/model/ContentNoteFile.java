/*
 * Holds a table note: a new one (no title or no file name) gets the table type and fixed value
 * bits, while an existing one is read through NoteFile.load(). saveEdited resolves the title,
 * names or renames the file, relinks widgets after a rename and then writes through the inherited
 * saveContent().
 */
package ru.net.dravetec.TinyNotepad.model;

import android.content.Context;
import android.util.Log;

import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;

public class ContentNoteFile extends NoteFile {
	private static final String TAG = ContentNoteFile.class.getSimpleName();

	public ContentNoteFile(String title, String filename, String password) {
		super(title, filename, password);
		if (title != null && filename != null) {
			load();
		} else {
			getState().getValue().setBits((byte) 50);
			getState().getType().setTable();
		}
	}

	public boolean saveEdited(Context context, String newTitle, String content) {
		String oldTitle = getTitleFromFile();
		if (newTitle == null || newTitle.isEmpty())
			newTitle = oldTitle;
		if (newTitle == null)
			newTitle = TimeFormats.currentTimestamp();
		// The dirty check comes after the title is resolved, so a title change alone is not
		// written unless the note was already marked dirty.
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

	public String getTitleFromFile() {
		if (fileName != null) {
			return NoteFiles.getBaseName(fileName);
		}
		return null;
	}
}
