/*
 * Plain holder with no checks; data is an int array with one element per byte, and it stays null
 * until setData is called.
 */
package pw.jalvaro.common.plugins.jpeg;

/**
 * One JPEG marker section as JpegHeaders reads it: the marker type byte, the section bytes (the
 * two length bytes first, then the payload) and the stream offset of the marker.
 */
public class Section {
	private int type;
	private int[] data;
	private int offset;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Returns the array itself, so changes made by the caller show in the section.
	 */
	public int[] getData() {
		return data;
	}

	public void setData(int[] data) {
		this.data = data;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}
}
