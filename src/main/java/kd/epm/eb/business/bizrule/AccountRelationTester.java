/*
 * Carries a fixed init flag and a changeable set of rule ids.
 */
package kd.epm.eb.business.bizrule;

import java.util.Set;

/**
 * 局部重算规则关系时的测试器：init 为 true 时只重算 currentRule 中变更过的规则的后继关系。
 */
public class AccountRelationTester {

    private Set<Long> currentRule;

    public Set<Long> getCurrentRule() {
        return currentRule;
    }

    public void setCurrentRule(Set<Long> currentRule) {
        this.currentRule = currentRule;
    }

    /**
     * Fixed at construction, while currentRule can be replaced at any time through its setter.
     */
    private final boolean init;

    public AccountRelationTester(boolean init) {
        this.init = init;
    }

    public boolean isInit() {
        return init;
    }
}
