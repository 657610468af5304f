/*
 * Builds the member selection tree for one dimension, or one view of it, from queried rows, and
 * can add a variable subtree above the members. getRoot calls buildRootTree, which gathers
 * variable rows (queryVariableData, transVarTreeNodes) and member rows (queryInitData). When the
 * tree is cut, queryInitParentData keeps only matching rows and their ancestors, and
 * transTreeNodes links the rows into nodes. getChildrenNode later loads one level at a time when
 * step loading is on. Every row becomes a node through transNode, which also marks disabled nodes
 * and records selected ones. Per-instance lazy caches (initFields, showTypes, cusFilterIds,
 * selectIds) depend on the final f7Parameter, so they stay valid for the builder's life.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.ViewMember;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.F7Constant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 树节点构建
 */
public class DynamicTreeBuilder extends BaseTreeBuilder {

    /**
     * Source of every filter, field list, permission set, selection and display flag used below;
     * assigned once in the constructor.
     */
    private final MemberF7Parameter f7Parameter;

    /**
     * 构建
     *
     * @param f7Parameter 树参数
     * @return 树构建
     */
    public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        // Each call returns a fresh builder, so the lazily filled caches are never shared between
        // two parameter objects.
        return new DynamicTreeBuilder(f7Parameter);
    }

    /**
     * 构建
     *
     * @param f7Parameter 树参数
     * @param stats       日志记录
     * @return 树构建
     */
    public static DynamicTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
        DynamicTreeBuilder builder = DynamicTreeBuilder.get(f7Parameter);
        // The stats object collects the begin/end markers written by queryInitData,
        // queryInitParentData, fillBackParentData and getChildrenNode.
        builder.setStats(stats);
        return builder;
    }

    protected DynamicTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    /**
     * 获取树参数
     *
     * @return 树参数
     */
    protected MemberF7Parameter getF7Parameter() {
        return f7Parameter;
    }


    @Override
    protected TreeNode getFocusNode(TreeNode root) {
        // The base class picks the starting focus; the code below only moves it to a member child
        // or toward the selected members.
        TreeNode _root = super.getFocusNode(root);

        // When variables are shown and the focus is the synthetic "root", each child whose id is
        // not one of the three variable-group ids is assigned in turn, so the last such child in
        // child order becomes the focus.
        if (getF7Parameter().isShowVariable() && _root.getId().equals("root")) {
            // 树根节点默认定位到维度节点，而不是变量节点
            for (TreeNode _node : _root.getChildren()) {
                Long nodeId = IDUtils.toLong(_node.getId());
                if (F7Constant.VAR_TYPE_ID.compareTo(nodeId) != 0
                        && F7Constant.MULTI_VAR_ID.compareTo(nodeId) != 0
                        && F7Constant.SINGLE_VAR_ID.compareTo(nodeId) != 0) {
                    _root = _node;
                }
            }
        }

        MemberF7Parameter _f7Param = getF7Parameter();
        // Keys are member ids; the values are not read here.
        Map<Long, Integer> selectedData = _f7Param.getSelectedData();
        if (selectedData != null && !selectedData.isEmpty()) {
            // 选中的成员
            IModelCacheHelper modelCache = _f7Param.getModelCacheHelper();
            Dimension dimension = modelCache.getDimension(_f7Param.getDimensionId());
            TreeNode _node = null;
            Member _selMember = null;
            // Folds all selected members into one focus member. A descendant of the current pick
            // keeps it, an ancestor replaces it, and an unrelated member moves the pick to the
            // deepest shared long-number segment. Example: current "A!B!C", next "A!B!D": levels 0
            // and 1 match, so the last shared segment is "B"; level 2 differs, so member "B"
            // becomes the pick.
            for (Long _selNodeId : selectedData.keySet()) {
                Member _member = dimension.getMember(_f7Param.getViewId(), _selNodeId);
                if (_member != null) {
                    if (_selMember == null) {
                        // The '!' appended in the descendant and ancestor tests keeps "A!B" from
                        // counting as an ancestor of "A!BC".
                        _selMember = _member;
                    } else if (_member.getLongNumber().startsWith(_selMember.getLongNumber() + '!')) {
                        // 继续

                    } else if (_selMember.getLongNumber().startsWith(_member.getLongNumber() + '!')) {
                        // 替换
                        _selMember = _member;
                    } else {
                        // 找到共同的父节点
                        String[] tmp1 = _member.getLongNumber().split("!");
                        String[] tmp2 = _selMember.getLongNumber().split("!");
                        int maxLevel = Math.min(tmp1.length, tmp2.length);
                        String _selMemNumber = null;
                        for (int level = 0; level < maxLevel; level++) {
                            if (StringUtils.equals(tmp1[level], tmp2[level])) {
                                _selMemNumber = tmp1[level];
                            } else {
                                // If level 0 already differs, no shared segment exists and the
                                // current pick is kept. If the number does not resolve to a
                                // member, the pick is also kept.
                                if (_selMemNumber != null) {
                                    Member _tmpMember = dimension.getMember(_f7Param.getViewId(), _selMemNumber);
                                    if (_tmpMember != null) {
                                        _selMember = _tmpMember;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
            if (_selMember != null) {
                // The member is searched under the full root; if no node has its id, its parent id
                // is searched under the current focus instead.
                _node = root.getTreeNode(_selMember.getId().toString());
                if (_node == null && _selMember.getParentId() != null) {
                    _node = _root.getTreeNode(_selMember.getParentId().toString());
                }
            } else if (getF7Parameter().isShowVariable() && _root != null) {
                // No member could be resolved, for example when only variable ids were selected,
                // so the first key of the selection map is tried as a node id directly.
                _node = root.getTreeNode(IDUtils.toString(selectedData.keySet().iterator().next()));
            }
            if (_node != null) {
                _root = _node;
            }
        }
        return _root;
    }

    /**
     * 点击树节点事件处理
     *
     * @param treeView 树组件
     * @param node     树节点
     */
    @Override
    protected void nodeClick(TreeView treeView, TreeNode node) {
        // Only function type 0 passes clicks to the base handler; in other modes a click does
        // nothing here.
        if (getF7Parameter().getFunctionType() == 0) {
            super.nodeClick(treeView, node);
        }
    }

    /**
     * 节点缓存key
     *
     * @return 节点缓存的key
     */
    @Override
    public String getCacheTreeKey() {
        // A tree key suffix keeps the node caches of different trees on the same page apart.
        if (StringUtils.isNotEmpty(getTreeKey())) {
            return "CACHE_F7_TREE_MEMBER_NODE_DATA_" + getTreeKey();
        }
        return "CACHE_F7_TREE_MEMBER_NODE_DATA";
    }


    /**
     * Filters that fetch only the dimension's root member. For a view whose "source" is not "1",
     * the root number is the dimension number, '_' and the view number. Example: dimension
     * "Entity", view "V1" gives "Entity_V1". The level limit of 1 keeps the result to top rows.
     */
    protected QFilter[] getInitRootFilters() {
        MemberF7Parameter f7Param = getF7Parameter();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", f7Param.getModelId());
        builder.add("dimension", "=", f7Param.getDimensionId());
        String rootNumber = f7Param.getDimensionNumber();
        if (IDUtils.isNotNull(f7Param.getViewId())) {
            builder.add("view", "=", f7Param.getViewId());
            DynamicObject view = f7Param.getView();
            if (view != null && !"1".equals(view.getString("source"))) {
                rootNumber = rootNumber + '_' + view.getString("number");
            }
        }
        builder.add("number", "=", rootNumber);
        builder.add("level", "<=", 1);
        return builder.toArray();
    }

    private String initFields = null;

    /**
     * Built once: the parameter's fields, plus each order column not yet present, plus
     * showchildren for view trees. The order columns must be read so that the in-memory sort in
     * fillBackParentData can find them in each row map. The presence test is a substring match on
     * the joined string.
     */
    protected String getInitFields() {
        if (initFields == null) {
            initFields = getF7Parameter().fields();
            String tmpStr = getInitOrder();
            if (StringUtils.isNotEmpty(tmpStr)) {
                String[] tmpStrs = tmpStr.split(",");
                for (String _field : tmpStrs) {
                    if (!initFields.contains(_field.trim())) {
                        initFields = initFields + "," + _field.trim();
                    }
                }
            }
            if (getF7Parameter().isView()) {
                initFields = initFields + ",showchildren"; // 视图树，添加是否允许显示子节点
            }
        }
        return initFields;
    }

    protected QFilter[] getInitFilters() {
        // Copying lets new filters be appended without growing the parameter's list. replaceFilter
        // still edits matching filter objects in place.
        List<QFilter> _filters = new ArrayList<>(getF7Parameter().filters(true).getFilters());
        if (getF7Parameter().stepLoad()) {
            // 分步加载时只查到指定的层级
            replaceFilter(_filters, new QFilter("level", "<=", getStopLevel()));
        }
        if (!getF7Parameter().isShowLeaf()) {
            // 不显示叶子
            replaceFilter(_filters, new QFilter("isleaf", "=", "0"));
        }
        // With step loading the level filter limits the first load to getStopLevel; without leaves
        // only rows with isleaf "0" are fetched.
        return _filters.toArray(new QFilter[0]);
    }

    /**
     * BudgetPeriod rows sort by long number, so each node follows its ancestors' path. Other
     * dimensions sort by level, then dseq, then number, so a parent row always comes before rows
     * of a deeper level.
     */
    protected String getInitOrder() {
        if (StringUtils.equals("BudgetPeriod", getF7Parameter().getDimensionNumber())) {
            return "longnumber";
        }
        return "level,dseq,number";
    }

    protected QFilter[] getInitParentFilters() {
        // The isleaf condition is removed so the parent queries in queryInitParentData see leaf
        // rows too, which they need to find the ancestors of matching leaves.
        QFBuilder builder = getF7Parameter().listFilter();
        builder.remove("isleaf");
        return builder.toArrays();
    }

    protected QFilter[] getStepFilters(TreeNode parent) {
        List<QFilter> _filters = new ArrayList<>(getF7Parameter().filters().getFilters());
        // For view trees the parent filter uses the row id kept in the node data, because node ids
        // in view trees hold member ids instead.
        if (getF7Parameter().isView()) {
            Long nodeId = getNodeId((Map<String, Object>) parent.getData());
            replaceFilter(_filters, new QFilter("parent", "=", nodeId));
        } else {
            replaceFilter(_filters, new QFilter("parent", "=", IDUtils.toLong(parent.getId())));
        }

        // 非选择器模式只查询非叶子节点
        if (getF7Parameter().getFunctionType() == 0) {
            // Function type 0 loads only non-leaf children one step at a time; other modes load
            // leaves as well.
            replaceFilter(_filters, new QFilter("isleaf", "=", "0"));
        }
        return _filters.toArray(new QFilter[0]);
    }

    /**
     * Replace-or-append by property name. Only the first filter with the same property gets the
     * new compare operator and value, written into that existing object; if none matches, the
     * filter is appended. Example: the list holds level <= 5 and the call passes level <= 2, so
     * the existing filter becomes level <= 2. Passing isleaf = "0" with no isleaf entry appends
     * it.
     */
    protected void replaceFilter(List<QFilter> filters, QFilter filter) {
        if (filters == null || filter == null) {
            return;
        }
        QFilter _exitFilter = null;
        for (QFilter _filter : filters) {
            if (_filter.getProperty().equals(filter.getProperty())) {
                _exitFilter = _filter;
                break;
            }
        }
        if (_exitFilter != null) {
            _exitFilter.__setCP(filter.getCP());
            _exitFilter.__setValue(filter.getValue());
        } else {
            filters.add(filter);
        }
    }

    public int getStopLevel() {
        // The level at which step loading stops the first query; getInitFilters reads it.
        return getF7Parameter().getDefaultStopLevel();
    }

    /**
     * 构建树成功后的执行方法
     *
     * @param treeView 树组件
     */
    @Override
    protected void afterBuilderTree(@NotNull TreeView treeView) {
        // Selected nodes can only be checked once the base class has finished the tree, so the
        // back-show step runs after it.
        super.afterBuilderTree(treeView);
        // 构建成功后，处理选中的节点
        afterBackShow(treeView);
    }

    /**
     * 处理选中的节点
     *
     * @param treeView 树组件
     */
    protected void afterBackShow(@NotNull TreeView treeView) {
        if (hasBackShow()) {
            // getSelected is filled by transNode through checkHasSelect while rows are converted,
            // so this step only works after node conversion.
            treeView.checkNodesWithoutChild(getSelectedClone());
        }
    }

    /**
     * 是否回显选择的节点
     *
     * @return true表示带出数据，否则不带出
     */
    protected boolean hasBackShow() {
        // Back-show applies only in function type 1 and only when at least one node was recorded
        // as selected.
        return getF7Parameter().getFunctionType() == 1 && CollectionUtils.isNotEmpty(getSelected());
    }

    @Override
    protected TreeNode getRoot(@NotNull IPageCache pageCache) {
        TreeNode treeNode = buildRootTree(pageCache);
        MemberF7Parameter parameter = getF7Parameter();
        // The caller's root text replaces whatever text the built root carries, including the
        // hidden base root in the multi-node case.
        if (treeNode != null && parameter != null && parameter.getRootText() != null) {
            treeNode.setText(parameter.getRootText());//修改根节点的文本信息
        }
        return treeNode;
    }

    protected TreeNode buildRootTree(@NotNull IPageCache pageCache) {
        MemberF7Parameter _f7Param = getF7Parameter();
        // Variable nodes are added before member nodes, so the variable group comes first under a
        // shared root.
        List<TreeNode> nodes = new ArrayList<>(16);

        if (_f7Param.isShowVariable()) {
            // 展现变量
            List<Map<String, Object>> varTreeData = queryVariableData();
            if (CollectionUtils.isNotEmpty(varTreeData)) {
                nodes.addAll(transVarTreeNodes(varTreeData));
            }
        }

        List<Map<String, Object>> memberTreeData = queryInitData();

        // Returns null when the tree is not cut, and transTreeNodes then keeps every row.
        Set<String> parentData = queryInitParentData(memberTreeData);

        List<TreeNode> memNodes = transTreeNodes(memberTreeData, parentData, pageCache);
        nodes.addAll(memNodes);

        // Runs before root selection, so data is already stripped when the nodes are attached
        // below.
        afterTransTreeNodes(nodes);

        TreeNode root;
        // A single top node becomes the root itself. With none, the dimension root is loaded
        // directly. With several, for example the variable group plus the member root, they go
        // under the base root and that root is hidden.
        if (nodes.size() == 1) {
            TreeNode _root = nodes.get(0);
            _root.setParentid("");
            root = _root;
        } else if (nodes.isEmpty()) {
            root = createRoot();
        } else {
            setShowRoot(false);
            root = super.getRoot(pageCache);
            for (TreeNode _child : nodes) {
                _child.setParentid(root.getId());
                root.addChild(_child);
            }
        }
        return root;
    }

    /**
     * Builds the variable subtree and returns at most one node, the one with the variable-type id,
     * because the map is keyed by id. Every other variable node is linked to its parent found in
     * the map.
     */
    private List<TreeNode> transVarTreeNodes(List<Map<String, Object>> varTreeData) {
        TreeNode root = null;
        boolean hasView = getF7Parameter().isView();
        Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(varTreeData.size());
        Set<String> noPermission = Sets.newLinkedHashSet();
        for (Map<String, Object> _data : varTreeData) {
            TreeNode node = transNode(_data);

            Long nodeId = (hasView ? getNodeMemberId(_data) : getNodeId(_data));
            // In view mode the member id is read from "memberid"; otherwise "id". Root nodes are
            // exempt from permission removal.
            if (hasVerifyPermission(_data) && !verifyPermission(nodeId) && !isRootNode(node)) {
                noPermission.add(nodeId.toString());
            }

            _tmpNodeMap.put(node.getId(), node);
        }

        // Removal happens before linking, so children of a removed node are handled by the
        // no-parent branch below.
        if (!noPermission.isEmpty()) {
            for (String _nodeId : noPermission) {
                _tmpNodeMap.remove(_nodeId);
            }
        }

        List<TreeNode> nodes = Lists.newLinkedList();
        for (TreeNode _node : _tmpNodeMap.values()) {
            // The variable-type node is kept as the top node and is not linked to any parent.
            if (F7Constant.VAR_TYPE_ID.toString().equals(_node.getId())) {
                if (root == null) {
                    root = _node;
                }
                nodes.add(_node);
                continue;
            }

            TreeNode parent = _tmpNodeMap.get(_node.getParentid());
            if (parent != null) {
                parent.addChild(_node);
            } else {
                // A node whose parent is missing goes under the period-variable node when its
                // grouptype is not "2". Otherwise, or when that group node is missing, it is
                // attached nowhere and does not appear in the tree.
                Map data = (Map) _node.getData();
                if (!"2".equals(data.get("grouptype"))) {
                    // 不是年公用变量的话，加到 期间变量 节点下
                    _node.setParentid(F7Constant.SINGLE_VAR_ID.toString());
                    parent = _tmpNodeMap.get(_node.getParentid());
                    if (parent != null) {
                        parent.addChild(_node);
                    }
                }
            }
        }
        return nodes;
    }

    @Override
    protected void cacheNode(@NotNull IPageCache pageCache, @NotNull String cacheKey, TreeNode root) {
        // The base class caches the whole tree; when variables are shown, the variable subtree is
        // also cached on its own under a fixed key.
        super.cacheNode(pageCache, cacheKey, root);

        if (getF7Parameter().isShowVariable()) {
            // 变量树节点缓存key
            TreeNode varRoot = root.getTreeNode(F7Constant.VAR_TYPE_ID.toString());
            if (varRoot != null) {
                F7TreeUtils.cacheTreeNodeData(pageCache, "CACHE_F7_TREE_VAR_NODE_DATA", varRoot, getStats());
            }
        }

    }

    /**
     * Fallback root when no rows were built: loads the member whose number equals the dimension
     * number. The node gets an empty parent id so isRootNode treats it as a root.
     */
    protected TreeNode createRoot() {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", getF7Parameter().getModelId());
        builder.add("dimension", "=", getF7Parameter().getDimensionId());
        builder.add("number", "=", getF7Parameter().getDimensionNumber());

        DynamicObject rootMember = BusinessDataServiceHelper.loadSingleFromCache(getF7Parameter().baseEntityNumber(),
                "id,number,name", builder.toArray());

        TreeNode root = new EbTreeNode("", rootMember.getString("id"), rootMember.getString("name"));

        // The root is disabled when roots cannot be selected, or when isDisabled places it outside
        // the selection range or custom filter.
        if (!getF7Parameter().isCanSelectRoot()) {
            root.setDisabled(true);
        } else {
            if (isDisabled(rootMember.getLong("id"))) {
                root.setDisabled(true);
            }
        }
        return root;
    }

    /**
     * Lazy set of member ids that pass the custom common filter. It is filled on first use and
     * then reused for every later node.
     */
    private Set<Long> cusFilterIds = null;

    /**
     * The select range has priority: when it is non-null, a member outside it is disabled, and the
     * custom filter is ignored. Example: range {10, 20} with member 30 gives disabled. With
     * neither set, every member stays enabled.
     */
    private boolean isDisabled(Long memberId) {
        boolean isDisabled = false;
        if (getF7Parameter().getSelectRangeIds() != null) {
            if (!getF7Parameter().getSelectRangeIds().contains(memberId)) {
                isDisabled = true;
            }
        } else if (getF7Parameter().getCustomCommFilters() != null) {
            if (cusFilterIds == null) {
                cusFilterIds = new HashSet<>();
                try {
                    QFilter filter = getF7Parameter().customCommFilter();
                    if (filter != null) {
                        // The custom filter is narrowed to the current model and dimension before
                        // querying.
                        filter.and("model", "=", getF7Parameter().getModelId()).and("dimension", "=", getF7Parameter().getDimensionId());
                        String entityNumber = getF7Parameter().entityNumber();
                        // View-member rows carry the member id in a "memberid" column. Other
                        // entities use their primary keys as member ids, capped at 100000 rows.
                        if ("eb_viewmember".equals(entityNumber)) {
                            try (DataSet ds = QueryServiceHelper.queryDataSet("queryMemberRangeIds", getF7Parameter().entityNumber(), "memberid", filter.toArray(), null)) {
                                if (ds != null) {
                                    for (Row row : ds) {
                                        cusFilterIds.add(row.getLong("memberid"));
                                    }
                                }
                            }
                        } else {
                            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(getF7Parameter().entityNumber(), filter.toArray(), null, 100000);
                            if (pks != null) {
                                cusFilterIds.addAll(IDUtils.toLongs(pks));
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // On any failure the error is logged and the set keeps whatever was added
                    // before it. The set is not rebuilt on later calls, so members missing from it
                    // stay disabled.
                    log.error("load-cus-filter-error", ex);
                }
            }
            if (!cusFilterIds.contains(memberId)) {
                isDisabled = true;
            }
        }
        return isDisabled;
    }

    /**
     * Converts member rows to nodes in five steps: filter by cut set and permission, rekey view
     * nodes, drop denied nodes, link each node to its nearest present ancestor, then place
     * orphans. Returns the top-level nodes only.
     */
    protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> memberTreeData,
                                            Set<String> parentData, IPageCache pageCache) {
        TreeNode root = null;
        boolean hasView = getF7Parameter().isView();
        Map<String, TreeNode> _tmpNodeMap = Maps.newLinkedHashMapWithExpectedSize(memberTreeData.size());
        Set<String> noPermission = Sets.newLinkedHashSet();

        IModelCacheHelper modelCacheHelper = getF7Parameter().getModelCacheHelper();
        Dimension dimension = modelCacheHelper.getDimension(getF7Parameter().getDimensionId());
        // When no view matches, the dimension itself serves as the member tree for the ancestor
        // lookup.
        Object view = dimension.getView(getF7Parameter().getViewId());
        if (view == null) {
            view = dimension;
        }
        for (Map<String, Object> _data : memberTreeData) {
            TreeNode node = transNode(_data);

            boolean isRoot = isRootNode(node);

            // In a cut tree a non-root row survives only if its id is in the set from
            // queryInitParentData.
            if (parentData != null && !parentData.contains(node.getId()) && !isRoot) {
                continue;
            }

            Long nodeId = (hasView ? getNodeMemberId(_data) : getNodeId(_data));
            if (hasVerifyPermission(_data) && !verifyPermission(nodeId) && !isRoot) {
                noPermission.add(nodeId.toString());
            }

            _tmpNodeMap.put(node.getId(), node);
        }

        // Rekeying happens before removal, so in view trees the denied member ids match the new
        // keys.
        _tmpNodeMap = transNodeId(_tmpNodeMap);

        if (!noPermission.isEmpty()) {
            for (String _nodeId : noPermission) {
                _tmpNodeMap.remove(_nodeId);
            }
        }
        if (pageCache != null) {
            // Stores the node count after permission removal.
            pageCache.put("CACHE_TREE_ALL", String.valueOf(_tmpNodeMap.size()));
        }
        List<TreeNode> nodes = Lists.newLinkedList();
        List<TreeNode> noParent = Lists.newLinkedList();
        for (TreeNode _node : _tmpNodeMap.values()) {
            if (isRootNode(_node)) {
                if (root == null) {
                    root = _node;
                }
                nodes.add(_node);
                continue;
            }

            // Uses the nearest ancestor still present in the map, so a node whose direct parent
            // was denied or cut hangs under a higher ancestor.
            TreeNode parent = getHasPermParentNode(_node, _tmpNodeMap, (AbstractTree) view);
            if (parent != null) {
                parent.addChild(_node);
            } else {
                noParent.add(_node);
            }
        }

        // Nodes with no ancestor present go under the first root found. If there is no root, they
        // become top-level nodes with empty parent ids.
        if (!noParent.isEmpty()) {
            if (root != null) {
                for (TreeNode _node : noParent) {
                    _node.setParentid(root.getId());
                    root.addChild(_node);
                }
            } else {
                for (TreeNode _node : noParent) {
                    _node.setParentid("");
                    nodes.add(_node);
                }
            }
        }

        // Only the first root's subtree is sorted, using an order based on member source that
        // differs for view and dimension trees.
        if (getF7Parameter().isShowAnalyseMember() && root != null) {
            // 排序
            TreeUtils.sortNodes(root, TreeUtils.getSortByMemberSource(getF7Parameter().isView()));
        }

        return nodes;

    }

    /**
     * Returns the direct parent if present. Otherwise it walks the member's long number upward
     * from the grandparent, because index length-3 skips the node itself and its direct parent.
     * Example: node C with "R!A!B!C" and B absent: index 1 tries "A", then index 0 tries "R"; the
     * first one found in the map wins. Nodes without map data return null.
     */
    protected TreeNode getHasPermParentNode(TreeNode node, Map<String, TreeNode> nodeMap, AbstractTree dimTree) {
        if (node == null || nodeMap == null || dimTree == null) {
            return null;
        }
        TreeNode parent = nodeMap.get(node.getParentid());
        if (parent == null && node.getData() instanceof Map) {
            // In view trees node ids already hold member ids after transNodeId, so the lookup by
            // node id works for both kinds of tree.
            Member member = dimTree.getMember(IDUtils.toLong(node.getId()));
            if (member != null) {
                String[] numbers = member.getLongNumber().split("!");
                for (int index = numbers.length - 3; index >= 0 && parent == null; index--) {
                    member = dimTree.getMember(numbers[index]);
                    if (member != null) {
                        parent = nodeMap.get(member.getId().toString());
                    }
                }
            }
        }

        return parent;
    }

    protected void afterTransTreeNodes(List<TreeNode> nodes) {
        // 检查节点中多余的数据，缩减内存
        checkNode(nodes);
    }

    protected boolean isRootNode(TreeNode node) {
        // A node counts as a root when its parent id is empty or "0".
        return StringUtils.isEmpty(node.getParentid()) || "0".equals(node.getParentid());
    }

    /**
     * Only for view trees: each node id becomes its row's memberid, and each parent id becomes the
     * memberid of the parent node. The lookup still uses the original map, which is keyed by row
     * id, so parents resolve even after their own ids change. Nodes whose parent is absent keep
     * the row-based parent id. Each row map must hold a Long memberid.
     */
    protected Map<String, TreeNode> transNodeId(Map<String, TreeNode> nodeMap) {
        if (!getF7Parameter().isView()) {
            return nodeMap;
        }
        Map<String, TreeNode> _tmpNodeMap = new LinkedHashMap<>(nodeMap.size());
        for (TreeNode _node : nodeMap.values()) {
            Map<String, Object> _data = (Map<String, Object>) _node.getData();
            Long _memberId = (Long) _data.get("memberid");
            _node.setId(_memberId.toString());
            // 修改父节点的id
            TreeNode _parent = nodeMap.get(_node.getParentid());
            if (_parent != null) {
                Long _pMemberId = (Long) getTreeNodeProperty(_parent, "memberid");
                _node.setParentid(_pMemberId.toString());
            }
            _tmpNodeMap.put(_node.getId(), _node);
        }
        return _tmpNodeMap;
    }

    protected void checkNode(List<TreeNode> nodes) {
        // With step loading, node data and empty child lists are kept; getStepFilters reads the
        // row id from the data of a parent node.
        if (getF7Parameter().stepLoad()) {
            return;
        }
        nodes.forEach(this::checkNodeTree);
    }


    /**
     * 检查树节点数据，清理无用的节点数据以缩减内存，并去掉空的子节点列表
     *
     * @param node 树节点
     */
    private void checkNodeTree(TreeNode node) {
        // Recursive walk over the whole subtree, so recursion depth equals tree depth.
        if (node == null) {
            return;
        }
        if (node.getData() instanceof Map) {
            Map<String, Object> nodeData = (Map<String, Object>) node.getData();
            // Clearing the data here means getTreeNodeProperty and getHasPermParentNode return
            // null for these nodes afterwards.
            if (hasClearNodeData(nodeData)) {
                node.setData(null);
            }
        }
        List<TreeNode> _children = node.getChildren();
        if (_children != null) {
            // An empty child list is turned into null; a non-empty list is walked recursively.
            if (_children.isEmpty()) {
                node.setChildren(null);
            } else {
                for (TreeNode _child : _children) {
                    checkNodeTree(_child);
                }
            }
        }
    }

    /**
     * 处理无用节点
     *
     * @param nodeData 节点数据
     * @return true表示清空数据，false保留数据
     */
    protected boolean hasClearNodeData(Map<String, Object> nodeData) {
        // Data is kept only when the row has a "dt" key. Variable rows always carry "dt" from
        // queryVariableData, so their data survives.
        return nodeData == null || !nodeData.containsKey("dt");
    }

    /**
     * 获取节点属性
     *
     * @param node         获取节点
     * @param propertyName 名称
     * @return 属性值
     */
    protected Object getTreeNodeProperty(TreeNode node, String propertyName) {
        if (node == null || propertyName == null) {
            return null;
        } else {
            if (node.getData() instanceof Map) {
                // Returns null for nodes whose data was cleared or is not a map.
                return ((Map<String, Object>) node.getData()).get(propertyName);
            } else {
                return null;
            }
        }
    }

    /**
     * Step-loading conversion. Rows without permission are skipped outright, with no root
     * exemption, and there is no ancestor search. Each child gets the member id, in view trees, or
     * the row id as its id, and the clicked node as its parent.
     */
    protected List<TreeNode> transTreeNodes(@NotNull TreeNode parent, TreeNode root,
                                            @NotNull List<Map<String, Object>> treeData) {
        List<TreeNode> children = Lists.newLinkedList();
        for (Map<String, Object> _data : treeData) {
            Long nodeId = getF7Parameter().isView() ? getNodeMemberId(_data) : getNodeId(_data);
            // 过滤没有权限的成员
            if (hasVerifyPermission(_data) && !verifyPermission(nodeId)) {
                continue;
            }

            TreeNode node = transNode(_data);
            node.setId(nodeId.toString());
            node.setParentid(parent.getId());

            children.add(node);
        }
        return children;
    }

    /**
     * Ensures the dimension root is the first row. If the first filtered row has the dimension
     * number, it is the root. Otherwise the root is fetched separately with a limit of 1 and
     * placed ahead of the filtered rows. The level-first sort puts the root at index 0 when the
     * filter includes it.
     */
    protected List<Map<String, Object>> queryInitData() {
        List<Map<String, Object>> memberTreeDate = Lists.newLinkedList();
        getStats().addInfo("begin-query-initData.");

        MemberF7Parameter _f7Param = getF7Parameter();
        String entityNumber = _f7Param.entityNumber();

        Map<String, Object> root = null;
        List<Map<String, Object>> filterData;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, getInitFields(),
                getInitFilters(), getInitOrder())) {
            filterData = CommonServiceHelper.transDataSet(ds);
        }
        // Only the first row is checked. For views whose root number carries the '_' suffix the
        // check fails, so the separate root query runs.
        if (!filterData.isEmpty()) {
            Map<String, Object> data = filterData.get(0);
            if (_f7Param.getDimensionNumber().equals(data.get("number"))) {
                root = data;
            }
        }
        if (root == null) {
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeRootData", entityNumber, getInitFields(),
                    getInitRootFilters(), getInitOrder(), 1)) {
                List<Map<String, Object>> rootData = CommonServiceHelper.transDataSet(ds);
                memberTreeDate.addAll(rootData);
            }
        }
        memberTreeDate.addAll(filterData);
        getStats().add("end-query-initData.");
        return memberTreeDate;
    }


    protected Set<String> queryInitParentData(List<Map<String, Object>> memberTreeData) {
        MemberF7Parameter _f7Param = getF7Parameter();
        // Returns null when the tree is not cut. Otherwise it returns row ids to keep: matching
        // rows plus the ancestors needed to reach them.
        if (!_f7Param.isCutTree()) {
            return null;
        }
        Set<String> parentData = Sets.newLinkedHashSetWithExpectedSize(1024);
        String entityNumber = _f7Param.entityNumber();
        Set<String> parentNumberSet = Sets.newLinkedHashSet();


        getStats().add("begin-query-initParentData.");
        if (_f7Param.isShowLeaf()) {
            // With leaves shown and no range or custom filters, the ids of all rows matching the
            // list filter are kept, and ancestors are not added here.
            if (_f7Param.getSelectRangeIds() == null && _f7Param.getCustomFilters() == null
                    && _f7Param.getCustomCommFilters() == null) {
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, "id",
                        getInitParentFilters(), null)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            parentData.add(row.getString("id"));
                        }
                    }
                }
            } else {
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, "id,parent,isleaf,longnumber",
                        getInitParentFilters(), null)) {
                    if (ds != null) {
                        for (Row row : ds) {
                            parentData.add(row.getString("id"));
                            // Unless the tree is also cut at parent nodes, each matching row adds
                            // its direct parent id and all ancestor numbers for fillBackParentData
                            // to resolve.
                            if (!_f7Param.isCutParentNode()) {
                                // 所有节点的父节点
                                parentData.add(row.getString("parent"));
                                String longNumber = row.getString("longnumber");
                                String[] parentNumbers = longNumber.split("!");
                                // The last path segment is nulled so the row's own number is left
                                // out. Example: "R!A!B" gives [R, A, null]. The null is removed
                                // later in fillBackParentData.
                                parentNumbers[parentNumbers.length - 1] = null; // 去掉自己
                                parentNumberSet.addAll(Arrays.asList(parentNumbers));
                            }
                        }
                    }
                }
                fillBackParentData(_f7Param, parentNumberSet, parentData, memberTreeData);
            }

        } else {
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", entityNumber, "id,parent,isleaf,longnumber",
                    getInitParentFilters(), null)) {
                if (ds != null) {
                    for (Row row : ds) {
                        String longNumber = row.getString("longnumber");
                        String[] parentNumbers = longNumber.split("!");
                        // Without leaves, a matching leaf adds its parent id and its ancestor
                        // numbers. A matching non-leaf adds its own id and its full path,
                        // including itself.
                        if (row.getBoolean("isleaf")) {
                            parentData.add(row.getString("parent"));
                            parentNumbers[parentNumbers.length - 1] = null; // 去掉自己
                        } else {
                            parentData.add(row.getString("id"));
                        }
                        parentNumberSet.addAll(Arrays.asList(parentNumbers));
                    }
                }
            }
            fillBackParentData(_f7Param, parentNumberSet, parentData, memberTreeData);
        }
        getStats().add("end-query-initParentData.");
        return parentData;
    }


    /**
     * 补充父节点数据，包括没有权限的父节点
     */
    private void fillBackParentData(MemberF7Parameter f7Param, Set<String> parentNumberSet, Set<String> parentData, List<Map<String, Object>> memberTreeData) {
        // Turns ancestor numbers into row ids, walks the loaded rows upward from every kept id,
        // then loads any kept rows not yet fetched and re-sorts the combined list.
        if (f7Param == null || parentNumberSet == null || parentNumberSet.isEmpty() || parentData == null || memberTreeData == null) {
            return;
        }

        IModelCacheHelper modelCache = f7Param.getModelCacheHelper();
        Dimension dimension = modelCache.getDimension(f7Param.getDimensionId());
        View view = dimension.getView(f7Param.getViewId());
        parentNumberSet.remove(null);

        // Ancestors must be non-leaf members; when permission is checked, their member ids must
        // also be in the permission set.
        Set<Long> permMemberIds = f7Param.isVerifyPermission() ? f7Param.getPermissionIds() : null;//为了获取到无权限的父节点，必然有子节点有权限，需要过滤

        Set<Long> pMemberIds;
        // Views return view-row ids (getVid) because the kept set and node ids hold row ids at
        // this stage; dimensions return member ids.
        if (view != null) {
            if (permMemberIds != null)
                pMemberIds = view.getMember(parentNumberSet).stream().filter(Objects::nonNull).filter(
                        m -> !m.isLeaf() && permMemberIds.contains(m.getId())).map(m -> ((ViewMember) (Object) m).getVid()).collect(Collectors.toSet());
            else
                pMemberIds = view.getMember(parentNumberSet).stream().filter(Objects::nonNull).filter(
                        m -> !m.isLeaf()).map(m -> ((ViewMember) (Object) m).getVid()).collect(Collectors.toSet());
        } else {
            if (permMemberIds != null)
                pMemberIds = dimension.getMember(parentNumberSet).stream().filter(Objects::nonNull).filter(
                        m -> !m.isLeaf() && permMemberIds.contains(m.getId())).map(m -> m.getId()).collect(Collectors.toSet());
            else
                pMemberIds = dimension.getMember(parentNumberSet).stream().filter(Objects::nonNull).filter(
                        m -> !m.isLeaf()).map(m -> m.getId()).collect(Collectors.toSet());
        }

        parentData.addAll(IDUtils.toStringCollection(pMemberIds));

        getStats().addInfo("queryInitParentData-size=" + parentData.size());
        if (parentData.isEmpty() || memberTreeData.isEmpty()) {
            return;
        }
        // Maps each loaded row id to its "parent.id" so ancestors already in the list can be
        // reached without a query.
        Map<String, String> parentMap = Maps.newHashMapWithExpectedSize(memberTreeData.size());
        for (Map<String, Object> member : memberTreeData) {
            parentMap.put(IDUtils.toString(member.get("id")), IDUtils.toString(member.get("parent.id")));
        }
        Set<String> allParentIds = Sets.newLinkedHashSet();
        for (String _parentId : parentData) {
            findAllParents(_parentId, parentMap, allParentIds);
        }
        // "0" is the parent value of top rows and is not a row to keep.
        allParentIds.remove("0");
        parentData.addAll(allParentIds);
        // When every kept id is already a loaded row, no query or sort is needed.
        if (CollectionUtils.containsAll(parentMap.keySet(), parentData)) {
            // 已经包括所有父节点，直接返回
            return;
        }
        Set<String> noExistIds = parentData.stream().filter(_id -> !parentMap.containsKey(_id)).collect(Collectors.toSet());
        if (noExistIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", IDUtils.toLongs(noExistIds));

        List<Map<String, Object>> _parentMembers;
        // Uses the same fields and order as queryInitData so the appended rows have the same keys
        // as the others.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", f7Param.entityNumber(), getInitFields(),
                filter.toArray(), getInitOrder())) {
            _parentMembers = CommonServiceHelper.transDataSet(ds);
        }

        memberTreeData.addAll(_parentMembers);
        //重新排序
        String order = getInitOrder();
        if (StringUtils.isNotEmpty(order)) {
            String[] orders = order.split(",");
            // Compares by each order column in turn and stops at the first difference. A pair that
            // is not Comparable counts as equal for that column. Example: level 2 against 2 gives
            // 0, then dseq 5 against 3 is positive, so the first row sorts after the second.
            Comparator<Map<String, Object>> comparator = (m1, m2) -> {
                int re = 0;
                for (String _order : orders) {
                    Object value1 = m1.get(_order.trim());
                    Object value2 = m2.get(_order.trim());
                    if (value1 instanceof Comparable && value2 instanceof Comparable) {
                        re = ((Comparable) value1).compareTo(value2);
                    }
                    if (re != 0) {
                        break;
                    }
                }
                return re;
            };
            memberTreeData.sort(comparator);
        }
    }


    /**
     * Adds the id and each ancestor reachable through parentMap. It stops at the first id with no
     * entry, such as "0" or a row that was not loaded.
     */
    private void findAllParents(String memberId, Map<String, String> parentMap, Set<String> parentData) {
        if (memberId == null) {
            return;
        }
        parentData.add(memberId);
        String parentId = parentMap.get(memberId);
        if (parentId != null) {
            parentData.add(parentId);
            findAllParents(parentId, parentMap, parentData);
        }
    }

    /**
     * Builds variable rows as maps shaped like member rows so the same transNode can convert them.
     * Type 1 excludes grouptype "2"; type 2 keeps only grouptype "2"; any other value adds no
     * grouptype condition.
     */
    protected List<Map<String, Object>> queryVariableData() {
        MemberF7Parameter _f7Param = getF7Parameter();
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", _f7Param.getModelId());
        builder.add("dimension", "=", _f7Param.getDimensionId());

        // 变量类型
        if (_f7Param.getVariableType() == 1) {
            // 非年公用变量
            builder.add("grouptype", "!=", "2");
        } else if (_f7Param.getVariableType() == 2) {
            // 年公用变量
            builder.add("grouptype", "=", "2");
        }

        // 自定义过滤条件
        QFilter _varFilters = getF7Parameter().varFilters();
        if (_varFilters != null) {
            builder.add(_varFilters);
        }

        Set<Long> selectRangeIds = getF7Parameter().getSelectRangeIds();
        // A non-null range always adds an id condition, even when it is empty, instead of dropping
        // the condition.
        if (selectRangeIds != null) {
            Set<Long> tmpIds = new HashSet<>(selectRangeIds);
            if (tmpIds.isEmpty()) {
                tmpIds.add(0L);
            }
            builder.add("id", "in", tmpIds);
        }

        Map<Object, DynamicObject> vars = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                "id,number,name,grouptype,parentid", builder.toArray(), "number");
        List<Map<String, Object>> varTypeData = Collections.emptyList();
        // The synthetic group rows are added only when at least one variable was loaded, so an
        // empty result returns an immutable empty list.
        if (!vars.isEmpty()) {
            varTypeData = Lists.newArrayListWithExpectedSize(vars.size() + 3);
            for (DynamicObject _var : vars.values()) {
                Map<String, Object> varData = new HashMap<>();
                varData.put("id", _var.get("id"));
                varData.put("number", _var.getString("number"));
                varData.put("name", _var.getString("name"));
                varData.put("grouptype", _var.getString("grouptype"));
                varData.put("parentid", _var.getString("parentid"));
                varTypeData.add(varData);
            }

            // Top-level variables of BudgetPeriod go under the year group when grouptype is "2",
            // and under the period group otherwise. In other dimensions they go under the variable
            // root. Nested variables keep their stored parent.
            for (Map<String, Object> _varType : varTypeData) {
                String _parentId = (String) _varType.get("parentid");
                if (Objects.isNull(_parentId) || "0".equals(_parentId) || StringUtils.isEmpty(_parentId)) {
                    if (SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                        if ("2".equals(_varType.get("grouptype"))) {
                            // 年变量
                            _varType.put("parent.id", F7Constant.MULTI_VAR_ID);
                        } else {
                            // 期间变量
                            _varType.put("parent.id", F7Constant.SINGLE_VAR_ID);
                        }
                    } else {
                        _varType.put("parent.id", F7Constant.VAR_TYPE_ID);
                    }
                } else {
                    _varType.put("parent.id", _parentId);
                }
                // "dt" = "v" marks variable rows: transNode skips root permission and range checks
                // for them, and hasClearNodeData keeps their data.
                _varType.put("dt", "v");
                _varType.put("cp", null);
            }

            // 变量根节点
            Map<String, Object> varRoot = new HashMap<>();
            // Synthetic root row: a "parent.id" of 0 makes isRootNode treat it as a root, and
            // "chk" makes transNode disable it in selector mode.
            varRoot.put("id", F7Constant.VAR_TYPE_ID);
            varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Variable");
            varRoot.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("变量", "DynamicTreeBuilder_0", "epm-eb-business", new Object[0]));
            varRoot.put("parent.id", 0L);
            varRoot.put("cp", null);
            varRoot.put("dt", "v");
            varRoot.put("chk", Boolean.TRUE);
            varTypeData.add(varRoot);

            if (_f7Param.getVariableType() != 1 && SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                // 年变量根节点
                Map<String, Object> multiVar = new HashMap<>();
                // The year group row is added for BudgetPeriod unless only non-year variables are
                // requested.
                multiVar.put("id", F7Constant.MULTI_VAR_ID);
                multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Year variables");
                multiVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("年变量", "VariableManagerList_31", "epm-eb-formplugin", new Object[0]));
                multiVar.put("parent.id", F7Constant.VAR_TYPE_ID);
                multiVar.put("cp", null);
                multiVar.put("dt", "v");
                multiVar.put("chk", Boolean.TRUE);
                varTypeData.add(multiVar);
            }
            if (_f7Param.getVariableType() != 2 && SysDimensionEnum.BudgetPeriod.getNumber().equals(_f7Param.getDimensionNumber())) {
                // 非年变量根节点
                Map<String, Object> singleVar = new HashMap<>();
                // The period group row is added for BudgetPeriod unless only year variables are
                // requested. Year variables that lose their parent stay off this node, as
                // transVarTreeNodes shows.
                singleVar.put("id", F7Constant.SINGLE_VAR_ID);
                singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[0], "Period variables");
                singleVar.put(F7Constant.DEFAULT_SHOW_FIELDS[1], ResManager.loadKDString("期间变量", "VariableManagerList_32", "epm-eb-formplugin", new Object[0]));
                singleVar.put("parent.id", F7Constant.VAR_TYPE_ID);
                singleVar.put("cp", null);
                singleVar.put("dt", "v");
                singleVar.put("chk", Boolean.TRUE);
                varTypeData.add(singleVar);
            }
        }
        return varTypeData;
    }

    private String[] showTypes = null;

    public String[] getShowTypes() {
        if (showTypes == null) {
            // Computed once from the parameter's show type and its number-display flag for the
            // base entity.
            showTypes = F7TreeUtils.getShowType(getF7Parameter().getShowType(), getF7Parameter().isShowShowNumber(getF7Parameter().baseEntityNumber()));
        }
        return showTypes;
    }

    /**
     * 查询数据转换为树节点
     */
    protected TreeNode transNode(@NotNull Map<String, Object> nodeData) {
        // Node text comes from the row's fields as chosen by getShowTypes.
        TreeNode node = new EbTreeNode();
        node.setId(IDUtils.toString(nodeData.get("id")));
        node.setParentid(IDUtils.toString(nodeData.get("parent.id")));
        node.setText(F7TreeUtils.nodeShowType(nodeData, getShowTypes()));

        Object isLeaf = nodeData.get("isleaf");
        Object chk = nodeData.get("chk");
        Object dt = nodeData.get("dt");
        boolean hasVar = StringUtils.equals("v", (String) dt); // 变量节点

        boolean isF8 = getF7Parameter().getFunctionType() == 1;

        // Flags that depend on leaf status run only when the row has a Boolean isleaf. Variable
        // rows never carry isleaf, so they skip this block.
        if (isLeaf instanceof Boolean) {
            boolean _isLeaf = (Boolean) isLeaf;
            if (!_isLeaf) {
                // A non-leaf node gets an empty child list. A showchildren value of false removes
                // the list, so the node has no children at all.
                node.addChildren(new ArrayList<>());
                // 强制设置不显示下级
                Object showChildren = nodeData.get("showchildren");
                if (showChildren instanceof Boolean) {
                    boolean _showChildren = ((Boolean) showChildren).booleanValue();
                    if (!_showChildren) {
                        node.setChildren(null);
                    }
                }

                // In a selector over a view limited to leaf choices, every non-leaf node is
                // disabled.
                if (isF8 && getF7Parameter().isOnlySelLeaf() && getF7Parameter().isView()) {
                    // 视图树只能选择叶子节点时，将非叶子节点disable
                    node.setDisabled(true);
                }
            }
            if (isF8) {
                // Root rows in selector mode are disabled when roots cannot be selected, or, for
                // member rows, when the root's id is outside a non-null permission set.
                if (StringUtils.isEmpty(node.getParentid()) || "0".equals(node.getParentid())) {
                    if (!getF7Parameter().isCanSelectRoot()) {
                        node.setDisabled(true);
                    }

                    // 根节点无权限时设置disabled
                    if (!hasVar && getF7Parameter().getPermissionIds() != null) {
                        if (!getF7Parameter().getPermissionIds().contains(IDUtils.toLong(node.getId()))) {
                            node.setDisabled(true);
                        }
                    }
                }
            }
        }

        // Any row carrying "chk", such as the synthetic variable group rows, is disabled in
        // selector mode.
        if (isF8) {
            // chk是静态checkbox选中节点的标记
            if (chk != null) {
                // 静态控件节点disable
                node.setDisabled(true);
            }
        }

        Long memberId = getF7Parameter().isView() ? IDUtils.toLong(nodeData.get("memberid")) : IDUtils.toLong(nodeData.get("id"));
        // The range and custom filter check applies only to selector-mode member nodes that are
        // still enabled, so no member id is checked twice.
        if (isF8 && !hasVar && !node.isDisabled()) {
            // 检查是否需要禁选
            if (isDisabled(memberId)) {
                node.setDisabled(true);
            }
        }

        // The selection test uses the member id, so in view trees a selection made by member id
        // matches the view node.
        if (checkHasSelect(memberId)) {
            // 已选择的数据
            getSelected().add(node);
        }

        node.setData(nodeData);
        return node;
    }

    private boolean loadSelected = false;
    private Map<Long, Integer> selectIds = null;

    /**
     * 核对是否选中
     *
     * @param pk 主键
     * @return true-表示需要选中, false-不需要选中
     */
    protected boolean checkHasSelect(@NotNull Long pk) {
        // The selected map is read from the parameter once and cached. The base class's
        // show-selected ids are consulted on each call. Outside function type 1 nothing counts as
        // selected.
        if (getF7Parameter().getFunctionType() == 1) {
            if (!loadSelected) {
                selectIds = getF7Parameter().getSelectedData();
                loadSelected = true;
            }
            return (selectIds != null && selectIds.containsKey(pk)) ||
                    (getShowSelectedIds() != null && getShowSelectedIds().contains(pk));
        } else {
            return false;
        }
    }

    /**
     * 查询数据转换为树节点后获取节点主键
     *
     * @param nodeData 树节点数据，包含了查询的全部字段
     * @return 对应的树节点id
     */
    protected Long getNodeId(@NotNull Map<String, Object> nodeData) {
        // Row id as returned by the query; the cast expects a Long value.
        return (Long) nodeData.get("id");
    }

    /**
     * 查询数据转换为树节点后获取节点成员主键
     *
     * @param nodeData 树节点数据，包含了查询的全部字段
     * @return 对应的成员id
     */
    protected Long getNodeMemberId(@NotNull Map<String, Object> nodeData) {
        // Member id column, present in view rows; non-view rows use getNodeId instead.
        return (Long) nodeData.get("memberid");
    }

    /**
     * 分步加载，获取下级节点
     *
     * @param parent    父节点
     * @param root      获取根节点
     * @param pageCache 页面缓存
     * @return 子节点数据
     */
    @Override
    protected List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root, IPageCache pageCache) {
        if (parent == null) {
            return null;
        }

        MemberF7Parameter _f7Param = getF7Parameter();
        getStats().addInfo("begin-query-stepData.");
        List<Map<String, Object>> treeData;
        // Children are fetched with the parameter's plain field list rather than getInitFields,
        // sorted by dseq only.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryTreeData", _f7Param.entityNumber(), _f7Param.fields(),
                getStepFilters(parent), "dseq")) {
            treeData = CommonServiceHelper.transDataSet(ds);
        }
        getStats().add("end-query-stepData.");
        // Permission filtering and node id choice happen in transTreeNodes(parent, root, data).
        return transTreeNodes(parent, root, treeData);
    }

    @Override
    protected boolean isVerifyPermission() {
        return getF7Parameter().isVerifyPermission();
    }

    @Override
    protected Set<Long> loadPermission() {
        // The stats object is passed along so permission loading can record its own markers.
        return getF7Parameter().loadPermission(getStats());
    }
}
