/*
 * Builds and binds the template side of an allocation form that mixes budget templates and apply
 * templates. loadTree fills the temp_tree control with a fixed root that holds two branches. The
 * budget branch is built from catalog and template queries gathered into a parent-to-children map
 * and walked recursively. The apply branch is read from its own catalog table. The combined
 * template count goes to a label and the root node is cached. bindAllocateRecord rebuilds the
 * allocation entry rows from stored records, with template and entity binding split into
 * overridable steps.
 */
package kd.epm.eb.business.approvetype.aproveAuditType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.approveBill.Entity.AllocateDetailRecord;
import kd.epm.eb.common.approveBill.Entity.AllocateRecord;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.TemplateEntryPojo;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 按预算模板或者申报模板
 *
 */
public class ApproveMixType extends ApproveBaseType {

    public ApproveMixType(IFormView view, IDataModel model) {
        super(view, model);
    }

    @Override
    public void loadTree(Long bizModelId) {
        // The template tree is built first, then the loadOtherTree hook runs; that hook does
        // nothing in this class.
        loadTemplateTree(bizModelId);
        loadOtherTree(bizModelId);
    }

    protected void loadOtherTree(Long bizModelId){

    }

    @Override
    protected void setPanelVisible(List<String> unVisiblePanels, List<String> visiblePanels) {

    }

    @Override
    public void buildAllocatedRecordFromDB(Map<Long, AllocateDetailRecord> recordMap, AllocateRecord allocateRecord, long pkId, long templateId, String templateType, long entityId, String range, String name, long dataVersion) {

    }

    @Override
    protected void buildDetailRecords(AllocateRecord record, Set<Long> toQueryTemplates, Set<Long> toQueryEntities, QFilter qFilter, Long templateId, String templateType, Long entityId, String entityRange) {

    }

    @Override
    public AllocateRecord buildToAllocateRecordAndFilter(QFilter qFilter, Map<Long, TemplateEntryPojo> templateBaseInfo) {
        // The arguments are not read; a freshly constructed record is returned with nothing added
        // to it.
        AllocateRecord allocateRecord = new AllocateRecord();
        return allocateRecord;
    }


    @Override
    public void fillAllocateEntry(AllocateRecord allocateRecord, DynamicObjectCollection records, long curDataVersion, String type) {
    }


    @Override
    public void bindAllocateRecord(List<DynamicObject> records, Long modelId) {
        // Null or empty input leaves the existing entry rows untouched; only a non-empty list
        // clears and rebuilds them.
        if (records == null || records.size() == 0) {
            return;
        }
        // 清空界面上的数据
        this.getModel().deleteEntryData("entryentity_allocate");
        for (DynamicObject obj : records) {
            // The row is created before the template is checked, so a record without a template
            // still leaves a row, with no template columns and no allocatesign.
            int rowIndex = this.getModel().createNewEntryRow("entryentity_allocate");
            TemplateEntryPojo temp = bindTemplateCols(obj, rowIndex);
            if (temp == null) {
                continue;
            }
            // Entity binding runs only once a template was found; in this class it yields 0.
            Long entityId = bindEntityCols(obj, modelId, rowIndex);

            // The sign joins template id, template type and entity id with '!', so template 1001
            // with type code t and entity 0 gives "1001!t!0".
            this.getModel().setValue("allocatesign", temp.getId() + "!" + temp.getType() + "!" + entityId, rowIndex);
        }
    }

    @Override
    public boolean isRecordEmpty(AllocateRecord allocateRecord) {
        // Emptiness is decided by the mix-record list alone.
        return allocateRecord.getMixRecords().size() == 0;
    }

    @Override
    public boolean checkDetailDataChanged(List<DynamicObject> detailRecords, AllocateRecord allocateRecord) {
        // Always reports no change, whatever the arguments.
        return false;
    }

    protected TemplateEntryPojo bindTemplateCols(DynamicObject obj, int rowIndex) {
        // A missing or empty templatetype falls back to the budget code.
        String templateType = StringUtils.isEmpty(obj.getString("templatetype")) ? TemplateTypeEnum.BUDGET.getCode() : obj.getString("templatetype");
        DynamicObject template;
        // Only the apply type reads the applytemplate reference; every other type, budget
        // included, reads template.
        if (TemplateTypeEnum.APPLY.getCode().equals(templateType)) {
            template = obj.getDynamicObject("applytemplate");
        } else {
            template = obj.getDynamicObject("template");
        }

        // A null here makes bindAllocateRecord skip entity binding and the sign for this row.
        if (template == null) {
            return null;
        }
        this.getModel().setValue("tempnumber", template.getString("number"), rowIndex);
        this.getModel().setValue("tempname", template.getString("name"), rowIndex);
        this.getModel().setValue("temptype", templateType, rowIndex);
        return new TemplateEntryPojo(template.getLong("id"), templateType);
    }

