/*
 * Picks a concrete data service from the operation type and forwards the query phases to it.
 * buildQueryDim and processQueryResult each call getDataService, so the two phases run on separate
 * instances chosen from the same optType and calcParam. Change-member processing and cover data
 * always go to a new BaseDataService.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.AbstractDataService;
import kd.epm.eb.business.analysiscanvas.query.IDataService;
import kd.epm.eb.business.analysiscanvas.query.IVarService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;

/**
 * 根据具体指令调用不同的计算数据类
 */
public class Table2DataService extends AbstractDataService implements IVarService {

	public Table2DataService(AnalysisCanvasBox canvasBox, IFormView formView) {
		super(canvasBox, formView);
	}

	@Override
	public void buildQueryDim(
			List<CustomItem> itemList,
			List<CustomItem> filterItemList,
			List<QueryDto> dtoList,
			AnalysisCanvasConstants.OptType optType,
			JSONObject calcParam) {
		// A new service is built on each call, so this class carries no state between the build
		// and result phases.
		IDataService dataService = getDataService(optType, calcParam);
		if (dataService == null) {
			return;
		}
		dataService.buildQueryDim(itemList, filterItemList, dtoList, optType, calcParam);
	}

	@Override
	public void processQueryResult(
			List<CustomItem> itemList,
			List<CustomItem> filterItemList,
			List<QueryDto> dtoList,
			AnalysisCanvasConstants.OptType optType,
			JSONObject calcParam)  {
		IDataService dataService = getDataService(optType, calcParam);
		if (dataService == null) {
			return;
		}
		dataService.processQueryResult(itemList, filterItemList, dtoList, optType, calcParam);
	}

	/**
	 * 直接使用baseDataService的实现
	 */
	@Override
	public void processChangeMember(List<CustomItem> itemList,
									List<CustomItem> filterItemList,
									Map<String, ValueDto> calcChangeMembers) {
		// 使用基本数据服务
		IVarService varService = new BaseDataService(canvasBox, formView);
		varService.processChangeMember(itemList, filterItemList, calcChangeMembers);
	}

	@Override
	public List<SaveDto> getCoverData(List<CustomItem> itemList,
									  List<CustomItem> filterItemList) {
		// 使用基本数据服务
		IVarService varService = new BaseDataService(canvasBox, formView);
		return varService.getCoverData(itemList, filterItemList);
	}

	/**
	 * INIT uses BaseDataService. EXPAND chooses between column append and row expansion. Every
	 * other operation type falls to CalcTableDataService.
	 */
	private IDataService getDataService(AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
		IDataService dataService;
		switch (optType) {
			case INIT:
				dataService = new BaseDataService(canvasBox, formView);
				break;
			case EXPAND:
				// An expand "type" that FuncColEnum recognises means a function column is being
				// appended. Any other value, including a missing one, means a row expansion.
				String expandType = calcParam.getString("type");
				FuncColEnum funcColEnum = FuncColEnum.find(expandType);
				if (funcColEnum != null) {
					dataService = new ColAppendDataService(canvasBox, formView);
				} else {
					dataService = new RowExpandDataService(canvasBox, formView);
				}
				break;
			default:
				dataService = new CalcTableDataService(canvasBox, formView);
				break;
		}
		return dataService;
	}

}
