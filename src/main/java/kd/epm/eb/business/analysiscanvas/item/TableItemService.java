/*
 * Fills, restores, clears and indexes table items on an analysis canvas. Each method walks the
 * CustomItem list, reads each item's TabModel through ModelHelper.getModel, edits it, and writes
 * it back with ModelHelper.updateModel, so an edit made without that write-back is not stored on
 * the item. Rows are rebuilt with fillTableDatas after a query, or from cached box data when it
 * exists; otherwise the inherited queryBaseValue runs. buildItemQuote records the dataset, views,
 * dimensions and members each table references, and addNoneMember pads dims with none members that
 * buildItemQuote then quotes too.
 */
package kd.epm.eb.business.analysiscanvas.item;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimInfoDto;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TabModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;

public class TableItemService extends AbstractItemService {

    /**
     * Runs after a query has filled the items; each table's rows are regenerated from its model by
     * fillTableDatas and stored back on the item.
     */
    @Override
    protected void afterProcessQueryResult(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        itemList.forEach(item->{
            TabModel model = ModelHelper.getModel(item,TabModel.class);
            ModelHelper.fillTableDatas(model);
            ModelHelper.updateModel(item,model);
        });
    }

    @Override
    public void saveDataIntoBox(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, IFormView formView) {
        // do nothing
    }

    /**
     * Restores tables from cached box data keyed by item id. A missing entry, or one that parses
     * to null, sends the item to queryBaseValue instead; the early return skips the write-back, so
     * the model read at the top of the loop is left unsaved.
     */
    @Override
    public void getDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, List<CustomItem> filterItemList, Map<String, String> boxData, IFormView formView) {
        itemList.forEach(item->{
            TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
            JSONArray datas = JSONObject.parseArray(boxData.get(item.getId()));
            if(datas==null){
                queryBaseValue(item,canvasBox,filterItemList,formView);
                return;
            }
            // Raw rows are set first so that fillTableDatas works on the cached data.
            tabModel.setRawDatas(datas);
            ModelHelper.fillTableDatas(tabModel);
            ModelHelper.updateModel(item,tabModel);
        });
    }

    /**
     * Blanks each table's rows and header; the null checks only avoid setting a field that is
     * already null, and the model is written back even when nothing changed.
     */
    @Override
    public void clearItemValue(List<CustomItem> itemList) {
        itemList.forEach(item->{
            TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
            JSONArray datas = tabModel.getDatas();
            if(datas!=null){
                tabModel.setDatas(null);
            }
            JSONObject header = tabModel.getHeader();
            if(header!=null){
                tabModel.setHeader(null);
            }
            ModelHelper.updateModel(item,tabModel);
        });
    }

    /**
     * Appends to the caller's quotes list, per item and in this order: one dataset quote built
     * with two 0L arguments, the quotes QuoteBuilder derives from the item's dimension views, one
     * quote for each dim whose getS is true, and one for every member of every tab. Nothing is
     * removed or de-duplicated, so repeated calls add repeats.
     */
    @Override
    public void buildItemQuote(long canvasId, List<CustomItem> itemList, List<MemberQuoteDao> quotes) {
        itemList.forEach(item->{
            TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
            Long modelId = IDUtils.toLong(tabModel.getModel());
            Long datasetId = IDUtils.toLong(tabModel.getDataset());
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            quotes.add(new MemberQuoteDao(modelId,0L,0L,datasetId,MemberTypeEnum.DATASET, MemberQuoteResourceEnum.AnalysisCanvas,canvasId));

            JSONObject dimensionViews = tabModel.getDimensionViews();
            Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews);
            List<MemberQuoteDao> viewQuoteDao = QuoteBuilder.buildView(modelId, datasetId, viewMap, MemberQuoteResourceEnum.AnalysisCanvas, canvasId, modelCache);
            if (CollectionUtils.isNotEmpty(viewQuoteDao)) {
                quotes.addAll(viewQuoteDao);
            }

            tabModel.getDims().forEach(dim->{
                // A flagged dim contributes only its first member, so it must hold at least one
                // member or get(0) throws; the view id decides which view the member number is
                // resolved in.
                if(dim.getS()){
                    String dimNumber = dim.getDim();
                    String memNumber = dim.getMems().get(0).getNum();
                    long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                    Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                    Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memNumber);
                    quotes.add(new MemberQuoteDao(modelId,datasetId,dimension.getId(),member.getId(), MemberQuoteResourceEnum.AnalysisCanvas,canvasId));
                }
            });
            // Tabs have no flag check: every listed member is quoted against the same dimension
            // and view.
            tabModel.getTabs().forEach(dim->{
                String dimNumber = dim.getDim();
                Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
                long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
                for(MemberModel memberModel: dim.getMems()){
                    Member member = ModelHelper.getMember(item.getName(), modelCache, dimNumber, viewId, memberModel.getNum());
                    quotes.add(new MemberQuoteDao(modelId,datasetId,dimension.getId(),member.getId(), MemberQuoteResourceEnum.AnalysisCanvas,canvasId));
                }
            });
        });
    }

    /**
     * Only items whose dataset id equals datasetId are changed. For example, a table with dims A
     * and B, given dimNumbers A, C and D, gains two dims, C and D.
     */
    @Override
    public void addNoneMember(long datasetId, List<CustomItem> itemList, Collection<String> dimNumbers) {
        itemList.forEach(item->{
            TabModel tabModel = ModelHelper.getModel(item, TabModel.class);
            if(datasetId!=IDUtils.toLong(tabModel.getDataset())){
                return;
            }
            // Keyed by dimension number; if two dims share a number the later one wins, which only
            // matters for the key test below.
            Map<String, DimensionModel> modelDimMap = tabModel.getDims().stream().collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(tabModel.getModel()));
            dimNumbers.forEach(dimNumber->{
                //模型中存在此维度
                if(modelDimMap.containsKey(dimNumber)){
                    return;
                }
                // The new dim has setS(TRUE) and holds only the dimension's none member with scope
                // ONLY, so buildItemQuote quotes it like a single chosen member.
                DimensionModel dimensionModel = new DimensionModel();
                dimensionModel.setDim(dimNumber);
                dimensionModel.setS(Boolean.TRUE);
                MemberModel memberModel = new MemberModel();
                Dimension dimension = modelCache.getDimension(dimNumber);
                memberModel.setNum(dimension.getNoneNumber());
                memberModel.setScope(RangeEnum.ONLY.getIndex());
                // singletonList is immutable, so later code that changes this dim's members must
                // replace the list rather than add to it.
                dimensionModel.setMems(Collections.singletonList(memberModel));
                tabModel.getDims().add(dimensionModel);
            });
            ModelHelper.updateModel(item,tabModel);
        });
    }

    @Override
    public void processItemVar(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, ValueDto> calcChangeMembers, IFormView formView) {

    }

    @Override
    public List<SaveDto> buildCoverData(AnalysisCanvasBox canvasBox, List<CustomItem> itemList, List<CustomItem> filterItemList, IFormView formView) {
        return null;
    }

    @Override
    public DimInfoDto getDimInfo(AnalysisCanvasBox canvasBox, CustomItem item, List<CustomItem> filterItemList, JSONObject reqParam, IFormView formView) {
        return null;
    }
}
