package ru.net.dravetec.TinyNotepad.header;

public class SortFlags extends ByteFlags {
	private static final String TAG = "f";
	public SortFlags(final byte bits) {
		super(bits);
	}
	public byte toByte() {
		return getBits();
	}
	/**
	 * Replaces the whole byte, because the sort type is one value rather than separate bits.
	 */
	public void assignBits(byte sort) {
		setBits(sort);		
	}
}
