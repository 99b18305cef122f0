package ru.net.dravetec.TinyNotepad.browser;

/**
 * One row of the file browser. Type 0 is a folder, 1 a file and 2 the ".." entry.
 */
public class FileEntry implements Comparable<FileEntry> {
	private final String name;
	private final String note;
	private final String date;
	private final String path;
	private final int type;

	public FileEntry(final String name, final String note, final String date, final String path, final int type) {
		this.name = name;
		this.note = note;
		this.date = date;
		this.path = path;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getNote() {
		return note;
	}

	public String getDate() {
		return date;
	}

	public String getPath() {
		return path;
	}

	public int getType() {
		return type;
	}

	/**
	 * Folders first, then files; names within a group ignore case. The ".." entry is added after
	 * sorting, so it is never compared.
	 */
	@Override
	public int compareTo(final FileEntry other) {
		final int byType = type - other.type;
		return byType != 0 ? byType : name.compareToIgnoreCase(other.name);
	}
}
