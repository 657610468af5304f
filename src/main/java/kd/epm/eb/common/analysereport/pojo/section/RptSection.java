/*
 * Describes a report section and builds one from its stored object. of() copies the plain fields,
 * turns the template reference into an id, and parses the two member JSON texts through
 * parseMembers. parseMembers keeps each text's dimension order in a LinkedHashMap.
 */
package kd.epm.eb.common.analysereport.pojo.section;

import java.util.LinkedHashMap;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import java.util.Map;

public class RptSection {
    private Long id;
    private String name;
    private String number;
    private Map<String,MultiTypeMember> orderDimInfo = new LinkedHashMap<>();
    private Map<String, MultiTypeMember> pageViewDimInfo = new LinkedHashMap<>();
    private Long templateId;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String,MultiTypeMember> getOrderDimInfo() {
        return orderDimInfo;
    }

    public void setOrderDimInfo(Map<String,MultiTypeMember> orderDimInfo) {
        this.orderDimInfo = orderDimInfo;
    }

    public Map<String, MultiTypeMember> getPageViewDimInfo() {
        return pageViewDimInfo;
    }

    public void setPageViewDimInfo(Map<String, MultiTypeMember> pageViewDimInfo) {
        this.pageViewDimInfo = pageViewDimInfo;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }


    /**
     * A report section from its stored object (entity eb_rptsection): id, number, name, template, and the
     * dimension members that pick the report ("orderdiminfo") and its page view ("pageviewdiminfo"), each a
     * JSON object of dimension number to member. Null when no object is given.
     */
    public static RptSection of(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        RptSection section = new RptSection();
        section.setId(obj.getLong("id"));
        section.setNumber(obj.getString("number"));
        section.setName(obj.getString("name"));
        Object template = obj.get("template");
        // The template may come as a loaded object or as a bare value; a loaded object gives its
        // own id, so both forms end as the same Long.
        if (template instanceof DynamicObject) {
            section.setTemplateId(((DynamicObject) template).getLong("id"));
        } else if (template != null) {
            // Any other non-null value is read through its text, so 42 or "42" both give 42L. A
            // text that is not a whole number throws NumberFormatException, and a null template
            // leaves templateId null.
            section.setTemplateId(Long.valueOf(String.valueOf(template)));
        }
        section.setOrderDimInfo(parseMembers(obj.getString("orderdiminfo")));
        section.setPageViewDimInfo(parseMembers(obj.getString("pageviewdiminfo")));
        return section;
    }

    private static Map<String, MultiTypeMember> parseMembers(String json) {
        Map<String, MultiTypeMember> result = new LinkedHashMap<>(16);
        // Null or blank text gives an empty map rather than null, so the section's two member maps
        // are never null after of().
        if (json == null || json.trim().isEmpty()) {
            return result;
        }
        JSONObject obj = JSON.parseObject(json);
        for (String dim : obj.keySet()) {
            // fastjson binds each value to MultiTypeMember. For example,
            // {"a":{"memberNumber":"m1"}} gives one entry under a, with only memberNumber set and
            // the id, type and view left null.
            result.put(dim, obj.getObject(dim, MultiTypeMember.class));
        }
        return result;
    }
}
