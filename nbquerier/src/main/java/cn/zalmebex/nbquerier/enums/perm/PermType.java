/*
 * Enum of six permission scope kinds, each described by its own comment, implementing the
 * IPermType marker interface.
 */
package cn.zalmebex.nbquerier.enums.perm;

public enum PermType implements IPermType{
    /**
     * 所有人
     */
    ALL,
    /**
     * 自己
     */
    SELF,
    /**
     * 单租户
     */
    TENEMENT,
    /**
     * 租户+公共数据
     */
    TENEMENT_SYSTEM,
    /**
     * 基于权限配置
     */
    AUTHORISED,
    /**
     * 基于传参
     */
    INPUT;
}
