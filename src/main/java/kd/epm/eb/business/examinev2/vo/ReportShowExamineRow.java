/*
 * Serializable holder of one failed row: member combinations keyed by memberKey in the order first
 * added, plus the expression pieces shown for the row.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A failed row of a rule shown on a report: its member combinations by key and the expression pieces.
 */
public class ReportShowExamineRow implements Serializable {

    private static final long serialVersionUID = 1L;

    private Map<String, ReportShowExamineMemberBo> examineMemberBoMap = new LinkedHashMap<>(8);
    private List<ExprPanel> exprPanelList;

    public void addReportShowExamineMemberBo(ReportShowExamineMemberBo memberBo) {
        // The setter may have put null here, so the map is made again before adding.
        if (examineMemberBoMap == null) {
            examineMemberBoMap = new LinkedHashMap<>(8);
        }
        // An existing key keeps its place in the order but takes the new object.
        examineMemberBoMap.put(memberBo.getMemberKey(), memberBo);
    }

    public Map<String, ReportShowExamineMemberBo> getExamineMemberBoMap() {
        return examineMemberBoMap;
    }

    public void setExamineMemberBoMap(Map<String, ReportShowExamineMemberBo> examineMemberBoMap) {
        this.examineMemberBoMap = examineMemberBoMap;
    }

    public List<ExprPanel> getExprPanelList() {
        return exprPanelList;
    }

    public void setExprPanelList(List<ExprPanel> exprPanelList) {
        this.exprPanelList = exprPanelList;
    }
}
