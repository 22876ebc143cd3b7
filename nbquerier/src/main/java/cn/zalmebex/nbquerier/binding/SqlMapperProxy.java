/*
 * Handles calls on dynamic proxies of mapper interfaces by running the SQL found in a method's
 * Select, Insert, Update or Delete annotation. invoke picks the command type from the annotation,
 * binds arguments by name, rewrites #{} tokens into bind parameters collected in a ParamBuilder,
 * then substitutes ${} tokens. Insert, update and delete go to doUpdate; selects are returned as a
 * String, a list of maps or a list of beans built by NbQuerier. Each call gets its own executor
 * from the configuration.
 */
package cn.zalmebex.nbquerier.binding;

import cn.zalmebex.nbquerier.annotation.sql.Delete;
import cn.zalmebex.nbquerier.annotation.sql.Insert;
import cn.zalmebex.nbquerier.annotation.sql.Param;
import cn.zalmebex.nbquerier.annotation.sql.Select;
import cn.zalmebex.nbquerier.annotation.sql.Update;
import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.core.components.builder.impl.ParamBuilder;
import cn.zalmebex.nbquerier.core.components.executor.INbExecutor;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.ResultType;
import cn.zalmebex.nbquerier.enums.SqlCommandType;
import cn.zalmebex.nbquerier.exceptions.NbSQLException;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.zalmebex.nbquerier.parsing.GenericTokenParser;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.TypeUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class SqlMapperProxy<T> implements InvocationHandler {

    /**
     * Checked in this order, so a method carrying several of these uses the first found, e.g.
     * Select before Delete; each simple name must match a SqlCommandType constant once
     * upper-cased.
     */
    private final List<Class<? extends Annotation>> sqlAnnotationTypes = ListUtil.toList(
            Select.class, Insert.class, Update.class, Delete.class
    );

    private final NbQuerierConfiguration configuration;

    public SqlMapperProxy(NbQuerierConfiguration configuration, Class<T> clazz) {
        this.configuration = configuration;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        SqlCommandType sqlCommandType = getSqlCommandType(method);
        if (sqlCommandType == null) {
            throw new NbSQLException("方法:{},无查询注解sql", method.getName());
        }

        // Only SELECT reaches the query branch below; the other three share doUpdate.
        boolean isUpdate = sqlCommandType == SqlCommandType.UPDATE || sqlCommandType == SqlCommandType.INSERT || sqlCommandType == SqlCommandType.DELETE;
        ParamBuilder paramBuilder = new ParamBuilder();
        String sql = getSqlStr(sqlCommandType, method);
        Map<String, ArgVariable> argVariableMap = getArgVariableMap(method, args);

        // #{} is parsed before ${}, so text inserted by ${} is never scanned again for #{} tokens.
        sql = new GenericTokenParser("#{", "}", new ParameterMappingTokenHandler(paramBuilder, argVariableMap)).parse(sql);
        sql = new GenericTokenParser("${", "}", new ParameterReplaceTokenHandler(argVariableMap)).parse(sql);

        if (isUpdate) {
            // Whatever doUpdate returns is passed back unchanged, so the method's declared return
            // type must accept it.
            return getExecutor().doUpdate(null, sql, paramBuilder.getParams());
        }

        //查询
        Class<?> returnClass = method.getReturnType();
        // Only an exact String return type takes this path.
        if (String.class.equals(returnClass)) {
            return getExecutor().doQuery(null, sql, paramBuilder.getParams(), ResultType.STRING);
        }

        //集合类型
        if (Collection.class.isAssignableFrom(returnClass)) {
            // For List<User> this is User; for List<Map<String, Object>> it is a ParameterizedType
            // whose raw type is Map.
            Type beanClass = getBeanType(method);
            List<Map<String, Object>> maps = getExecutor().doQuery(null, sql, paramBuilder.getParams(), ResultType.LIST);

            //泛型元素类型
            if (beanClass instanceof ParameterizedType) {
                Class<?> rawType = (Class<?>) ((ParameterizedType) beanClass).getRawType();
                //map类型 直接返回
                if (Map.class.isAssignableFrom(rawType)) {
                    // Rows already arrive as maps, so no conversion is needed.
                    return maps;
                }

                // Any other generic element, e.g. List<List<X>>, is rejected.
                throw new NbSQLMessageException("未处理结果集转换类型:{}", rawType);
            } else {
                // A plain class element: each row map becomes an instance through the querier
                // built for that class.
                NbQuerier<?> querier = NbQuerier.table((Class<?>) beanClass);
                return maps.stream().map(querier::mapToBean).collect(Collectors.toList());
            }
        }

        // Any other return type, e.g. a single bean or an int, ends here.
        throw new NbSQLMessageException("暂未处理该类型返回");
    }

    public INbExecutor getExecutor() {
        // A new executor is requested from the configuration on every call.
        return configuration.newNbExecutor();
    }

    /**
     * 获取返回集合实体类
     * 泛型Type
     *
     * @param method 方法
     * @return 实体类
     */
    private static Type getBeanType(Method method) {
        Type t = method.getGenericReturnType();
        ParameterizedType p = TypeUtil.toParameterizedType(t);
        // Only one type argument is accepted; for List<User> this returns User.
        Assert.isTrue(p.getActualTypeArguments().length == 1, "不支持泛型list返回");
        return p.getActualTypeArguments()[0];
    }

    private String getSqlStr(SqlCommandType sqlCommandType, Method method) {
        // getSqlCommandType has already found the matching annotation, so getAnnotation here does
        // not return null.
        switch (sqlCommandType) {
            case SELECT:
                return method.getAnnotation(Select.class).value();
            case UPDATE:
                return method.getAnnotation(Update.class).value();
            case DELETE:
                return method.getAnnotation(Delete.class).value();
            case INSERT:
                return method.getAnnotation(Insert.class).value();
            default:
                throw new NbSQLException("无法解析sql");
        }
    }

    /**
     * Keys are the Param value or else the reflected name (arg0, arg1 unless compiled with
     * -parameters); on duplicate keys the later argument wins. A no-argument call may pass null
     * args, but the loop then never runs.
     */
    private Map<String, ArgVariable> getArgVariableMap(Method method, Object[] args) {
        Map<String, ArgVariable> variableMap = new HashMap<>();
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            Object value = args[i];

            Param param = parameter.getAnnotation(Param.class);
            variableMap.put(param != null ? param.value() : parameter.getName(), new ArgVariable(parameter, value));
        }
        return variableMap;
    }

    /**
     * 获取注解说明操作
     *
     * @param method 方法
     * @return 操作类型
     */
    private SqlCommandType getSqlCommandType(Method method) {
        Class<? extends Annotation> type = getSqlAnnotationType(method);
        if (type == null) {
            return null;
        }
        // English locale keeps the upper-casing stable, e.g. Select becomes SELECT even under a
        // Turkish default locale.
        return SqlCommandType.valueOf(type.getSimpleName().toUpperCase(Locale.ENGLISH));
    }

    /**
     * 获取sql相关注解类
     *
     * @param method 方法
     * @return 注解
     */
    private Class<? extends Annotation> getSqlAnnotationType(Method method) {
        return chooseAnnotationType(method, sqlAnnotationTypes);
    }

    /**
     * 获取方法上的注解
     *
     * @param method 方法
     * @param types  注解类型
     * @return 注解类型
     */
    private Class<? extends Annotation> chooseAnnotationType(Method method, List<Class<? extends Annotation>> types) {
        // Returns the first listed type present on the method, or null when none is.
        for (Class<? extends Annotation> type : types) {
            Annotation annotation = method.getAnnotation(type);
            if (annotation != null) {
                return type;
            }
        }
        return null;
    }


}
