/*
 * Builds a lazily expanded selection tree of the custom properties defined for one model and
 * dimension, with each property's values loaded as its children. The root is hidden;
 * builderPropertyTree queries the properties and hangs them under the root, and transTreeNodes
 * makes a property a leaf when no value row references it. getChildrenNode later fetches one
 * property's values, optionally limited to the parameter's select range, and converts them the
 * same way. When the function type is 1, checkHasSelect collects nodes whose ids are in the
 * selected data or the shown selected ids, and afterBuilderTree checks those nodes in the view.
 */
package kd.epm.eb.business.tree;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionPropertyServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.member.f7.F7TreeUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class CusPropertyTreeBuilder extends BaseTreeBuilder {

	private final MemberF7Parameter f7Parameter;

	protected MemberF7Parameter getF7Parameter() {
		return this.f7Parameter;
	}

	public static CusPropertyTreeBuilder get(@NotNull MemberF7Parameter f7Parameter) {
		return new CusPropertyTreeBuilder(f7Parameter);
	}

	public static CusPropertyTreeBuilder get(@NotNull MemberF7Parameter f7Parameter, @NotNull LogStats stats) {
		CusPropertyTreeBuilder builder = get(f7Parameter);
		builder.setStats(stats);
		return builder;
	}

	protected CusPropertyTreeBuilder(@NotNull MemberF7Parameter f7Parameter) {
		super();
		this.f7Parameter = f7Parameter;
	}

	@Override
	public String getCacheTreeKey() {
		// Appending the tree key keeps trees built for different keys in separate page-cache
		// entries.
		if (StringUtils.isNotEmpty(this.getTreeKey())) {
			return "CACHE_TREE_PROPERTY_NODE_DATA_" + this.getTreeKey();
		}
		return "CACHE_TREE_PROPERTY_NODE_DATA";
	}

	@Override
	public boolean isShowRoot() {
		return false;
	}

	@Override
	protected TreeNode getRoot(@NotNull IPageCache pageCache) {
		return builderPropertyTree(pageCache);
	}

	protected TreeNode builderPropertyTree(@NotNull IPageCache pageCache){
		TreeNode root = createNode("", "root", "root");
		List<Map<String, Object>> properties = queryCustomProperty();
		// Each property gets the root's id as parent.id so transNode links its node to the root.
		if (!properties.isEmpty()) {
			for (Map<String, Object> property : properties) {
				property.put("parent.id", root.getId());
			}
		}
		List<TreeNode> memNodes = transTreeNodes(properties, true);
		root.addChildren(memNodes);
		return root;
	}

	protected List<Map<String, Object>> queryCustomProperty(){
		QFBuilder builder = new QFBuilder();
		// Returns the model's custom properties for the dimension as maps holding id, number and
		// name, ordered by dseq.
		builder.add("model", "=", getF7Parameter().getModelId());
		builder.add("dimension", "=", getF7Parameter().getDimensionId());
		try(DataSet ds = QueryServiceHelper.queryDataSet("queryCusProperty",
				"eb_customproperty",
                "id,number,name", builder.toArray(),"dseq")){
			return CommonServiceHelper.transDataSet(ds);
		}
	}

	/**
	 * 转成树对象
	 * @param nodeDatas 节点数据
	 * @param hasProperty 是否自定义属性
	 */
	protected List<TreeNode> transTreeNodes(@NotNull List<Map<String, Object>> nodeDatas, boolean hasProperty) {
		List<TreeNode> nodes = new ArrayList<>(nodeDatas.size());
		// Ids of properties that have at least one value row; for value nodes (hasProperty false)
		// this set stays empty, so every value node becomes a leaf.
		Set<String> noLeafIds = Sets.newLinkedHashSet();
		if (hasProperty) {
			Set<Long> pIds = Sets.newLinkedHashSet();
			for (Map<String, Object> nodeData : nodeDatas) {
				pIds.add(IDUtils.toLong(nodeData.get("id")));
			}
			if (!pIds.isEmpty()) {
				SqlBuilder sql = new SqlBuilder();
				// Distinct gives one row per property that has values; for properties 10 and 11
				// where only 10 has values the set becomes {"10"}, so node 11 is made a leaf.
				sql.append("select distinct fpropertyid from t_eb_custompropertyvalue where ");
				sql.appendIn("fpropertyid", pIds.toArray());
				try (DataSet ds = DB.queryDataSet("queryPropertyValue",
						BgBaseConstant.epm,sql)) {
					if (ds != null) {
						for (Row row : ds) {
							noLeafIds.add(row.getString("fpropertyid"));
						}
					}
				}
			}
		}
		for (Map<String, Object> nodeData : nodeDatas) {
			TreeNode node = transNode(nodeData, hasProperty);
			if (node != null) {
				// Ids are compared as strings because the node id was set from IDUtils.toString.
				if (!noLeafIds.contains(node.getId())) {
					node.setLeaf(true);
					// Removes the empty child list transNode added, so a property without values
					// cannot be expanded.
					node.setChildren(null);
				}
				nodes.add(node);
			}
		}
		return nodes;
	}

	protected boolean isCheckedProperty() {
		return false;
	}
	private String[] showTypes = null;
	public String[] getShowTypes() {
		// Show types are computed on the first call and reused for every later node.
		if (this.showTypes == null) {
			this.showTypes = F7TreeUtils.getShowType(this.getF7Parameter().getShowType());
		}
		return this.showTypes;
	}

	protected TreeNode transNode(@NotNull Map<String, Object> nodeData, boolean hasProperty) {
		TreeNode node = new EbTreeNode();
		node.setId(IDUtils.toString(nodeData.get("id")));
		node.setParentid(IDUtils.toString(nodeData.get("parent.id")));
		node.setText(F7TreeUtils.nodeShowType(nodeData, getShowTypes()));
		Long propertyId = IDUtils.toLong(nodeData.get("id"));
		if (checkHasSelect(propertyId)) {
			this.getSelected().add(node);
		}
		if (hasProperty) {
			// The empty child list makes the property expandable, and with isCheckedProperty false
			// in this class the property node itself is disabled.
			node.addChildren(new ArrayList<>());
			node.setDisabled(!isCheckedProperty());
		}
		return node;
	}

	private boolean loadSelected = false;

	private Map<Long, Integer> selectIds = null;

	protected boolean checkHasSelect(@NotNull Long pk) {
		if (this.getF7Parameter().getFunctionType()==1){
			// The selected data is read from the parameter once, on the first check, and kept for
			// later calls.
			if (!loadSelected) {
				this.selectIds = getF7Parameter().getSelectedData();
				loadSelected = true;
			}
			return (selectIds != null && selectIds.containsKey(pk))
					|| (getShowSelectedIds() != null && getShowSelectedIds().contains(pk));
		}
		return false;
	}

	@Override
	protected void afterBuilderTree(@NotNull TreeView treeView) {
		super.afterBuilderTree(treeView);
		// Only function type 1 collects selected nodes, so only then is anything checked.
		if (this.getF7Parameter().getFunctionType()==1 && CollectionUtils.isNotEmpty(this.getSelected())) {
			treeView.checkNodesWithoutChild(this.getSelectedClone());
		}
	}

	@Override
	protected List<TreeNode> getChildrenNode(TreeNode parent,
			TreeNode root, IPageCache pageCache) {
		if (parent == null) {
			return null;
		}
		String propertyId = parent.getId();
		QFBuilder builder = new QFBuilder();
		if (this.getF7Parameter().getSelectRangeIds() != null) {
			Set<Long> tmpIds = new HashSet<>(this.getF7Parameter().getSelectRangeIds());
			// An empty range is replaced by id 0 so the in clause still has an element and the
			// query stays limited by the range.
			if (tmpIds.isEmpty()) {
				tmpIds.add(0L);
			}
			builder.add("id", "in", tmpIds);
		}
		this.getStats().addInfo("begin-query-stepData.");
		List<Map<String, Object>> treeDatas = DimensionPropertyServiceHelper.getInstance().queryDimensionPropertyValue(IDUtils.toLong(propertyId),
				"id,number,name", builder);
		if (!treeDatas.isEmpty()) {
			for (Map<String, Object> treeData : treeDatas) {
				// Every value is parented to the property node being expanded.
				treeData.put("parent.id", propertyId);
			}
		}
		this.getStats().add("end-query-stepData.");
		// Passing false skips the value-existence lookup, so all returned value nodes are leaves.
		return transTreeNodes(treeDatas, false);
	}

	@Override
	protected List<TreeNode> getCheckedChildrenNode(List<TreeNode> children) {
		// Null or empty children give null; otherwise only the children passing checkHasSelect are
		// returned.
		if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(children)) {
			return null;
		}
		List<TreeNode> checkedNodes = Lists.newArrayListWithExpectedSize(children.size());
		for (TreeNode child : children) {
			if (checkHasSelect(IDUtils.toLong(child.getId()))) {
				checkedNodes.add(child);
			}
		}
		return checkedNodes;
	}

	@Override
	protected boolean isVerifyPermission() {
		// Property trees are built without a permission check, so loadPermission returns no id
		// set.
		return false;
	}

	@Override
	protected Set<Long> loadPermission() {
		return null;
	}
}
