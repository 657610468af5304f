package kd.epm.eb.business.applybill.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.centralapproval.ApproveBill;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.metadata.KDCellMeta;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.collections4.CollectionUtils;

public class BgApplyBillUtils{

	private static final Log log = LogFactory.getLog(BgApplyBillUtils.class);

    /**
     * Returns true when the checker grants all permissions, or when at least one member
     * combination passes the read check. An empty list gives false.
     */
    private Boolean filterPermRead(List<Map<String, Long>> list, long datasetId, IModelCacheHelper modelCache){
        Long modelId = modelCache.getModelobj().getId();
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        if(readPermChecker.hasAllPerm()){
            return true;
        }
        List<Boolean> isHavePerm = new ArrayList<>(list.size());
        for (Map<String, Long> dimMap : list) {
            Map<String, MemberItem> memberGroup = new HashMap<>(16);
            for(Map.Entry<String, Long> dimEntry : dimMap.entrySet()) {
                MemberItem mi = new MemberItem(true, dimEntry.getValue());
                memberGroup.put(dimEntry.getKey(), mi);
            }
            boolean check = readPermChecker.check(memberGroup);
            isHavePerm.add(check);
            log.info("BgApplyBillUtils.filterPermRead--读权限过滤：" + SerializationUtils.toJsonString(dimMap) + "----result:" + check);
        }
        // One readable combination is enough for the whole list to count as readable.
        return isHavePerm.contains(true);
    }
    
	/**
	 * 批量获取所选维度成员Id（行维度、列维度与隐藏维度成员组合）
	 */
	protected HashMap<Integer, List<Map<String, Long>>> getSelectedMemberNew(Map.Entry<String, EntryTemplateConfig> entry,
			IModelCacheHelper modelCacheHelper,
			List<Object[]> entityData) {

		EntryTemplateConfig entryConfig = entry.getValue();
		List<BaseColumn> measureCols = new ArrayList<>(16);
		List<BaseColumn> dimensionCols = new ArrayList<>(16);
		List<BaseColumn> entryColumns = entryConfig.getEntryColumns();
		List<BaseColumn> columns = entryColumns.stream().filter(ee -> !ee.getKey().endsWith("_text")).collect(Collectors.toList());
		for (BaseColumn entryColumn : columns) {
			if(entryColumn.getType() == ColumnEnum.Dimension
					|| entryColumn.getType() == ColumnEnum.RelationDimension
					|| entryColumn.getType() == ColumnEnum.RowDimension) {
				dimensionCols.add(entryColumn);
				continue;
			}
			if(entryColumn.getType() == ColumnEnum.Measure || entryColumn.getType() == ColumnEnum.DimensionData) {
				measureCols.add(entryColumn);
			}
		}

		Map<String, Integer> columnIndexes = entryConfig.getColumnIndex();
		
		//获取列维度成员
		Map<String, Map<String, Long>> allColDimMembers = getInstance().getAllColDimMemberIds(measureCols, modelCacheHelper);

        
		// If two dimension columns resolve to the same dimension number, the later column's index
		// replaces the earlier one.
		Map<String, Integer> rowDimColumnIndex = new HashMap<>(16);
		dimensionCols.forEach(e -> {
			Integer integer = rowDimColumnIndex.put(getInstance().getDimOrRelateDimNumber(e, modelCacheHelper), columnIndexes.get(e.getKey()));
		});
		

		// Keys are positions in entityData, and only detail rows get an entry, so the result has
		// no key for summary rows.
		Map<Integer, Map<String, Long>> allRowDimMembers = new HashMap<>(16);
		for (int i = 0; i < entityData.size(); i++) {
			Object[] data = entityData.get(i);
			// Index 3 of each row holds the row data type; the detail check depends on that
			// position.
			String dataType = (String)data[3];
			if (EntityRowDataType.isDetailData(dataType)) {
				Map<String, Long> rowMemMap = new HashMap<>(16);
				rowDimColumnIndex.forEach((key, value) -> {
					Long memberId = (Long)data[value];
					rowMemMap.put(key, memberId);
				});
				allRowDimMembers.put(i, rowMemMap);
			}
		}		

		//隐藏维度成员
		Map<String, Long> hideDimMembers = entryConfig.getHiddenDimMemMap();



		HashMap<Integer, List<Map<String, Long>>> dimMap = new HashMap<>(16);
		for (Map.Entry<Integer,  Map<String, Long>> mapEntry : allRowDimMembers.entrySet()) {
			Integer key =  mapEntry.getKey();
			Map<String, Long> rowDimMembers =  mapEntry.getValue();
			List<Map<String, Long>> dimGroups = new ArrayList<>(16);
			// Each detail row gets one member combination per measure column, so a row with three
			// measure columns yields a list of three maps.
			for (Map.Entry<String, Map<String, Long>> stringMapEntry : allColDimMembers.entrySet()) {
				Map<String, Long> colDimMembers = stringMapEntry.getValue();
				// Column members whose id is 0 are dropped when the row already supplies that
				// dimension, so the row's real member is kept. The removal changes the shared
				// column map in place, so the effect carries over to every later row.
				colDimMembers.entrySet().removeIf(e-> rowDimMembers.containsKey(e.getKey()) && e.getValue().longValue() == 0L);
				Map<String, Long> mergedDimMembers = new HashMap<>(rowDimMembers);
				mergedDimMembers.putAll(colDimMembers);
				// Hidden dimensions are applied last and override both row and column members for
				// the same dimension number.
				mergedDimMembers.putAll(hideDimMembers);
				dimGroups.add(mergedDimMembers);
			}
			dimMap.put(key, dimGroups);
		}
		return dimMap;
	}

