/*
 * Registers a Spring bean for each interface marked with @SqlMapper under the packages listed on
 * @SqlMapperScan. Each bean's instance comes from ISqlMapperBuilder.getMapper. The bean factory
 * passed to setBeanFactory is kept and read inside each bean's supplier. So ISqlMapperBuilder is
 * looked up only when a mapper bean is first created, not while definitions are being registered.
 */
package cn.zalmebex.nbquerier.spring.annotation;

import cn.zalmebex.nbquerier.annotation.SqlMapper;
import cn.zalmebex.nbquerier.session.ISqlMapperBuilder;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * 注册 @SqlMapperScan 包下的 @SqlMapper 接口, 实例由 ISqlMapperBuilder.getMapper 创建
 */
public class SqlMapperScannerRegistrar implements ImportBeanDefinitionRegistrar, BeanFactoryAware {

    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata metadata, BeanDefinitionRegistry registry) {
        // value() has no default, so the attribute is always present. An empty array registers no
        // beans.
        String[] packages = (String[]) metadata.getAnnotationAttributes(SqlMapperScan.class.getName()).get("value");
        // 默认只接受具体类, 这里只要接口
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isInterface();
            }
        };
        // Default filters are turned off, so this is the only include filter; without it the scan
        // finds nothing.
        scanner.addIncludeFilter(new AnnotationTypeFilter(SqlMapper.class));
        for (String pkg : packages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
                Class<?> type = ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
                // The name comes from the candidate, normally the decapitalized simple class name,
                // so UserMapper becomes userMapper.
                String beanName = AnnotationBeanNameGenerator.INSTANCE.generateBeanName(candidate, registry);
                registry.registerBeanDefinition(beanName, mapperDefinition(type));
            }
        }
    }

    /**
     * 创建时才获取 ISqlMapperBuilder
     */
    private <T> BeanDefinition mapperDefinition(Class<T> type) {
        // The interface is set as the bean type so injection by type can match before any instance
        // exists. The supplier defers the builder lookup, so the builder bean may be defined after
        // this registrar runs.
        return BeanDefinitionBuilder.genericBeanDefinition(type,
                () -> beanFactory.getBean(ISqlMapperBuilder.class).getMapper(type)).getBeanDefinition();
    }
}
