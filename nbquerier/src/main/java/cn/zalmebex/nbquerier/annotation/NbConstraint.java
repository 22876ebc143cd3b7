package cn.zalmebex.nbquerier.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 约束
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface NbConstraint {
    /**
     * 分组名
     */
    String value() default "";

    /**
     * 是否非空
     */
    boolean notNull() default false;

    /**
     * 非空验证提示信息
     */
    String isNullMessage() default "";

    /**
     * 是否唯一
     */
    boolean unique() default false;

    /**
     * 唯一性验证提示信息   例如：手机号已经被绑定
     */
    String notUniqueMessage() default "";
}
