/*
 * Extends a view member with a dimension member's attributes and an in-memory tree of members
 * within one view. Each node keeps its parent, a live children list and an optional explicit leaf
 * flag. addChild is the one call that links both ways and copies this node's viewMemberId into the
 * child's parentId, so view member ids should be set before linking. getAllChildrenMembers and
 * getAllMembers flatten a subtree depth first. Text and Boolean flags keep their stored form, and
 * the is-style readers turn them into plain booleans.
 */
package kd.epm.eb.olap.service.view.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A dimension member being moved into the view structure, with the tree it forms in its view.
 */
public class UpgradeDimensionViewMember extends DimensionViewMember {

    private Long sourceMemberId;
    private Long refview;
    private String simpleName;
    private String localeName;
    private String localeSimpleName;
    private String description;
    private String aggOprtSign;
    private String definedSeq;
    private String membersource;
    private String viewMembersource;
    /**
     * Stored as text: the String setter keeps any value, the boolean setter stores "1" or "0", and
     * isEnable reads either back.
     */
    private String enable;
    private String disable;
    private Date disableDate;
    private Long disablerId;
    private Date createTime;
    private Long creatorId;
    private Date modifyDate;
    private Long modifier;
    private String status;
    /**
     * Boxed so that unset stays null; getShowChildren and getShowSelf give the raw value.
     */
    private Boolean showChildren;
    private Boolean showSelf;
    private String innerOrg;
    private String outerOrg;
    private String syncStatus;
    private Date syncDate;
    private String mergernode;
    private String offsetEntry;
    private String offsetSource;
    private Long masterId;
    private String storageType;
    private Long copyFrom;
    private Long currency;
    private Date effDate;
    private Date expDate;
    private Long schemeId;
    private String exchangeRate;
    private String orgCode;
    private Long owner;
    private Long executor;
    private String datatype;
    private Long value;
    private String changeway;
    private String formula;
    private String formulaName;
    private String periodDistribution;

    public Long getSourceMemberId() {
        return sourceMemberId;
    }

    public void setSourceMemberId(Long sourceMemberId) {
        this.sourceMemberId = sourceMemberId;
    }

    public Long getRefview() {
        return refview;
    }

    public void setRefview(Long refview) {
        this.refview = refview;
    }

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    public String getLocaleName() {
        return localeName;
    }

    public void setLocaleName(String localeName) {
        this.localeName = localeName;
    }

    public String getLocaleSimpleName() {
        return localeSimpleName;
    }

