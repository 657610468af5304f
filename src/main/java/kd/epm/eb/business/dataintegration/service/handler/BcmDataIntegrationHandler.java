/*
 * Reads cell data from the source model stored in bcm_model through the OlapDataQueryMsService and
 * passes it to the inherited data-in pipeline for mapping. init builds one shared query parameter:
 * the member filters without Scenario, a fixed scenario member, the shown dimensions, and a list
 * of year/period pairs taken out of the filters. readData is called repeatedly, and each call
 * fixes one year/period pair into the query and stores the returned rows and column indexes in the
 * custom context. getFieldValue, selToKdCell and validateRow then read those rows, taking year,
 * period and scenario from the context instead of the row. Read-permission sets, loaded only when
 * a permission check passes, let validateRow reject rows holding members the user may not read.
 */
package kd.epm.eb.business.dataintegration.service.handler;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BcmDataIntegration;
import kd.epm.eb.business.dataintegration.entity.BcmDataQParam;
import kd.epm.eb.business.dataintegration.entity.BcmPYParam;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationDimMap;
import kd.epm.eb.business.dataintegration.entity.DataIntegrationQuery;
import kd.epm.eb.business.dataintegration.entity.context.BcmIntegrationCusContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationCusContext;
import kd.epm.eb.business.dataintegration.service.DataIntegrationDataService;
import kd.epm.eb.business.dataintegration.service.DataIntegrationInService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.commons.lang3.StringUtils;

public class BcmDataIntegrationHandler extends DataInIntegrationHandler {

	/**
	 * Year/period pairs to query, consumed one per readData call in list order.
	 */
	private List<BcmPYParam> toReadPeriods;
	/**
	 * Shared by every readData call, which overwrites its Year and Period fixed entries, so it
	 * always carries the latest pair.
	 */
	private BcmDataQParam qParam;
	/**
	 * Fixed source value of the first dim map row whose source is Scenario; stays null when no row
	 * has that source.
	 */
	private String fixScenarioNumber;
	private String modelNumber;
	/**
	 * Set when any remaining filter dimension resolves to no members; readData then reports
	 * completion at once without querying.
	 */
	private boolean emptyFilter = false;
	/**
	 * Per dimension, the member numbers the user may read; stays null when the permission check
	 * fails, and validateRow then checks nothing.
	 */
	private Map<String, Set<String>> bcmMemberPerm;
	/**
	 * Comma-joined "dim-member" pairs for fixed source members the user cannot read; once set,
	 * every row checked by validateRow returns an error.
	 */
	private String noPermDimMemberStr;

	@Override
	public IntegrationCusContext init(IntegrationContext globalContext) {
		IntegrationCusContext cusContext = super.init(globalContext);
		BcmDataIntegration bcmDataIntegration = getBcmDataIntegration();
		initScenarioNumber(bcmDataIntegration);
		// modelNumber is sent with both the data query and the member permission query, so it must
		// be set before loadBcmMemberPerm runs.
		this.modelNumber = (String) CommonServiceHelper.getValueFromDB("bcm_model", "number", "id", new Object[] { bcmDataIntegration.getSrcModelId() });
		this.qParam = new BcmDataQParam();
		// The data service is told to skip its own permission filtering; read rights are instead
		// checked row by row in validateRow when bcmMemberPerm is loaded.
		this.qParam.setIgnorePermission(true);

		Map<String, List<BcmDataQParam.MemberRange>> bcmFilterParamMap = DataIntegrationInService.getInstance().getBcmFilterParamMap(getMemberFilters(), bcmDataIntegration, getMemberMap());
		
		// Scenario is not filtered by range; it is pinned through fixDim below using
		// fixScenarioNumber.
		bcmFilterParamMap.remove(SysDimensionEnum.Scenario.getNumber());
		List<BcmDataQParam.MemberRange> allFilterMembers = new ArrayList(16);
		bcmFilterParamMap.forEach((dimNum, members) -> {
			if (members.isEmpty() ) {
				//没有成员则空过滤
				BcmDataIntegrationHandler.this.log.info("dim filter empty :" + dimNum);
				emptyFilter = true;
			} else {
				allFilterMembers.addAll(members);
			}
		});
		this.qParam.setFilters(allFilterMembers);

		// Removes the Year and Period ranges from allFilterMembers, the same list just given to
		// qParam, so the filters sent hold neither and both are fixed per call instead.
		initReadPeriods(allFilterMembers);
		// Kept mutable because readData adds Year and Period to this map on each call.
		Map<String, String> fixDim = new HashMap(3);
		fixDim.put(SysDimensionEnum.Scenario.getNumber(), this.fixScenarioNumber);
		this.qParam.setFixDim(fixDim);

		List<String> showDims = selShowDimNumbers(bcmDataIntegration);
		this.qParam.setShowDims(showDims);

		loadBcmMemberPerm();

		return new BcmIntegrationCusContext(cusContext);
	}

