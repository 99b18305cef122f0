package ru.net.dravetec.TinyNotepad.EntityExplorer;

import java.util.Date;

import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.model.NoteFile;

public class ExplorerEntry {
    private static final String TAG = ExplorerEntry.class.getSimpleName();

    private String title;
    private String text;
    private Date date;
    private String dateLabel;
    private String path;
    private byte kind;
    private boolean encrypted;
    private boolean classified;
    private byte subtype; // как в NoteFile
    private boolean empty;
    private int count;

    /**
     * Returns 0 when either title is null, so such entries have no defined order. Entries of
     * different kinds where neither is kind 2 also compare as equal.
     */
    int compareByName(ExplorerEntry other) {
        if(title == null || other.getTitle() == null)
            return 0;

        // записи одного вида сравниваются по имени, записи вида 2 идут первыми
        if(kind == other.getKind()) {
            return title.toLowerCase().compareTo(other.getTitle().toLowerCase());
        } else if(kind == 2) {
            return -1;
        } else if(other.getKind() == 2) {
            return 1;
        }
        return 0;
    }

    int compareByNameDesc(ExplorerEntry other) {
        if(title == null || other.getTitle() == null)
            return 0;

        // записи одного вида сравниваются по имени в обратном порядке, записи вида 2 идут первыми
        if(kind == other.getKind()) {
            return -(title.toLowerCase().compareTo(other.getTitle().toLowerCase()));
        } else if(kind == 2) {
            return -1;
        } else if(other.getKind() == 2) {
            return 1;
        }
        return 0;
    }

    /**
     * Unlike the name comparators there is no null check: for entries of the same kind both dates
     * must be non-null, or compareTo throws. Other kinds order as in the name comparators.
     */
    int compareByDate(ExplorerEntry other) {
        // записи одного вида сравниваются по дате, записи вида 2 идут первыми
        if(kind == other.getKind()) {
            return date.compareTo(other.getDate());
        } else if(kind == 2) {
            return -1;
        } else if(other.getKind() == 2) {
            return 1;
        }
        return 0;
    }

    int compareByDateDesc(ExplorerEntry other) {
        // записи одного вида сравниваются по дате в обратном порядке, записи вида 2 идут первыми
        if(kind == other.getKind()) {
            return -(date.compareTo(other.getDate()));
        } else if(kind == 2) {
            return -1;
        } else if(other.getKind() == 2) {
            return 1;
        }
        return 0;
    }

    /**
     * Leaves text and dateLabel null, the flags false and subtype 0, so isList() and isTable()
     * are false for such entries.
     */
    ExplorerEntry(String title, Date date, String path, byte kind) {
        this.title = title;
        this.date = date;
        this.path = path;
        this.kind = kind;
    }

    ExplorerEntry(NoteFile note) {
        this.title = note.getName();
        this.text = note.getPreview();
        this.date = new Date(note.getLastModified());
        // Two-line label: clock time on the first line, short date on the second.
        this.dateLabel = TimeFormats.formatClockTime(date) + "\n" + TimeFormats.formatShortDate(date);
        this.path = note.getFileName();
        this.kind = 4;
        this.encrypted = note.isEncrypted();
        this.classified = note.isClassified();
        this.subtype = note.getMode();
        // Only mode 2 with a style value of 0 or less counts as empty. For example, mode 2 with
        // style 0 is empty, and mode 2 with style 3 is not.
        this.empty = note.getMode()==2 && (note.getStyle() <=0);
        this.count = note.getStyle();
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    String formatDate(boolean full) {
        if(full)
            return TimeFormats.formatDateTime(date);
        else
            return TimeFormats.formatLongDate(date);
    }

    String getDateLabel() {
        return dateLabel;
    }

    public Date getDate() {
        return date;
    }

    public String getPath() {
        return path;
    }

    public byte getKind() {
        return kind;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isClassified() {
        return classified;
    }

    public byte getSubtype() {
        return subtype;
    }

    /**
     * Depends on subtype, not on kind.
     */
    public boolean isList() {
        return subtype == 2;
    }

    public boolean isTable() {
        return subtype == 16;
    }

    boolean isEmpty() {
        return empty;
    }
}
