/*
 * Runs data gathering for a model. It loads the requested execution schemes, then for each scheme
 * inside its date window and each of its collect schemes it fetches ledger data, maps it to model
 * dimensions, writes it to a middle table, loads summed rows and saves them through the BGM path,
 * the EB OLAP path or both. One shared instance holds per-run state (account cache, dimension key
 * list, model cache) that iniGlobleVar resets before any scheme is processed. The DataGatherCommon
 * holders are cleared after every run, including failed ones.
 */
package kd.epm.eb.business.dataGather.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.dataGather.db.DataGatherSum;
import kd.epm.eb.business.dataGather.entity.DataGatherCollectScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherDataSetEntity;
import kd.epm.eb.business.dataGather.entity.DataGatherExecuteScheme;
import kd.epm.eb.business.dataGather.entity.DataGatherHandCallParam;
import kd.epm.eb.business.dataGather.entity.DataGatherMiddleTable;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.FacTabFieldDefEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.datagather.GlobalVar;
import kd.epm.eb.ebBusiness.serviceHelper.DimensionServiceHelper;
import kd.epm.eb.ebBusiness.serviceHelper.OlapServiceHelper;

/**
 * @Description 执行服务
 */

public class DataGatherRunService {
	
	private static final Log log = LogFactory.getLog(DataGatherRunService.class);

	/**
	 * 单例，内部类方式实现
	 **/
	private static class InnerClass {
		/**
		 * The instance is created when InnerClass is first touched by getInstance, which gives one
		 * shared instance without explicit locking.
		 */
		private static DataGatherRunService instance = new DataGatherRunService();
	}

	public static DataGatherRunService getInstance() {
		return InnerClass.instance;
	}

	/**
	 * Private, so getInstance is the only way to obtain the service.
	 */
	private DataGatherRunService() {
		
	}

	/**
	 * Synchronized on the singleton. The order is: load the schemes, fail if there are none, reset
	 * the shared state, then process. Business exceptions pass through unchanged; any other
	 * exception is logged with its stack trace and rethrown as a business error that carries the
	 * request trace id.
	 */
	public synchronized void doDataGatherRun(Long modelID, List<Long> excuteSchemeIds, DataGatherHandCallParam param) {
		DataGatherCommon.doLogWithTime(0L,"begin dataGatherRun_begin:"+excuteSchemeIds.toString(), log);

		List<DataGatherExecuteScheme> excuteSchemeInfos = getExecuteScheme(modelID, excuteSchemeIds, param);

		// Aborts before any shared state is initialised, so a failed lookup leaves the previous
		// fields untouched.
		if(excuteSchemeInfos==null ||excuteSchemeInfos.size()==0) {
			DataGatherCommon.doLogWithTime(0L,"excuteSchemeInfos:null or 0", log);
			throw new KDBizException(ResManager.loadKDString("执行方案为空！","DataGatherRunService_1", "epm-eb-business", new Object[0]));
		}
		DataGatherCommon.doLogWithTime(0L,"excuteSchemeInfos.size:"+excuteSchemeInfos.size(), log);
		// Must run before doDataGather, which reads modelcache, allDimKey and the account cache.
		iniGlobleVar(modelID);
		
			DataGatherCommon.doLogWithTime(0L, "begin doDataGather: " + excuteSchemeIds.toString(), log);
		try{
			doDataGather(excuteSchemeInfos, param);
		}catch(KDBizException e){
			// Rethrown as is, so the caller sees the original message rather than the generic one.
			throw e;
		}catch (Exception e) {
			log.error(e);
			DataGatherCommon.doLogWithTime(0L,e.getMessage()+ Arrays.toString(e.getStackTrace()), log);
			throw new KDBizException(
					ResManager.loadResFormat("执行过程出错，请联系管理员查看日志[tranceId:%1]。", "DataGatherRunService_0", "epm-eb-business",RequestContext.get().getTraceId()));
		} finally {
			// Runs on success and failure alike, so the next run on this thread does not see
			// values left by this one.
			DataGatherCommon.INDEX_LIST.remove();
			DataGatherCommon.MEMBER_ID_LIST.remove();
			DataGatherCommon.GL_TYPE_KEY.remove();
			DataGatherCommon.GL_SUB_MEMBERS.remove();
		}
		DataGatherCommon.doLogWithTime(0L, "after dataGatherRun_End. " + excuteSchemeIds.toString(), log);
	}

