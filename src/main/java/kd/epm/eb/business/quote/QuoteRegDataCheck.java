/*
 * Finds which of the given members, dimensions or variables are still referenced by registered
 * business data. Each registered check parameter either goes to a custom checker class, created by
 * reflection, or becomes SQL over its table; both give a map from referenced id to referencing
 * record ids. checkQuote keeps only the referenced ids. checkQuoteResult maps the records to
 * main-table ids and builds a message capped near 5000 characters. Both public entries clear the
 * thread-bound model and member-property caches in finally. They also log their stats there, even
 * when the check throws.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.jetbrains.annotations.NotNull;

/**
 * 成员引用业务校验工具类
 */
public class QuoteRegDataCheck extends AbstractQuoteCheck {

	/**
	 * Each call builds a fresh instance, so the cached control-record table list starts unset for
	 * every checker obtained here.
	 */
	public static QuoteRegDataCheck get() {
		return new QuoteRegDataCheck();
	}

	/**
	 * The finally block runs on success and on exception, so thread-bound caches filled during the
	 * check never outlive the call.
	 */
	@Override
	public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
		LogStats stats = new LogStats("member-quote-log:");
		stats.addInfo("begin-checkDataQuote.");
		try {
			return _checkQuote(checkQuote, stats);
		} finally {
			ModelCacheContext.remove();
			MemberPropCacheService.remove();
			stats.addInfo("end-checkDataQuote.");
			log.info(stats.toString());
		}
	}

	/**
	 * Steps run in order: register lookup, child loading, then one scan per check parameter. Only
	 * the referenced ids (map keys) are kept; the record ids found for them are dropped. An empty
	 * member id set or an empty register both return an empty set with no query.
	 */
	private Set<Long> _checkQuote(@NotNull CheckQuote checkQuote, LogStats stats) {
		if (checkQuote.getMemberIds().isEmpty()) {
			return Collections.emptySet();
		}
		
		// 注册引用检查
		List<Object[]> checkParams = getCheckParams(checkQuote);
		if (checkParams.isEmpty()) {
			stats.addInfo("checkParams is null.");
			return Collections.emptySet();
		}
		
		// 加载子节点
		getChildren(checkQuote);
		
		// Linked set keeps ids in first-found order across all check parameters and removes
		// duplicates.
		Set<Long> quoteIds = Sets.newLinkedHashSet();//引用成员id
		Map<Long, Dimension> dimensionMap = getModelCache(checkQuote.getModelId()).getDimensionMapById();
		Map<Long, Set<Long>> _memberMap;
		for (Object[] checkParam : checkParams) {
			String _cusClass = (String) checkParam[4];
			if (StringUtils.isNotEmpty(_cusClass)) {
				try {
					// The class named in slot 4 is instantiated through its no-arg constructor for
					// every parameter that names it; any failure is logged and rethrown as
					// KDBizException with the original message.
					ICustomQuoteCheck cutCheckFace = (ICustomQuoteCheck)Class.forName(_cusClass).newInstance();
					_memberMap = cutCheckFace.getResourceMap(checkQuote, checkParam);
				} catch (Exception ex) {
					log.error("cusQuoteCheck-init-error:" + _cusClass);
					log.error(ex);
					throw new KDBizException(ex.getMessage());
				}
			} else {
				_memberMap = _checkQuote(checkQuote, dimensionMap.get(checkQuote.getDimensionId()), checkParam, stats);
			}
			if (_memberMap != null && !_memberMap.isEmpty()) {
				quoteIds.addAll(_memberMap.keySet());
			}
		}
		
		return quoteIds;
	}

	/**
	 * Joins the general register entries for the member type with either the EB or the other
	 * register, chosen by the model kind. A missing list adds nothing, so an empty result means
	 * there is nothing to check.
	 */
	private List<Object[]> getCheckParams(CheckQuote checkQuote) {
		IModelCacheHelper modelCache = getModelCache(checkQuote.getModelId());
		List<Object[]> checkParams = Lists.newLinkedList();
		List<Object[]> _checkParams = getRegister().get(checkQuote.getMemberType());
		if (_checkParams != null) {
			checkParams.addAll(_checkParams);
		}
		//区分业务模型下的存储表
		_checkParams = modelCache.getModelobj().isModelByEB() ?
				getRegEb().get(Integer.valueOf(checkQuote.getMemberType())):getRegMbg().get(Integer.valueOf(checkQuote.getMemberType()));
		if (_checkParams != null) {
			checkParams.addAll(_checkParams);
		}
		return checkParams;
	}

	/**
	 * Slots of checkParam as read here: 0 resource type, 1 entity number, 2 table, 5 field
	 * (optionally "field,dimField"), 6 key field, 7 check type. Returns member id mapped to the
	 * key values of rows that reference it.
	 */
	private Map<Long, Set<Long>> _checkQuote(CheckQuote checkQuote, Dimension dimension, Object[] checkParam, LogStats stats) {
		Set<MemberQuoteResourceEnum> excludes = checkQuote.getExcludes();
		// For new EB models, BusinessModel is added to the exclusions. When getExcludes returns a
		// set, the addition goes into that same set.
		if (NewEbAppUtil.isNewEbModel(checkQuote.getModelId())) {
			if (excludes == null) {
				excludes = new HashSet<>(1);
			}
			excludes.add(MemberQuoteResourceEnum.BusinessModel);
		}
		if (excludes != null && excludes.contains(checkParam[0])) {
			return Collections.emptyMap();
		}
		String _entityNumber = (String)checkParam[1];
		// Normally one table; control-record checks swap in every existing control-record table of
		// the model, which may be none.
		String[] _tables = {(String)checkParam[2]};
		if(checkParam[0]==MemberQuoteResourceEnum.BGCONTROLRECORD){
			_tables=getBgControlRecordTable(checkQuote);					
		}
		if (StringUtils.isEmptyArray(_tables)) return Collections.emptyMap();
		String _field = (String)checkParam[5];
		String _pkField = (String)checkParam[6];
		// A check type other than 0 or 1 runs no query and yields an empty map.
		int _checkType = ((Integer) checkParam[7]).intValue(); // 值为0按成员id直接查；值为1表示先查出该成员对应的编码，再使用编码查
		if (StringUtils.isEmpty(_pkField)) {
			_pkField = "fid";
		}
		String _dimField = null;
		// Example: "fmemberid,fdimensionid" gives field fmemberid and dimension filter column
		// fdimensionid; a third part is ignored and four or more parts raise an error.
		if (_field.indexOf(',') >= 0) {
			String[] _tmpStr = _field.split(",");
			if (_tmpStr.length >= 1) {
				_field = _tmpStr[0];
			}
			if (_tmpStr.length >= 2) {
				_dimField = _tmpStr[1];
			}
			if (_tmpStr.length > 3) {
				throw new KDBizException(ResManager
						.loadResFormat("维度成员检查注册的字段数据不正确，请检查“%1”。", "QuoteDataCheck_0", "epm-eb-business", new Object[]{_field}));
			}
		}
		// Member checks need the dimension to exist, and a registered entity number must match the
		// dimension's member model, otherwise this parameter does not apply.
		if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
			if (dimension == null) {
				throw new KDBizException("error-dimensionId." + checkQuote.getDimensionId());
			}
			if (StringUtils.isNotEmpty(_entityNumber)) {
				// 判断维度类别是否一致
				if (!_entityNumber.equals(dimension.getMemberModel())) {
					return Collections.emptyMap();
				}
			}
		}
		Map<Long, Set<Long>> quoteIds = Maps.newLinkedHashMap();
		IModelCacheHelper modelCacheHelper = getModelCache(checkQuote.getModelId());
		for (String _table : _tables) {
			if (StringUtils.isEmpty(_table)) {
				continue;
			}
			if (_checkType == 0) {// 直接验证
				SqlBuilder sql = new SqlBuilder();
				// Control-record checks read only the member column with top 1, so each table
				// contributes at most one row; EB models also restrict to the current model.
				if(checkParam[0]==MemberQuoteResourceEnum.BGCONTROLRECORD){
					sql.append("select top 1 ").append(_field).append(" from ").append(_table)
							.append(" where ");
					//EB业务模型增加模型过滤
					if(modelCacheHelper.getModelobj().isModelByEB()){
						sql.append("fmodelid = ? and ",checkQuote.getModelId());
					}
				} else {
					// Report schemes skip the SQL path. Template-org rows for the orgs under the
					// current org view map each org to its scheme ids. A row is skipped when its
					// range is ONLY and its own org is in that record's deleted-entity set. The
					// early return leaves any other tables of this parameter unscanned.
					if (checkParam[0] == MemberQuoteResourceEnum.RptScheme) {
						QFilter qFilter = new QFilter("org", "in", checkQuote.getMemberIds());
						qFilter.and(new QFilter("scheme.orgview", "=", checkQuote.getViewId()));
						DynamicObjectCollection load = QueryServiceHelper.query("eb_templateorg", "id,scheme.id,org.id,orgrange", qFilter.toArray());
						if (load != null && load.size() > 0) {
							List<Object> recordIdList = load.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
							Map<Long, Set<Long>> recordDeleteEntity = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(recordIdList);
							for (DynamicObject dynamicObject : load) {
								Set<Long> set = recordDeleteEntity.get(dynamicObject.getLong("id"));
								if (CollectionUtils.isNotEmpty(set)) {
									int orgRange = dynamicObject.getInt("orgrange");
									if (orgRange == RangeEnum.ONLY.getIndex() && set.contains(dynamicObject.getLong("org.id"))) {
										continue;//仅自己并且包含
									}
								}
								Set<Long> resourceIds = quoteIds.computeIfAbsent(dynamicObject.getLong("org.id"), f -> Sets.newLinkedHashSet());
								resourceIds.add(dynamicObject.getLong("scheme.id"));
							}
						}
						return quoteIds;
					}
					// Generic query: each distinct key/member pair, where column 0 is the
					// referencing record key and column 1 the member id.
					sql.append("select distinct ").append(_pkField).append(",").append(_field)
							.append(" from ").append(_table)
							.append(" where ");
				}
				if (StringUtils.isNotEmpty(_dimField)) {
					sql.append(_dimField).append(" = ? and ", checkQuote.getDimensionId());
				}
				// The IN list is appended after the optional dimension condition, whose trailing
				// "and" it completes; the resource and view conditions then start with " and".
				sql.appendIn(_field, checkQuote.getMemberIds().toArray());
				processResourceCondition(checkQuote, checkParam, sql, modelCacheHelper);
				// 增加视图过滤条件（视图组维度）
				processFilterView(checkQuote, checkParam, sql, _table);

				try (DataSet ds = queryQuote(sql)) {
					if (ds != null) {
						if(checkParam[0]==MemberQuoteResourceEnum.BGCONTROLRECORD){
							for (Row row : ds) {
								// Only the member id is recorded here, with no record ids behind
								// it.
								quoteIds.put(row.getLong(0),null);
							}
						}else{
							for (Row row : ds) {
								Set<Long> resourceIds = quoteIds.computeIfAbsent(row.getLong(1), f -> Sets.newLinkedHashSet());
								resourceIds.add(row.getLong(0));
							}
						}
					}
				}
			} else if (_checkType == 1) {// 先查成员，再验证
				// Type 1 tables store member numbers, so ids are first translated to numbers and
				// each found number is mapped back to its id.
				Map<String, Long> memberMap = loadMemberMap(checkQuote, dimension);
				if (memberMap.isEmpty()) {
					stats.addInfo("load-member is null.");
					// No members resolved means no numbers to search for; the table is skipped and
					// the reason logged.
					continue;
				}
				SqlBuilder sql = new SqlBuilder();
				sql.append("select distinct ").append(_pkField).append(",").append(_field)
						.append(" from ").append(_table)
						.append(" where ");
				if (StringUtils.isNotEmpty(_dimField)) {
					sql.append(_dimField).append(" = ? and ", checkQuote.getDimensionId());
				}
				sql.appendIn(_field, memberMap.keySet().toArray());
				processResourceCondition(checkQuote, checkParam, sql, modelCacheHelper);
				processFilterView(checkQuote, checkParam, sql, _table);

				try (DataSet ds = queryQuote(sql)) {
					if (ds != null) {
						for (Row row : ds) {
							Set<Long> resourceIds = quoteIds.computeIfAbsent(memberMap.get(row.getString(1)), f -> Sets.newLinkedHashSet());
							resourceIds.add(row.getLong(0));
						}
					}
				}
			}
		}
		return quoteIds;
	}

	/**
	 * All quote queries run against the epm data source.
	 */
	private DataSet queryQuote(SqlBuilder sql) {
		return DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql);
	}

	/**
	 * Null means not yet computed; once set, even to an empty array, the value is reused for the
	 * lifetime of this instance.
	 */
	private String[] bgControlRecordTable=null;

	/*
	 * EB业务模型直接使用t_eb_bgcontrolrecord；
	 * 否则按模型下各业务模型取数据控制记录表，只保留已存在的表。
	 * 结果缓存在实例中。
	 */
	private String[] getBgControlRecordTable(CheckQuote checkQuote){
		if(bgControlRecordTable==null){
			IModelCacheHelper modelCacheHelper = getModelCache(checkQuote.getModelId());
			//eb业务模型直接返回数据控制记录表名
			if(modelCacheHelper.getModelobj().isModelByEB()){
				bgControlRecordTable = new String[]{"t_eb_bgcontrolrecord"};
			}else{
				QFBuilder builder = new QFBuilder();
				builder.add("model", "=", checkQuote.getModelId());
				// Each control-dimension row of the model names a business model whose
				// control-record table is derived; only tables that actually exist are kept. If
				// the query yields no data set the cache stays null and is retried on the next
				// call.
				try (DataSet ds = QueryServiceHelper.queryDataSet(
						"queryControlDims",
						"eb_bgmcontroldimension",
						"id,businessmodel",
						builder.toArrays(), null)) {
					if(ds != null){
						List<String> tables = new ArrayList<>();
						for(Row row : ds){
							String _bgControlRecordTable = BgControlUtils.getBgControlRecordTable(checkQuote.getModelId(),
									row.getLong("businessmodel"));
							if(SqlBatchUtils.hasTable(_bgControlRecordTable)){
								tables.add(_bgControlRecordTable);
							}
						}
						bgControlRecordTable = tables.toArray(new String[tables.size()]);
					}
				}
			}
		}
		return bgControlRecordTable;
	}

	private void processResourceCondition(CheckQuote checkQuote, Object[] checkParam, SqlBuilder sql, IModelCacheHelper modelCacheHelper) {
		// Dimension-view references count only rows with fsource '0'; report-process rows are
		// restricted to the current model.
		if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType() && MemberQuoteResourceEnum.DimView == checkParam[0]) {
			sql.append(" and fsource = '0'");
		} else if (checkParam[0] == MemberQuoteResourceEnum.Report && "t_eb_reportprocess".equals(checkParam[2])) {
			sql.append(" and fmodel = ?", modelCacheHelper.getModelobj().getId());
		}
	}

	/**
	 * 增加视图过滤条件
	 */
	private void processFilterView(CheckQuote checkQuote, Object[] checkParam, SqlBuilder sql, String tableName) {
		// Without a view id no view filter is added. Otherwise a table with a registered view
		// column is restricted to every view in the same group as the requested view.
		if (IDUtils.isNull(checkQuote.getViewId())) {
			return;
		}
		String viewField = TABLE_VIEW.get(tableName);
		if (StringUtils.isNotEmpty(viewField)) {
			Set<Long> groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(checkQuote.getViewId());
			sql.append(" and ").appendIn(viewField, groupViewIds.toArray());
		}
	}

	/**
	 * Builds number-to-id pairs by member type. Members come from the requested view when the
	 * dimension has it, else from the whole dimension. Variables and dimensions are read from
	 * their entities. A later entry with the same number replaces an earlier one.
	 */
	private Map<String, Long> loadMemberMap(CheckQuote checkQuote, Dimension dimension) {
		Map<String, Long> memberMap = Maps.newLinkedHashMap();
		if (checkQuote.getMemberType() == MemberTypeEnum.MEMBER.getType()) {
			View view = dimension.getView(checkQuote.getViewId());
			// The dimension is only dereferenced for member checks, where the caller has already
			// rejected a null dimension.
			List<Member> members = view != null ? view.getMemberByIds(checkQuote.getMemberIds()) : dimension.getMemberByIds(checkQuote.getMemberIds());
			for (Member member : members) {
				memberMap.put(member.getNumber(), member.getId());
			}
		} else if (checkQuote.getMemberType() == MemberTypeEnum.VARIABLE.getType()) {
			DynamicObjectCollection objects = loadMap("eb_periodvariable", "id, number",
					checkQuote.getMemberIds());
			for (DynamicObject obj : objects) {
				memberMap.put(obj.getString("number"), obj.getLong("id"));
			}
		} else if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType()) {
			DynamicObjectCollection objects = loadMap("epm_dimension", "id, name, number",
					checkQuote.getMemberIds());
			for (DynamicObject obj : objects) {
				memberMap.put(obj.getString("number"), obj.getLong("id"));
			}
		}
		return memberMap;
	}

	@Override
	public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
		LogStats stats = new LogStats("member-quote-log:");
		stats.addInfo("begin-checkQuoteResult.");
		try {
			return _checkQuoteResult(checkQuote, stats);
		} finally {
			ModelCacheContext.remove();
			MemberPropCacheService.remove();
			stats.addInfo("end-checkQuoteResult.");
			log.info(stats.toString());
		}
	}

	/**
	 * Same scan as _checkQuote, but each parameter with hits is turned into resource ids and
	 * appended to one message. An empty message means the members may be changed; any text returns
	 * a result flagged true.
	 */
	private QuoteCheckResult _checkQuoteResult(@NotNull CheckQuote checkQuote, LogStats stats) {
		if (checkQuote.getMemberIds().isEmpty()) {
			return QuoteCheckResult.PASS_RESULT;
		}
		
		// 注册引用检查
		List<Object[]> checkParams = getCheckParams(checkQuote);
		if (checkParams.isEmpty()) {
			stats.addInfo("checkParams is null.");
			return QuoteCheckResult.PASS_RESULT;
		}
		
		//加载子节点
		getChildren(checkQuote);
		
		
		Map<Long, Dimension> dimensionMap = getModelCache(checkQuote.getModelId()).getDimensionMapById();
		Map<Long, Set<Long>> _memberMap;
		Map<Long, Map<Integer, Set<Long>>> _resourceMap;
		StringBuilder str = new StringBuilder();
		for (Object[] checkParam : checkParams) {
			String _cusClass = (String)checkParam[4];
			if (StringUtils.isNotEmpty(_cusClass)) {
				try {
					ICustomQuoteCheck cutCheckFace = (ICustomQuoteCheck)Class.forName(_cusClass).newInstance();
					_memberMap = cutCheckFace.getResourceMap(checkQuote, checkParam);
				} catch (Exception ex) {
					log.error("cusQuoteCheck-init-error:" + _cusClass);
					log.error(ex);
					throw new KDBizException(ex.getMessage());
				}
			} else {
				_memberMap = _checkQuote(checkQuote, dimensionMap.get(checkQuote.getDimensionId()), checkParam, stats);
			}
			if (_memberMap == null || _memberMap.isEmpty()) {
				continue;
			}
			_resourceMap = getResourceMap(checkQuote, checkParam, _memberMap);
			if (_resourceMap.isEmpty()) {
				continue;
			}
			// buildMsgInfo takes a member id map; here every referenced id simply maps to itself.
			Map<Long, Long> memberIds = Maps.newHashMapWithExpectedSize(_memberMap.size());
			for (Long _memberId : _memberMap.keySet()) {
				memberIds.put(_memberId, _memberId);
			}
			buildMsgInfo(checkQuote, checkParam, str, checkQuote.getMemberType(), memberIds, _resourceMap);
			// Example: if the text reaches 5230 characters after a parameter, it is cut to 5000,
			// "......" is appended and the remaining parameters are not scanned.
			if (str.length() > 5000) {
				str.setLength(5000);
				str.append("......");
				break;
			}
		}
		final QuoteCheckResult result;
		if (str.length() == 0) {
			result = QuoteCheckResult.PASS_RESULT;
		} else {
			result = new QuoteCheckResult(true, str.toString());
		}
		return result;
	}

	/**
	 * With a main table in slot 3, found record ids are entry ids, resolved to their header fid. A
	 * header is credited to every member whose entry set holds that entry. Example: member 7 with
	 * entries {101,102}, and rows (9,101),(9,102), gives 7 -> {type: {9}}. Without a main table,
	 * the record ids are used as they are.
	 */
	private Map<Long, Map<Integer, Set<Long>>> getResourceMap(CheckQuote checkQuote, Object[] checkParam, Map<Long, Set<Long>> memberMap) {
		MemberQuoteResourceEnum _resourceType = (MemberQuoteResourceEnum) checkParam[0];
		String _mainTable = (String)checkParam[3];
		String _cusClass = (String)checkParam[4];
		Map<Long, Map<Integer, Set<Long>>> resourceMap = Maps.newLinkedHashMap();
		if (StringUtils.isNotEmpty(_mainTable)) {
			Set<Long> resourceIds = Sets.newLinkedHashSet();
			for (Set<Long> _resIds : memberMap.values()) {
				resourceIds.addAll(_resIds);
			}
			SqlBuilder sql = new SqlBuilder();
			sql.append("select distinct fid, fentryid from ").append(_mainTable)
					.append(" where ").appendIn("fentryid", resourceIds.toArray());
			try (DataSet ds = DB.queryDataSet("queryResource", BgBaseConstant.epm, sql)) {
				if (ds != null) {
					for (Row row : ds) {
						// One entry row may belong to several members, so every member's set is
						// tested for each row.
						for (Map.Entry<Long, Set<Long>> entry : memberMap.entrySet()) {
							if (entry.getValue().contains(row.getLong("fentryid"))) {
								Map<Integer, Set<Long>> map = resourceMap.computeIfAbsent(entry.getKey(), f -> new HashMap<>(32));
								Set<Long> ids = map.computeIfAbsent(_resourceType.getType(), l -> new HashSet<>(16));
								ids.add(row.getLong("fid"));
							}
						}
					}
				}
			}
		} else {
			// No main table: each member's record ids become its resource ids under the single
			// resource type of this parameter.
			for (Map.Entry<Long, Set<Long>> entry : memberMap.entrySet()) {
				Map<Integer, Set<Long>> resource = new HashMap<>();
				resource.put(_resourceType.getType(), entry.getValue());
				resourceMap.put(entry.getKey(), resource);
			}
		}

		return resourceMap;
	}
}
