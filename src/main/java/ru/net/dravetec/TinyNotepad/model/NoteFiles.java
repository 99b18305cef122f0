/*
 * Static helpers that turn notes into strings and back and choose file names. Lists, tables and
 * cards share one scheme: records end in "]", fields are split by "|", and user text is stored as
 * base64 of UTF-8, whose alphabet contains neither sign. serializeList/parseList and
 * serializeTable/parseTable are matching pairs. constructFileName, resolveFileName and
 * findFileName build "<dir>/<name>.cbt" paths and fall back to a numbered timestamp name when the
 * file already exists.
 */
package ru.net.dravetec.TinyNotepad.model;

import android.util.Log;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListItem;
import ru.net.dravetec.TinyNotepad.Editor.TableEditor.EditableRow;
import ru.net.dravetec.TinyNotepad.Editor.TableEditor.Table;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.tinynotepad.R;

/*
Static file/string functions
 */
public class NoteFiles {
	private static final String TAG = NoteFiles.class.getSimpleName();

	private NoteFiles() {
	}
	/**
	 * Format "base64(utf8 text)]date". Base64 text cannot contain "]", so stringToCard can split
	 * on it.
	 */
	static String encodeCardDate(String content, long date) {
		return UiHelper.encodeBase64(UiHelper.utf8Bytes(content)) + "]" + String.valueOf(date);
	}

	static String constructFileName(String title, String dir) {
		String filename = buildFileName(title, dir);
		if (filename != null) {
			File df = new File(filename);
			// On a collision the name is built from the current timestamp, as findFileName does.
			if (df.exists()) {
				// The title is dropped here, and the replacement name comes only from the
				// timestamp inside dir.
				filename = findFileName(dir);
			}
		}
		Log.d(TAG, "constructFileName() fileName=" + filename);
		return filename;
	}

	// formats list items as plain text after the given text
	public static String formatText(String text, String divider, List<ListItem> items) {
		StringBuilder result = new StringBuilder(text);
		// blank line between text and list
		result.append("\n\n");
		String separator = "\n";
		int index = 0;
		// New items are copied as they are, with no number or line break; the others get an index
		// counted over non-new items only, so with divider ")" the items milk (done) and eggs give
		// "1) milk (+)\n2) eggs\n".
		for (ListItem item : items) {
			if (item.isNew()) {
				result.append(item.getText());
			}
			else {
				if (divider != null) {
					index++;
					result.append(String.valueOf(index));
					result.append(divider);
					result.append(" ");
				}
				result.append(item.getText());
				if (divider != null && item.isDone()) {
					result.append(" (+)");
				}
				result.append(separator);
			}
		}
		return result.toString();
	}

	// item format: base64(text)|done]
	public static String serializeList(List<ListItem> items) {
		StringBuilder result = new StringBuilder();
		String separator = "]";
		for (ListItem item : items) {
			// New items keep their raw text with no terminator, which parseList reads back as an
			// item with index -1 because such a field has neither two nor four tokens.
			if (item.isNew()) {
				result.append(item.getText());
				continue;
			}
			// A record is base64(text), then |1 for done or |0 for open, then "]"; a record
			// "X|1]", where X is the encoded text, parses back as a done item.
			String strItem = item.isDone() ? "1" : "0";
			result.append(UiHelper.encodeBase64(UiHelper.utf8Bytes(item.getText())));
			result.append("|");
			result.append(strItem);
			result.append(separator);
		}
		return result.toString();
	}


	// serializes table rows: base64(type)|base64(1st cell)[|base64(2nd cell)]
	public static String serializeTable(Table table) {
		StringBuilder result = new StringBuilder();
		String separator = "]";
		for (int i = 0; i < table.getChildCount(); i++) {
			View view = table.getChildAt(i);
			// Only EditableRow children are written; each record holds the type, the first cell
			// and, when the second cell is not GONE, the second cell, so it has two or three
			// fields.
			if (view == null || !(view instanceof EditableRow)) continue;
			EditableRow row = (EditableRow) view;
			byte[] buf;
			int type = row.getType();

			buf = UiHelper.utf8Bytes(String.valueOf(type));
			result.append(UiHelper.encodeBase64(buf));
			result.append("|");

			TextView firstCell = (TextView) row.findViewById(R.id.firstCell);
			if (firstCell != null) {
				buf = UiHelper.utf8Bytes(firstCell.getText().toString());
				result.append(UiHelper.encodeBase64(buf));
			}
			TextView secondCell = (TextView) row.findViewById(R.id.secondCell);
			if (secondCell != null && secondCell.getVisibility() != View.GONE) {
				result.append("|");

				buf = UiHelper.utf8Bytes(secondCell.getText().toString());
				result.append(UiHelper.encodeBase64(buf));
			}
			result.append(separator);
		}
		return result.toString();
	}

