/*
 * Stores, reads and removes budget control records, which are rows tying a bill (entity number,
 * biz id, operation) to dimension member ids and an amount, and pushes their amounts into the OLAP
 * cube. Models where isEBByModel holds use the shared table t_eb_bgcontrolrecord with
 * EB_RECORD_FIELDS columns; other models use a per-model table from BgControlUtils with
 * BgMd_RECORD_FIELDS plus custom dimension columns. save writes the rows and an index row in
 * t_eb_bgcontrolindex, which query(Set) reads back to find the tables; query then uses
 * buildQueryMap and queryMember to turn stored ids into loaded Member objects. batchSaveOlap and
 * backOlap add or subtract the amounts in the cube, and checkIdempotent uses hasRecord to decide
 * whether a repeated bill operation can pass again.
 */
package kd.epm.eb.control.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.constant.BgControlConstant;
import kd.epm.eb.common.ebcommon.common.Tuple;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.model.OlapData;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.permission.pojo.UserInfo;
import kd.epm.eb.common.resource.ControlException;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UpdateRecordHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.eums.ControlResultEnum;
import kd.epm.eb.control.face.IControlParameter;
import kd.epm.eb.control.impl.model.BgControlRecord;
import kd.epm.eb.olap.IOlapServiceCaller;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

public class BgControlRecordUtils {

	private static final Log log = LogFactory.getLog(BgControlRecordUtils.class);
	/**
	 * Dimension number to column name in the shared table t_eb_bgcontrolrecord; used both to read
	 * member ids from rows and, through getCommFields, to pick columns per model.
	 */
	private static final Map<String, String> EB_RECORD_FIELDS = new HashMap<String, String>();
	/**
	 * Dimension number to column name in per-model record tables; it has no Year, Period, Scenario
	 * or Process entry, and AuditTrail and DataType map to fatid and fdtid instead of the shared
	 * table's names.
	 */
	private static final Map<String, String> BgMd_RECORD_FIELDS = new HashMap<String, String>();
	
	/**
	 * Returns the live static map, so a caller that puts into it changes the column lookup for
	 * every later query.
	 */
	public static Map<String, String> getRecordFields() {
		return EB_RECORD_FIELDS;
	}
	public static Map<String, String> getBgMdRecordFields() {
		return BgMd_RECORD_FIELDS;
	}
	
	/**
	 * Picks the column map by storage layout: the shared-table names when the model is an EB
	 * model, otherwise the per-model table names.
	 */
	public static Map<String, String> getCommFields(BizModel model) {
		if (model.isEBByModel()) {
			return getRecordFields();
		} else {
			return getBgMdRecordFields();
		}
	}
	
	/**
	 * Same choice as the BizModel overload, but for the cached Model, whose flag is isModelByEB.
	 */
	public static Map<String, String> getCommFields(Model model) {
		if (model.isModelByEB()) {
			return getRecordFields();
		} else {
			return getBgMdRecordFields();
		}
	}
	
	/**
	 * Dimension number to property name, filled with the same keys as EB_RECORD_FIELDS. Static
	 * initializers run in textual order, so this declaration must stay above the static block;
	 * moved below it, getRecordProps() would still be null when the block fills it.
	 */
	private static final Map<String, String> RECORD_PROPS = new HashMap<String, String>();
	
	static {
		// Runs once on class load and fills all three maps before any method can read them.
		getRecordFields().put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
		getRecordFields().put(SysDimensionEnum.Account.getNumber(), "faccountid");
		getRecordFields().put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
		getRecordFields().put(SysDimensionEnum.Year.getNumber(), "fyearid");
		getRecordFields().put(SysDimensionEnum.Period.getNumber(), "fperiodid");
		getRecordFields().put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
		getRecordFields().put(SysDimensionEnum.Scenario.getNumber(), "fscenarioid");
		getRecordFields().put(SysDimensionEnum.Version.getNumber(), "fversionid");
		getRecordFields().put(SysDimensionEnum.AuditTrail.getNumber(), "faudittrailid");
		getRecordFields().put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
		getRecordFields().put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
		getRecordFields().put(SysDimensionEnum.DataType.getNumber(), "fdatatypeid");
		getRecordFields().put(SysDimensionEnum.Process.getNumber(), "fprocessid");
		getRecordFields().put(SysDimensionEnum.Metric.getNumber(), "fmetricid");
		
		getBgMdRecordFields().put(SysDimensionEnum.Entity.getNumber(), "forgunitid");
		getBgMdRecordFields().put(SysDimensionEnum.Account.getNumber(), "faccountid");
		getBgMdRecordFields().put(SysDimensionEnum.BudgetPeriod.getNumber(), "fbgperiodid");
		getBgMdRecordFields().put(SysDimensionEnum.Currency.getNumber(), "fcurrencyid");
		getBgMdRecordFields().put(SysDimensionEnum.Version.getNumber(), "fversionid");
		getBgMdRecordFields().put(SysDimensionEnum.AuditTrail.getNumber(), "fatid");
		getBgMdRecordFields().put(SysDimensionEnum.ChangeType.getNumber(), "fctid");
		getBgMdRecordFields().put(SysDimensionEnum.DataType.getNumber(), "fdtid");
		getBgMdRecordFields().put(SysDimensionEnum.InternalCompany.getNumber(), "ficid");
		getBgMdRecordFields().put(SysDimensionEnum.Metric.getNumber(), "fmetricid");

		
		getRecordProps().put(SysDimensionEnum.Entity.getNumber(), "orgunit");
		getRecordProps().put(SysDimensionEnum.Account.getNumber(), "account");
		getRecordProps().put(SysDimensionEnum.BudgetPeriod.getNumber(), "bgperiod");
		getRecordProps().put(SysDimensionEnum.Year.getNumber(), "year");
		getRecordProps().put(SysDimensionEnum.Period.getNumber(), "period");
		getRecordProps().put(SysDimensionEnum.Scenario.getNumber(), "scenario");
		getRecordProps().put(SysDimensionEnum.Version.getNumber(), "version");
		getRecordProps().put(SysDimensionEnum.Currency.getNumber(), "currency");
		getRecordProps().put(SysDimensionEnum.AuditTrail.getNumber(), "audittrail");
		getRecordProps().put(SysDimensionEnum.InternalCompany.getNumber(), "ic");
		getRecordProps().put(SysDimensionEnum.ChangeType.getNumber(), "changetype");
		getRecordProps().put(SysDimensionEnum.DataType.getNumber(), "datatype");
		getRecordProps().put(SysDimensionEnum.Process.getNumber(), "process");
		getRecordProps().put(SysDimensionEnum.Metric.getNumber(), "metric");
	}

	public static Map<String, String> getRecordProps() {
		return RECORD_PROPS;
	}
	
	
	/**
	 * Deletes every record of one bill: from each table in crTables, or from the shared table when
	 * the set is null or empty, and then the bill's index row. Nothing happens when the entity
	 * number or biz id is null.
	 */
	public static void delete(String entityNumber, String bizId, Set<String> crTables) {
		if (entityNumber == null || bizId == null) return;
		
		if (crTables == null || crTables.isEmpty()) {
			DB.execute(BgBaseConstant.epm, "delete from t_eb_bgcontrolrecord where fbizid = ?",  new Object[]{bizId});
		} else {
			// Table names go into the SQL text directly, so the set must hold table names, such as
			// those read from t_eb_bgcontrolindex.
			for (String crTable : crTables) {
				execute(BgBaseConstant.epm, "delete from " + crTable + " where fbizid = ?",  new Object[]{bizId});
			}
		}
		DB.execute(BgBaseConstant.epm, "delete from t_eb_bgcontrolindex where fentityNumber = ? and fbizid = ?"
				, new Object[]{entityNumber, bizId});
	}
	
