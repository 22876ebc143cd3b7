/*
 * A callback that receives a querier, a field and one row being saved, and adds save conditions to
 * that querier.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.validator;

import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;

import java.util.Map;

public interface IConditionValidate {
    void addConditionSave(NbQuerier<?> querier, INbField field,Map<String, Object> dataMap);
}
