/*
 * An abstract entity that is at once a bean and a Map of String to Object. Keys that match a
 * declared property, after camel-case conversion, are read and written through that property's
 * getter and setter, and every other key goes into a separate custom-field map. Construction from
 * a map copies the matching properties with hutool's ValueProviderToBeanCopier and moves the
 * leftover entries into the custom map. The Map views merge the bean properties whose names do not
 * start with an underscore with the custom entries. The BasicTypeGetter methods convert the result
 * of get(key) with hutool Convert. size reads a counter that is adjusted as data is loaded and
 * removed.
 */
package cn.zalmebex.nbquerier.core.metedata.custom;

import cn.zalmebex.nbquerier.annotation.NbField;
import cn.zalmebex.nbquerier.core.json.serializer.CustomEntityJsonSerializer;
import cn.zalmebex.nbquerier.toolkit.map.UnderlineCaseMap;
import cn.hutool.core.bean.BeanDesc;
import cn.hutool.core.bean.BeanException;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.PropDesc;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.bean.copier.ValueProvider;
import cn.hutool.core.bean.copier.ValueProviderToBeanCopier;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.getter.BasicTypeGetter;
import cn.hutool.core.map.CamelCaseMap;
import cn.hutool.core.util.ClassUtil;
import cn.hutool.core.util.StrUtil;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.SneakyThrows;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * TODO 实体类 未写完
 *
 */
@JsonSerialize(using = CustomEntityJsonSerializer.class) // 序列化时走自定义序列化器
@Data
public abstract class BaseCustomEntity implements BasicTypeGetter<String>, Serializable, Map<String, Object> {


    public static final String CUSTOM_FIELD_DATA_KEY = "_customFieldData";


    /**
     * Values whose keys match no property, stored under camel-case keys. The map is created once
     * by the no-argument constructor and is transient, so Java serialization skips it.
     */
    @NbField(exist = false)
    public final transient Map<String, Object> _customFieldData;

    /**
     * Descriptor of the runtime subclass, cached at construction and used by set, remove and
     * getProps for property lookup.
     */
    @NbField(exist = false)
    private final transient BeanDesc _beanDesc;

    @NbField(exist = false)
    @Getter(AccessLevel.NONE)
    private transient Set<Entry<String, Object>> _entrySet;

    /**
     * 删除方法删除属性时记录被删除的属性，避免重复删除
     */
    @NbField(exist = false)
    public transient Set<String> _removeKeySet = new HashSet<>();

    /**
     * 动态更新
     */
    @NbField(exist = false)
    private transient int _size;


    /**
     * Every other constructor chains here, so the custom map and the descriptor exist before any
     * copying starts.
     */
    protected BaseCustomEntity() {
        this._customFieldData = new HashMap<>();
        this._beanDesc = BeanUtil.getBeanDesc(this.getClass());
        // Must follow the descriptor assignment because getProps reads it. For TestEntity this
        // starts the count at 3 (name, name2, nameTest), since the underscore-prefixed internal
        // fields are filtered out.
        this._size = getProps().size();
    }

    /**
     * map中的属性按Key分所,只填充Key对应的字段,其他填充到customFieldData里
     * 注意, 此方法会删除map中的属性,有需要请先备份
     *
     * @param provider map
     */
    protected BaseCustomEntity(RemoveValueMapProvider provider) {
        // Must run first so the copier finds a descriptor and the leftovers have a map to go into.
        this();
        this.initByProvider(provider);
    }

    /**
     * map中的属性按Key分所,只填充Key对应的字段,其他填充到customFieldData里
     *
     * @param map map
     */
    protected void initByMap(Map<String, Object> map) {
        // The CamelCaseMap wrapper lets snake_case keys such as name_test match the property
        // nameTest.
        this.initByProvider(new RemoveValueMapProvider(new CamelCaseMap<>(map)));
    }

