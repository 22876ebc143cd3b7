/*
 * Maps Java field classes to built-in query types, where each type pairs a value convertor, a SQL
 * column type string and the query rules it accepts. convertFromClass picks a constant, or a new
 * JsonNbType for maps, beans, JSON values and bean lists, from a field's class and generic type.
 * getArrayType and getArraySubType move between scalar and list forms, and getDbDataType marks the
 * list forms as ARRAY. whereIn and whereLike register the value with the querier through
 * formatVariable, then add a condition to a MergeSegments whose right-hand side is the returned
 * parameter key.
 */
package cn.zalmebex.nbquerier.core.components.type;

import cn.zalmebex.nbquerier.core.components.convertor.BoolTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.DateTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.DecimalConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.DoubleTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.EnumTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.FloatTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.ITypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.IntListTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.IntTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.LongListTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.LongTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.MapEnumConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.NoTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.TextListTypeConvertor;
import cn.zalmebex.nbquerier.core.components.convertor.TextTypeConvertor;
import cn.zalmebex.nbquerier.core.conditions.ISqlSegment;
import cn.zalmebex.nbquerier.core.conditions.segments.MergeSegments;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.core.type.JsonNbType;
import cn.zalmebex.nbquerier.enums.DbDataType;
import cn.zalmebex.nbquerier.enums.INbEnum;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.zalmebex.nbquerier.exceptions.NbSQLException;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 系统类型枚举
 */
public enum NbQueryType implements INbQueryType {
    /**
     * Constructor arguments are title, convertor, SQL type and rules, in that order. Only DATE and
     * DECIMAL carry a title. AUTO_INCR_DOUBLE, FLOAT, UNKNOWN and FUNC have no SQL type, and
     * UNKNOWN and FUNC also have no rule list.
     */
    TEXT(null, TextTypeConvertor.INSTANCE, "text", STRING_RULE),
    TEXT_LIST(null, TextListTypeConvertor.INSTANCE, "text[]", LIST_RULE),
    LONG(null, LongTypeConvertor.INSTANCE, "bigint", NUM_RULE),
    LONG_LIST(null, LongListTypeConvertor.INSTANCE, "bigint[]", LIST_RULE),
    INT(null, IntTypeConvertor.INSTANCE, "integer", NUM_RULE),
    INT_LIST(null, IntListTypeConvertor.INSTANCE, "integer[]", LIST_RULE),
    DATE("日期", DateTypeConvertor.INSTANCE, "timestamp", NUM_RULE),
    DOUBLE(null, DoubleTypeConvertor.INSTANCE, "double precision", NUM_RULE),
    BOOL(null, BoolTypeConvertor.INSTANCE, "bool", BOOL_RULE),
    ENUM(null, EnumTypeConvertor.INSTANCE, "text", STRING_RULE),
    ENUM_LIST(null, TextListTypeConvertor.INSTANCE, "text[]", LIST_RULE),
    MAP_ENUM(null, MapEnumConvertor.INSTANCE, "text", STRING_RULE),
    MAP_ENUM_LIST(null, NoTypeConvertor.INSTANCE, "text[]", LIST_RULE),
    AUTO_INCR_DOUBLE(null, DoubleTypeConvertor.INSTANCE, null, NUM_RULE),
    DECIMAL("数字", DecimalConvertor.INSTANCE, "decimal(10,5)", NUM_RULE),
    FLOAT(null, FloatTypeConvertor.INSTANCE, null, NUM_RULE),
    UNKNOWN(null, FloatTypeConvertor.INSTANCE, null, null),
    // 带函数类型
    FUNC(null, FloatTypeConvertor.INSTANCE, null, null);
    private static final Logger log = LoggerFactory.getLogger(NbQueryType.class);

    /**
     * Set once per constant; the deprecated convert(Object) delegates to it, and getConvert
     * exposes it.
     */
    private final ITypeConvertor convert;
    private final String dbTypeSql;
    private final List<QueryRuleEnum> queryRules;
    private final String title;

