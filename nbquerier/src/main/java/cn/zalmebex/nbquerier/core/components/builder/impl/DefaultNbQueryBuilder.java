/*
 * Builds queriers and their query metadata from entity classes or table descriptors, turning class
 * and field annotations into ClassNbTable metadata. Each build overload creates a DefaultNbQuerier
 * bound to the shared configuration, attaches an NbQueryInfo and usually sets the result class.
 * Class-based paths go through parseTableInfo. It reads table annotations, derives the table name,
 * parses each bean property into a ClassNbField and resolves declared sort orders. When class
 * caching is on it stores the result in a static LFU cache, then logs if no soft-delete column was
 * found. One ParseContext is passed through the recursive parses of linked and foreign-key tables,
 * and a blank schema is filled from the configured schema route.
 */
package cn.zalmebex.nbquerier.core.components.builder.impl;

import cn.zalmebex.nbquerier.annotation.IgnoreSoftDelete;
import cn.zalmebex.nbquerier.annotation.NbConstraint;
import cn.zalmebex.nbquerier.annotation.NbField;
import cn.zalmebex.nbquerier.annotation.NbOrderField;
import cn.zalmebex.nbquerier.annotation.NbTable;
import cn.zalmebex.nbquerier.annotation.NbTableOrder;
import cn.zalmebex.nbquerier.annotation.NbTableOrders;
import cn.zalmebex.nbquerier.annotation.NbView;
import cn.zalmebex.nbquerier.annotation.SoftDelete;
import cn.zalmebex.nbquerier.annotation.TableFk;
import cn.zalmebex.nbquerier.annotation.TableId;
import cn.zalmebex.nbquerier.config.NbQuerierConfiguration;
import cn.zalmebex.nbquerier.config.properties.FillStrategyProperties;
import cn.zalmebex.nbquerier.config.properties.NbQuerierProperties;
import cn.zalmebex.nbquerier.cons.ValidatorCons;
import cn.zalmebex.nbquerier.core.components.builder.INbQueryBuilder;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.FieldFillStrategyRegistry;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.FillStrategy;
import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.IFieldApplier;
import cn.zalmebex.nbquerier.core.components.route.ISchemaRoute;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.OrderInfo;
import cn.zalmebex.nbquerier.core.metedata.ParseContext;
import cn.zalmebex.nbquerier.core.metedata.PrimaryKey;
import cn.zalmebex.nbquerier.core.metedata.UnknownClass;
import cn.zalmebex.nbquerier.core.metedata.ValidateRule;
import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbTable;
import cn.zalmebex.nbquerier.core.metedata.table.ClassNbTable;
import cn.zalmebex.nbquerier.core.metedata.table.ThisTable;
import cn.zalmebex.nbquerier.core.querier.DefaultNbQuerier;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.IdType;
import cn.zalmebex.nbquerier.enums.NbFieldType;
import cn.zalmebex.nbquerier.exceptions.NbSQLException;
import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;
import cn.hutool.core.bean.BeanDesc;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.PropDesc;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.lang.Dict;
import cn.hutool.core.util.StrUtil;
import lombok.extern.slf4j.Slf4j;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Slf4j
public class DefaultNbQueryBuilder implements INbQueryBuilder {

    /**
     * Property snapshot taken once at construction; every parse setting (caching, name casing,
     * soft delete, id type, fill strategies) is read from it.
     */
    private final NbQuerierProperties config;

    /**
     * Kept whole because the schema route is read from it on each call, and every querier this
     * builder creates is given it.
     */
    private final NbQuerierConfiguration configuration;

    private final FieldFillStrategyRegistry strategyRegistry;

    public DefaultNbQueryBuilder(NbQuerierConfiguration configuration) {
        this.config = configuration.getConfig();
        this.configuration = configuration;
        strategyRegistry = configuration.getFieldFillStrategyRegistry();
    }

    /**
     * Looked up on every call rather than stored in a field, so the builder uses whatever route
     * the configuration holds at query-build time; it may be null.
     */
    private ISchemaRoute getSchemaRoute() {
        return configuration.getSchemaRoute();
    }

    /**
     * Static, so it is shared by every builder instance and configuration in the JVM; holds up to
     * 100 classes and evicts the least frequently used, which are simply parsed again on the next
     * request.
     */
    private static final Cache<Class<?>, ClassNbTable> TABLE_INFOS = CacheUtil.newLFUCache(100);