	private List<DataGatherExecuteScheme> getExecuteScheme(Long modelID, List<Long> excuteSchemeIds, DataGatherHandCallParam param) {
		// When GlobalVar.fetch holds no value, earlier middle-table rows for these scheme ids are
		// deleted before the schemes are loaded; otherwise they are kept.
		if(GlobalVar.fetch.get() == null) {
			DataGatherGLMiddleTableService.getInstance().deleteDataFromMiddleTable(excuteSchemeIds);// 删除过往明细
		}
		DataGatherCommon.doLogWithTime(0L,"begin getDataTransExcuteScheme:"+excuteSchemeIds.toString(), log);
		List<DataGatherExecuteScheme> excuteSchemeInfos = DataGatherExecuteSchemeService.getInstance().getDataTransExcuteScheme(modelID, excuteSchemeIds, param);
		return excuteSchemeInfos;
	}

	/**
	 * Maps an account-table id to a map of leaf account id to "number!dc". It is filled lazily and
	 * shared by every collect scheme of the same run.
	 */
	private Map<Long, Map<Long, String>> acctTableAccounts_out;
	/**
	 * Dimension numbers in the order used for cell keys and for the OLAP save command. On the BGM
	 * path it is replaced per collect scheme.
	 */
	private List<String> allDimKey;
	private IModelCacheHelper modelcache;
	
	/**
	 * This state lives on the shared singleton and is reset at the start of each run. Runs are
	 * serialized on the singleton so one run cannot overwrite another's cache and dimension list.
	 */
	private void iniGlobleVar(Long modelID) {
		acctTableAccounts_out = new ConcurrentHashMap<Long, Map<Long, String>>(DataGatherCommon.initSize);
		modelcache = ModelCacheContext.getOrCreate(modelID);
		allDimKey = DimensionServiceHelper.getAllDim(modelID);
	}
	
	/**
	 * Loads the accounts of the scheme's account table at most once per run, then hands the
	 * account id set to the ledger query service. putIfAbsent keeps the map that was stored first.
	 */
	private void setGlGatherParams(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo) {
		Map<Long, String> tableAccounts = acctTableAccounts_out.get(collectSchemeInfo.getGlGather().getAccountTableID());
		if ((tableAccounts == null)) {
			tableAccounts = getAcctTableAccounts(collectSchemeInfo.getGlGather().getAccountTableID());
			acctTableAccounts_out.putIfAbsent(collectSchemeInfo.getGlGather().getAccountTableID(), tableAccounts);
		}
		DataGatherGLDATAQueryService.getInstance().setGlGatherAccountParams(collectSchemeInfo.getGlGather(), tableAccounts.keySet());
	}

	private Map<Long,String> getAcctTableAccounts(Long acctTableID){
		// Only leaf accounts (isleaf = "1") of the table are read, ordered by number.
		DynamicObjectCollection dims = QueryServiceHelper.query("bd_accountview", "id, number,dc", 
				new QFBuilder().add("accounttable", "=", acctTableID).and(new QFilter("isleaf", "=", "1")).toArray(), "number");
		Map<Long, String> allAccounts = new HashMap<Long, String>(DataGatherCommon.initSize);
		// Example: id 7 with number "1001" and dc "1" becomes the entry 7 -> "1001!1". A table
		// with no leaf accounts yields an empty map.
		dims.forEach(e -> allAccounts.put(e.getLong("id"), e.getString("number")+'!'+ e.getString("dc")));
		return allAccounts;
	}

	private boolean checkValid(DataGatherCollectScheme collectSchemeInfo) {
		Set<String > mixOrgs= collectSchemeInfo.getMixOrgs();
		// True only when the collect scheme has at least one mixed org.
		return !(mixOrgs==null || mixOrgs.size()==0);
	}
	
	// 取数、映射、写中间表后保存
	private void doDataGatherRunSingleCollectScheme(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo, DataGatherHandCallParam param) {
		// The steps must stay in this order: account parameters are set before the ledger query,
		// mapping runs before the middle-table save, and totals are loaded and saved only after
		// that save.
		String logHead = getLogExcuteSchemeInfo(excuteSchemeInfo, collectSchemeInfo);

		// A scheme without mixed orgs is skipped with only a log line; nothing is written.
		if(!checkValid(collectSchemeInfo)){
			DataGatherCommon.doLogWithTime(0L,"collectSchemeInfo mixOrg is null or 0:"+logHead, log);
			return;
		}
		DataGatherCommon.doLogWithTime(0L, "begin setGlGatherParams:" + logHead, log);
		setGlGatherParams(excuteSchemeInfo, collectSchemeInfo);
		
		DataGatherCommon.doLogWithTime(0L, "begin getGLDatas:" + logHead, log);
		// Read back from the cache, which setGlGatherParams has just filled for this account
		// table.
		Map<Long, String> tableAccounts = acctTableAccounts_out.get(collectSchemeInfo.getGlGather().getAccountTableID());		
		List<DataGatherMiddleTable> GlDataTableDatas = DataGatherGLDATAQueryService.getInstance().getGLDatasAndAssembly(excuteSchemeInfo, collectSchemeInfo, tableAccounts, param);

		DataGatherCommon.doLogWithTime(0L, "begin getOlapCellsByDatas: " + (GlDataTableDatas == null ? 0 : GlDataTableDatas.size()), log);
		boolean hasValiadData = DataGatherDoMapping.getInstance().getMappingDims(modelcache, collectSchemeInfo, GlDataTableDatas, allDimKey, param);

		DataGatherCommon.doLogWithTime(0L, "begin saveDataToMiddleTable: " + (GlDataTableDatas == null ? 0 : GlDataTableDatas.size()), log);
		// The status flag is "1" when mapping reported valid data, otherwise "2".
		DataGatherGLMiddleTableService.getInstance().saveDataToMiddleTable(excuteSchemeInfo,GlDataTableDatas,hasValiadData?"1":"2");

		DataGatherCommon.doLogWithTime(0L, "begin doSaveData: " + logHead, log);			
		doSaveData(logHead, excuteSchemeInfo, collectSchemeInfo);
	}

