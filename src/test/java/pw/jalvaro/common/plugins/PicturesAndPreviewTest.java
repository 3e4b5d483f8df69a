/*
 * Covers the picture utilities and the preview task codec, using data built in memory. A helper
 * writes a two-colour JPEG through ImageIO and, when asked, splices in a minimal EXIF section
 * carrying one orientation entry. Parsing can then be checked in both byte orders, and rotation
 * can be checked by where the colours land. The thumbnail test feeds such pictures to
 * PictureUtils.compress with a rotation degree and checks the original and fitted sizes. The
 * protobuf test round-trips tasks and keys through ConvertTaskParser, including from the middle of
 * a larger array.
 */
package pw.jalvaro.common.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.google.protobuf.InvalidProtocolBufferException;
import com.huawei.sharedrive.thrift.plugins.cluster.TAccessKey;
import com.huawei.sharedrive.thrift.plugins.preview.convert.TConvertTask;

import pw.jalvaro.common.plugins.jpeg.JpegFormatException;
import pw.jalvaro.common.plugins.picture.PictureHandlerException;
import pw.jalvaro.common.plugins.picture.PictureUtils;
import pw.jalvaro.common.plugins.picture.RotateInfo;
import pw.jalvaro.common.plugins.picture.Thumbnail;
import pw.jalvaro.common.preview.domain.ConvertTask;
import pw.jalvaro.common.preview.domain.ConvertTaskParser;

/**
 * EXIF orientation, thumbnails, and preview tasks in their protobuf form.
 */
