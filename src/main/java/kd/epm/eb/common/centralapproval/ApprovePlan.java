/*
 * Describes one approval plan: its id, number and name, the templates and central plans it covers,
 * the per-dimension adjust ranges, the approvers grouped by type, and its classification. Each
 * setter stores the reference it is given, so lists and maps stay shared with the caller.
 */
package kd.epm.eb.common.centralapproval;

import java.util.List;
import java.util.Map;
import kd.epm.eb.common.centralapproval.entity.ApprovePlanClassifyEntity;
import kd.epm.eb.common.centralapproval.entity.ApproverDto;

public class ApprovePlan {
    /**
     * Each ApproveAdjustDimEntry gives its members by level or by a member range. For the
     * dimension numbers Entity and Currency, ApproveAdjDimTypeEnum.getTypeByDimNumber gives
     * TYPE_TWO, and for any other dimension number it gives TYPE_ONE.
     */
    private List<ApproveAdjustDimEntry> appDimMemLevel;
    /**
     * Keyed by ApproverTypeEnum, so each approver type holds its own list; a type missing from the
     * map and a type with an empty list are distinct states.
     */
    private Map<ApproverTypeEnum,List<ApproverDto>> approvers;
    private List<Long> centralPlans;
    private String number;
    private List<Long> templates;
    /**
     * Defaults to false, while id stays null until it is set.
     */
    private boolean cenApprove;
    private ApprovePlanClassifyEntity approvePlanClassifyEntity;
    private Long id;
    private String name;
    private CenClassifyTypeEnum typeEnum;

    public List<ApproveAdjustDimEntry> getAppDimMemLevel() {
        return appDimMemLevel;
    }

    public void setAppDimMemLevel(List<ApproveAdjustDimEntry> appDimMemLevel) {
        this.appDimMemLevel = appDimMemLevel;
    }

    public Map<ApproverTypeEnum,List<ApproverDto>> getApprovers() {
        return approvers;
    }

    public void setApprovers(Map<ApproverTypeEnum,List<ApproverDto>> approvers) {
        this.approvers = approvers;
    }

    public List<Long> getCentralPlans() {
        return centralPlans;
    }

    public void setCentralPlans(List<Long> centralPlans) {
        this.centralPlans = centralPlans;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<Long> getTemplates() {
        return templates;
    }

    public void setTemplates(List<Long> templates) {
        this.templates = templates;
    }

    public boolean isCenApprove() {
        return cenApprove;
    }

    public void setCenApprove(boolean cenApprove) {
        this.cenApprove = cenApprove;
    }

    public ApprovePlanClassifyEntity getApprovePlanClassifyEntity() {
        return approvePlanClassifyEntity;
    }

    public void setApprovePlanClassifyEntity(ApprovePlanClassifyEntity approvePlanClassifyEntity) {
        this.approvePlanClassifyEntity = approvePlanClassifyEntity;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CenClassifyTypeEnum getTypeEnum() {
        return typeEnum;
    }

    public void setTypeEnum(CenClassifyTypeEnum typeEnum) {
        this.typeEnum = typeEnum;
    }
}
