package cn.zalmebex.nbquerier.core.components.result.json;

import org.springframework.lang.Nullable;

/**
 * serialize accepts null. deserialize carries no such annotation.
 */
public interface NbJsonSerializer {

    /**
     * 对象序列化成json
     *
     * @param object 对象
     * @return json文字
     */
    String serialize(@Nullable Object object);


    /**
     * 反序列化 json形式
     *
     * @param content   内容
     * @param valueType 类型
     * @param <T>       类型
     * @return 对象
     */
    <T> T deserialize(String content, Class<T> valueType);
}