    protected void initByProvider(RemoveValueMapProvider provider) {
        // 实体本身是Map, 直接按 ValueProvider 取属性值(取后移除), 否则 hutool 会按 Map 到 Map 复制
        new ValueProviderToBeanCopier<>((ValueProvider) provider, this, this.getClass(), new CopyOptions()).copy();
        // Only the entries the copier did not consume remain in the provider. For example, the map
        // {name, age} on TestEntity copies name, leaves age, and raises the count from 3 to 4.
        this._size += provider.size();
        // Runs after the copy, so only unmatched keys become custom fields.
        this._customFieldData.putAll(provider); // 填充自定义字段
    }

    /**
     * map中的属性按Key分所,只填充Key对应的字段,其他填充到customFieldData里
     * 注意, 此方法会删除map中的属性,有需要请先备份
     * 注意 如果是子类调用请使用 initByProvider (可能存在继承问题)
     *
     * @param data map List
     */
    protected BaseCustomEntity(Map<String, Object> data) {
        // A provider passed in is used as it is, so its own entries are consumed. Any other map is
        // wrapped in a camel-case copy first.
        this(data instanceof RemoveValueMapProvider ? (RemoveValueMapProvider) data : new RemoveValueMapProvider(new CamelCaseMap<>(data)));
    }


    // =============================================================

    /**
     * 只支持下划线命名
     *
     * @param fieldName 字段名 只支持下划线
     * @param value     属性值
     */
    @SneakyThrows
    public final void set(String fieldName, Object value) {
        // The name is turned to camel case before the property lookup, and when no property
        // matches, the custom map stores it under that camel-case name, as get and remove look it up.
        PropDesc prop = _beanDesc.getProp(StrUtil.toCamelCase(fieldName));
        // The value is converted to the property's declared type. Because quietly is false, an
        // unconvertible value raises an exception instead of falling back to the null default.
        if (prop != null) { // 有已对应的属性按属性填充
            Type valueType = prop.getFieldType();
            prop.setValue(this, Convert.convertWithCheck(valueType, value, null, false));
        } else { // 没有对应属性按自定义属性填充
            this._customFieldData.put(StrUtil.toCamelCase(fieldName), value);
        }
    }

    /**
     * 获取字段，注意！此方法要求fieldName信息与Bean中属性一致，如果想使用fieldName需要调用 {@link #get(String, boolean)}
     * 此方法保证了Bean模式正常get
     *
     * @param fieldName 字段名
     * @param <T>       转化类型
     * @return 字段值
     * @throws BeanException Bean异常
     */
    public final <T> T get(String fieldName) throws BeanException {
        // No camel-case conversion happens here, so a snake_case name such as name_test matches
        // neither the property nameTest nor a custom key.
        return get(fieldName, false);
    }

    /**
     * 获得字段值
     *
     * @param <T>         获得的字段类型
     * @param fieldName   字段名，如fieldName
     * @param toCamelCase 是否转换为驼峰命名
     * @return 字段值
     * @throws BeanException 包装IllegalAccessException异常
     */
    @SneakyThrows
    @SuppressWarnings("unchecked")
    public final <T> T get(String fieldName, boolean toCamelCase) throws BeanException {
        // For example, name_test becomes nameTest before the lookup.
        if (toCamelCase) {
            fieldName = StrUtil.toCamelCase(fieldName);
        }
        // The getter is invoked reflectively. @SneakyThrows lets checked reflection exceptions
        // pass through undeclared.
        PropDesc prop = BeanUtil.getBeanDesc(this.getClass()).getProp(fieldName);
        if (prop != null) {
            return (T) prop.getGetter().invoke(this);
        } else { // 没有对应属性按自定义属性获取
            return (T) this._customFieldData.get(fieldName);
        }
    }

    /**
     * 获取所有属性数据 (包含自定义属性)
     *
     * @return 实体Map
     */
    public final Map<String, Object> getDataMap() {
        // Property names are kept as they are, and properties whose value is null are dropped.
        Map<String, Object> map = BeanUtil.beanToMap(this, false, true);
        Map<String, Object> newMap = (Map<String, Object>) map.remove("_custom_field_data");
        // When a nested custom map is found, its entries are lifted to the top level and overwrite
        // any same-named property keys.
        if (newMap != null) {
            map.putAll(newMap);
        }
        return map;
    }

