/*
 * Groups allocation detail records into three lists: entity, mix and template. Each starts as an
 * empty ArrayList, so a getter returns null only after a setter is given null.
 */
package kd.epm.eb.common.approveBill.Entity;

import java.util.ArrayList;
import java.util.List;

public class AllocateRecord {
    private List<AllocateDetailRecord> entityRecords = new ArrayList<>();
    private List<AllocateDetailRecord> mixRecords = new ArrayList<>();
    private List<AllocateDetailRecord> templateRecords = new ArrayList<>();

    public List<AllocateDetailRecord> getEntityRecords() {
        return entityRecords;
    }

    /**
     * Replaces the list reference outright; the earlier list is neither merged nor cleared, and
     * callers holding it keep the old object.
     */
    public void setEntityRecords(List<AllocateDetailRecord> entityRecords) {
        this.entityRecords = entityRecords;
    }

    public List<AllocateDetailRecord> getMixRecords() {
        return mixRecords;
    }

    public void setMixRecords(List<AllocateDetailRecord> mixRecords) {
        this.mixRecords = mixRecords;
    }

    public List<AllocateDetailRecord> getTemplateRecords() {
        return templateRecords;
    }

    public void setTemplateRecords(List<AllocateDetailRecord> templateRecords) {
        this.templateRecords = templateRecords;
    }

}