	/**
	 * Deletes single records by (biz id, record id), grouped by their table so that each table
	 * gets one batch statement; the index rows are left in place.
	 */
	public static void delete(Set<BgControlRecord> records) {
		if (records == null || records.isEmpty()) return;
		
		String crTable = null;
		Map<String, List<Object[]>> recordMap = new HashMap<>(records.size());
		for (BgControlRecord record : records) {
			// EB models always use the shared table; other models resolve their table from the
			// model id and control bus model id.
			if (record.getBizModel().isEBByModel()) {
				crTable = "t_eb_bgcontrolrecord";
			} else {
				crTable = BgControlUtils.getBgControlRecordTable(record.getModelId(), record.getBizModel().getControlBusModelId());
			}
			// getOrDefault returns a fresh list for a new table, and the put stores it, so later
			// records of the same table append to the same list.
			List<Object[]> rds = recordMap.getOrDefault(crTable, new ArrayList<>());
			rds.add(new Object[] {record.getBizId(), record.getId()});
			recordMap.put(crTable, rds);
		}
		
		for (Map.Entry<String, List<Object[]>> entry : recordMap.entrySet()) {
			batchExecute(DBRoute.of("epm"), "delete from " + entry.getKey() + " where fbizid = ? and fid =?;", entry.getValue());
		}
	}
	
	private static boolean execute(DBRoute dbRoute, String sql, Object[] params) {
		return DB.execute(dbRoute, sql, params);
	}
	private static int[] batchExecute(DBRoute dbRoute, String sql, List<Object[]> params){
		return DB.executeBatch(dbRoute, sql,params);
	}
	
