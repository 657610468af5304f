/*
 * Base for tree controls that load lazily. buildTree asks the subclass for a root, caches it under
 * getCacheTreeKey, clears and refills the TreeView, then expands, focuses and simulates a click on
 * the focus node before the afterBuilderTree hook. Later, either stepLoadTree overload fills in
 * the children of nodes whose child list is still empty, using the subclass's getChildrenNode, and
 * re-caches the root. Subclasses also decide whether permissions are checked and supply the
 * permission set, which verifyPermission loads once per instance. Both builders record begin and
 * end markers in a shared LogStats and log it in a finally block.
 */
package kd.epm.eb.business.tree;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.TreeNodeUtils;

import org.jetbrains.annotations.NotNull;

public abstract class BaseTreeBuilder {

    public static final Log log = LogFactory.getLog(BaseTreeBuilder.class);

    /**
     * 每一个认为是无权限的节点都有该数据，没有权限后当前节点将不支持 check 功能
     * <p>
     * 这个如果想检查某个节点是否有权限，需要移除info中cp对应的值。然后再调用 verifyPermission 方法判断权限.
     * 如果不需要检查就不用管
     */
    protected static final String DEFAULT_CANT_CHECK_PERM = "cp";

    /**
     * Created lazily by getStats; setStats lets several builders share one LogStats, so their
     * markers go into the same log line.
     */
    private LogStats stats;

    public void setStats(LogStats stats) {
        this.stats = stats;
    }

    protected LogStats getStats() {
        if (stats == null) {
            stats = new LogStats("budget-log : ");
        }
        return stats;
    }


    /**
     * Set only by buildTree; the stepLoadTree overloads take their control and cache as arguments
     * and do not set these fields.
     */
    private TreeView treeView = null;

    protected void setTreeView(TreeView treeView) {
        this.treeView = treeView;
    }

    protected TreeView getTreeView() {
        return treeView;
    }


    /**
     * focusNode writes into this cache, so it needs buildTree (or setPageCache) to have run first.
     */
    private IPageCache pageCache = null;

    protected void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    /**
     * 是否展示树的根节点
     */
    private boolean showRoot = true;

    public void setShowRoot(boolean showRoot) {
        this.showRoot = showRoot;
    }

    public boolean isShowRoot() {
        return showRoot;
    }

    /**
     * 默认选中的节点，没有可以为空，默认显示为【选中】的节点数据
     */
    private Set<Long> showSelectedIds = null;

    /**
     * buildTree and stepLoadTree call this only for non-empty sets, so passing null or an empty
     * set to them keeps the earlier selection.
     */
    public void setShowSelectedIds(Set<Long> showSelectedIds) {
        this.showSelectedIds = showSelectedIds;
    }

    public Set<Long> getShowSelectedIds() {
        return showSelectedIds;
    }

    /**
     * Kept out of fastjson serialization; getSelected returns the list itself, so anything added
     * through it changes this builder's state.
     */
    @JSONField(serialize = false, deserialize = false)
    private List<TreeNode> selected = Lists.newLinkedList();

    @JSONField(serialize = false, deserialize = false)
    protected List<TreeNode> getSelected() {
        return selected;
    }

    protected List<TreeNode> getSelectedClone() {
        return TreeNodeUtils.getBaseClone(getSelected());
    }


    public static void registerNodeListener(@NotNull TreeView treeView, @NotNull TreeNodeClickListener listener) {
        treeView.addTreeNodeClickListener(listener);
    }

    public static void registerNodeCheckListener(@NotNull TreeView treeView, @NotNull TreeNodeCheckListener listener) {
        treeView.addTreeNodeCheckListener(listener);
    }

    public static void registerQueryListener(@NotNull TreeView treeView, @NotNull TreeNodeQueryListener listener) {
        treeView.addTreeNodeQueryListener(listener);
    }


    /**
     * 构建整棵树
     *
     * @param treeView  树控件
     * @param pageCache 缓存
     */
    public TreeNode buildTree(@NotNull TreeView treeView, @NotNull IPageCache pageCache) {
       // A null selection leaves showSelectedIds as it was.
       return buildTree(treeView, pageCache, null);
    }

