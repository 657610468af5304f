/*
 * Reads, writes and deletes central relation rows (eb_centralrelation, each tied to a scheme in
 * eb_centralrelscheme that belongs to a range in eb_centralrelrange), and turns them into records,
 * member maps and a display tree. Most read paths query by scheme ids and drop rows outside their
 * enable/disable window. They then resolve entity and dimension members through the model cache,
 * using the per-dimension view ids that getCentralRangeDimView builds from a range's entry rows.
 * Saving records and saving member quotes are separate calls, as are deleting relations and
 * deleting quotes, so a caller that needs both must make both calls. buildTreeNode groups a
 * range's schemes by entity, sorts the range's entity members, and hands each to
 * doBuildRangeTreeNode, which places it under its nearest ancestor already in the tree or else
 * under the root.
 */
package kd.epm.eb.business.centralrelation;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralrelation.CentralRelation;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 归口关系拆分Service
 */
public class CentralRelationService {

	/**
	 * The only field; instances hold no other state, so any instance behaves the same.
	 */
	private final static Log log = LogFactory.getLog(CentralRelationService.class);

	public static CentralRelationService getInstance() {
		// A new instance is returned on every call, not a shared singleton.
		return new CentralRelationService();
	}

	/**
	 * 获取归口关系
	 *
	 * @param centralSchemeId 归口对象Id
	 * @param onlyValid       true:只获取有效的 false:所有
	 * @return List<CentralRelationRecord>
	 */
	public List<CentralRelationRecord> getCentralRelationRecord(Long centralSchemeId, boolean onlyValid) {
		// Delegates to the batch query with a one-element set.
		Map<Long, List<CentralRelationRecord>> centralRelationMap = getCentralRelationRecords(Sets.newHashSet(centralSchemeId), onlyValid);
		// computeIfAbsent returns an empty list when the scheme has no matching rows, so callers
		// never receive null.
		return centralRelationMap.computeIfAbsent(centralSchemeId, e -> new ArrayList<>(0));
	}

	/**
	 * 根据归口管理主体获取归口范围下的归口关系
	 *
	 * @param centralRangeId        归口范围Id
	 * @param centralManageEntityId 归口主体Id
	 * @return Map<Long, List < CentralRelationRecord>>
	 */
	public Map<Long, List<CentralRelationRecord>> getCentralRelationByManageEntity(Long centralRangeId, Long centralManageEntityId) {
		// Finds every scheme in the given range whose managing entity is the given one.
		QFilter qFilter = new QFilter("centralrange", "=", centralRangeId).and("entity", "=", centralManageEntityId);
		DynamicObjectCollection centralRelSchemes = QueryServiceHelper.query("eb_centralrelscheme", "id", qFilter.toArray());
		if (CollectionUtils.isNotEmpty(centralRelSchemes)) {
			Set<Long> schemeIds = centralRelSchemes.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
			// Passes false, so inactive relations and relations outside their date window are
			// included.
			return getCentralRelationRecords(schemeIds, false);
		}
		// Returns an empty map when the range has no scheme for that entity.
		return new HashMap<>(0);
	}

