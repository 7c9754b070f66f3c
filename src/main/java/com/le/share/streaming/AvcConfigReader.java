package com.le.share.streaming;

import android.util.Base64;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads one SPS and one PPS after the avcC tag. The search begins eight bytes past startOffset,
 * and both steps run in the constructor, which throws when the tag or the two sets are missing.
 */
final class AvcConfigReader {
	private RandomAccessFile file;
	private byte[] atomBuffer = new byte[4];
	private long startOffset = 0;
	private byte[] ppsBytes;
	private byte[] spsBytes;

	private int spsLength;
	private int ppsLength;

	public AvcConfigReader(RandomAccessFile file, long startOffset) {
		this.file = file;
		this.startOffset = startOffset;

		if (!seekToAvcAtom() || !readAvcConfig()) {
			throw new IllegalArgumentException("No avcC SPS and PPS after offset " + startOffset);
		}
	}

	public final String getProfileLevel() {
		String str = "";
		byte[] sps = spsBytes;

		// bytes 1..3 of the SPS hold profile, compatibility and level
		for (int i = 1; i < 4; i++) {
			// Each byte becomes two lowercase hex digits, so 0x4d, 0x40, 0x1e give "4d401e". The
			// SPS needs at least four bytes.
			String tmp = Integer.toHexString(sps[i] & 0xff);
			if (tmp.length() < 2) {
				str = str + "0" + tmp;
			} else {
				str = str + tmp;
			}
		}
		return str;
	}

	public final String getPpsBase64() {
		return Base64.encodeToString(ppsBytes, 0, ppsLength, Base64.NO_WRAP);
	}

	public final String getSpsBase64() {
		return Base64.encodeToString(spsBytes, 0, spsLength, Base64.NO_WRAP);
	}

	private boolean readAvcConfig() {
		try {
			// Each length is read as a single unsigned byte, so it is 0 to 255.
			this.file.skipBytes(7);
			this.spsLength = this.file.readByte() & 0xff;
			this.spsBytes = new byte[this.spsLength];
			this.file.read(this.spsBytes, 0, this.spsLength);
			this.file.skipBytes(2);
			this.ppsLength = this.file.readByte() & 0xff;
			this.ppsBytes = new byte[this.ppsLength];
			this.file.read(this.ppsBytes, 0, this.ppsLength);
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	private boolean seekToAvcAtom() {
		try {
			this.file.seek(8 + this.startOffset);

			// scan for the "avcC" atom tag
			while (true) {
				int value = this.file.read();
				// Reaching end of file without the tag returns false.
				if (value == -1) {
					return false;
				}
				if (value == 97) {
					long next = this.file.getFilePointer();
					this.file.read(this.atomBuffer, 0, 3);
					if ((this.atomBuffer[0] == 118)
							&& (this.atomBuffer[1] == 99)
							&& (this.atomBuffer[2] == 67)) {
						return true;
					}
					// the next letters are read again, so an "a" among them can start the tag
					this.file.seek(next);
				}
			}
		} catch (IOException e) {
			return false;
		}
	}
}
