/*
 * Mutable result holder with no logic: the caller fills in the target size and compression fills
 * in the rest. Nothing here ties size to data.length or data to inputStream; each is set on its
 * own, and a field left unset keeps 0 or null.
 */
package pw.jalvaro.common.plugins.picture;

import java.io.InputStream;

/**
 * 缩略图: 调用方给出目标宽高(resetWidth/resetHeight), PictureUtils.compress填入原图宽高、
 * 实际缩放后的宽高以及生成的JPEG数据
 */
public class Thumbnail {

    /** 原图宽度 **/
    private int originalWidth;

    /** 原图高度 **/
    private int originalHeight;

    /** 目标宽度, 压缩后为实际宽度 **/
    private int resetWidth;

    /** 目标高度, 压缩后为实际高度 **/
    private int resetHeight;

    /** 缩略图字节数 **/
    private long size;

    /** 缩略图数据流, 已在起始位置mark, 可reset后重复读取 **/
    private InputStream inputStream;

    /** 缩略图数据 **/
    private byte[] data;

    /**
     * Stays 0 until compression fills it.
     */
    public int getOriginalWidth() {
        return originalWidth;
    }

    public void setOriginalWidth(int originalWidth) {
        this.originalWidth = originalWidth;
    }

    public int getOriginalHeight() {
        return originalHeight;
    }

    public void setOriginalHeight(int originalHeight) {
        this.originalHeight = originalHeight;
    }

    public int getResetWidth() {
        return resetWidth;
    }

    public void setResetWidth(int resetWidth) {
        this.resetWidth = resetWidth;
    }

    public int getResetHeight() {
        return resetHeight;
    }

    public void setResetHeight(int resetHeight) {
        this.resetHeight = resetHeight;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Returns the stream itself; a reader that consumes it must call reset before the stream can
     * be read again from the start.
     */
    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /**
     * Returns the array itself, not a copy, so changes made through it show here.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