    /**
     * Entity-column hook; this class binds nothing and returns 0 as the entity id.
     */
    protected Long bindEntityCols(DynamicObject obj, Long modelId, int rowIndex) {
        Long entityId = 0L;
        return entityId;
    }

    @Override
    public void addToHasAllocateRecordEntry(AllocateRecord toAllocateRecord, Map<Long, TemplateEntryPojo> templateBaseInfo, Long viewId) {

    }

    protected void loadTemplateTree(Long bizModelId) {
        // Returns at once when the cache entry hasLoad_temp is true; a missing entry counts as
        // false, and this method never sets it.
        Boolean hasSearched = getCache("hasLoad_temp", Boolean.class, () -> false);
        if (hasSearched) {
            return;
        }

        Long modelId = this.getModelId();

        // This model filter is reused for the catalog, dataset and template queries.
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);

        DynamicObjectCollection templateCatalogs = QueryServiceHelper.query("eb_templatecatalog",
                "id, number, name, parent, sequence", new QFilter[]{qFilter});

        // relateMap maps a parent id to its child ids and holds both sub-catalogs and templates,
        // so buildTreeNodes walks both with one lookup.
        Map<Long, List<Long>> relateMap = new HashMap<>(16);
        Map<Long, BasedataPojo> catalogInfos = new HashMap<>(16);
        List<Long> topCatalogs = new ArrayList<>(16);
        List<Long> catalogs = new ArrayList<>(16);
        Map<Long, Integer> catalogSeq = new HashMap<>(16);
        long rootCatalog = 0;

        for (DynamicObject templateCatalog : templateCatalogs) {
            long pkId = templateCatalog.getLong("id");
            long parentId = templateCatalog.getLong("parent");
            String number = templateCatalog.getString("number");
            // The catalog with parent 0 and number root gets no node of its own; its direct
            // children become the top level of the budget branch.
            if (parentId == 0 && "root".equals(number)) {
                rootCatalog = pkId;
                continue;
            }
            List<Long> childCatalogs = relateMap.computeIfAbsent(parentId, k -> new ArrayList<>(16));
            // The contains check keeps a repeated row from adding the same child twice.
            if (!childCatalogs.contains(pkId)) {
                childCatalogs.add(pkId);
            }

            catalogInfos.put(pkId, new BasedataPojo(pkId, templateCatalog.getString("name"), number));
            catalogs.add(pkId);
            catalogSeq.put(pkId, templateCatalog.getInt("sequence"));
        }

        // 数据集过滤
        QFilter qFilter1 = new QFilter("businessmodel", QCP.equals, bizModelId);

