/*
 * Describes a JSON column type for the query builder: it reports the JSON data category and the
 * jsonb column type, and passes values through convert unchanged. The class-based constructor
 * builds property metadata by reflecting over a value-object class. It derives each property's
 * query type from the field's type and reads order, title and Excel settings from annotations.
 * LIKE filtering casts the column to text and wraps the value in % wildcards. The type is not
 * orderable.
 */
package cn.zalmebex.nbquerier.core.type;

import cn.zalmebex.nbquerier.annotation.NbExcel;
import cn.zalmebex.nbquerier.annotation.NbJsonProp;
import cn.zalmebex.nbquerier.core.components.type.INbQueryType;
import cn.zalmebex.nbquerier.core.components.type.NbQueryType;
import cn.zalmebex.nbquerier.core.conditions.segments.MergeSegments;
import cn.zalmebex.nbquerier.core.metedata.JsonPropMeteData;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.enums.DbDataType;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.zalmebex.nbquerier.exceptions.TypeConvertException;
import cn.hutool.core.bean.BeanDesc;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.PropDesc;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.util.BooleanUtil;
import cn.hutool.core.util.StrUtil;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.lang.Nullable;

@Data
@NoArgsConstructor
public class JsonNbType implements INbQueryType {

    /**
     * json字段是否为Array
     */
    @Nullable
    protected Boolean jsonArray;

    /**
     * 所有字段
     */
    protected List<JsonPropMeteData> props;

    /**
     * Only these three rules are offered for JSON columns; the list is shared and mutable across
     * all instances.
     */
    public final static List<QueryRuleEnum> rules = ListUtil.toList(QueryRuleEnum.EMPTY, QueryRuleEnum.LIKE, QueryRuleEnum.NOT_EMPTY);

    protected Class<? extends JsonPropVO> voClass;

    /**
     * This constructor leaves voClass null and props empty, to be filled later.
     */
    public JsonNbType(Boolean jsonArray) {
        this.jsonArray = jsonArray;
        props = new ArrayList<>();
    }

    public JsonNbType(boolean isArray, Class<? extends JsonPropVO> clazz) {
        this.jsonArray = isArray;
        this.voClass = clazz;
        BeanDesc beanDesc = BeanUtil.getBeanDesc(clazz);
        this.props = new ArrayList<>();
        for (PropDesc prop : beanDesc.getProps()) {
            JsonPropMeteData data = new JsonPropMeteData();
            data.setName(prop.getFieldName());
            Field field = prop.getField();
            // Both raw and generic field types are passed so that collection or parameterized
            // fields can map to their element-aware query type.
            INbQueryType queryType = NbQueryType.convertFromClass(field.getType(), field.getGenericType());
            data.setQueryType(queryType);
            NbJsonProp nbJsonProp = prop.getField().getAnnotation(NbJsonProp.class);
            // Index and title are set only for annotated fields; other fields keep the metadata
            // defaults.
            if (nbJsonProp != null) {
                data.setIndex(nbJsonProp.index());
                data.setTitle(nbJsonProp.title());
            }
            NbExcel nbExcel = prop.getField().getAnnotation(NbExcel.class);
            if (nbExcel != null) {
                data.setExcelIgnore(nbExcel.ignore());
            }
            props.add(data);
        }
        // Sorting by index gives later consumers the properties in declared index order rather
        // than reflection order.
        CollUtil.sort(this.props, Comparator.comparingInt(JsonPropMeteData::getIndex));
    }

    @Override
    public DbDataType getDbDataType() {
        return DbDataType.JSON;
    }

    @Override
    public Object convert(Object value) throws TypeConvertException {
        return value;
    }

    @Override
    public String getDbTypeSql() {
        // Uses PostgreSQL's jsonb as the column type in generated DDL.
        return "jsonb";
    }

    @Override
    public String getTitle() {
        return "json";
    }

    @Override
    public void whereLike(NbQuerier<?> querier, MergeSegments expression, String name, Object value) {
        this.toStrWhereLike(querier, expression, name, value);
    }

    @Override
    public List<QueryRuleEnum> getQueryRules() {
        return rules;
    }

    @Override
    public boolean orderAble() {
        return false;
    }

    /**
     * Only with assertions enabled does a non-String fail at the assert; otherwise the cast below
     * throws ClassCastException.
     */
    protected final void toStrWhereLike(NbQuerier<?> querier, MergeSegments expression, String name, Object value) {
        assert value instanceof String : "模糊查询必须传入字符串";

        String valueStr = (String) value;
        // At most one leading and one trailing % are stripped before rewrapping. For example,
        // "%abc" becomes "%abc%", while "%%abc" becomes "%%abc%".
        valueStr = StrUtil.removePrefix(valueStr, "%");
        valueStr = StrUtil.removeSuffix(valueStr, "%");

        value = StrUtil.concat(true, "%", valueStr, "%");

        // The value is bound as a TEXT parameter through the querier, and only its placeholder key
        // is embedded in the SQL.
        String paramKey = querier.formatVariable(NbQueryType.TEXT, value, false);
        // The ::text cast lets LIKE match against the JSON's textual form, producing name::text
        // LIKE with the placeholder.
        expression.add(() -> name + "::text", QueryRuleEnum.LIKE, () -> paramKey);
    }

    public boolean isJsonArray() {
        // A null jsonArray, as after the no-arg constructor, counts as not an array.
        return BooleanUtil.isTrue(this.jsonArray);
    }
}
