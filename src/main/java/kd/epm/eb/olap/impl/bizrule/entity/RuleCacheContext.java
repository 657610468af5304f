/*
 * A serializable holder pairing a business model id with its rule list. RuleCacheService fills it
 * with the enabled rules, or an empty list, and the setter replaces the list.
 */
package kd.epm.eb.olap.impl.bizrule.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules of one business model as cached.
 */
public class RuleCacheContext implements java.io.Serializable {

    private Long bizModelId;
    private List<RuleDto> ruleDtoList = new ArrayList<>(8);

    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public List<RuleDto> getRuleDtoList() {
        return ruleDtoList;
    }

    public void setRuleDtoList(List<RuleDto> ruleDtoList) {
        this.ruleDtoList = ruleDtoList;
    }

}
