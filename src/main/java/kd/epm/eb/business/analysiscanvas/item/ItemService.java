package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * item服务
 */
public interface ItemService {

    /**
     * 构建查询维度成员项
     * @param canvasBox
     * @param stackId
     * @param itemList
     * @param filterItemList
     * @param queryDtos
     * @param optType
     * @param param
     * @param formView
     */
    void buildQueryDim(AnalysisCanvasBox canvasBox, String stackId, List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> queryDtos, AnalysisCanvasConstants.OptType optType, JSONObject param, IFormView formView);

    /**
     * 处理item查询结果
     * @param canvasBox
     * @param stackId
     * @param itemList
     * @param filterItemList
     * @param queryDtos
     * @param optType
     * @param param
     * @param formView
     */
    void processQueryResult(AnalysisCanvasBox canvasBox, String stackId, List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> queryDtos, AnalysisCanvasConstants.OptType optType, JSONObject param, IFormView formView);

    /**
     * 合并item数据
     * @param canvasBox
     * @param itemList
     * @param formView
     */
    void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView);

    /**
     * 恢复item数据
     * @param itemList
     * @param canvasBox
     * @param filterItemList
     * @param boxData
     * @param formView
     */
    void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView);

    /**
     * 清除item数值
     * @param itemList
     */
    void clearItemValue(List<CustomItem> itemList);

    /**
     * 构建item引用关系
     * @param canvasId
     * @param itemList
     * @param quotes
     */
    void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes);

    /**
     * 新增noneMember
     * @param dimNumbers
     */
    void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers);

    /**
     * 处理变量替换
     * @param canvasBox
     * @param itemList
     * @param filterItemList
     * @param calcChangeMembers 计算好的变量替换结果
     * @param formView
     */
    void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers, IFormView formView);

    /**
     * 构建覆盖写入数据
     * @param canvasBox
     * @param itemList
     * @param filterItemList
     * @param view
     * @return
     */
    List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView view);

    /**
     * 获取 当前滚动维度为其他类型数据。
     * @param item
     * @param filterItemList
     * @param reqParam
     * @param view
     * @return
     */

    DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox,CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView view );

    /**
     * Maps a stack type string to a new service instance on each call. An unknown type returns
     * null, so callers must check for it.
     */
    static ItemService getInstance(String stackType) {
        ItemService instance;
        // A null stackType throws a NullPointerException here, as switch on a String does.
        switch (stackType) {
            case "chart":
                instance = new ChartItemService();
                break;
            case "bizindicator":
                instance = new BizItemService();
                break;
            case "table":
                instance = new TableItemService();
                break;
            case "table2":
                instance = new Table2ItemService();
                break;
            case "slider":
                instance = new SliderItemService();
                break;
            case "select":
                instance = new SelectorItemService();
                break;
            case "report":
                instance = new ReportItemService();
                break;
            // "dupontnode" is also the key that DupontItemService passes to
            // IVarService.getInstance.
            case "dupontnode":
                instance = new DupontItemService();
                // 杜邦分析罩
                break;
            // "predict" is also the key that PredictItemService passes to IVarService.getInstance.
            case "predict":
                instance = new PredictItemService();
                break;
            default:
                instance = null;
        }
        return instance;
    }

}
