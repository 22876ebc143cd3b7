package cn.zalmebex.nbquerier.annotation;

import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.enums.IdType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主键字段
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface TableId {
    /**
     * 主键列名，默认使用字段名
     */
    String value() default "";

    /**
     * 主键生成方式，DEFAULT 使用全局配置 nb-querier.id-type
     */
    IdType type() default IdType.DEFAULT;

    /**
     * 主键查询类型
     */
    NbQueryType queryType() default NbQueryType.LONG;
}
