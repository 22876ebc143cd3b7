/*
 * Before a save or update, writes generated values into each data row, but only for fields whose
 * fill strategy is enabled for that operation.
 */
package cn.zalmebex.nbquerier.core.components.interceptor;

import cn.zalmebex.nbquerier.core.components.interceptor.components.fill.FillStrategy;
import cn.zalmebex.nbquerier.core.metedata.NbQueryInfo;
import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.hutool.core.util.StrUtil;

import java.util.List;
import java.util.Map;

/**
 * 按字段的填充策略填充保存/更新数据：FILL 总是覆盖，COVER 仅在原值为空时填充
 */
public class FieldFillInterceptor implements INbInterceptor {

    @Override
    public void doBeforeSave(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList) {
        fill(nbQueryInfo, dataList, true);
    }

    @Override
    public void doBeforeUpdate(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList) {
        fill(nbQueryInfo, dataList, false);
    }

    private void fill(NbQueryInfo nbQueryInfo, List<Map<String, Object>> dataList, boolean save) {
        for (INbField field : nbQueryInfo.getFields()) {
            // Only class-backed fields carry a fill strategy. Every other field kind ends up with
            // null here and is skipped.
            FillStrategy strategy = field instanceof ClassNbField ? ((ClassNbField) field).getFillStrategy() : null;
            // save selects the save-fill flag, otherwise the update-fill flag is used. If the
            // selected flag is false, the field is skipped for this call.
            if (strategy == null || !(save ? strategy.isSaveFill() : strategy.isUpdateFill())) {
                continue;
            }
            for (Map<String, Object> row : dataList) {
                // isBlankIfStr treats null and blank strings as empty. Under COVER, a value of " "
                // is replaced, while "a" or 0 is kept.
                if (strategy.getFillType() == FillStrategy.FillType.FILL || StrUtil.isBlankIfStr(row.get(field.getName()))) {
                    // The applier is asked once per filled row, so each row can receive a value of
                    // its own.
                    row.put(field.getName(), strategy.getApplier().getValue());
                }
            }
        }
    }
}
