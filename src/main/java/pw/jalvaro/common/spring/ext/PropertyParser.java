/*
 * Pluggable resolver: match selects the keys it handles, and parse derives their value from
 * Properties.
 */
package pw.jalvaro.common.spring.ext;

import java.util.Properties;

public interface PropertyParser {
    String parse(String key, Properties props);

    boolean match(String key);
}
