/*
 * Reads and writes the eight-byte header at the start of a note file. The constructor reads those
 * bytes, or builds a signed blank header when path is null. parse splits bytes 1 to 6 into flag
 * objects, and toBytes packs them back behind the signature byte, leaving byte 7 zero.
 */
package ru.net.dravetec.TinyNotepad.header;

import android.util.Log;

import java.util.Arrays;

import ru.net.dravetec.TinyNotepad.Utils.FileUtils;

public class EntityHeader {
	private static final String TAG = EntityHeader.class.getSimpleName();
	private boolean signed = false;	// is signed with special code
	private CryptoFlags crypto = null;	// encryption and classification
	private TypeFlags type = null;	// note type (plain, list, card, table)
	private ListFlags list = null;	// how to display nodes list
	private ByteFlags value = null;	// entity content type
	private ExtraFlags flags = null;	// additional flags
	private SortFlags sort = null;	// items sort type
	
	public EntityHeader(final String path) {
		final byte[] bytes = new byte[8];
		if (path != null) {
			FileUtils.readFromFile(path, bytes, null);
		} else {
			bytes[0] = (byte) 0x5B;
		}
		parse(bytes);
		Log.d(TAG, "EntityHeader() " + path + " sign=" + bytes[0] + " crypto=" + crypto
			+ " type=" + type + " list=" + list + " value=" + value + " flags=" + flags + " sort=" + sort);
	}

	/**
	 * Expects at least seven bytes; without the signature every flag reads as zero, and the
	 * caller's array is cleared.
	 */
	public void parse(final byte[] bytes) {
		signed = (bytes[0] == (byte) 0x5B);
		if (!signed) {
			Arrays.fill(bytes, (byte) 0);
		}
		crypto = new CryptoFlags(bytes[1]);
		type = new TypeFlags(bytes[2]);
		list = new ListFlags(bytes[3]);
		value = new ByteFlags(bytes[4]);
		flags = new ExtraFlags(bytes[5]);
		sort = new SortFlags(bytes[6]);
		// A dirty type bit is turned into the hidden extra flag, so toBytes writes hidden instead:
		// type byte 6 becomes 2, and bit 1 is set in byte 5.
		if (type.isDirty()) {
			type.clearDirty();
			flags.setHidden(true);
		}
	}
		
	public byte[] toBytes() {
		final byte[] bytes = new byte[8];
		bytes[0] = (byte) 0x5B;
		bytes[1] = crypto.getBits();
		bytes[2] = type.getBits();
		bytes[3] = list.getBits();
		bytes[4] = value.getBits();
		bytes[5] = flags.getBits();
		bytes[6] = sort.getBits();
		Log.d(TAG, "get() sign=" + bytes[0] + " crypto=" + crypto
			+ " type=" + type + " list=" + list + " value=" + value + " flags=" + flags + " sort=" + sort);
		return bytes;
	}

	public byte size() {
		return 8;
	}

	public boolean isSigned() {
		return signed;
	}
	
	public CryptoFlags getCrypto() {
		return crypto;
	}

	/**
	 * Never returns null.
	 */
	public TypeFlags getType() {
		if (type == null) {
			type = new TypeFlags((byte) 0);
		}
		return type;
	}

	public ListFlags getList() {
		return list;
	}

	public ByteFlags getValue() {
		return value;
	}

	public ExtraFlags getFlags() {
		return flags;
	}
	
	public SortFlags getSort() {
		return sort;
	}
}
