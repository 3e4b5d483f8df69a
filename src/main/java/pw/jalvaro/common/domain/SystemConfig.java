/*
 * Serializable key-value entry scoped to an application. It has only the three-argument
 * constructor, so an instance always starts with all three values given, though the setters can
 * change each of them later.
 */
package pw.jalvaro.common.domain;

import java.io.Serializable;

/**
 * 系统配置项: 某个应用下的一个键值对
 */
public class SystemConfig implements Serializable {

    private static final long serialVersionUID = 5836206423118950734L;

    /** 应用ID **/
    private String appId;

    /** 配置项的键 **/
    private String id;

    /** 配置项的值 **/
    private String value;

    public SystemConfig(String appId, String id, String value) {
        this.appId = appId;
        this.id = id;
        this.value = value;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
