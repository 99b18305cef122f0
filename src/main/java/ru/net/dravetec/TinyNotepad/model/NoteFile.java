/*
 * Base note model: one file made of a fixed-size EntityHeader followed by the body text, which may
 * be encrypted with the note's password. create() reads the header type bits and builds the
 * matching subclass, whose constructor calls load() to fill content. Edits set the dirty flag
 * through setContent() or the subclasses. save(), saveAs() and saveOver() choose the path and then
 * call saveContent(), which subclasses may override to reshape the text before writeContent()
 * writes header and body together.
 */
package ru.net.dravetec.TinyNotepad.model;

import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;

import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.PasswordCipher;
import ru.net.dravetec.TinyNotepad.header.EntityHeader;

public class NoteFile {
	private static final String TAG = NoteFile.class.getSimpleName();

	/**
	 * Header of the note; it is built from the file name in each constructor and filled from the
	 * file's leading bytes in readFileBytes().
	 */
	EntityHeader state = null;

	String fileName = null;
	String title = null;
	String password = null;

	boolean dirty = false;
	private boolean isNew = false;

	String content = null;

	public NoteFile(String filename) {
		fileName = filename;
		isNew = fileName == null;
		state = new EntityHeader(fileName);
	}
	public NoteFile(String title, String filename, String password) {
		this.title = title;
		this.fileName = filename;
		this.password = password;
		isNew = fileName == null;
		state = new EntityHeader(fileName);
	}

	public static NoteFile create(String title, String filename, String password) {
		EntityHeader state = new EntityHeader(filename);
		// This header is used only to choose the class: type bits 2 give a list, 8 a dated card,
		// 16 a table, and any other value a plain note.
		switch (state.getType().getBits()) {
			case 2: {
				return new ListNoteFile(title, filename, password);
			}
			case 8: {
				return new DatedNoteFile(title, filename, password);
			}
			case 16: {
				return new ContentNoteFile(title, filename, password);
			}
			default:
				return new PlainNoteFile(title, filename, password);
		}

	}

	private byte[] readFileBytes() {
		File file = new File(fileName);
		if (!file.exists()) return null;

		int fsize = (int) file.length();
		// The first state.size() bytes are the header and the rest is the body, so with a header
		// of h bytes an n-byte file gives an n - h byte body.
		byte[] header = new byte[state.size()];
		byte[] body = new byte[fsize - state.size()];
		boolean success = FileUtils.readFromFile(fileName, header, body);
		if (success) {
			Log.d(TAG, "readFile(): mFileName = " + fileName + " size=" + fsize);
			state.parse(header);
			return body;
		}
		return null;
	}

	public String getName() {
		return NoteFiles.getBaseName(fileName);
	}

	public void setStyle(byte flags) {
		state.getValue().setBits(flags);
	}
	public void setContent(String c) {
		// The flag reflects only this call: null or an unchanged string leaves the note clean.
		dirty = c != null && !c.equals(content);
		content = c;
	}
	public void setEncrypted(boolean b) {
		state.getCrypto().setEncrypted(b);
	}

	public EntityHeader getState() {
		return state;
	}

	public boolean saveAs(String filename) {
		fileName = filename;
		Log.d(TAG, "save() fileName = " + fileName + " encrypted = "
						+ getState().getCrypto().isEncrypted());
		return saveContent();
	}

	/**
	 * Writes the note beside filename first and then puts it in that file's place, so a failed
	 * write leaves the old file as it was. Returns false if the write, the delete or the rename
	 * fails.
	 */
	public boolean saveOver(String filename) {
		if (saveAs(filename + ".tmp") && FileUtils.deleteFile(filename)
				&& new File(fileName).renameTo(new File(filename))) {
			fileName = filename;
			return true;
		}
		return false;
	}

	public void setClassified(boolean b) {
		state.getCrypto().setClassified(b);
	}

	public boolean isSigned() {
		return state.isSigned();
	}

	/*
	writes header and content (encrypted if needed) to the file
	 */
	boolean writeContent(String c) {
		// The text is encrypted before it is turned into bytes with the platform default charset,
		// which load() also uses to read it back.
		if (getState().getCrypto().isEncrypted())
			c = PasswordCipher.encrypt(c, password);
		byte[] bytes = c.getBytes(Charset.defaultCharset());

		return FileUtils.writeToFile(fileName, state.toBytes(), bytes);
	}

	public void setDirty(boolean value) {
		dirty = value;
	}

	public boolean isUntitled() {
		return title == null;
	}

	public boolean isEncrypted() {
		return state.getCrypto().isEncrypted();
	}

	public boolean isClassified() {
		return state.getCrypto().isClassified();
	}

	public byte getMode() {
		return state.getType().getBits();
	}
	public byte getStyle() {
		return state.getValue().getBits();
	}

	public String getTitle() {
		return title;
	}

	public String getFileName() {
		return fileName;
	}

	public String getPassword() {
		return password;
	}
	/**
	 * Recomputed so that a note named later by save() or saveAs() stops reporting itself as new.
	 */
	public boolean isNew() {
		isNew = fileName == null;
		return isNew;
	}

	public boolean isDirty() {
		return dirty;
	}

	public String getContent() {
		return content;
	}

	public String getPreview() {
		return null;
	}

	public long getLastModified() {
		if (fileName != null) {
			File f = new File(fileName);
			return f.lastModified();
		}
		// -1 marks a note that has no file yet; DatedNoteFile overrides this to return its own
		// date.
		return -1;
	}

	public boolean isEmpty() {
		return content == null || content.isEmpty();
	}

	public boolean save() {
		if (fileName == null) {
			// findFileName treats its argument as the directory, so the title field serves as the
			// folder for a new timestamped name.
			fileName = NoteFiles.findFileName(title);
		}
		Log.d(TAG, "save() fileName = " + fileName + " encrypted = "
						+ getState().getCrypto().isEncrypted());

		return saveContent();
	}

	// loads whole file as String
	boolean load() {
		byte[] data = readFileBytes();
		if (data != null) {
			content = new String(data, Charset.defaultCharset());
			// The header parsed in readFileBytes decides whether the body is decrypted.
			if (state.getCrypto().isEncrypted()) {
				content = PasswordCipher.decrypt(content, password);
			}
			return true;
		}
		return false;
	}

	byte[] readRawBytes() {
		File f = new File(fileName);
		int fsize = (int) f.length();
		byte[] bytes = new byte[fsize];
		// The whole file goes into the first buffer and no body buffer is given, so any header
		// bytes stay part of the text; PlainNoteFile uses this for unsigned files.
		boolean ok = FileUtils.readFromFile(fileName, bytes, null);
		if (ok) {
			Log.d(TAG, "readPlainTextFile() mFileName = " + fileName + " size=" + fsize);
			return bytes;
		}
		return null;
	}

	boolean saveContent() {
		return writeContent(content);
	}
}
