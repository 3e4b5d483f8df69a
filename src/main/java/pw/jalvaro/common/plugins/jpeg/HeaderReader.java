/*
 * Finds the EXIF orientation value in the bytes of a JPEG 0xE1 section, laid out as JpegHeaders
 * builds it with the two length bytes first. The public parseOrientation checks the "Exif" header
 * and byte order. The private overload then walks the first IFD's 12-byte entries, while readInt
 * and makeUShort turn multi-byte fields into numbers through SubIntArray views. The mDataIdx
 * cursor is shared by these steps and reset on each public call.
 */
package pw.jalvaro.common.plugins.jpeg;

import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;

import pw.jalvaro.common.plugins.jpeg.JpegHeaders.ByteOrder;

public class HeaderReader {
	private int[] data = null;
	private int mDataIdx;

	public HeaderReader(int[] data) {
		// Parses its own copy of the data. Null becomes an empty array, which fails the length
		// check below.
		this.data = null == data ? ArrayUtils.EMPTY_INT_ARRAY : data.clone();
	}

	public int parseOrientation() throws java.io.IOException,
			ExifFormatException {
		try {

			ByteOrder byteOrder = ByteOrder.MOTOROLA;
			// Only six bytes are required here, but reaching the IFD entry count reads up to index
			// 17. Shorter data throws ArrayIndexOutOfBoundsException, rethrown below as
			// ExifFormatException.
			if (null != data && data.length >= 6) {
				// Check for Exif header
				mDataIdx = 2;

				// Starting at index 2, past the length bytes, compares the next six bytes in order
				// with "Exif" and two zero bytes.
				SubIntArray exifHeader = new SubIntArray(data, mDataIdx, 6,
						byteOrder, ByteOrder.MOTOROLA);
				if (!exifHeader.isEquals(new int[] { 'E', 'x', 'i', 'f', 0, 0 })) {
					throw new IOException(
							"Error in JPEG - incorrect EXIF header");
				}
				mDataIdx += 6;

				// Get byte order
				if (data[mDataIdx] == 'M' && data[mDataIdx + 1] == 'M') {
					byteOrder = ByteOrder.MOTOROLA;
				} else if (data[mDataIdx] == 'I' && data[mDataIdx + 1] == 'I') {
					byteOrder = ByteOrder.INTEL;
				} else {
					throw new IOException(
							"Error in JPEG - unknown EXIF byte order");
				}
				// Skip the TIFF header to the first IFD
				mDataIdx += 8;

				// The eight skipped bytes are the byte-order mark, the two-byte magic number and
				// the four-byte IFD offset. The offset is not read, so the first IFD is taken to
				// start right after it.
				return parseOrientation(data, byteOrder);
			} else {
				throw new IOException("Error in JPEG - corrupt EXIF section");
			}

		} catch (ArrayIndexOutOfBoundsException ie) {
			throw new ExifFormatException("Error in EXIF format", ie);
		}
	}

	/**
	 * Reads the entry count, then each entry's tag and format. Returns the value on tag 0x0112
	 * with format 3 (unsigned short), or -1 if no entry matches.
	 */
	private int parseOrientation(int[] pData, ByteOrder byteOrder) {

		int numEntries = readInt(pData, mDataIdx, 2, byteOrder);
		mDataIdx += 2;
		int tagId = 0;
		int fmtId = 0;
		for (int i = 0; i < numEntries; i++) {
			tagId = readInt(pData, mDataIdx, 2, byteOrder);
			mDataIdx += 2;
			fmtId = readInt(pData, mDataIdx, 2, byteOrder);
			// Moves past the format and the four-byte count, leaving the cursor on the value
			// field.
			mDataIdx += 6;
			if (tagId == 0x0112 && fmtId == 3) {
				return makeUShort(new SubIntArray(pData, mDataIdx, 4), 0, 2,
						byteOrder);
			}
			// Skip the value field to the next 12-byte entry
			mDataIdx += 4;
		}
		return -1;
	}

	/**
	 * Reads len bytes at off as a big-endian number; INTEL order reverses them first. Example:
	 * INTEL bytes 0x01 0x00 read as get(0)=0x00 and get(1)=0x01, giving 1.
	 */
	private int readInt(int[] pData, int off, int len, ByteOrder byteOrder) {
		SubIntArray offsetBytes = new SubIntArray(pData, off, len, byteOrder,
				ByteOrder.MOTOROLA);
		int offset = 0;
		int shift = 0;
		for (int i = len - 1; i >= 0; i--) {
			offset |= offsetBytes.get(i) << shift;
			shift += 8;
		}
		return offset;
	}

	/**
	 * Takes the first two of the four value bytes as an unsigned short, high byte first after any
	 * reversal. Example: INTEL bytes 06 00 give 6.
	 */
	private int makeUShort(SubIntArray bytes, int off, int len,
			ByteOrder byteOrder) {
		SubIntArray mbytes = new SubIntArray(bytes, off, len, byteOrder,
				ByteOrder.MOTOROLA);
		int value = 0;
		if (bytes.length() > 1) {
			value |= (mbytes.get(1) & 0xff);
		}
		if (bytes.length() > 0) {
			value |= (mbytes.get(0) & 0xff) << 8;
		}
		return value;
	}
}
