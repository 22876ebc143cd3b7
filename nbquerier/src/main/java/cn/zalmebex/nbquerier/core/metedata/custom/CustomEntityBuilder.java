/*
 * Builds custom entities by reflection: each factory creates the given class through its
 * no-argument constructor, then calls one of the initializer methods declared on BaseCustomEntity,
 * passing either a plain map or a RemoveValueMapProvider.
 */
package cn.zalmebex.nbquerier.core.metedata.custom;

import cn.hutool.core.util.ReflectUtil;
import lombok.SneakyThrows;

import java.lang.reflect.Method;
import java.util.Map;

/**
 * 自定义实体 构造器
 *
 */
public class CustomEntityBuilder {
    /**
     * Both initializer handles are looked up once and reused; the class passed to either factory
     * must extend BaseCustomEntity, or the invoke call fails.
     */
    private static final Method initByMap = ReflectUtil.getMethod(BaseCustomEntity.class, "initByMap", Map.class);
    private static final Method initByProvider = ReflectUtil.getMethod(BaseCustomEntity.class, "initByProvider", RemoveValueMapProvider.class);



    /**
     * Checked reflection exceptions are rethrown unchecked.
     */
    @SneakyThrows
    public static <T> T newInstanceByProvider(Class<T> clazz, RemoveValueMapProvider provider) {
        T t = ReflectUtil.newInstance(clazz);
        initByProvider.invoke(t, provider);
        return t;
    }

    @SneakyThrows
    public static <T> T newInstance(Class<T> clazz, Map<String, Object> map) {
        T t = ReflectUtil.newInstance(clazz);
        initByMap.invoke(t, map);
        return t;
    }

}
