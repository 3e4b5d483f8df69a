/*
 * Signals malformed EXIF data; HeaderReader throws it when reads run past the section's bytes.
 */
package pw.jalvaro.common.plugins.jpeg;

public class ExifFormatException extends JpegFormatException {

	private static final long serialVersionUID = 6167030657767507764L;

	public ExifFormatException(String msg) {
		super(msg);
	}

	public ExifFormatException(String msg, Throwable th) {
		super(msg, th);
	}

}
