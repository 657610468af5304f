/*
 * Maps one dimension setting of an apply template, made up of dimension number, use type and table
 * setting id, to and from the stored eb_applytemplate_dimcfg object. convertToEntity resolves the
 * table setting reference through ApplyTemplateColCfgEntity.refId, so a referenced object, number
 * or text each becomes a Long. convertToDynamic builds a new object and sets its id only when the
 * id is neither null nor 0.
 */
package kd.epm.eb.common.applyTemplate.entity;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
public class ApplyTemplateDimCfgEntity {
    private String dimnum;
    /**
     * Raw code as stored, such as "2"; it is never checked against DimUseTypeEnum.
     */
    private String usetype;
    private Long tablecfgid;

    public String getDimnum() {
        return dimnum;
    }

    public void setDimnum(String dimnum) {
        this.dimnum = dimnum;
    }

    public String getUsetype() {
        return usetype;
    }

    public void setUsetype(String usetype) {
        this.usetype = usetype;
    }

    public Long getTablecfgid() {
        return tablecfgid;
    }

    public void setTablecfgid(Long tablecfgid) {
        this.tablecfgid = tablecfgid;
    }


    /**
     * Null or 0 means unsaved, and convertToDynamic then leaves the new object's id as created.
     */
    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** A dimension setting from a stored object of eb_applytemplate_dimcfg. */
    public static ApplyTemplateDimCfgEntity convertToEntity(DynamicObject obj) {
        ApplyTemplateDimCfgEntity entity = new ApplyTemplateDimCfgEntity();
        // obj is dereferenced at once, so it must not be null.
        entity.setId(obj.getLong("id"));
        entity.setDimnum(obj.getString("dimnum"));
        entity.setUsetype(obj.getString("usetype"));
        entity.setTablecfgid(ApplyTemplateColCfgEntity.refId(obj.get("tablecfgid")));
        return entity;
    }

    /** A new stored object of eb_applytemplate_dimcfg holding this setting. */
    public DynamicObject convertToDynamic() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("eb_applytemplate_dimcfg");
        if (id != null && id != 0L) {
            obj.set("id", id);
        }
        obj.set("dimnum", dimnum);
        obj.set("usetype", usetype);
        // Stored as a plain Long id, not as a referenced object.
        obj.set("tablecfgid", tablecfgid);
        return obj;
    }
}
