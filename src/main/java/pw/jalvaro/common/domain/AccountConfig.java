/*
 * Plain bean with two free-text fields; nothing checks that the name or value is set or unique.
 */
package pw.jalvaro.common.domain;

/**
 * 帐号级配置项: 名称与值
 */
public class AccountConfig {

    private String name;

    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