    /**
     * 构建整棵树
     *
     * @param treeView        树控件
     * @param pageCache       缓存
     */
    public TreeNode buildTree(@NotNull TreeView treeView, @NotNull IPageCache pageCache, Set<Long> selectNodeIds) {
        getStats().addInfo("begin-buildTree");
        this.setTreeView(treeView);
        this.setPageCache(pageCache);
        if (selectNodeIds != null && !selectNodeIds.isEmpty()) {
            setShowSelectedIds(selectNodeIds);
        }

        TreeNode root = null;
        try {
            // The root is built and cached before the control is touched, so a later stepLoadTree
            // that passes the same key reads this tree.
            root = getRoot(pageCache);
            cacheNode(pageCache, getCacheTreeKey(), root);

            // 所有树前，都进行清理下树
            treeView.deleteAllNodes();
            treeView.setRootVisible(isShowRoot());
            treeView.addNode(root);

            // The focus node must not be null, because its id is read before focusNode's own null
            // check; the default is the root.
            TreeNode node = getFocusNode(root);
            //展开选中节点
            treeView.expand(node.getId());
            //焦点节点
            this.focusNode(treeView, node);
            //模拟点击节点
            this.nodeClick(treeView, node);
            afterBuilderTree(treeView);
        } finally {
            // The end marker and the log are written even when building throws, in which case the
            // exception propagates and no root is returned.
            getStats().addInfo("end-buildTree");
            log.info(getStats().toString());
        }

        return root;
    }


    protected TreeNode getFocusNode(TreeNode root) {
        return root;
    }

    /**
     * Stores the focused node id, and its dt data when present, in the page cache; a dt value that
     * is not a String makes the cast throw ClassCastException.
     */
    protected void focusNode(TreeView treeView, TreeNode node) {
        if (treeView == null || node == null) {
            return;
        }

        treeView.focusNode(TreeNodeUtils.getBaseClone(node));
        getPageCache().put("NODE_MEMBER_CACHE_SELECT", node.getId());
        Object _dataType = getNodeData(node, "dt");
        if (_dataType != null) {
            getPageCache().put("NODE_MEMBER_CACHE_SELECT_DT", (String) _dataType);
        }
    }

    /**
     * Returns null when the node is null, when its data is not a Map, or when the key is absent.
     */
    protected Object getNodeData(TreeNode node, String dataKey) {
        if (node == null) {
            return null;
        }
        Object result = null;
        if (node.getData() instanceof Map) {
            Map _nodeData = (Map) node.getData();
            result = _nodeData.get(dataKey);
        }
        return result;
    }


    /**
     * No-op hook that buildTree calls after focusing, so subclasses can react as if the node had
     * been clicked.
     */
    protected void nodeClick(TreeView treeView, TreeNode node) {

    }


    /**
     * Key under which buildTree caches the root.
     */
    public abstract String getCacheTreeKey();

    //当前继承的BaseTreeBuilder树数据的key
    private String treeKey = null;

    /**
     * Returns this so the call can be chained onto construction.
     */
    public BaseTreeBuilder setTreeKey(String treeKey) {
        this.treeKey = treeKey;
        return this;
    }

    public String getTreeKey() {
        return treeKey;
    }

