package cn.zalmebex.nbquerier.spring.annotation;

import org.springframework.context.annotation.Import;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 扫描包下的 @SqlMapper 接口, 注册为spring bean
 */
@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(SqlMapperScannerRegistrar.class)
public @interface SqlMapperScan {
    /**
     * 扫描的包
     */
    String[] value();
}
