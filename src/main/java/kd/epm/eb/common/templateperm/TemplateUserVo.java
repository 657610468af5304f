package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.RangeEnum;

public class TemplateUserVo {
    private long entityId;
    private EntityTypeEnum entityType;
    private boolean entityExclude;
    private long id;
    private long templateId;
    private TemplateTypeEnum templateType;
    private long userId;
    private Long viewGroupId;
    private RangeEnum entityRange;

    public long getEntityId() {
        return entityId;
    }

    public void setEntityId(long entityId) {
        this.entityId = entityId;
    }

    public EntityTypeEnum getEntityType() {
        return entityType;
    }

    public void setEntityType(EntityTypeEnum entityType) {
        this.entityType = entityType;
    }

    public boolean isEntityExclude() {
        return entityExclude;
    }

    public void setEntityExclude(boolean entityExclude) {
        this.entityExclude = entityExclude;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public TemplateTypeEnum getTemplateType() {
        return templateType;
    }

    public void setTemplateType(TemplateTypeEnum templateType) {
        this.templateType = templateType;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getViewGroupId() {
        return viewGroupId;
    }

    public void setViewGroupId(Long viewGroupId) {
        this.viewGroupId = viewGroupId;
    }

    public RangeEnum getEntityRange() {
        return entityRange;
    }

    public void setEntityRange(RangeEnum entityRange) {
        this.entityRange = entityRange;
    }
}