    @Override
    public <T> NbQuerier<T> build(Class<T> clazz, String alias) {
        DefaultNbQuerier<T> querier = newNbQuerier();
        NbQueryInfo nbQueryInfo = buildQueryInfo(clazz, alias);
        querier.setQueryInfo(nbQueryInfo);
        querier.setResultClass(clazz);
        return querier;
    }

    @Override
    public <T> NbQuerier<T> build(NbQuerier<?> outer, Class<T> clazz) {
        DefaultNbQuerier<T> querier = newNbQuerier();
        NbQueryInfo nbQueryInfo = buildQueryInfo(clazz, null);
        querier.setQueryInfo(nbQueryInfo);
        querier.setResultClass(clazz);
        return querier;
    }

    @Override
    public <T> NbQuerier<T> build(INbTable nbTable, Class<T> clazz, String alias) {
        // Builds the query info from the descriptor, then delegates to the overload that attaches
        // it and the result class.
        NbQueryInfo queryInfo = buildQueryInfo(nbTable, alias);
        return build(queryInfo, clazz);
    }

    public <T> NbQuerier<T> build(NbQueryInfo queryInfo, Class<T> clazz) {
        DefaultNbQuerier<T> querier = newNbQuerier();
        querier.setQueryInfo(queryInfo);
        querier.setResultClass(clazz);
        return querier;
    }

    @Override
    public <T> NbQuerier<T> build(NbQueryInfo queryInfo) {
        DefaultNbQuerier<T> querier = newNbQuerier();
        querier.setQueryInfo(queryInfo);
        return querier;
    }

    @Override
    public <T> DefaultNbQuerier<T> newNbQuerier() {
        return new DefaultNbQuerier<>(configuration);
    }

    @Override
    public NbQueryInfo buildQueryInfo(INbTable nbTable, String alias) {
        Assert.notNull(nbTable, "table不能为空");
        // ThisTable.ME gets a bare query info holding only the table: no alias, data source or
        // schema is set, and the table-name check below is skipped.
        if (ThisTable.ME.equals(nbTable)) {
            NbQueryInfo queryInfo = new NbQueryInfo();
            queryInfo.setTable(nbTable);
            return queryInfo;
        }
        NbQueryInfo queryInfo = new NbQueryInfo();
        String tableName = nbTable.getTableName();
        Assert.notBlank(tableName, "查询信息表名不能为空");
        queryInfo.setTable(nbTable);
        queryInfo.setAlias(alias);
        queryInfo.setDs(nbTable.getDs());
        // An explicit schema wins; a blank one asks the route using the table name, and with no
        // route configured the schema stays unset.
        if (StrUtil.isBlank(nbTable.getSchema())) {
            ISchemaRoute schemaRoute = getSchemaRoute();
            if (schemaRoute != null) {
                queryInfo.setSchema(schemaRoute.determineSchema(nbTable.getTableName()));
            }
        } else {
            queryInfo.setSchema(nbTable.getSchema());
        }
        return queryInfo;
    }

    @Override
    public NbQueryInfo buildQueryInfo(NbQuerier<?> querier, String alias) {
        NbQueryInfo queryInfo = new NbQueryInfo();
        queryInfo.setAlias(alias);
        return queryInfo;
    }

    @Override
    public NbQueryInfo buildQueryInfo(Class<?> tableClazz, String alias) {
        Assert.notNull(tableClazz, "table不能为空");
        ClassNbTable tableInfo = parseTableInfo(tableClazz);
        NbQueryInfo queryInfo = buildQueryInfo(tableInfo, alias);
        // Flags the info as class-based after the generic descriptor path has filled table, alias,
        // ds and schema.
        queryInfo.setClass(true);
        return queryInfo;
    }

    @Override
    public ClassNbTable parseTableInfo(Class<?> tableClazz) {
        // A fresh context per top-level call, so only the static cache carries results across
        // separate parses.
        return parseTableInfo(new ParseContext(), tableClazz);
    }


