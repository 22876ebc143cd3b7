package cn.zalmebex.nbquerier.annotation;

import cn.zalmebex.nbquerier.enums.perm.PermType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表对应实体
 * value: 表名
 * perm: 需使用权限过滤时使用，用于表级别的权限过滤
 * permFieldName: 需使用权限过滤时使用
 * ds: 当前表对应的数据源名称
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface NbTable {
    /**
     * 表名
     * 默认驼峰整成下滑线
     */
    String value() default "";

    /**
     * schema  二级库
     */
    String  schema() default "";

    /**
     * 该表对应的数据源名（若配置了多数据源时使用）
     */
    String ds() default "";

    /**
     * 权限过滤
     */
    String permFieldName() default "";

    /**
     * 权限过滤  默认 PermType.ALL
     */
    PermType perm() default PermType.ALL;
}
