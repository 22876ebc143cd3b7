/*
 * Builds the single NbQuerierConfiguration from the data source, the bound properties and any user
 * beans for schema routing, interceptors, validators and field appliers. Components are created in
 * dependency order. The finished configuration is also published through NbQuerierConfigFactory
 * for code that runs outside Spring injection. The query builder and mapper builder it holds are
 * then exposed as beans of their own.
 */
package cn.zalmebex.nbquerier.config;

import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.core.components.builder.INbQueryBuilder;
import cn.zalmebex.nbquerier.core.components.builder.impl.DefaultFieldBuilder;
import cn.zalmebex.nbquerier.core.components.builder.impl.DefaultNbQueryBuilder;
import cn.zalmebex.nbquerier.core.components.builder.impl.DefaultSqlBuilder;
import cn.zalmebex.nbquerier.core.components.datasouce.INbDataSource;
import cn.zalmebex.nbquerier.core.components.dialect.DefaultDialectWare;
import cn.zalmebex.nbquerier.core.components.dialect.IDialectWare;
import cn.zalmebex.nbquerier.core.components.interceptor.INbInterceptor;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.FieldFillStrategyRegistry;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.IFieldApplier;
import cn.zalmebex.nbquerier.core.components.interceptor.components.validator.IValidator;
import cn.zalmebex.nbquerier.core.components.result.DefaultResultSetHandler;
import cn.zalmebex.nbquerier.core.components.route.ISchemaRoute;
import cn.zalmebex.nbquerier.core.registry.NbInterceptorRegistry;
import cn.zalmebex.nbquerier.core.registry.ValidatorRegistry;
import cn.zalmebex.nbquerier.core.transaction.DefaultTransactionFactory;
import cn.zalmebex.nbquerier.session.DefaultSqlMapperBuilder;
import cn.zalmebex.nbquerier.session.ISqlMapperBuilder;
import cn.hutool.extra.spring.SpringUtil;

import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * nbquerier 自动配置: 由数据源和配置属性组装 {@link NbQuerierConfiguration}
 */
@AutoConfiguration
@EnableConfigurationProperties
public class NbQuerierAutoConfiguration {

    /**
     * 未定义时按 nb-querier.* 绑定
     */
    @Bean
    @ConditionalOnMissingBean
    @ConfigurationProperties(prefix = NbQuerierProperties.PREFIX)
    public NbQuerierProperties nbQuerierProperties() {
        return new NbQuerierProperties();
    }

    /**
     * Declared static so Spring can create it without first instantiating this configuration
     * class; hutool's SpringUtil then gives static access to the application's beans.
     */
    @Bean
    public static SpringUtil springUtil() {
        return new SpringUtil();
    }

    @Bean
    public NbQuerierConfiguration nbQuerierConfiguration(INbDataSource nbDataSource, NbQuerierProperties properties,
                                                         ObjectProvider<ISchemaRoute> schemaRoute,
                                                         ObjectProvider<INbInterceptor> interceptors,
                                                         ObjectProvider<IValidator> validators,
                                                         ListableBeanFactory beanFactory) {
        NbQuerierConfiguration configuration = new NbQuerierConfiguration(properties);
        // One dialect instance is shared by the SQL builder and its field builder, so both follow
        // the same dialect settings from the properties.
        IDialectWare dialectWare = new DefaultDialectWare(properties);
        configuration.setNbDataSource(nbDataSource);
        configuration.setDialectWare(dialectWare);
        configuration.setNbSqlBuilder(new DefaultSqlBuilder(dialectWare, new DefaultFieldBuilder(dialectWare)));
        configuration.setResultSetHandler(new DefaultResultSetHandler());
        configuration.setTransactionFactory(new DefaultTransactionFactory());

        ValidatorRegistry validatorRegistry = new ValidatorRegistry();
        // Validators are added in @Order/Ordered order. This registry must exist before the
        // interceptor registry, which receives it in its constructor.
        validators.orderedStream().forEach(validatorRegistry::addValidator);
        configuration.setValidatorRegistry(validatorRegistry);
        NbInterceptorRegistry interceptorRegistry = new NbInterceptorRegistry(validatorRegistry);
        // Interceptors are registered in the same sorted order.
        interceptors.orderedStream().forEach(interceptorRegistry::addInterceptor);
        configuration.setNbInterceptorRegistry(interceptorRegistry);
        FieldFillStrategyRegistry fillStrategyRegistry = new FieldFillStrategyRegistry(properties);
        // getBeansOfType keys each IFieldApplier by bean name. A bean named timeApplier or
        // snowflakeIdApplier therefore replaces the built-in applier of that name, because
        // addFieldApplier overwrites.
        beanFactory.getBeansOfType(IFieldApplier.class).forEach(fillStrategyRegistry::addFieldApplier);
        configuration.setFieldFillStrategyRegistry(fillStrategyRegistry);

        // getIfAvailable yields null when no ISchemaRoute bean exists, which leaves the
        // configuration without a route.
        configuration.setSchemaRoute(schemaRoute.getIfAvailable());
        // The mapper builder gets the same configuration object, so it also sees the setter calls
        // made below.
        configuration.setSqlMapperBuilder(new DefaultSqlMapperBuilder(configuration));
        // DefaultNbQueryBuilder 构造时读取填充注册中心, 最后创建
        configuration.setNbQueryBuilder(new DefaultNbQueryBuilder(configuration));
        // Set just before returning, so NbQuerierConfigFactory holds null until this bean method
        // has run.
        NbQuerierConfigFactory.INSTANCE.setConfiguration(configuration);
        return configuration;
    }

    @Bean
    public INbQueryBuilder nbQueryBuilder(NbQuerierConfiguration configuration) {
        // Returns the instance already held by the configuration, so the injected builder and the
        // configuration's builder are the same object.
        return configuration.getNbQueryBuilder();
    }

    @Bean
    public ISqlMapperBuilder sqlMapperBuilder(NbQuerierConfiguration configuration) {
        // Same reuse as nbQueryBuilder, so a single mapper builder exists.
        return configuration.getSqlMapperBuilder();
    }
}
