package ru.net.dravetec.TinyNotepad.header;

/**
 * Bit 1 marks encryption and bit 2 a classified note. Each is set or cleared without touching the other.
 */
public class CryptoFlags extends ByteFlags {
	private static final String TAG = CryptoFlags.class.getSimpleName();
	public CryptoFlags(final byte bits) {
		super(bits);
	}
	public void setEncrypted(final boolean value) {
		if (value) {
			addBits((byte) 1);
		} else {
			removeBits((byte) 1);
		}
	}
	public void setClassified(final boolean value) {
		if (value) {
			addBits((byte) 2);
		} else {
			removeBits((byte) 2);
		}
	}
	public boolean isEncrypted() {
		return hasBits((byte) 1);
	}
	public boolean isClassified() {
		return hasBits((byte) 2);
	}
}
