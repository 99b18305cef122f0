package ru.net.dravetec.TinyNotepad.header;

public class ListFlags extends ByteFlags {
	private static final String TAG = ListFlags.class.getSimpleName();
	public ListFlags(final byte bits) {
		super(bits);
	}
	/**
	 * Bit 1 turns on numbering of the list items. The other bits are left untouched.
	 */
	public void setNumbered(final boolean value) {
		if (value) {
			addBits((byte) 1);
		} else {
			removeBits((byte) 1);
		}
	}
	public boolean isNumbered() {
		return hasBits((byte) 1);
	}
}
