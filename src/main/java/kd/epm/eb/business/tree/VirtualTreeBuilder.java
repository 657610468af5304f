/*
 * Builds a selection tree from member rows held in memory as maps, with permission checks turned
 * off. getRoot runs buildRootTree, which records each row's parent and children, sorts rows by
 * their path of order numbers, and turns them into tree nodes. It then drops leaves when the
 * parameter hides them, caches the node list under the tree-data key, and attaches only nodes at
 * most one level below the shallowest level. Deeper children are read back from that cached list
 * by getChildrenNode. getFocusNode depends on the parent map filled during the build, so the root
 * must be built first.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.tree.TreeNodeUtils;

import org.jetbrains.annotations.NotNull;

public class VirtualTreeBuilder extends BaseTreeBuilder {

    /**
     * Supplies the virtual member rows, the show-type setting and the show-leaf flag; it is set
     * once, in the constructor.
     */
    private final MemberF7Parameter f7Parameter;
    protected MemberF7Parameter getF7Parameter(){
        return this.f7Parameter;
    }

    /**
     * Each call returns a new builder, so per-build state such as treeParentMap and minLevel is
     * not carried over from an earlier builder.
     */
    public static VirtualTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
        return new VirtualTreeBuilder(f7Parameter);
    }

    protected VirtualTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
        this.f7Parameter = f7Parameter;
    }

    /**
     * Permission verification is switched off, and loadPermission returns null rather than a set
     * of IDs.
     */
    @Override
    protected boolean isVerifyPermission() {
        return false;
    }

    @Override
    protected Set<Long> loadPermission() {
        return null;
    }

    /**
     * Used only when cacheVirtualData is set: the sorted row list and its size go into the page
     * cache under these two keys.
     */
    public String getCacheAllDataKey(){
        return "VIRTUAL_F7_DATA";
    }

    public String getCacheAllDataSizeKey() {
        return "VIRTUAL_F7_DATA_COUNT";
    }

    /**
     * 获取树形树形数据缓存KEY
     * 用来记录所有树节点映射关系，只记录父子ID
     */
    @Override
    public String getCacheTreeKey(){
        // Appending the tree key keeps several trees on one page in separate entries; with an
        // empty tree key the plain name is used.
        if(StringUtils.isNotEmpty(getTreeKey())){
            return  "CACHE_VIRTUAL_NODE_DATA_"+getTreeKey();
        }
        return "CACHE_VIRTUAL_NODE_DATA";
    }

    /**
     * 获取树形树节点的数据缓存KEY，用来记录树节点所有的属性，所有的节点在这里查找
     */
    public String getCacheTreeDataKey(){
        if(StringUtils.isNotEmpty(getTreeKey())){
            return  "CACHE_VIRTUAL_TREE_DATA_"+getTreeKey();
        }
        return "CACHE_VIRTUAL_TREE_DATA";
    }

    /**
     * 获取树形树形父亲节点缓存KEY,用来记录所有树节点映射关系，只记录父子ID
     */
    public String getCacheTreeParentDataKey(){
        // Unlike the tree and tree-data keys, the parent and child keys never get a tree-key
        // suffix.
        return "CACHE_VIRTUAL_TREE_PARENT_DATA";
    }

    /**
     * 获取树形树形树子节点的缓存KEY,用来记录所有树节点映射关系，只记录父子ID
     */
    public String getCacheTreeChildDataKey(){
        return "CACHE_VIRTUAL_TREE_CHILD_DATA";
    }
    /**
     * Off by default; when true, buildRootTree also caches the full row list, its count, and the
     * parent and child maps.
     */
    private boolean cacheVirtualData = false;

    public VirtualTreeBuilder setCacheVirtualData(boolean cacheVirtualData) {
        this.cacheVirtualData = cacheVirtualData;
        return this;
    }

    public boolean isCacheVirtualData() {
        return this.cacheVirtualData;
    }

    /**
     * Rows set directly; queryInitData overwrites them with the parameter's virtual members
     * whenever those are non-null.
     */
    private List<Map<String, Object>> memberTreeData = null;

    public void setMemberTreeData(List<Map<String, Object>> memberTreeData) {
        this.memberTreeData = memberTreeData;
    }

    public List<Map<String, Object>> getMemberTreeData() {
        return memberTreeData;
    }


    @Override
    protected TreeNode getRoot(@NotNull  IPageCache pageCache){
        return buildRootTree(pageCache);
    }


    /**
     * Filled by orderByData as child ID to parent ID, in row order, and read later by getFocusNode
     * to find ancestors. It is never cleared, so a second build on the same builder adds to the
     * earlier entries.
     */
    private final Map<String, String> treeParentMap = Maps.newLinkedHashMap();

    protected Map<String, String> getTreeParentMap(){
        return this.treeParentMap;
    }

    // region 树形根节点
    protected TreeNode buildRootTree(@NotNull IPageCache pageCache) {
        // 初始TREE_NODE对象MAP
        final Map<String, TreeNode> treeNodeMap = Maps.newLinkedHashMap();

        // Maps each parent ID to the set of its direct child IDs. Rows with a null parent are
        // grouped under a null key, which LinkedHashMap accepts.
        final Map<String, Set<String>> treeChildMap = Maps.newLinkedHashMap();

        // 获得初始数据
        List<Map<String, Object>> memberTreeData = queryInitData();

        // 排序并建立父子关系
        orderByData(memberTreeData, getTreeParentMap(), treeChildMap);

        // 数据对象转换为TREE_NODE对象
        List<TreeNode> nodes = transTreeNodes(memberTreeData);

        // TREE_NODE显示过滤,并返回可以显示的TREE_NODE对象
        nodes = filterTreeNode(nodes, treeNodeMap);

        // 缓存虚拟多选结果
        if (isCacheVirtualData()) {
            // 过滤数据
            filterData(memberTreeData);

            // 所有数据
            cacheData(pageCache, getCacheAllDataKey(), memberTreeData);
            // Written after filterData has run, so the stored count matches the cached list.
            pageCache.put(getCacheAllDataSizeKey(), String.valueOf(memberTreeData.size()));

            // 父子关系
            cacheData(pageCache, getCacheTreeParentDataKey(), getTreeParentMap());
            cacheData(pageCache, getCacheTreeChildDataKey(), treeChildMap);
        }


        // 缓存PAGE_CACHE
        cacheNodeData(pageCache, getCacheTreeDataKey(), nodes);

        // 构建树形结果
        List<TreeNode> roots = buildTreeData(nodes, treeNodeMap);

        TreeNode root;
        // A single top-level node becomes the root itself, with its parent cleared. Otherwise the
        // base builder's root is hidden and every top-level node is hung under it. With no rows,
        // roots is empty and that root is returned with no children.
        if (roots.size() == 1) {
            root = roots.get(0);
            root.setParentid("");
        } else {
            setShowRoot(false);
            root = super.getRoot(pageCache);

            // 根节点子节点放入虚拟根
            for (TreeNode _child : roots) {
                _child.setParentid(root.getId());
                root.addChild(_child);
            }
        }
        return root;
    }

    /**
     * The parameter's virtual members take precedence over rows given through setMemberTreeData.
     * If both are null, an empty immutable list is returned, which orderByData and transTreeNodes
     * treat as no rows.
     */
    protected List<Map<String, Object>> queryInitData() {
        if (getF7Parameter().getVirtualMembers() != null) {
            setMemberTreeData(getF7Parameter().getVirtualMembers());
        }
        return getMemberTreeData() != null ? getMemberTreeData() : Collections.emptyList();
    }


    /**
     * Hook for subclasses to drop rows before caching; it does nothing here. It runs after the
     * nodes are built, so it changes only the cached rows, not the displayed tree.
     */
    protected void filterData(List<Map<String, Object>> memberTreeData) {

    }

    protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> memberTreeData) {
        if (memberTreeData.isEmpty()) {
            return Collections.emptyList();
        }
        List<TreeNode> nodes = Lists.newArrayListWithExpectedSize(memberTreeData.size());
        for (Map<String, Object> _treeData : memberTreeData) {
            // A null row produces no node.
            if (_treeData == null) {
                continue;
            }
            nodes.add(transTreeNode(_treeData));
        }
        return nodes;
    }

    protected TreeNode transTreeNode(Map<String, Object> treeData) {
        // The node's data is a copy of the row, so later changes to the row do not reach the node.
        // The adseq key is already present because orderByData runs first.
        TreeNode node = new EbTreeNode();
        node.setId(getNodeId(treeData));
        node.setParentid(getNodeParentId(treeData));
        node.setText(getNodeText(treeData));
        node.setData(getNodeData(treeData));
        return node;
    }

    /**
     * Records parent and child links for every row, then sorts the list in place. A later row with
     * the same ID overwrites the earlier one in treeParentMap and in the ID-to-row map.
     */
    protected void orderByData(List<Map<String, Object>> memberTreeData,
                                  @NotNull Map<String, String> treeParentMap,
                                  @NotNull Map<String, Set<String>> treeChildMap) {

        if (memberTreeData ==null || memberTreeData.isEmpty()){
            return;
        }

        Map<String, Map<String, Object>> treeNodeMap = Maps.newHashMapWithExpectedSize(memberTreeData.size());
        for (Map<String, Object> _member : memberTreeData) {
            String id = getNodeId(_member);
            String parentId = getNodeParentId(_member);
            treeParentMap.put(id, parentId);
            Set<String> childIds = treeChildMap.computeIfAbsent(parentId, f -> Sets.newHashSet());
            childIds.add(id);
            treeNodeMap.put(id, _member);
        }

        // 排序结果
        orderBy(memberTreeData, treeNodeMap);
    }


    /**
     * Rows are compared by their adseq arrays, element by element. When one array is a prefix of
     * the other, the shorter one, the ancestor, comes first; equal arrays fall back to the number
     * string. Example: [1,2] sorts before [1,3], and [1] sorts before [1,2].
     */
    protected void orderBy(List<Map<String, Object>> members, @NotNull Map<String, Map<String, Object>> treeDataMap) {
        if (members == null || members.isEmpty()) {
            return;
        }

        // 1.计算排序号
        members.forEach(member -> setOrderBy(member, treeDataMap, new LinkedHashMap<>()));
        // Any exception from the comparator, such as a null adseq or number, is logged rather than
        // thrown, so the build continues with the list possibly not fully sorted.
        try {
            // 2.排序
            members.sort((o1, o2) -> {
                Integer[] order1 = (Integer[]) getData(o1, getAllOrderKey());	//绝对序号1
                Integer[] order2 = (Integer[]) getData(o2, getAllOrderKey());	//绝对序号2
                int count = Math.min(order1.length, order2.length);
                int re = 0;
                for (int index = 0; index < count; index++) {
                    Integer v1 = order1[index];
                    Integer v2 = order2[index];
                    re = v1.compareTo(v2);
                    if (re != 0){
                        return re;
                    }
                }
                re=order1.length - order2.length;
                if (re == 0) {
                    // Same depth and the same order numbers at every level: rows fall back to
                    // comparing their number strings.
                    String number1 = (String) getData(o1, "number");	//编码1
                    String number2 = (String) getData(o2, "number");	//编码2
                    re = number1.compareTo(number2);
                }
                return re;
            });
        }catch (Throwable ex){
            // 排序可能回抛出异常
            log.error(CommonServiceHelper.getStackTraceStr(ex));
        }
    }

    /**
     * Sets adseq to the parent's adseq with the row's own dseq appended, so a row with dseq "5"
     * under a parent with adseq [2] gets [2,5]. A row whose parent is not among the rows starts a
     * new path of length one. This runs before the try block in orderBy, so a non-numeric dseq
     * escapes as an exception.
     */
    private void setOrderBy(@NotNull Map<String, Object> member,
                            @NotNull Map<String, Map<String, Object>> treeDataMap,
                            @NotNull Map<String, Integer> orderMap) {

        String parentId = IDUtils.toString(getData(member, getNodeParentIdKey()));
        String currOrderBy = (String) getData(member, getOrderKey());
        // The caller passes a fresh map for each row, so this only saves re-parsing within one
        // chain of recursive calls.
        Integer currOrder = orderMap.computeIfAbsent(currOrderBy, f -> Integer.valueOf(currOrderBy));

        Map<String, Object> parent = treeDataMap.get(parentId);
        Integer[] allOrder;
        if (parent != null) {
            Integer[] parentOrder = (Integer[]) getData(parent, getAllOrderKey());
            // The parent may come later in the list and so have no adseq yet. Computing it here
            // lets a single pass handle any row order.
            if (parentOrder == null) {
                setOrderBy(parent, treeDataMap, orderMap);
                parentOrder = (Integer[]) getData(parent, getAllOrderKey());
            }
            allOrder = new Integer[parentOrder.length + 1];
            System.arraycopy(parentOrder, 0, allOrder, 0, parentOrder.length);
            allOrder[parentOrder.length] = currOrder;
        } else {
            allOrder = new Integer[] { currOrder };
        }

        // Stored on the row map itself, so both the cached rows and the node data copied from them
        // carry the adseq path.
        member.put(getAllOrderKey(), allOrder);
    }


    // endregion


    protected String getNodeId(@NotNull Map<String, Object> treeData) {
        // The cast requires id values to be strings; an id of another type throws
        // ClassCastException.
        return (String)getData(treeData, getNodeIdKey());
    }

    protected Object getData(@NotNull Map<String, Object> treeData, @NotNull String propertyKey) {
        return treeData.get(propertyKey);
    }

    protected String getNodeIdKey() {
        return "id";
    }

    /**
     * A null result groups the row under the null key in the child map.
     */
    protected String getNodeParentId(Map<String, Object> treeData) {
        Object value = treeData.get(getNodeParentIdKey());
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            // Long类型的父ID通过IDUtils转换为字符串
            return IDUtils.toString(value);
        }
        return value.toString();
    }

    protected String getNodeParentIdKey() {
        return "parent.id";
    }

    private String[] showTypes = null;
    /**
     * Parsed once on first use from the parameter's show type, then reused for every node's text.
     */
    public String[] getShowTypes() {
        if(this.showTypes == null){
            this.showTypes = F7TreeUtils.getShowType(getF7Parameter().getShowType());
        }
        return this.showTypes;
    }

    protected String getNodeText(Map<String, Object> treeData) {
        return F7TreeUtils.nodeShowType(treeData, getShowTypes());
    }

    protected String getLeafKey(){
        return "isleaf";
    }

    protected String getLevelKey(){
        return "level";
    }

    protected String getOrderKey() {
        return "dseq";
    }

    protected String getAllOrderKey() {
        return "adseq";
    }

    /**
     * Returns null for a null node or for data that is not a Map; callers then treat the node as
     * not a leaf and as having no level.
     */
    protected Object getNodeMapData(TreeNode node, String property){
        Object value = null;
        if (node != null && node.getData() instanceof Map) {
            value = ((Map)node.getData()).get(property);
        }
        return value;
    }


    /**
     * An empty row yields null data, so that node is never treated as a leaf and never limited by
     * level.
     */
    protected Map<String, Object> getNodeData(Map<String, Object> treeData) {
        // 返回一个新的对象
        if (treeData == null || treeData.isEmpty()){
            return null;
        }
        return new HashMap<>(treeData);
    }

    /**
     * Starts high so the first level seen replaces it, and setMinLevel only ever lowers it. If no
     * kept node has a String level it stays 999999, and buildTreeData then attaches every child.
     */
    private int minLevel = 999999;

    public void setMinLevel(int minLevel){
        if (minLevel<this.minLevel){
            this.minLevel = minLevel;
        }
    }

    public int getMinLevel(){
        return this.minLevel;
    }

    /**
     * Keeps nodes in order, dropping leaves when the parameter hides them. It registers each kept
     * node by ID for buildTreeData and lowers minLevel. Only the string "1" marks a leaf; a
     * Boolean or a number does not.
     */
    protected List<TreeNode> filterTreeNode(List<TreeNode> nodes,
                                             @NotNull Map<String, TreeNode> treeNodeMap) {

        if (nodes == null) {
            return Collections.emptyList();
        }

        List<TreeNode> filters = Lists.newArrayListWithExpectedSize(nodes.size());
        // Caches parsed level strings; a level string that is not an integer throws
        // NumberFormatException out of the build.
        Map<String, Integer> levelMap = Maps.newHashMapWithExpectedSize(32);
        Set<String> parentIds = Sets.newLinkedHashSet();

        boolean notShowLeaf = !getF7Parameter().isShowLeaf();

        for (TreeNode node : nodes) {

            // 过滤
            Object obj = getNodeMapData(node, getLeafKey());
            boolean isLeaf = "1".equals(obj);

            if (notShowLeaf && isLeaf){
                continue;
            }
            obj = getNodeMapData(node, getLevelKey());

            if (obj instanceof String){
                String levelStr = (String)obj;
                int level= levelMap.computeIfAbsent(levelStr, f -> Integer.parseInt(levelStr));
                setMinLevel(level);
            }

            filters.add(node);
            // 树形关系
            treeNodeMap.put(node.getId(),node);

            // Collected so that every kept node that is a parent of some kept node gets a children
            // list, even if none of its children are attached in buildTreeData.
            parentIds.add(node.getParentid());
        }

        // 设置children属性
        children(filters, parentIds);

        return filters;
    }

    protected void children(List<TreeNode> nodes, @NotNull Set<String> parentIds) {
        if (nodes == null || nodes.isEmpty()){
            return;
        }
        // Nodes with no kept child keep whatever children value they already had.
        nodes.stream().filter(n -> parentIds.contains(n.getId())).forEach(n -> n.setChildren(new ArrayList<>()));
    }

    protected List<TreeNode> buildTreeData(List<TreeNode> nodes, @NotNull Map<String, TreeNode> treeNodeMap) {
        if (nodes.isEmpty()) {
            return Collections.emptyList();
        }
        // 构建树形
        List<TreeNode> roots = Lists.newArrayList();
        // Example: if the shallowest level is 1, showLevel is 2, so level-3 nodes are left out of
        // their parents' lists.
        int showLevel = getMinLevel() + 1;
        for (TreeNode node : nodes) {
            // The lookup only finds kept nodes. A node whose parent was filtered out or is absent
            // becomes a root, and its level is not checked.
            TreeNode parent = treeNodeMap.get(node.getParentid());
            if (parent != null) {
                if (parent.getChildren() == null) {
                    parent.setChildren(new ArrayList<>());
                }
                // Nodes deeper than one level below the shallowest level seen are not attached
                // here; they stay in the cached node list and are loaded later by
                // loadStopTreeNode. A node whose level is missing or not a String is attached.
                Object levelObj = getNodeMapData(node, getLevelKey());
                if (!(levelObj instanceof String) || Integer.parseInt((String) levelObj) <= showLevel) {
                    parent.getChildren().add(node);
                }
            } else {
                roots.add(node);
            }
        }
        return roots;
    }

    @Override
    protected List<TreeNode> getChildrenNode(TreeNode parent, TreeNode root, IPageCache pageCache) {
        // A null parent returns null without recording any stats.
        if ( parent == null){
            return null;
        }
        // Load timing is recorded around the lookup and logged in finally, so it is written even
        // if loading throws.
        getStats().addInfo("begin-load-stepData.");
        try {
            return loadStopTreeNode(getF7Parameter(), parent, root, pageCache);
        }finally {
            getStats().add("end-load-stepData.");
            log.info(getStats().toString());
        }
    }

    /**
     * Returns the direct children of parent, matched by parentid, from the node list cached during
     * buildRootTree. This includes nodes held back by the level limit. Returns null when nothing
     * is cached under the tree-data key.
     */
    protected List<TreeNode> loadStopTreeNode(MemberF7Parameter f7Param, TreeNode parent, TreeNode root,IPageCache pageCache){
        if ( parent == null){
            return null;
        }
        String parentId = parent.getId();
        List<TreeNode> allNodes = (List<TreeNode>) F7TreeUtils.getCacheObjectData(pageCache, getCacheTreeDataKey());
        if (allNodes != null){
            // Scans the whole cached list on every expansion, so the cost grows with the total
            // number of nodes.
            return allNodes.stream().filter(n->n!=null && StringUtils.equals(parentId, n.getParentid())).collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Selected members as string arrays. getFocusNode reads only the first element of the first
     * entry, and looks it up as a node ID in treeParentMap.
     */
    private List<String[]> virtualMembers = null;

    public void setVirtualMembers(List<String[]> virtualMembers) {
        this.virtualMembers = virtualMembers;
    }

    public List<String[]> getVirtualMembers() {
        return virtualMembers;
    }

    /**
     * Overridden with an empty body, so clicking a node runs no click handling from the base
     * builder.
     */
    @Override
    protected void nodeClick(TreeView treeView, TreeNode node) {
    }

    /**
     * Moves focus to the parent of the first selected member. If that parent is not yet in the
     * loaded tree, its ancestors from treeParentMap are loaded step by step through stepLoadTree
     * and the lookup is tried again. If the member has no parent, or the parent still cannot be
     * found, the base focus node is kept.
     */
    @Override
    protected TreeNode getFocusNode(TreeNode root) {
        TreeNode node = super.getFocusNode(root);

        List<String[]> _virtualMembers = getVirtualMembers();
        if (_virtualMembers == null || _virtualMembers.isEmpty()){
            return node;
        }

        String[] _virtualMember = _virtualMembers.get(0);
        if (StringUtils.isNotEmpty(_virtualMember[0])) {
            String _parentId= getTreeParentMap().get(_virtualMember[0]);
            if (StringUtils.isNotEmpty(_parentId)) {
                TreeNode _parent = root.getTreeNode(_parentId);
                if (_parent == null) {
                    // 展开父父节点
                    List<String> parentIds = TreeNodeUtils.getParentIds(_virtualMember[0], getTreeParentMap());
                    Collections.reverse(parentIds);
                    stepLoadTree(root, parentIds, getCacheTreeKey(), null, getPageCache());
                    _parent = root.getTreeNode(_parentId);
                }

                if (_parent != null) {
                    node = _parent;
                }
            }
        }
        return node;
    }


}
