/*
 * Pairs a template with an org, plus an org range code and a list of orgs deleted from that range.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

import java.util.List;

public class TemplateEntityDto {
    private List<Long> deleteEntity;
    private Long entityId;
    private Integer entityRange;
    private Long templateId;

    public TemplateEntityDto() {
    }

    /**
     * Leaves the range and the deleted list null; the range is a boxed Integer, so readers must
     * handle null.
     */
    public TemplateEntityDto(Long templateId, Long entityId) {
        this.templateId = templateId;
        this.entityId = entityId;
    }

    public List<Long> getDeleteEntity() {
        return deleteEntity;
    }

    public void setDeleteEntity(List<Long> deleteEntity) {
        this.deleteEntity = deleteEntity;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    public Integer getEntityRange() {
        return entityRange;
    }

    public void setEntityRange(Integer entityRange) {
        this.entityRange = entityRange;
    }

    /**
     * templateId has a getter but no setter, so only the two-argument constructor can set it;
     * after the no-argument constructor it stays null.
     */
    public Long getTemplateId() {
        return templateId;
    }
}
