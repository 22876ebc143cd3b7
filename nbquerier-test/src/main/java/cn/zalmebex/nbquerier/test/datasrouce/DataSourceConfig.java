/*
 * Registers the test data source and a default properties object as beans for the test context.
 */
package cn.zalmebex.nbquerier.test.datasrouce;

import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.components.datasouce.INbDataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataSourceConfig {

    @Bean
    INbDataSource nbDataSource(){
        // Injection points typed INbDataSource receive this TestDataSource instance.
        return new TestDataSource();
    }

    @Bean
    NbQuerierProperties nbQuerierProperties(){
        // Created with the no-argument constructor, so no property is set here beyond the class
        // defaults.
        return new NbQuerierProperties();
    }
}
