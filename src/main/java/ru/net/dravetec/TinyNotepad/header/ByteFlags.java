/*
 * Holds one byte of bit flags: addBits sets the bits of a mask, removeBits clears them, and
 * hasBits is true if any of them is set.
 */
package ru.net.dravetec.TinyNotepad.header;

public class ByteFlags {
	private static final String TAG = ByteFlags.class.getSimpleName();
	private byte bits = 0;
	public ByteFlags() {
		
	}
	public ByteFlags(final byte bits) {
		this.bits = bits;	
	}
	public byte getBits() {
		return bits;
	}
	public void setBits(final byte bits) {
		this.bits = bits;
	}
	public void addBits(final byte mask) {
		this.bits |= mask;	
	}
	public void removeBits(final byte mask) {
		this.bits &= ~mask;	
	}
	public boolean hasBits(final byte bitMask) {
		return (bits & bitMask) != 0;
	}
	@Override
	public String toString() {
		// Masking with 0xFF keeps a negative byte to eight digits, e.g. -1 prints 11111111 and 5
		// prints 00000101.
		return String.format("%8s", Integer.toBinaryString(bits & 0xFF)).replace(' ', '0');
	}
}
