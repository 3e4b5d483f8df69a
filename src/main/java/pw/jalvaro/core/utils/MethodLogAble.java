/*
 * Method-only annotation kept at runtime so it can be read by reflection; a bare @MethodLogAble
 * means INFO level, no new log id, and printing of both arguments and result.
 */
package pw.jalvaro.core.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import pw.jalvaro.core.log.Level;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodLogAble {
    /**
     * 记录日志的级别，默认INFO
     */
    Level value() default Level.INFO;

    /**
     * 是否新建LOG_ID,默认false
     * 
     * @return
     */
    boolean newLogId() default false;

    /**
     * 是否打印入参,默认true
     * 
     * @return
     */
    boolean isPrintArgs() default true;

    /**
     * 是否打印出参,默认true
     * 
     * @return
     */
    boolean isPrintResult() default true;

}
