/*
 * Presents a window of an int array given by offset and length, read either in order or mirrored.
 * When the source and desired byte orders differ, get(i) returns the element at offset + length -
 * 1 - i. HeaderReader uses this to read EXIF fields of either byte order as big-endian. No index
 * is checked, so reads outside the source array throw ArrayIndexOutOfBoundsException.
 */
package pw.jalvaro.common.plugins.jpeg;

import org.apache.commons.lang3.ArrayUtils;

public class SubIntArray {
	private JpegHeaders.ByteOrder mOrigByteOrder;
	private JpegHeaders.ByteOrder mDesiredByteOrder;
	private int mOffset;
	private int mLength;
	private int[] mOrigArray;

	public SubIntArray(int[] array, int offset, int length) {
		// Copies the source array; null becomes an empty array.
		mOrigArray = array == null ? ArrayUtils.EMPTY_INT_ARRAY : array.clone();
		mOffset = offset;
		mLength = length;
		mOrigByteOrder = JpegHeaders.ByteOrder.MOTOROLA;
		mDesiredByteOrder = JpegHeaders.ByteOrder.MOTOROLA;
	}

	public SubIntArray(int[] array, int offset, int length,
			JpegHeaders.ByteOrder origByteOrder,
			JpegHeaders.ByteOrder desiredByteOrder) {
		mOrigArray = array == null ? ArrayUtils.EMPTY_INT_ARRAY : array.clone();
		mOffset = offset;
		mLength = length;
		mOrigByteOrder = origByteOrder;
		mDesiredByteOrder = desiredByteOrder;
	}

	public SubIntArray(SubIntArray array, int offset, int length,
			JpegHeaders.ByteOrder origByteOrder,
			JpegHeaders.ByteOrder desiredByteOrder) {
		mOrigArray = array.mOrigArray; // no reason to chain a subbyte
										// array
		mOffset = offset + array.mOffset;
		mLength = length;
		mOrigByteOrder = origByteOrder;
		mDesiredByteOrder = desiredByteOrder;
	}

	public int get(int i) {
		if (byteOrderEquals(mOrigByteOrder, mDesiredByteOrder)) {
			return mOrigArray[i + mOffset];
		} else {
			return mOrigArray[mLength - i - 1 + mOffset];
		}
	}

	private boolean byteOrderEquals(JpegHeaders.ByteOrder orderA,
			JpegHeaders.ByteOrder orderB) {
		// A null order counts as different, so get mirrors the window.
		if (orderA == null || orderB == null) {
			return false;
		} else {
			return orderA.equals(orderB);
		}
	}

	public int length() {
		return mLength;
	}

	/**
	 * Compares through get, so any mirroring applies. Lengths must match before any element is
	 * checked.
	 */
	public boolean isEquals(int[] other) {
		if (mLength != other.length) {
			return false;
		}

		for (int i = 0; i < mLength; i++) {
			if (get(i) != other[i]) {
				return false;
			}
		}

		return true;
	}
}