	public void mergeSameDimGroupRecord(List<Object[]> allRowData, EntryTemplateConfig templateConfig) {
		if(allRowData.size() > 0) {
			StringBuilder sb = new StringBuilder();
			ApplyBillAggHelper billAggHelper = ApplyBillAggHelper.getInstance();
			Map<String, Integer> recordMap = new HashMap<>(16);
			int index = 0;
			// Duplicates are removed through the iterator while iterating. The index counts only
			// kept rows, so a stored index stays valid against the shrinking list.
			Iterator<Object[]> iterator = allRowData.iterator();
			while (iterator.hasNext()) {
				Object[] rowData = iterator.next();
				String dimMembStr = seletRowDimMembIds(rowData, templateConfig.getDimKeysList(), templateConfig.getColumnIndex());
				Integer rowIndex = recordMap.get(dimMembStr);
				if(rowIndex != null) {
					Object[] existedRowData = allRowData.get(rowIndex);
					String dataType = billAggHelper.getRowDataType(rowData);
					Timestamp modifTime1 = billAggHelper.getModifTime(existedRowData);
					Timestamp midifTime2 = billAggHelper.getModifTime(rowData);

					// Each merged pair is logged as "keptId-removedId," using column 0 of each
					// row.
					sb.append(existedRowData[0]).append('-').append(rowData[0]).append(',');

					// For detail rows the newer row simply replaces the older one. Other rows add
					// their numeric values together, and the merged result sits in whichever row
					// is newer.
					if (EntityRowDataType.isDetailData(dataType)) {
						// On equal modification times the row already kept wins.
						if (midifTime2.after(modifTime1)) {
							allRowData.set(rowIndex, rowData);
						}
					} else {
						if (midifTime2.after(modifTime1)) {
							mergeRowVal(existedRowData, rowData);
							allRowData.set(rowIndex, rowData);
						} else {
							mergeRowVal(rowData, existedRowData);
						}
					}
					iterator.remove();
				}else {
					recordMap.put(dimMembStr, index);
					index++;
				}
			}

			if(sb.length() > 0) {
				CommonServiceHelper.handleLog(log, "mergeSameDimGroupRecord:"+templateConfig.getNumber(), sb.toString());
			}
		}
	}

	/**
	 * Values are added into targetRow only where sourceRow holds an Integer or BigDecimal, matched
	 * by position; other values in targetRow are left as they are.
	 */
	public void mergeRowVal(Object[] sourceRow, Object[] targetRow) {
		int length = sourceRow.length;
		for (int i = 0; i < length; i++) {
			Object val1 = sourceRow[i];
			Object val2 = targetRow[i];
			if(val1 != null) {
				if(val1 instanceof Integer) {
					targetRow[i] = (int)val1 + (int)val2;
				}else if(val1 instanceof BigDecimal) {
					targetRow[i] = ((BigDecimal)val1).add((BigDecimal)val2);
				}
			}
		}
	}

    /**
     * 获取行维度成员id拼接，逗号分隔
     * @param rowVals
     * @param dimColumnKeys
     * @param columnIndex
     * @return
     */
	public String seletRowDimMembIds(Object[] rowVals, List<String> dimColumnKeys, Map<String, Integer> columnIndex) {
		StringBuilder sb = new StringBuilder();
		for (String key : dimColumnKeys) {
			Object membId = rowVals[columnIndex.get(key)];
			sb.append(membId).append(',');
		}
		// Drops the trailing comma. With an empty key list the builder is empty, and this call
		// throws.
		sb.deleteCharAt(sb.length() - 1);
		return sb.toString();
	}

