/*
 * Holds a header's note type; each setter replaces the whole byte, so only one type is set at a
 * time, and bit 4 marks a dirty entry.
 */
package ru.net.dravetec.TinyNotepad.header;

public class TypeFlags extends ByteFlags {
	private static final String TAG = TypeFlags.class.getSimpleName();
	public TypeFlags(final byte bits) {
		super(bits);
	}
	public void setPlain() {
		setBits((byte) 1);
	}
	public void setList() {
		setBits((byte) 2);
	}
	public void setCard() {
		setBits((byte) 8);
	}
	public void setTable() {
		setBits((byte) 16);
	}
	public boolean isDirty() {
		return hasBits((byte) 4);
	}
	public void clearDirty() {
		removeBits((byte) 4);
	}
}
