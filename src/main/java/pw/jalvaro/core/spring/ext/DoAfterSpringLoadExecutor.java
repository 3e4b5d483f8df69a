/*
 * Pairs a fixed name, used in the start and failure log lines, with the abstract work in execute
 * that subclasses supply.
 */
package pw.jalvaro.core.spring.ext;

/**
 * A piece of work to run once the Spring context has loaded; see
 * {@link DoAfterSpringLoadComplete#regiestExecutor(DoAfterSpringLoadExecutor)}.
 */
public abstract class DoAfterSpringLoadExecutor {
    private final String name;

    public DoAfterSpringLoadExecutor(String name) {
        this.name = name;
    }

    /**
     * 执行
     */
    public abstract void execute();

    public String getName() {
        return name;
    }
}
