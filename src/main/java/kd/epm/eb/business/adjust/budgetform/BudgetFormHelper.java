/*
 * Static helpers for the budget-form adjustment screens. They choose the schema or task form
 * service by code and build template-catalog trees from queries on a model's catalog and template
 * entities, using the "_bg" entity pair when AdjustHelper.isEb holds for the model. They also
 * expand or collapse a TreeView recursively, replace a model's schema-task rows, and run small
 * checks on show parameters and template page dimensions. The methods are independent and share no
 * state: each call queries or writes through the platform service helpers and returns its own
 * result.
 */
package kd.epm.eb.business.adjust.budgetform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.AdjustHelper;
import kd.epm.eb.common.adjust.budgetform.AssignSchemaTaskDto;
import kd.epm.eb.common.adjust.budgetform.SchemaTaskEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * description: 预算表单Helper
 *
 */
public class BudgetFormHelper {


    /**
     * 获取预算表单实现类
     * @param code            schema-方案定义；task：任务维护
     * @return BudgetFormService
     */
    public static BudgetFormService getBudgetFormService(String code) {
        // Any code other than the schema or task code, including null, falls through to a null
        // return, so callers must check the result before using it.
        if (SchemaTaskEnum.SCHEMA.getCode().equals(code)) {
            return SchemaBudgetFormService.getInstance();
        }
        if (SchemaTaskEnum.TASK.getCode().equals(code)) {
            return TaskBudgetFormService.getInstance();
        }
        return null;
    }


    /**
     * 构建模板树（根据视图对应模板构建）
     * @param modelId          模型id
     * @param templateIds      视图对应的模板ids
     * @return                 根节点
     */
    public static TreeNode buildTemplateRootNode(Long modelId, Set<Long> templateIds) {
        String templateCatalogEntityKey;
        String templateEntityKey;
        // The catalog and template entity keys are always switched as a pair, so catalogs and
        // templates come from the same set of tables.
        if (AdjustHelper.isEb(modelId)) {
            templateCatalogEntityKey = "eb_templatecatalog_bg";
            templateEntityKey = "eb_templateentity_bg";
        } else {
            templateCatalogEntityKey = "eb_templatecatalog";
            templateEntityKey = "eb_templateentity";
        }

        Map<Long, List<TreeNode>> catalogTempMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and(new QFilter("id", "in", templateIds));
        // Only templates whose templatestatus is "B" or empty are loaded, and they are sorted by
        // number, which fixes the order of template leaves under each catalog.
        qFilter.and("templatestatus", "in", Arrays.asList("B", ""));
        DynamicObjectCollection templateEntity = QueryServiceHelper.query(templateEntityKey, "id,name,number,templatecatalog",
                qFilter.toArray(), "number");
        for (DynamicObject templateObj : templateEntity) {
            String templateId = templateObj.getString("id");
            String catalogId = templateObj.getString("templatecatalog");
            TreeNode node = new TreeNode();
            node.setId(templateId);
            node.setText(templateObj.getString("name"));
            node.setParentid(catalogId);
            node.setLongNumber(templateObj.getString("number"));
            Map<String, String> dataMap = new HashMap<>(1);
            dataMap.put("hasTemplate", "1");
            dataMap.put("number", templateObj.getString("number"));
            dataMap.put("name", templateObj.getString("name"));
            node.setData(dataMap);
            // Templates are grouped under their catalog id converted with IDUtils.toLong, so later
            // lookups must convert catalog id strings the same way or they will miss.
            List<TreeNode> treeNodes = catalogTempMap.computeIfAbsent(IDUtils.toLong(catalogId), v -> new ArrayList<>(16));
            treeNodes.add(node);
        }

        QFilter catalogFilter = new QFilter("model", "=", modelId);
        // Catalogs are read deepest level first so that marks can travel upward in one pass. A
        // catalog that directly holds templates marks itself and its parent, and an empty catalog
        // that is already marked marks its parent. Example: a template under C (level 3), whose
        // parent is B (level 2), whose parent is A: C marks C and B, then B marks A, then A marks
        // its own parent.
        DynamicObjectCollection templateCatalogColl = QueryServiceHelper.query(templateCatalogEntityKey, "id,name,number,parent",
                catalogFilter.toArray(), "level desc");
        Set<Long> catalogIds = new HashSet<>(16);
        for (DynamicObject templateCatalog : templateCatalogColl) {
            String id = templateCatalog.getString("id");
            String parentId = templateCatalog.getString("parent");
            List<TreeNode> treeNodes = catalogTempMap.get(IDUtils.toLong(id));
            if (CollectionUtils.isNotEmpty(treeNodes)) {
                catalogIds.add(IDUtils.toLong(id));
                catalogIds.add(IDUtils.toLong(parentId));
            } else {
                if (catalogIds.contains(IDUtils.toLong(id))) {
                    catalogIds.add(IDUtils.toLong(parentId));
                }
            }
        }

        // A second query loads only the marked catalogs, ordered by level and sequence, which sets
        // the order in which siblings are appended below.
        QFilter catalogFilterV = new QFilter("model", "=", modelId);
        catalogFilterV.and(new QFilter("id", "in", catalogIds));
        DynamicObjectCollection templateCatalogCollV = QueryServiceHelper.query(templateCatalogEntityKey, "id,name,number,parent",
                catalogFilterV.toArray(), "level,sequence");
        Map<String, TreeNode> map = new HashMap<>(templateCatalogCollV.size());
        for (DynamicObject templateCatalog : templateCatalogCollV) {
            String id = templateCatalog.getString("id");
            String name = templateCatalog.getString("name");
            String parentId = templateCatalog.getString("parent");
            TreeNode node = new TreeNode();
            node.setId(id);
            node.setText(name);
            node.setParentid(parentId);
            // Every node is indexed by id before any linking, so a parent is always found in the
            // map even when it comes later in the collection.
            map.put(id, node);
        }
        // The placeholder root has an empty id. If no catalog numbered "root" with parent "0" is
        // among the marked ones, this empty node is returned with no children.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("");
        rootNode.setParentid("");
        for (DynamicObject templateCatalog : templateCatalogCollV) {
            String id = templateCatalog.getString("id");
            String number = templateCatalog.getString("number");
            String parentId = templateCatalog.getString("parent");
            TreeNode node = map.get(id);
            Map<String, String> dataMap = new HashMap<>(1);
            dataMap.put("hasTemplate", "0");
            // Catalog nodes carry hasTemplate "0", while template nodes carry "1", so callers can
            // tell the two kinds of node apart.
            node.setData(dataMap);
            List<TreeNode> treeNodes = catalogTempMap.get(IDUtils.toLong(id));
            if (CollectionUtils.isNotEmpty(treeNodes)) {
                // A catalog's own templates are attached when the catalog itself is processed. Its
                // sub-catalogs are attached later, when their rows come up, so templates come
                // before sub-catalogs in each child list.
                node.addChildren(treeNodes);
            }
            TreeNode parentNode = map.get(parentId);
            // 如果是根目录，那么设置为根節點
            if ("root".equals(number) && "0".equals(parentId) && StringUtils.isEmpty(rootNode.getId())) {
                rootNode = node;
                rootNode.setText(templateCatalog.getString("name"));
                rootNode.setParentid("");
            } else if (parentNode != null) {
                parentNode.addChild(node);
            }
        }
        return rootNode;
    }

