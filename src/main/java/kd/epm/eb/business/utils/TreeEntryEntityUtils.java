/*
 * Builds a tree-shaped entry grid named by treeentryentity in a form data model from a flat array
 * or collection of members that point to their parent by id. buildMemberTree groups members into
 * sorted child lists keyed by parent id and writes the root to row 0. expendOneLevel then fills
 * the following rows depth-first, each returning the next free row index.
 * fillTreeEntryEntityUserSeq does the same with comparator-ordered TreeSets and expandNextLevel,
 * which returns the last row written instead. batchInsertTreeEntryRows inserts a block of sibling
 * rows, and focus walks the pid chain of a row upward to collect its ancestor rows.
 */
package kd.epm.eb.business.utils;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.utils.IDUtils;

public class TreeEntryEntityUtils {

	/**
	 * Entry entity key under which every row here is created, read and written.
	 */
	public static final String treeentryentity = "treeentryentity";
	public static final String NUMBER = "number";
	public static final String NAME = "name";

	/**
	 * 根据成员、属性信息构建树形分录行
	 * 
	 * @param isVirtual 是否是虚拟维度
	 */
	public static DynamicObject buildMemberTree(IDataModel model, DynamicObject[] members, String[] properties, boolean isVirtual, Long viewid) {
		// Returns null without creating rows when there is nothing to show.
		if (members == null || members.length == 0) {
			return null;
		}
		// One row is created per member up front, and the rows are then filled by index from 0
		// upward.
		model.batchCreateNewEntryRow(TreeEntryEntityUtils.treeentryentity, members.length);
		Set<Long> memberIds = new HashSet<Long>(members.length);
		// Insertion-ordered map from parent id to that parent's direct children, which is how both
		// the root and each node's children are found.
		Map<Long, List<DynamicObject>> childrenMap = new LinkedHashMap<Long, List<DynamicObject>>();
		for (DynamicObject member : members) {
			memberIds.add(member.getLong("id"));
			List<DynamicObject> children = childrenMap.computeIfAbsent(member.getLong("parent"), f -> Lists.newLinkedList());
			children.add(member);
		}
		// Child order, and so row order, is by dseq and then by number.
		Comparator comparator = getMembDseqComparator();
		for (List<DynamicObject> entry : childrenMap.values()) {
			entry.sort(comparator);
		}
		//cal root
		DynamicObject root = childrenMap.get(0L).get(0);
		//clean no parent member
		for (DynamicObject member : members) {
			Long parentId = member.getLong("parent");
			// A member whose parent was not loaded has its whole sibling group moved under the
			// root. For example, with root id 1 and member B whose parent is 7, where 7 is not
			// loaded, the list at key 7 is removed and B is appended to root's list after root's
			// own sorted children. The null check skips later siblings of the same missing parent,
			// since their group has already moved.
			if (!IDUtils.isNull(parentId) && !memberIds.contains(parentId)) {
				List<DynamicObject> noParentMembers = childrenMap.get(parentId);
				if (noParentMembers == null) {
					continue;
				}

				childrenMap.remove(parentId);
				List<DynamicObject> oneLevel = childrenMap.computeIfAbsent(root.getLong("id"), f -> new ArrayList<DynamicObject>(noParentMembers.size()));
				oneLevel.addAll(noParentMembers);
			}
		}

		// root
		DynamicObject row = model.getEntryRowEntity(TreeEntryEntityUtils.treeentryentity, 0);
		row.set(TreeEntryEntityUtils.NUMBER, root.getString(TreeEntryEntityUtils.NUMBER));
		// shownumber1 is filled from the root's shownumber only when the caller asks for that
		// column.
		if(Arrays.stream(properties).anyMatch(e->"shownumber1".equals(e))){
			row.set("shownumber1", root.getString("shownumber"));
		}
		row.set(TreeEntryEntityUtils.NAME, root.getString(TreeEntryEntityUtils.NAME));
		row.set("id", root.getLong("id"));
		row.set("pid", 0);

		DataEntityPropertyCollection rowProperties = row.getDataEntityType().getProperties();
		// The link text is written only when the column is both requested and present on the row
		// type.
		if (Arrays.stream(properties).anyMatch(x->"memberref1".equals(x)) && rowProperties.containsKey("memberref1")) {
			row.set("memberref1", ResManager.loadKDString("查看", "DimensionManagerList_90", "epm-eb-formplugin"));
		}
		List<DynamicObject> twolevel = childrenMap.get(root.getLong("id"));
		// For a virtual dimension the root is marked as a group node only when it has at least one
		// child.
		if (isVirtual && twolevel != null && twolevel.size() > 0) {
			row.set("isgroupnode", true);
		}

		// one level
		TreeEntryEntityUtils.expendOneLevel(model, properties, 1, root.getLong("id"), childrenMap, isVirtual, viewid);
		return root;
	}