public class PicturesAndPreviewTest
{
    /**
     * A JPEG, left half red and right half blue; with an orientation, an EXIF APP1 section holding
     * it follows the start marker (Motorola byte order) or the JFIF section (Intel byte order).
     */
    private static ByteArrayInputStream jpeg(int width, int height, int orientation, boolean intel) throws IOException
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, width / 2, height);
        g.setColor(Color.BLUE);
        // For a width of 400, columns 0 to 199 are red and 200 to 399 blue.
        g.fillRect(width / 2, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        byte[] plain = out.toByteArray();
        // A negative orientation means no EXIF section is added, giving a plain JPEG whose
        // orientation is reported as -1.
        if (orientation < 0)
        {
            return new ByteArrayInputStream(plain);
        }
        // 36 bytes: the APP1 marker (2), the length (2), the Exif header (6), the byte order mark
        // (2), the TIFF magic 42 (2), the IFD offset 8 (4), the entry count (2), one 12-byte entry
        // and a 4-byte next-IFD offset of 0.
        ByteBuffer app1 = ByteBuffer.allocate(36);
        // The length 34 counts itself and the payload but not the marker, that is 36 - 2; it is
        // written big-endian, as JPEG requires, because the buffer still has its default order
        // here.
        app1.put((byte) 0xFF).put((byte) 0xE1).putShort((short) 34).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        app1.put((intel ? "II" : "MM").getBytes(StandardCharsets.US_ASCII));
        // Only the TIFF part follows the declared byte order, so the order is switched after the
        // mark and before its first field.
        app1.order(intel ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        app1.putShort((short) 42).putInt(8).putShort((short) 1);
        // One entry of type SHORT with count 1 holds the orientation in the first two of its four
        // value bytes; the other two are padding, and the final int ends the IFD chain.
        app1.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0).putInt(0);
        // Motorola pictures get the section right after the 2-byte start marker. Intel ones get it
        // after the JFIF section, which the code takes to sit right after the start marker; that
        // section ends at 4 plus the big-endian length read from bytes 4 and 5.
        int at = intel ? 4 + ((plain[4] & 0xFF) << 8 | plain[5] & 0xFF) : 2;
        // reset empties the stream for reuse, while plain keeps the bytes already taken from it.
        out.reset();
        out.write(plain, 0, at);
        out.write(app1.array());
        out.write(plain, at, plain.length - at);
        return new ByteArrayInputStream(out.toByteArray());
    }
    
    /**
     * Asks for a thumbnail that fits width by height after the picture is turned by degree.
     */
    private static Thumbnail compress(int width, int height, ByteArrayInputStream picture, int degree) throws Exception
    {
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setResetWidth(width);
        thumbnail.setResetHeight(height);
        RotateInfo rotate = new RotateInfo();
        rotate.setDegree(degree);
        return PictureUtils.compress(thumbnail, picture, rotate);
    }
    
    @Test
    public void orientationIsReadAndThumbnailsAreRotatedAndFitted() throws Exception
    {
        // The first check reads a big-endian EXIF placed after the start marker, the second a
        // little-endian one placed after JFIF.
        assertEquals(6, PictureUtils.parseOrientation(jpeg(400, 300, 6, false)));
        assertEquals(3, PictureUtils.parseOrientation(jpeg(40, 30, 3, true)));
        assertEquals(-1, PictureUtils.parseOrientation(jpeg(40, 30, -1, false)));
        
        Thumbnail rotated = compress(100, 100, jpeg(400, 300, 6, false), 90);
        // Orientation 6 with a 90 degree turn makes the 400x300 picture 300 wide and 400 high
        // before fitting.
        assertEquals(400, rotated.getOriginalHeight());
        assertEquals(rotated.getData().length, rotated.getSize());
        BufferedImage small = ImageIO.read(rotated.getInputStream());
        // Fitting 300x400 into 100x100 scales by 100/400 = 0.25, giving 75x100.
        assertEquals(75, small.getWidth());
        assertEquals(100, small.getHeight());
        // turned clockwise: the red left half is now on top
        assertTrue(new Color(small.getRGB(37, 10)).getRed() > 200 && new Color(small.getRGB(37, 90)).getBlue() > 200);
        // a turn of 30 degrees widens the canvas to hold the whole picture
        Thumbnail tilted = compress(1000, 1000, jpeg(400, 300, -1, false), 30);
        // For 400x300 turned 30 degrees, the bounding box is 400·cos30 + 300·sin30 ≈ 496.4 wide
        // and 400·sin30 + 300·cos30 ≈ 459.8 high, truncated to 496 and 459.
        assertEquals(496, tilted.getOriginalWidth());
        assertEquals(459, tilted.getOriginalHeight());
        // a grey PNG with alpha decodes to a custom image type and turns as well
        ColorModel greyAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
            Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(greyAlpha, greyAlpha.createCompatibleWritableRaster(40, 30), false, null), "png", png);
        // The 40x30 grey picture turned 90 degrees is 30x40; it already fits 100x100, so its
        // height stays 40 rather than growing.
        assertEquals(40, compress(100, 100, new ByteArrayInputStream(png.toByteArray()), 90).getResetHeight());
        
        Thumbnail wide = compress(200, 200, jpeg(400, 300, -1, false), 0);
        assertEquals(200, wide.getResetWidth());
        // 400x300 into 200x200 scales by 0.5, set by the longer side, keeping the 4:3 shape as
        // 200x150.
        assertEquals(150, wide.getResetHeight());
        // 360 degrees leaves 50x40 as it is, and a picture smaller than the box is not enlarged.
        assertEquals(50, compress(100, 100, jpeg(50, 40, -1, false), 360).getResetWidth());
        
        ByteArrayInputStream text = new ByteArrayInputStream("not a picture".getBytes(StandardCharsets.UTF_8));
        assertThrows(PictureHandlerException.class, () -> compress(100, 100, text, 0));
        // compress has read part of the stream; reset rewinds the ByteArrayInputStream to its
        // start, so the next check sees the same bytes.
        text.reset();
        assertEquals("Not a JPEG file", assertThrows(IOException.class, () -> PictureUtils.parseOrientation(text)).getMessage());
        // A single zero byte fails with the format exception instead of the message above.
        assertThrows(JpegFormatException.class, () -> PictureUtils.parseOrientation(new ByteArrayInputStream(new byte[1])));
    }
    
    @Test
    public void previewTasksAndKeysGoThroughProtobuf() throws Exception
    {
        TConvertTask task = new TConvertTask("obj-1", "docx", 42L, "store-9", ConvertTask.PRIORITY_HIGH);
        byte[] bytes = ConvertTaskParser.tConvertTaskToBytes(task);
        // The encoded task is copied to offset 3 of a larger array, with 3 bytes before it and 2
        // after, so decoding must honour both offset and length.
        byte[] framed = new byte[bytes.length + 5];
        System.arraycopy(bytes, 0, framed, 3, bytes.length);
        assertEquals(task, ConvertTaskParser.bytesToTConvertTask(framed, 3, bytes.length));
        // An empty type and a zero size check that values equal to their defaults survive the
        // round trip.
        TConvertTask low = new TConvertTask("obj-2", "", 0L, "store-1", ConvertTask.PRIORITY_LOW);
        byte[] lowBytes = ConvertTaskParser.tConvertTaskToBytes(low);
        assertEquals(low, ConvertTaskParser.bytesToTConvertTask(lowBytes, 0, lowBytes.length));
        
        TAccessKey key = new TAccessKey("ak-1", "secret");
        byte[] keyBytes = ConvertTaskParser.tAccessKeyToBytes(key);
        assertEquals(key, ConvertTaskParser.bytesToTAccessKey(keyBytes, 0, keyBytes.length));
        // Two bytes that do not form a valid message are rejected with the protobuf exception.
        assertThrows(InvalidProtocolBufferException.class,
            () -> ConvertTaskParser.bytesToTConvertTask(new byte[] {(byte) 0xFF, 0x01}, 0, 2));
    }
}