    /**
     * 构建模板目录树
     * @param modelId       模型id
     * @return              根节点
     */
    public static TreeNode buildTemplateRootNode(Long modelId) {
        String templateCatalogEntityKey;
        String templateEntityKey;
        if (AdjustHelper.isEb(modelId)) {
            templateCatalogEntityKey = "eb_templatecatalog_bg";
            templateEntityKey = "eb_templateentity_bg";
        } else {
            templateCatalogEntityKey = "eb_templatecatalog";
            templateEntityKey = "eb_templateentity";
        }

        // Unlike the overload above, this version reads every catalog and every template of the
        // model, then drops catalogs that end up with no templates while recursing.
        QFilter filter = new QFilter("model", "=", modelId);
        DynamicObjectCollection templateCatalogColl = QueryServiceHelper.query(templateCatalogEntityKey, "id,name,number,parent",
                filter.toArray(), "level,sequence");
        // One map holds both kinds of children: a catalog id maps to the ids of its sub-catalogs
        // and its templates together. buildTreeNodes tells them apart by checking catalogMap
        // first.
        Map<Long, Set<Long>> subIdMap = new HashMap<>(templateCatalogColl.size());
        Map<Long, BasedataPojo> catalogMap = new HashMap<>(16);
        Long rootCatalog = 0L;
        for (DynamicObject templateCatalog : templateCatalogColl) {
            Long id = templateCatalog.getLong("id");
            String number = templateCatalog.getString("number");
            Long parentId = templateCatalog.getLong("parent");
            // The root catalog is only remembered and is kept out of catalogMap, so it never
            // becomes a node itself. Its direct children become the top level under the synthetic
            // "0" node.
            if (IDUtils.isNull(parentId) && "root".equals(number)) {
                rootCatalog = id;
                continue;
            }
            String name = templateCatalog.getString("name");
            Set<Long> subIds = subIdMap.computeIfAbsent(parentId, v -> new HashSet<>(16));
            subIds.add(id);
            catalogMap.put(id, new BasedataPojo(id, name, number));
        }


        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("templatestatus", "in", Arrays.asList("B", ""));
        DynamicObjectCollection templateEntity = QueryServiceHelper.query(templateEntityKey, "id,name,number,templatecatalog",
                qFilter.toArray(), "number");
        Map<Long, BasedataPojo> templateMap = new HashMap<>(templateEntity.size());
        for (DynamicObject templateObj : templateEntity) {
            Long id = templateObj.getLong("id");
            String number = templateObj.getString("number");
            String name = templateObj.getString("name");
            Long catalogId = templateObj.getLong("templatecatalog");
            // Templates filed directly under the root catalog land in the root's child set too.
            // They therefore appear as leaves directly under the "0" node.
            Set<Long> tempIds = subIdMap.computeIfAbsent(catalogId, v -> new HashSet<>(16));
            tempIds.add(id);
            templateMap.put(id, new BasedataPojo(id, name, number));
        }

        List<Long> topCatalogs = new ArrayList<>(16);
        // When no root catalog was found, rootCatalog stays 0, nothing is walked, and the result
        // is a lone "全部" node with leafCounts "0".
        if (rootCatalog != 0L) {
            Set<Long> rootRelates = subIdMap.get(rootCatalog);
            if (CollectionUtils.isNotEmpty(rootRelates)) {
                topCatalogs.addAll(rootRelates);
            }
        }

        TreeNode treeNode = new TreeNode();
        treeNode.setId("0");
        treeNode.setParentid("");
        treeNode.setText(ResManager.loadKDString("全部", "CentralRelationSettingPlugin_32", "epm-eb-formplugin"));
        List<TreeNode> children = new ArrayList<>(16);
        int count = 0;
        for (Long catalog : topCatalogs) {
            // Each top catalog returns the number of templates in its subtree, and the sum becomes
            // the leafCounts figure on the top node.
            count += buildTreeNodes(children, subIdMap, catalogMap, templateMap, "0", catalog);
        }
        // Children are only set when something was built, so an empty model yields a node with no
        // children list rather than an empty one.
        if (children.size() != 0) {
            treeNode.setChildren(children);
        }
        Map<String, String> dataMap = new HashMap<>(1);
        dataMap.put("leafCounts", String.valueOf(count));
        treeNode.setData(dataMap);
        return treeNode;
    }