    public ClassNbTable parseTableInfo(ParseContext context, Class<?> tableClazz) {
        // The cache is read every time but its entry is only returned when class caching is
        // enabled; otherwise the class is parsed anew.
        ClassNbTable tableInfo = TABLE_INFOS.get(tableClazz);
        if (tableInfo != null && config.isClassCache()) {
            return tableInfo;
        }
        // Returns a table this same parse already holds, which lets recursive parses of linked
        // classes reuse it instead of starting a new one.
        tableInfo = context.getTableInfo(tableClazz);
        if (tableInfo != null) {
            return tableInfo;
        }
        tableInfo = context.createClassNbTable(tableClazz);
        NbTable nbTable = tableClazz.getAnnotation(NbTable.class);
        if (nbTable != null) {
            if (StrUtil.isNotBlank(nbTable.value())) {
                tableInfo.setTableName(nbTable.value());
            }
            tableInfo.setSchema(nbTable.schema());
            tableInfo.setDs(nbTable.ds());

            tableInfo.setPermType(nbTable.perm());
        }
        // Falls back to the simple class name, e.g. class UserOrder becomes "UserOrder", or
        // "user_order" when table-name underline conversion is on.
        if (StrUtil.isBlank(tableInfo.getTableName())) {
            tableInfo.setTableName(tableClazz.getSimpleName());
            if (config.isTableNameToUnderlineCase()) {
                tableInfo.setTableName(StrUtil.toUnderlineCase(tableInfo.getTableName()));
            }
        }
        BeanDesc beanDesc = BeanUtil.getBeanDesc(tableClazz);
        // Fields must be parsed before orders, because order fields are looked up among them by
        // column name.
        tableInfo.setFields(parseFields(context, tableInfo, beanDesc));
        setOrderInfo(tableInfo, tableClazz);
        // Cached only after fields and orders are complete; the soft-delete check afterwards only
        // logs and never changes the result.
        if (config.isClassCache()) {
            TABLE_INFOS.put(tableClazz, tableInfo);
        }
        checkSoftDelete(tableInfo, tableClazz);
        return tableInfo;
    }

    /**
     * Builds order infos in annotation order; each order must name an existing column or the whole
     * parse fails with an assertion error.
     */
    private void setOrderInfo(ClassNbTable tableInfo, Class<?> tableClazz) {
        NbTableOrders orders = tableClazz.getAnnotation(NbTableOrders.class);
        if (orders != null) {
            List<OrderInfo> orderInfos = new ArrayList<>();
            for (NbTableOrder nbTableOrder : orders.value()) {
                OrderInfo orderInfo = new OrderInfo();
                orderInfo.setOrderType(nbTableOrder.type());
                // The order field name is always underline-converted and compared with column
                // names. It only matches when column names are underline case too, and a miss
                // fails the parse. value is the @Alias of fieldName and counts when fieldName is
                // left at its default.
                String orderName = StrUtil.toUnderlineCase("weight".equals(nbTableOrder.fieldName()) ? nbTableOrder.value() : nbTableOrder.fieldName());
                // Compares against column names, not property names; if two fields share a column
                // name the first one wins.
                ClassNbField field = CollUtil.findOne(tableInfo.getFields(), candidate -> candidate.getName().equals(orderName));
                Assert.notNull(field, "表单{}排序注解中,排序字段:{}不存在", tableInfo.getTableName(), orderName);
                orderInfo.setNbField(field);
                orderInfos.add(orderInfo);
            }
            tableInfo.setOrderInfos(orderInfos);
        }
    }

    private void checkSoftDelete(ClassNbTable tableInfo, Class<?> tableClazz) {
        // Only logs, at error level, and the parse continues; classes marked @IgnoreSoftDelete or
        // @NbView are exempt.
        if (tableInfo.getDeleteField() == null && config.isSoftDeleteNotice()) {
            IgnoreSoftDelete ignoreSoftDelete = tableClazz.getAnnotation(IgnoreSoftDelete.class);
            if (ignoreSoftDelete == null && tableClazz.getAnnotation(NbView.class) == null) {
                log.error("表单:{}没有软删除字段,如果不需要软删除请使用@IgnoreSoftDelete 注解", tableInfo.getTableName());
            }
        }
    }