    public void setLocaleSimpleName(String localeSimpleName) {
        this.localeSimpleName = localeSimpleName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAggOprtSign() {
        return aggOprtSign;
    }

    public void setAggOprtSign(String aggOprtSign) {
        this.aggOprtSign = aggOprtSign;
    }

    public String getDefinedSeq() {
        return definedSeq;
    }

    public void setDefinedSeq(String definedSeq) {
        this.definedSeq = definedSeq;
    }

    public String getMembersource() {
        return membersource;
    }

    public void setMembersource(String membersource) {
        this.membersource = membersource;
    }

    public String getViewMembersource() {
        return viewMembersource;
    }

    public void setViewMembersource(String viewMembersource) {
        this.viewMembersource = viewMembersource;
    }

    public String getEnable() {
        return enable;
    }

    public boolean isEnable() {
        // True only for "1" or "true" in any letter case; null, "0", "false" or any other text
        // give false.
        return "1".equals(enable) || "true".equalsIgnoreCase(enable);
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getDisable() {
        return disable;
    }

    public void setDisable(String disable) {
        this.disable = disable;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }

    public Long getDisablerId() {
        return disablerId;
    }

    public void setDisablerId(Long disablerId) {
        this.disablerId = disablerId;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public Date getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Date modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getModifier() {
        return modifier;
    }

    public void setModifier(Long modifier) {
        this.modifier = modifier;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getShowChildren() {
        return showChildren;
    }

    public boolean isShowChildren() {
        // Null counts as false, the same as an explicit false; isShowSelf reads showSelf the same
        // way.
        return Boolean.TRUE.equals(showChildren);
    }

    public void setShowChildren(Boolean showChildren) {
        this.showChildren = showChildren;
    }

    public Boolean getShowSelf() {
        return showSelf;
    }

    public boolean isShowSelf() {
        return Boolean.TRUE.equals(showSelf);
    }

    public void setShowSelf(Boolean showSelf) {
        this.showSelf = showSelf;
    }

    public String getInnerOrg() {
        return innerOrg;
    }

    public void setInnerOrg(String innerOrg) {
        this.innerOrg = innerOrg;
    }

    public String getOuterOrg() {
        return outerOrg;
    }

    public void setOuterOrg(String outerOrg) {
        this.outerOrg = outerOrg;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Date getSyncDate() {
        return syncDate;
    }

    public void setSyncDate(Date syncDate) {
        this.syncDate = syncDate;
    }

    public String getMergernode() {
        return mergernode;
    }

    public void setMergernode(String mergernode) {
        this.mergernode = mergernode;
    }

    public String getOffsetEntry() {
        return offsetEntry;
    }

    public void setOffsetEntry(String offsetEntry) {
        this.offsetEntry = offsetEntry;
    }

    public String getOffsetSource() {
        return offsetSource;
    }

    public void setOffsetSource(String offsetSource) {
        this.offsetSource = offsetSource;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getStorageType() {
        return storageType;
    }

    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public Long getCopyFrom() {
        return copyFrom;
    }

    public void setCopyFrom(Long copyFrom) {
        this.copyFrom = copyFrom;
    }

    public Long getCurrency() {
        return currency;
    }

    public void setCurrency(Long currency) {
        this.currency = currency;
    }

    public Date getEffDate() {
        return effDate;
    }

    public void setEffDate(Date effDate) {
        this.effDate = effDate;
    }

    public Date getExpDate() {
        return expDate;
    }

    public void setExpDate(Date expDate) {
        this.expDate = expDate;
    }

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(String exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public Long getOwner() {
        return owner;
    }

    public void setOwner(Long owner) {
        this.owner = owner;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    public String getDatatype() {
        return datatype;
    }

    public void setDatatype(String datatype) {
        this.datatype = datatype;
    }

    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public String getChangeway() {
        return changeway;
    }

    public void setChangeway(String changeway) {
        this.changeway = changeway;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public String getFormulaName() {
        return formulaName;
    }

    public void setFormulaName(String formulaName) {
        this.formulaName = formulaName;
    }

    public String getPeriodDistribution() {
        return periodDistribution;
    }

    public void setPeriodDistribution(String periodDistribution) {
        this.periodDistribution = periodDistribution;
    }

    /**
     * Explicit leaf flag; while null, isLeaf works the answer out from the children.
     */
    private Boolean isLeaf;

    /**
     * Object link to the parent node, kept apart from the inherited parentId; addChild sets both,
     * setParent only this one.
     */
    private UpgradeDimensionViewMember parent;

    /**
     * Final and created with the node, so never null; getChildren hands out this same list.
     */
    private final List<UpgradeDimensionViewMember> children = new ArrayList<>(8);

    public UpgradeDimensionViewMember() {
    }

    /**
     * Sets the ids, number and parent id; the parent id given here is overwritten if the node is
     * later passed to addChild.
     */
    public UpgradeDimensionViewMember(Long viewMemberId, Long memberId, String number, Long parentId) {
        setViewMemberId(viewMemberId);
        setMemberId(memberId);
        setNumber(number);
        setParentId(parentId);
    }

    /**
     * The enable flag given as a boolean is kept as "1" or "0".
     */
    public void setEnable(boolean enable) {
        // Writes the same field as the String setter, so whichever setter runs last decides what
        // isEnable reads.
        this.enable = enable ? "1" : "0";
    }

    public boolean isLeaf() {
        // An explicit flag wins over the children: after setIsLeaf(true), a node with two children
        // still returns true.
        if (isLeaf != null) {
            return isLeaf;
        }
        // Otherwise a node without children is a leaf, and one with at least one child is not.
        return children.isEmpty();
    }

    /**
     * Passing null drops the explicit flag and goes back to the children test.
     */
    public void setIsLeaf(Boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    public UpgradeDimensionViewMember getParent() {
        return parent;
    }

    /**
     * Sets only the object link; the parent's children list and this node's parentId stay as they
     * are.
     */
    public void setParent(UpgradeDimensionViewMember parent) {
        this.parent = parent;
    }

    /**
     * The live list: adding to it directly skips the parent link and parentId that addChild sets.
     */
    public List<UpgradeDimensionViewMember> getChildren() {
        return children;
    }

    /**
     * Hangs a member under this one; it takes this member as its parent.
     */
    public void addChild(UpgradeDimensionViewMember child) {
        // A null child or the node itself is ignored, so a node never becomes its own direct
        // child.
        if (child == null || child == this) {
            return;
        }
        child.parent = this;
        // Takes the parent's viewMemberId at this moment; if that id is still null, the child's
        // parentId becomes null.
        child.setParentId(getViewMemberId());
        // Appended at the end, so children keep the order in which they were added.
        children.add(child);
    }

    /**
     * Every member below this one, depth first, without this member.
     */
    public List<UpgradeDimensionViewMember> getAllChildrenMembers() {
        // Pre-order walk: for a node A with children B (which has child C) and D, the result is
        // [B, C, D].
        List<UpgradeDimensionViewMember> list = new ArrayList<>(16);
        for (UpgradeDimensionViewMember child : children) {
            list.add(child);
            // Each child's whole subtree is added right after the child, before the next sibling.
            list.addAll(child.getAllChildrenMembers());
        }
        return list;
    }

    /**
     * This member and every member below it.
     */
    public List<UpgradeDimensionViewMember> getAllMembers() {
        List<UpgradeDimensionViewMember> list = new ArrayList<>(16);
        // The node itself comes first: for the tree above, [A, B, C, D].
        list.add(this);
        list.addAll(getAllChildrenMembers());
        return list;
    }

    @Override
    public String toString() {
        // Shows number and view member id: a member numbered X with view member id 5 prints X(5),
        // and an unset id prints X(null).
        return getNumber() + "(" + getViewMemberId() + ")";
    }

}
