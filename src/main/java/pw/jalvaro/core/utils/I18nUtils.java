/*
 * Resolves message keys to localized text through a Spring MessageSource, reducing every locale to
 * either Chinese or English. Both toI18n forms normalize the locale, make sure the MessageSource
 * is present through initMessageSource, then look up the key; the source is either set explicitly
 * or fetched once as the bean named messageSource.
 */
package pw.jalvaro.core.utils;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("i18nUtils")
public final class I18nUtils {
    @Autowired
    private static MessageSource messageSource;
    /**
     * 语言变量
     */
    private static final String LOCAL_ZH_CN = "zh_CN";
    /**
     * 语言变量
     */
    private static final String LOCAL_ZH = "zh";

   
    /**
     * A constructor for I18nUtils.
     * 
     */
    private I18nUtils() {
       
    }

    /**
     * 转换为成i18n文本<br>
     * 
     * @param str 需要转换的字段
     * @param loc 国际化对象
     * @return 国际化文本
     */
    public static String toI18n(String str, Locale loc) {
        String language = loc.getLanguage();
        // Any locale whose language is "zh", such as Locale.TAIWAN, maps to Locale.CHINA; all
        // others, such as Locale.FRANCE, map to Locale.ENGLISH. loc must not be null.
        if (LOCAL_ZH_CN.equals(language) || LOCAL_ZH.equals(language)) {
            loc = Locale.CHINA;
        } else {
            loc = Locale.ENGLISH;
        }
        initMessageSource();
        return messageSource.getMessage(str, null, loc);
    }

    /**
     * 带参数的转换为成i18n文本<br>
     * 
     * @param str 需要转换的字段
     * @param loc 国际化对象
     * @param params 变量参数
     * @return 国际化文本
     */
    public static String toI18n(String str, Locale loc, Object[] params) {
        String language = loc.getLanguage();
        if (LOCAL_ZH_CN.equals(language) || LOCAL_ZH.equals(language)) {
            loc = Locale.CHINA;
        } else {
            loc = Locale.ENGLISH;
        }
        initMessageSource();
        return messageSource.getMessage(str, params, loc);
    }

    /**
     * 初始化国际化配置文件<br>
     */
    public static void initMessageSource() {
        if (null == messageSource) {
            synchronized (I18nUtils.class) {
                // The second check under the class lock keeps concurrent first callers from each
                // fetching the bean.
                if (null == messageSource) {
                    messageSource = (MessageSource) SpringContextUtil.getBean("messageSource");
                }
            }
        }
    }

    /**
     * @param messageSource The messageSource to set.
     */
    public static void setMessageSource(MessageSource messageSource) {
        // Once a non-null source is set here, initMessageSource skips the bean lookup.
        I18nUtils.messageSource = messageSource;
    }
}
