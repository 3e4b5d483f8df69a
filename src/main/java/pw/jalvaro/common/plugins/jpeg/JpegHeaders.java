package pw.jalvaro.common.plugins.jpeg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a JPEG stream's marker sections up to the first 0xE1 section and keeps that section's
 * bytes for the orientation lookup.
 */
public class JpegHeaders {
	private static final Logger LOGGER = LoggerFactory
			.getLogger(JpegHeaders.class);

	public static enum ByteOrder {
		MOTOROLA, INTEL
	};

	private static final int M_SOI = 0xD8;
	private static final int M_EXIF = 0xE1;
	private static final int M_SOS = 0xDA;
	private static final int M_XFF = 0xFF;

	private Section exifSection = null;

	public JpegHeaders(InputStream stream) throws IOException,
			JpegFormatException {
		loadFromStream(stream);
	}

	/**
	 * Returns -1 when no section with data was found, the same result as an absent tag.
	 */
	public int parseOrientation() throws IOException, ExifFormatException {
		if (null == exifSection || null == exifSection.getData()) {
			return -1;
		} else {
			return new HeaderReader(exifSection.getData()).parseOrientation();
		}

	}

	private void loadFromStream(InputStream istream) throws IOException,
			JpegFormatException {
		DataInputStream stream = new DataInputStream(istream);
		validateHeader(stream);

		exifSection = loadExifSections(stream);
	}

	private void validateHeader(DataInputStream stream) throws IOException,
			JpegFormatException {
		try {
			int firstByte = stream.readUnsignedByte();
			int secondByte = stream.readUnsignedByte();

			// The stream must open with 0xFF 0xD8.
			if (firstByte != M_XFF || secondByte != M_SOI) {
				throw new IOException("Not a JPEG file");
			}
		} catch (EOFException ee) {
			// A stream shorter than two bytes.
			throw new JpegFormatException("Not a JPEG file", ee);
		}
	}

	private Section loadExifSections(DataInputStream stream)
			throws IOException, JpegFormatException {
		boolean moreSections = true;
		int offset = 0;
		boolean sofFound = false;
		int type = 0;

		try {
			// The loop ends on a 0xE1 type, or yields null at the image data (SOS) or end of stream.
			while (moreSections) {
				type = 0;
				sofFound = false;

				// Runs of 0xFF are skipped; the byte after them is the section type.
				while (!sofFound) {
					type = stream.readUnsignedByte();
					offset++;

					sofFound = type != M_XFF;
				}

				if (type == M_EXIF) {
					return readSection(stream, type, offset);
				}
				if (type == M_SOS) {
					return null;
				}
				// Skips any other section by its length, which counts its own two bytes.
				offset += 2 + stream.skipBytes(stream.readUnsignedShort() - 2);

			}
		} catch (EOFException ee) {
			// running out of data is ok
			return null;
		}
		return null;
	}

	private void readBytes(DataInputStream stream, int[] bytes, int n, int o)
			throws IOException {
		for (int i = o; i < n + o; i++) {
			bytes[i] = stream.readUnsignedByte();
		}
	}

	private Section readSection(DataInputStream stream, int type, int offset)
			throws IOException, JpegFormatException {
		Section sec;
		int size;
		int[] data;
		int size1;
		int size2;
		try {
			sec = new Section();
			sec.setType(type);

			size1 = stream.readUnsignedByte();
			size2 = stream.readUnsignedByte();
			// Big-endian length that includes its own two bytes. For example, 0x00, 0x10 gives 16:
			// 14 payload bytes are read into indexes 2 to 15.
			size = (size1 << 8 | size2);

			data = new int[size];

			readBytes(stream, data, size - 2, 2);

			// Sizes 0 or 1 read no payload and return a section without data set.
			if (data.length < 2) {
				LOGGER.error("Corrupt JPEG section " + Integer.toHexString(type)
						+ " at offset " + offset + " - skipping");
				return sec;
			}

			// The length bytes are stored at indexes 0 and 1, which is why HeaderReader starts the
			// Exif header at index 2.
			data[0] = size1;
			data[1] = size2;

			sec.setData(data);
			sec.setOffset(offset);
			return sec;
		} catch (EOFException ee) {
			throw new JpegFormatException("Unexpected end of JPEG file", ee);
		}

	}

}