	/**
	 * 获取归口关系
	 *
	 * @param centralSchemeIds 归口对象Ids
	 * @param onlyValid        true:只获取有效的 false:所有
	 * @return Map<Long, List < CentralRelationRecord>>
	 */
	public Map<Long, List<CentralRelationRecord>> getCentralRelationRecords(Set<Long> centralSchemeIds, boolean onlyValid) {
		// An empty id set still reaches the query, which then returns no rows.
		QFilter qFilter = new QFilter("scheme", "in", centralSchemeIds);
		if (onlyValid) {
			// The status filter and the date check below apply only when onlyValid is true; when
			// it is false, every row of the schemes is returned.
			qFilter.and("status", "=", "1");
		}
		DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation",
				"scheme,entity,meminfojson,status,enabledate,disabledate,modifier,modifydate,entryseq",
				qFilter.toArray(), "scheme,entryseq");
		if (CollectionUtils.isEmpty(query)) {
			return new HashMap<>(0);
		}
		Map<Long, List<CentralRelationRecord>> centralRelationMap = new LinkedHashMap<>(query.size());
		Date now = TimeServiceHelper.now();
		for (DynamicObject object : query) {
			Long schemeId = object.getLong("scheme");
			//时间判断
			Date enableDate = object.getDate("enabledate");
			Date disableDate = object.getDate("disabledate");
			// A row is skipped only when it has an enable date and either now is before that date
			// or a disable date exists and now is after it. A row with no enable date is kept
			// whatever its disable date. For example, a row whose enable date is a day ahead is
			// dropped, and a row whose enable date has passed and whose disable date is empty is
			// kept.
			if (onlyValid && (enableDate != null) && (now.compareTo(enableDate) < 0 || (disableDate != null && now.compareTo(disableDate) > 0))) {
				continue;
			}
			CentralRelationRecord record = new CentralRelationRecord();
			record.setSchemeId(schemeId);
			record.setEntityId(object.getLong("entity"));
			record.setStatus(object.getBoolean("status"));
			record.setEnableDate(enableDate);
			record.setDisableDate(disableDate);
			record.setSeq(object.getInt("entryseq"));
			record.setModifier(object.getLong("modifier"));
			record.setModifyDate(object.getDate("modifydate"));
			// The stored JSON is parsed into a map from dimension number to MemberCondition; this
			// is what addCentralRelationRecordQuote later walks.
			record.setCentralDimMemberInfo(CentralRelationRecord.parseDimMemberInfoJson(object.getString("meminfojson")));
			List<CentralRelationRecord> records = centralRelationMap.computeIfAbsent(schemeId, e -> new ArrayList<>(10));
			records.add(record);
		}
		return centralRelationMap;
	}

	/**
	 * 获取归口关系
	 *
	 * @param centralSchemeIds 归口对象Ids
	 * @return Map<Long, List < CentralRelation>>
	 */
	public Map<Long, List<CentralRelation>> getCentralRelations(Set<Long> centralSchemeIds) {
		// Unlike getCentralRelationRecords, this always filters to active relations and reads
		// fewer columns, building lighter CentralRelation objects.
		QFilter qFilter = new QFilter("scheme", "in", centralSchemeIds);
		qFilter.and("status", "=", "1");
		DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation",
				"scheme,entity,meminfojson,enabledate,disabledate,entryseq",
				qFilter.toArray(), "scheme,entryseq");
		if (CollectionUtils.isEmpty(query)) {
			return new HashMap<>(0);
		}
		Map<Long, List<CentralRelation>> centralRelationMap = new LinkedHashMap<>(query.size());
		Date now = TimeServiceHelper.now();
		for (DynamicObject object : query) {
			Long schemeId = object.getLong("scheme");
			//时间判断
			Date enableDate = object.getDate("enabledate");
			Date disableDate = object.getDate("disabledate");
			// Same window rule as in getCentralRelationRecords: rows without an enable date are
			// never dropped here.
			if ((enableDate != null) && (now.compareTo(enableDate) < 0 || (disableDate != null && now.compareTo(disableDate) > 0))) {
				continue;
			}
			CentralRelation relation = new CentralRelation();
			relation.setSchemeId(schemeId);
			relation.setEntityId(object.getLong("entity"));
			relation.setSeq(object.getInt("entryseq"));
			relation.setCentralDimMemberInfo(CentralRelation.parseDimMemberInfoJson(object.getString("meminfojson")));
			List<CentralRelation> relations = centralRelationMap.computeIfAbsent(schemeId, e -> new ArrayList<>(10));
			relations.add(relation);
		}
		return centralRelationMap;
	}

	/**
	 * 保存归口关系
	 *
	 * @param records 归口关系
	 */
	public void saveCentralRelationRecord(List<CentralRelationRecord> records) {
		// An empty or null list does nothing and issues no save.
		if (CollectionUtils.isEmpty(records)) {
			return;
		}
		List<DynamicObject> objects = new ArrayList<>(records.size());
		for (CentralRelationRecord record : records) {
			// Each record becomes a new eb_centralrelation object, so this inserts rather than
			// updating existing rows.
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject("eb_centralrelation");
			object.set("scheme", record.getSchemeId());
			object.set("entity", record.getEntityId());
			object.set("status", record.isStatus());
			object.set("enabledate", record.getEnableDate());
			object.set("disabledate", record.getDisableDate());
			object.set("entryseq", record.getSeq());
			object.set("modifier", record.getModifier());
			object.set("modifydate", record.getModifyDate());
			object.set("meminfojson", record.getCentralDimMemberInfoJson());
			objects.add(object);
		}
		// All objects are written in one save call.
		SaveServiceHelper.save(objects.toArray(new DynamicObject[0]));
	}

	/**
	 * 删除归口关系引用, 包含关系
	 *
	 * @param centralSchemeIds
	 */
	public void delCentralRelationRelationMemberQuote(List<Long> centralSchemeIds) {
		// A null or empty list returns early, so no remote call is made.
		if (CollectionUtils.isEmpty(centralSchemeIds)) {
			return;
		}
		// Removes every member quote of resource type CentralRelScheme owned by the given schemes,
		// through the MemberQuoteService business service.
		DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
				new Object[]{MemberQuoteResourceEnum.CentralRelScheme.getType(), centralSchemeIds});
	}

	/**
	 * 新增归口关系引用
	 *
	 * @param modelId
	 * @param records
	 */
	public void addCentralRelationRecordQuote(Long modelId, Long bizModelId, List<CentralRelationRecord> records) {
		// Nothing is built or saved for a null or empty list.
		if (CollectionUtils.isEmpty(records)) {
			return;
		}
		// The model cache resolves the Entity dimension and each condition's member.
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		List<MemberQuoteDao> quotes = new LinkedList<>();
		for (CentralRelationRecord record : records) {
			//归口主体
			Long entityId = record.getEntityId();
			// The Entity dimension is looked up again for each record. If the model has none, the
			// record's entity gets no quote, but its other dimension members are still processed.
			Dimension entity = orCreate.getDimension("Entity");
			if (entity != null) {
				// One quote ties the record's entity member to its scheme.
				quotes.add(new MemberQuoteDao(modelId, bizModelId,
						entity.getId(), entityId, MemberQuoteResourceEnum.CentralRelScheme, record.getSchemeId()));
			}
			//维度信息
			Map<String, MemberCondition> centralDimMemberInfo = record.getCentralDimMemberInfo();
			if (centralDimMemberInfo != null && centralDimMemberInfo.size() > 0) {
				for (Map.Entry<String, MemberCondition> entry : centralDimMemberInfo.entrySet()) {
					String dimNumber = entry.getKey();
					MemberCondition condition = entry.getValue();
					// Resolves the member by dimension number, the condition's view id and its
					// member number. A condition whose member is not found in the cache is skipped
					// without error.
					Member member = orCreate.getMember(dimNumber, IDUtils.toLong(condition.getViewId()), condition.getNumber());
					if (member != null) {
						quotes.add(new MemberQuoteDao(modelId, bizModelId,
								member.getDimension().getId(), member.getId(), MemberQuoteResourceEnum.CentralRelScheme, record.getSchemeId()));
					}
				}
			}
		}
		// The quotes are saved in one remote call, and only if at least one was built.
		if (quotes.size() > 0) {
			DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "save", new Object[]{quotes});
		}
	}

	/**
	 * 删除归口关系
	 *
	 * @param centralSchemeIds 归口方案ID集合
	 */
	public void delCentralRelation(Set<Long> centralSchemeIds) {
		// Deletes every relation row of the given schemes whatever its status; member quotes are
		// not touched.
		DeleteServiceHelper.delete("eb_centralrelation", new QFilter("scheme", "in", centralSchemeIds).toArray());
	}

	/**
	 * 获取归口对象中的归口主体
	 *
	 * @param modelId
	 * @param schemeIds
	 */
	public Map<Long, Set<Member>> getCentralRelationEntities(Long modelId, Set<Long> schemeIds) {
		// A missing model id or an empty scheme set gives an empty map before any query.
		if (CollectionUtils.isEmpty(schemeIds) || IDUtils.isEmptyLong(modelId)) {
			return new HashMap<>(0);
		}
		log.info("CentralRelationService#getCentralRelationEntities: modelId:{};schemeIds:{}", modelId,
				SerializationUtils.toJsonString(schemeIds));
		QFilter qFilter = new QFilter("scheme", "in", schemeIds);
		qFilter.and("status", "=", "1");
		DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelation",
				"scheme,entity,enabledate,disabledate,scheme.centralrange",
				qFilter.toArray());
		if (CollectionUtils.isEmpty(query)) {
			return new HashMap<>(0);
		}
		Map<Long, Set<Member>> centralRelationEntities = new HashMap<>(query.size());
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		Date now = TimeServiceHelper.now();
		for (DynamicObject object : query) {
			//时间判断
			Date enableDate = object.getDate("enabledate");
			Date disableDate = object.getDate("disabledate");
			// Same date window rule as the other readers; only active rows reach this point
			// because of the status filter.
			if ((enableDate != null) && (now.compareTo(enableDate) < 0 || (disableDate != null && now.compareTo(disableDate) > 0))) {
				continue;
			}
			//获取同范围下实体类型视图
			Long centralRangeId = object.getLong("scheme.centralrange");
			// This loads the range object once for every relation row, even when many rows share a
			// range.
			Map<String, Long> centralRangeDimView = getCentralRangeDimView(centralRangeId);
			// Looks up the entity member by id in the range's Entity view. If the range has no
			// Entity row, the view id passed is null. Rows whose member is not found are left out.
			Member member = orCreate.getMember("Entity", centralRangeDimView.get("Entity"), object.getLong("entity"));
			if (member != null) {
				Long schemeId = object.getLong("scheme");
				// A LinkedHashSet keeps members in first-seen order and drops a member listed
				// twice for the same scheme.
				Set<Member> members = centralRelationEntities.computeIfAbsent(schemeId, e -> new LinkedHashSet<>(16));
				members.add(member);
			}
		}
		// The log string takes the form schemeId:num1,num2,; for each scheme, for example
		// 10:E01,E02,;.
		StringBuilder logInfo = new StringBuilder();
		for (Map.Entry<Long, Set<Member>> entry : centralRelationEntities.entrySet()) {
			Long schemeId = entry.getKey();
			Set<Member> members = entry.getValue();
			logInfo.append(schemeId).append(":");
			for (Member member : members) {
				logInfo.append(member.getNumber()).append(",");
			}
			logInfo.append(";");
		}
		log.info("CentralRelationService#getCentralRelationEntities: return:{}", logInfo.toString());
		return centralRelationEntities;
	}

	/**
	 * 返回归口关系信息，返回成员列表
	 *
	 * @param modelId   模型id
	 * @param schemeIds 归口方案ids（引用对象）
	 * @return 归口关系信息（成员列表）
	 */
	public List<Map<String, Member>> getCentralRelDimMemberInfo(Long modelId, Set<Long> schemeIds) {
		// A missing model id or empty scheme set yields an empty list before any query.
		if (IDUtils.isEmptyLong(modelId) || CollectionUtils.isEmpty(schemeIds)) {
			return new ArrayList<>(0);
		}
		log.info("CentralRelationService#getCentralRelDimMemberInfo: modelId:{};schemeIds:{}", modelId,
				SerializationUtils.toJsonString(schemeIds));
		// Only active relations inside their date window are used here.
		Map<Long, List<CentralRelation>> centralRelations = getCentralRelations(schemeIds);
		if (centralRelations == null || centralRelations.size() == 0) {
			return new ArrayList<>(0);
		}
		//归口方案映射归口范围
		QFilter qFilter = new QFilter("id", "in", schemeIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme", "id,centralrange", qFilter.toArray());
		Map<Long, Long> schemeRangeMap = query.stream().collect(Collectors
				.toMap(dynamicObject -> dynamicObject.getLong("id"), dynamicObject -> dynamicObject.getLong("centralrange"), (v1, v2) -> v1));
		log.info("schemeRangeMap:{};", SerializationUtils.toJsonString(schemeRangeMap));
		IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(modelId);
		List<Map<String, Member>> centralRelDimMemberInfo = new ArrayList<>(10);
		for (Entry<Long, List<CentralRelation>> entry : centralRelations.entrySet()) {
			List<CentralRelation> relations = entry.getValue();
			//范围维度视图归口主体
			Map<String, Long> centralRangeDimView = new HashMap<>(16);
			Long centralRangeId = schemeRangeMap.get(entry.getKey());
			if (centralRangeId != null) {
				centralRangeDimView = getCentralRangeDimView(centralRangeId);
			}
			for (CentralRelation relation : relations) {
				//维度成员信息
				Map<String, Member> relDimMemberInfo = new HashMap<>(10);
				// The map is added before it is filled, so even a relation with no dimension info
				// contributes a map holding just Entity.
				centralRelDimMemberInfo.add(relDimMemberInfo);
				// The Entity key is always put, and its value may be null if the member is not in
				// the cache. Other dimensions are put only when their member resolves.
				relDimMemberInfo.put("Entity", orCreate.getMember("Entity", centralRangeDimView.get("Entity"), relation.getEntityId()));
				Map<String, MemberCondition> centralDimMemberInfo = relation.getCentralDimMemberInfo();
				if (centralDimMemberInfo == null || centralDimMemberInfo.size() == 0) {
					continue;
				}
				for (Entry<String, MemberCondition> memberInfo : centralDimMemberInfo.entrySet()) {
					String dimNumber = memberInfo.getKey();
					MemberCondition condition = memberInfo.getValue();
					Member member = orCreate.getMember(dimNumber, IDUtils.toLong(condition.getViewId()), condition.getNumber());
					if (member != null) {
						relDimMemberInfo.put(dimNumber, member);
					}
				}
			}
		}
		StringBuilder logInfo = new StringBuilder();
		for (Map<String, Member> dimMemberInfo : centralRelDimMemberInfo) {
			for (Entry<String, Member> entry : dimMemberInfo.entrySet()) {
				String dimNum = entry.getKey();
				Member mem = entry.getValue();
				// Null Entity members are logged as null instead of failing on getNumber.
				logInfo.append(dimNum).append("-").append(mem != null ? mem.getNumber() : null).append(",");
			}
			logInfo.append(";");
		}
		log.info("CentralRelationService#getCentralRelDimMemberInfo: return:{}", logInfo);
		return centralRelDimMemberInfo;
	}

	/**
	 * 根据归口方案Ids返回组织下对应的方案Id
	 *
	 * @param schemeIds
	 * @return
	 */
	public Map<Long, Set<Long>> getCentralOrgSchemaMap(Set<Long> schemeIds) {
		// Inverts the relations: the key is an entity id, the value is the set of scheme ids whose
		// active, in-window relations name that entity.
		Map<Long, Set<Long>> centralOrgSchemaMap = new HashMap<>(16);
		//关系数据
		Map<Long, List<CentralRelation>> centralRelations = getCentralRelations(schemeIds);
		for (Entry<Long, List<CentralRelation>> entry : centralRelations.entrySet()) {
			Long schemaId = entry.getKey();
			List<CentralRelation> relations = entry.getValue();
			if (CollectionUtils.isEmpty(relations)) {
				continue;
			}
			for (CentralRelation relation : relations) {
				Long entityId = relation.getEntityId();
				// An entity appearing under several schemes collects them all. A HashSet drops a
				// scheme repeated for the same entity.
				Set<Long> schemaIds = centralOrgSchemaMap.computeIfAbsent(entityId, v -> new HashSet<>(16));
				schemaIds.add(schemaId);
			}
		}
		log.info("CentralRelationService#getCentralOrgSchemaMap: return:{}",
				SerializationUtils.toJsonString(centralOrgSchemaMap));
		return centralOrgSchemaMap;
	}

	/**
	 * 从范围视图中获取有权限的维度成员编码Map
	 *
	 * @param dimNums             维度标识
	 * @param modeId              模型ID
	 * @param bizModelId          业务模型ID
	 * @param centralRangeDimView 归口视图
	 * @return
	 */
	public Map<String, Set<String>> getPermMemNums(Set<String> dimNums, Long modeId, Long bizModelId, Map<String, Long> centralRangeDimView) {
		// A null or empty set of dimension numbers returns an empty map.
		if (CollectionUtils.isEmpty(dimNums)) {
			return new HashMap<>(0);
		}
		Map<String, Set<String>> permMemberNums = new HashMap<>(dimNums.size());
		for (String dimNumber : dimNums) {
			// Reads the member numbers the current user may read in each dimension, using that
			// dimension's view from centralRangeDimView. A dimension absent from the map passes a
			// null view id.
			Set<String> numbers = DimMembPermHelper.getPermMembNumbers(dimNumber,
					modeId, bizModelId, centralRangeDimView.get(dimNumber), DimMembPermType.READ, true);
			permMemberNums.put(dimNumber, numbers);
		}
		return permMemberNums;
	}

	/**
	 * 构建树Treenode
	 *
	 * @param rangeObj             归口管理范围对象
	 * @param rootDisable          归口管理范围根节点是否禁用
	 * @param verifyPermission 是否验证权限
	 * @return
	 */
	public TreeNode buildTreeNode(DynamicObject rangeObj, boolean rootDisable, boolean needBuildRelScheme, boolean verifyPermission) {
		TreeNode treeNode = new TreeNode();
		long id = rangeObj.getLong("id");
		// model.id, bizmodel.* and entryentity/entityrange must be loaded on rangeObj, because the
		// method reads them directly.
		long modelId = rangeObj.getLong("model.id");
		String bizModelNumber = rangeObj.getString("bizmodel.number");
		String bizModelName = rangeObj.getString("bizmodel.name");

		//BG模型下根节点使用统一的编码和名称
		if (ModelUtil.isBGModel(modelId)) {
			bizModelNumber = "root";
			// In a BG model, the root shows the fixed number root and a localized label instead of
			// the business model's number and name.
			bizModelName = ResManager.loadKDString("归口管理范围", "", "epm-eb-formplugin");
		}
		// 加载归口管理范围下的方案
		Map<Long, Set<DynamicObject>> relSchemeByRangeId = queryRelSchemeByRangeId(id);
		// 获取归口管理范围视图
		getCentralRangeDimView(id);
		// The root id is the range id plus _1, for example 5_1. Member nodes use rangeId_memberId
		// and scheme leaves use entityId_schemeId.
		treeNode.setId(id + "_1");
		treeNode.setDisabled(rootDisable);
		long bizModelId = rangeObj.getLong("bizmodel.id");
		//组装一级节点
		treeNode.setText(bizModelNumber + "    " + bizModelName);
		treeNode.setLongNumber(bizModelNumber);
		Map<String, String> data = new HashMap<>(1);
		data.put("name", bizModelName);
		data.put("number", bizModelNumber);
		data.put("rangeId", String.valueOf(id));
		// leafCounts starts at 0 and is raised by sumLeafNodeCounts as scheme leaves are added
		// under any member node.
		data.put("leafCounts", "0");
		treeNode.setData(data);

		// 得到当前归口范围主体被引用的成员
		DynamicObjectCollection entryentity = rangeObj.getDynamicObjectCollection("entryentity");
		// The first entry row is read as the Entity dimension row, and its view is used for member
		// lookups, permission checks and parent climbing.
		DynamicObject entityDimensionObj = entryentity.get(0);
		long entityView = entityDimensionObj.getLong("dimensionview.id");
		DynamicObjectCollection entityrange = rangeObj.getDynamicObjectCollection("entityrange");
		// Each entityrange row holds an entity member base data object under fbasedataid; this
		// list is the set of members the range covers.
		List<DynamicObject> entityList = entityrange.stream().map(dynamicObject -> dynamicObject.getDynamicObject("fbasedataid")).collect(Collectors.toList());

		if(verifyPermission) {
			Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, entityView, true);
			// A null permission set leaves the list unfiltered; otherwise members without read
			// permission are removed before the tree is built.
			if (readPermMembIds != null) {
				//去除权限外的成员
				entityList.removeIf(dynamicObject -> !readPermMembIds.contains(dynamicObject.getLong("id")));
			}
		}
		List<String> memberNumbers = entityList.stream().map(dynamicObject1 -> dynamicObject1.getString("number")).collect(Collectors.toList());
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
		// The remaining members are re-read from the model cache by number in the entity view, so
		// they carry level, seq and parent ids.
		List<Member> members = modelCacheHelper.getMembers(SysDimensionEnum.Entity.getNumber(), entityView, memberNumbers);
		// 按照树结构中从上至下的顺序进行排列, 二级层级内部按照成员的排序顺序进行排列
		List<Member> collect = members.stream().sorted((o1, o2) -> {
			if (o1.getLevel() == o2.getLevel()) {
				return o1.getSeq() - o2.getSeq();
			} else {
				return o1.getLevel() - o2.getLevel();
			}
		}).collect(Collectors.toList());
		Dimension dimension = modelCacheHelper.getDimension(SysDimensionEnum.Entity.getNumber());
		for (Member member : collect) {
			// With needBuildRelScheme, members owning no scheme are skipped. Their descendants
			// then climb past them to a higher ancestor already in the tree, or to the root.
			if (needBuildRelScheme && !relSchemeByRangeId.containsKey(member.getId())) {
				// 需要加载方案时，过滤掉没有方案的成员
				continue;
			}
			// The member is passed as both source and starting parent, so the first lookup inside
			// uses the member's own id and normally falls through to its real parent.
			doBuildRangeTreeNode(member, member, collect, id, dimension, treeNode, needBuildRelScheme, relSchemeByRangeId, entityView);
		}
		return treeNode;
	}

	/**
	 * 真正构建树
	 *
	 * @param sourceMember
	 * @param pMember
	 * @param members
	 * @param id
	 * @param dimension
	 * @param treeNode
	 */
	private void doBuildRangeTreeNode(Member sourceMember, Member pMember, List<Member> members, long id, Dimension dimension, TreeNode treeNode,
									  boolean needBuildRelScheme, Map<Long, Set<DynamicObject>> relSchemeByRangeId, long entityView) {
		String number = sourceMember.getNumber();
		String name = sourceMember.getName();
		// members is sorted, so members.get(0) has the smallest level. This branch runs only once
		// the climb has reached an ancestor shallower than every range member; the source node is
		// then attached to the root.
		if (members.get(0).getLevel() > pMember.getLevel()) {// 当前节点层级高于第一个节点
			TreeNode childNode = new TreeNode();
			childNode.setId(id + "_" + sourceMember.getId());
			Map<String, String> data = new HashMap<>(3);
			data.put("name", name);
			data.put("number", number);
			data.put("rangeId", String.valueOf(id));
			childNode.setData(data);
			childNode.setParentid(treeNode.getId());
			childNode.setText(number + "    " + name);
			childNode.setLongNumber(number);

			if (needBuildRelScheme) {
				Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
				if (CollectionUtils.isNotEmpty(dynamicObjects)) {
					// 添加引用节点
					addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
					// 统计根节点下的叶子节点总数，便于设置根节点文本
					sumLeafNodeCounts(treeNode, dynamicObjects.size());
				}
			}
			treeNode.addChild(childNode);
		} else {
			Long parentId = pMember.getId();
			// When the root has no children yet, as for the first sorted member, the source goes
			// straight under the root.
			List<TreeNode> children = treeNode.getChildren();
			if (CollectionUtils.isNotEmpty(children)) {
				// Looks for a node already added for the current parent candidate; finding one
				// means the source belongs under it.
				TreeNode parentNode = treeNode.getTreeNode(id + "_" + parentId);
				if (parentNode != null) {
					TreeNode childNode = new TreeNode();
					childNode.setId(id + "_" + sourceMember.getId());
					Map<String, String> data = new HashMap<>(3);
					data.put("name", name);
					data.put("number", number);
					data.put("rangeId", String.valueOf(id));
					childNode.setData(data);
					childNode.setParentid(parentNode.getId());
					childNode.setText(number + "    " + name);
					childNode.setLongNumber(number);
					if (needBuildRelScheme) {
						Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
						if (CollectionUtils.isNotEmpty(dynamicObjects)) {
							// 添加引用节点
							addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
							// 统计根节点下的叶子节点总数，便于设置根节点文本
							sumLeafNodeCounts(treeNode, dynamicObjects.size());
						}
					}
					parentNode.addChild(childNode);
				} else {
					// 也就是找不到父节点，先取节点的父节点判断是否存在
					Long memberParentId = pMember.getParentId();
					Member dimensionMember = dimension.getMember(entityView, memberParentId);
					if (dimensionMember != null) {
						// Recursion keeps sourceMember fixed and only climbs pMember. It ends when
						// a node is found, the parent is missing from the view, or the level falls
						// below the shallowest range member. For example, with range members A at
						// level 2 and its child B at level 4, B's level-3 parent has no node, so
						// the walk reaches A and B goes under A.
						doBuildRangeTreeNode(sourceMember, dimensionMember, members, id, dimension, treeNode, needBuildRelScheme, relSchemeByRangeId, entityView);
					} else {
						// 找不到任何上级节点，直接挂到根节点下
						TreeNode childNode = new TreeNode();
						childNode.setId(id + "_" + sourceMember.getId());
						Map<String, String> data = new HashMap<>(3);
						data.put("name", name);
						data.put("number", number);
						data.put("rangeId", String.valueOf(id));
						childNode.setData(data);
						childNode.setParentid(treeNode.getId());
						childNode.setText(number + "    " + name);
						childNode.setLongNumber(number);
						if (needBuildRelScheme) {
							Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
							if (CollectionUtils.isNotEmpty(dynamicObjects)) {
								// 添加引用节点
								addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
								// 统计根节点下的叶子节点总数，便于设置根节点文本
								sumLeafNodeCounts(treeNode, dynamicObjects.size());
							}
						}
						treeNode.addChild(childNode);
					}
				}
			} else {
				// First member processed: the root is still empty, so it becomes a direct child.
				TreeNode childNode = new TreeNode();
				childNode.setId(id + "_" + sourceMember.getId());
				Map<String, String> data = new HashMap<>(3);
				data.put("name", name);
				data.put("number", number);
				data.put("rangeId", String.valueOf(id));
				childNode.setData(data);
				childNode.setParentid(treeNode.getId());
				childNode.setText(number + "    " + name);
				childNode.setLongNumber(number);
				if (needBuildRelScheme) {
					Set<DynamicObject> dynamicObjects = relSchemeByRangeId.get(sourceMember.getId());
					if (CollectionUtils.isNotEmpty(dynamicObjects)) {
						// 添加引用节点
						addSchemeTreeNode(sourceMember.getId(), childNode, dynamicObjects);
						// 统计根节点下的叶子节点总数，便于设置根节点文本
						sumLeafNodeCounts(treeNode, dynamicObjects.size());
					}
				}
				treeNode.addChild(childNode);
			}
		}
	}

	/**
	 * 增加引归口方案到成员下面
	 *
	 * @param entityId
	 * @param childNode
	 * @param dynamicObjects
	 */
	public void addSchemeTreeNode(long entityId, TreeNode childNode, Set<DynamicObject> dynamicObjects) {
		// Each scheme row becomes a leaf under the member node. The leaf id joins the entity id
		// and the scheme id, and the leaf has no data map.
		String parentId = childNode.getId();
		for (DynamicObject dynamicObject : dynamicObjects) {
			TreeNode node = new TreeNode();
			node.setId(entityId + "_" + dynamicObject.getLong("id"));
			String number = dynamicObject.getString("number");
			node.setLongNumber(number);
			node.setText(number + "    " + dynamicObject.getString("name"));
			node.setParentid(parentId);
			childNode.addChild(node);
		}
	}

	/**
	 * 获取归口管理范围维度对应的视图
	 *
	 * @param centralRangeId 归口范围
	 * @return
	 */
	public Map<String, Long> getCentralRangeDimView(Long centralRangeId) {
		// Loads the range with its entry rows; each row maps a dimension number to its configured
		// view.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(centralRangeId, "eb_centralrelrange");
		DynamicObjectCollection entryEntity = dynamicObject.getDynamicObjectCollection("entryentity");
		// A LinkedHashMap keeps the entry row order, which getCentralRangeDim's key set also
		// follows.
		Map<String, Long> dimensionViewMap = new LinkedHashMap<>(entryEntity.size());
		for (DynamicObject object : entryEntity) {
			String dimensionNumber = object.getString("dimension.number");
			DynamicObject dimensionView = object.getDynamicObject("dimensionview");
			// A row with no view selected maps to 0, so a present dimension never maps to null. A
			// dimension absent from the range is simply not a key.
			long viewId = 0L;
			if (dimensionView != null) {
				viewId = dimensionView.getLong("id");
			}
			dimensionViewMap.put(dimensionNumber, viewId);
		}
		return dimensionViewMap;
	}

	/**
	 * 获取归口范围维度标识
	 *
	 * @param centralRangeId 归口范围Id
	 * @return
	 */
	public Set<String> getCentralRangeDim(Long centralRangeId) {
		// The key set is a view of the map just built, not an independent copy.
		return getCentralRangeDimView(centralRangeId).keySet();
	}

	/**
	 * 根据范围Id，查询被范围下引用的方案 一次全部加载进来
	 *
	 * @param centralRangeId 归口范围Id
	 * @return
	 */
	public Map<Long, Set<DynamicObject>> queryRelSchemeByRangeId(Long centralRangeId) {
		DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme",
				"id,entity,name,number",
				new QFilter("centralrange", "=", centralRangeId).toArray());
		// Key is the scheme's entity id. Each value set holds the scheme rows with id, entity,
		// name and number, which addSchemeTreeNode reads.
		Map<Long, Set<DynamicObject>> entitySchemeMap = new HashMap<>(query.size());
		for (DynamicObject dynamicObject : query) {
			long entity = dynamicObject.getLong("entity");
			Set<DynamicObject> longs = entitySchemeMap.computeIfAbsent(entity, v -> new HashSet<>(16));
			longs.add(dynamicObject);
		}
		return entitySchemeMap;
	}

	/**
	 * 判断关系方案是否存在
	 *
	 * @param relSchemeId
	 * @return
	 */
	public boolean existRelScheme(Long relSchemeId) {
		// True when a scheme with this id exists, whatever its status.
		return QueryServiceHelper.exists("eb_centralrelscheme", relSchemeId);
	}

	/**
	 * 获取归口管理范围的业务模型ID
	 *
	 * @param centralRangeId 归口管理范围ID
	 * @return
	 */
	public Long getCentralRangeBizModelId(Long centralRangeId) {
		DynamicObject dynamicObject =
				BusinessDataServiceHelper.loadSingle(centralRangeId, "eb_centralrelrange");
		// Loads the whole range object to read one field.
		return dynamicObject.getLong("bizmodel.id");
	}

	/**
	 * 记录根节点下叶子结点的总数，便于进行文本的显示设置
	 */
	private void sumLeafNodeCounts(TreeNode treeNode, int schemaCounts) {
		// Reads the root's data map and expects leafCounts to have been set to a number string by
		// buildTreeNode. For example, 3 plus a member owning 2 schemes gives 5.
		Map<String, String> rootData = (Map<String, String>) treeNode.getData();
		int leafCounts = Integer.parseInt(rootData.get("leafCounts")) + schemaCounts;
		rootData.put("leafCounts", String.valueOf(leafCounts));
	}

	/**
	 * 方案和方案关系存在
	 *
	 * @param schemeIds
	 * @return
	 */
	public boolean queryRelationByScheme(Set<Long> schemeIds) {
		// True when any relation exists for the given schemes, whatever its status or dates.
		return QueryServiceHelper.exists("eb_centralrelation", new QFilter("scheme", "in", schemeIds).toArray());
	}

	/**
	 * 修改归口方案和范围的关系为无效
	 *
	 * @param centralRangeId
	 */
	public void updateCentralRelationStatus(long centralRangeId) {
		// Matches relations through their scheme's range, so every active relation of every scheme
		// in the range is switched to inactive.
		QFilter qFilter = new QFilter("scheme.centralrange", "=", centralRangeId);
		qFilter.and("status", "=", "1");
		DynamicObject[] query = BusinessDataServiceHelper.load("eb_centralrelation",
				"status", qFilter.toArray());
		if (query != null && query.length > 0) {
			for (DynamicObject object : query) {
				object.set("status", 0);
			}
			// Only status is loaded, and the changed objects are saved together. Nothing is saved
			// when none matched.
			SaveServiceHelper.save(query);
		}
	}

	/**
	 * 归口范围是否有效
	 *
	 * @param centralRangeId
	 * @return true 有效   false 无效
	 */
	public boolean getCentralRangeStatus(Long centralRangeId) {
		QFilter qFilter = new QFilter("id", "=", centralRangeId);
		qFilter.and("status", "=", "1");
		// True only when the range exists and its status is 1.
		return QueryServiceHelper.exists("eb_centralrelrange", qFilter.toArray());
	}

	/**
	 * 获取引用范围的默认归口对象编码
	 *
	 * @param model
	 * @param entity
	 * @param centralRange
	 * @return
	 */
	public String getDefaultRelSchemeNumber(Long model, Long entity, Long centralRange) {
		// A second instance is used only to call getCentralRangeDimView; it behaves the same as
		// this one.
		CentralRelationService centralRelationService = CentralRelationService.getInstance();
		// 获取归口范围维度视图
		Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRange);
		// 获取实体维度的视图
		Long viewId = centralRangeDimView.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
		IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(model);
		Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), viewId, entity);
		String defaultNumber = "default_".concat(member.getNumber());
		// 获取一个自增的值，避免归口对象编码重复
		defaultNumber = defaultNumber + "_1";
		QFilter qFilter = new QFilter("entity", "=", entity).and("centralrange.model", "=", model)
				.and("number", "like", "%default_".concat(member.getNumber()).concat("%"));
		DynamicObject[] load = BusinessDataServiceHelper.load("eb_centralrelscheme",
				"entity,number,centralrange.model", qFilter.toArray(), "number desc");
		if (load.length > 0) {
			int order = 1;
			for (DynamicObject dynamicObject : load) {
				String number = dynamicObject.getString("number");
				// The suffix is the text after the last underscore.
				int index = number.lastIndexOf("_");
				String substring = number.substring(index + 1);
				boolean isNumber = StringUtils.isNumeric(substring);
				// The largest numeric suffix across all rows sets the counter. Rows whose suffix
				// is not numeric are skipped, and if none is numeric the counter stays 1.
				if (isNumber) {
					// The counter ends one above the largest numeric suffix. For example, existing
					// default_E01_1, default_E01_3 and default_E01_x give max(1, 2, 4) = 4, so the
					// result is default_E01_4.
					order = Math.max(order, Integer.parseInt(substring) + 1);
				}
			}
			defaultNumber = "default_".concat(member.getNumber()).concat("_").concat(String.valueOf(order));
			return defaultNumber;
		}
		return defaultNumber;
	}

	/**
	 * 获取引用归口名称
	 *
	 * @param schemeIds
	 * @return
	 */
	public Map<Long, String> getCentralSchemeNames(Set<Long> schemeIds) {
		QFilter qFilter = new QFilter("id", "in", schemeIds);
		DynamicObjectCollection query = QueryServiceHelper.query("eb_centralrelscheme", "id,name",
				qFilter.toArray());
		// Ids without a matching scheme are absent from the result; an empty query gives an empty
		// map.
		if (CollectionUtils.isNotEmpty(query)) {
			Map<Long, String> namesMap = new HashMap<>(query.size());
			for (DynamicObject object : query) {
				namesMap.put(object.getLong("id"), object.getString("name"));
			}
			return namesMap;
		}
		return new HashMap<>(0);
	}

}
