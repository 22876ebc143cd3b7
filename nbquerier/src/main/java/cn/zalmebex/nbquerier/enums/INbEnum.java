package cn.zalmebex.nbquerier.enums;

/**
 * Enum 基类
 *
 */
public interface INbEnum<T> {

    /**
     * 获取枚举值
     */
    T getValue();

    /**
     * 获取枚举名
     *
     * @return
     */
    default String getName() {
        // Returns null unless an enum overrides it, so callers must handle a missing name.
        return null;
    }

}
