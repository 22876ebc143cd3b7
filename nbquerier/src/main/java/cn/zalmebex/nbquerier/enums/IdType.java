package cn.zalmebex.nbquerier.enums;

/**
 * 生成ID类型枚举类
 */
public enum IdType {

    AUTO,
    /**
     * 未设置主键
     */
    NONE,
    /**
     * Constant order matters if ordinals are stored or compared.
     */
    DEFAULT,
    /**
     * 用户输入ID
     */
    INPUT,
    /**
     * 全局唯一ID
     */
    ASSIGN_ID,
    /**
     * 全局唯一ID
     */
    UUID;
}
