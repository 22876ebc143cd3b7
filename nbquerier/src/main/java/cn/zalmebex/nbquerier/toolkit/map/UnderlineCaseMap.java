/*
 * A LinkedHashMap-backed map that converts CharSequence keys to underscore case on every access.
 */
package cn.zalmebex.nbquerier.toolkit.map;

import cn.hutool.core.map.FuncKeyMap;
import cn.hutool.core.util.StrUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * key 为下划线格式的Map, 字符串key在放入和读取时都转为下划线格式
 */
@SuppressWarnings("unchecked")
public class UnderlineCaseMap<K, V> extends FuncKeyMap<K, V> {

    public UnderlineCaseMap(Map<? extends K, ? extends V> map) {
        // "userName" becomes "user_name". Keys that are not CharSequence are stored as given.
        super(new LinkedHashMap<>(), key -> key instanceof CharSequence ? (K) StrUtil.toUnderlineCase((CharSequence) key) : (K) key);
        // If "userName" and "user_name" both appear in the source, both map to one key and the
        // later one's value wins.
        this.putAll(map);
    }
}