    /**
     * 构建模板目录树
     *
     * @param children   子节点数组
     * @param subIdMap   id关系绑定
     * @param catalogMap 目录中包含的对象
     * @param templateMap 模板中包含的对象
     * @param parentId   父id
     * @param curNodeId  当前id
     * @return 返回当前节点及所有子节点包含的模板数量
     */

    private static int buildTreeNodes(List<TreeNode> children, Map<Long, Set<Long>> subIdMap,
                                      Map<Long, BasedataPojo> catalogMap, Map<Long, BasedataPojo> templateMap, String parentId, Long curNodeId) {
        // This works depth-first, and a catalog is appended to the caller's list only when its
        // subtree holds at least one template, so empty catalogs are pruned. Example: catalog A
        // holds sub-catalog B with 2 templates and an empty sub-catalog C; B returns 2, C returns
        // 0 and is left out, and A returns 2 and is added. Child order follows HashSet iteration,
        // not number or sequence.
        TreeNode treeNode = new TreeNode();
        BasedataPojo basedataPojo = catalogMap.get(curNodeId);
        // 目录
        if (basedataPojo != null) {
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(false);
            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            treeNode.setData(data);
            int count = 0;
            List<TreeNode> children_new = new ArrayList<>(16);
            Set<Long> subIds = subIdMap.get(curNodeId);
            if (subIds != null) {
                for (Long subId : subIds) {
                    count += buildTreeNodes(children_new, subIdMap, catalogMap, templateMap, String.valueOf(curNodeId), subId);
                }
            }
            // A catalog whose subtree has no templates returns 0 without being added, which also
            // stops empty branches from showing up higher in the tree.
            if (count != 0) {
                treeNode.setChildren(children_new);
                children.add(treeNode);
            }
            return count;
        }
        // 模板
        basedataPojo = templateMap.get(curNodeId);
        if (basedataPojo != null) {
            treeNode.setId(String.valueOf(curNodeId));
            treeNode.setParentid(parentId);
            treeNode.setText(basedataPojo.getNumber() + " " + basedataPojo.getName());
            treeNode.setLeaf(true);
            Map<String, String> data = new HashMap<>(16);
            data.put("name", basedataPojo.getName());
            data.put("number", basedataPojo.getNumber());
            treeNode.setData(data);
            children.add(treeNode);
            // Each template counts as one leaf, and these counts are what the catalog levels add
            // up.
            return 1;
        }
        // An id found in neither map, such as the root catalog's id, adds no node and counts as
        // zero.
        return 0;
    }

