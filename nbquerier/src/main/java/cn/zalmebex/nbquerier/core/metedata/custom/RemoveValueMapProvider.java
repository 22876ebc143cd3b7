/*
 * A HashMap that also serves as a hutool ValueProvider: each value lookup removes its entry and
 * records the key, so afterwards the map holds only unread keys and removedFields holds the
 * consumed ones.
 */
package cn.zalmebex.nbquerier.core.metedata.custom;

import cn.hutool.core.bean.copier.ValueProvider;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.lang.Assert;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 在赋值时，去除原有的值
 *
 */
public class RemoveValueMapProvider extends HashMap<String, Object> implements ValueProvider<Object> {
    /**
     * 被删除的字段。要求不能重复取值。
     */
    private Set<String> removedFields = new HashSet<>();

    public RemoveValueMapProvider() {
        super();
    }

    public RemoveValueMapProvider(Map<String, Object> m) {
        super(m);
    }


    @Override
    public Object value(Object key, Type valueType) {
        // A second read of a key fails here instead of quietly returning null from the already
        // removed entry.
        Assert.isFalse(CollUtil.contains(removedFields, key), "key:{} 已去过值了", key);

        removedFields.add(Convert.toStr(key));

        // remove both consumes the entry and supplies the raw value; a missing key gives null, and
        // conversion errors are not suppressed.
        return Convert.convertWithCheck(valueType, remove(key), null, false);
    }

    /**
     * Entries already read are gone, so this reports only keys still unconsumed.
     */
    @Override
    public boolean containsKey(Object key) {
        return super.containsKey(key);
    }

    /**
     * 当前已赋值的 字段个数
     *
     * @return
     */
    public int getRemovedSize() {
        // Counts distinct keys read so far.
        return removedFields.size();
    }

    public Set<String> getRemovedFields() {
        return removedFields;
    }
}