	// fills list with parsed data
	public static List<ListItem> parseList(String content) {
		List<ListItem> items = new ArrayList<ListItem>();
		if (content == null || content.isEmpty())
			return items;

		String separator = "\\]";
		String divider = "\\|";
		// split drops trailing empty strings, so the final "]" adds no empty field; a "]" inside
		// raw item text still splits that text.
		String[] raw = content.split(separator);
		// Parsed items are numbered from 1 in order, while raw fields get -1 and use up no number.
		int i = 1;
		for (String field : raw) {
			String[] tokens = field.split(divider);
			switch (tokens.length) {
				case 2:
					content = UiHelper.bytesToUtf8String(UiHelper.decodeBase64(tokens[0]));
					boolean done = tokens[1].equals("1");
					items.add(new ListItem(i++, content, done));
					break;
				// A four-token field takes its text and done flag from the third and fourth tokens
				// and ignores the first two.
				case 4:
					content = UiHelper.bytesToUtf8String(UiHelper.decodeBase64(tokens[2]));
					done = tokens[3].equals("1");
					items.add(new ListItem(i++, content, done));
					break;
				default:
					items.add(new ListItem(-1, field, false));
					break;
			}
		}
		return items;
	}

	/**
	 * @param cardText  content ]date
	 */
	static void stringToCard(String cardText, DatedNoteFile note) {
		Log.d(TAG, "stringToCard() content=" + cardText);

		// The note changes only when the text splits into exactly two parts; otherwise it keeps
		// its raw content and its current timestamp, and a non-numeric date part makes
		// Long.valueOf throw NumberFormatException.
		String[] parts = cardText.split("\\]");
		if (parts.length == 2) {
			byte[] buf = UiHelper.decodeBase64(parts[0]);
			String content = UiHelper.bytesToUtf8String(buf);
			note.setContent(content);

			long date = Long.valueOf(parts[1]);
			note.setTimestamp(date);
			Log.d(TAG, "stringToCard() date=" + note.getLastModified());
		}
	}

	/**
	 * @param content row1]row2]row3]...
	 *                row = 1st column|2nd column
	 */
	public static void parseTable(Table table, String content) {
		String[] raw = content.split("\\]");

		for (String field : raw) {
			// -1 keeps an empty last cell, so a two-cell row is not read back as spanned.
			String[] tokens = field.split("\\|", -1);
			// Three tokens are type, first cell and second cell, as serializeTable writes them for
			// a row with a visible second cell.
			if (tokens.length == 3) {
				String cell0 = UiHelper.bytesToUtf8String(UiHelper.decodeBase64(tokens[0]));
				int row_type = Integer.valueOf(cell0);
				cell0 = UiHelper.bytesToUtf8String(UiHelper.decodeBase64(tokens[1]));

				String cell1 = UiHelper.bytesToUtf8String(UiHelper.decodeBase64(tokens[2]));
				table.addRowOfType(cell0, cell1, row_type, false, false);
			} else if (tokens.length == 2) {
				String cell0 = UiHelper.bytesToUtf8String(UiHelper.decodeBase64(tokens[0]));
				String cell1;
				boolean integer = false;
				int action = 0;
				// With two tokens, a first token that decodes to digits is a row type followed by
				// one cell, passed with integer=true and no second cell; otherwise both tokens are
				// cells and the type is 0.
				if (cell0.matches("\\d+")) {
					action = Integer.valueOf(cell0);
					cell0 = UiHelper.bytesToUtf8String(UiHelper.decodeBase64(tokens[1]));
					cell1 = null;
					integer = true;
				} else {
					cell1 = UiHelper.bytesToUtf8String(UiHelper.decodeBase64(tokens[1]));
				}
				table.addRowOfType(cell0, cell1, action, integer, false);
			}
		}
	}

