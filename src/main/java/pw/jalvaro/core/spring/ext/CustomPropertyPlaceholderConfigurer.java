/*
 * Extends Spring's placeholder configurer in two ways. It keeps the Properties that Spring passes
 * to processProperties, and it offers each placeholder name to an optional list of parsers before
 * the default lookup. Spring calls processProperties, which in turn drives resolvePlaceholder for
 * the placeholders in bean definitions. getProperty therefore sees the loaded values only after
 * the bean factory has been post-processed.
 */
package pw.jalvaro.core.spring.ext;

import java.util.List;
import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

import pw.jalvaro.core.parser.PropertyParser;

/**
 * PropertyPlaceholderConfigurer that keeps the properties it loaded, and lets
 * {@link PropertyParser}s resolve the placeholders they match (e.g. decrypt passwords with
 * DBAccessKeyParserEnhance). The first parser that matches a placeholder name gives its value;
 * other names resolve as usual.
 */
public class CustomPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    private List<PropertyParser> propertyParsers;

    /**
     * Empty until processProperties runs, so getProperty returns null before then.
     */
    private Properties properties = new Properties();

    public void setPropertyParsers(List<PropertyParser> propertyParsers) {
        this.propertyParsers = propertyParsers;
    }

    /**
     * Returns the loaded value of a property as written in the files, without parsing (an
     * encrypted password stays encrypted), or null when there is none.
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props)
        throws BeansException {
        // Keeps the same Properties object Spring passed in, not a copy, so getProperty reads
        // exactly what placeholder resolution used.
        this.properties = props;
        super.processProperties(beanFactory, props);
    }

    @Override
    protected String resolvePlaceholder(String placeholder, Properties props) {
        // A null parser list, the state when setPropertyParsers was never called, sends every name
        // straight to the normal lookup.
        if (propertyParsers != null) {
            for (PropertyParser parser : propertyParsers) {
                if (parser.match(placeholder)) {
                    // The first matching parser's result is returned without falling back to the
                    // default lookup, so list order decides which parser wins when several match.
                    return parser.parse(placeholder, props);
                }
            }
        }
        return super.resolvePlaceholder(placeholder, props);
    }
}
