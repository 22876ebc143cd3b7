/*
 * Rejects a non-null field value that appears twice in the current batch or already exists in the
 * table. Update runs exactly the same checks as save.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.validator;

import cn.zalmebex.nbquerier.cons.ValidatorCons;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.core.registry.ValidatorRegistry;
import cn.zalmebex.nbquerier.enums.QueryRuleEnum;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.Map;

/**
 * 唯一校验：值不能与本批其他行重复，也不能与表中其他行（主键不同）重复
 */
public class UniqueValidator implements IValidator, IConditionValidate {

    @Override
    public void doUpdateValidate(Map<String, Object> row, NbQueryInfo queryInfo, INbField field, List<Map<String, Object>> dataList) {
        doSaveValidate(row, queryInfo, field, dataList);
    }

    @Override
    public void doSaveValidate(Map<String, Object> row, NbQueryInfo queryInfo, INbField field, List<Map<String, Object>> dataList) {
        Object value = row.get(field.getName());
        // Null values are never checked for uniqueness.
        if (value == null) {
            return;
        }
        // The row itself is part of dataList, so one match is expected. For example, batch values
        // [a, a, b] give a count of 2 for a and fail.
        boolean repeated = dataList.stream().filter(i -> ObjectUtil.equal(value, i.get(field.getName()))).count() > 1;
        // The database is queried only when the batch itself has no duplicate.
        if (!repeated) {
            NbQuerier<?> querier = NbQuerier.table(queryInfo.getTable());
            addConditionSave(querier, field, row);
            // exist() runs a query against queryInfo's table using the conditions added by
            // addConditionSave.
            repeated = querier.exist();
        }
        if (repeated) {
            throw new NbSQLMessageException(ValidatorRegistry.getRuleMsg(field, getName(), StrUtil.format("字段:{}的值:{}已存在", field.getName(), value)));
        }
    }

    /**
     * 值相同且主键不同（行中有主键时）的数据
     */
    @Override
    public void addConditionSave(NbQuerier<?> querier, INbField field, Map<String, Object> dataMap) {
        querier.where(field.getName(), dataMap.get(field.getName()));
        // The key is read only when the table has a primary key. A row without a key value gets no
        // exclusion, so any stored row with the same value counts as a duplicate.
        Object pk = querier.getQueryInfo().getPk() == null ? null : dataMap.get(querier.getPkName());
        if (pk != null) {
            // Excluding the row's own key lets an update keep its current value without matching
            // itself.
            querier.where(querier.getPkName(), QueryRuleEnum.NE, pk);
        }
    }

    @Override
    public String getName() {
        return ValidatorCons.VALIDATOR_NAME_UNIQUE;
    }
}
