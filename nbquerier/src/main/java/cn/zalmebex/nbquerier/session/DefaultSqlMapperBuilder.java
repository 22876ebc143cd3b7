/*
 * Implements mapper interfaces at runtime with JDK dynamic proxies. Each call on a returned mapper
 * goes to a SqlMapperProxy bound to the shared configuration and that interface.
 * Proxy.newProxyInstance requires type to be an interface and uses the interface's own class
 * loader.
 */
package cn.zalmebex.nbquerier.session;

import cn.zalmebex.nbquerier.binding.SqlMapperProxy;
import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import lombok.RequiredArgsConstructor;

import java.lang.reflect.Proxy;

/**
 * 基于jdk动态代理创建mapper
 */
@RequiredArgsConstructor
public class DefaultSqlMapperBuilder implements ISqlMapperBuilder {

    private final NbQuerierConfiguration configuration;

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getMapper(Class<T> type) {
        // Builds a new proxy and handler on every call.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new SqlMapperProxy<>(configuration, type));
    }
}
