/*
 * Supplies font names for drawing verification codes: a fixed first font, or one picked with
 * SecureRandom from a shared list of nine names built once on first use.
 */
package pw.jalvaro.core.verifycode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * 验证码使用的方法
 */
public final class FontTypeHelper {
    private FontTypeHelper() {
    }

    /**
     * 验证码常用字体
     */
    private static volatile List<String> fontList = null;
    private static SecureRandom random = new SecureRandom();

    /**
     * 随机获取前三个字体之一
     * @return
     */
    public static String getRandom() {
        // nextInt(3) gives 0 to 2, which % 4 leaves unchanged, so only Arial, Courier or Courier
        // New is returned.
        return getList().get(random.nextInt(3) % 4);
    }

    /**
     * 获取第一个字体
     * @return
     */
    public static String getFirstFont() {
        // Same as the first list entry, returned without building the list.
        return "Arial";
    }

    /**
     * 常用字体列表
     * @return
     */
    private static List<String> getList() {
        // Unlocked fast path; because fontList is volatile, a non-null value is seen fully filled.
        if (null != fontList) {
            return fontList;
        }
        // The list is built once under the class lock and published once filled.
        synchronized (FontTypeHelper.class) {
            if (null == fontList) {
                List<String> fonts = new ArrayList<String>(9);
                fonts.add("Arial");
                fonts.add("Courier");
                fonts.add("Courier New");
                fonts.add("Times New Roman");
                fonts.add("SansSerif");
                fonts.add("Monospaced");
                fonts.add("Verdana");
                fonts.add("Microsoft Sans Serif");
                fonts.add("Comic Sans MS");
                fontList = fonts;
            }
        }

        return fontList;
    }
}
