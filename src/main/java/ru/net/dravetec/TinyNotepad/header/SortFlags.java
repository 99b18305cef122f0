/*
 * Holds a header's sort byte, with no named bits of its own.
 */
package ru.net.dravetec.TinyNotepad.header;

public class SortFlags extends ByteFlags {
	private static final String TAG = SortFlags.class.getSimpleName();
	public SortFlags(final byte bits) {
		super(bits);
	}
}
