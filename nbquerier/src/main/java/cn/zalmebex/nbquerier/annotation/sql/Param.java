/*
 * Runtime parameter annotation that names a mapper argument.
 */
package cn.zalmebex.nbquerier.annotation.sql;

import cn.zalmebex.nbquerier.core.components.type.NbQueryType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface Param {
    /**
     * SqlMapperProxy keys the argument by this name for #{} and ${} tokens instead of the
     * reflected parameter name.
     */
    String value();

    NbQueryType queryType() default NbQueryType.UNKNOWN;
}
