/*
 * Wraps a value used in a qrs query; its default JSON string form is a fixed literal, whatever the
 * held value.
 */
package cn.zalmebex.nbquerier.core.querier.qrs;

import cn.hutool.json.JSONString;

public interface IQueryValue extends JSONString {

    /**
     * 获取值
     *
     * @return 值
     */
    Object getQueryValue();

    /**
     * 转换成json
     *
     * @return json字符串
     */
    @Override
    default String toJSONString() {
        return "test";
    }
}
