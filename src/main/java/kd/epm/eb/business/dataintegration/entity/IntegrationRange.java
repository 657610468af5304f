/*
 * Holds, for one dimension number, a get-value type and a list of member conditions. It carries no
 * logic; code that reads it decides how the type is applied.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.List;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dataintegration.DataIntegrationGetValType;

/**
 * The range of one dimension of a scheme: fixed members, or taken from the run's condition.
 */
public class IntegrationRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String dimNumber;
    private DataIntegrationGetValType getValType;
    /**
     * Set independently of getValType, and nothing here checks that the two agree.
     */
    private List<MemberCondition> rangeMembers;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public DataIntegrationGetValType getGetValType() {
        return getValType;
    }

    public void setGetValType(DataIntegrationGetValType getValType) {
        this.getValType = getValType;
    }

    public List<MemberCondition> getRangeMembers() {
        return rangeMembers;
    }

    public void setRangeMembers(List<MemberCondition> rangeMembers) {
        this.rangeMembers = rangeMembers;
    }
}
