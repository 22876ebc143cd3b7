/*
 * Rejects empty values for a field by throwing an NbSQLMessageException. Its message comes from
 * ValidatorRegistry.getRuleMsg, with a default text naming the field.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.validator;

import cn.zalmebex.nbquerier.cons.ValidatorCons;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.registry.ValidatorRegistry;
import cn.zalmebex.nbquerier.exceptions.NbSQLMessageException;
import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.Map;

/**
 * 非空校验：保存时值不能为空；更新时仅校验要更新的字段
 */
public class NotNullValidator implements IValidator {

    @Override
    public void doUpdateValidate(Map<String, Object> row, NbQueryInfo queryInfo, INbField field, List<Map<String, Object>> dataList) {
        // A missing key means the field is not being updated, so it is skipped. A key that is
        // present with null or blank still fails.
        if (row.containsKey(field.getName())) {
            doSaveValidate(row, queryInfo, field, dataList);
        }
    }

    @Override
    public void doSaveValidate(Map<String, Object> row, NbQueryInfo queryInfo, INbField field, List<Map<String, Object>> dataList) {
        // isBlankIfStr counts null and whitespace-only strings as empty. Non-string values such as
        // 0 or false pass.
        if (StrUtil.isBlankIfStr(row.get(field.getName()))) {
            throw new NbSQLMessageException(ValidatorRegistry.getRuleMsg(field, getName(), StrUtil.format("字段:{}不能为空", field.getName())));
        }
    }

    @Override
    public String getName() {
        return ValidatorCons.VALIDATOR_NAME_NOT_NULL;
    }
}
