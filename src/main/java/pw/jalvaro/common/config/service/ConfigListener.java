/*
 * Callback contract that receives each configuration change as its key and deserialized value.
 */
package pw.jalvaro.common.config.service;

public interface ConfigListener {

    /**
     * 配置项变更回调
     * 
     * @param key configKey
     * @param obj 序列化之后的配置项，T = null 说明反序列化失败或者数据为空
     */
    public void configChanged(String key, Object obj);
}
