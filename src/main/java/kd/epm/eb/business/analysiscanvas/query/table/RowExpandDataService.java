/*
 * Builds the row metadata and the query members for a row expansion in a calculated table.
 * setCommand queues a row-expand command and a partial cell-value update, and both use the same
 * calcParam. buildRowMetaAndQuery reads the clicked cell from calcParam and uses its key to pick
 * one row dimension group. For each dimension in that group, it either loads members of the
 * expanded member from the model cache or reuses the members already shown on that row in dimInfo.
 * It then appends exactly one view map, one member-number map and one metadata array to the
 * caller's lists.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableMetaDim;
import kd.epm.eb.business.analysiscanvas.model.TableMetaMem;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 行展开数据查询
 */
class RowExpandDataService extends CalcTableDataService {
	public RowExpandDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
		super(canvasBox, formView);
	}

	@Override
	protected void setCommand(TableModel tableModel, JSONObject calcParam) {
		// The row-expand command and the partial update share the same calcParam.
		tableModel.addCommand(TableCommandEnum.ROW_EXPAND, calcParam);
		tableModel.addCommand(TableCommandEnum.UPDATE_PART_CELL_VAL, calcParam);
	}

	@Override
	protected void buildRowMetaAndQuery(CustomItem item, TableModel tableModel, List<List<DimensionModel>> dimList,
										List<Map<String, Long>> viewList, List<Map<String, Set<String>>> queryDimList,
										JSONArray metaArr, JSONObject calcParam, Map<String, String> filterDim) {
		long modelId = IDUtils.toLong(tableModel.getModel());
		long datasetId = IDUtils.toLong(tableModel.getDataset());
		IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
		JSONObject dimensionViews = tableModel.getDimensionViews();
		List<DimensionModel> tableOtherDims = tableModel.getDims();
		// The view map starts from the table's other dimensions and is registered before the loop,
		// so the loop's per-group view ids land in the registered map.
		Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);
		viewList.add(viewMap);
		Map<String, Set<String>> queryDim = new HashMap<>(20);
		queryDimList.add(queryDim);

		JSONObject cell = calcParam.getJSONObject("cell");
		JSONObject dimInfo = calcParam.getJSONObject("dimInfo");
		String cellKey = cell.getString("cellKey");
		String expandDim = cell.getString("colKey");
		String expandMem = cell.getString("num");
		// getInteger returns an Integer, so the cell must carry "rs"; if it is missing, unboxing
		// throws.
		int rootScope = cell.getInteger("rs");
		// The group number is the text before the first "_" of the part before "#", made
		// zero-based. For example, "2_3#x" becomes "2_3", then "2", then index 1.
		int groupIndex = Integer.parseInt(cellKey.split("#")[0].split("_")[0]) - 1;
		List<DimensionModel> dimModelList = dimList.get(groupIndex);
		JSONArray metaDimArr = new JSONArray();

		for (DimensionModel dimModel : dimModelList) {
			String dimNumber = dimModel.getDim();
			Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
			// This replaces any view id for the same dimension from getViewMap with the view
			// configured for this row group.
			long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, groupIndex);
			viewMap.put(dimNumber, viewId);
			Set<String> memberSet = new HashSet<>(16);

			TableMetaDim tableMetaDim = new TableMetaDim().number(dimNumber).name(dimension.getName());
			if (dimNumber.equals(expandDim)) {
				int queryScope = getMemberQueryScope(rootScope);
				List<Member> memberList = modelCache.getMemberSort(dimNumber, viewId, expandMem, queryScope);
				memberSet.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
				// The expanded member itself joins the query set so its values are fetched too,
				// but it is not added to the metadata member list.
				memberSet.add(expandMem);
				memberList.forEach(member -> {
					boolean hasNext = memberHasNext(member, rootScope);
					JSONObject metaMem = new TableMetaMem()
						.number(member.getNumber())
						.name(member.getName())
						.isLeaf(member.isLeaf())
						.hasNext(hasNext)
						.rootScope(rootScope).getJsonObj();
					tableMetaDim.addMem(metaMem);
				});
			} else {
				// dimInfo needs an array for every non-expanded dimension of the group, because
				// getJSONArray yields null for a missing key.
				dimInfo.getJSONArray(dimNumber).forEach(obj -> {
					JSONObject cellObj = (JSONObject) obj;
					String memNumber = cellObj.getString("num");
					// Repeated member numbers on the row are kept only once, in both the query set
					// and the metadata.
					if (memberSet.contains(memNumber)) {
						return;
					}
					memberSet.add(memNumber);
					JSONObject metaMem = new TableMetaMem()
						.number(memNumber)
						.name(cellObj.getString("val"))
						.isLeaf(cellObj.getBoolean("leaf"))
						.hasNext(cellObj.getBoolean("next"))
						.rootScope(cellObj.getInteger("rs"))
						.getJsonObj();
					tableMetaDim.addMem(metaMem);
				});
			}
			metaDimArr.add(tableMetaDim.getJsonObj());
			queryDim.put(dimNumber, memberSet);
		}
		metaArr.add(metaDimArr);
	}

	/**
	 * Maps the clicked cell's scope to a cache query scope. ALL_DETAIL_INCLUDE queries ALL_DETAIL,
	 * and any other value queries DIRECTSUB_EXCLUDE.
	 */
	private int getMemberQueryScope(int rootScope) {
		int queryScope;
		if (RangeEnum.ALL_DETAIL_INCLUDE.getIndex() == rootScope) {
			queryScope = RangeEnum.ALL_DETAIL.getIndex();
		} else {
			queryScope = RangeEnum.DIRECTSUB_EXCLUDE.getIndex();
		}
		return queryScope;
	}

	/**
	 * Leaves never report more members. A non-leaf reports more only under the ALL_EXCLUDE or ALL
	 * scope.
	 */
	private boolean memberHasNext(Member member, int rootScope) {
		if(member.isLeaf()){
			return false;
		}
		return RangeEnum.ALL_EXCLUDE.getIndex() == rootScope || RangeEnum.ALL.getIndex() == rootScope;
	}
}
