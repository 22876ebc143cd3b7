package cn.zalmebex.nbquerier.enums;

/**
 * 枚举类型
 *
 */
public interface IEnumType {

    /**
     * 获取类型名称
     */
    String getTypeName();
}
