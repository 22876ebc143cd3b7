/*
 * Maps rule names to validators. It starts with the not-null and unique validators, and unknown
 * names fail on lookup. The static getRuleMsg finds a field's own message for a rule.
 */
package cn.zalmebex.nbquerier.core.registry;

import cn.zalmebex.nbquerier.core.components.interceptor.components.validator.IValidator;
import cn.zalmebex.nbquerier.core.components.interceptor.components.validator.NotNullValidator;
import cn.zalmebex.nbquerier.core.components.interceptor.components.validator.UniqueValidator;
import cn.zalmebex.nbquerier.core.metedata.ValidateRule;
import cn.zalmebex.nbquerier.core.metedata.field.ClassNbField;
import cn.zalmebex.nbquerier.core.metedata.inter.INbField;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.StrUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 校验器注册中心：校验规则名 -> 校验器
 */
public class ValidatorRegistry {

    private final Map<String, IValidator> validators = new HashMap<>();

    public ValidatorRegistry() {
        addValidator(new NotNullValidator());
        addValidator(new UniqueValidator());
    }

    /**
     * 注册校验器，同名覆盖
     */
    public void addValidator(IValidator validator) {
        // Because same-name entries replace earlier ones, the two built-in validators can be
        // swapped out after construction.
        validators.put(validator.getName(), validator);
    }

    public IValidator getValidator(String name) {
        IValidator validator = validators.get(name);
        // Hutool's Assert.notNull throws IllegalArgumentException, with the name filled into the
        // message.
        Assert.notNull(validator, "校验器:{}不存在", name);
        return validator;
    }

    /**
     * 字段上该规则的提示信息，未设置时使用默认信息
     */
    public static String getRuleMsg(INbField field, String ruleName, String defaultMsg) {
        // Only a ClassNbField carries rules. Other fields, and fields with no rules, fall back to
        // the default. If several rules share the name, the first one wins.
        ValidateRule rule = field instanceof ClassNbField && ((ClassNbField) field).getValidateRules() != null
                ? CollUtil.findOne(((ClassNbField) field).getValidateRules(), i -> ruleName.equals(i.getName())) : null;
        // A rule whose message is blank also falls back to defaultMsg.
        return rule != null && StrUtil.isNotBlank(rule.getMsg()) ? rule.getMsg() : defaultMsg;
    }
}