    /**
     * 获取只读 数据key 下划线格式 Map
     *
     * @return 只读 数据key 下划线格式 Map
     */
    public Map<String, Object> getReadOnlyDataUnderlineCaseMap() {
        // Writes through the returned view throw UnsupportedOperationException.
        return Collections.unmodifiableMap(new UnderlineCaseMap<>(this));
    }

    @Override
    public <E extends Enum<E>> E getEnum(Class<E> clazz, String key) {
        throw new RuntimeException("为实现呢");
    }

    @Override
    public final Set<String> keySet() {
        // Like values and entrySet, underscore-prefixed internal fields are left out.
        Set<String> keySet = getProps().stream().map(PropDesc::getFieldName).collect(Collectors.toSet());
        keySet.addAll(_customFieldData.keySet());
        // The set is built fresh on each call, so keys added later through put do not appear in a
        // set obtained earlier.
        return Collections.unmodifiableSet(keySet);
    }

    @Override
    public Object getObj(String key) {
        // This and the typed getters below use get(String), which does no camel-case conversion,
        // so keys must match property names exactly. A missing key yields null.
        return this.get(key);
    }


    @Override
    public String getStr(String key) {
        return Convert.toStr(this.get(key));
    }

    @Override
    public Integer getInt(String key) {
        return Convert.toInt(this.get(key));
    }

    @Override
    public Short getShort(String key) {
        return Convert.toShort(this.get(key));
    }

    @Override
    public Boolean getBool(String key) {
        return Convert.toBool(this.get(key));
    }

    @Override
    public Long getLong(String key) {
        return Convert.toLong(this.get(key));
    }

    @Override
    public Character getChar(String key) {
        return Convert.toChar(this.get(key));
    }

    @Override
    public Float getFloat(String key) {
        return Convert.toFloat(this.get(key));
    }

    @Override
    public Double getDouble(String key) {
        return Convert.toDouble(this.get(key));
    }

    @Override
    public Byte getByte(String key) {
        return Convert.toByte(this.get(key));
    }

    @Override
    public BigDecimal getBigDecimal(String key) {
        return Convert.toBigDecimal(this.get(key));
    }

    @Override
    public BigInteger getBigInteger(String key) {
        return Convert.toBigInteger(this.get(key));
    }
    public Map<String, Object> getMap(String key) {
        return Convert.toMap(String.class,Object.class, this.get(key));
    }

    /**
     * 获得类型为Bean的值
     *
     * @param <T>   Bean类型
     * @param name  bean的字段名
     * @param clazz Bean
     * @return Bean对象
     */
    public <T> T getBean(String name, Class<T> clazz) {
        // The raw value under name is converted into a new instance of clazz.
        return BeanUtil.toBean(get(name), clazz);
    }



    @Override
    public Date getDate(String key) {
        return Convert.toDate(this.get(key));
    }