	private void doSaveData(String logHead, DataGatherExecuteScheme excuteSchemeInfo,
			DataGatherCollectScheme collectSchemeInfo) {
		DataGatherCommon.doLogWithTime(0L, "begin queryTotals: " + logHead, log);
		List<DataGatherDataSetEntity> entities = queryTotals(excuteSchemeInfo);
		DataGatherCommon.doLogWithTime(0L, "begin cellsTotal: " + (entities == null ? 0 : entities.size()), log);
		String modelNumber = excuteSchemeInfo.getModelNumber();
		// The model number comes from the execution scheme, not from the model id passed to the
		// run.
		saveToOlap(excuteSchemeInfo, collectSchemeInfo, logHead, entities, modelNumber);
	}

	private void saveToOlap(DataGatherExecuteScheme excuteSchemeInfo, DataGatherCollectScheme collectSchemeInfo,
			String logHead, List<DataGatherDataSetEntity> entities, String modelNumber) {
		// The BGM and EB checks are independent ifs, each comparing the caller's appnum
		// case-insensitively.
		if(checkAppNum(excuteSchemeInfo.getHandCallParam(),ApplicationTypeEnum.BGM)) {
			DataGatherCommon.doLogWithTime(0L, "begin saveToOlap BGM: " + logHead, log);
			DataGatherPeriodsBGM.getInstance().saveOlapBgm(modelcache, collectSchemeInfo.getDatasetId(), entities, excuteSchemeInfo.getNumber());
		}
		if(checkAppNum(excuteSchemeInfo.getHandCallParam(),ApplicationTypeEnum.EB)) {
			// cellsTotal returns null for no rows, and save2olap then returns without saving.
			CellSet cellTotals = cellsTotal(modelNumber, entities);
			DataGatherCommon.doLogWithTime(0L, "begin save2olap EB" + (cellTotals == null ? 0 : cellTotals.getCount()), log);
			save2olap(modelNumber, cellTotals);
		}
	}
	
	// 查询汇总数据
	private List<DataGatherDataSetEntity> queryTotals(DataGatherExecuteScheme excuteSchemeInfo) {
		List<DataGatherDataSetEntity> list = new ArrayList<>(16);
		// loadSumData fills the list in place from the "epm" database route.
		DataGatherSum.getInstance().loadSumData(excuteSchemeInfo, list, DBRoute.of("epm"));
		return list;
	}
	