	public Set<Long> getMembsAncestor(Set<Long> membIds, String dimNumber, IModelCacheHelper modelCacheHelper, Long viewId) {
		Set<Long> ancestorIds = new HashSet<>(16);
		if(!membIds.isEmpty()) {
			Dimension dimension = modelCacheHelper.getDimension(dimNumber);
			List<Member> members = dimension.getMember(viewId, membIds);
			for (Member member : members) {
				List<Member> parents = ModelCacheServiceHelper.getParents(viewId, member, true);
				parents.forEach(p -> ancestorIds.add(p.getId()));
			}
		}
		return ancestorIds;
	}

	public void setOneAdjustedColumnColor(IFormView formView, String entityKey, int rowIndex, String columnKey){
		EntryGrid entryGrid = formView.getControl(entityKey);
		List<CellStyle> cellStyleList = new ArrayList<>(16);
		CellStyle cellStyle = createCellStype(columnKey, rowIndex);
		cellStyleList.add(cellStyle);
		entryGrid.setCellStyle(cellStyleList);
	}

	public CellStyle createCellStype(String columnKey, int rowIndex) {
		CellStyle cellStyle = new CellStyle();
		cellStyle.setRow(rowIndex);
		cellStyle.setForeColor("blue");
		cellStyle.setFieldKey(columnKey);
		return cellStyle;
	}

	/**
	 * Returns 10 raised to the mapped power; for example, code "2" gives 10^3 = 1000. Unknown
	 * codes give 1.
	 */
	public BigDecimal getUnitData(String unitStr) {
		int unit = getUnit(unitStr);
		BigDecimal unitData = BigDecimal.TEN.pow(unit);
		return unitData;
	}

	/**
	 * 单位编码转换为10的幂次
	 */
	private int getUnit(String val) {
		int unit = 0;
		// Codes outside "1" to "7" fall through with power 0. A null code throws, because a switch
		// on a null string throws.
		switch (val) {
			case "1":
				unit = 0;
				break;
			case "2":
				unit = 3;
				break;
			case "3":
				unit = 4;
				break;
			case "4":
				unit = 5;
				break;
			case "5":
				unit = 6;
				break;
			case "6":
				unit = 7;
				break;
			case "7":
				unit = 8;
				break;
			default:
				break;
		}
		return unit;
	}

	public DynamicObject getBgAppSchemeObj(ApproveBill appBill) {
		Long bgAppSchemeId = appBill.getReportScheme();
		DynamicObject bgAppScheme = null;
		// A scheme id of 0 means there is no scheme, and the method returns null.
		if (bgAppSchemeId.longValue() != 0L) {
			bgAppScheme = BusinessDataServiceHelper.loadSingle(bgAppSchemeId, "eb_rptscheme");
		}
		return bgAppScheme;
	}

	public TreeNode buildOrgTreeByFilters(Long modelId, QFilter qFilter, String idPre) {
		TreeNode rootNode = new TreeNode();
		if (qFilter == null) {
			return rootNode;
		}
		// Level-1 nodes of the model are always added through OR, so the tree has a root even when
		// the filter matches nothing else.
		qFilter.or(new QFilter("level", "=", Integer.valueOf(1)).and("model", "=", modelId));
		Map<String, TreeNode> longNumberMap = new HashMap<>(16);
		// Sorting by level means parents arrive before their children, which the ancestor lookup
		// below depends on.
		try (DataSet epmOrgDataSet = QueryServiceHelper.queryDataSet("buildOrgTreeByFilters", "epm_entitymembertree",
				"id,name,number,longnumber,parent", qFilter.toArray(), "level,dseq,number")) {
			while (epmOrgDataSet.hasNext()) {
				Row next = epmOrgDataSet.next();
				Long orgId = next.getLong("id");
				String longNumber = next.getString("longnumber");
				TreeNode node = new TreeNode();
				String nodeId = idPre == null ? String.valueOf(orgId) : idPre + "_" + orgId;
				node.setId(nodeId);
				node.setLongNumber(next.getString("number"));
				node.setText(next.getString("name"));
				longNumberMap.put(longNumber, node);
				String parentLongNumber = "";
				if (longNumber.lastIndexOf("!") != -1) {
					parentLongNumber = longNumber.substring(0, longNumber.lastIndexOf("!"));
				}
				// 向上查找已加载的最近祖先节点
				while (!longNumberMap.containsKey(parentLongNumber) && StringUtils.isNotEmpty(parentLongNumber)) {
					int i = parentLongNumber.lastIndexOf("!");
					if (i == -1) {
						break;
					}
					parentLongNumber = parentLongNumber.substring(0, i);
				}
				// A node with no ancestor becomes the root only when its long number is "Entity".
				// Otherwise the root is null, or the rootNode created above is returned if no such
				// node appears.
				if (StringUtils.isEmpty(parentLongNumber)) {
					rootNode = longNumberMap.get("Entity");
				} else if (longNumberMap.containsKey(parentLongNumber)) {
					TreeNode parentNode = longNumberMap.get(parentLongNumber);
					node.setParentid(parentNode.getId());
					parentNode.addChild(node);
				}
			}
		}
		return rootNode;
	}

