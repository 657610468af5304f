/*
 * Serializable holder for one displayed expression piece, whose type field says which kind it is.
 * Only the no-argument constructor plus setters fill value, memberKey and dimMemberInfo.
 */
package kd.epm.eb.business.examinev2.vo;

import java.io.Serializable;
import java.util.Map;

/**
 * One piece of a rule's expression as shown beside a report: an operator, a constant or a member combination with its value.
 */
public class ExprPanel implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java serialization from deriving the version from the class
     * shape.
     */
    private static final long serialVersionUID = 1L;

    private ExprPanelTypeEnum type;
    private String text;
    private String value;
    private String memberKey;
    private Map<String, String> dimMemberInfo;

    public ExprPanel() {
    }

    /**
     * Leaves value, memberKey and dimMemberInfo null; AccountExpr.toPanel builds its single
     * Operator piece this way.
     */
    public ExprPanel(ExprPanelTypeEnum type, String text) {
        this.type = type;
        this.text = text;
    }

    public ExprPanelTypeEnum getType() {
        return type;
    }

    public void setType(ExprPanelTypeEnum type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getMemberKey() {
        return memberKey;
    }

    public void setMemberKey(String memberKey) {
        this.memberKey = memberKey;
    }

    public Map<String, String> getDimMemberInfo() {
        return dimMemberInfo;
    }

    /**
     * Keeps the given map itself, so later changes to that map show here.
     */
    public void setDimMemberInfo(Map<String, String> dimMemberInfo) {
        this.dimMemberInfo = dimMemberInfo;
    }
}
