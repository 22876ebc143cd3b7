package cn.zalmebex.nbquerier.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 软删除注解
 * 默认为 delete_time
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SoftDelete {
    /**
     * 该表的软删除字段名，默认为 delete_time
     *
     * @return 默认为 delete_time
     */
    String value() default "delete_time";
}
