/*
 * Holds one template permission grant and turns it into a new eb_templateuser_entity row. The
 * grant is to a user or user group, for a template and an entity, with the entity's range and an
 * exclusion flag. The setters fill the fields, and toDynamicObject copies them over, writing enums
 * as their codes and the range as its index in text.
 */
package kd.epm.eb.common.templateperm;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Date;
import kd.epm.eb.common.enums.RangeEnum;

public class TemplateUserVo {
    private long entityId;
    private EntityTypeEnum entityType;
    private boolean entityExclude;
    private long id;
    private long templateId;
    private TemplateTypeEnum templateType;
    private long userId;
    /**
     * Boxed Long, so unlike the primitive ids it can stay null and is then written as null into
     * "viewgroup".
     */
    private Long viewGroupId;
    private RangeEnum entityRange;
    private UserTypeEnum userType;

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

    public UserTypeEnum getUserType() {
        return userType;
    }

    public void setUserType(UserTypeEnum userType) {
        this.userType = userType;
    }

    /** A new row of eb_templateuser_entity for this permission in the model, stamped with user and time. */
    public DynamicObject toDynamicObject(Long modelId, Long operatorId, Date now) {
        // Builds a fresh, unsaved object on each call; nothing is persisted here, so the caller
        // must save it.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_templateuser_entity");
        obj.set("modelid", modelId);
        // A null enum is written as null instead of failing, as for usertype and entitytype below.
        obj.set("templatetype", templateType == null ? null : templateType.getCode());
        // The template id goes into "applytemplate" only for APPLY; any other type, null included,
        // writes "templateid", and the other field stays unset.
        obj.set(templateType == TemplateTypeEnum.APPLY ? "applytemplate" : "templateid", templateId);
        obj.set("userid", userId);
        obj.set("usertype", userType == null ? null : userType.getCode());
        obj.set("entityid", entityId);
        obj.set("entitytype", entityType == null ? null : entityType.getCode());
        // Stored as the index in text form, e.g. index 1 becomes "1".
        obj.set("entity_range", entityRange == null ? null : String.valueOf(entityRange.getIndex()));
        obj.set("entity_exclude", entityExclude);
        obj.set("viewgroup", viewGroupId);
        // The operator is both creator and modifier, and both dates get the same instant.
        obj.set("creator", operatorId);
        obj.set("createdate", now);
        obj.set("modifier", operatorId);
        obj.set("modifydate", now);
        return obj;
    }
}
