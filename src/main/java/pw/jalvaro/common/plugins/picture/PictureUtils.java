/*
 * Static helpers that turn a picture stream into a JPEG thumbnail and read a JPEG orientation
 * value. compress decodes the stream, optionally rotates it through rotateImg, records the decoded
 * size, lets adjustmentImageSize fit the requested size, then draws and encodes the result. The
 * Thumbnail is both input and output: its reset width and height must be set before compress and
 * are overwritten with the final size. The encoded bytes, their length and a readable stream are
 * stored back on it.
 */
package pw.jalvaro.common.plugins.picture;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pw.jalvaro.common.plugins.jpeg.JpegFormatException;
import pw.jalvaro.common.plugins.jpeg.JpegHeaders;

public final class PictureUtils {
    private PictureUtils() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(PictureUtils.class);

    // thumbnail type constant
    private static final String IMAGE_JPEG = "jpeg";

    /**
     * Returns whatever JpegHeaders.parseOrientation reads from the stream's headers; unparseable
     * input surfaces as JpegFormatException.
     */
    public static int parseOrientation(InputStream inputStream) throws JpegFormatException, IOException {

        JpegHeaders headers = new JpegHeaders(inputStream);

        return headers.parseOrientation();
    }

    public static Thumbnail compress(Thumbnail thumbnail, InputStream originalFile, RotateInfo rotateInfo)
            throws IOException, PictureHandlerException {

        // ImageIO.read returns null when no registered reader recognises the stream, which the
        // null check below turns into PictureHandlerException.
        BufferedImage originalImg = ImageIO.read(originalFile);

        // Rotation is skipped for null info and for exactly 0 or 360 degrees; values such as 720
        // or -90 still reach rotateImg, which reduces them modulo 360.
        if (null != originalImg && null != rotateInfo && 0 != rotateInfo.getDegree()
                && 360 != rotateInfo.getDegree()) {
            originalImg = rotateImg(originalImg, rotateInfo, Color.WHITE);

        }

        if (null == originalImg) {
            String message = "Compress Failed.";
            LOGGER.warn(message);
            throw new PictureHandlerException(message);
        }

        //设置原始宽高
        thumbnail.setOriginalWidth(originalImg.getWidth());
        thumbnail.setOriginalHeight(originalImg.getHeight());

        // Must follow the two setters above, because adjustmentImageSize reads the original size
        // and replaces the reset size with the fitted one.
        adjustmentImageSize(thumbnail);

        // 构造Image对象
        BufferedImage bufferImage =
                new BufferedImage(thumbnail.getResetWidth(), thumbnail.getResetHeight(), BufferedImage.TYPE_INT_RGB);
        // TYPE_INT_RGB has no alpha, so transparent areas are painted with the white background
        // given to drawImage while the picture is scaled to the fitted size.
        bufferImage.getGraphics().drawImage(originalImg, 0, 0, thumbnail.getResetWidth(), thumbnail.getResetHeight(),
                Color.WHITE, null);

        ByteArrayOutputStream baos = null;//文件的IO out流
        try {

            baos = new ByteArrayOutputStream();
            ImageIO.write(bufferImage, IMAGE_JPEG, baos);// 将图片文件的内容以"jpeg"的格式写出到baos中去

            byte[] bytes = baos.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);//将baos中最新的内容写到ByteArrayInputstream中去
            // Marking the whole buffer lets readers of the thumbnail's stream call reset and read
            // it again from the start.
            bais.mark(bytes.length);

            thumbnail.setSize(bytes.length);
            thumbnail.setInputStream(bais);
            thumbnail.setData(bytes);

            return thumbnail;
        } finally {
            IOUtils.closeQuietly(baos);
        }
    }

    /**
     * 按照角度旋转图片
     * @param image
     * @param rotateInfo
     * @param bgcolor
     * @return
     * @throws IOException
     */
    private static BufferedImage rotateImg(BufferedImage image, RotateInfo rotateInfo, Color bgcolor)
            throws IOException {
        //最小范围是原图的长宽，最大范围是原图长宽和的绝对值
        int iw = image.getWidth();//原始图象的宽度
        int ih = image.getHeight();//原始图象的高度
        int w = 0;
        int h = 0;
        int x = 0;
        int y = 0;

        // Java's % keeps the sign of the dividend, so 450 becomes 90 but -450 becomes -90, which
        // the branch below turns into 270.
        int degree = rotateInfo.getDegree() % 360;
        if (degree < 0) {
            // 加360度，将负数转换为0 - 360度以内的对应值，例如-90度相当于270度。
            degree = 360 + degree;
        }
        double ang = Math.toRadians(degree);//旋转角度

        // 重新计算图像的长宽
        if (degree == 180 || degree == 0 || degree == 360) {
            w = iw;
            h = ih;
        } else if (degree == 90 || degree == 270) {
            // Right angles swap the sides exactly, so 400x300 at 90 degrees gets a 300x400 canvas
            // without trig rounding.
            w = ih;
            h = iw;
        } else {
            //当不是直角时的实际长宽
            // Sizes the canvas to the rotated picture's bounds. For 400x300 at 45 degrees both w
            // and h become 494; at 30 degrees w is 496 and h is 459.
            w = Double.valueOf(iw * Math.abs(Math.cos(ang)) + ih * Math.abs(Math.sin(ang))).intValue();
            h = Double.valueOf(iw * Math.abs(Math.sin(ang)) + ih * Math.abs(Math.cos(ang))).intValue();
        }

        //坐标点偏移量
        x = w / 2 - iw / 2;
        // Centres the original on the new canvas. In the 45 degree example, x = 247 - 200 = 47
        // and y = 247 - 150 = 97.
        y = h / 2 - ih / 2;
        // A decoded image of a custom type (e.g. a grey PNG with alpha) is drawn onto an ARGB canvas.
        BufferedImage rotatedImage = new BufferedImage(w, h,
                image.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : image.getType());
        Graphics2D gs = (Graphics2D) rotatedImage.getGraphics();
        if (bgcolor == null) {
            rotatedImage = gs.getDeviceConfiguration().createCompatibleImage(w, h, Transparency.TRANSLUCENT);
        } else {
            // The background is filled before filtering, so canvas corners the rotated picture
            // does not cover keep bgcolor.
            gs.setColor(bgcolor);
            gs.fillRect(0, 0, w, h);//以给定颜色绘制旋转后图片的背景
        }
        AffineTransform at = new AffineTransform();
        // The transform applies the translate to each point first and then the rotation about the
        // canvas centre, which keeps the rotated picture centred.
        at.rotate(ang, w / 2.0, h / 2.0);//旋转图象
        at.translate(x, y);
        AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
        op.filter(image, rotatedImage);
        return rotatedImage;
    }

    /**
     * Fits the picture inside the requested size while keeping its aspect ratio, never enlarging.
     * Landscape or square pictures are bounded only by the reset width, portrait ones only by the
     * reset height. For 1600x1200 with reset width 400, height = 1200 / (1600 / 400) = 300; for
     * 300x200 with reset width 400 the original size is kept.
     */
    private static void adjustmentImageSize(Thumbnail thumbnailFileObject) throws IOException {

        int width = 0;
        int height = 0;

        if (thumbnailFileObject.getOriginalWidth() >= thumbnailFileObject.getOriginalHeight()) {

            if (thumbnailFileObject.getOriginalWidth() <= thumbnailFileObject.getResetWidth()) {

                //避免输入的参数比原图的宽、高还大时进行放大  
                width = thumbnailFileObject.getOriginalWidth();
                height = thumbnailFileObject.getOriginalHeight();

            } else {
                width = thumbnailFileObject.getResetWidth();
                Float heightFloat = Float.valueOf(thumbnailFileObject.getOriginalHeight())
                        / (Float.valueOf(thumbnailFileObject.getOriginalWidth()) / thumbnailFileObject.getResetWidth());
                // intValue truncates, so 1000x333 at width 400 gives 333 / 2.5 = 133.2 and then
                // 133.
                height = heightFloat.intValue();
            }
        } else {

            if (thumbnailFileObject.getOriginalHeight() <= thumbnailFileObject.getResetHeight()) {

                //避免输入的参数比原图的宽、高还大时进行放大  
                width = thumbnailFileObject.getOriginalWidth();
                height = thumbnailFileObject.getOriginalHeight();

            } else {
                height = thumbnailFileObject.getResetHeight();
                Float widthFloat = Float.valueOf(thumbnailFileObject.getOriginalWidth())
                        / (Float.valueOf(thumbnailFileObject.getOriginalHeight()) / thumbnailFileObject.getResetHeight());
                width = widthFloat.intValue();
            }
        }
        thumbnailFileObject.setResetWidth(width);
        thumbnailFileObject.setResetHeight(height);
    }
}
