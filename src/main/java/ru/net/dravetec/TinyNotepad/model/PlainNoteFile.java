/*
 * Holds a free-text note. The constructor reads a titled file through load() and an untitled one
 * as raw text when its header is unsigned, then always sets the plain type. saveWithSettings
 * writes the note under a fresh name. updateContent writes only when the note is dirty, and it
 * derives a file name from the first line when none exists.
 */
package ru.net.dravetec.TinyNotepad.model;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.regex.Pattern;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;

public class PlainNoteFile extends NoteFile {
	private static final String TAG = PlainNoteFile.class.getSimpleName();

	public PlainNoteFile(String title, String filename, String password) {
		super(title, filename, password);
		if (title != null && filename != null) {
			load();
		} else
		if (title == null && filename != null) {
			// An unsigned file is read whole as text rather than split into header and body and
			// decrypted.
			if (!getState().isSigned())
				readPlainText();
			else
				load();
		}
		getState().getType().setPlain();
	}


	private boolean readPlainText() {
		byte[] bytes = readRawBytes();
		if (bytes != null) {
			content = new String(bytes, Charset.defaultCharset());
			Log.d(TAG, "readPlainText() mContent=" + content);
			return true;
		}
		return false;
	}

	public boolean saveWithSettings(Context context, String content, String title) {
		this.title = title;
		// Clearing fileName makes save() pick a fresh name. Encryption is on only when a
		// non-empty master password exists and the setting allows it.
		fileName = null;
		this.content = content;

		password = AppSettings.getMasterPassword(context);
		setEncrypted(password != null && !password.isEmpty()
						&& AppSettings.isEncryptNewNotes(context));

		return save();
	}

	public boolean updateContent(String content) {
		if (!isDirty()) return true;

		this.content = content;
		Pattern IMAGE_PATTERN = Pattern.compile("\\[chitbook::image:([^\\[\\]]+\\.[jpgnJPGN]{3})\\]");
		// A note with an image tag is marked hidden in the header flags, and the mark is cleared
		// once the tag is gone.
		if (IMAGE_PATTERN.matcher(this.content).find()) {
			state.getFlags().setHidden(true);
		} else {
			state.getFlags().setHidden(false);
		}
		if (fileName == null)
			fileName = NoteFiles.resolveFileName(title, this.content);

		return saveContent();
	}
}
