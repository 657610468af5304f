/*
 * Manages each user's tree of canvas categories stored in the eb_analysiscanvas_cate entity, with
 * every list and check scoped to the current user as creator. When a user has no categories yet,
 * getCateTree first seeds and saves a root record and a "default" child, then maps the rows to
 * TreeNode objects and links children to parents recursively. getCurNodeSequence,
 * checkNumberExisted and checkNameExisted support creating or editing a category. delete removes a
 * set of child categories and, in the same transaction, hands their canvas links to the deleted
 * node's parent through AnalysisCanvasCollectService.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasCateService {
    private static final String ENTITY_NAME = "eb_analysiscanvas_cate";

    private static final String DEFAULT = "default";

    /**
     * Holder idiom: the single instance is built when getInstance first touches this class, and
     * JVM class initialisation makes that creation happen once.
     */
    private static class InnerClass {
        private static final AnalysisCanvasCateService instance = new AnalysisCanvasCateService();
    }

    public static AnalysisCanvasCateService getInstance() {
        return InnerClass.instance;
    }

    private AnalysisCanvasCateService() {
    }

    public DynamicObject load(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
    }

    /**
     * Reads only the number field and compares it with the number addRootNode gives the seeded
     * default category. The id must belong to an existing record, because the queried row is read
     * without a null check.
     */
    public boolean isDefault(Long id) {
        QFilter filter = new QFilter("id", QCP.equals, id);
        DynamicObject cate = QueryServiceHelper.queryOne(ENTITY_NAME, "number", new QFilter[]{filter});
        return DEFAULT.equals(cate.getString("number"));
    }

    /**
     * Selects just id, parent and name, which are the fields getCateTree maps into tree nodes.
     */
    public DynamicObjectCollection query() {
        QFilter creator = new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId());
        return QueryServiceHelper.query(ENTITY_NAME, "id, parent, name", new QFilter[]{creator});
    }

    public Long queryParentCate(Long nodeId) {
        QFilter qFilter = new QFilter("id", QCP.equals, nodeId);
        DynamicObject parent = QueryServiceHelper.queryOne(ENTITY_NAME, "parent", new QFilter[]{qFilter});
        // Returns null when no record has nodeId; the seeded root yields 0 because its parent is
        // stored as 0.
        return parent == null ? null : parent.getLong("parent");
    }

    /**
     * Creates a first-time user's two starting categories and saves them in a single call. It also
     * appends both to data, so the caller can build the tree without querying again.
     */
    public void addRootNode(List<DynamicObject> data) {
        ILocaleString rootName = ResManager.getLocaleString("全部分类", "AnalysisCanvasCateService_0", "epm-eb-business");
        ILocaleString defaultName = ResManager.getLocaleString("默认分类", "AnalysisCanvasCateService_1", "epm-eb-business");
        DynamicObject rootDy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        // The root id is generated up front because the default category needs it as its parent.
        long rootId = GlobalIdUtil.genGlobalLongId();
        rootDy.set("id", rootId);
        rootDy.set("parent", 0);
        rootDy.set("sequence", 0);
        rootDy.set("creator", RequestContext.get().getCurrUserId());
        rootDy.set("createdate", TimeServiceHelper.now());
        rootDy.set("number", "root");
        rootDy.set("name", rootName);

        DynamicObject defaultDy = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
        defaultDy.set("id", GlobalIdUtil.genGlobalLongId());
        defaultDy.set("parent", rootId);
        defaultDy.set("sequence", 0);
        defaultDy.set("creator", RequestContext.get().getCurrUserId());
        defaultDy.set("createdate", TimeServiceHelper.now());
        defaultDy.set("number", DEFAULT);
        defaultDy.set("name", defaultName);

        DynamicObject[] rootDys = {rootDy, defaultDy};
        SaveServiceHelper.save(rootDys);
        data.add(rootDy);
        data.add(defaultDy);
    }


    public TreeNode getCateTree() {
        TreeNode rootNode = new TreeNode();

        DynamicObjectCollection query = query();
        List<DynamicObject> data = new ArrayList<>(query);
        // An empty result means the user has no categories yet, so the starting pair is created
        // and used in place of the query result.
        if (CollectionUtils.isEmpty(data)) {
            addRootNode(data);
        }
        // 转
        List<TreeNode> nodes = data.stream().map(e -> {
            TreeNode node = new TreeNode();
            node.setId(e.getString("id"));
            node.setParentid(e.getString("parent"));
            node.setText(e.getString("name"));
            node.setIsOpened(true);
            return node;
        }).collect(Collectors.toList());

        // The root is the node whose parent is "0". Its parent id is cleared so it becomes the top
        // of the tree. If no such node exists, the empty TreeNode created at the start is passed
        // on instead.
        Optional<TreeNode> keyRoot = nodes.stream().filter(e -> "0".equals(e.getParentid())).findFirst();
        if (keyRoot.isPresent()) {
            rootNode = keyRoot.get();
            rootNode.setParentid("");
        }

        return covert(rootNode, nodes);
    }

    // Recursively attaches the child nodes of the given node.
    private TreeNode covert(TreeNode node, List<TreeNode> nodes) {
        // Every call scans the whole list, so building the tree costs about n² comparisons for n
        // categories. Children keep the query's order. setChildren is only called when at least
        // one child is found.
        List<TreeNode> children = nodes.stream().filter(e -> e.getParentid().equals(node.getId())).map(e -> covert(e, nodes)).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(children)) {
            node.setChildren(children);
        }
        return node;
    }

    /**
     * Gives the next sequence for a new child of parentId among the current user's categories: the
     * largest existing sequence plus one, or 1 when there are none. For example, existing
     * sequences 1, 2 and 5 give 6.
     */
    public int getCurNodeSequence(Long parentId) {
        QFilter creator = new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId());
        QFilter parent = new QFilter("parent", QCP.equals, parentId);
        QFilter[] filters = new QFilter[]{creator,parent};
        int result = 0;
        DynamicObjectCollection dcs = QueryServiceHelper.query(ENTITY_NAME, "sequence", filters, "sequence desc");
        if (dcs != null && dcs.size() > 0) {
            result = dcs.stream().map(seqDy -> seqDy.getInt("sequence")).max((a, b) -> a > b ? 1 : -1).get();
            result++;
        } else {
            result = 1;
        }

        return result;
    }


    /**
     * True when another of the user's categories already has this number. When id is non-empty by
     * IDUtils, that record is left out of the check, so an edited category does not clash with
     * itself.
     */
    public boolean checkNumberExisted(Long id, String number)
    {
        QFBuilder qb = new QFBuilder();
        qb.add("creator", QCP.equals, RequestContext.get().getCurrUserId());
        qb.add("number", QCP.equals, number);
        if (IDUtils.isNotEmptyLong(id)) {
            qb.add(new QFilter("id", QCP.not_equals, id));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, qb.toArrays());
    }

    /**
     * Same check as checkNumberExisted, applied to the name field.
     */
    public boolean checkNameExisted(Long id, String name)
    {
        QFBuilder qb = new QFBuilder();
        qb.add("creator", QCP.equals, RequestContext.get().getCurrUserId());
        qb.add("name", QCP.equals, name);
        if (IDUtils.isNotEmptyLong(id)) {
            qb.add(new QFilter("id", QCP.not_equals, id));
        }
        return QueryServiceHelper.exists(ENTITY_NAME, qb.toArrays());
    }

    public void delete(Long nodeId, List<Long> childIds) {
        // Canvas ids are read before the child categories are deleted, while their links to those
        // categories can still be found.
        List<Long> canvasIds = AnalysisCanvasCollectService.getInstance().queryCanvasIdByCate(childIds);


        Long parentCateId = queryParentCate(nodeId);
        // The method returns without deleting anything when the node's parent id is empty by
        // IDUtils.
        if (IDUtils.isEmptyLong(parentCateId)) {
            return;
        }

        // 删除关系
        try (
                TXHandle tx = TX.required();
        ) {
            try {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_NAME), childIds.toArray());
                // The HashSet removes duplicate canvas ids before they are saved under the parent
                // category together with the deleted child ids.
                AnalysisCanvasCollectService.getInstance().save(parentCateId, new ArrayList<>(new HashSet<>(canvasIds)), childIds);
            } catch (Throwable e) {
                // Any failure marks the transaction for rollback, so the deletion and the
                // relinking commit together or not at all. The error is rethrown as a
                // KDBizException carrying the same message.
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }
}
