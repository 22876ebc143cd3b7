/*
 * Names a validator and an optional failure message. ValidatorRegistry.getRuleMsg uses the default
 * message when msg is blank.
 */
package cn.zalmebex.nbquerier.core.metedata;

import lombok.Data;

/**
 * 字段校验规则
 */
@Data
public class ValidateRule {

    /**
     * 校验器名称
     */
    private String name;

    /**
     * 校验失败的提示信息
     */
    private String msg;

    public ValidateRule(String name) {
        this.name = name;
    }
}
