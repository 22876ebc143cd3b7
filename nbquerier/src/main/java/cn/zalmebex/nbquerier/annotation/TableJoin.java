package cn.zalmebex.nbquerier.annotation;

import cn.zalmebex.nbquerier.core.metedata.UnknownClass;
import cn.zalmebex.nbquerier.enums.JoinType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于实体类 表间关联
 * alias: 子表的别名，不可不填
 * joinTable: 连接表对象
 * joinType: 连接方式，默认左连接
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TableJoin {
    /**
     * 别名
     */
    String alias();

    /**
     * 连接表
     */
    Class<?> joinTable() default UnknownClass.class;

    /**
     * 连接方式
     */
    JoinType joinType() default JoinType.LEFT_JOIN;
}