	/**
	 * 将树形图的一层属性置入model
	 */
	private static int expendOneLevel(IDataModel model, String[] properties, int row, Long parentId, Map<Long, List<DynamicObject>> parentMap, boolean isVirtual, Long viewid) {
		// Returning row unchanged lets the caller's next sibling take that row when this node has
		// no children.
		List<DynamicObject> children = parentMap.get(parentId);
		if (children == null || children.size() == 0) {
			return row;
		}

		// The property collection is read once from the first row, because every row shares the
		// same entity type.
		DataEntityPropertyCollection rowProperties = null;
		for (DynamicObject child : children) {
			// one row
			DynamicObject row_ = model.getEntryRowEntity(TreeEntryEntityUtils.treeentryentity, row);

			// properties
			if (rowProperties == null) {
				rowProperties = row_.getDataEntityType().getProperties();
			}
			for (String property : properties) {
				// formulaname is never copied here; reference columns such as modifier, creator
				// and currency take the referenced object's name.
				if("formulaname".equals(property)) {
					continue;
				}
				if ("modifier".equals(property)) {
					row_.set(property, child.getString("modifier.name"));
				} else if ("creator".equals(property) && rowProperties.containsKey(property)) {
					row_.set(property, child.getString("creator.name"));
				} else if ("description".equals(property)) {
					row_.set(property, child.getString("description"));
				} else if("type".equals(property)) {
					row_.set(property, child.get("datatype"));
				} else if("orgcata".equals(property)) {
					// orgcata becomes "1" for an inner org and "2" for an outer org, else "0";
					// inner wins when both flags are set.
					String orgcata = "0";
					if(child.getBoolean("isinnerorg")) {
						orgcata = "1";
					} else if(child.getBoolean("isouterorg")) {
						orgcata = "2";
					}
					row_.set(property, orgcata);
				} else if ("currency".equals(property)&&rowProperties.containsKey(property)) {
					row_.set(property, child.getString("currency.name"));
				} else if("number".equals(property)&&rowProperties.containsKey(property)){
					row_.set(property, child.getString("number"));
				} else if("shownumber1".equals(property)&&rowProperties.containsKey(property)){
					row_.set(property, child.getString("shownumber"));
				} else if("view".equals(property)&&rowProperties.containsKey(property)){
					// A non-empty referenced view name takes precedence over the member's own view
					// name.
					if(StringUtils.isNotEmpty(child.getString("refview.name"))){
						row_.set(property, child.getString("refview.name"));
					}else{
						row_.set(property, child.getString("view.name"));
					}
				}else if("isleaf1".equals(property)&&rowProperties.containsKey(property)){
					row_.set(property, child.getString("isleaf"));
				}else if("memberref1".equals(property)&&rowProperties.containsKey(property)) {
					row_.set(property, ResManager.loadKDString("查看", "DimensionManagerList_90", "epm-eb-formplugin"));
				} else if("showchildren".equals(property)) {
					// showchildren is copied only for non-leaf members, so leaf rows keep the
					// column's default.
					if(rowProperties.containsKey(property)){
						if (!child.getBoolean("isleaf")) {
							row_.set(property, child.getBoolean(property));
						}
					}
				} else if (rowProperties.containsKey(property)){
					row_.set(property, child.get(property));
				}
			}

			// id and pid are written after the properties, so they override any same-named
			// property value.
			row_.set("id", child.getLong("id"));
			row_.set("pid", parentId);
			// syncstatus is written only when present and not "1".
			if (child.containsProperty("syncstatus") && !("1".equals(child.getString("syncstatus")))) {
				row_.set("syncstatus", child.getString("syncstatus"));
			}

			if (isVirtual && !child.getBoolean("isleaf")) {
				row_.set("isgroupnode", true);
			}

			// two level
			row = row + 1;
			row = expendOneLevel(model, properties, row, child.getLong("id"), parentMap, isVirtual,viewid);
		}
		return row;
	}

