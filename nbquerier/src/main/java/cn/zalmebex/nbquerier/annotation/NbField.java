package cn.zalmebex.nbquerier.annotation;

import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.metedata.UnknownClass;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 当前字段映射
 * value: 字段名，默认属性命名  比如对应的数据库字段为 user_name，默认实体字段为 userName
 * type: 可由框架自动映射，但如需精确指定或有特殊需求时可使用
 * updateNull: 选填， 在update时是否更新null值，默认为false
 * exist: 选填，默认为true，若为false，说明当前字段在数据库中不存在，在查询时会忽略，插入更新删除时会自动忽略
 * alias: 别名，为表名.下级字段名    例如company.id
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NbField {
    /**
     * 字段名 默认属性驼峰命名转下滑线
     *
     * @return 字段名
     */
    String value() default "";

    /**
     * 表定义
     */
    Class<?> table() default UnknownClass.class;

    /**
     * 别名 数据库中使用
     * company.id
     *
     * @return 别名
     */
    String alias() default "";

    /**
     * 字段类型 用于特殊查询，不用指定会自动识别
     *
     * @return 字段类型
     */
    NbQueryType type() default NbQueryType.UNKNOWN;

    /**
     * 在update时是否更新null值
     *
     * @return 在update时是否更新null值
     */
    boolean updateNull() default false;

    /**
     * 默认为true，若为false，该字段在数据库中不存在，在查询时会忽略，插入更新删除时会自动忽略
     *
     * @return 默认为true，若为false，该字段在数据库中不存在，在查询时会忽略，插入更新删除时会自动忽略
     */
    boolean exist() default true;

    /**
     * 字段注释或用于数据库的注释
     */
    String description() default "";

    /**
     * 默认插入
     *
     * @return 是否默认插入
     */
    boolean insertDefault() default false;

    // Comparison rule used when this field becomes a query condition. It defaults to EQ, so a
    // field with no explicit rule is matched by equality. Set another QueryRuleEnum value when the
    // field needs a different comparison, and leave type at UNKNOWN unless the value type must be
    // pinned.
    QueryRuleEnum condition() default QueryRuleEnum.EQ;
}