    /**
     * 是否为预算表单切换
     * @param formView        表单视图
     * @return                true-是；false-否
     */
    public static boolean isBudgetForm(IFormView formView) {
        boolean result = false;
        if (formView != null) {
            // Only the presence of a non-empty value matters. The content of the isBudgetForm
            // parameter is not otherwise checked, and a null view gives false.
            String isBudgetForm = (String) formView.getFormShowParameter().getCustomParam("isBudgetForm");
            if (StringUtils.isNotEmpty(isBudgetForm)) {
                result = true;
            }
        }
        return result;
    }


    /**
     * Applies the same expand or collapse to a node and then, recursively, to every descendant,
     * parent before children. A null node ends that branch, but treeView itself must be non-null.
     */
    public static void expandOrShrinkNodes(TreeView treeView, TreeNode treeNode, boolean isExpand) {
        if (treeNode == null) {
            return;
        }

        if (isExpand) {
            treeView.expand(treeNode.getId());
        } else {
            treeView.collapse(treeNode.getId());
        }
        List<TreeNode> children = treeNode.getChildren();

        if (CollectionUtils.isNotEmpty(children)) {
            for (TreeNode child : children) {
                expandOrShrinkNodes(treeView, child, isExpand);
            }
        }
    }

    /**
     * 保存方案定义、任务维护数据
     */
    public static void saveSchemaTask(Long modelId, List<AssignSchemaTaskDto> assignSchemaTaskList) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        // All existing schema-task rows of the model are deleted before the new ones are built, so
        // the list passed in fully replaces the stored set. An empty list leaves the model with
        // none.
        DeleteServiceHelper.delete("bgm_adjust_schematask", qFilter.toArray());

        List<DynamicObject> schemaTaskList = new ArrayList<>(assignSchemaTaskList.size());
        for (AssignSchemaTaskDto schemaTaskDto : assignSchemaTaskList) {
            // Each DTO becomes exactly one new row. The DTO's own id, type, number and name are
            // stored as the source fields.
            DynamicObject schemaTask = BusinessDataServiceHelper.newDynamicObject("bgm_adjust_schematask");
            schemaTask.set("model", modelId);
            schemaTask.set("orgviewid", schemaTaskDto.getOrgViewId());
            schemaTask.set("bizmodel", schemaTaskDto.getBizModelId());
            schemaTask.set("datatype", schemaTaskDto.getDataTypeId());
            schemaTask.set("version", schemaTaskDto.getVersionId());
            schemaTask.set("sourceid", schemaTaskDto.getId());
            schemaTask.set("sourcetype", schemaTaskDto.getType());
            schemaTask.set("sourcenumber", schemaTaskDto.getNumber());
            schemaTask.set("sourcename", schemaTaskDto.getName());
            schemaTask.set("assignname", schemaTaskDto.getAssignName());
            schemaTask.set("budgetperiod", schemaTaskDto.getPeriodId());
            schemaTask.set("status", schemaTaskDto.getStatus());
            schemaTask.set("assigntime", schemaTaskDto.getAssignTime());
            // createtime is set from the server clock at save time for every row, while assigntime
            // is copied from the DTO.
            schemaTask.set("createtime", TimeServiceHelper.now());

            schemaTaskList.add(schemaTask);
        }
        // All new rows are written in one save call after the loop.
        SaveServiceHelper.save(schemaTaskList.toArray(new DynamicObject[0]));
    }


    /**
     * 获取唯一标识id：模板id#期间id#数据类型id#版本id
     * @param sourceId        模版id
     * @param periodId        期间id
     * @param dataTypeId      数据类型id
     * @param versionId       版本id
     * @return                唯一标识id
     */
    public static String getUniqueId(Long sourceId, Long periodId, Long dataTypeId, Long versionId) {
        // The parts are joined in a fixed order, for example 1, 2, 3, 4 gives "1#2#3#4". String
        // concatenation turns a null argument into the text "null".
        return sourceId + "#" + periodId + "#" + dataTypeId + "#" + versionId;
    }


    /**
     * 判断模板上是否有实体页面维度
     * @param templateModel        模板模型
     * @return                     true-是；false-否
     */
    public static boolean isEntityPageDim(ITemplateModel templateModel) {
        boolean isEntityPageDim = false;
        // The scan stops at the first page dimension whose number equals the Entity system
        // dimension number. An empty page-dimension list gives false.
        List<IPageDimensionEntry> pageDimensionEntryList = templateModel.getPagemembentry();
        for (IPageDimensionEntry entry : pageDimensionEntryList) {
            String dimNumber = entry.getDimension().getNumber();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                isEntityPageDim = true;
                break;
            }
        }
        return isEntityPageDim;
    }
}
