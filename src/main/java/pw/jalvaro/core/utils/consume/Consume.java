/*
 * Plain holder with private fields and getters only. XStream fills the fields directly, so no
 * setters are needed.
 */
package pw.jalvaro.core.utils.consume;

/**
 * 接口耗时警戒线，由 TimeConsumeUtils 通过 XStream 从 timeConsume.xml 的 consume 元素读入：
 * apiPath、method 和 picketLine（毫秒，超过时打印告警日志）。
 */
public class Consume {
    private String apiPath;

    private String method;

    private Integer picketLine;

    public String getApiPath() {
        return apiPath;
    }

    public String getMethod() {
        return method;
    }

    public Integer getPicketLine() {
        return picketLine;
    }
}
