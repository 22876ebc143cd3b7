/*
 * Before a save or update, runs the validators named by each class field's rules over every row of
 * the batch. It does nothing when validation is turned off for the query. Checks run field by
 * field, then rule by rule, then row by row.
 */
package cn.zalmebex.nbquerier.core.components.interceptor;

import cn.zalmebex.nbquerier.core.components.interceptor.components.validator.IValidator;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.ValidateRule;
import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.registry.ValidatorRegistry;
import cn.hutool.core.collection.CollUtil;

import java.util.List;
import java.util.Map;

/**
 * 查询信息开启校验时，按字段的校验规则校验保存/更新数据
 */
public class ValidateInterceptor implements INbInterceptor {

    /**
     * Resolves each rule's name to the validator instance that performs it.
     */
    private final ValidatorRegistry validatorRegistry;

    public ValidateInterceptor(ValidatorRegistry validatorRegistry) {
        this.validatorRegistry = validatorRegistry;
    }

    @Override
    public void doBeforeSave(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList) {
        validate(nbQueryInfo, dataList, true);
    }

    @Override
    public void doBeforeUpdate(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList) {
        validate(nbQueryInfo, dataList, false);
    }

    private void validate(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList, boolean save) {
        if (!nbQueryInfo.isValidate()) {
            return;
        }
        for (INbField field : nbQueryInfo.getFields()) {
            // Only class-backed fields carry validation rules. A field whose list is null or empty
            // is skipped.
            List<ValidateRule> rules = field instanceof ClassNbField ? ((ClassNbField) field).getValidateRules() : null;
            if (CollUtil.isEmpty(rules)) {
                continue;
            }
            for (ValidateRule rule : rules) {
                // Looked up once per rule and reused for every row.
                IValidator validator = validatorRegistry.getValidator(rule.getName());
                for (Map<String, Object> row : dataList) {
                    if (save) {
                        // The whole batch is passed along with the row so a validator can compare
                        // rows with each other, as the uniqueness check does.
                        validator.doSaveValidate(row, nbQueryInfo, field, dataList);
                    } else {
                        validator.doUpdateValidate(row, nbQueryInfo, field, dataList);
                    }
                }
            }
        }
    }
}