	/**
	 * Recurses into directories and returns true at the first file whose header has the classified
	 * bit set.
	 */
	private static boolean containsClassified(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				if (child.getName().equals(".") || child.getName().equals("..")) {
					continue;
				}
				if (containsClassified(child))
					return true;
			}
		} else {
			// Only the crypto flags of the EntityHeader built by the NoteFile(String) constructor
			// are checked; load() is never called, so no body is read or decrypted.
			NoteFile note = new NoteFile(file.getAbsolutePath());
			if (note.getState().getCrypto().isClassified())
				return true;
		}
		return false;
	}

	/**
	 * Get file name from text for Plain note
	 */
	static String resolveFileName(String fileName, String content) {
		if (!fileName.endsWith(File.separator)) {
			fileName = fileName + File.separator;
		}
		String dirName = fileName;

		String[] lines = content.split("\n");
		// The name comes from the first line; a blank first line, or one that holds an image tag,
		// gives a timestamp name instead.
		if (lines.length > 0 && !lines[0].trim().isEmpty()) {
			boolean startsWithImage = false;
			Pattern IMAGE_PATTERN = Pattern.compile("\\[chitbook::image:([^\\[\\]]+\\.[jpgnJPGN]{3})\\]");
			if (IMAGE_PATTERN.matcher(lines[0]).find()) {
				startsWithImage = true;
			}
			if (!startsWithImage) {
				String sfilename = lines[0];
				int len = sfilename.length();
				// A line over 64 characters is cut to 64 and, when the cut falls inside a word,
				// back to the last space; a 70-character line whose 65th character is a letter
				// keeps only the words before the last space in its first 64 characters.
				if (len > 64) {
					sfilename = sfilename.substring(0, 64);

					// Последний символ изначально не пробел, а находимся посередине слова
					if (lines[0].charAt(64) != ' ' && sfilename.contains(" ")) {
						// Обрезаем до последнего слова
						int indexOfSpace = sfilename.lastIndexOf(' ');
						sfilename = sfilename.substring(0, indexOfSpace);
					}

				}

				// Removes each character outside Latin and Cyrillic letters, digits and a few
				// punctuation marks and spaces, so "Plan: May" becomes "Plan May"; if nothing but
				// spaces is left, the timestamp is used.
				sfilename = sfilename.replaceAll("[^a-zA-Z\u0410-\u042f\u0430-\u044f0-9-_. \u0451]", "");

				if (sfilename.trim().isEmpty()) {
					fileName += TimeFormats.currentTimestamp();
				} else {
					fileName += sfilename;
				}
			} else {
				fileName += TimeFormats.currentTimestamp();
			}
		} else
			fileName += TimeFormats.currentTimestamp();

		fileName += ".cbt";

		// On a collision a free timestamp name is built in the same directory.
		if (FileUtils.exists(fileName)) {
			fileName = findFileName(dirName);
		}
		return fileName;
	}

	public static String tableToText(Table table) {
		StringBuilder result = new StringBuilder();
		int count = table.getChildCount();
		for (int i = 0; i < count; i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			if (row == null) continue;

			TextView cell = (TextView) row.findViewById(R.id.firstCell);
			if (cell != null)
				result.append(cell.getText().toString());

			cell = (TextView) row.findViewById(R.id.secondCell);
			if (cell != null && cell.getVisibility() != View.GONE) {
				result.append(" | ");
				result.append(cell.getText().toString());
			}
			// cell now holds the second-cell lookup, so a line break is added only when the row
			// has a second cell view, visible or not.
			if (cell != null)
				result.append("\n");

		}
		return result.toString();
	}

	public static boolean containsClassified(String path) {
		File file = new File(path);
		return containsClassified(file);
	}

	// full path to file was passed
	static String getBaseName(String fileName) {
		if (fileName != null && !fileName.isEmpty()) {
			// Keeps the part after the last separator and cuts it at the last ".cbt", so
			// "/notes/Plan.cbt" gives "Plan"; a name without ".cbt" loses only its directory.
			if (fileName.contains(File.separator))
				fileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1);
			if (fileName.contains(".cbt")) {
				fileName = fileName.substring(0, fileName.lastIndexOf(".cbt"));
			}
		}
		return fileName;
	}

	// builds "<dir>/<title>.cbt", using the current timestamp when title is null
	private static String buildFileName(String title, String fileName) {
		if (!fileName.endsWith(File.separator)) {
			fileName = fileName + File.separator;
		}

		if (title != null)
			fileName = fileName + title;
		else
			fileName = fileName + TimeFormats.currentTimestamp();

		return fileName + ".cbt";
	}

	/**
	 * The parameter is used as the directory. Within one second the timestamp is the same, so on a
	 * collision a number is added to it until the name is free.
	 */
	static String findFileName(String dir) {
		String fileName = buildFileName(TimeFormats.currentTimestamp(), dir);
		File df = new File(fileName);
		// The timestamp is read again on each pass, so if the second changes, the counter goes on
		// with the new base, as in "<ts>_3".
		for (int copy = 2; df.exists(); copy++) {
			// Файл уже существует, генерируем новое имя
			fileName = buildFileName(TimeFormats.currentTimestamp() + "_" + copy, dir);
			df = new File(fileName);
		}
		return fileName;

	}

}
