/*
 * Holds the names of the not-null and unique validations, and ready-made ValidateRule constants
 * built from each of those names.
 */
package cn.zalmebex.nbquerier.cons;

import cn.zalmebex.nbquerier.core.metedata.ValidateRule;

public interface ValidatorCons {
    String VALIDATOR_NAME_NOT_NULL = "NOT_NULL";
    String VALIDATOR_NAME_UNIQUE = "UNIQUE";


    ValidateRule NOT_NULL = new ValidateRule(VALIDATOR_NAME_NOT_NULL);

    ValidateRule UNIQUE = new ValidateRule(VALIDATOR_NAME_UNIQUE);
}
