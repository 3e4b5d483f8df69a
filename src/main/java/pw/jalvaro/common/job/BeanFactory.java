/*
 * Produces the JobTask instance that will run a given job definition.
 */
package pw.jalvaro.common.job;

/**
 * bean创建工厂接口
 */
public interface BeanFactory
{
    JobTask<?> createBean(JobDefinition jobDefinition);
}
