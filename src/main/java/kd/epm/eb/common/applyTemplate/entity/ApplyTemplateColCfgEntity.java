/*
 * Maps one column setting of an apply template between this plain object and the stored
 * eb_applytemplate_colcfg object. convertToEntity reads a loaded object whose audit-trail entries
 * sit in its entryentity collection. convertToEntity2 reads flat query rows of one setting: the
 * first row gives the header fields, and each row gives one audit-trail pair. convertToDynamic
 * builds a new object in the other direction, and refId, shared with ApplyTemplateDimCfgEntity,
 * turns a reference value into a Long id.
 */
package kd.epm.eb.common.applyTemplate.entity;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.ArrayList;
import java.util.List;

public class ApplyTemplateColCfgEntity {
    /**
     * Code strings are held exactly as stored; nothing here checks them against ColCfgPropEnum.
     */
    private String aggregate;
    private Long applytemplateid;
    private List<ApplyTemplateAtCfgEntity> atCfgEntities;
    private String colkey;
    private String edittype;
    private String formtype;
    private String summarydisplay;
    private String applytemplatenumber;

    public String getAggregate() {
        return aggregate;
    }

    public void setAggregate(String aggregate) {
        this.aggregate = aggregate;
    }

    public Long getApplytemplateid() {
        return applytemplateid;
    }

    public void setApplytemplateid(Long applytemplateid) {
        this.applytemplateid = applytemplateid;
    }

    public List<ApplyTemplateAtCfgEntity> getAtCfgEntities() {
        return atCfgEntities;
    }

    public void setAtCfgEntities(List<ApplyTemplateAtCfgEntity> atCfgEntities) {
        this.atCfgEntities = atCfgEntities;
    }

    public String getColkey() {
        return colkey;
    }

    public void setColkey(String colkey) {
        this.colkey = colkey;
    }

    public String getEdittype() {
        return edittype;
    }

    public void setEdittype(String edittype) {
        this.edittype = edittype;
    }

    public String getFormtype() {
        return formtype;
    }

    public void setFormtype(String formtype) {
        this.formtype = formtype;
    }

    public String getSummarydisplay() {
        return summarydisplay;
    }

    public void setSummarydisplay(String summarydisplay) {
        this.summarydisplay = summarydisplay;
    }

    public String getApplytemplatenumber() {
        return applytemplatenumber;
    }

    public void setApplytemplatenumber(String applytemplatenumber) {
        this.applytemplatenumber = applytemplatenumber;
    }


    /**
     * Null for a setting not saved yet. convertToDynamic treats null and 0 alike and leaves the
     * new object's id as created.
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** A column setting from a stored object of eb_applytemplate_colcfg, with its audit-trail entries. */
    public static ApplyTemplateColCfgEntity convertToEntity(DynamicObject obj) {
        ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity();
        // obj is dereferenced at once, so it must not be null.
        entity.setId(obj.getLong("id"));
        // The template field may hold a referenced object, a number or text; refId reduces each of
        // these to a Long id.
        entity.setApplytemplateid(refId(obj.get("applytemplateid")));
        entity.setApplytemplatenumber(obj.getString("applytemplatenumber"));
        entity.setColkey(obj.getString("colkey"));
        entity.setFormtype(obj.getString("formtype"));
        entity.setEdittype(obj.getString("edittype"));
        entity.setAggregate(obj.getString("aggregate"));
        entity.setSummarydisplay(obj.getString("summarydisplay"));
        // Always set, so callers get an empty list rather than null when there are no entries.
        List<ApplyTemplateAtCfgEntity> atCfgs = new ArrayList<>(4);
        DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
        // A missing entry collection leaves the list empty instead of failing.
        if (entries != null) {
            for (DynamicObject entry : entries) {
                ApplyTemplateAtCfgEntity at = new ApplyTemplateAtCfgEntity();
                at.setAuditTrailUse(entry.getString("audittrailuse"));
                at.setAuditTrailMemNum(entry.getString("audittrailnum"));
                atCfgs.add(at);
            }
        }
        entity.setAtCfgEntities(atCfgs);
        return entity;
    }

