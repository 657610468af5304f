/*
 * Declares the operations of canvas components whose values can be edited: recording changed cell
 * values into a shared map keyed by member-key string, and turning stored changes into SaveDto
 * cover data. A static factory returns the implementation for a component type string.
 */
package kd.epm.eb.business.analysiscanvas.query;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.analysiscanvas.query.table.Table2DataService;

/**
 * 组件变量服务接口
 */
public interface IVarService {
	/**
	 * 记录模型变更成员值
	 *
	 * @param itemList
	 * @param filterItemList
	 * @param calcChangeMembers
	 */
	void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers);

	/**
	 * 获取封面数据
	 *
	 * @param itemList
	 * @return
	 */
	List<SaveDto> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList);

	/**
	 * 获取变量接口
	 *
	 * @param type
	 * @param canvasBox
	 * @param formView
	 * @return {@link IVarService}
	 */
	static IVarService getInstance(String type, AnalysisCanvasBox canvasBox, IFormView formView) {
		// Four type strings map to implementations, and any other type returns null. A null type
		// throws NullPointerException, because switch on a String dereferences it.
		switch (type) {
		case "slider":
			return new SliderDataService(canvasBox, formView);
		case "dupontnode":
			return new DupontDataService(canvasBox, formView);
		case "table2":
			return new Table2DataService(canvasBox, formView);
		case "predict":
			return new PredictDataService(canvasBox, formView);
		default:
			return null;
		}
	}
}