    /**
     * Turns each bean property into column metadata; a field's type is set to NORMAL and may then
     * be overwritten in sequence by PK, DELETE, FK and ORDER, so the last matching step decides.
     */
    public List<ClassNbField> parseFields(ParseContext context, ClassNbTable tableInfo, BeanDesc beanDesc) {
        List<ClassNbField> nbTableFields = new ArrayList<>();
        // 类上的 @SoftDelete 优先于配置的软删除字段
        SoftDelete softDelete = tableInfo.getTableClass().getAnnotation(SoftDelete.class);
        String softDeleteField = softDelete != null ? softDelete.value() : config.getSoftDeleteField();
        for (PropDesc prop : beanDesc.getProps()) {
            Class<?> declaringClass = prop.getField().getDeclaringClass();
            // True when the declaring class is Dict or one of its supertypes, so entities
            // extending Dict do not gain the map's own fields as columns.
            boolean isFromDict = declaringClass.isAssignableFrom(Dict.class);
            if (isFromDict) {
                continue;
            }
            Field field = prop.getField();
            ClassNbField classNbField = new ClassNbField();
            int modifiers = field.getModifiers();

            // Static and final fields never become columns, even when annotated.
            if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) {
                continue;
            }
            NbField nbField = field.getAnnotation(NbField.class);
            if (nbField != null) {
                // A true result means @NbField(exist = false), so the field is dropped entirely.
                if (parseNbField(context, field, classNbField, nbField)) {
                    continue;
                }
            }
            // Only when @NbField gave no column name, e.g. property userName becomes "user_name"
            // with field underline conversion on.
            if (StrUtil.isBlank(classNbField.getName())) {
                String fieldName = field.getName();
                if (config.isFieldNameToUnderlineCase()) {
                    classNbField.setName(StrUtil.toUnderlineCase(fieldName));
                } else {
                    classNbField.setName(fieldName);
                }
            }
            classNbField.setFieldType(NbFieldType.NORMAL);
            // Runs after the name is resolved, so a non-blank @TableId value overrides both
            // @NbField value and the derived name.
            TableId tableId = field.getAnnotation(TableId.class);
            if (tableId != null) {
                parseTableId(tableInfo, classNbField, tableId);
            }
            classNbField.setPropName(field.getName());
            // An explicit query type is used as given; only UNKNOWN or no annotation falls back to
            // inferring it from the Java type.
            if (nbField != null && nbField.type() != NbQueryType.UNKNOWN) {
                classNbField.setQueryType(nbField.type());
            } else {
                Type genericType = field.getGenericType();
                try {
                    INbQueryType nbQueryType = NbQueryType.convertFromClass(field.getType(), genericType);
                    classNbField.setQueryType(nbQueryType);
                    // Maps each constant's name() to the constant, e.g. an enum with ON and OFF
                    // yields {"ON": ON, "OFF": OFF}; this map is only built on the inferred path.
                    if (nbQueryType == NbQueryType.MAP_ENUM) {
                        Class<?> type = field.getType();
                        Object[] enumConstants = type.getEnumConstants();
                        Method getNameMethod = type.getMethod("name");
                        Map<String, Object> map = new HashMap<>();
                        for (Object enumConstant : enumConstants) {
                            String name = (String) getNameMethod.invoke(enumConstant);
                            map.put(name, enumConstant);
                        }
                        classNbField.setEnumMap(map);
                    }
                } catch (Exception throwable) {
                    // Any failure in type inference or the enum reflection aborts the parse with
                    // the table and field named in the message.
                    throw new NbSQLException("table:{},字段类型:{},类型解析失败:{}", tableInfo.getTableName(), field.getName(), throwable);
                }
            }
            // Matched exactly against the final column name; if several fields match, the last one
            // becomes the table's delete field.
            if (StrUtil.isNotBlank(softDeleteField)) {
                if (softDeleteField.equals(classNbField.getName())) {
                    classNbField.setFieldType(NbFieldType.DELETE);
                    tableInfo.setDeleteField(classNbField);
                }
            }
            setFk(context, field, classNbField);
            // Runs after setFk, so a field with both @TableFk and @NbOrderField ends up typed
            // ORDER while keeping its join table.
            setOrderField(field, classNbField);
            setConstraint(field, classNbField);
            // Runs last, so a configured strategy for this column replaces the snowflake strategy
            // a primary key may already have.
            setFillStrategy(classNbField);
            nbTableFields.add(classNbField);
        }
        return nbTableFields;
    }

    private void setOrderField(Field field, ClassNbField classNbField) {
        NbOrderField annotation = field.getAnnotation(NbOrderField.class);
        if (annotation != null) {
            classNbField.setFieldType(NbFieldType.ORDER);
        }
    }

    private void setConstraint(Field field, ClassNbField classNbField) {
        NbConstraint annotation = field.getAnnotation(NbConstraint.class);
        // Reset to false on every field, while validation rules are only set when the annotation
        // is present; not-null is added before unique.
        classNbField.setNotNull(false);
        if (annotation != null) {
            List<ValidateRule> validateRules = new ArrayList<>();
            classNbField.setNotNull(annotation.notNull());
            if (annotation.notNull()) {
                ValidateRule validateRule = new ValidateRule(ValidatorCons.VALIDATOR_NAME_NOT_NULL);
                validateRule.setMsg(annotation.isNullMessage());
                validateRules.add(validateRule);
            }
            if (annotation.unique()) {
                ValidateRule validateRule = new ValidateRule(ValidatorCons.VALIDATOR_NAME_UNIQUE);
                validateRule.setMsg(annotation.notUniqueMessage());
                validateRules.add(validateRule);
            }
            classNbField.setValidateRules(validateRules);
        }
    }

    private boolean parseNbField(ParseContext context, Field field, ClassNbField classNbField, NbField nbField) {
        classNbField.setInsertDefault(nbField.insertDefault());
        classNbField.setUpdateNull(nbField.updateNull());
        classNbField.setDescription(nbField.description());
        String fieldAlias = nbField.alias();
        // A function field without an alias takes the property name; any alias is
        // underline-converted, e.g. totalCount becomes "total_count".
        if (StrUtil.isBlank(fieldAlias) && nbField.type() == NbQueryType.FUNC) {
            fieldAlias = field.getName();
        }
        if (StrUtil.isNotBlank(fieldAlias)) {
            classNbField.setAlias(StrUtil.toUnderlineCase(fieldAlias));
        }
        if (!Objects.equals(nbField.table(), UnknownClass.class)) {
            // The linked class is parsed with the same context before the assertion, and a field
            // linked to another table may not be marked non-existent.
            classNbField.setTable(parseTableInfo(context, nbField.table()));
            Assert.isTrue(nbField.exist(), "字段:{}不能被忽略", field.getName());
        }
        // Insert, update and description settings are already copied even though the field is
        // about to be dropped.
        if (!nbField.exist()) {
            return true;
        }
        if (StrUtil.isNotBlank(nbField.value())) {
            classNbField.setName(nbField.value());
        }
        return false;
    }

    private void parseTableId(ClassNbTable tableInfo, ClassNbField classNbField, TableId tableId) {
        IdType idType = tableId.type();
        if (StrUtil.isNotBlank(tableId.value())) {
            classNbField.setName(tableId.value());
        }
        // DEFAULT defers to the configured id type, so e.g. a configured ASSIGN_ID gives this key
        // the snowflake fill strategy.
        if (idType == IdType.DEFAULT) {
            idType = config.getIdType();
        }
        PrimaryKey primaryKey = new PrimaryKey(classNbField.getName(), idType, tableId.queryType());
        tableInfo.setPk(primaryKey);
        classNbField.setFieldType(NbFieldType.PK);
        if (idType == IdType.ASSIGN_ID) {
            classNbField.setFillStrategy(strategyRegistry.getIdSnowflakeStrategy());
        } else if (idType == IdType.UUID) {
            // UUID ids abort the whole table parse with this exception.
            throw new IllegalArgumentException("未实现uuid算法生成");
        }
    }

    private void setFk(ParseContext context, Field field, ClassNbField classNbField) {
        TableFk tableFk = field.getAnnotation(TableFk.class);
        if (tableFk != null) {
            // Parses the referenced class with the same context, so a table referenced more than
            // once within one parse can be reused from the context.
            ClassNbTable classNbTable = parseTableInfo(context, tableFk.value());
            classNbField.setJoinTable(classNbTable);
            classNbField.setFieldType(NbFieldType.FK);
        }
    }

    private void setFillStrategy(ClassNbField classNbField) {
        // Every configured entry is checked against the column name, so when several entries name
        // the same column the last one wins.
        if (CollUtil.isNotEmpty(config.getFillStrategies())) {
            for (FillStrategyProperties configStrategy : config.getFillStrategies()) {
                if (classNbField.getName().equals(configStrategy.getFieldName())) {
                    // An entry matching this column must name an applier, otherwise parsing fails
                    // here.
                    Assert.notEmpty(configStrategy.getApplier(), "填充器名称不能为空");
                    IFieldApplier fieldApplier = strategyRegistry.getFieldApplier(configStrategy.getApplier());
                    FillStrategy fillStrategy = new FillStrategy(configStrategy.isSaveFill(), configStrategy.isUpdateFill(),
                            configStrategy.getFillType(), fieldApplier);
                    classNbField.setFillStrategy(fillStrategy);
                }
            }
        }
    }

}
