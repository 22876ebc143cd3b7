package cn.zalmebex.nbquerier.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 对象部分中用于保存关联/外键的数据表对象
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface TableFk {
    /**
     * 对应数据表类
     *
     * @return 对应数据表类
     */
    Class<?> value();

    /**
     * 对应显示字段集
     *
     * @return 对应显示字段集
     */
    String qrs() default "";
}
