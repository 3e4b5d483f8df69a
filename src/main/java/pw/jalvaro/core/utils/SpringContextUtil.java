/*
 * Holds the Spring application context in a static field so plain static calls can look up beans
 * by type or by name. Spring calls setApplicationContext when this class is registered as a bean,
 * and both lookups then use the stored context. Each lookup rejects a null argument with a logged
 * exception and logs and rethrows any lookup failure unchanged.
 */
package pw.jalvaro.core.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

import pw.jalvaro.core.exception.InnerException;
import pw.jalvaro.core.exception.InternalServerErrorException;

/**
 * 获取spring管理的bean
 */
public class SpringContextUtil implements ApplicationContextAware {
    /**
     * Static and shared by all callers; it stays null until Spring sets it, so a lookup made
     * before then throws inside the try and is logged and rethrown.
     */
    private static ApplicationContext applicationContext;

    private static Logger logger = LoggerFactory.getLogger(SpringContextUtil.class);

    /**
     * 获取bean
     * @param requiredType
     * @return
     */
    public static <T> T getBean(Class<T> requiredType) {
        if (null == requiredType) {
            logger.warn("[SpringContextUtil] null requiredType");
            throw new InnerException("[SpringContextUtil] null requiredType");
        }

        try {
            return applicationContext.getBean(requiredType);

        } catch (Exception e) {
            logger.warn("Can not load the bean for " + requiredType.getName());
            // Rethrows the same exception, so callers see Spring's own failure, such as no bean or
            // several beans matching the type.
            throw e;
        }
    }

    /**
     * 获取bean
     * @param name
     * @return
     */
    public static Object getBean(String name) {
        if (null == name) {
            logger.warn("[SpringContextUtil] null name");
            throw new InternalServerErrorException("[SpringContextUtil] null name");
        }
        try {
            return applicationContext.getBean(name);
        } catch (Exception e) {
            logger.warn("Can not load the bean for " + name);
            throw e;
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        doSet(applicationContext);
    }

    /**
     * Static so the instance callback can write the static field.
     */
    private static void doSet(ApplicationContext applicationContext) {
        SpringContextUtil.applicationContext = applicationContext;
    }
}