	public Map<Long, String> getSchemeIdNameMap(Map<String, List<Long>> yvdSchemeOrgMap) {
		Map<Long, String> schemeIdNameMap = new HashMap<>(16);
		List<Long> schemeIds = new ArrayList<>(10);
		for (List<Long> value : yvdSchemeOrgMap.values()) {
			schemeIds.addAll(value);
		}
		if (schemeIds.size() == 0) {
			return schemeIdNameMap;
		}
		// The ids are joined straight into the IN clause. A very large id list makes one long
		// statement.
		try (DataSet ds = DB.queryDataSet("getSchemeIdNameMap", DBRoute.of("epm"),
				"select fid,fname from t_eb_rptscheme_l where fid in ("
				+ kd.epm.eb.common.utils.StringUtils.join(schemeIds.toArray(), ",") + ")")) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				schemeIdNameMap.put(row.getLong("fid"), row.getString("fname"));
			}
		}
		return schemeIdNameMap;
	}

	public Map<Long, String> getDeepSortOrgIdNameMap(Long modelId) {
		Map<Long, String> deepSortOrgIdNameMap = new LinkedHashMap<>(16);
		Map<Long, List<Long>> childNodeIdsMap = new LinkedHashMap<>(16);
		Map<Long, String> orgIdNameMap = new HashMap<>(16);
		QFilter qFilter = new QFilter("model", "=", modelId);
		try (DataSet epmOrgDataSet = QueryServiceHelper.queryDataSet("getDeepSortOrgIdNameMap", "epm_entitymembertree",
				"id,name,parent", new QFilter[]{qFilter}, "level,dseq,number")) {
			while (epmOrgDataSet.hasNext()) {
				Row next = epmOrgDataSet.next();
				// The map is insertion-ordered and rows are sorted by level, so the first key is
				// the parent of the first top-level row; traversal starts from that parent.
				List<Long> childIds = childNodeIdsMap.computeIfAbsent(next.getLong("parent"), k -> new ArrayList<>(0));
				childIds.add(next.getLong("id"));
				orgIdNameMap.put(next.getLong("id"), next.getString("name"));
			}
		}
		if (childNodeIdsMap.size() > 0) {
			List<Long> deepSortOrgIdList = new ArrayList<>(10);
			getDeepSortOrgIdList(childNodeIdsMap, childNodeIdsMap.keySet().iterator().next(), deepSortOrgIdList);
			for (Long orgId : deepSortOrgIdList) {
				// The starting parent id has no row of its own, so it is skipped here.
				if (!orgIdNameMap.containsKey(orgId)) {
					continue;
				}
				deepSortOrgIdNameMap.put(orgId, orgIdNameMap.get(orgId));
			}
		}
		return deepSortOrgIdNameMap;
	}

	/**
	 * 深度优先遍历组织树，按先序收集组织id
	 */
	private void getDeepSortOrgIdList(Map<Long, List<Long>> childIdsMap, Long curOrgId, List<Long> deepSortOrgIdList) {
		deepSortOrgIdList.add(curOrgId);
		List<Long> childIds = childIdsMap.get(curOrgId);
		if (CollectionUtils.isEmpty(childIds)) {
			return;
		}
		for (Long childId : childIds) {
			getDeepSortOrgIdList(childIdsMap, childId, deepSortOrgIdList);
		}
	}

	public List<IKDCell> queryList_Analyse(QueryRequest request) {
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(request.getModelId());
		List<String> selectDims;
		if(CollectionUtils.isEmpty(request.getSelectDims())) {
			selectDims = Arrays.asList(modelCache.getDimensionNums(request.getDatasetId()));
		} else {
			selectDims = request.getSelectDims();
		}

		List<IKDCell> datas = Lists.newArrayList();
		// 执行查询并接受查询结果
		try (BgmdOlapReader reader = OlapManager.getInstance().queryReader(request)) {
			while (reader.hasNext()) {
				Object[] row = reader.next();
				// Rows with no value are skipped, so empty cells are not returned.
				if (row[0] == null) {
					continue;
				}

				Object value = row[0];

				// The array is sized to the whole row, which includes the value column. Slots
				// beyond selectDims stay null.
				String[] memberArray = new String[row.length];
				for (int i = 0; i < selectDims.size(); i++) {
					// Column 0 of each reader row holds the value, and dimension members follow in
					// selectDims order from column 1.
					memberArray[i] = row[i + 1].toString();
				}

				IKDCell cell = new KDCell(KDCellMeta.of(memberArray));
				cell.setValue(KDValue.valueOf(value));
				datas.add(cell);
			}
		}
		return datas;
	}

}
