/*
 * Holds a header's extra flags byte, whose bit 1 marks a hidden entity.
 */
package ru.net.dravetec.TinyNotepad.header;

public class ExtraFlags extends ByteFlags {
	private static final String TAG = ExtraFlags.class.getSimpleName();
	public ExtraFlags(final byte bits) {
		super(bits);
	}
	public void setHidden(final boolean value) {
		if (value) {
			addBits((byte) 1);
		} else {
			removeBits((byte) 1);
		}
	}
}
