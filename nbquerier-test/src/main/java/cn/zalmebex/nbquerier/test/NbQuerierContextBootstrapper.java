/*
 * Builds a test Spring context from the library's auto-configuration plus the beans found in this
 * package.
 */
package cn.zalmebex.nbquerier.test;

import cn.zalmebex.nbquerier.config.NbQuerierAutoConfiguration;
import cn.zalmebex.nbquerier.spring.annotation.SqlMapperScan;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Import;

@Import({NbQuerierAutoConfiguration.class})
@SqlMapperScan("cn.zalmebex.nbquerier.config.test.mapper")
@ComponentScan("cn.zalmebex.nbquerier.test")
public class NbQuerierContextBootstrapper {
}
