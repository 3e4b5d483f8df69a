/*
 * Stores the degree exactly as set; the setter does no normalizing and no range check.
 */
package pw.jalvaro.common.plugins.picture;

/**
 * 图片旋转信息: 顺时针旋转的角度, 0和360表示不旋转, 负数按加360处理
 */
public class RotateInfo {

    private int degree;

    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }
}
