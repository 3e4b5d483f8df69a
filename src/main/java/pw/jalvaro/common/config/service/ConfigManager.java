/*
 * Contract for storing a serializable configuration value under a key, and for adding or removing
 * the ConfigListener callbacks that hear about changes.
 */
package pw.jalvaro.common.config.service;

import java.io.Serializable;

public interface ConfigManager {

    /**
     * 设置配置项
     * 
     * @param key
     * @param o
     */
    public void setConfig(String key, Serializable o);

    /**
     * 注册监听器
     */
    public void registListener(ConfigListener cl);

    /**
     * 注销监听器
     */
    public void unRegistListener(ConfigListener cl);
}