	@Override
	public Map<String, Long> getSchemeDimviewMap(AbstractDataIntegration dataIntegration, List<DataIntegrationQuery> filters) {

		// Starts from the common view map; target dimensions with their own member view in the bcm
		// dim map entries override it, keyed by target dimension number.
		HashMap<String, Long> resultMap = getCommonView(dataIntegration, filters);
		DynamicObject object = dataIntegration.getObject();
		DynamicObjectCollection dimmapentity = object.getDynamicObjectCollection("bcmdimmapentity");
		if (CollectionUtils.isNotEmpty(dimmapentity)) {
			for (DynamicObject dynamicObject : dimmapentity) {
				DynamicObject viewObj = dynamicObject.getDynamicObject("bcmpointtarmemview");
				if (viewObj != null) {
					String dimmembnum = dynamicObject.getString("bcmdimtarnumber");
					resultMap.put(dimmembnum, viewObj.getLong("id"));
				}
			}
		}
		return resultMap;
	}




	public boolean readData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
		if (this.emptyFilter) {
			return true;
		} else {
			BcmIntegrationCusContext bcmCusContext = getBcmCusContext(cusContext);
			BcmDataQParam qParam = getqParam();
			List<BcmPYParam> readPeriods = getToReadPeriods();
			
			// The index lives in the custom context, so progress survives between calls.
			int currentPeriodIndex = bcmCusContext.getCurrentPeriodIndex();
			if (currentPeriodIndex < readPeriods.size()) {

				BcmPYParam pyParam = readPeriods.get(currentPeriodIndex);
				qParam.getFixDim().put(SysDimensionEnum.Year.getNumber(), pyParam.getYearNumber());
				qParam.getFixDim().put(SysDimensionEnum.Period.getNumber(), pyParam.getPeriodNumber());

				// query bcm data
				Map<String, Object> result = (Map) DispatchServiceHelper.invokeBizService("fi", "bcm", "OlapDataQueryMsService", "queryData", new Object[]{this.modelNumber, SerializationUtils.toJsonString(qParam)});
				boolean success = (boolean) result.get("success");
				Map<String, Object> data = (Map) result.get("data");
				if (success && data != null) {
					List<Object[]> rowsData = (List) data.get("datas");
					// The iteration order of this returned set defines each dimension's column
					// position in a row.
					Set<String> dimNumbers = (Set) data.get("dimension");
					Map<String, Integer> dimIndexMap = new HashMap(dimNumbers.size());
					int index = 0;

					for (String dimNum : dimNumbers) {
						dimIndexMap.put(dimNum, index++);
					}

					bcmCusContext.setSourceRowData(rowsData);
					bcmCusContext.setDimIndex(dimIndexMap);
					// The index advances only after a successful read; a failed query throws with
					// the whole result as JSON.
					currentPeriodIndex++;
					bcmCusContext.setCurrentPY(pyParam);
				} else {
					
					throw new KDBizException(SerializationUtils.toJsonString(result));
				}
			}

			// With an empty pair list the index already equals the size, so this returns true and
			// no query is made. Example: two years and three periods give six pairs, six calls,
			// and only the sixth returns true.
			bcmCusContext.setCurrentPeriodIndex(currentPeriodIndex);
			// finished once every year/period combination has been read
			return currentPeriodIndex >= readPeriods.size();
		}
	}

	/**
	 * Shown dimensions are the non-empty source dimensions of the first dim map, in map order.
	 */
	private List<String> selShowDimNumbers(BcmDataIntegration bcmDataIntegration) {
		List<String> showDimNumbers = new LinkedList();
		bcmDataIntegration.getFirstDimMap().forEach(map -> {
			if (StringUtils.isNotEmpty(map.getDimsource())) {
				showDimNumbers.add(map.getDimsource());
			}

		});
		return showDimNumbers;
	}

	/**
	 * Builds the year-by-period cross product with years outer: years Y1,Y2 and periods P1,P2 give
	 * Y1P1, Y1P2, Y2P1, Y2P2. If either list is empty no pairs are made, and readData then
	 * finishes without reading. Duplicates are kept.
	 */
	private void initReadPeriods(List<BcmDataQParam.MemberRange> bcmFilterParamMap) {
		List<String> pNumbers = new ArrayList(15);
		List<String> yNumbers = new ArrayList(15);
		Iterator<BcmDataQParam.MemberRange> iterator = bcmFilterParamMap.iterator();

		while (iterator.hasNext()) {
			BcmDataQParam.MemberRange memberRange = iterator.next();
			if (memberRange.getDim().equals(SysDimensionEnum.Period.getNumber())) {
				pNumbers.addAll(memberRange.getVal());
				iterator.remove();
			} else if (memberRange.getDim().equals(SysDimensionEnum.Year.getNumber())) {
				yNumbers.addAll(memberRange.getVal());
				iterator.remove();
			}
		}

		this.toReadPeriods = new ArrayList(16);
		if (pNumbers.size() > 0 && yNumbers.size() > 0) {
			Iterator yearIterator = yNumbers.iterator();

		

			while (yearIterator.hasNext()) {
				String yNum = (String) yearIterator.next();
				Iterator periodIterator = pNumbers.iterator();

				while (periodIterator.hasNext()) {
					String pNum = (String) periodIterator.next();
					this.toReadPeriods.add(new BcmPYParam(pNum, yNum));
				}
			}
		}

	}

	private void initScenarioNumber(BcmDataIntegration bcmDataIntegration) {
		Iterator dimMapIterator = bcmDataIntegration.getFirstDimMap().iterator();

	
		// The first matching row wins; later Scenario rows are ignored.
		while (dimMapIterator.hasNext()) {
			DataIntegrationDimMap dimMap = (DataIntegrationDimMap) dimMapIterator.next();
			if (SysDimensionEnum.Scenario.getNumber().equals(dimMap.getDimsource())) {
				this.fixScenarioNumber = dimMap.getSourceFixVal();
				break;
			}
		}

	}

	public void convertData(IntegrationContext globalContext, IntegrationCusContext cusContext) {
		
		cusContext.setTargetRowData(this.coverToEbData(globalContext, cusContext));
		

	}

	protected void selToKdCell(List<IKDCell> kdCells, String[] dimMemberNums, Object row, int metricIndex, Dimension metricDim, IntegrationCusContext cusContext) {
		List<Object> rowData = (List) row;
		// The cell value is the last element of the row; dimension member columns come before it.
		Object val = rowData.get(rowData.size() - 1);
		DataIntegrationDataService.getInstance().metricSingleMapper(kdCells, val, dimMemberNums, metricIndex, metricDim);
	}

	/**
	 * Returns null for a null row, a dimension missing from the query's index map, or a null
	 * value, so callers must handle null.
	 */
	protected Pair<String, String> getFieldValue(Object row, IntegrationCusContext param, String fieldStr) {
		if (row != null) {
			BcmIntegrationCusContext bcmCusContext = getBcmCusContext(param);
			String val = null;
			// Year, period and scenario are not read from the row but from the pair being read and
			// the fixed scenario.
			if (SysDimensionEnum.Period.getNumber().equals(fieldStr)) {
				val = bcmCusContext.getCurrentPY().getPeriodNumber();
			} else if (SysDimensionEnum.Year.getNumber().equals(fieldStr)) {
				val = bcmCusContext.getCurrentPY().getYearNumber();
			} else if (SysDimensionEnum.Scenario.getNumber().equals(fieldStr)) {
				val = this.fixScenarioNumber;
			} else {
				List<Object> rowData = (List) row;
				Integer dimIndex = bcmCusContext.getDimIndex().get(fieldStr);
				if (dimIndex != null) {
					val = (String) rowData.get(dimIndex);
				}
			}

			if (val != null) {
				return new Pair(fieldStr, val);
			}
		}

		return null;
	}

	public BcmDataIntegration getBcmDataIntegration() {
		return (BcmDataIntegration) this.getDataIntegration();
	}

	private BcmIntegrationCusContext getBcmCusContext(IntegrationCusContext context) {
		return (BcmIntegrationCusContext) context;
	}

	public BcmDataQParam getqParam() {
		return this.qParam;
	}

	public List<BcmPYParam> getToReadPeriods() {
		// Gives an empty list if init has not built one, so readData sees size zero and finishes.
		if (this.toReadPeriods == null) {
			this.toReadPeriods = new ArrayList(1);
		}

		return this.toReadPeriods;
	}

	protected String getNumberByDefaultMap(Object rowData, IntegrationCusContext param, String sourceVal, String sourceField) {
		String result = null;
		// Only Year gets a default, the current pair's EB period string; every other field returns
		// null.
		if (SysDimensionEnum.Year.getNumber().equals(sourceField)) {
			result = getBcmCusContext(param).getCurrentPY().getEbPeriodStr();
		}

		return result;
	}

	public void selDataToLog(String logKey, Map<String, Object> logData) {
		super.selDataToLog(logKey, logData);
		logData.put("toReadPeriods", this.toReadPeriods);
		logData.put("qParam", this.qParam);
		logData.put("fixScenarioNumber", this.fixScenarioNumber);
		logData.put("modelNumber", this.modelNumber);
	}

	private void loadBcmMemberPerm() {
		// Permissions are loaded only when this check passes; otherwise bcmMemberPerm stays null.
		if (CommonUtils.checkBcmJCDataPerm(this.getModelId(), false)) {
			this.bcmMemberPerm = new HashMap(16);
			Set<String> noPermDimMemberSet = new HashSet(16);
			this.getBcmDataIntegration().getFirstDimMap().forEach(dimMap -> {
				String bcmDim = dimMap.getDimsource();
				if (StringUtils.isNotEmpty(bcmDim)) {
					Set<String> permMemberNumbers1 = this.loadBcmMemberPerm(bcmDim);
					// A null set means no restriction could be found for that dimension, so it is
					// left out and not checked.
					if (permMemberNumbers1 != null) {
						String fixBcmMember = dimMap.getSourceFixVal();
						// When the fixed source member is not readable, the pair is recorded and
						// the dimension's set is not stored, so its rows are not checked member by
						// member.
						if (StringUtils.isNotEmpty(fixBcmMember) && !permMemberNumbers1.contains(fixBcmMember)) {
							noPermDimMemberSet.add(bcmDim + "-" + fixBcmMember);
						} else {
							this.bcmMemberPerm.put(bcmDim, permMemberNumbers1);
						}
					}
				}

			});
			// Period is always loaded and, if also a mapped source dimension, replaces that
			// dimension's entry.
			Set<String> permMemberNumbers = this.loadBcmMemberPerm(SysDimensionEnum.Period.getNumber());
			if (permMemberNumbers != null) {
				this.bcmMemberPerm.put(SysDimensionEnum.Period.getNumber(), permMemberNumbers);
			}

			if (noPermDimMemberSet.size() > 0) {
				this.noPermDimMemberStr = String.join(",", noPermDimMemberSet);
			}
		}

	}

	/**
	 * Returns null when the dimension has no member table in bcm_dimension for the source model or
	 * the service returns null; otherwise the numbers of members the user may read.
	 */
	private Set<String> loadBcmMemberPerm(String dimNumber) {
		Map<String, Object> params = Maps.newHashMap();
		Set<String> result = null;
		String memberTable = (String) CommonServiceHelper.getValueFromDB("bcm_dimension", "membertable", "number,model", new Object[]{dimNumber, ((BcmDataIntegration) this.getDataIntegration()).getSrcModelId()});
		if (memberTable != null) {
			params.put("modelNum", this.modelNumber);
			params.put("dimNum", dimNumber);
			params.put("permType", "R");
			params.put("userId", UserUtils.getUserId());
			Long viewId = (Long) ((BcmDataIntegration) this.getDataIntegration()).getSrcOrgViewId();
			String viewNumber = null;
			if (viewId != null) {
				// schemeNum stays null when the integration has no source org view.
				viewNumber = (String) CommonServiceHelper.getValueFromDB("bcm_cslscheme", "number", "id", new Object[]{((BcmDataIntegration) this.getDataIntegration()).getSrcOrgViewId()});
			}
			params.put("schemeNum", viewNumber);

			Set<Long> permMemberIds = (Set) DispatchServiceHelper.invokeBizService("fi", "bcm", "MemberQueryMsService", "queryMembers", new Object[]{SerializationUtils.toJsonString(params)});
			if (permMemberIds != null) {
				Set<String> memberNumberSet = new HashSet(permMemberIds.size());
				// Ids are turned into member numbers with batched IN queries of 1000 parameters
				// against the bcm database.
				String sql = "select fnumber from " + memberTable + " where fid in (" + SqlBatchUtils.getBatchParamsSql(1000) + ")";
				List<Object> idParams = new ArrayList(permMemberIds);

				SqlBatchUtils.batchQuery(sql, BgBaseConstant.bcm, idParams, 0, (rowMeta, row) -> {
					memberNumberSet.add(row.getString("fnumber"));
				});
				result = memberNumberSet;
			}
		}

		return result;
	}

	/**
	 * Example: noPermDimMemberStr "Entity-E1" and a row whose Account A9 is not readable give
	 * "Entity-E1,Account-A9" inside the message. Returns null when permissions are not loaded or
	 * nothing fails.
	 */
	protected String validateRow(Object rowData, IntegrationCusContext cusContext) {
		String errorStr = null;
		if (this.bcmMemberPerm != null) {
			StringBuilder sb = new StringBuilder();
			if (this.noPermDimMemberStr != null) {
				sb.append(this.noPermDimMemberStr).append(',');
			}

			this.bcmMemberPerm.forEach((dimNum, permMemberNum) -> {
				Pair<String, String> fieldValue = this.getFieldValue(rowData, cusContext, dimNum);
				if (fieldValue != null && !permMemberNum.contains(fieldValue.p2)) {
					sb.append(dimNum).append('-').append(fieldValue.p2).append(',');
				}

			});
			if (sb.length() > 0) {
				// Drops the trailing comma each appended entry leaves.
				sb.setLength(sb.length() - 1);
				errorStr = ResManager.loadResFormat("没有合并维度成员的权限[%1]", "BcmDataIntegrationHandler_1", "epm-eb-business", new Object[]{sb.toString()});
			}
		}

		return errorStr;
	}
}