	/** 
	 * 批量插入分录行
	 */
	public static void batchInsertTreeEntryRows(IDataModel model, DynamicObject[] members, String[] properties, int row, Long pid) {
		if (members == null || members.length == 0) {
			return;
		}
		model.getDataEntity(true);

		model.beginInit();
		// Inserts members.length empty rows at position row, between beginInit and endInit.
		model.batchInsertEntryRow(TreeEntryEntityUtils.treeentryentity, row, members.length);
		model.endInit();

		Map<Long, List<DynamicObject>> parentKeyMap = new HashMap<Long, List<DynamicObject>>();
		// Every member is treated as a direct child of pid, so no nesting among them is built.
		parentKeyMap.put(pid, Arrays.stream(members).collect(Collectors.toList()));
		row = row + 1;
		// Filling starts at row + 1, with the virtual group flag on and view id 0.
		TreeEntryEntityUtils.expendOneLevel(model, properties, row, pid, parentKeyMap, true, 0L);
	}

	/**
	 * 新增树形分录行数据
	 */
	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf) {
		// Uses parent id 0 to find the root.
		TreeEntryEntityUtils.fillTreeEntryEntityUserSeq(model, memberColls, propertyList, checkIsLeaf, 0L);
	}

	public static void fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection memberColls, List<String> propertyList, boolean checkIsLeaf, Long parentid) {
		if (memberColls == null || memberColls.size() == 0) {
			return;
		}
		model.getDataEntity(true);
		model.batchCreateNewEntryRow(TreeEntryEntityUtils.treeentryentity, memberColls.size());
		DynamicObject root = null;

		String parentKey = "parent";
		// The last member decides the key: if its parent value is not a Long, the parent's id is
		// read through parent.id for every member.
		if (!(memberColls.get((memberColls.size() - 1)).get("parent") instanceof Long)) {
			parentKey = "parent.id";
		}

		Set<Long> allMembIds = new LinkedHashSet<Long>();
		// The root is the first member, in collection order, whose parent equals parentid; no
		// sorting is applied to this choice.
		for (DynamicObject memb : memberColls) {// 找到根成员
			if (root == null) {
				if (memb.getLong(parentKey) == parentid) {
					root = memb;
				}
			}
			allMembIds.add(memb.getLong("id"));
		}
		if (root == null) {
			// Returns with the created rows left unfilled when no member has the given parent.
			return;
		}

		// 父节点，及其子成员
		Map<Long, TreeSet<DynamicObject>> searchChild = new HashMap<Long, TreeSet<DynamicObject>>();

		if (memberColls != null && memberColls.size() > 0) {
			// 成员排序
			Comparator comparator = getMembDseqComparator();

			for (int i = 0; i < memberColls.size(); i++) {
				DynamicObject memberObject = memberColls.get(i);
				long parent = memberObject.getLong(parentKey);
				// Members whose parent is parentid, the root included, are not placed in any child
				// set.
				if (parent != parentid) {
					// A member whose parent is not in the collection is attached under the root.
					if (!allMembIds.contains(parent)) { //父节点已经不存在，挂在根节点下面
						parent = root.getLong("id");
					}
					if (searchChild.containsKey(parent)) {
						searchChild.get(parent).add(memberObject);
					} else {
						// Because the TreeSet orders by the comparator, two members with equal
						// dseq and number count as one and only the first is kept.
						TreeSet<DynamicObject> children = new TreeSet<DynamicObject>(comparator);
						children.add(memberObject);
						searchChild.put(parent, children);
					}
				}
			}
		}
		// The root always goes to row 0 with pid 0, whatever parentid was.
		DynamicObject rowObj = model.getEntryRowEntity(TreeEntryEntityUtils.treeentryentity, 0); //获取指定行数据
		rowObj.set("number", root.getString("number")); //存储数据
		rowObj.set("shownumber", root.getString("shownumber"));
		rowObj.set("name", root.getString("name")); //存储数据
		rowObj.set("id", root.getLong("id")); //存储数据
		rowObj.set("pid", 0); //存储数据
		// The group flag depends on the number of parent groups in searchChild, not on the root's
		// child count.
		if (checkIsLeaf && (searchChild.size() > 1)) {
			rowObj.set("isgroupnode", true); //存储数据
		}

		// Starts at row 0 because expandNextLevel increments the row before writing each child.
		expandNextLevel(model, propertyList, 0, root, searchChild, checkIsLeaf);

	}

	/**
	 * 递归填充树形分录行
	 * 
	 * @return 最后填充的行号
	 */
	private static int expandNextLevel(IDataModel model, List<String> propertyList, int row, DynamicObject parent, Map<Long, TreeSet<DynamicObject>> searchChild, boolean checkIsLeaf) {
		// Unlike expendOneLevel, the returned value is the last row written. For example, from row
		// 0 with children A and B, A goes to row 1, B to row 2, and 2 is returned.
		if (searchChild.containsKey(parent.getLong("id"))) {
			TreeSet<DynamicObject> childrenMap = searchChild.get(parent.getLong("id"));
			for (DynamicObject child : childrenMap) {
				row += 1;
				DynamicObject rowObj = model.getEntryRowEntity(TreeEntryEntityUtils.treeentryentity, row); //获取指定行数据
				for (int k = 0; k < propertyList.size(); k++) {
					String property = propertyList.get(k);

					// type comes from datatype and orgcata uses the same 1/2/0 scheme as above;
					// other properties are copied by name without checking that the row has them.
					if("type".equals(property)) {
						rowObj.set("type", child.get("datatype"));
					} else if("shownumber".equals(property)) {
						rowObj.set("shownumber", child.get("shownumber"));
					}else if("orgcata".equals(property)) {
							if(child.getBoolean("isinnerorg")) {
								rowObj.set("orgcata", "1");
							}else if(child.getBoolean("isouterorg")) {
								rowObj.set("orgcata", "2");
							}else {
								rowObj.set("orgcata", "0");
							}
					}else {
						rowObj.set(property, child.get(property));
					}
				}
				rowObj.set("id", child.getLong("id")); //存储数据
				rowObj.set("pid", parent.getLong("id")); //存储数据

				// Sync fields are copied only when the row type has syncdate, and syncstatus only
				// when it is not "1".
				if (rowObj.containsProperty("syncdate")) {
					rowObj.set("syncdate", child.get("syncdate"));
					if (!("1".equals(child.getString("syncstatus")))) {
						rowObj.set("syncstatus", child.get("syncstatus"));
					}
				}

				if (checkIsLeaf && !child.getBoolean("isleaf")) {
					rowObj.set("isgroupnode", true);
				}

				row = expandNextLevel(model, propertyList, row, child, searchChild, checkIsLeaf);
			}
		}
		return row;
	}

	/**
	 * 成员排序
	 */
	public static Comparator getMembDseqComparator() {
		// Orders by dseq ascending and then by number. For example, dseq 2 against 5 gives -3, so
		// the first member comes first.
		Comparator<DynamicObject> comparator = (o1, o2) -> {
			int dseq = o1.getInt("dseq") - o2.getInt("dseq");
			if (dseq == 0) {
				String number1 = o1.getString("number");
				String number2 = o2.getString("number");
				return number1.compareTo(number2);
			}
			return dseq;
		};

		return comparator;
	}

	/**
	 * 找到所有的父节点
	 */
	public static int[] focus(IDataModel model, int row) {
		// Collects the row indexes of all ancestors of the given row by matching each pid against
		// the id strings of the rows.
		List<Integer> pids = new ArrayList<Integer>(16);
		DynamicObjectCollection objs = model.getEntryEntity(TreeEntryEntityUtils.treeentryentity);
		List<String> ids = new ArrayList<String>(objs.size());
		for (int i = 0; i < objs.size(); i++) {
			ids.add(objs.get(i).getString("id"));
		}
		DynamicObject oo = objs.get(row);
		String pid = oo.getString("pid");

		// The walk stops when pid is empty or matches no row id. For example, with rows 0 (id 10,
		// pid 0), 1 (id 11, pid 10) and 2 (id 12, pid 11), focus at row 2 finds rows 1 and 0, then
		// stops at pid "0".
		while (StringUtils.isNotEmpty(pid)) {
			int i = -1;
			if (ids.contains(pid)) {
				i = ids.indexOf(pid);
				pids.add(i);
			}
			if (i != -1) {
				pid = objs.get(i).getString("pid");
			} else {
				pid = "";
			}
		}

		// Sorting puts the ancestors top-down in row order, so the example above yields [0, 1].
		Collections.sort(pids);
		int[] exids = new int[pids.size()];
		for (int i = 0; i < exids.length; i++) {
			exids[i] = pids.get(i);
		}

		return exids;
	}

}
