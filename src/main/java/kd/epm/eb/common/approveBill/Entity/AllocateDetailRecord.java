/*
 * Holds one allocation record: its id, name and version, a single template id and a list of
 * TemplateEntryPojo entries, an entity id with an int range, and entityRangeMap from Long keys to
 * Integer values, all set through plain setters.
 */
package kd.epm.eb.common.approveBill.Entity;

import kd.epm.eb.common.pojo.TemplateEntryPojo;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllocateDetailRecord {
    /**
     * The map and the templates list are stored by reference, not copied, and read null until set.
     */
    private Map<Long, Integer> entityRangeMap;
    private Long recordId;
    private String recordName;
    /**
     * The primitive version and range read 0 when unset, while the boxed recordId, template and
     * entity read null.
     */
    private long recordVersion;
    private Long template;
    private List<TemplateEntryPojo> templates;
    private Long entity;
    private int range;

    public Map<Long, Integer> getEntityRangeMap() {
        return entityRangeMap;
    }

    public void setEntityRangeMap(Map<Long, Integer> entityRangeMap) {
        this.entityRangeMap = entityRangeMap;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getRecordName() {
        return recordName;
    }

    public void setRecordName(String recordName) {
        this.recordName = recordName;
    }

    public long getRecordVersion() {
        return recordVersion;
    }

    public void setRecordVersion(long recordVersion) {
        this.recordVersion = recordVersion;
    }

    public Long getTemplate() {
        return template;
    }

    public void setTemplate(Long template) {
        this.template = template;
    }

    public List<TemplateEntryPojo> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TemplateEntryPojo> templates) {
        this.templates = templates;
    }

    public Long getEntity() {
        return entity;
    }

    public void setEntity(Long entity) {
        this.entity = entity;
    }

    public int getRange() {
        return range;
    }

    public void setRange(int range) {
        this.range = range;
    }
}
