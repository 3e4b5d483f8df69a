/*
 * Lazily loads a properties resource from the classpath once and serves lookups from it. Both
 * getProperty forms trigger loading on first use; loadProperties is synchronized and checks prop
 * again, so concurrent first calls load only once. The resource name falls back to
 * application.properties when it is unset or blank.
 */
package pw.jalvaro.core.utils;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.support.PropertiesLoaderUtils;

public final class CommonPropertiesUtils {
    private static Logger logger = LoggerFactory.getLogger(CommonPropertiesUtils.class);

    private static Properties prop = null;
    private static final String RESOURCE_FILE_NAME = "application.properties";
    private static String resourceName;

    /**
     * A constructor for CommonPropertiesUtils.
     * 
     */
    private CommonPropertiesUtils() {

    }

    /**
     * @return Returns the resourceName.
     */
    public static String getResourceName() {
        return resourceName;
    }

    /**
     * @param resourceName The resourceName to set.
     */
    public static void setResourceName(String resourceName) {
        // Only affects loading if called before the first getProperty, since loadProperties
        // returns early once prop is set.
        CommonPropertiesUtils.resourceName = resourceName;
    }

    public static String getProperty(String key) {
        if (prop == null) {
            loadProperties();
        }
        return prop.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        if (prop == null) {
            loadProperties();
        }
        return prop.getProperty(key, defaultValue);
    }

    private synchronized static void loadProperties() {
        if (prop != null) {
            return;
        }
        try {
            if (StringUtils.isBlank(resourceName)) {
                resourceName = RESOURCE_FILE_NAME;
            }
            // loadAllProperties merges every classpath resource with this name; on IOException the
            // error is only logged and prop stays null, so a later call tries loading again.
            prop = PropertiesLoaderUtils.loadAllProperties(resourceName);
        } catch (IOException e) {
            logger.error("Fail in load properties", e);
        }

    }
}
