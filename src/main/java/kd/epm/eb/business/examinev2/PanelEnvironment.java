package kd.epm.eb.business.examinev2;

import java.util.Map;
import kd.epm.eb.business.examinev2.vo.ReportShowExamineMemberBo;

/**
 * What a rule's expression is shown with: the rule and the display members (with their values) of the row, by member key.
 */
public class PanelEnvironment {

    private String ruleKey;
    /**
     * Both fields stay null until set; the map is stored as given, so callers share it.
     */
    private Map<String, ReportShowExamineMemberBo> examineMemberBoMap;

    public String getRuleKey() {
        return ruleKey;
    }

    public void setRuleKey(String ruleKey) {
        this.ruleKey = ruleKey;
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }

    public void setExamineMemberBoMap(Map<String, ReportShowExamineMemberBo> examineMemberBoMap) {
        this.examineMemberBoMap = examineMemberBoMap;
    }
}
