package cn.zalmebex.nbquerier.core.querier.execute;

import cn.zalmebex.nbquerier.core.metedata.custom.BaseCustomEntity;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.zalmebex.nbquerier.core.querier.NbQuerier;
import cn.zalmebex.nbquerier.core.querier.condition.DoLambdaCondition;
import cn.zalmebex.nbquerier.toolkit.support.SFunction;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface DoUpdate<T> extends DoLambdaCondition<T> {


    /**
     * 修改
     *
     * @param updateData 修改数据 （不允许设置空值时忽略空值）
     */
    default int update(Map<String, Object> updateData) {
        // An empty map returns 0 and runs no update, so any set/where conditions already added are
        // not executed.
        if (CollUtil.isEmpty(updateData)) {
            return 0;
        }
        boolean allowSetNull = getQueryInfo().isAllowSetNull();
        if (getQueryInfo().isClass()) {
            // Property keys become column names here, so the findField lookup below matches
            // columns. This mutates the caller's map.
            mapFieldAlias(updateData, true);
        }
        updateData.forEach((k, v) -> {
            // updateNull 字段与 allowSetNull 一样保留 null
            INbField field = getQueryInfo().findField(StrUtil.toUnderlineCase(k));
            // A null is dropped unless the table allows setting null or the field is marked
            // updateNull. A null for a key with no matching field is also dropped.
            if (v == null && !allowSetNull && (field == null || !field.isUpdateNull())) {
                return;
            }
            set(k, v);
        });
        return update();
    }

    /**
     * 保存值
     *
     * @param t t
     * @return 影响行数
     */
    default <F extends T> int save(F t) {
        return save(beanToMap(t));
    }


    /**
     * 保存多个
     *
     * @param list 列表
     * @return 影响行数
     */
    default int saveBatch(List<T> list) {
        if (CollUtil.isEmpty(list)) {
            return 0;
        }
        List<Map<String, Object>> dataList = new ArrayList<>();
        for (T t : list) {
            dataList.add(beanToMap(t));
        }
        return saveBatchMap(dataList);
    }

    /**
     * 修改
     *
     * @param t t
     * @return 修改行数
     */
    default int updateById(T t) {
        Map<String, Object> map = beanToMap(t);
        return updateById(map);
    }


    /**
     * 修改
     *
     * @param map 数据
     * @return 修改行数
     */
    default int updateById(Map<String, Object> map) {
        String pkName = getPkName();
        Object pkValue = map.get(pkName);
        // Throws when the map has no primary key value.
        Assert.notNull(pkValue, "id:{},值不能为空", pkName);
        where(pkName, pkValue, true);
        if (CollUtil.isEmpty(map)) {
            return 0;
        }
        return update(map);
    }


    /**
     * 保存或修改基于主键 非空数据更新
     *
     * @param t 数据
     */
    default int saveOrUpdate(T t) {
        return saveOrUpdate(t, true);
    }

    /**
     * 保存或修改基于主键
     *
     * @param t          数据
     * @param checkExist 是否检查数据已存在
     * @return 影响行数
     */
    default int saveOrUpdate(T t, boolean checkExist) {
        if (t == null) {
            return 0;
        }
        Map<String, Object> map = beanToMap(t);
        Object pkValue = map.get(getPkName());
        boolean update = pkValue != null;
        if (update && checkExist) {
            // The existence check uses a fresh querier on the same table, so conditions already on
            // this querier do not affect it. With checkExist false, a non-null key always updates,
            // and a missing row gives 0.
            update = NbQuerier.table(getQueryInfo()).wherePk(pkValue).exist();
        }
        if (update) {
            return wherePk(pkValue)
                    .update(map);
        }
        // A null key, or a key with no existing row, inserts instead.
        return save(map);
    }

    /**
     * 修改
     *
     * @return 修改行数
     */
    int update(boolean notNull);

    /**
     * 修改
     *
     * @return 修改行数
     */
    default int update() {
        return update(false);
    }

    /**
     * 删除
     *
     * @return 删除行数
     */
    int delete();

    /**
     * 根据主键删除
     *
     * @param pkValue 主键
     * @return 删除行数
     */
    default int delete(Object pkValue) {
        // The primary key condition is added to any conditions already present.
        wherePk(pkValue);
        return delete();
    }

    /**
     * 保存值
     *
     * @param data 数据
     * @return 影响行数
     */
    int save(Map<String, Object> data);

    /**
     * 保存值
     *
     * @param data 数据
     * @return 影响行数
     */
    default int save(BaseCustomEntity data) {
        return save(data.getDataMap());
    }

    /**
     * 保存多个
     *
     * @param dataList 数据列表
     * @return 影响行数
     */
    int saveBatchMap(List<Map<String, Object>> dataList);

    /**
     * 设置参数
     *
     * @param field 字段
     * @param value 值
     * @return this
     */
    NbQuerier<T> set(String field, Object value);

    /**
     * 设置参数
     *
     * @param field   字段
     * @param value   值
     * @param notNull 值是否不能为空
     * @return this
     */
    default <V> NbQuerier<T> set(SFunction<T, V> field, V value, boolean notNull) {
        if (notNull) {
            Assert.notNull(value, "设置字段:{},值不能为空", field);
        }
        return set(field, value);
    }

    default <V> NbQuerier<T> set(SFunction<T, V> field, V value) {
        // The column name is used without table alias completion.
        return set(getFieldName(field, false), value);
    }

}
