/*
 * Holds a card note whose body is stored as base64 text followed by a date. load() reads the file
 * and NoteFiles.stringToCard splits it into content and timestamp. saveContent() joins them again
 * with encodeCardDate before the inherited writeContent encrypts and writes them. getLastModified
 * reports the stored timestamp rather than the file's modification time.
 */
package ru.net.dravetec.TinyNotepad.model;

import android.content.Context;
import android.util.Log;

import java.util.Date;

import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;

public class DatedNoteFile extends NoteFile {
	private static final String TAG = DatedNoteFile.class.getSimpleName();

	/**
	 * Card date in milliseconds, as passed to new Date(); it stays zero until a file is loaded or
	 * saveEdited runs.
	 */
	private long timestamp = 0;

	public DatedNoteFile(String title, String filename, String password) {
		super(title, filename, password);
		if (title != null && filename != null) {
			load();
		} else {
			getState().getType().setCard();
		}
	}

	public void setTimestamp(long date) {
		timestamp = date;
	}

	public boolean saveEdited(Context context, String newTitle, String content, long time) {
		String oldTitle = getTitleFromFile();
		if (newTitle == null || newTitle.isEmpty())
			newTitle = oldTitle;
		if (newTitle == null)
			newTitle = TimeFormats.currentTimestamp();
		if (!isDirty()) return true;
		this.content = content;
		// Stored before the file name work so that saveContent() encodes the new date.
		timestamp = time;

		if (fileName == null)
			fileName = NoteFiles.constructFileName(newTitle, title);
		else
		if (!oldTitle.equals(newTitle) || timestamp != time) {
			String oldFileName = fileName;
			fileName = FileUtils.renameFile(oldFileName, newTitle);
			Log.d(TAG, "save() oldFileName=" + oldFileName + " mFileName=" + fileName);
			WidgetProvider.relinkWidgets(context, oldFileName, fileName);
		}

		return saveContent();
	}

	// preview of text (limited lenght without line breaks)
	@Override
	public String getPreview() {
		// The length is taken before line breaks are replaced, and it stays valid because each \n
		// becomes one space; a 100-character card yields its first 64 characters.
		int sz = content.length();
		return content.replace("\n", " ").substring(0, sz > 64 ? 64 : sz);
	}

	@Override
	public long getLastModified() {
		return timestamp;
	}

	@Override
	boolean load() {
		Log.d(TAG, "readEntity()");
		if (super.load()) {
			// setContent() inside stringToCard marks the note dirty, so the flag is reset
			// afterwards.
			NoteFiles.stringToCard(content, this);

			setDirty(false);
			return true;
		}
		return false;
	}

	@Override
	boolean saveContent() {
		return super.writeContent(NoteFiles.encodeCardDate(content, timestamp));
	}

	public String getFormattedDate() {
		return TimeFormats.formatDateTime(new Date(timestamp));
	}

	public String getTitleFromFile() {
		if (fileName != null) {
			return NoteFiles.getBaseName(fileName);
		}
		return null;
	}

}
