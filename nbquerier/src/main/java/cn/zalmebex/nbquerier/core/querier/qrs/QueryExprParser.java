/*
 * Turns a qrs JSON object into condition calls on an NbQuerier. Keys that start with "$" are root
 * operators: "$or" and "$and" open a nested condition group, and "$field" sets the field list. Any
 * other key is converted to underscore case and becomes a condition. A plain value gives equality,
 * and an object carries operator keys that go to parseOperation. "$json" on a JSON column either
 * adds property conditions or, for JSON arrays, adds a count subquery over the array elements.
 * Nested groups and rewritten keys all recurse through parseJsonObjectToCondition.
 */
package cn.zalmebex.nbquerier.core.querier.qrs;

import cn.zalmebex.nbquerier.core.metedata.InputNbField;
import cn.zalmebex.nbquerier.core.metedata.InputNbTable;
import cn.zalmebex.nbquerier.core.metedata.JsonPropMeteData;
import cn.zalmebex.nbquerier.core.metedata.QueryField;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.core.type.JsonNbType;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONNull;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询表达式解析
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public enum QueryExprParser {

    // Single shared instance; only the string entry point needs it, since the other methods are
    // static.
    INSTANCE;

    /**
     * log
     */
    private static final Logger log = LoggerFactory.getLogger(QueryExprParser.class);

    enum RootOperator {
        /**
         * or
         */
        OPERATOR_OR("$or"),
        /**
         * and
         */
        OPERATOR_AND("$and"),
        /**
         * field
         */
        OPERATOR_FIELD("$field");

        private String key;

        RootOperator(String key) {
            this.key = key;
        }

        /**
         * Matches the exact key. An unknown key throws, so any root key starting with "$" other
         * than "$or", "$and" or "$field" rejects the whole query.
         */
        public static RootOperator convertFromKey(String key) {
            for (RootOperator value : values()) {
                if (value.key.equals(key)) {
                    return value;
                }

            }
            throw new NbSQLMessageException("未知操作符类型:{}", key);
        }

        public String getKey() {
            return key;
        }
    }

    private static final String OPERATOR = "$";
    private static final String OPERATOR_OR = "$or";
    private static final String OPERATOR_AND = "$and";
    private static final String OPERATOR_FIELD = "$field";

    // "$type" and "$value" together form an explicit operator object, e.g.
    // {"age":{"$type":"$gt","$value":3}}; a "$json" key starts a JSON property query.
    private static final String OPERATOR_TYPE = "$type";
    private static final String OPERATOR_VALUE = "$value";
    private static final String OPERATOR_JSON = "$json";

    /**
     * 字符串 qrs查询
     *
     * @param query     构建器
     * @param queryExpr qrs表达式
     */
    public void parseJsonObjectToCondition(NbQuerier<?> query, String queryExpr) {
        // A null or empty string does nothing. Blank text that is not empty still reaches the JSON
        // parser, and an empty object adds no condition.
        if (StrUtil.isNotEmpty(queryExpr)) {
            JSONObject jsonObject = JSONUtil.parseObj(queryExpr);
            if (jsonObject.size() > 0) {
                parseJsonObjectToCondition(query, jsonObject);
            }
        }
    }

    /**
     * 基于JSONObject 构建查询生成器
     *
     * @param query      构建器
     * @param jsonObject jsonObject
     */
    public static void parseJsonObjectToCondition(NbQuerier<?> query, JSONObject jsonObject) {
        // Entries are applied in the JSONObject's iteration order, and each adds its condition to
        // the same query.
        jsonObject.forEach((key, value) -> {
            if (key.startsWith(OPERATOR)) {
                RootOperator rootOperator = RootOperator.convertFromKey(key);
                switch (rootOperator) {
                    case OPERATOR_OR:
                        if (value instanceof JSONArray) {
                            JSONArray vArray = (JSONArray) value;
                            // Each array element is parsed after or() is called on the group
                            // querier, so the elements are alternatives inside one bracketed
                            // group.
                            query.where(i -> {
                                for (Object jsonObj : vArray) {
                                    JSONObject valObj = (JSONObject) jsonObj;
                                    parseJsonObjectToCondition(i.or(), valObj);
                                }
                            });
                        } else {
                            // The object form splits each entry into its own single-entry object,
                            // so {"$or":{"a":1,"b":2}} is parsed like the array [{"a":1},{"b":2}].
                            query.where(i -> {
                                JSONObject objectOr = (JSONObject) value;
                                objectOr.forEach((k, v) -> {
                                    JSONObject val = new JSONObject();
                                    val.set(k, v);
                                    parseJsonObjectToCondition(i.or(), val);
                                });
                            });
                        }
                        break;
                    case OPERATOR_AND:
                        if (value instanceof JSONArray) {
                            JSONArray vArray = (JSONArray) value;
                            // Elements are parsed straight into the group with no or() call, so
                            // they join as ordinary consecutive conditions.
                            query.where(i -> {
                                for (Object jsonObj : vArray) {
                                    parseJsonObjectToCondition(i, (JSONObject) jsonObj);
                                }
                            });
                        } else {
                            query.where(i -> {
                                parseJsonObjectToCondition(i, (JSONObject) value);
                            });
                        }
                        break;
                    case OPERATOR_FIELD:
                        // The value's string form is handed unchanged to query.field.
                        query.field(value.toString());
                        break;
                    default:
                        // Reached only if a RootOperator constant has no case above.
                        throw new NbSQLMessageException("不支持指令操作符:{}", rootOperator);
                }
            } else {
                // Converts to underscore case before the "$" check, so "userName" becomes
                // "user_name" and "userName$gt" becomes "user_name$gt".
                String dbKey = StrUtil.toUnderlineCase(key);
                // Expands the "field$op" shorthand. "age$gt":5 splits into ["age","gt"] and is
                // rewritten as {"age":{"$type":"$gt","$value":5}}. That key has no "$", so the
                // recursion takes the object branch. Split parts after the second are not used.
                if (dbKey.contains(OPERATOR)) {
                    List<String> parts = StrUtil.split(dbKey, OPERATOR);
                    JSONObject obj = new JSONObject();
                    JSONObject objValue = new JSONObject();
                    objValue.set(OPERATOR_TYPE, OPERATOR + parts.get(1));
                    objValue.set(OPERATOR_VALUE, value);
                    obj.set(parts.get(0), objValue);
                    parseJsonObjectToCondition(query, obj);
                    return;
                }
                // A JSON null drops the condition for this key instead of producing an IS NULL
                // test.
                if (value instanceof JSONNull) {
                    return;
                }
                if (value instanceof JSONObject) {
                    JSONObject conditionValue = (JSONObject) value;
                    // When "$type" is present, a blank type drops the condition; otherwise
                    // "$value" is the operand, and it may be absent.
                    if (conditionValue.containsKey(OPERATOR_TYPE)) {
                        String opType = conditionValue.getStr(OPERATOR_TYPE);
                        if (StrUtil.isNotBlank(opType)) {
                            parseOperation(query, dbKey, conditionValue.getStr(OPERATOR_TYPE), conditionValue.get(OPERATOR_VALUE));
                        }
                    } else {
                        // Without "$type", each "$"-prefixed key whose value is non-null adds an
                        // operation on the same field, so {"$gte":1,"$lte":9} gives two
                        // conditions. Keys without "$" are skipped.
                        conditionValue.forEach((k2, v2) -> {
                            if (k2.startsWith(OPERATOR) && v2 != null) {
                                parseOperation(query, dbKey, k2, v2);
                            }
                        });
                    }
                } else if (value instanceof JsonQueryValue) {
                    // These values come from parseJsonObject. The value itself is passed as the
                    // query item, and its type string, such as "=" or "gt", is parsed into the
                    // rule.
                    JsonQueryValue jsonQueryValue = (JsonQueryValue) value;
                    QueryRuleEnum rule = QueryRuleEnum.parse(jsonQueryValue.getType());
                    query.where(jsonQueryValue, rule, jsonQueryValue.getQueryValue(), false);
                } else {
                    // Every other value, including numbers, strings and arrays, becomes an
                    // equality condition on the converted key.
                    query.where(dbKey, QueryRuleEnum.EQ, value);
                }
            }
        });
    }

    private static void parseJsonExpr(NbQuerier<?> query, String field, Object value) {

        // The field must exist and have JsonNbType. Columns flagged as JSON arrays take the
        // subquery path; all others take the property-condition path.
        Assert.isTrue(value instanceof JSONArray || value instanceof JSONObject, "value 必须为数组或对象");
        QueryField queryField = query.findField(field);
        Assert.notNull(queryField, "字段:{}不存在", field);
        Assert.isTrue(queryField.getType() instanceof JsonNbType, "json查询操作只支持json字段");
        JsonNbType jsonType = (JsonNbType) queryField.getType();
        List<JsonPropMeteData> props = jsonType.getProps();
        if (jsonType.isJsonArray()) {
            parseJsonArray(query, field, value, jsonType, props);
        } else {
            parseJsonObject(query, field, value, jsonType, props);
        }

    }

    private static void parseJsonObject(NbQuerier<?> query, String field, Object value, JsonNbType jsonNbType, List<JsonPropMeteData> props) {
        // Each key is "prop" or "prop$op", e.g. "score$gt":5 gives prop "score" with type "gt",
        // and a bare key gets type "=". The property must be declared in props.
        Assert.isTrue(value instanceof JSONObject, "暂时只支持object");
        JSONObject jsonValue = (JSONObject) value;
        JSONObject newQrs = new JSONObject();
        jsonValue.forEach((k, v) -> {
            String propName;
            String type;
            if (StrUtil.contains(k, OPERATOR)) {
                List<String> split = StrUtil.split(k, OPERATOR);
                propName = split.get(0);
                type = split.get(1);
            } else {
                type = "=";
                propName = k;
            }
            JsonPropMeteData one = CollUtil.findOne(props, prop -> prop.getName().equals(propName));
            Assert.notNull(one, "未找到json属性:{}",propName);
            JsonQueryValue jsonQueryValue = new JsonQueryValue();
            jsonQueryValue.setType(type);
            jsonQueryValue.setValue(v);
            jsonQueryValue.setFieldName(field);
            jsonQueryValue.setPropName(propName);
            jsonQueryValue.setQueryType(one.getQueryType());
            // The key is "field.prop", which has no "$", so the recursive call sends the
            // JsonQueryValue to its own branch instead of the shorthand rewrite.
            newQrs.set(field + "." + propName, jsonQueryValue);
        });
        parseJsonObjectToCondition(query, newQrs);
    }

    private static void parseJsonArray(NbQuerier<?> query, String field, Object value, JsonNbType jsonType, List<JsonPropMeteData> props) {
        // Builds a pseudo-table from PostgreSQL jsonb_array_elements over the column, with one
        // column per declared property. Those columns are matched by the qrs, and the outer query
        // requires at least one matching element.
        Assert.notEmpty(props, "json属性未定义查询失败");
        // 构建json数组as json_arr 子查询, 列名为属性名的下划线形式(与qrs键转换后一致)
        InputNbTable inputNbTable = new InputNbTable(StrUtil.format("jsonb_array_elements({})", field), CollUtil.map(props,
                prop -> new InputNbField().setName(StrUtil.toUnderlineCase(prop.getName())).setQueryType(prop.getQueryType()), true));
        JSONObject qrs;
        // An array value is wrapped as "$and", so every listed object applies to the same element
        // subquery; an object value is used as is.
        if (value instanceof JSONArray) {
            qrs = new JSONObject().set(OPERATOR_AND, value);
        } else {
            qrs = (JSONObject) value;
        }
        // This alias must be the one given to buildJsonFields, because the generated column
        // expressions refer to it.
        String alias = "json_item";
        // json数组伪表不走schema路由
        NbQuerier<?> sub = NbQuerier.from(
                NbQuerier.table(inputNbTable, alias).tableSchema(null)
                        .field("")
                        .additionFields(buildJsonFields(alias, props)), "json_arr")
                .whereQrs(qrs);
        // 子查询存在匹配元素
        query.where(StrUtil.format("({})>0", query.connectParam(sub, sub.buildFuncSql("count(*)"))));
    }

    /**
     * 构建json属性查询字段
     *
     * @param columnName 列名
     * @param props      json属性
     * @return 字段列表
     */
    public static List<String> buildJsonFields(String columnName, List<JsonPropMeteData> props) {
        // Each property becomes a text extraction cast to its query type and aliased in underscore
        // case. For alias "json_item", prop "userId" and a db type SQL of int, this gives
        // "(json_item->>'userId')::int user_id".
        List<String> fields = new ArrayList<>();
        for (JsonPropMeteData prop : props) {
            // 按保存时的属性名取值, 列名为下划线形式
            fields.add(StrUtil.format("({}->>'{}')::{} {}",
                    columnName, prop.getName(), prop.getQueryType().getDbTypeSql(), StrUtil.toUnderlineCase(prop.getName())));
        }
        return fields;
    }

    private static void parseOperation(NbQuerier<?> query, String fieldName, String operator, Object value) {
        // "$json" bypasses rule parsing and goes to the JSON property handling.
        if (OPERATOR_JSON.equals(operator)) {
            parseJsonExpr(query, fieldName, value);
            return;
        }
        // Strips the "$" before parsing the rule, so "$gt" is looked up as "gt".
        QueryRuleEnum rule = QueryRuleEnum.parse(StrUtil.removePrefix(operator, OPERATOR));
        if (rule == QueryRuleEnum.IN || rule == QueryRuleEnum.NOT_IN) {
            // IN and NOT_IN need a Collection value. An empty collection skips the condition
            // entirely instead of producing an empty IN list.
            Assert.isInstanceOf(Collection.class, value, "操作符:{},值必须为数组", rule);
            if (CollUtil.isEmpty(Convert.toList(value))) {
                return;
            }
        }
        query.where(fieldName, rule, value);
    }
}
