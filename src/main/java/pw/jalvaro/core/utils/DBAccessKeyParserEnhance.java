/*
 * Property parser that picks properties by Ant-style name patterns and returns their decrypted
 * values. match uses the include patterns to decide whether a property is handled; parse then
 * returns the raw value for names in the exclude set and otherwise decrypts it with a key read
 * from a companion property.
 */
package pw.jalvaro.core.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.AntPathMatcher;
import org.wcc.crypt.Crypter;
import org.wcc.crypt.CrypterFactory;

import pw.jalvaro.core.parser.PropertyParser;

public class DBAccessKeyParserEnhance implements PropertyParser {
    private List<String> includes;
    private Set<String> excludes;

    private final AntPathMatcher matcher = new AntPathMatcher();

    public void setIncludes(List<String> includes) {
        this.includes = includes;
    }

    public void setExcludes(List<String> excludes) {
        // A null or empty list leaves any earlier exclude set in place; otherwise the names are
        // copied into a HashSet for exact, case-sensitive lookups.
        if (excludes == null || excludes.isEmpty()) {
            return;
        }
        this.excludes = new HashSet<String>(excludes.size());
        for (String s : excludes) {
            this.excludes.add(s);
        }
    }

    @Override
    public boolean match(String propertyName) {
        if (includes == null || includes.isEmpty()) {
            return false;
        }
        // AntPathMatcher splits on '/', so for dotted names a pattern such as "*.password" matches
        // "jdbc.password"; with no includes nothing matches.
        for (String pattern : includes) {
            if (matcher.match(pattern, propertyName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String parse(String propertyName, Properties props) {
        if (excludes != null && !excludes.isEmpty() && excludes.contains(propertyName)) {
            return props.getProperty(propertyName);
        } else {
            return getDecryptProperty(propertyName, props);
        }
    }

    private String getDecryptProperty(String propertyName, Properties props) {
        String content = props.getProperty(propertyName);
        if (StringUtils.isBlank(content)) {
            throw new IllegalArgumentException(propertyName + " Is Null.");
        }
        // For "jdbc.password" the key comes from "jdbc.password.encodekey"; that key is first
        // decrypted with the root key, and the result then decrypts the content.
        String key = props.getProperty(propertyName + ".encodekey");
        if (StringUtils.isBlank(key)) {
            throw new IllegalArgumentException(propertyName + ".encodekey Is Null.");
        }
        Crypter crypter = CrypterFactory.getCrypter("AES_CBC");
        String realKey = crypter.decryptByRootKey(key);
        return crypter.decrypt(content, realKey);
    }

}
