/*
 * Defines a check task whose execute method asks checkMemberFactors, passing null, for nested
 * factor check results and returns true whatever they are. checkMemberFactors returns null.
 */
package kd.epm.eb.business.check;

import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.shrek.service.impl.ShrekMember;
import kd.epm.eb.common.shrek.service.interfaces.IShrekMember;

public class BudgetMemFactoryCheckTask {
    private static final Log log = LogFactory.getLog(BudgetMemFactoryCheckTask.class);

    public boolean execute() {
        Map<String, Map<String, Map<String, Map<String, Set<String>>>>> checkFactors = checkMemberFactors(null);
        if (checkFactors != null && (!checkFactors.isEmpty())) {
        }


        return true;
    }


    public Map<String, Map<String, Map<String, Map<String, Set<String>>>>> checkMemberFactors(Long modelId) {
        return null;
    }

    private IShrekMember shrekMember = null;

    /**
     * Creates the ShrekMember on first call and reuses it for later calls on the same task
     * instance.
     */
    private IShrekMember getShrekMember() {
        if (shrekMember == null) {
            shrekMember = new ShrekMember();
        }
        return shrekMember;
    }
}
