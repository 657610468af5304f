/*
 * Names a dimension by its number together with a set of member ids; the set is held as given and
 * is null until set.
 */
package kd.epm.eb.common.applyTemplate.entity.subtotal;

import java.util.Set;

public class SubTotalConfig {
    private String dimNumber;
    private Set<Long> memberIds;

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<Long> memberIds) {
        this.memberIds = memberIds;
    }

}
