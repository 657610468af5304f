/*
 * Holds one row that assigns a template to an organization within a scheme: the budget template or
 * apply template ID, the organization and its display name, who assigned it and when, the scheme,
 * a sequence number and a type flag. The three field-setting constructors fill different subsets,
 * and any field a constructor leaves out stays null, or 0 for the sequence, until a setter fills
 * it. The templateType flag tells which template ID is meaningful, as the other service's reading
 * of "1" against the apply template column also shows. The object is Serializable, so it can be
 * passed between services.
 */
package kd.epm.eb.business.reportscheme.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * 模板批量下发
 */
public class TebTemplateAssignOrg implements Serializable {

	private static final long serialVersionUID = -7119423327695062418L;
	// 模板Id
	private Long templateId;
	// 组织范围ID
	private Long orgId;
	// 组织范围Name
	private String orgRange;
	// 下发人
	private Long allocatorId;
	// 下发时间
	private Date allocateTime;
	// 方案ID
	private Long schemeId;
	// 序号
	private int seq;
	// 申请模板ID
	private Long applyTemplateID;
	// 模板类型  1申请，否则预算
	private String templateType;
	// 删除
	private List<Long> deleteEntity;

	/**
	 * Primary key of the assignment row, given by the constructors that take it or by setId.
	 */
	private Long id;
	
	public TebTemplateAssignOrg() {

	}

	/**
	 * Builds a budget-template row; templateType, applyTemplateID and deleteEntity stay null.
	 */
	public TebTemplateAssignOrg(Long id, Long tId, Long oId, String name, Long allocatorId, Date allocateTime, Long schemeId,int seq) {
		this.id = id;
		this.templateId = tId;
		this.orgId = oId;
		this.orgRange = name;
		this.allocatorId = allocatorId;
		this.allocateTime = allocateTime;
		this.schemeId = schemeId;
		this.seq = seq;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long tId) {
		this.templateId = tId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long oId) {
		this.orgId = oId;
	}

	public String getOrgRange() {
		return orgRange;
	}

	public void setOrgRange(String name) {
		this.orgRange = name;
	}

	public Long getAllocatorId() {
		return allocatorId;
	}

	public void setAllocatorId(Long allocatorId) {
		this.allocatorId = allocatorId;
	}

	public Date getAllocateTime() {
		return allocateTime;
	}

	public void setAllocateTime(Date allocateTime) {
		this.allocateTime = allocateTime;
	}

	public Long getSchemeId() {
		return schemeId;
	}

	public void setSchemeId(Long schemeId) {
		this.schemeId = schemeId;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * No constructor fills this list, so it stays null unless a caller sets it.
	 */
	public List<Long> getDeleteEntity() {
		return deleteEntity;
	}

	public void setDeleteEntity(List<Long> deleteEntity) {
		this.deleteEntity = deleteEntity;
	}

   /**
    * Same as the eight-argument constructor, but also records the type flag.
    */
   public TebTemplateAssignOrg(Long id, Long tId, Long oId, String name, Long allocatorId, Date allocateTime, Long schemeId,int seq,String templateType) {
        this.id = id;
        this.templateId = tId;
        this.orgId = oId;
        this.orgRange = name;
        this.allocatorId = allocatorId;
        this.allocateTime = allocateTime;
        this.schemeId = schemeId;
        this.seq = seq;
        this.templateType = templateType;
    }

   /**
    * Builds an apply-template row: the apply template ID is set and templateId is left null, so
    * code that reads this row should choose the ID by templateType.
    */
   public TebTemplateAssignOrg(Long id, Long oId, String name, Long allocatorId, Date allocateTime, Long schemeId,int seq,Long applyTemplateID,String templateType) {
		this.id = id;
		this.orgId = oId;
		this.orgRange = name;
		this.allocatorId = allocatorId;
		this.allocateTime = allocateTime;
		this.schemeId = schemeId;
		this.seq = seq;
		this.applyTemplateID = applyTemplateID;
		this.templateType = templateType;
	}

	public Long getApplyTemplateID() {
		return applyTemplateID;
	}

	public void setApplyTemplateID(Long applyTemplateID) {
		this.applyTemplateID = applyTemplateID;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}
}
