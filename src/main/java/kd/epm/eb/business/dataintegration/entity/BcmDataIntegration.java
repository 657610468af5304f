/*
 * A consolidation-sourced scheme that adds to the shared scheme fields a source model id, a source
 * organisation view id and a list of organisation members in range, and reports its kind as BCM.
 * The member list starts empty and grows through addSrcRangeMember.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.util.ArrayList;
import java.util.ArrayList;
import java.util.List;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * A scheme that reads the consolidation system: its model, its organisation view and the organisations in range.
 */
public class BcmDataIntegration extends AbstractDataIntegration {

    /**
     * Both ids are primitive, so they read 0 until set.
     */
    private long srcModelId;
    private long srcOrgViewId;
    private List<SimpleObject> srcRangeMembers = new ArrayList<>(16);

    private static final long serialVersionUID = 1L;

    @Override
    public IntegrationSchemeType getScheme() {
        return IntegrationSchemeType.BCM;
    }

    public void addSrcRangeMember(SimpleObject member) {
        // This check covers a list cleared through setSrcRangeMembers(null): a fresh list with
        // room for 16 is created, so adding still works afterwards.
        if (srcRangeMembers == null) {
            srcRangeMembers = new ArrayList<>(16);
        }
        srcRangeMembers.add(member);
    }

    public long getSrcModelId() {
        return srcModelId;
    }

    public void setSrcModelId(long srcModelId) {
        this.srcModelId = srcModelId;
    }

    public long getSrcOrgViewId() {
        return srcOrgViewId;
    }

    public void setSrcOrgViewId(long srcOrgViewId) {
        this.srcOrgViewId = srcOrgViewId;
    }

    public List<SimpleObject> getSrcRangeMembers() {
        return srcRangeMembers;
    }

    public void setSrcRangeMembers(List<SimpleObject> srcRangeMembers) {
        this.srcRangeMembers = srcRangeMembers;
    }
}