        // Datasets must match both the model and the business model; their ids restrict which
        // templates are read.
        DynamicObjectCollection datasets = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{qFilter, qFilter1});
        Set<Long> datasetIds = datasets.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

        QFilter qFilter2 = new QFilter("dataset", QCP.in, datasetIds);

        // Only templates with status B or an empty status are read, sorted by number, which sets
        // the leaf order inside each catalog.
        qFilter2.and("templatestatus", QCP.in, Arrays.asList("B", ""));
        DynamicObjectCollection templates = QueryServiceHelper.query("eb_templateentity",
                "id, number, name, templatecatalog, templatestatus", new QFilter[]{qFilter, qFilter2}, "number");

        Map<Long, BasedataPojo> templateInfos = new HashMap<>(16);
        templates.forEach(e -> {
            long pkId = e.getLong("id");
            long catalogId = e.getLong("templatecatalog");
            // Templates are appended to the same child lists as sub-catalogs, after them, so
            // within a catalog sub-catalogs come first.
            List<Long> containTemplates = relateMap.computeIfAbsent(catalogId, k -> new ArrayList<>(16));
            if (!containTemplates.contains(pkId)) {
                containTemplates.add(pkId);
            }
            BasedataPojo basedataPojo = new BasedataPojo(pkId, e.getString("name"), e.getString("number"));
            templateInfos.put(pkId, basedataPojo);
        });
        // Without a root catalog, topCatalogs stays empty and the budget branch gets no children.
        if (rootCatalog != 0) {
            List<Long> rootRelates = relateMap.get(rootCatalog);
            if (rootRelates != null) {
                topCatalogs.addAll(rootRelates);
            }
        }


        int count = 0;
        TreeNode root = new TreeNode();
        {
            root.setId("0");
            root.setParentid("");
            root.setText(ResManager.loadKDString("全部", "ExecuteAnalyseUtil_2", "epm-eb-business", new Object[0]));
        }
        List<TreeNode> children = new ArrayList<>(2);
        TreeNode budgetTreeNode = new TreeNode();
        {
            budgetTreeNode.setId("1");
            budgetTreeNode.setText(ResManager.loadKDString("预算模板", "ReportSchemeEditPlugin_24", "epm-eb-formplugin", new Object[0]));
            children.add(budgetTreeNode);
        }

        // When no apply catalog root exists, a bare node with id 2 takes its place and adds 0
        // templates; otherwise the count stored by getApplyTemplateNode is parsed from its data.
        TreeNode applyTreeNode = getApplyTemplateNode(modelId, bizModelId);
        int applyTempCount = 0;
        if (applyTreeNode == null) {
            applyTreeNode = new TreeNode();
            applyTreeNode.setId("2");
        } else {
            Map<String, String> data = (Map<String, String>) applyTreeNode.getData();
            applyTempCount = Integer.parseInt(data.get("templateCount"));
        }
        applyTreeNode.setText(ResManager.loadKDString("申报模板", "ReportSchemeEditPlugin_25", "epm-eb-formplugin", new Object[0]));
        children.add(applyTreeNode);
        root.setChildren(children);

        // 重新排序
        List<Long> _catalogs = catalogs.stream().filter(topCatalogs::contains).sorted((o11, o2) -> {
            Integer seq1 = catalogSeq.get(o11);
            Integer seq2 = catalogSeq.get(o2);
            if (seq1 == null) {
                if (seq2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (seq2 == null) {
                    return 1;
                } else {
                    return seq1.compareTo(seq2);
                }
            }
        }).collect(Collectors.toList());
        topCatalogs.removeAll(_catalogs);
        topCatalogs.addAll(_catalogs);

        List<TreeNode> budgetChildren = new ArrayList<>(16);
        // count sums the template leaves under each top entry; entries without templates add no
        // node.
        for (Long catalog : topCatalogs) {
            count += buildTreeNodes(budgetChildren, relateMap, catalogInfos, templateInfos, "0", catalog);
        }
        if (budgetChildren.size() != 0) {
            budgetTreeNode.setChildren(budgetChildren);
        }

        TreeView tempTree = getControl("temp_tree");
        // Old nodes are removed before the new root is added, so a reload does not duplicate the
        // tree.
        tempTree.deleteAllNodes();
        tempTree.addNode(root);
        tempTree.expand(root.getId());

        // The total label adds the budget leaves and the apply templates; the focus label resets
        // to 0.
        updateLabelValue("label_temp_all", count + applyTempCount);
        updateLabelValue("label_temp_focus", 0);

        // The whole root, with its children, is cached under temp_tree.
        putCache("temp_tree", root);
    }

    /**
     * Appends the node for curNodeId to children and returns the number of template leaves beneath
     * it. Catalog ids are checked before template ids; an id in neither map adds nothing and
     * returns 0.
     */
    private int buildTreeNodes(List<TreeNode> children, Map<Long, List<Long>> relateMap, Map<Long, BasedataPojo> catalogInfos,
                               Map<Long, BasedataPojo> templateInfos, String parentId, Long curNodeId) {
        TreeNode treeNode = new TreeNode();
        BasedataPojo basedataPojo = catalogInfos.get(curNodeId);
        if (basedataPojo != null) {
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(false);

            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            // templatetype 0 代表预算
            data.put("templatetype", "0");
            treeNode.setData(data);

            int count = 0;
            List<TreeNode> children_new = new ArrayList<>(16);
            List<Long> relates = relateMap.get(curNodeId);
            if (relates != null) {
                for (Long relate : relates) {
                    count += buildTreeNodes(children_new, relateMap, catalogInfos, templateInfos, String.valueOf(curNodeId), relate);
                }
            }
            // A catalog is kept only if its subtree holds a template. Example: catalog C whose
            // sub-catalog D holds two templates returns 2 and both appear; if D held none, both
            // would return 0 and be left out.
            if (count != 0) {
                treeNode.setChildren(children_new);
                children.add(treeNode);
            }
            return count;
        }
        basedataPojo = templateInfos.get(curNodeId);
        if (basedataPojo != null) {
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(true);

            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            // templatetype 0 代表预算
            data.put("templatetype", "0");
            treeNode.setData(data);

            children.add(treeNode);
            // Each template counts as one leaf.
            return 1;
        }
        return 0;
    }

    /**
     * Builds the apply-template branch and returns its root catalog, or null when no catalog has
     * an empty or 0 parent.
     */
    private TreeNode getApplyTemplateNode(Long modelId, Long bizRangeId) {
        int templateCount = 0;
        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bizRangeId);
        QFilter modelQf = new QFilter("model", QCP.equals, modelId);
        QFilter tempStatusQf = new QFilter("templatestatus", QCP.equals, "1");
        QFilter datasetQf = new QFilter("dataset", QCP.in, datasetIds);
        Map<String, List<TreeNode>> map = new HashMap<>(16);
        // The templatetype column, aliased templatecatalog, is the key that groups templates under
        // catalog ids; only status 1 templates in the range's datasets are read, ordered by
        // number.
        try (DataSet templateDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplate", "eb_applytemplate", "id,name,number,templatetype as templatecatalog,templatestatus", new QFilter[]{modelQf, tempStatusQf, datasetQf}, "number");) {
            while (templateDataSet.hasNext()) {
                Row next = templateDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("number") + " " + next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(3);
                dataMap.put("number", next.getString("number"));
                dataMap.put("name", next.getString("name"));
                dataMap.put("templatetype", "1");
                treeNode.setData(dataMap);
                List<TreeNode> treeNodes = map.get(next.getString("templatecatalog"));
                treeNode.setParentid(next.getString("templatecatalog"));
                if (treeNodes == null) {
                    treeNodes = new ArrayList<>(16);
                    map.put(next.getString("templatecatalog"), treeNodes);
                }
                treeNodes.add(treeNode);
                // Every template read is counted, including any whose catalog is never read below.
                templateCount++;
            }
        }
        TreeNode rootNode = null;
        Map<String, TreeNode> catalogMap = new HashMap<>(16);
        // Ordering by level, then sequence, reads parents before their children, which the
        // catalogMap lookup for the parent relies on.
        try (DataSet catalogDataSet = QueryServiceHelper.queryDataSet("queryApplyTemplateCatalog", "eb_applytemplatelog", "id,name,number,parent", modelQf.toArray(), "level,sequence")) {
            while (catalogDataSet.hasNext()) {
                Row next = catalogDataSet.next();
                TreeNode treeNode = new TreeNode();
                treeNode.setId(next.getString("id"));
                treeNode.setLongNumber(next.getString("number"));
                treeNode.setText(next.getString("name"));
                Map<String, String> dataMap = new HashMap<>(16);
                dataMap.put("number", next.getString("number"));
                dataMap.put("name", next.getString("name"));
                dataMap.put("templatetype", "1");
                dataMap.put("noDetail", "true");
                treeNode.setData(dataMap);
                catalogMap.put(next.getString("id"), treeNode);
                String parent = next.getString("parent");
                if (StringUtils.isEmpty(parent) || "0".equals(parent)) {
                    // If several catalogs qualify as root, the last one read is returned.
                    rootNode = treeNode;
                } else {
                    treeNode.setParentid(parent);
                    TreeNode treeNode1 = catalogMap.get(parent);
                    List<TreeNode> children = treeNode1.getChildren();
                    if (children == null) {
                        children = new ArrayList<>(16);
                        treeNode1.setChildren(children);
                    }
                    children.add(treeNode);
                }
                // setChildren installs the template group as this catalog's list; sub-catalogs
                // read later are appended to that same list, after the templates.
                if (map.containsKey(next.getString("id"))) {
                    List<TreeNode> treeNodes = map.get(next.getString("id"));
                    treeNode.setChildren(treeNodes);
                }
            }
        }
        if (rootNode != null) {
            Map<String, String> data = (Map<String, String>) rootNode.getData();
            // The total is stored as text on the root so that loadTemplateTree can parse it into
            // the apply count.
            data.put("templateCount", String.valueOf(templateCount));// 往父级添加子级的数量
        }
        return rootNode;
    }
}
