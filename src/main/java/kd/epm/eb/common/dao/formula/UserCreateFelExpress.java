package kd.epm.eb.common.dao.formula;

import kd.epm.eb.common.dao.formula.service.FelExpress;

/**
 * An account formula a user wrote in a business rule.
 */
public class UserCreateFelExpress extends FelExpress {

    private static final long serialVersionUID = 1L;

    /**
     * Hands everything to FelExpress, which stores a null script as "".
     */
    public UserCreateFelExpress(String id, String name, boolean enable, Long modelId, String modelNumber, String script,
            boolean templateExecute) {
        super(id, name, enable, modelId, modelNumber, script, templateExecute);
    }
}