    @Override
    @Deprecated
    public int size() {
        // Returns the counter, not a recount. It starts at the property count, grows by the number
        // of leftovers at initialization, and drops by one the first time each property is
        // removed. set and put never change it.
        return _size;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean containsKey(Object key) {
        throw new RuntimeException("为实现containsKey");
    }

    @Override
    public boolean containsValue(Object value) {
        throw new RuntimeException("为实现containsValue");
    }

    @Override
    public Object get(Object key) {
        // Unlike get(String), Map-style lookups convert the key to camel case, so both name_test
        // and nameTest reach nameTest.
        return this.get(Convert.toStr(key), true);
    }

    @Override
    public Object put(String key, Object value) {
        // Delegates to set, so type conversion and camel-casing apply. Returns the value that was
        // passed in.
        this.set(key, value);
        return value;
    }

    private void resize() {

    }

    @SneakyThrows
    @Override
    public Object remove(Object key) {
        // The key is cast to String, so a key of any other type throws ClassCastException.
        String keyStr = StrUtil.toCamelCase( (String) key);
        PropDesc prop = _beanDesc.getProp(keyStr);
        if (prop != null) { // 有已对应的属性 属性删除(清空)
            Object value = prop.getGetter().invoke(this);
            // _removeKeySet makes the counter drop only once per property. Removing name twice on
            // TestEntity takes the size from 3 to 2, and it stays at 2.
            if (!_removeKeySet.contains(keyStr)) {
                this._removeKeySet.add(keyStr);
                this._size--;
            }
            // A property that is already null is left untouched.
            if (value != null) {
                // Clearing a property sets it to null rather than deleting it; a primitive-typed
                // property takes its default value.
                prop.getSetter().invoke(this, ClassUtil.getDefaultValue(prop.getFieldClass()));
            }
            // Returns the value held before clearing, or null.
            return value;
        } else { // 没有对应属性按自定义属性删除
            // Custom entries are looked up by the camel-case key, as set stores them.
            return _customFieldData.remove(keyStr);
        }
    }

    @Override
    public void putAll(Map<? extends String, ?> m) {
        // Each entry goes through put, so every key is camel-cased and every value is converted.
        m.forEach(this::put);
    }

    @Override
    public void clear() {
        throw new RuntimeException("为实现clear");

    }

    @SneakyThrows
    @Override
    public Collection<Object> values() {
        Set<PropDesc> props = getProps();
        // Custom values come first, followed by property values in the unordered iteration order
        // of getProps. The list is a new copy, so editing it does not change the entity.
        List<Object> values = new ArrayList<>(this._customFieldData.values());
        for (PropDesc prop : props) {
            values.add(prop.getGetter().invoke(this));
        }
        return values;
    }

    private Set<PropDesc> getProps() {
        // Fields starting with an underscore, such as _customFieldData and _size, are excluded. A
        // new HashSet is built on each call.
        return this._beanDesc.getProps().stream().filter(i -> !StrUtil.startWith(i.getFieldName(),"_")).collect(Collectors.toSet());
    }

    @SneakyThrows
    @Override
    public Set<Entry<String, Object>> entrySet() {
        // Snapshot view: custom entries are copied and one Node is added per property. A Node's
        // setValue changes only that Node, never the bean.
        HashSet<Entry<String, Object>> es = new HashSet<>(this._customFieldData.entrySet());
        for (PropDesc prop : getProps()) {
            Object value = prop.getGetter().invoke(this);
            Node node = new Node(prop.getFieldName(), value, null);
            es.add(node);
        }
        return es;
    }


    /**
     * Minimal subclass with three String properties. Its property count starts at 3.
     */
    @Data
    static class TestEntity extends BaseCustomEntity {
        private String name;
        private String name2;
        private String nameTest;

    }

    abstract class HashIterator {
        Node next;   // next entry to return
        Node current = new Node("535", "1", new Node("1", "4", null)); // current entry

        int expectedModCount;
        int index;

        final int size;

        HashIterator() {

            next = current.getNext();

            size = BaseCustomEntity.this.size();
        }

        public final boolean hasNext() {
            return index < size;
        }

        final Node nextNode() {

            next = current.getNext();

            return next;
        }

        public final void remove() {
            // unsupported
            Node p = current;
            if (p == null)
                throw new IllegalStateException();

        }
    }

    final class EntryIterator extends HashIterator
            implements Iterator<Entry<String, Object>> {
        EntryIterator() {
            super();
        }

        @Override
        public final Entry<String, Object> next() {
            return nextNode();
        }
    }

    final class EntrySet extends AbstractSet<Entry<String, Object>> {
        @Override
        public Iterator<Entry<String, Object>> iterator() {
            return new EntryIterator();
        }

        @Override
        public int size() {
            return BaseCustomEntity.this.size();
        }

    }

    @Data
    static class Node implements Entry<String, Object> {
        final String key;
        Object value;
        Node next;

        Node(String key, Object value, Node next) {
            this.key = key;
            this.value = value;
            this.next = next;
        }


        @Override
        public Object setValue(Object value) {
            // Swaps in the new value and returns the previous one.
            Object old = this.value;
            this.value = value;
            return old;
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

}
