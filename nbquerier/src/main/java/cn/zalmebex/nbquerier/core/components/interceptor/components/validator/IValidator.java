/*
 * A named validator called per field for updates and saves; each call gets the current row, the
 * query info, the field and the whole data list.
 */
package cn.zalmebex.nbquerier.core.components.interceptor.components.validator;

import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;

import java.util.List;
import java.util.Map;

public interface IValidator {
    void doUpdateValidate(Map<String, Object> row, NbQueryInfo queryInfo, INbField field, List<Map<String, Object>> dataList);
    void doSaveValidate(Map<String, Object> row, NbQueryInfo queryInfo, INbField field, List<Map<String, Object>> dataList);

    String getName();
}