    NbQueryType(String title,
                ITypeConvertor convert,
                String dbTypeSql,
                List<QueryRuleEnum> queryRules) {
        this.convert = convert;
        this.dbTypeSql = dbTypeSql;
        this.queryRules = queryRules;
        this.title = title;
    }

    /**
     * Branches are tested in order and the first match wins. Wrappers are compared with equals, so
     * primitive classes such as long.class fall through them. A class implementing INbEnum reaches
     * MAP_ENUM only if BeanUtil.isBean has rejected it first, and plain enums become TEXT rather
     * than ENUM.
     */
    public static INbQueryType convertFromClass(Class<?> fieldClazz, Type fieldType) {
        if (String.class.equals(fieldClazz)) {
            return TEXT;
        } else if (Long.class.equals(fieldClazz)) {
            return LONG;
        } else if (Integer.class.equals(fieldClazz)) {
            return INT;
        } else if (Double.class.equals(fieldClazz)) {
            return DOUBLE;
        } else if (Boolean.class.equals(fieldClazz)) {
            return BOOL;
        } else if (LocalDateTime.class.equals(fieldClazz)) {
            return DATE;
        } else if (Collection.class.isAssignableFrom(fieldClazz)) {
            // The element type can only be read from a parameterized type; a raw collection is
            // accepted only when it is a JSONArray. Examples: List<String> gives TEXT_LIST,
            // List<Long> gives LONG_LIST, and a list of some enum also gives TEXT_LIST.
            if (fieldType instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) fieldType;
                final Type[] types = pt.getActualTypeArguments();
                if (types == null) {
                    return new JsonNbType();
                }
                // Exactly one type argument is required; the argument is then cast to Class.
                Assert.isTrue(types.length == 1, () -> new NbSQLMessageException("list类型字段泛型只支持一个"));
                final Class<?> clazz = (Class<?>) types[0];
                if (String.class.isAssignableFrom(clazz)) {
                    return TEXT_LIST;
                } else if (Long.class.equals(clazz)) {
                    return LONG_LIST;
                } else if (Integer.class.equals(clazz)) {
                    return INT_LIST;
                } else if (clazz.isEnum()) {
                    return TEXT_LIST;
                } else if (BeanUtil.isBean(clazz)) {
                    return new JsonNbType(true);
                } else {
                    throw new NbSQLMessageException("list不支持类型:{}", clazz.getSimpleName());
                }
            } else {
                if (JSONArray.class.isAssignableFrom(fieldClazz)) {
                    return new JsonNbType(true);
                }
                throw new NbSQLException("集合类型解析失败");
            }
        } else if (Map.class.isAssignableFrom(fieldClazz)) {
            // Maps and beans become JsonNbType(false), bean lists and JSONArray become
            // JsonNbType(true), and other JSON values become JsonNbType(null).
            return new JsonNbType(false);
        } else if (BeanUtil.isBean(fieldClazz)) {
            return new JsonNbType(false);
        } else if (INbEnum.class.isAssignableFrom(fieldClazz)) {
            return MAP_ENUM;
        } else if (fieldClazz.isEnum()) {
            return TEXT;
        } else if (JSON.class.isAssignableFrom(fieldClazz)) {
            return new JsonNbType(null);
        } else {
            throw new NbSQLException("class类型:{},暂不支持", fieldClazz.getName());
        }
    }

    /**
     * Gives the list form used for $in parameters. ENUM maps to TEXT_LIST, and types with no list
     * form, such as DATE or DOUBLE, throw, so an IN query on them fails in defaultWhereIn.
     */
    @Override
    public NbQueryType getArrayType() {
        switch (this) {
            case ENUM:
            case TEXT:
                return TEXT_LIST;
            case LONG:
                return LONG_LIST;
            case INT:
                return INT_LIST;
            case MAP_ENUM:
                return MAP_ENUM_LIST;
            default:
                throw new NbSQLMessageException("类型:{},暂不支持数组查询", name());
        }
    }

    /**
     * Inverse of getArrayType, but ENUM_LIST maps back to ENUM while getArrayType(ENUM) gives
     * TEXT_LIST.
     */
    @Override
    public NbQueryType getArraySubType() {
        switch (this) {
            case TEXT_LIST:
                return TEXT;
            case LONG_LIST:
                return LONG;
            case INT_LIST:
                return INT;
            case MAP_ENUM_LIST:
                return MAP_ENUM;
            case ENUM_LIST:
                return ENUM;
            default:
        }
        // The default branch falls out of the switch to this throw.
        throw new NbSQLException("类型:{},暂不支持获取数组子类型", this);
    }


    /**
     * Only the five list constants are ARRAY; every other constant, including UNKNOWN and FUNC, is
     * GENERAL.
     */
    @Override
    public DbDataType getDbDataType() {
        switch (this) {
            case TEXT_LIST:
            case LONG_LIST:
            case INT_LIST:
            case MAP_ENUM_LIST:
            case ENUM_LIST:
                return DbDataType.ARRAY;
            default:
        }
        return DbDataType.GENERAL;
    }

    /**
     * 使用本类型的转换器转换值
     *
     * @param value 源数据
     * @return 转换值
     * @throws TypeConvertException 转换失败
     */
    @Override
    @Deprecated
    public Object convert(Object value) throws TypeConvertException {
        return this.convert.convert(value);
    }

    /**
     * List types use the interface's default whereIn, and scalar types use defaultWhereIn.
     */
    @Override
    public void whereIn(NbQuerier<?> querier, MergeSegments expression, QueryRuleEnum ruleEnum, String name, Object value) {
        if (isArray()) {
            INbQueryType.super.whereIn(querier, expression, ruleEnum, name, value);
        } else {
            defaultWhereIn(querier, expression, ruleEnum, name, value);
        }
    }

    /**
     * Columns whose type is a list form cannot be sorted.
     */
    @Override
    public boolean orderAble() {
        return !isArray();
    }

    /**
     * An ISqlSegment value, such as a nested query, is added as-is. Otherwise the whole collection
     * is registered once under the array type. For example, on LONG the value [1, 2] is passed as
     * LONG_LIST, and the condition gets a single parameter key.
     */
    public void defaultWhereIn(NbQuerier<?> querier, MergeSegments expression, QueryRuleEnum ruleEnum, String name, Object value) {
        if (value instanceof ISqlSegment) {
            expression.add(() -> name, ruleEnum, (ISqlSegment) value);
        } else {
            // A non-collection value fails here, before the emptiness check, so a scalar is never
            // wrapped into a list.
            Assert.isTrue(value instanceof Collection, () -> new NbSQLMessageException("$in查询参数必须为数组"));
            Collection<?> listValue = Convert.toList(value);
            Assert.notEmpty(listValue, () -> new NbSQLMessageException("查询条件数组值不能为空,字段:{}", name));
            // The original value, not listValue, is handed to formatVariable; getArrayType throws
            // here for types without a list form.
            String paramKey = querier.formatVariable(this.getArrayType(), value, false);
            expression.add(() -> name, ruleEnum, () -> paramKey);
        }
    }

    @Override
    public void whereLike(NbQuerier<?> querier, MergeSegments expression, String name, Object value) {
        // Only TEXT passes this check; ENUM and MAP_ENUM also use text SQL but are rejected.
        Assert.isTrue(this == TEXT, "类型:{},不支持模糊查询", this);
        // Java asserts run only with -ea; without it, a non-String value fails on the cast below
        // with ClassCastException.
        assert value instanceof String : "模糊查询必须传入字符串";
        String valueStr = (String) value;
        // 未在首尾指定%时两端加%; 指定了则保持(whereLikeLeft / whereLikeRight)
        if (!StrUtil.startWith(valueStr, "%") && !StrUtil.endWith(valueStr, "%")) {
            value = StrUtil.concat(true, "%", valueStr, "%");
        }
        // The pattern is registered under TEXT itself and compared with LIKE.
        String paramKey = querier.formatVariable(this, value, false);
        expression.add(() -> name, QueryRuleEnum.LIKE, () -> paramKey);
    }

    public ITypeConvertor getConvert() {
        return convert;
    }

    @Override
    public String getDbTypeSql() {
        return dbTypeSql;
    }

    @Override
    public List<QueryRuleEnum> getQueryRules() {
        return queryRules;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
