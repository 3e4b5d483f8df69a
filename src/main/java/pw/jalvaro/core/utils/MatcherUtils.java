/*
 * Normalizes URL paths by replacing each numeric segment with a wildcard, so paths that differ
 * only in ids produce the same string.
 */
package pw.jalvaro.core.utils;

import java.util.regex.Pattern;

public final class MatcherUtils {
    /** 
     * 匹配数字的正则表达式 
     */
    private static final String SPRIT_NUMBER_REGX = "/\\d+";

    /** 
     * 匹配后的替换标识  
     */
    private static final String REPLACE_MARK = "/*";

    /**
     *  MatcherUtils.
     */
    private MatcherUtils() {
       
    }

    /** 
    * 替换url的之后的数字<br> 
    *    
    * @param requestPath url路径
    * @return 返回替换后的url
    */
    public static String replace(String requestPath) {

        Pattern pattern = Pattern.compile(SPRIT_NUMBER_REGX);

        boolean isSpritNumber = pattern.matcher(requestPath).find();

        if (isSpritNumber) {

            requestPath = requestPath.replaceAll(SPRIT_NUMBER_REGX, REPLACE_MARK);

        }
        return requestPath;
    }
}
