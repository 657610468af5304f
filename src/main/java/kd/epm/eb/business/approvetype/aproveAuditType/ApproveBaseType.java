/*
 * Form-side logic for an approval type, holding the form view and data model and offering
 * overridable hooks that by default do nothing or return fixed values. The concrete helpers read
 * the checked nodes of the temp_tree tree against a TreeNode root fetched with getCache, and turn
 * allocation entry rows into calls to buildDetailRecords. They then narrow a QFilter to the
 * gathered template ids and to the entity ids plus their ancestors from the model's Entity
 * dimension cache. The panel helpers only move panel keys between two lists the caller passes in.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.CommonMethod;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;

public class ApproveBaseType implements CommonMethod {

    private IFormView view;
    private IDataModel model;

    public ApproveBaseType(IFormView view, IDataModel model) {
        this.view = view;
        this.model = model;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public IPageCache getPageCache() {
        return getView().getPageCache();
    }

    /**
     * The cast is unchecked, so asking for the wrong control type fails with a ClassCastException
     * where the result is assigned, not here.
     */
    public <T extends Control> T getControl(String key) {
        return (T) getView().getControl(key);
    }


    /**
     * A null model id becomes 0, so addEntityQFilter always gets a non-null key for
     * ModelCacheContext.getOrCreate.
     */
    public Long getModelId() {
        Long modelId = (Long) getValue("model", "id");
        if (modelId == null) {
            modelId = 0L;
        }
        return modelId;
    }


    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {

    }

    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, TemplateEntryPojo> templateBaseInfo) {
        return new AllocateRecord();
    }

    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities, QFilter qFilter, Long templateId
                 , String template, Long entityId, String entityRange){

    }


    /**
     * changeVisible takes the hidden list first, so temp_panel is removed from unVisiblePanels and
     * added to visiblePanels.
     */
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels){
        changeVisible(unVisiblePanels, visiblePanels, "temp_panel");
    }

    public void loadTree(Long bizModelId) {

    }
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId,
                                           String templateType, long entityId, String range, String name, long dataVersion) {

    }

    public void bindAllocateRecord(List<DynamicObject> entryEntity, Long modelId) {

    }

    public void updateTreeShowType(String showType){

    }

    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId) {

    }

    public boolean checkSelfRecordConflict(AllocateRecord toAllocateRecord, Long viewId) {
        return false;
    }

    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        return false;
    }

    /**
     * The default reports the detail data as changed whatever the input.
     */
    public boolean checkDetailDataChanged(List<DynamicObject> curVersionRecords, AllocateRecord allocateRecord) {
        return true;
    }

    public List<MemberQuoteDao> getMemberQuotes(DynamicObjectCollection records, Long pkId, Long modelId) {
        return new ArrayList<>(16);
    }

    public void removeHasAllocateRecords(AllocateRecord toAllocateRecord) {

    }

    /**
     * A checked node is skipped when it is missing from the root, has id "0", is flagged isParent,
     * has an empty parentid, carries no data, or has noDetail "true". Each kept node also goes
     * into templateBaseInfo by id. A repeated id overwrites the map entry but is added to the list
     * twice. Example: node 1001 with data number T1 and no templatetype yields a pojo of type "0".
     */
    protected List<TemplateEntryPojo> getSelectedTemplates(Map<Long, TemplateEntryPojo> templateBaseInfo) {
        TreeView treeView = getControl("temp_tree");
        List<Map<String, Object>> checkedNodes = treeView.getTreeState().getCheckedNodes();
        List<TemplateEntryPojo> templateList = new ArrayList<>(16);
        TreeNode tempRoot = getCache("temp_tree", TreeNode.class);
        for (Map<String, Object> checkedNode : checkedNodes) {
            String pkId = checkedNode.get("id").toString();
            String parentId = checkedNode.get("parentid").toString();
            Long id = ConvertUtils.toLong(pkId);
            TreeNode treeNode = tempRoot.getTreeNode(pkId, 10);
            if(treeNode == null || "0".equals(treeNode.getId()) || Convert.toBool(checkedNode.get("isParent"), false) || StringUtils.isEmpty(parentId)){
                continue;
            }
            Object data = treeNode.getData();
            if (data == null) {
                continue;
            }
            Map<String, String> baseInfo = (Map<String, String>) data;
            String noDetail = baseInfo.getOrDefault("noDetail", "false");
            if("true".equals(noDetail)){
                continue;
            }
            TemplateEntryPojo template = new TemplateEntryPojo(id, baseInfo.getOrDefault("number", ""), baseInfo.getOrDefault("name", ""), baseInfo.getOrDefault("templatetype", "0"));
            templateBaseInfo.put(id, template);
            templateList.add(template);
        }
        return templateList;
    }

    /**
     * The ids are copied so the caller's collection is left alone. Adding 0L keeps the in-list
     * non-empty and also matches rows whose template is 0. A null filter is a no-op.
     */
    public void addTemplateQFilter(QFilter qFilter, Collection<Long> templates) {
        if(qFilter == null){
            return;
        }
        List<Long> queryTemplates = new ArrayList<>(templates);
        queryTemplates.add(0L);
        qFilter.and("entryentity.template", "in", queryTemplates);
    }

    /**
     * Seeding ancestors with the requested ids stops a requested id from being queued again when
     * it is also a parent. Example: A has parent B, B has parent C, and C has parent 0, which
     * gives toQuery [A, B, C, 0].
     */
    public void addEntityQFilter(Collection<Long> memberIds, QFilter qFilter) {
        if(qFilter == null){
            return;
        }
        Set<Long> ancestors = new HashSet<>(memberIds);
        List<Long> toQuery = new ArrayList<>(memberIds);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
        // The member lookup runs against the dimension from the model cache, so ids not found in
        // it add no ancestors.
        for (Long memberId : memberIds) {
            addAncestors(ancestors, dimension, toQuery, memberId);
        }
        toQuery.add(0L);
        qFilter.and("entryentity.entity", "in", toQuery);
    }

    /**
     * The recursion climbs one parent at a time. It stops at an unknown member, a null or 0
     * parent, or a parent already in the set, and that last check also ends any cycle.
     */
    private static void addAncestors(Set<Long> ancestors, Dimension dimension, List<Long> toQueryEntityIds, Long memberId) {
        Member member = dimension.getMember(0L, memberId);
        if (member == null) {
            return;
        }
        Long parentId = member.getParentId();
        if (parentId == null || parentId == 0) {
            return;
        }
        if (ancestors.add(parentId)) {
            toQueryEntityIds.add(parentId);
            addAncestors(ancestors, dimension, toQueryEntityIds, parentId);
        }
    }

    /**
     * Rows come from entryentity_allocate, and the gathered template and entity ids are then added
     * to qFilter through the two filter helpers.
     */
    public AllocateRecord buildHasAllocateRecords(QFilter qFilter) {
        AllocateRecord record = new AllocateRecord();
        DynamicObjectCollection allocatedEntity = getModel().getEntryEntity("entryentity_allocate");
        Set<Long> toQueryTemplates = new HashSet<>(16);
        Set<Long> toQueryEntities = new HashSet<>(16);
        for (DynamicObject allocateEntry : allocatedEntity) {
            String allocateSign = allocateEntry.getString("allocatesign");
            // allocatesign must split into exactly templateId!templateType!entityId. Example:
            // "1001!0!2002" gives template 1001, type "0" and entity 2002, while "1001!0!" splits
            // into two parts and the row is skipped.
            String[] split = allocateSign.split("!");
            if(split.length != 3){
                continue;
            }
            Long templateId = IDUtils.toLong(split[0]);
            String templateType = split[1];
            Long entityId = IDUtils.toLong(split[2]);
            String entityRange = allocateEntry.getString("entityrange");
            // In this class buildDetailRecords does nothing, so the sets stay empty and the
            // filters match only id 0.
            buildDetailRecords(record, toQueryTemplates, toQueryEntities, qFilter, templateId, templateType, entityId, entityRange);
        }
        addTemplateQFilter(qFilter, toQueryTemplates);
        addEntityQFilter(toQueryEntities,qFilter);
        return record;
    }

    /**
     * Unlike the overload above, this one adds no filters and fills the caller's sets only through
     * buildDetailRecords. It also reads the range from entity_range rather than entityrange.
     */
    public AllocateRecord buildHasAllocateRecords(List<DynamicObject> allocatedEntity, Set<Long> toQueryTemplates, Set<Long> toQueryEntities, QFilter qFilter) {
        AllocateRecord record = new AllocateRecord();
        for (DynamicObject allocateEntry : allocatedEntity) {
            String templateType = allocateEntry.getString("templatetype");
            Long templateId;
            // APPLY rows keep their template in applytemplate, and every other type uses template.
            if(TemplateTypeEnum.APPLY.getCode().equals(templateType)){
                templateId = allocateEntry.getLong("applytemplate.id");
            } else {
                templateId = allocateEntry.getLong("template.id");
            }
            Long entityId = allocateEntry.getLong("entity.id");
            String entityRange = allocateEntry.getString("entity_range");
            buildDetailRecords(record, toQueryTemplates, toQueryEntities, qFilter, templateId, templateType, entityId, entityRange);
        }
        return record;
    }

    /**
     * A non-zero bizModelId shows temp_panel. Otherwise the lists are passed swapped, so
     * auditrange leaves visiblePanels and joins unVisiblePanels.
     */
    public void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels, Long bizModelId) {
        if (bizModelId != null && bizModelId != 0L) {
            setPanelVisible(unVisiblePanels, visiblePanels);
            return;
        }
        changeVisible(visiblePanels, unVisiblePanels, "auditrange");
    }

    /**
     * Only the lists change. remove drops a single occurrence, and add can leave a duplicate if
     * the key is already visible.
     */
    protected void changeVisible(List<String> unVisiblePanels, List<String> visiblePanels, String movePanelKey) {
        unVisiblePanels.remove(movePanelKey);
        visiblePanels.add(movePanelKey);
    }

    /**
     * An empty key is ignored. Otherwise the label shows the count, and the same count is stored
     * under the label key with putCache.
     */
    protected void updateLabelValue(String labelKey, int count) {
        if (StringUtils.isEmpty(labelKey)) {
            return;
        }
        Label label = this.getControl(labelKey);
        label.setText(String.valueOf(count));
        putCache(labelKey, count);
    }
}
