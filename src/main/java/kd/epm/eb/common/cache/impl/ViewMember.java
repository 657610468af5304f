package kd.epm.eb.common.cache.impl;

/**
 * A member as it stands in a dimension view: the id is the member's own id, the vid the id of its
 * row in the view.
 */
public class ViewMember extends Member {

    private static final long serialVersionUID = 1L;

    /**
     * All three default to 0. setVid keeps a null as given; setParentVid stores 0 instead.
     */
    private Long vid = 0L;
    private Long viewId = 0L;
    private Long parentVid = 0L;

    public Long getVid() {
        return vid;
    }

    public void setVid(Long vid) {
        this.vid = vid;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Long getParentVid() {
        return parentVid;
    }

    public void setParentVid(Long parentVid) {
        // 0 is also what the loader gives a root.
        this.parentVid = parentVid == null ? 0L : parentVid;
    }
}
