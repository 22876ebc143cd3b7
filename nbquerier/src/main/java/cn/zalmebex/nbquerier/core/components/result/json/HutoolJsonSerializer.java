/*
 * Hands both directions to Hutool's JSONUtil: any object becomes a JSON string, and a JSON string
 * becomes an instance of the requested class.
 */
package cn.zalmebex.nbquerier.core.components.result.json;

import cn.hutool.json.JSONUtil;

/**
 * 基于 hutool JSONUtil 的序列化
 */
public class HutoolJsonSerializer implements NbJsonSerializer {

    @Override
    public String serialize(Object object) {
        return JSONUtil.toJsonStr(object);
    }

    @Override
    public <T> T deserialize(String content, Class<T> valueType) {
        return JSONUtil.toBean(content, valueType);
    }
}