    /**
     * 获取根节点
     *
     * @param pageCache 缓存
     * @return 根节点
     */
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        // The default root has an empty parent id and uses root as both its id and text.
        return createNode("", "root", "root");
    }


    protected TreeNode createNode(String parentId, String id, String text) {
        return new EbTreeNode(parentId, id, text);
    }

    /**
     * 缓存树的节点数据
     *
     * @param pageCache 页面缓存
     * @param cacheKey  KEY
     * @param root      根节点
     */
    protected void cacheNode(@NotNull IPageCache pageCache, String cacheKey, TreeNode root) {
        F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, getStats());
    }

    /**
     * 缓存树的节点数据
     *
     * @param pageCache 页面缓存
     * @param cacheKey  KEY
     * @param nodes     节点列表
     */
    protected void cacheNodeData(@NotNull IPageCache pageCache, String
            cacheKey, List<TreeNode> nodes) {
        F7TreeUtils.cacheData(pageCache, cacheKey, nodes, getStats());
    }

    protected void cacheData(@NotNull IPageCache pageCache, String
            cacheKey, Object object) {
        F7TreeUtils.cacheData(pageCache, cacheKey, object, getStats());
    }

    protected TreeNode getCacheData(@NotNull IPageCache pageCache, @NotNull String cacheKey) {
        return F7TreeUtils.getCacheTreeNodeData(pageCache, cacheKey, getStats());
    }

    protected void afterBuilderTree(@NotNull TreeView treeView) {

    }

    /**
     * @param treeView    树控件
     * @param nodeIds     空数据的子节点ID列表
     * @param cacheKey    缓存的Key
     * @param focusNodeId 被定位的ID
     * @param pageCache   缓存
     */
    public void stepLoadTree(@NotNull TreeView treeView, @NotNull List<String> nodeIds, @NotNull String
            cacheKey, String focusNodeId, Set<Long> selectNodeIds, @NotNull IPageCache pageCache) {
        getStats().addInfo("begin-stopLoad-tree");
        // Throws when nothing is cached under this key, such as when buildTree never ran with the
        // same key.
        TreeNode root = getCacheData(pageCache, cacheKey);
        if (root == null) {
            throw new KDBizException(ResManager.loadKDString("树节点数据缓存加载为空", "BaseTreeBuilder_1", "epm-eb-business", new Object[0]));
        }
        if (selectNodeIds != null && !selectNodeIds.isEmpty()) {
            setShowSelectedIds(selectNodeIds);
        }

        List<TreeNode> _children;
        List<TreeNode> _checked;
        List<TreeNode> checkedNodes = new ArrayList<>();
        try {
            for (String _nodeId : nodeIds) {
                TreeNode node = root.getTreeNode(_nodeId);

                // Only nodes whose child list is non-null and empty are loaded; a null list marks
                // a known leaf and a non-empty list was already loaded, so repeating an id adds no
                // duplicates.
                if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
                    _children = getChildrenNode(node, root, pageCache);
                    if (_children.isEmpty()) {
                        //当前节点下没有数据
                        node.setChildren(null);
                        treeView.updateNode(node);
                    } else {
                        node.addChildren(_children);
                        treeView.addNodes(_children);
                    }
                    // The default getCheckedChildrenNode ignores its argument and returns the
                    // whole selected list, so loading two nodes adds that list to checkedNodes
                    // twice.
                    _checked = getCheckedChildrenNode(_children);
                    if (CollectionUtils.isNotEmpty(_checked)) {
                        checkedNodes.addAll(_checked);
                    }
                }
            }

            if (CollectionUtils.isNotEmpty(checkedNodes)) {
                treeView.checkNodesWithoutChild(TreeNodeUtils.getBaseClone(checkedNodes));
            }

            // Re-caching stores the added children, so the next call sees them as loaded.
            F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, getStats());

            if (focusNodeId != null) {
                TreeNode focusNode = root.getTreeNode(focusNodeId);
                if (focusNode != null) {
                    treeView.focusNode(focusNode);
                }
            }
        } finally {
            getStats().addInfo("end-stopLoad-tree");
            log.info(getStats().toString());
        }
    }

    /**
     * @param root      树列表实际内存模型
     * @param nodeIds   空数据的子节点ID列表
     * @param cacheKey  缓存的Key
     * @param pageCache 缓存
     */
    public void stepLoadTree(@NotNull TreeNode root, @NotNull List<String> nodeIds, @NotNull String
            cacheKey, Set<Long> selectNodeIds, @NotNull IPageCache pageCache) {
        // Works on an in-memory root with the same loading rule but does not touch a control,
        // check nodes or focus; the result is only cached under cacheKey.
        getStats().addInfo("begin-stopLoad-tree");
        if (selectNodeIds != null && !selectNodeIds.isEmpty()) {
            setShowSelectedIds(selectNodeIds);
        }

        List<TreeNode> _children;
        try {
            for (String _nodeId : nodeIds) {
                TreeNode node = root.getTreeNode(_nodeId);

                if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
                    _children = getChildrenNode(node, root, pageCache);
                    if (_children.isEmpty()) {
                        //当前节点下没有数据
                        node.setChildren(null);
                    } else {
                        node.addChildren(_children);
                    }
                }
            }

            F7TreeUtils.cacheTreeNodeData(pageCache, cacheKey, root, getStats());
        } finally {
            getStats().addInfo("end-stopLoad-tree");
            log.info(getStats().toString());
        }
    }

    /**
     * 子元素
     *
     * @param node      当前节点数据
     * @param root      根节点
     * @param pageCache 缓存
     * @return 返回子节点列表
     */
    protected abstract List<TreeNode> getChildrenNode(TreeNode node, TreeNode root, IPageCache pageCache);


    protected List<TreeNode> getCheckedChildrenNode(List<TreeNode> children) {
        return getSelected();
    }


    /**
     * 是否有权限
     */
    protected boolean hasVerifyPermission(@NotNull Map<String, Object> nodeData) {
        // A node has permission when its data lacks the cp key, so removing that key is what lets
        // verifyPermission-based checks apply.
        return !nodeData.containsKey(DEFAULT_CANT_CHECK_PERM);
    }

    /**
     * loadPermission runs at most once per instance, because this flag is cleared even when the
     * loaded set is null.
     */
    private boolean unLoadPermission = true;
    private Set<Long> permissions = null;

    /**
     * 是否有权限
     */
    protected boolean verifyPermission(@NotNull Long memberId) {
        // When checking is off, every member passes and the permission set is never loaded.
        if (isVerifyPermission()) {
            if (unLoadPermission) {
                this.permissions = loadPermission();
                unLoadPermission = false;
            }
            // A null set allows everything; with {1, 2}, member 2 passes and member 3 fails.
            return permissions == null ? true : permissions.contains(memberId);
        }
        return true;
    }

    /**
     * 是否检查权限
     */
    protected abstract boolean isVerifyPermission();

    /**
     * 加载权限数据，如实体，模型视图权限等问题
     */
    protected abstract Set<Long> loadPermission();

}