	/**
	 * Builds the select list and from-clause of a record query for the model's table, without a
	 * where-clause; callers append it. The EB branch reads the fixed shared-table columns. The
	 * other branch ends with a comma so that custom dimension columns and the internal company
	 * column can follow, in the order of model.getDimensions(), before famount closes the list.
	 */
	public static StringBuilder getSql(BizModel model) {
		StringBuilder sql = new StringBuilder();
		if (model.isEBByModel()) {
			sql.append("select fid, fmodelid, fbizid, frefbizid, fentitynumber, fbiznumber, foperation, ")
				.append("fserialtextjson, freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, ")
				.append("fyearid, fperiodid, foccperiodid,focctype,fbgmemberjson, fcurrencyid, fscenarioid, fversionid, faudittrailid, ficid, fctid, ")
				.append("fdatatypeid, fprocessid, fmetricid, fuserdefinedid1, fuserdefinedid2, fuserdefinedid3, ")
				.append("fuserdefinedid4, fuserdefinedid5, fuserdefinedid6, fuserdefinedid7, fuserdefinedid8, ")
				.append("fuserdefinedid9, fuserdefinedid10, famount,fentryid,fruleid,fcreatetime,frequestId,fstatus,fwriteofftype,frefentryid");
		} else {
			sql.append("select fid, fmodelid, fbizid, frefbizid, fentitynumber, fbiznumber, foperation, ")
			.append("fserialtextjson, freqorgunitid, forgunitid, freqaccountid, faccountid, fbgperiodid, foccperiodid,focctype,fbgmemberjson, ")
			.append("fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid, fentryid,fruleid,fcreatorid,fcreatetime,frequestId,fstatus,fwriteofftype,frefentryid,");
			// Only dimensions in model.getDimensions() are added, so query can later read exactly
			// these columns with the same per-dimension lookup.
			for (Dimension dimension: model.getDimensions()) {
				if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
					sql.append(BgControlUtils.getUserDefinedIdField(dimension)).append(',');
				}else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())){
					sql.append(BgMd_RECORD_FIELDS.get(dimension.getNumber())).append(',');
				}
			}
			sql.append("famount");
		}
			
		sql.append(" from ").append(model.getBgControlRecordTable());
		
		// Adds any missing newer columns to the table before a query selects them.
		checkExistOccTypeByRecord(model.getBgControlRecordTable());
		
		return sql;
	}
	
	/**
	 * Finds every table holding the given bills from the index, loads the models found in those
	 * tables and then queries the records. Empty or null input gives an empty list without
	 * touching the database.
	 */
	public static List<BgControlRecord> query(Set<String> bizIds) {
		List<BgControlRecord> records = new ArrayList<>();
		if (bizIds == null || bizIds.isEmpty()) return records;

		Set<String> crTables = Sets.newHashSet();
		SqlBuilder sql = new SqlBuilder();
		sql.append("select ftable from ", new Object[0]).append("t_eb_bgcontrolindex", new Object[0])
				.append(" where ", new Object[0]);
		sql.appendIn("fbizid", bizIds.toArray(new Object[bizIds.size()]));
		try(DataSet ds = DB.queryDataSet("queryIndex", BgBaseConstant.epm, sql)){
			for(Row row :ds) {
				crTables.add(row.getString("ftable"));
			}
		}
		// The shared table is searched even when no index row names it, so bills without index
		// entries are still found there.
		crTables.add("t_eb_bgcontrolrecord");

		// A LinkedHashMap keeps models in first-found order across tables; queryModels fills it in
		// place.
		Map<Long, BizModel> models = Maps.newLinkedHashMap();
		for (String crTable : crTables) {
			queryModels(bizIds, crTable, models);
		}

		return query(bizIds, models);
	}
	
	
	/**
	 * Adds one BizModel per distinct fmodelid found for the bills in one table. For a non-EB model
	 * read from a table named "t_eb_cr" plus a suffix, the suffix is parsed as the control bus
	 * model id, e.g. "t_eb_cr42" gives 42; a non-numeric suffix makes Long.valueOf throw
	 * NumberFormatException. Entries with the same key overwrite each other.
	 */
	private static void queryModels(Set<String> bizIds, String crTable,Map<Long, BizModel> models) {
		SqlBuilder sql = new SqlBuilder();
		sql.append("select fmodelid from ", new Object[0]).append(crTable, new Object[0])
				.append(" where ", new Object[0]);
		sql.appendIn("fbizid", bizIds.toArray(new Object[bizIds.size()]));
		sql.append(" group by fmodelid", new Object[0]);
		Map<Long, DynamicObject> modelObjs = new HashMap<Long, DynamicObject>(10);
		DynamicObject bizObj = null;
		try(DataSet ds = DB.queryDataSet("queryModelId", BgBaseConstant.epm, sql)){
			for(Row row : ds){
				// The model object is looked up once per model id within this call; each row still
				// gets its own BizModel.
				bizObj = modelObjs.computeIfAbsent(row.getLong("fmodelid"), f->ModelUtils.getModel(row.getLong("fmodelid")));
				BizModel model = new BizModel(bizObj);
				if(!model.isEBByModel() && crTable!=null && crTable.startsWith("t_eb_cr")) {
					model.setControlBusModelId(Long.valueOf(crTable.replaceFirst("t_eb_cr", "")));
				}
				models.put(model.getKey(), model);
			}
		}
	}
	


	/**
	 * Wraps a single biz id; a null id gives an empty list and no query.
	 */
	public static List<BgControlRecord> query(String bizId, Map<Long, BizModel> models) {
		List<BgControlRecord> records = new LinkedList<>();
		if (bizId == null) {
			return records;
		}
		Set<String> bizIds = new HashSet<String>();
		bizIds.add(bizId);
		return query(bizIds, models);
	}
	
	/**
	 * Builds the models from bizModelMap, model id to control bus model ids, and writes them into
	 * the caller's bizModels map as an output. An EB model gets one entry and its bus model set is
	 * ignored; a non-EB model gets one BizModel per bus model id. Returns empty when bizId is null
	 * or the map is empty.
	 */
	public static List<BgControlRecord> query(String bizId, Map<Long, Set<Long>> bizModelMap, Map<Long, BizModel> bizModels,boolean hasRefBill) {
		List<BgControlRecord> records = new LinkedList<>();
		if (bizId == null || bizModelMap.isEmpty() ) {
			return records;
		}
		
		Set<String> bizIds = new HashSet<String>();
		bizIds.add(bizId);
		
		DynamicObject bizModelObj = null;
		BizModel bizModel = null;
		for (Map.Entry<Long, Set<Long>> entry : bizModelMap.entrySet() ) {
			bizModelObj = ModelUtils.getModel(entry.getKey());
			bizModel = new BizModel(bizModelObj);
			if (bizModel.isEBByModel()) {
				bizModels.put(bizModel.getKey(), bizModel);
			} else {
				for (Long busModelId : entry.getValue()) {
					bizModel = new BizModel(bizModelObj);
					bizModel.setControlBusModelId(busModelId);
					bizModels.put(bizModel.getKey(), bizModel);
				}
			}
		}
		return query(bizIds, bizModels,hasRefBill);
	}
	
    /**
     * Models given as null values are loaded here; pass loaded models to avoid re-querying them.
     * @param bizIds
     * @param models
     */
    public static List<BgControlRecord> query(Set<String> bizIds, Map<Long, BizModel> models) {
        // Queries by fbizid only, without the frefbizid union.
        return query(bizIds, models,false);
    }
	
	/**
	 * Models given as null values are loaded here; pass loaded models to avoid re-querying them.
	 * @param bizIds
	 * @param models
	 * @param hasRefBill also query records whose frefbizid is one of the bizIds
	 */
	public static List<BgControlRecord> query(Set<String> bizIds, Map<Long, BizModel> models,boolean hasRefBill) {
		
		// Runs one query per model in the map; every row is checked against the model id, because
		// one table can hold rows of several models. Member ids are read per control dimension and
		// then resolved in one batch per model by queryMember. Null or empty bizIds give an empty
		// list.
		List<BgControlRecord> records = new LinkedList<>();
		if (bizIds == null || bizIds.isEmpty()) {
			return records;
		}
		
		Long modelId = null;
		BizModel model = null;
		Map<String, String> fields = null;
		Map<Long, Map<String, Set<Long>>> bizModelIdsMap = new LinkedHashMap<>();
		for (Map.Entry<Long, BizModel> entry : models.entrySet()) {
			modelId = entry.getKey();
			model = entry.getValue();
			
			if (model == null) {
				model = new BizModel(ModelUtils.getModel(modelId));
				// The loaded model is written back into the caller's map, so a later call with the
				// same map does not load it again.
				entry.setValue(model);
			}
			// Rows are filtered by the loaded model's own id, not by the map key.
			modelId = model.getId();
			
			// Control dimensions are loaded once per model and kept on it; they decide the extra
			// select columns in getSql and which member ids are read below.
			if (model.getDimensions() == null || model.getDimensions().isEmpty()) {
				BgControlUtils.queryControlDimension(model);
				List<Dimension> dimensions = BgDimensionServiceHelper.getDimensionByModel(model, false);
				// filter controlDims
				dimensions = model.filterControlDims(dimensions);
				model.setDimension(dimensions);
			}
			
			StringBuilder basesql = getSql(model);
			// Parameters are the bizIds once, or twice with the union. Example: with 3 bizIds and
			// hasRefBill the SQL has two lists of 3 placeholders and 6 parameters in that order.
			List<Object> sqlParams = new ArrayList<Object>(bizIds);
			StringBuilder sql = new StringBuilder(basesql);
			sql.append(" where fbizid in (").append(SqlBatchUtils.getBatchParamsSql(bizIds.size())).append(")");
			if(hasRefBill) {
				// UNION drops duplicate rows, so a record whose fbizid and frefbizid both match
				// appears once.
				sql.append(" union ").append(basesql).append(" where frefbizid in (").append(SqlBatchUtils.getBatchParamsSql(bizIds.size())).append(")");
				sqlParams.addAll(bizIds);
			}
			try(DataSet ds = queryDataSet("queryControlRecord", BgBaseConstant.epm, sql.toString(), sqlParams.toArray())){
				if (ds != null) {
					String field = null;
					Row row = null;
					BgControlRecord record = null;
					while (ds.hasNext()) {
						row = ds.next();
						record = new BgControlRecord();
						record.setId(row.getLong("fid"));
						
						// skip records that belong to another model
						record.setModelId(row.getLong("fmodelid"));
						// Rows of another model in the same table are skipped before anything else
						// is read from them.
						if (modelId.equals(record.getModelId())) {
						} else {
							continue;
						}
						
						record.setEntityNumber(row.getString("fentitynumber"));
						record.setBizId(row.getString("fbizid"));
						record.setBizNumber(row.getString("fbiznumber"));
						record.setOperation(row.getString("foperation"));
						record.setAmount(row.getBigDecimal("famount"));
						record.setBizModel(model);
						record.setRefBizId(row.getString("frefbizid"));
						
						// Occurrence period, requesting org unit and requesting account start as
						// id-only Members; queryMember replaces them with loaded members when the
						// ids are found.
						record.setOccPeriod(new Member(row.getLong("foccperiodid")));
						record.setOccType(row.getString("focctype"));
						record.setBgMemberJson(row.getString("fbgmemberjson"));
						record.setRequestId(row.getString("frequestId"));
						record.setStatus(row.getString("fstatus"));
						record.setWriteOffType(row.getString("fwriteofftype"));
						record.setRefEntryId(row.getString("frefentryid"));
						
						
						record.setReqOrgUnit(new Member(row.getLong("freqorgunitid")));
						record.setReqAccount(new Member(row.getLong("freqaccountid")));
						
						// Custom dimensions read their column from BgControlUtils; the others use
						// the layout's column map, which must contain every non-custom control
						// dimension or getLong gets a null column name.
						fields = getCommFields(model);
						for (Dimension dimension : model.getDimensions()) {
							if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
								field = BgControlUtils.getUserDefinedIdField(dimension);
							} else {
								field = fields.get(dimension.getNumber());
							}
							record.setMemberId(dimension.getNumber(), row.getLong(field));
						}
						record.setEntryId(row.getString("fentryid"));
						record.setCreateTime(row.getDate("fcreatetime"));
						record.setSetting(row.getLong("fruleid"));
						
						records.add(record);
						// Collects this record's member ids per model key and dimension so
						// queryMember can load them all at once.
						buildQueryMap(bizModelIdsMap, record);
					}
				}
			}
		}
		
		// Members are attached only after all models are read, so one lookup per model covers
		// every record.
		queryMember(records, bizModelIdsMap);
		
		return records;
	}
	private static DataSet queryDataSet(String algoKey, DBRoute dbRoute, String sql,Object[] params) {
		return DB.queryDataSet(algoKey,dbRoute, sql, params);
	}
	
	/*
	 * Loads the dimension members referenced by the records and attaches them.
	 */
	private static void queryMember(List<BgControlRecord> bgRecords, 
			 Map<Long, Map<String, Set<Long>>> bizModelIdsMap) {
		// Loads the members of each model once, converts them to Member objects and attaches them
		// to the records by dimension. For Entity the requesting org unit, for Account the
		// requesting account, and for Period or BudgetPeriod the occurrence period are looked up
		// in the same member map. Null or empty input returns at once.
		if (bgRecords == null || bgRecords.isEmpty()) return;
		
		Map<String, Set<Long>> memberIdsMap = null;
		BizModel bizModel = null;
		Long memberId = null;

		// Without a prepared id map the map is rebuilt from the records themselves.
		if (bizModelIdsMap == null) {
			bizModelIdsMap = new LinkedHashMap<>(16);
			for (BgControlRecord record : bgRecords) {
				buildQueryMap(bizModelIdsMap, record);
			}
		}
		
		// members per model key, then per dimension number, keyed by member id
		Map<Long, Map<String, Map<Object, Member>>> bizModelMap = new LinkedHashMap<>();
		Map<String, Map<Object, Member>> membersMap = null;
		Map<Object, Member> members = null;
		Member member = null;
		for (BgControlRecord record : bgRecords) {
			bizModel = record.getBizModel();
			memberIdsMap = bizModelIdsMap.get(bizModel.getKey());
			membersMap = bizModelMap.get(bizModel.getKey());
			// The first record of each model key triggers the member lookup; later records of that
			// key reuse the converted maps.
			if (membersMap == null) {
				Map<String, Map<Object, DynamicObject>> _membersMap = MemberServiceHelper.queryByIds(bizModel.getDimensionMap(), memberIdsMap);
				membersMap = new HashMap<>(_membersMap == null ? 10 : _membersMap.size());
				
				if (_membersMap != null) {
					for (Map.Entry<String, Map<Object, DynamicObject>> entry : _membersMap.entrySet()) {
						members = new HashMap<Object, Member>(entry.getValue() == null? 10 : entry.getValue().size());
						membersMap.put(entry.getKey(), members);
						for (Map.Entry<Object, DynamicObject> entry1 : entry.getValue().entrySet()) {
							members.put(entry1.getKey(), Member.loadFromDynamicObject(entry1.getValue()));
						}
					}
				}
				bizModelMap.put(bizModel.getKey(), membersMap);
			}
			
			for (Dimension dimension : bizModel.getDimensions()) {
				members = membersMap.get(dimension.getNumber());
				// When a dimension or member cannot be found, ControlException is called and the
				// method returns, so records after this one keep their id-only members.
				if (members == null) {
					ControlException.errorQueryRecordMember(dimension.getNumber());
					return;
				}
				
				member = members.get(record.getMemberId(dimension.getNumber()));
				if (member == null) {
					ControlException.errorQueryRecordMember(dimension.getNumber());
					return;
				}
				// Records with the same member id receive the same Member object, so setDimension
				// here changes it for all of them.
				member.setDimension(dimension);
				record.setMember(member);
				
				if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) ) {
					memberId = record.getReqOrgUnitId();
					if (memberId != null && memberId != 0) {
						member = members.get(memberId);
						if (member != null) {
							member.setDimension(dimension);
							record.setReqOrgUnit(member);
						}
					}
				} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
					memberId = record.getReqAccountId();
					if (memberId != null && memberId != 0) {
						member = members.get(memberId);
						if (member != null) {
							member.setDimension(dimension);
							record.setReqAccount(member);
						}
					}
				}
				// Period counts only when the record has a non-zero occurrence period;
				// BudgetPeriod is always checked. When the occurrence period id is not in the map
				// the id-only member stays.
				if((record.getOccPeriodId()!=null && record.getOccPeriodId()!=0 && SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) 
						|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
					memberId = record.getOccPeriodId();
					member = members.get(memberId);
					if (member != null) {
						member.setDimension(dimension);
						record.setOccPeriod(member);
					}
				}
			}
		}
	}
	
	/**
	 * Adds, per model key and dimension number, every member id queryMember will look up: the
	 * record's own member, plus the requesting org unit under Entity, the requesting account under
	 * Account and the occurrence period under Period or BudgetPeriod. Example: a record with
	 * entity 5 and requesting org 7 adds {5, 7} to the Entity set. Both methods must pick the same
	 * ids under the same rules.
	 */
	private static void buildQueryMap(Map<Long, Map<String, Set<Long>>> bizModelIdsMap,
			BgControlRecord record) {
		BizModel bizModel = record.getBizModel();
		Map<String, Set<Long>> memberIdsMap = bizModelIdsMap.computeIfAbsent(bizModel.getKey(), k->Maps.newLinkedHashMap());
		Long memberId = null;
		for (Dimension dimension : bizModel.getDimensions()) {
			Set<Long> memberIds = memberIdsMap.get(dimension.getNumber());
			if (memberIds == null) {
				memberIds = new HashSet<>();
				memberIdsMap.put(dimension.getNumber(), memberIds);
			}
			memberIds.add(record.getMemberId(dimension.getNumber()));
			
			if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber()) ) {
				memberId = record.getReqOrgUnitId();
				if (memberId != null && memberId != 0) {
					memberIds.add(memberId);
				}
			} else if (SysDimensionEnum.Account.getNumber().equals(dimension.getNumber())) {
				memberId = record.getReqAccountId();
				if (memberId != null && memberId != 0) {
					memberIds.add(memberId);
				}
			}
			if((record.getOccPeriodId()!=null && record.getOccPeriodId()!=0 && 
					SysDimensionEnum.Period.getNumber().equals(dimension.getNumber())) 
					|| SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
				memberIds.add(record.getOccPeriodId());
			}
		}
	}
	
	/**
	 * Adds the amounts of the records to the cube, one save per model: check-only records are
	 * skipped and the rest are grouped by model key. Only models in the models collection are
	 * saved, so records whose model key is missing there are not written. Null models or records,
	 * or no records, do nothing.
	 */
	public static void batchSaveOlap(Collection<BizModel> models, Collection<BgControlRecord> records, String billNumber) {
		if (models == null || records == null || records.isEmpty()) {
			return;
		}
		
		Long modelId = null;
		Map<Long, Collection<BgControlRecord>> batchMap = new HashMap<>();
		Collection<BgControlRecord> batchs = null;
		for (BgControlRecord record : records) {
			if (record.isOnlyCheck()) {
				continue;
			}
			
			modelId = record.getBizModel().getKey();
			batchs = batchMap.get(modelId);
			if (batchs == null) {
				batchs = new ArrayList<>();
				batchMap.put(modelId, batchs);
			}
			batchs.add(record);
		}

		// The trace info and save context are set before any save so each cube write is logged as
		// budget control under the bill number.
		OlapTraceServiceHelper.setTraceOpInfo(billNumber);
		OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.BudgetControl));
		
		// Holds the batches that were saved, so that only those are reversed when a later model
		// fails.
		Map<Long, Collection<BgControlRecord>> savedMap = new HashMap<>(10);
		try {
			for (BizModel model : models) {
				batchs = batchMap.get(model.getKey());
				if (batchs == null || batchs.isEmpty()) {
					continue;
				}
				
				if (model.isEBByModel()) {
					saveMolap(model, batchs);
				} else {
					saveRolap(model, batchs);
				}
				savedMap.put(model.getKey(), batchs);
			}
		} catch (Throwable ex) {
			// reverse the batches already saved by saving their negated amounts
			for (BizModel model : models) {
				batchs = savedMap.get(model.getKey());
				if (batchs == null || batchs.isEmpty()) {
					continue;
				}
				
				for (BgControlRecord record : batchs) {
					if (record.getAmount() != null ) {
						record.setAmount(record.getAmount().negate());
					}
				}
				
				if (model.isEBByModel()) {
					saveMolap(model, batchs);
				} else {
					saveRolap(model, batchs);
				}
			}
			
			log.info("save-olap-error: {}", ex);
			throw ex;
		}
	}
	
	/**
	 * Sums the amounts of records sharing a member key into one OlapData and writes them with an
	 * incremental save on the model's cube. Example: two records with the same key and amounts 30
	 * and -10 become one value of 20. Member numbers follow the cache's dimension order, which is
	 * also passed to saveDataByIncrement.
	 */
	private static void saveMolap(BizModel model, Collection<BgControlRecord> records) {
		if (model == null || records == null || records.isEmpty()) return;
		
		String[] dimensionNums = null;
		String[] memberNums = null;

        dimensionNums = model.getModelCache().getDimensionNums();

        Map<String, Dimension> dimensionMap = model.getDimensionMap();
        String dataKey = null;
		Map<String, OlapData> olapDataMap = Maps.newHashMapWithExpectedSize(records.size());
		OlapData olapData = null;
		for (BgControlRecord record : records) {
			if (record.isOnlyCheck()) {
                continue;
            }
			
			dataKey = record.getMemberKey();
			// Positions in memberNums must match dimensionNums, since the save receives both in
			// the same order.
			memberNums = new String[dimensionNums.length];
			for(int i = 0; i < dimensionNums.length; i++) {
				memberNums[i] = record.getMember(dimensionMap.get(dimensionNums[i])).getNumber();
				// A member without a number is reported through ControlException.
				if (memberNums[i] == null) {
					ControlException.erorrOther("member number is null. dimension number is " + dimensionNums[i]);
				}
			}

			olapData = olapDataMap.get(dataKey);
			if (olapData == null) {
				olapData = new OlapData(dataKey, memberNums, BigDecimal.ZERO);
			}
			olapData.setValue(olapData.getValue().add(record.getAmount()));
			olapDataMap.put(dataKey, olapData);
		} 

		if (!olapDataMap.isEmpty()) {
			LogStats stats = new LogStats("budget-shrek-log : ");
			stats.addInfo("begin-save-controlRecord.");
			Set<String> metaKeys = Sets.newHashSetWithExpectedSize(olapDataMap.size());
			IShrekSave save=null;
			try {
				save = ShrekOlapServiceHelper.saveDataByIncrement(model.getModelCache().getModelobj(),dimensionNums,ShrekIdCodeUtils.getDefaultIdCodes(stats));
				try {
					for (OlapData _olapData : olapDataMap.values()) {
						// metaKeys keeps one value per meta key; a repeated key is logged instead
						// of being added twice.
						if(metaKeys.add(_olapData.calcMetaKey())) {
							save.add(_olapData.getMemberNums(), _olapData.getValue());
						}else {
							log.error("olap-data is save repetition."+_olapData.calcMetaKey());
						}
					}
				} finally {
					// The save is closed in finally, also when adding fails.
					if (save!=null) {
						save.close();
					}
				}
			} finally {
				stats.addInfo("end-save-controlRecord.");
				log.info(stats.toString());
			}
		}
	}
	
	/**
	 * Sums amounts per member key into one KDCell each and hands them to the OLAP service with
	 * saveByAdd, so values are added to what is stored. Member numbers follow
	 * model.getDimensions(), the same order given to the request as its dimensions. Check-only
	 * records are skipped.
	 */
	private static void saveRolap(BizModel model, Collection<BgControlRecord> records) {
	    if (model == null || records == null || records.isEmpty()) return;

	    String dataKey = null;
	    String[] memberNums = null;
	    
	    List<IKDCell> cells = new LinkedList<>();
	    
	    Map<String, IKDCell> olapDataMap = new HashMap<String, IKDCell>();
	    IKDCell cell = null;
	    List<Dimension> dimensions = model.getDimensions();
        Dimension dimension = null;
	    for (BgControlRecord record : records) {
            if (record.isOnlyCheck()) {
                continue;
            }
            
            dataKey = record.getMemberKey();
            memberNums = new String[dimensions.size()];
            for (int i = 0, in = dimensions.size(); i < in; i ++) {
            	dimension = dimensions.get(i);
                memberNums[i] = record.getMember(dimension).getNumber();
                if (memberNums[i] == null) {
                    ControlException.erorrOther("member number is null. dimension number is " + dimension.getNumber());
                }
            }

            // The first cell for a key is kept, and later records add their amounts to its value
            // in place.
            if (olapDataMap.containsKey(dataKey)) {
                cell = olapDataMap.get(dataKey);
                cell.getValue().setDecimal(cell.getValue().getDecimal().add(record.getAmount()));
            } else {
                olapDataMap.put(dataKey, KDCell.of(memberNums, record.getAmount()));
            }
        }
	    cells.addAll(olapDataMap.values());
	    
	    if (!cells.isEmpty()) {
	        // The request targets the model and its control bus model id, so non-EB cube writes go
	        // to the business model set on the BizModel.
	        IKDOlapRequest request = KDOlapRequestUtils.of(model.getId(), model.getControlBusModelId(), null, cells);

	        request.getOlapData().setUseDimension(model.getDimensionArrays());
	        request.getOlapData().setDimensionMap(model.getDimensionMap(model.getModelCache()));
	        // Four IGNORE_* properties are set to true on the request; what each skips is decided
	        // by the OLAP service.
	        request.getProperties().setPropertyValue("IGNORE_SAVE_TEXT", KDValue.valueOf(BgConstant.TRUE_STR));
	        request.getProperties().setPropertyValue("IGNORE_PERM_SAVE", KDValue.valueOf(BgConstant.TRUE_STR));
	        request.getProperties().setPropertyValue("IGNORE_DATA_LOCK", KDValue.valueOf(BgConstant.TRUE_STR));
	        request.getProperties().setPropertyValue("IGNORE_SAVE_TRANSACTION", KDValue.valueOf(BgConstant.TRUE_STR));
	        
	        // add the amounts to the existing values
            IOlapServiceCaller caller = new OlapServiceCaller();
            caller.saveByAdd(request);
	    }
	}
	
	/**
	 * Reverses in the cube what batchSaveOlap wrote for these records: copies with the amounts
	 * negated are saved through the same path.
	 */
	public static void backOlap(Collection<BizModel> models, Collection<BgControlRecord> records) {
		if (models == null || records == null || records.isEmpty()) {
			return;
		}
		List<BgControlRecord> backs = new ArrayList<>(records.size());
		for (BgControlRecord record : records) {
			// Clones keep the caller's records unchanged; a null amount becomes zero so the clone
			// can still be summed.
			BgControlRecord back = record.getClone();
			back.setAmount(record.getAmount() == null ? BigDecimal.ZERO : record.getAmount().negate());
			backs.add(back);
		}
		// The current trace operation is passed on instead of a bill number.
		batchSaveOlap(models, backs, OlapTraceServiceHelper.getTraceOpInfo());
	}
	
	/**
	 * Saves records: EB records as DynamicObjects into the shared table, others through saveBgMd
	 * into their per-model tables, and for each an index row from its first record. A found
	 * applier number sets the applier id on every record, and also becomes the creator in
	 * saveBgMd. Null or empty input does nothing.
	 */
	public static void save(Collection<BgControlRecord> bgControlRecords, String appliernumber) {
		if (bgControlRecords == null || bgControlRecords.isEmpty()) {
			return;
		}
		
		// Stays 0 when the applier number is empty or no user is found; saveBgMd then falls back
		// to the current user.
		Long applierId = 0L;
		if (StringUtils.isNotEmpty(appliernumber)) {
			UserInfo info = UserUtils.getUserInfo(appliernumber);
			if (info != null) {
				applierId = info.getId();
				for (BgControlRecord r : bgControlRecords) {
					r.setApplierId(applierId);
				}
			}
		}
		
		List<DynamicObject> ebs = Lists.newArrayListWithCapacity(bgControlRecords.size());
		Map<Long, List<BgControlRecord>> bgMdsMap = Maps.newHashMapWithExpectedSize(bgControlRecords.size());
		
		// check-only records are saved once per member key and member json
		Set<String> onlyChecks = new HashSet<>(16);
		
		for (BgControlRecord record : bgControlRecords) {
			if (record.isOnlyCheck()) {
				// Key example: member key "K" and member json "J" give "K!J"; a second check-only
				// record with the same key is dropped, while records that are not check-only are
				// never deduplicated.
				String key = record.getMemberKey() + "!" + record.getBgMemberJson();
				
				if (onlyChecks.contains(key)) {
					continue;
				} else {
					onlyChecks.add(key);
				}
			}
			if (record.getBizModel().isEBByModel()) {
				ebs.add(record.getObject());
			} else {
				// group by model key
				List<BgControlRecord> _records = bgMdsMap.computeIfAbsent(record.getBizModel().getKey(), f->new ArrayList<>());
				_records.add(record);
			}
		}
		
		if (!ebs.isEmpty()) {
			// make sure the record table has the newer columns
			checkExistEntryByRecord("t_eb_bgcontrolrecord");
			checkExistOccPeriodByRecord("t_eb_bgcontrolrecord");
			checkExistOccTypeByRecord("t_eb_bgcontrolrecord");
			// The new object is only used to get the entity type for the save.
			DynamicObject rec = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrecord");
			SaveServiceHelper.save(rec.getDataEntityType(), ebs.toArray(new DynamicObject[ebs.size()]));
			
			DynamicObject record = ebs.get(0);
			
			// Only the first record's entity number and biz id get an index row, so all records
			// passed in one call are expected to belong to one bill.
			BgControlUtils.createCRRecord(record.getString("entitynumber"), record.getString("bizid"),"t_eb_bgcontrolrecord");
		}
		if (!bgMdsMap.isEmpty()) {
			for (List<BgControlRecord> bgMds : bgMdsMap.values()) {
				if (!bgMds.isEmpty()) {
					saveBgMd(bgMds.get(0).getBizModel(), bgMds, applierId);
				}
			}
		}
	}
	
	/**
	 * Inserts the records of one model into its per-model table with one batch statement. The 31
	 * fixed columns are followed by one column per control dimension that is custom or internal
	 * company, in the order of the cache's dimension list for the bus model. The same condition
	 * and order are used in both loops, so the column list and each parameter row stay the same
	 * length.
	 */
	private static void saveBgMd(BizModel model, List<BgControlRecord> bgControlRecords, Long applierId) {
		if (model == null || bgControlRecords == null || bgControlRecords.isEmpty()) {
			return;
		}
		String controlTable = BgControlUtils.getBgControlRecordTable(model.getId(), model.getControlBusModelId());
		checkExistOccTypeByRecord(controlTable);
		
		List<kd.epm.eb.common.cache.impl.Dimension> dimensions = model.getModelCache().getDimensionListByBusModel(model.getControlBusModelId());
		// Number of fixed columns in the insert list; each extra dimension column adds one.
		int fieldSize = 31;
		StringBuilder sql = new StringBuilder();
		sql.append("insert into ").append(controlTable).append(" (fid, fmodelid, ")
			.append("fentitynumber, fbizid, fbiznumber, foperation, freqorgunitid, ")
			.append("forgunitid, freqaccountid, faccountid, ");
		sql.append("fbgperiodid, fcurrencyid, fversionid, fatid, fctid, ")
			.append("fdtid, fmetricid, ")
			.append("famount, fcreatetime, fcreatorid, fruleid, frefbizid, fentryid, foccperiodid, focctype,fbgmemberjson,frequestId,fstatus,fwriteofftype,frefentryid,fserialtextjson");
		
		if (model.getControlDims()!=null) {
			for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
				if (model.getControlDims().contains(dimension.getId())) {
					if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
						sql.append(", ").append(BgControlUtils.getUserDefinedIdField(dimension));
						fieldSize++;
					}else if(SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber())) {
						sql.append(", ").append(BgMd_RECORD_FIELDS.get(dimension.getNumber()));
						fieldSize++;
					}
				}
			}
		}
		
		
		sql.append(") values (").append(SqlBatchUtils.getBatchParamsSql(fieldSize)).append(")");
		
		// One creation time is used for every row of the batch.
		Timestamp time = new Timestamp(System.currentTimeMillis());
		Long userId = UserUtils.getUserId();
		// A found applier id replaces the current user as creator.
		if(IDUtils.isNotNull(applierId)) {
			userId = applierId;
		}
		
		List<Object[]> sqlParams = Lists.newArrayListWithCapacity(bgControlRecords.size());
		List<Object> sqlParam = null;
		for (BgControlRecord record : bgControlRecords) {
			sqlParam = Lists.newArrayListWithExpectedSize(fieldSize);
			// Parameter order must follow the column list: fid, fmodelid, then the bill fields,
			// the member ids, amount, creation data and text fields.
			sqlParam.add(DBServiceHelper.genGlobalLongId()); //fid
			sqlParam.add(model.getId()); //fmodelid
			
			//fentitynumber, fbizid, fbiznumber, foperation
			sqlParam.add(record.getEntityNumber());
			sqlParam.add(record.getBizId());
			sqlParam.add(record.getBizNumber());
			sqlParam.add(record.getOperation());
			
			//freqorgunit, forgunit, freqaccount, faccount
			sqlParam.add(record.getReqOrgUnitId());
			sqlParam.add(record.getMember(SysDimensionEnum.Entity.getNumber()).getId());//execOrgUnitId
			
			sqlParam.add(record.getReqAccountId());
			sqlParam.add(record.getMember(SysDimensionEnum.Account.getNumber()).getId());//execAccountId
			
			sqlParam.add(record.getMember(SysDimensionEnum.BudgetPeriod.getNumber()).getId());//fbgperiodid
			
			//fcurrencyid, fversionid, fatid, fctid, fdtid, fmetricid
			sqlParam.add(record.getMember(SysDimensionEnum.Currency.getNumber()).getId());//fcurrency
			sqlParam.add(record.getMember(SysDimensionEnum.Version.getNumber()).getId());//fversion
			sqlParam.add(record.getMember(SysDimensionEnum.AuditTrail.getNumber()).getId());//faudittrail
			sqlParam.add(record.getMember(SysDimensionEnum.ChangeType.getNumber()).getId());//fchangetype
			sqlParam.add(record.getMember(SysDimensionEnum.DataType.getNumber()).getId());//fdatatypeid
			sqlParam.add(record.getMember(SysDimensionEnum.Metric.getNumber()).getId());//fmetricid
			sqlParam.add(record.getAmount());
			sqlParam.add(time);//fcreatetime
			sqlParam.add(userId);//fcreatorid
			// A missing rule id is stored as 0.
			sqlParam.add(record.getSetting()!=null?record.getSetting():0L);
			// An empty reference biz id is stored as a single space.
			sqlParam.add(StringUtils.isNotEmpty(record.getRefBizId())?record.getRefBizId():" ");
			sqlParam.add(record.getEntryId());
			// A missing occurrence period is stored as 0.
			sqlParam.add(record.getOccPeriod()!=null?record.getOccPeriodId():0L);
			sqlParam.add(record.getOccType());
			sqlParam.add(record.getBgMemberJson());
			sqlParam.add(record.getRequestId());
			sqlParam.add(record.getStatus());
			sqlParam.add(record.getWriteOffType());
			sqlParam.add(record.getRefEntryId());
			sqlParam.add(record.getSerialJson());
			for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensions) {
				if(model.getControlDims() != null && model.getControlDims().contains(dimension.getId()) 
						&& (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)
						|| SysDimensionEnum.InternalCompany.getNumber().equals(dimension.getNumber()))) {
					sqlParam.add(record.getMember(dimension.getNumber()).getId());
				}
			}
			
			sqlParams.add(sqlParam.toArray(new Object[sqlParam.size()]));
		}
		
		// After the insert, the index row is written from the first record's bill.
		if (!sqlParams.isEmpty()) {
			DB.executeBatch(BgBaseConstant.epm, sql.toString(), sqlParams);
			BgControlRecord record = bgControlRecords.get(0);
			BgControlUtils.createCRRecord(record.getEntityNumber(), record.getBizId(), controlTable);
		}
		
	}
	/**
	 * Adds the fentryid column to the given record table when it is missing.
	 */
	public static void checkExistEntryByRecord(String controlTable) {
		// Adds fentryid to the table when missing, in a new transaction of its own; a failure
		// marks that transaction for rollback and is swallowed, so the caller goes on.
		if (controlTable == null)
		    return;
		if (!SqlBatchUtils.hasColumn(controlTable, "fentryid")){
			String sql = "alter table " + controlTable + " add (fentryid nvarchar(80) default ' ' not null)";
			TXHandle tx = TX.requiresNew("checkExistEntry");
			try {
				DB.execute(BgBaseConstant.epm,sql);
			} catch (Exception e) {
				tx.markRollback();
			} finally {
				tx.close();
			}
		}
	}
	
	/**
	 * Adds foccperiodid with default 0 when missing, in its own new transaction; failures are
	 * swallowed as in checkExistEntryByRecord.
	 */
	public static void checkExistOccPeriodByRecord(String controlTable) {
		if (controlTable == null)
		    return;
		if (!SqlBatchUtils.hasColumn(controlTable, "foccperiodid")){
			String sql = "alter table " + controlTable + " add (foccperiodid bigint default 0 not null)";
			TXHandle tx = TX.requiresNew("checkExistOccPeriod");
			try {
				DB.execute(BgBaseConstant.epm,sql);
			} catch (Exception e) {
				tx.markRollback();
			} finally {
				tx.close();
			}
		}
	}
	
	
	/**
	 * Adds each column in BgControlConstant.addCRCols (name, type, default) that the table lacks,
	 * once per table. The marker key is "sign_cr_" plus the table name without "t_eb_cr", e.g.
	 * "t_eb_cr42" gives "sign_cr_42" and the shared table keeps its full name. Once
	 * UpdateRecordHelper reports the marker as updated, the method returns without reading
	 * columns.
	 */
	public static void checkExistOccTypeByRecord(String controlTable) {
		if (controlTable == null)
			return;
		String sufix = controlTable.replace("t_eb_cr", "");
		String crSign = "sign_cr_" + sufix;
		boolean updated = UpdateRecordHelper.isUpdated(crSign, "v6.0.1", true);
		if (!updated) {
			for (Tuple<String, String, String> colInfo : BgControlConstant.addCRCols) {
				// Columns are read again for each tuple, so a column added earlier in the loop is
				// seen as present.
				Set<String> cols = SqlBatchUtils.getColumns(controlTable);
				if (!cols.contains(colInfo.p1)) {
					String sql = String.format("alter table %s add (%s %s default %s not null)", controlTable, colInfo.p1,
							colInfo.p2, colInfo.p3);
					// Each alter runs in its own new transaction; a failure is rolled back and
					// swallowed.
					TXHandle tx = TX.requiresNew("checkExistOccType");
					try {
						excuteSql(sql);
					} catch (Exception e) {
						tx.markRollback();
					} finally {
						tx.close();
					}
				}
			}
			// The marker is written after the loop whether or not each alter succeeded, so later
			// calls skip the check.
			TXHandle tx = TX.requiresNew("addRecord");
			try {
				UpdateRecordHelper.addRecord(crSign, "", "v6.0.1", true);
			} catch (Exception e) {
				tx.markRollback();
			} finally {
				tx.close();
			}
		}
			
	}
	private static void excuteSql(String sql) {
		DB.execute(BgBaseConstant.epm,sql);
	}


	
	
	
	/**
	 * Checks whether the operation of the bill has already been recorded.
	 * @param parameter
	 * @param stats
	 * @return true when the control can be skipped as already passed
	 */
	public static boolean checkIdempotent(IControlParameter parameter, LogStats stats) {
		// Returns false at once when the parameter is null or idempotency checking is off.
		if (parameter == null || !parameter.isCheckIdempotent()) {
			return false;
		}
		
		boolean re = false;
		RecordInfo record = hasRecord(parameter.getEntityNumber()
				, parameter.getBizId(), parameter.getOperation());
		// With no earlier record of this bill, re stays false and control runs normally.
		if (record.isHasRecord()) {
			if (stats != null)
				stats.addInfo("has Identical record.");
			
			BgControlLogUtils.info(stats, true, "checkIdempotent = " + parameter.getEntityNumber() + ":"+ parameter.getBizId() + 
					":" + parameter.getOperation() + " has Identical record.");
			// Earlier records with non-Execute change types count as occupation; records with an
			// Execute change type pass at once below.
			if (record.isHasOccupation()) {
				// In the non-standard case the method returns false on both paths; the empty
				// branch only skips the early return and reaches return re, which is false.
				if (!parameter.getControlManager().isStandard()) {
					if(parameter.getControlManager().isOccupation() && parameter.getControlManager().isDelentry() && (record.hasRecord && !record.hasWriteOff)){
					    	
					}else{
						
						return false;
						
					}
				} else {
					// Standard control with occupation: a manager that allows occupying again gets
					// false; otherwise the same operation recorded before passes, and a different
					// one sets return-budget and gets false.
					if (parameter.getControlManager().isOccupation()) {
						if (stats != null) {
							stats.addInfo("has repetition occupation operation - " + parameter.getOperation());
						}
						if (parameter.getControlManager().canOccAgain()) {
							return false;
						} else {
							// same operation already recorded
							if(record.getOperations().contains(parameter.getOperation())){
								parameter.getResult().setCode("success-check-idempotent");
								parameter.getResult().setResult(ControlResultEnum.PASS);
								return true;
							} else{
								parameter.getControlManager().setReturnBudget(true);
								return false;
							}
						}
					}
				}
			} else {
				if (stats != null) {
					stats.addInfo("has execute operation - " + parameter.getOperation());
				}
				
				parameter.getResult().setCode("success-check-idempotent");
				parameter.getResult().setResult(ControlResultEnum.PASS);
				re = true;
			}
		}
		return re;
	}
	
	
	
	/**
	 * Result of hasRecord: whether the bill has records, whether they count as occupation, whether
	 * write-off rows refer to it, and the operations found.
	 */
	public static class RecordInfo {
		private boolean hasRecord;
		private boolean hasOccupation;
		private boolean hasWriteOff;
		public boolean isHasRecord() {
			return hasRecord;
		}

		public boolean isHasOccupation() {
			return hasOccupation;
		}
		public boolean isHasWriteOff() {
			return hasWriteOff;
		}

		private Set<String> operations = null;
		/**
		 * A null set given to the constructor is replaced by an empty set on first access.
		 */
		public Set<String> getOperations() {
			if(operations==null)
				operations = new HashSet<String>();
			return operations;
		}
		
		RecordInfo(boolean hasRecord, boolean hasOccupation, Set<String> operations, boolean hasWriteOff) {
			this.hasRecord = hasRecord;
			this.hasOccupation = hasOccupation;
			this.operations = operations;
			this.hasWriteOff = hasWriteOff;
		}
	}
	
	/**
	 * Collects the existing control records of the bill.
	 */
	private static RecordInfo hasRecord(String entityNumber, String bizId, String operation) {
		if (entityNumber == null) {
			ControlException.errorBizEntityNumber();
			return new RecordInfo(false, false, null, false);
		}
		
		if (bizId == null) {
			ControlException.errorBizId();
			return new RecordInfo(false, false, null, false);
		}
		
		if (operation == null) {
			ControlException.errorOperation();
			return new RecordInfo(false, false, null, false);
		}
		Set<String> crTables = BgControlUtils.getCRTable(entityNumber, bizId);
		if (crTables.isEmpty()) {
			crTables.add("t_eb_bgcontrolrecord");
		}
		
		String sql = null;
		Set<String> operations = Sets.newLinkedHashSet();
		Set<Long> changeTypes = new LinkedHashSet<>();
		Set<String> bizids = new HashSet<>(16);
		
		for (String crTable : crTables) {
			// Rows referring to the bill by frefbizid are read too; focctype is dropped from the
			// select list when the table has no such column.
			sql = "select fid,fbizid, foperation, fctid, frefbizid,focctype from " + crTable + " where fbizid = ? or frefbizid = ?";
			if(!SqlBatchUtils.hasColumn(crTable, "focctype")) {
				sql = sql.replaceFirst(",focctype", "");
			}
			qryBgRd(sql, bizId, changeTypes, operations, bizids);
		}
		// True when any row was counted as write-off or closing by qryBgRd.
		Boolean hasWriteOff = !bizids.isEmpty();
		// Without change types the result is "no record", even if write-off rows were found.
		if (!changeTypes.isEmpty()){
			QFBuilder builder =new QFBuilder();
			builder.add(new QFilter("id", "in", changeTypes));
			Map<Object, DynamicObject> cts = BusinessDataServiceHelper.loadFromCache(SysDimensionEnum.ChangeType.getMemberTreemodel(), "id, number", builder.toArrays());
			if (cts != null) {
				for (DynamicObject ct : cts.values()) {
					// A single change type numbered "Execute" makes the result a record without
					// occupation. Example: change types {a, b}, where b is Execute, give
					// hasOccupation false.
					if ("Execute".equals(ct.getString("number"))) {
						return new RecordInfo(true, false, operations, hasWriteOff);
					}
				}
				
				return new RecordInfo(true, true, operations, hasWriteOff);
			}
		}
		
		return new RecordInfo(false, false, operations, hasWriteOff);
	}

	/**
	 * Fills the change types and operations of the bill's own records, and the fbizid of rows that
	 * refer to it or close an occupation. Example: asked for bill A, a row with fbizid B and
	 * frefbizid A adds B to bizIds and nothing else.
	 */
	private static void qryBgRd(String sql, String bizId, Set<Long> changeTypes, Set<String> operations, Set<String> bizIds) {
		try(DataSet ds = DB.queryDataSet("exist BgControlRecord", BgBaseConstant.epm, sql, new Object[] {bizId, bizId})){
		
			for (Row row : ds) {
				String refbizid = row.getString("frefbizid");
				// A row matched through fbizid but referring to another bill is ignored.
				if (StringUtils.isNotEmpty(refbizid) && !bizId.equals(refbizid)) {
					continue;
				}
				// focctype may be missing from the query
				try{
					// Reading focctype throws when the column was left out of the select; the
					// exception is swallowed and the row counts as a normal record.
					if(StringUtils.isNotEmpty(refbizid) ||  
					  (StringUtils.isNotEmpty(row.getString("focctype")) && "clsocc".equals(row.getString("focctype")))) {
					      bizIds.add(row.getString("fbizid"));
					      continue;
					}
				}catch(Exception e){
				    
				}
				changeTypes.add(row.getLong("fctid"));
				operations.add(row.getString("foperation"));
			}
		}
	}

	/**
	 * Loads the applier users of the records, keyed by user id.
	 * @param records
	 */
	public static Map<Long, DynamicObject> queryApplierName(List<BgControlRecord> records) {
		// Collects the non-null applier ids of the records and loads those users; an empty or null
		// list gives an empty map.
		if (records == null || records.isEmpty()) {
			return new HashMap<>(1);
		}
		Set<Long> userIds = new HashSet<>(16);
		for (BgControlRecord r : records) {
			Long applierId = r.getApplierId();
			if (IDUtils.isNotNull(applierId)) {
				userIds.add(applierId);
			}
		}
		return queryApplierName(userIds);
	}
	
	/**
	 * Loads users by id through the cache and keys them by id; ids with no user are simply absent
	 * from the result.
	 */
	public static Map<Long, DynamicObject> queryApplierName(Set<Long> userIds) {
		Map<Long, DynamicObject> userMap = new HashMap<>(16);
		if (userIds == null || userIds.isEmpty()) {
			return userMap;
		}
		QFilter filter = new QFilter("id", "in", userIds);
		Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache("bos_user", "id,number,name", filter.toArray());
		users.values().forEach(f->userMap.put(f.getLong("id"), f));
		return userMap;
	}
}
