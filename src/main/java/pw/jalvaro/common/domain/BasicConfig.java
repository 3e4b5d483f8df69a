/*
 * Serializable holder of the application id alone; a subclass inherits the id together with its
 * getter and setter.
 */
package pw.jalvaro.common.domain;

import java.io.Serializable;

/**
 * 配置对象基类, 记录配置所属的应用
 */
public class BasicConfig implements Serializable {

    private static final long serialVersionUID = -3402546541278453907L;

    /** 应用ID **/
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
