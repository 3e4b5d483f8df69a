/*
 * Lookup of AccountConfig values by name, built once from a list. A null list gives an empty
 * lookup, and a repeated name keeps its last value.
 */
package pw.jalvaro.common.domain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class AccountConfigRepository {

    private Map<String, String> map = new HashMap<String, String>();

    public AccountConfigRepository(List<AccountConfig> configList) {
        if (configList != null) {
            for (AccountConfig config : configList) {
                this.map.put(config.getName(), config.getValue());
            }
        }
    }

    public String getValue(String name) {
        return this.map.get(name);
    }

    /**
     * Falls back to defaultValue when the stored value is null, empty or only whitespace; for
     * example, a stored ' ' returns the default.
     */
    public String getValue(String name, String defaultValue) {
        String value = this.map.get(name);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }
        return defaultValue;
    }
}