    /** A column setting from the flat query rows of one setting (one row per audit-trail entry). */
    public static ApplyTemplateColCfgEntity convertToEntity2(List<DynamicObject> rows) {
        ApplyTemplateColCfgEntity entity = new ApplyTemplateColCfgEntity();
        List<ApplyTemplateAtCfgEntity> atCfgs = new ArrayList<>(4);
        // The list is attached before the empty check. A null or empty input therefore yields an
        // entity with an empty audit-trail list and every other field null.
        entity.setAtCfgEntities(atCfgs);
        if (rows == null || rows.isEmpty()) {
            return entity;
        }
        // Header fields are read only from the first row. If rows of two settings are passed
        // together, the first row's header wins, while the pairs of all rows are collected.
        DynamicObject first = rows.get(0);
        entity.setId(first.getLong("id"));
        entity.setApplytemplateid(refId(first.get("applytemplateid")));
        entity.setApplytemplatenumber(first.getString("applytemplatenumber"));
        entity.setColkey(first.getString("colkey"));
        entity.setFormtype(first.getString("formtype"));
        entity.setEdittype(first.getString("edittype"));
        entity.setAggregate(first.getString("aggregate"));
        entity.setSummarydisplay(first.getString("summarydisplay"));
        for (DynamicObject row : rows) {
            // Entry values come under the entryentity.-prefixed keys; each row carries at most one
            // pair.
            String use = row.getString("entryentity.audittrailuse");
            String num = row.getString("entryentity.audittrailnum");
            // A row is skipped only when use and number are both null or blank. A setting without
            // entries still arrives as one row with blank entry fields, and this check keeps that
            // row from adding an empty pair. For example, rows ("1","A") and (null,"  ") yield one
            // pair. A row with only one of the two set is kept.
            if ((use == null || use.trim().isEmpty()) && (num == null || num.trim().isEmpty())) {
                continue;
            }
            ApplyTemplateAtCfgEntity at = new ApplyTemplateAtCfgEntity();
            at.setAuditTrailUse(use);
            at.setAuditTrailMemNum(num);
            atCfgs.add(at);
        }
        return entity;
    }

    /** A new stored object of eb_applytemplate_colcfg holding this setting. */
    public DynamicObject convertToDynamic() {
        // A fresh object on each call, holding only what this entity carries; nothing is loaded
        // from storage.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_colcfg");
        // Null and 0 both mean no id. With id 0, for example, the new object keeps the id it was
        // created with.
        if (id != null && id != 0L) {
            obj.set("id", id);
        }
        // Set as the raw Long id, not as a referenced object.
        obj.set("applytemplateid", applytemplateid);
        obj.set("applytemplatenumber", applytemplatenumber);
        obj.set("colkey", colkey);
        obj.set("formtype", formtype);
        obj.set("edittype", edittype);
        obj.set("aggregate", aggregate);
        obj.set("summarydisplay", summarydisplay);
        // A null or empty list adds no entries; otherwise one entry is added per item, in list
        // order.
        if (atCfgEntities != null && !atCfgEntities.isEmpty()) {
            DynamicObjectCollection entries = obj.getDynamicObjectCollection("entryentity");
            for (ApplyTemplateAtCfgEntity at : atCfgEntities) {
                DynamicObject entry = entries.addNew();
                entry.set("audittrailuse", at.getAuditTrailUse());
                entry.set("audittrailnum", at.getAuditTrailMemNum());
            }
        }
        return obj;
    }

    /**
     * Package-private so ApplyTemplateDimCfgEntity can share it. A DynamicObject yields its "id"
     * field and null yields null. A Number is narrowed with longValue, so 12.7 becomes 12.
     * Anything else is parsed from its text: "123" gives 123L, while "12a" or "" makes
     * Long.valueOf throw NumberFormatException.
     */
    static Long refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }
}
