/*
 * Serializable bean pairing one mapped ledger member with the type it belongs to and the members
 * it covers; it has no logic.
 */
package kd.epm.eb.business.dataGather.entity;

import java.io.Serializable;
import java.util.Collection;

/**
 * A mapped ledger member together with the range of members it stands for.
 */
public class DataGatherGLMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private DataGatherGLTypeRange glTypeRange;
    private DataGatherGLMember glMember;
    /**
     * Primitive int, so it defaults to 0 when never set, unlike the boxed fields elsewhere.
     */
    private int range;
    /**
     * Null until set, separate from the subMembers list held by the type range.
     */
    private Collection<DataGatherGLMember> subMembers;

    public DataGatherGLTypeRange getGlTypeRange() {
        return glTypeRange;
    }

    public void setGlTypeRange(DataGatherGLTypeRange glTypeRange) {
        this.glTypeRange = glTypeRange;
    }

    public DataGatherGLMember getGlMember() {
        return glMember;
    }

    public void setGlMember(DataGatherGLMember glMember) {
        this.glMember = glMember;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public Collection<DataGatherGLMember> getSubMembers() {
        return subMembers;
    }

    public void setSubMembers(Collection<DataGatherGLMember> subMembers) {
        this.subMembers = subMembers;
    }
}
