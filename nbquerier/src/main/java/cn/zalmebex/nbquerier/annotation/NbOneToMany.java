package cn.zalmebex.nbquerier.annotation;

import cn.zalmebex.nbquerier.core.metedata.UnknownClass;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 一对多属性
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NbOneToMany {
    /**
     * 对应类对象
     *
     * @return 对应类对象
     */
    Class<?> value() default UnknownClass.class;
}