	private CellSet cellsTotal(String modelNumber, List<DataGatherDataSetEntity> entities) {
		// Null or empty input gives null instead of an empty CellSet.
		if (entities == null || entities.size()==0) {
			DataGatherCommon.doLogWithTime(0L, "cellsTotal.dts ==null", log);
			return null;
		}
		DataGatherCommon.doLogWithTime(0L, "cellsTotal entities.count:" + (entities == null ? 0 : entities.size()), log);
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		// Cells are keyed by allDimKey with the single money measure.
		CellSet cells = new CellSet(allDimKey.toArray(new String[0]), new String[] { measure });
		cells.setFromQuery(false);
		LinkedHashMap<String, String> ebDimMapSort = null;
		for(DataGatherDataSetEntity row : entities) {
			String ebDimStr = row.getEbdim();
			// Each row's ebdim string is parsed into an ordered map, then reordered to match
			// allDimKey before the value is set.
			ebDimMapSort = ObjectSerialUtil.parseObject(ebDimStr, LinkedHashMap.class);
			cells.set(DataGatherCommon.getDimValueByDimOrd(allDimKey, ebDimMapSort), measure, row.getValue());
		}
		// Empties the caller's list once the values have been copied into the cells.
		entities.clear();
		DataGatherCommon.doLogWithTime(0L, "cellsTotal cells.count:" + cells.getCount(), log);
		return cells;
	}
	
	
	// 逐个执行方案、采集方案处理
	private void doDataGather(List<DataGatherExecuteScheme> excuteSchemeInfos, DataGatherHandCallParam param) {
		if (excuteSchemeInfos == null || excuteSchemeInfos.size()==0) return;

		for (DataGatherExecuteScheme excuteSchemeInfo : excuteSchemeInfos) {
			// Schemes outside their widened date window are skipped.
			if(!checkExcuteSchemeOk(excuteSchemeInfo)) {
				DataGatherCommon.doLogWithTime(0L,"excuteSchemeInfo is not in valiadData:"
						+ excuteSchemeInfo.getNumber(), log);
				continue;
			}

			List<DataGatherCollectScheme> collectSchemeInfos = excuteSchemeInfo.getCollectSchemeInfos();
			if (collectSchemeInfos == null || collectSchemeInfos.size()==0) {
				continue;
			}
			for (DataGatherCollectScheme collectSchemeInfo : collectSchemeInfos) {
				// BGM：按数据集取维度
				if(checkAppNum(excuteSchemeInfo.getHandCallParam(), ApplicationTypeEnum.BGM)) {
					// On the BGM path the dimension list becomes the dataset's own dimensions.
					// Because it is a field, the value persists for later collect schemes and for
					// getSaveCommandInfo in the same run.
					allDimKey = Arrays.asList(modelcache.getDimensionNums(collectSchemeInfo.getDatasetId()));
				}
				DataGatherCommon.doLogWithTime(0L, "begin doDataGatherRunSingleCollectScheme:" + collectSchemeInfo.getNumber(),
						log);
				doDataGatherRunSingleCollectScheme(excuteSchemeInfo, collectSchemeInfo, param);
			}
		}
	}


	private String getLogExcuteSchemeInfo(DataGatherExecuteScheme excuteScheme, DataGatherCollectScheme collectSchemeInfo) {
		return excuteScheme.getID().toString() + "--" + excuteScheme.getName() + "--" + collectSchemeInfo.getName();
	}

	/**
	 * The window is widened by one day on each side and both bounds are strict. For start day S
	 * and end day E, the check passes only when now is after S minus one day and before E plus one
	 * day, at the same time of day.
	 */
	private boolean checkExcuteSchemeOk(DataGatherExecuteScheme excuteSchemeInfo) {
		Date now = TimeServiceHelper.now();
		Date endTime = getDate(excuteSchemeInfo.getEndDate(),1);
		Date sttTime = getDate(excuteSchemeInfo.getStartDate(),-1);
		
		return (endTime.after(now) && sttTime.before(now)) ;
	}

	private Date getDate(Date dt, int diff) {
		// Shifts by whole calendar days using the default calendar and time zone; a negative diff
		// moves backwards.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);
		calendar.add(Calendar.DATE, diff);
		return calendar.getTime();
	}

	private SaveCommandInfo getSaveCommandInfo() {
		SaveCommandInfo olapInfo = new SaveCommandInfo();
		ShrekIdCodeUtils.setTraceInfo(olapInfo, ShrekIdCodeUtils.getDefaultIdCodes(null));
		olapInfo.setMeasures(new String[] { FacTabFieldDefEnum.FIELD_MONEY.getField() });
		// Taken from the current allDimKey, so it matches the dimension order used when cellsTotal
		// built the cells.
		olapInfo.setDimensions(allDimKey.toArray(new String[0]));
		return olapInfo;
	}

	private void save2olap(String modelNumber, CellSet cells) {
		// Null or empty cells skip the save with only a log line.
		if (cells == null || cells.getCount() == 0) {
			DataGatherCommon.doLogWithTime(0L, "save2olap cells.count=0", log);
			return;
		}
		DataGatherCommon.doLogWithTime(0L, "save2olap cells.count:" + cells.getCount(), log);

		SaveCommandInfo olapInfo = getSaveCommandInfo();
		try {
			DataGatherCommon.doLogWithTime(0L, "begin saveOlapData", log);
			OlapServiceHelper.saveData(olapInfo, cells, modelNumber, true, false);
		} catch (Exception e) {
			// The OLAP save context is cleared before the error is wrapped.
			OlapContext.clearSaveDataContext(); // 手动清理保存上下文
			DataGatherCommon.doLogWithTime(0L, "save2olap err: ", log);
			throw new KDBizException(ResManager.loadResFormat("olap保存失败！%1", "DataGatherRunService_2", "epm-eb-business", e.getMessage()));
		}
	}

	/**
	 * False when either argument is null; otherwise the enum's appnum is compared with the
	 * caller's appnum, ignoring case.
	 */
	public static boolean checkAppNum(DataGatherHandCallParam param, ApplicationTypeEnum appType) {
		return param != null && appType != null && appType.getAppnum().equalsIgnoreCase(param.getAppNum());
	}
}
