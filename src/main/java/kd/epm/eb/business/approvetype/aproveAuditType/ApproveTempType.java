/*
 * Approval type that allocates by template only. It loads just the template tree, shows only the
 * template panel, and keeps all allocation in the template records of AllocateRecord. Database
 * rows are merged into one record per approval-type id through a map that the caller supplies. The
 * on-screen selection becomes a single record, and its template ids are also added to the caller's
 * query filter.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.pojo.TemplateEntryPojo;

/**
 * 按模板分配的审批类型（审批类型 "0"）：只按模板分配，没有组织维度。模板树与分录绑定沿用
 * ApproveMixType，分配记录全部记入 AllocateRecord 的模板记录。
 */
public class ApproveTempType extends ApproveMixType {

    public ApproveTempType(IFormView view, IDataModel model) {
        super(view, model);
    }

    @Override
    public void loadTree(Long bizModelId) {
        loadTemplateTree(bizModelId);
    }

    @Override
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {
        changeVisible(unVisiblePanels, visiblePanels, "temp_panel");
    }

    private List<AllocateDetailRecord> templateRecords(AllocateRecord allocateRecord) {
        // Creates and attaches the list on first use, so whatever callers add to the returned list
        // also appears in allocateRecord.
        List<AllocateDetailRecord> records = allocateRecord.getTemplateRecords();
        if (records == null) {
            records = new ArrayList<>(16);
            allocateRecord.setTemplateRecords(records);
        }
        return records;
    }

    /**
     * 数据库中的一行分配分录：同一审批类型（pkId）的各行合成一条模板分配记录
     */
    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId,
                                           long templateId, String templateType, long entityId, String range, String name, long dataVersion) {
        // recordMap must be shared across the rows of one load: the first row for a pkId creates
        // the record and adds it to allocateRecord once, and later rows only add templates to it.
        AllocateDetailRecord record = recordMap.get(pkId);
        if (record == null) {
            record = new AllocateDetailRecord();
            record.setRecordId(pkId);
            record.setRecordName(name);
            record.setRecordVersion(dataVersion);
            record.setTemplates(new ArrayList<>(16));
            recordMap.put(pkId, record);
            templateRecords(allocateRecord).add(record);
        }
        // A template id of 0 marks a row without a template; the record is still created but gains
        // no template.
        if (templateId != 0L) {
            TemplateEntryPojo template = new TemplateEntryPojo(templateId, templateType);
            // A template already in the list under TemplateEntryPojo equality is not added again.
            if (!record.getTemplates().contains(template)) {
                record.getTemplates().add(template);
            }
        }
    }

    /**
     * 界面上勾选的模板组成一条待分配的模板记录，并把这些模板加到查询已分配记录的过滤条件中
     */
    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, TemplateEntryPojo> templateBaseInfo) {
        AllocateRecord allocateRecord = new AllocateRecord();
        // Example: two ticked templates give one record holding both, with no record id or name;
        // with none ticked there is no record, and isRecordEmpty reports it as empty.
        List<TemplateEntryPojo> templates = getSelectedTemplates(templateBaseInfo);
        AllocateDetailRecord record = new AllocateDetailRecord();
        record.setTemplates(new ArrayList<>(templates));
        List<AllocateDetailRecord> records = templateRecords(allocateRecord);
        if (!templates.isEmpty()) {
            records.add(record);
        }
        // The filter is extended even when nothing is selected, in that case with an empty id
        // list.
        addTemplateQFilter(qFilter, templates.stream().map(TemplateEntryPojo::getId).collect(Collectors.toList()));
        return allocateRecord;
    }

    /**
     * 没有任何模板时为空记录
     */
    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        List<AllocateDetailRecord> records = allocateRecord.getTemplateRecords();
        if (records == null || records.isEmpty()) {
            return true;
        }
        // A list whose records all have null or empty template lists still counts as empty.
        for (AllocateDetailRecord record : records) {
            if (record.getTemplates() != null && !record.getTemplates().isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
