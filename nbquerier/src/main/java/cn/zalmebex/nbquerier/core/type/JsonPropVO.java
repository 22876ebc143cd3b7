package cn.zalmebex.nbquerier.core.type;

/**
 * Implemented by the VO classes passed to JsonNbType, whose fields describe the JSON properties.
 */
public interface JsonPropVO {

    /**
     * 数据是否为空
     * @return 是否为空
     */
    boolean isEmpty();

    /**
     * 数据不为为空，且有效
     * @return 是否非空
     */
    boolean checkNotEmpty();

}
