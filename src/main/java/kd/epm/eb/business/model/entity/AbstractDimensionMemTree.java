/*
 * Holds one node of a dimension member tree and writes a whole tree to storage. Each node carries
 * member attributes, a generated id, a parent id and an ordered list of child nodes. The dimension
 * may arrive as a DynamicObject or as an IDimensionComponent, which is converted when it is
 * assigned. actionSaveTreeMemAndOlap walks the tree depth-first from this node through
 * iteratorTrees and saveData. Each node is turned into a DynamicObject by initToDyna, which first
 * stamps the current user and time, and a node whose number was already seen is skipped; the
 * dimension object is saved before the members.
 */
package kd.epm.eb.business.model.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.model.interfaces.IDimensionComponent;
import kd.epm.eb.model.interfaces.IInitSpecialTree;
import kd.epm.eb.model.interfaces.ISaveTreeAndOlap;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractDimensionMemTree
		implements IDimensionComponent, ISaveTreeAndOlap, IInitSpecialTree {

	private static final long serialVersionUID = 1L;

	/**
	 * Child nodes in insertion order; the save walk follows this order, so when two nodes share a
	 * number the one reached first is the one saved.
	 */
	private List<AbstractDimensionMemTree> children = new ArrayList<AbstractDimensionMemTree>();
	/**
	 * A fresh global id is drawn at construction; a deserialized copy is given a new one in
	 * readResolve.
	 */
	private Long id = GlobalIdUtil.genGlobalLongId();

	protected Object dimension;
	protected DynamicObject model;
	private String name;
	private String nameKey;/* 用来取名称的属性值 */
	private String number;
	private String aggoprt;

	private Long parent = 0L;
	private boolean isleaf = true;
	private int dseq = 1;
	private int level = 1;
	private String longnumber;

	// 成员来源；默认预置
	private String membersource = MemberSourceEnum.PRESET.getIndex();
	// 状态默认：C- 创建提交状态；
	private String status = "C";
	// 启用状态，默认：0 - 禁用; 1-启用
	private String enable = "1";
	// 创建人 bos_user
	private DynamicObject creator;
	// 修改人 bos_user
	private DynamicObject modifier;
	// 创建时间
	private Date createtime;
	// 修改时间
	private Date modifytime;

	private String storagetype;



	public AbstractDimensionMemTree() {
	}

	public AbstractDimensionMemTree(DynamicObject model, Object dimension) {
		this.model = model;
		this.dimension = dimension;
		checkDyn(dimension);
	}

	/**
	 * Makes the dimension field hold a DynamicObject: a value that is not one must be an
	 * IDimensionComponent and is replaced by its initToDyna result, otherwise the cast fails; a
	 * null value fails on the method call.
	 */
	private final void checkDyn(Object dimension) {
		if (!(dimension instanceof DynamicObject)) {
			this.dimension = ((IDimensionComponent) dimension).initToDyna();
		}
	}

	/**
	 * Helper member that copies this node's name, number, dimension and model, so the conversion
	 * run in initDimensionMem sees the same values as this node.
	 */
	private class DimensionMem extends DimensionMember {

		public DimensionMem() {
			super();
			this.setName(AbstractDimensionMemTree.this.name);
			this.setNumber(AbstractDimensionMemTree.this.number);
			AbstractDimensionMemTree.this.checkDyn(AbstractDimensionMemTree.this.dimension);
			this.setDimension(AbstractDimensionMemTree.this.dimension);
			this.setModel(AbstractDimensionMemTree.this.model);
		}
	}

	/**
	 * Casts the dimension, so this is valid only after a dimension has been set and converted by
	 * checkDyn; the default constructor leaves it null.
	 */
	@Override
	public String getDynaEntityname() {
		// 成员实体名称取自维度的 membermodel
		return ((DynamicObject) dimension).getString("membermodel");
	}

	/**
	 * Stamps creator, modifier and timestamps first, so every converted node carries the current
	 * user and time before the interface's default conversion builds the returned object.
	 */
	@Override
	public DynamicObject initToDyna() {
		initDimensionMem();

		return IDimensionComponent.super.initToDyna();
	}

	@Override
	public void initSpecialTrees() {

	}

	/**
	 * Creator and modifier share one bos_user object holding only the current user id, and create
	 * and modify times share one instant.
	 */
	private void initDimensionMem() {
		// 创建、修改属性
		this.creator = BusinessDataServiceHelper.newDynamicObject("bos_user");
		this.creator.set("id", UserUtils.getUserId());
		this.modifier = this.creator;

		// 创建、修改日期
		this.createtime = TimeServiceHelper.now();
		this.modifytime = this.createtime;
		new DimensionMem()
				.initToDyna();
	}


	/**
	 * Collects this node and every descendant, then issues three saves in order: the dimension
	 * object, the values of dotmembers, then the tree members.
	 */
	@Override
	public void actionSaveTreeMemAndOlap() {
		// 获取树上成员节点集合
		List<DynamicObject> dotmembertrees = new ArrayList<DynamicObject>();
		Map<String, DynamicObject> dotmembers = new HashMap<>();
		// 用来验重
		List<String> numbers = new ArrayList<String>();

		DynamicObject dimensionobj = (DynamicObject) getDimension();
		iteratorTrees(this, dotmembertrees, dotmembers, numbers);
		numbers.remove("CNone");
		numbers.remove("ICNone");
		numbers.remove("PRONone");
		numbers.remove("BPNone");
		numbers.remove("MBNone");
		numbers.remove("PJNone");
		numbers.remove("VNone");

		SaveServiceHelper.save(new DynamicObject[] {dimensionobj});
		SaveServiceHelper.save(dotmembers.values().toArray(new DynamicObject[0]));
		SaveServiceHelper.save(dotmembertrees.toArray(new DynamicObject[0]));

	}

	/**
	 * 遍历树所有的节点
	 */
	private void iteratorTrees(AbstractDimensionMemTree tree, List<DynamicObject> dotmembertrees,
			Map<String, DynamicObject> dotmembers, List<String> numbers) {
		// Pre-order walk: a node is recorded before its children, so a parent always precedes its
		// descendants in dotmembertrees.
		saveData(tree, dotmembertrees, dotmembers, numbers);
		if (CollectionUtils.isNotEmpty(dotmembertrees)) {
			for (DynamicObject dotMemberTree : dotmembertrees) {
				// Copies number into shownumber for each collected object whose type has that
				// property; this runs again after every node and only rewrites the same values.
				if (dotMemberTree.getDynamicObjectType().getProperties().containsKey("shownumber")) {
					dotMemberTree.set("shownumber", dotMemberTree.getString("number"));
				}
			}
		}
		for (AbstractDimensionMemTree atree : tree.getChildren()) {
			AbstractDimensionMemTree btree = atree;
			iteratorTrees(btree, dotmembertrees, dotmembers, numbers);
		}

	}

	/**
	 * Converts one node and appends it to dotmembertrees unless its number is already in numbers;
	 * the children of a skipped node are still visited by iteratorTrees.
	 */
	private void saveData(AbstractDimensionMemTree tree, List<DynamicObject> dotmembertrees,
			Map<String, DynamicObject> dotmembers, List<String> numbers) {

		// 已处理过的编码跳过
		if (numbers.contains(tree.getNumber())) {
			return;
		}
		DynamicObject dot = tree.initToDyna();
		numbers.add(tree.getNumber());
		// For the entity dimension, the entity dimension number joined to this member's number by
		// an underscore is also marked as seen, so a later node carrying that combined number is
		// skipped; the dimension root and RatePreset are exempt.
		if (((DynamicObject) tree.getDimension()).getString("number")
				.equals(SysDimensionEnum.Entity.getNumber())) {
			if (!tree.getNumber().equals(SysDimensionEnum.Entity.getNumber())
					&& !tree.getNumber().equals("RatePreset")) {
				numbers.add(SysDimensionEnum.Entity.getNumber() + "_" + tree.getNumber());
			}
		} else if (((DynamicObject) tree.getDimension()).getString("number")
				.equals(SysDimensionEnum.Metric.getNumber())) {
			// 维度是指标维度，并且指标类型是金额/汇率类型，精度默认改为2位小数
			if (MetricDataTypeEnum.CURRENCY.getIndex().equals(dot.getString("datatype"))
					|| MetricDataTypeEnum.RATE.getIndex().equals(dot.getString("datatype"))) {
				// Only currency and rate metrics are forced to two decimals; other data types keep
				// what initToDyna produced.
				dot.set("decimalnum", 2);
			}
		}
		dotmembertrees.add(dot);

	}

	public List<AbstractDimensionMemTree> getChildren() {
		return children;
	}

	public void setChildren(List<AbstractDimensionMemTree> children) {
		this.children = children;
	}

	public String getAggoprt() {
		return aggoprt;
	}

	public void setAggoprt(String aggoprt) {
		this.aggoprt = aggoprt;
	}

	public Object getDimension() {
		return dimension;
	}

	public DynamicObject getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNameKey(String nameKey) {
		this.nameKey = nameKey;
	}

	public String getNameKey() {
		return nameKey;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public Long getParent() {
		return parent;
	}

	public void setParent(Long parent) {
		this.parent = parent;
	}

	public boolean getIsleaf() {
		return isleaf;
	}

	public void setIsleaf(boolean isleaf) {
		this.isleaf = isleaf;
	}

	public int getDseq() {
		return dseq;
	}

	public void setDseq(int dseq) {
		this.dseq = dseq;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public String getLongnumber() {
		return longnumber;
	}

	public void setLongnumber(String longnumber) {
		this.longnumber = longnumber;
	}

	public void setDimension(Object dimension) {
		this.dimension = dimension;
		checkDyn(dimension);
	}

	public void setModel(DynamicObject model) {
		this.model = model;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Java serialization calls this after reading an object: the copy gets a new global id and
	 * each direct child whose parent equals the old id is repointed to it, so a deserialized tree
	 * does not share ids with its source.
	 */
	public Object readResolve() {
		Long oldId = this.id;
		this.id = GlobalIdUtil.genGlobalLongId();
		if (children != null) {
			for (AbstractDimensionMemTree child : children) {
				if (child != null && child.getParent() != null && child.getParent().equals(oldId)) {
					child.setParent(this.id);
				}
			}
		}
		return this;
	}

	public String getMembersource() {
		return membersource;
	}

	public void setMembersource(String membersource) {
		this.membersource = membersource;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getEnable() {
		return enable;
	}

	public void setEnable(String enable) {
		this.enable = enable;
	}

	public DynamicObject getCreator() {
		return creator;
	}

	public void setCreator(DynamicObject creator) {
		this.creator = creator;
	}

	public DynamicObject getModifier() {
		return modifier;
	}

	public void setModifier(DynamicObject modifier) {
		this.modifier = modifier;
	}

	public Date getCreatetime() {
		return createtime;
	}

	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}

	public Date getModifytime() {
		return modifytime;
	}

	public void setModifytime(Date modifytime) {
		this.modifytime = modifytime;
	}

	public void setId(Long id) {
		this.id = id;
	}


	public String getStoragetype() {
		return storagetype;
	}

	public void setStoragetype(String storagetype) {
		this.storagetype = storagetype;
	}

	/**
	 * Depth-first, pre-order search returning the first node whose number equals treeNumber, or
	 * null when none matches; treeNumber must be non-null. E.g. with root FY2019 and children HF1
	 * and HF2, a search for HF2 checks FY2019, then the whole HF1 subtree, then HF2.
	 */
	protected AbstractDimensionMemTree searchTree(AbstractDimensionMemTree roottreemodel,
			String treeNumber) {
		AbstractDimensionMemTree truetree = null;
		if (treeNumber.equals(roottreemodel.getNumber())) {
			return roottreemodel;
		}
		for (IDimensionComponent child : roottreemodel.getChildren()) {
			roottreemodel = (AbstractDimensionMemTree) child;
			truetree = searchTree(roottreemodel, treeNumber);
			if (null != truetree) {
				break;
			}
		}
		return truetree;
	}
}
