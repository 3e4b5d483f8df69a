package pw.jalvaro.common.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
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
     * A JPEG whose left half is red and right half blue; with an orientation, an EXIF APP1 segment
     * holding it follows the start marker (Motorola byte order) or the JFIF segment (Intel).
     */
    private static byte[] jpeg(int width, int height, int orientation, boolean intel) throws IOException
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, width / 2, height);
        g.setColor(Color.BLUE);
        g.fillRect(width / 2, 0, width - width / 2, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpeg", out);
        byte[] plain = out.toByteArray();
        if (orientation < 0)
        {
            return plain;
        }
        ByteBuffer app1 = ByteBuffer.allocate(36);
        app1.put((byte) 0xFF).put((byte) 0xE1).putShort((short) 34).put("Exif\0\0".getBytes(StandardCharsets.US_ASCII));
        app1.put((intel ? "II" : "MM").getBytes(StandardCharsets.US_ASCII));
        app1.order(intel ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        app1.putShort((short) 42).putInt(8).putShort((short) 1);
        app1.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0).putInt(0);
        int at = intel ? 4 + ((plain[4] & 0xFF) << 8 | plain[5] & 0xFF) : 2;
        ByteArrayOutputStream withExif = new ByteArrayOutputStream();
        withExif.write(plain, 0, at);
        withExif.write(app1.array());
        withExif.write(plain, at, plain.length - at);
        return withExif.toByteArray();
    }
    
    private static Thumbnail thumbnail(int width, int height)
    {
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setResetWidth(width);
        thumbnail.setResetHeight(height);
        return thumbnail;
    }
    
    @Test
    public void orientationIsReadAndThumbnailsAreRotatedAndFitted() throws Exception
    {
        byte[] photo = jpeg(400, 300, 6, false);
        assertEquals(6, PictureUtils.parseOrientation(new ByteArrayInputStream(photo)));
        assertEquals(3, PictureUtils.parseOrientation(new ByteArrayInputStream(jpeg(40, 30, 3, true))));
        assertEquals(-1, PictureUtils.parseOrientation(new ByteArrayInputStream(jpeg(40, 30, -1, false))));
        
        RotateInfo quarter = new RotateInfo();
        quarter.setDegree(90);
        Thumbnail rotated = PictureUtils.compress(thumbnail(100, 100), new ByteArrayInputStream(photo), quarter);
        assertEquals(300, rotated.getOriginalWidth());
        assertEquals(400, rotated.getOriginalHeight());
        assertEquals(75, rotated.getResetWidth());
        assertEquals(100, rotated.getResetHeight());
        assertEquals(rotated.getData().length, rotated.getSize());
        BufferedImage small = ImageIO.read(rotated.getInputStream());
        assertEquals(75, small.getWidth());
        assertEquals(100, small.getHeight());
        // turned clockwise: the red left half is now on top
        Color top = new Color(small.getRGB(37, 10));
        Color bottom = new Color(small.getRGB(37, 90));
        assertTrue(top.toString(), top.getRed() > 200 && top.getBlue() < 80);
        assertTrue(bottom.toString(), bottom.getBlue() > 200 && bottom.getRed() < 80);
        
        Thumbnail wide = PictureUtils.compress(thumbnail(200, 200), new ByteArrayInputStream(photo), null);
        assertEquals(200, wide.getResetWidth());
        assertEquals(150, wide.getResetHeight());
        Thumbnail tiny = PictureUtils.compress(thumbnail(100, 100), new ByteArrayInputStream(jpeg(50, 40, -1, false)), null);
        assertEquals(50, tiny.getResetWidth());
        assertEquals(40, tiny.getResetHeight());
    }
    
    @Test
    public void notPicturesAreRefused() throws Exception
    {
        byte[] text = "not a picture".getBytes(StandardCharsets.UTF_8);
        try
        {
            PictureUtils.compress(thumbnail(100, 100), new ByteArrayInputStream(text), null);
            fail("undecodable input must be refused");
        }
        catch (PictureHandlerException e)
        {
            assertEquals("Compress Failed.", e.getMessage());
        }
        try
        {
            PictureUtils.parseOrientation(new ByteArrayInputStream(text));
            fail("a stream that is no JPEG must be refused");
        }
        catch (IOException e)
        {
            assertEquals("Not a JPEG file", e.getMessage());
        }
        try
        {
            PictureUtils.parseOrientation(new ByteArrayInputStream(new byte[] {(byte) 0xFF}));
            fail("a truncated stream must be refused");
        }
        catch (JpegFormatException e)
        {
            assertEquals("Not a JPEG file", e.getMessage());
        }
    }
    
    @Test
    public void previewTasksAndKeysGoThroughProtobuf() throws Exception
    {
        TConvertTask task = new TConvertTask("obj-1", "docx", 42L, "store-9", ConvertTask.PRIORITY_HIGH);
        byte[] bytes = ConvertTaskParser.tConvertTaskToBytes(task);
        byte[] framed = new byte[bytes.length + 5];
        System.arraycopy(bytes, 0, framed, 3, bytes.length);
        assertEquals(task, ConvertTaskParser.bytesToTConvertTask(framed, 3, bytes.length));
        
        ConvertTask same = new ConvertTask();
        same.setSourceObjectId("obj-1");
        same.setSourceFileSuffix("docx");
        same.setAccountId(42L);
        same.setStorageObjectId("store-9");
        same.setPriority(ConvertTask.PRIORITY_HIGH);
        assertArrayEquals(bytes, ConvertTaskParser.convertTaskToBytes(same));
        
        TConvertTask low = new TConvertTask("obj-2", "", 0L, "store-1", ConvertTask.PRIORITY_LOW);
        byte[] lowBytes = ConvertTaskParser.tConvertTaskToBytes(low);
        assertEquals(low, ConvertTaskParser.bytesToTConvertTask(lowBytes, 0, lowBytes.length));
        
        TAccessKey key = new TAccessKey("ak-1", "secret");
        byte[] keyBytes = ConvertTaskParser.tAccessKeyToBytes(key);
        assertEquals(key, ConvertTaskParser.bytesToTAccessKey(keyBytes, 0, keyBytes.length));
        try
        {
            ConvertTaskParser.bytesToTConvertTask(new byte[] {(byte) 0xFF, 0x01}, 0, 2);
            fail("bytes that are no task must be refused");
        }
        catch (InvalidProtocolBufferException e)
        {
            assertTrue(e.getMessage() != null);
        }
    }
}
