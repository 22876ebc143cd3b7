package cn.zalmebex.nbquerier.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 视图对象
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NbView {
    /**
     * 主表,对应的类
     */
    Class<?> masterTable();

    /**
     * 主表别名
     *
     * @return 主表别名
     */
    String alias();

    /**
     * 关联关系
     */
    TableJoin[] joins() default {};
}
