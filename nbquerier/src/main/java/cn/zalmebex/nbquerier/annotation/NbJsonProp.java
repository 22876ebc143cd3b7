package cn.zalmebex.nbquerier.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * json 输出属性配置
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface NbJsonProp {
    /**
     * 导出的字段名， 默认为字段名
     */
    String title() default "";

    /**
     * 排序（在表格中字段所在位置）
     */
    int index() default -1;
}
