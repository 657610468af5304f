/*
 * Recalculates an analysis box and writes its changes over the base data. calc sorts the given
 * items by type, lets each type's ItemService record changed members into one shared map and
 * copies them into the item models. It then runs query items and report items as two parallel
 * tasks and waits for both. coverData rebuilds the items from the box's stored data, saves the
 * merged changes and runs business rules. It then drops the box's sandboxes, clears change members
 * and predict write-back data, and reruns calc with CalcType.BASE.
 */
package kd.epm.eb.business.analysiscanvas;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.ErrorCode;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.CalcType;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants.OptType;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBoxData;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.item.ItemHelper;
import kd.epm.eb.business.analysiscanvas.item.ItemService;
import kd.epm.eb.business.analysiscanvas.item.ReportItemService;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.ReportModel;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.business.analysiscanvas.model.ValueDto;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.query.AnalysisPools;
import kd.epm.eb.business.analysiscanvas.query.QueryService;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.SaveDto;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.forecast.WriteService;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCanvasDatasetService;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.OlapManager;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 核心计算引擎
 */
public class AnalysisService {

    private static final Log log = LogFactory.getLog(AnalysisService.class);

    /**
     * Holder idiom: the JVM creates instance only when InnerClass is first initialized, which
     * happens on the first getInstance call, and class initialization guarantees a single creation
     * without explicit locking.
     */
    private static class InnerClass {
        private static final AnalysisService instance = new AnalysisService();
    }

    public static AnalysisService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so that getInstance is the only way to reach the shared instance.
     */
    private AnalysisService() {
    }

    /**
     * 重新计算分析盒子中的各项（未指定计算类型时，从页面缓存读取）
     *
     * @param boxId
     * @param itemList
     * @param reqCalcType
     * @param optType
     * @param formView
     * @return void
     */
    public void calc(long boxId, List<CustomItem> itemList, CalcType reqCalcType, OptType optType, IFormView formView) {
        // The trace id is read on the calling thread, because the async tasks below only get a
        // RequestContext passed in explicitly; it goes into every log prefix and into calcParam.
        final String traceId = RequestContext.get().getTraceId();
        String logPrefix = "AnalysisCanvas calc traceId:" + traceId;
        // A null or empty list returns before the page cache is read, so any pending "calcParam"
        // entry stays in the cache for a later call.
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        // An explicit type wins; only when the caller passes null is the "calcType" key of the
        // page cache resolved through CalcType.find.
        CalcType calcType = reqCalcType == null ? CalcType.find(formView.getPageCache().get("calcType")) : reqCalcType;
        //执行参数，从页面缓存读取
        JSONObject calcParam = getCalcParam(formView);
        // Added after parsing so that the query and report calculations receive the trace id
        // inside the same parameter object.
        calcParam.put("traceId", traceId);
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        Stopwatch stepStopwatch;
        log.info("{} boxId:{} canvasId:{} boxName:{} calcType:{} optType:{} itemSize:{}",
            logPrefix, boxId, canvasBox.getCanvasId(), canvasBox.getName(), calcType.name(), optType.name(), itemList.size());
        //重置部分前端传递的model数据
        ModelHelper.resetItems(itemList);
        //分项新建对应itemService
        ItemService filterItemService = ItemService.getInstance("select");
        // Each service is looked up with the same type key that ModelHelper.getItems uses below,
        // so every item list is handled by its matching service.
        ItemService sliderItemService = ItemService.getInstance("slider");
        ItemService reportItemService = ItemService.getInstance("report");
        ItemService dupontItemService = ItemService.getInstance("dupontnode");
        ItemService table2ItemService = ItemService.getInstance("table2");
        ItemService predictItemService = ItemService.getInstance("predict");

        //-------------计算1----------------
        stepStopwatch = Stopwatch.createStarted();
        // Filter items are extracted first because every later step, including both async tasks,
        // receives them as the filter context.
        List<CustomItem> filterItemList = ModelHelper.getItems("select", itemList);
        // Filter selections are persisted into the box only for operation types that
        // needSaveIntoBox accepts; other operations still use them as context without saving.
        if (ModelHelper.needSaveIntoBox(optType)) {//需要时，过滤项数据保存到分析盒子
            filterItemService.saveDataIntoBox(canvasBox, filterItemList, formView);
        }
        log.info("{} filterItemList.saveDataIntoBox size:{} cost:{}ms",
            logPrefix, filterItemList.size(), stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        //---------------计算2------------------
        stepStopwatch.reset().start();
        // One map is handed to each of the five processItemVar calls in a fixed order (slider,
        // report, dupont, table2, predict) and is later pushed into every list's models; 20 is
        // only the initial capacity.
        Map<String, ValueDto> calcChangeMembers = new HashMap<>(20);//存放各项的变更成员
        List<CustomItem> sliderItemList = ModelHelper.getItems("slider", itemList);
        // Four conditions gate processItemVar: the list is non-empty, the box is not a base box,
        // isCalcQuery accepts the calc type and the operation is CALC. The same gate is repeated
        // for the report, dupont, table2 and predict lists below.
        if (CollectionUtils.isNotEmpty(sliderItemList) && !ModelHelper.isBaseBox(canvasBox)
            && ModelHelper.isCalcQuery(calcType) && OptType.CALC == optType) {
            sliderItemService.processItemVar(canvasBox, sliderItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} sliderItemList.processItemVar size:{} cost:{}ms",
            logPrefix, sliderItemList.size(), stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        //---------------计算3------------------
        stepStopwatch.reset().start();
        // Report items go through processItemVar here and are calculated again later by
        // ReportItemService.calc in their own task.
        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        if (CollectionUtils.isNotEmpty(reportItemList) && !ModelHelper.isBaseBox(canvasBox)
            && ModelHelper.isCalcQuery(calcType) && OptType.CALC == optType) {
            reportItemService.processItemVar(canvasBox, reportItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} reportItemList.processItemVar size:{} cost:{}ms",
            logPrefix, reportItemList.size(), stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        //---------------计算4------------------
        stepStopwatch.reset().start();
        List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", itemList);
        if (CollectionUtils.isNotEmpty(dupontItemList) && !ModelHelper.isBaseBox(canvasBox)
            && ModelHelper.isCalcQuery(calcType) && OptType.CALC == optType) {
            dupontItemService.processItemVar(canvasBox, dupontItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} dupontItemList.processItemVar size:{} cost:{}ms",
            logPrefix, dupontItemList.size(), stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        //---------------计算5------------------
        stepStopwatch.reset().start();
        List<CustomItem> table2ItemList = ModelHelper.getItems("table2", itemList);
        if (CollectionUtils.isNotEmpty(table2ItemList) && !ModelHelper.isBaseBox(canvasBox)
            && ModelHelper.isCalcQuery(calcType) && OptType.CALC == optType) {
            table2ItemService.processItemVar(canvasBox, table2ItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} table2ItemList.processItemVar size:{} cost:{}ms",
            logPrefix, table2ItemList.size(), stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        //---------------计算6------------------
        stepStopwatch.reset().start();
        List<CustomItem> predictItemList = ModelHelper.getItems("predict", itemList);
        // Records whether predict items were synthesized here, so that only those are stripped
        // from the caller's list at the end.
        boolean predictFromBox = false;
        // With no predict items from the caller, they are rebuilt from the box's sandbox data,
        // read for the single key made from 10000L.
        if (CollectionUtils.isEmpty(predictItemList)) {
            //未传入预测项时，从沙盒取数据
            Map<String, String> boxData = new HashMap<>(1);
            Map<String, AnalysisCanvasBoxData> boxDataMap = AnalysisCanvasBoxDataService.getInstance()
                .querySandboxData(boxId, Collections.singletonList(String.valueOf(10000L)));
            if (MapUtils.isNotEmpty(boxDataMap)) {
                boxData.put(String.valueOf(10000L), boxDataMap.get(String.valueOf(10000L)).getData());
            }
            predictItemList = new ArrayList<>(1);
            // getDataFromBox fills the fresh list; appending it to itemList lets the query task,
            // which works on the whole itemList, see the predict items.
            predictItemService.getDataFromBox(predictItemList, canvasBox, filterItemList, boxData, formView);
            itemList.addAll(predictItemList);
            predictFromBox = true;
        }
        // Synthesized predict items go through the same gate as caller-supplied ones, so they can
        // also contribute change members.
        if (CollectionUtils.isNotEmpty(predictItemList) && !ModelHelper.isBaseBox(canvasBox)
            && ModelHelper.isCalcQuery(calcType) && OptType.CALC == optType) {
            predictItemService.processItemVar(canvasBox, predictItemList, filterItemList, calcChangeMembers, formView);
        }
        log.info("{} predictItemList.processItemVar size:{} cost:{}ms",
            logPrefix, predictItemList.size(), stepStopwatch.elapsed(TimeUnit.MILLISECONDS));
        //---------------------计算7-----------------------
        stepStopwatch.reset().start();
        //把calcChangeMembers的值刷新至model
        ModelHelper.refreshChangeMembers(sliderItemList, calcChangeMembers);
        ModelHelper.refreshChangeMembers(reportItemList, calcChangeMembers);
        ModelHelper.refreshChangeMembers(dupontItemList, calcChangeMembers);
        ModelHelper.refreshChangeMembers(table2ItemList, calcChangeMembers);
        // Runs only after all five processItemVar calls, so every list's models receive the
        // complete set of change members collected above.
        ModelHelper.refreshChangeMembers(predictItemList, calcChangeMembers);
        //声明2个异步，一个查询项，一个报表项，分开计算
        Future<Void> itemFuture = AnalysisPools.ITEM_CALC_POOL.submit(() -> {
            Stopwatch itemStopwatch = Stopwatch.createStarted();
            List<QueryDto> queryList = new ArrayList<>(16);
            //构建查询维度，并构建查询
            ItemHelper.getInstance().buildQueryDim(canvasBox, itemList, filterItemList,
                queryList, optType, calcParam, formView);
            log.info("{} buildQueryDim cost:{}ms", logPrefix, itemStopwatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopwatch.reset().start();
            // Runs between buildQueryDim and processQueryResult because processing reads the
            // results that this call puts into the same queryList entries.
            QueryService.getInstance().calc(canvasBox, calcType, optType, queryList, calcParam);
            log.info("{} querySize:{} cost:{}ms", logPrefix, queryList.size(), itemStopwatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopwatch.reset().start();
            //处理查询结果
            ItemHelper.getInstance().processQueryResult(canvasBox, itemList, filterItemList,
                queryList, optType, calcParam, formView);
            log.info("{} processQueryResult cost:{}ms", logPrefix, itemStopwatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopwatch.reset().start();
            return null;
        }, RequestContext.getOrCreate());
        // The cast depends on getInstance("report") returning a ReportItemService; any other type
        // would throw ClassCastException inside the task, which then surfaces as an
        // ExecutionException on get.
        Future<Void> reportItemFuture = AnalysisPools.ITEM_CALC_POOL.submit(() -> {
            Stopwatch itemStopwatch = Stopwatch.createStarted();
            ((ReportItemService) reportItemService).calc(reportItemList, canvasBox, filterItemList, calcType, optType, calcParam, formView);
            log.info("{} reportItemList.calc size:{} cost:{}ms",
                logPrefix, reportItemList.size(), itemStopwatch.elapsed(TimeUnit.MILLISECONDS));
            itemStopwatch.reset().start();
            return null;
        }, RequestContext.getOrCreate());
        //等待两个异步任务，各最多5分钟
        try {
            // The waits are sequential, so the worst case is about 10 minutes: up to 5 for the
            // first task, then up to 5 more for the second. A timed-out get does not cancel the
            // task. If the first task fails, the second is not awaited before the exception is
            // thrown.
            itemFuture.get(5, TimeUnit.MINUTES);
            reportItemFuture.get(5, TimeUnit.MINUTES);
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            log.error(e.getMessage(), e);
            // Interruption, task failure and timeout all become one AnalysisCanvasException
            // carrying an ErrorCode with code "AnalysisService" and the original exception as
            // cause.
            throw new AnalysisCanvasException(e, new ErrorCode("AnalysisService", e.getMessage()), e.getMessage());
        }
        // Predict items may have been appended to the caller's list from sandbox data above.
        // Removing every "predict" item after both tasks finish keeps them out of the list the
        // caller sees. This happens only when they were appended, so caller-supplied predict items stay.
        if (predictFromBox) {
            itemList.removeIf(item -> "predict".equals(item.getType()));
        }
        log.info("{} complete cost:{}ms", logPrefix, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * 从页面缓存获取计算参数，读取后移除
     *
     * @param formView
     * @return JSONObject
     */
    private JSONObject getCalcParam(IFormView formView) {
        // The parameter is consumed once: after a successful read the key is removed, so a later
        // calc without fresh parameters gets an empty JSONObject.
        String paramStr = formView.getPageCache().get("calcParam");
        // A blank string is not removed from the cache and yields a new empty object, just like a
        // missing key.
        if (StringUtils.isNotBlank(paramStr)) {
            formView.getPageCache().remove("calcParam");
            return JSON.parseObject(paramStr);
        }
        // Returning a new object rather than null lets calc put "traceId" into the result
        // unconditionally.
        return new JSONObject();
    }

    /**
     * 从沙盒db提取数据代入各图表
     *
     * @param itemList
     * @param canvasBox
     * @param formView
     * @return void
     */
    public void getItemDataFromBox(List<CustomItem> itemList, AnalysisCanvasBox canvasBox, IFormView formView) {
        // A null or empty list leaves everything untouched and skips the storage load.
        if (CollectionUtils.isEmpty(itemList)) {
            return;
        }
        // An empty map means the box has no stored data yet. In that case only the filter items
        // get their options built, and the other items keep the values they arrived with.
        Map<String, String> boxData = AnalysisCanvasBoxDataService.getInstance().load(canvasBox.getId());
        if (boxData.isEmpty()) {
            //沙盒初始状态,构建过滤项option
            List<CustomItem> filterItemList = ModelHelper.getItems("select", itemList);
            ModelHelper.buildOption(filterItemList, formView);
        } else {
            // With stored data, all item types are filled from the same map in one call.
            ItemHelper.getInstance().getDataFromBox(canvasBox, itemList, boxData, formView);
        }
    }

    /**
     * 用沙盒中的变更数据覆盖基准数据
     *
     * @param canvasId
     * @param boxId
     * @param formView
     * @return void
     */
    public void coverData(long canvasId, long boxId, IFormView formView) {
        String traceId = RequestContext.get().getTraceId();
        String logPrefix = "AnalysisCanvas coverData traceId:" + traceId;
        // These defaults apply when the canvas cannot be loaded; they appear only in the logs and
        // in the operation log written at the end.
        String canvasName = "", canvasNumber = "GPT_FORECAST";
        AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(canvasId);
        // If the canvas is missing, the item list stays empty. Predict data from the box is still
        // saved, but the final calc returns at once because of its empty-list check.
        List<CustomItem> itemList = new ArrayList<>(1);
        if (canvas != null) {
            canvasName = canvas.getName();
            canvasNumber = canvas.getNumber();
            // Items come from the canvas's stored JSON definition, not from the page, so the cover
            // works on the saved layout.
            itemList = JSON.parseArray(canvas.getItem(), CustomItem.class);
        }
        ModelHelper.resetItems(itemList);
        AnalysisCanvasBox canvasBox = AnalysisCanvasBoxService.getInstance().load(boxId);
        //各图表类型的item的数据，从沙盒db提取
        Map<String, String> boxData = AnalysisCanvasBoxDataService.getInstance().load(boxId);
        Stopwatch totalStopwatch = Stopwatch.createStarted();
        log.info("{} start canvas:{}[{}] box:{}[{}]", logPrefix, canvasNumber, canvasId, canvasBox.getName(), boxId);

        //过滤项
        ItemService filterItemService = ItemService.getInstance("select");
        List<CustomItem> filterItemList = ModelHelper.getItems("select", itemList);
        // Filter items are filled first with a null filter context, and the filled list is then
        // passed as context to every other type.
        filterItemService.getDataFromBox(filterItemList, canvasBox, null, boxData, formView);
        //切片项
        ItemService sliderItemService = ItemService.getInstance("slider");
        List<CustomItem> sliderItemList = ModelHelper.getItems("slider", itemList);
        sliderItemService.getDataFromBox(sliderItemList, canvasBox, filterItemList, boxData, formView);
        //报表项
        ItemService reportItemService = ItemService.getInstance("report");
        List<CustomItem> reportItemList = ModelHelper.getItems("report", itemList);
        reportItemService.getDataFromBox(reportItemList, canvasBox, filterItemList, boxData, formView);
        //杜邦图项
        ItemService dupontItemService = ItemService.getInstance("dupontnode");
        List<CustomItem> dupontItemList = ModelHelper.getItems("dupontnode", itemList);
        dupontItemService.getDataFromBox(dupontItemList, canvasBox, filterItemList, boxData, formView);
        //table2项
        ItemService table2ItemService = ItemService.getInstance("table2");
        List<CustomItem> table2ItemList = ModelHelper.getItems("table2", itemList);
        table2ItemService.getDataFromBox(table2ItemList, canvasBox, filterItemList, boxData, formView);
        //预测项
        ItemService predictItemService = ItemService.getInstance("predict");
        // Unlike the other types, predict items are not taken from the canvas definition; this
        // list starts empty and is filled only from the box data.
        List<CustomItem> predictItemList = new ArrayList<>(1);
        predictItemService.getDataFromBox(predictItemList, canvasBox, filterItemList, boxData, formView);

        //-----------判定变更部分----------------
        List<SaveDto> sliderCoverData = sliderItemService.buildCoverData(canvasBox, sliderItemList, filterItemList, formView);
        List<SaveDto> reportCoverData = reportItemService.buildCoverData(canvasBox, reportItemList, filterItemList, formView);
        List<SaveDto> dupontCoverData = dupontItemService.buildCoverData(canvasBox, dupontItemList, filterItemList, formView);
        List<SaveDto> table2CoverData = table2ItemService.buildCoverData(canvasBox, table2ItemList, filterItemList, formView);
        List<SaveDto> predictCoverData = predictItemService.buildCoverData(canvasBox, predictItemList, filterItemList, formView);
        // An AtomicInteger is used because the lambda below cannot reassign a local variable; it
        // counts every cell submitted for saving, for the operation log.
        AtomicInteger coverDataCount = new AtomicInteger(0);
        //-----------合并所有变更部分------------
        List<SaveDto> coverDataMap = mergeCoverData(sliderCoverData, reportCoverData, dupontCoverData, table2CoverData, predictCoverData);
        log.info("{} buildCoverData cost:{}ms", logPrefix, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));

        //---------------执行保存数据---------------
        coverDataMap.forEach(saveDto -> {
            Long modelId = saveDto.getModelId();
            Long datasetId = saveDto.getDatasetId();
            Map<String, Long> viewMap = saveDto.getViewMap();
            List<BGCell> datas = saveDto.getCells();
            Stopwatch started1 = Stopwatch.createStarted();
            log.info("{} doCover datas:{}", logPrefix, datas);
            if (CollectionUtils.isEmpty(datas)) {
                return;
            }
            coverDataCount.addAndGet(datas.size());

            // The trace info and audit context are set before every save, so each save is recorded
            // as an AnalysisCanvas data event under the box's name.
            OlapTraceServiceHelper.setTraceOpInfo(canvasBox.getName());
            //保存数据，设置了操作日志的数据业务类型
            OlapDataAuditService.getInstance().setOperationContextDefaultFormId(OlapDataAuditEventEnum.AnalysisCanvas.getDesc());
            OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.AnalysisCanvas));
            SaveRequest request = new SaveRequest(modelId, datasetId, datas, viewMap);
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            // The save returns the cells it changed, and only those are passed to the rule chain,
            // so business rules run on the effect of this save alone.
            List<BGCell> changedCells = saveBizTemplate.doService(request);
            log.info("{} doCoverSave modelId:{} datasetId:{} dataSize:{} cost:{}ms",
                logPrefix, modelId, datasetId, datas.size(), started1.elapsed(TimeUnit.MILLISECONDS));

            started1.reset().start();
            //执行业务规则
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId, changedCells, RuleExecuteTypeEnum.ANALYSIS.getType());
            log.info("{} executeRuleChain modelId:{} datasetId:{} cost:{}ms",
                logPrefix, modelId, datasetId, started1.elapsed(TimeUnit.MILLISECONDS));

            started1.reset().start();
        });
        // After all saves, the sandbox of every dataset linked to the box is dropped. The sandbox
        // name comes from the dataset entry's seq.
        List<AnalysisCanvasDataset> canvasDatasetList = AnalysisCanvasDatasetService.getInstance().loadByBox(boxId);
        canvasDatasetList.forEach(ds -> {
            long datasetId = ds.getDataset();
            //删除盒子对应的分析沙盒
            Long modelId = getModelIdByDataset(datasetId);
            // A dataset with no cached eb_dataset record has no model id, so its sandbox is left
            // alone and the loop moves on.
            if (modelId == null) {
                return;
            }
            Stopwatch started1 = Stopwatch.createStarted();
            String sandboxName = ShrekOlapUtils.getSandboxName(ds.getSeq());
            OlapManager.getInstance().dropSandbox(modelId, datasetId, sandboxName);
            log.info("{} reset analysisCube:{} cost:{}ms", logPrefix, ds.getAnalysisCubeNum(), started1.elapsed(TimeUnit.MILLISECONDS));
            started1.reset().start();
        });
        // Runs after the sandboxes are dropped, so the sync sees the box after its data has been
        // written over the base.
        AnalysisCubeService.getInstance().syncForSaveBox(canvasId, boxId);
        //--------覆盖基准数据后，重置变更项----------------
        sliderItemList.forEach(item -> {
            // Change members are cleared on each slider, report, dupont and table2 model so the
            // recalculation below starts from the new base and does not reapply them. Predict
            // items are not in this loop; their written-back data is cleared through WriteService
            // instead.
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            varModel.setChangeMembers(null);
            ModelHelper.updateModel(item, varModel);
        });
        reportItemList.forEach(item -> {
            ReportModel reportModel = ModelHelper.getModel(item, ReportModel.class);
            reportModel.setChangeMembers(null);
            ModelHelper.updateModel(item, reportModel);
        });
        dupontItemList.forEach(item -> {
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            dupontModel.setChangeMembers(null);
            ModelHelper.updateModel(item, dupontModel);
        });
        table2ItemList.forEach(item -> {
            TableModel tableModel = ModelHelper.getModel(item, TableModel.class);
            tableModel.setChangeMembers(null);
            ModelHelper.updateModel(item, tableModel);
        });
        // 覆盖基准后，清空预测写回的数据
        WriteService.getInstance().clearSandboxPredData(canvasId, boxId);

        // calc is given CalcType.BASE explicitly, so the page cache's calcType is not consulted.
        // calc will, however, consume any pending calcParam from the page cache.
        Stopwatch started = Stopwatch.createStarted();
        calc(boxId, itemList, CalcType.BASE, OptType.CALC, formView);
        log.info("{} refresh analysisBox cost:{}ms", logPrefix, started.elapsed(TimeUnit.MILLISECONDS));

        started.reset().start();
        //记录覆盖基准的操作日志
        MultiLangEnumBridge opName = new MultiLangEnumBridge("覆盖基准数据", "AnalysisService_5", "epm-eb-business");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("覆盖使用的数据：%1$s[%2$s]，沙盘：%3$s，数据量：%4$s", "AnalysisService_6", "epm-eb-business");
        AnalysisLogService.getInstance().writeOperateLog(formView, "over",
            opName,
            opDesc,
            new String[]{canvasName, canvasNumber, canvasBox.getName(), String.valueOf(coverDataCount.get())});

        log.info("{} complete canvas:{}[{}] box:{}[{}] cost:{}ms", logPrefix, canvasNumber, canvasId, canvasBox.getName(), boxId, totalStopwatch.elapsed(TimeUnit.MILLISECONDS));
    }

    /**
     * Loads the eb_dataset record through the cache and returns its model.id. It returns null when
     * no record exists, which the sandbox loop uses to skip that dataset.
     */
    private Long getModelIdByDataset(long datasetId) {
        DynamicObject dyObject = BusinessDataServiceHelper.loadSingleFromCache(datasetId, "eb_dataset");
        if (dyObject == null) {
            return null;
        }
        return dyObject.getLong("model.id");
    }

    /**
     * 合并覆盖的单元格数据
     * <p>
     * 按数据集ID和视图ID匹配，相同的合并单元格，不同的追加到列表
     *
     * @return 合并后的保存数据列表
     */
    private List<SaveDto> mergeCoverData(@NotNull List<SaveDto> sliderCoverData, @NotNull List<SaveDto> reportCoverData,
                                         @NotNull List<SaveDto> dupontCoverData, @NotNull List<SaveDto> table2CoverData,
                                         @NotNull List<SaveDto> forecastCoverData) {
        // The slider list is copied into a new ArrayList, but its SaveDto objects are shared.
        // Merging later cells with addAll therefore grows the cell lists of those same objects.
        // Slider entries are never merged with each other.
        List<SaveDto> coverData = new ArrayList<>(sliderCoverData);

        // Each report entry is merged into the first entry with equal datasetId and viewId, or
        // appended if there is none. Example: slider (1,2) has 3 cells; report (1,2) with 2 cells
        // and (1,3) with 4 cells give (1,2) with 5 cells plus a new (1,3) with 4 cells.
        if (CollectionUtils.isNotEmpty(reportCoverData)) {
            reportCoverData.forEach(e -> {
                Optional<SaveDto> optional = coverData.stream()
                    .filter(p -> p.getDatasetId().equals(e.getDatasetId()) && p.getViewId().equals(e.getViewId())).findFirst();
                if (optional.isPresent()) {
                    optional.get().getCells().addAll(e.getCells());
                } else {
                    coverData.add(e);
                }
            });
        }
        // Dupont entries follow the same rule. Because coverData grows while a list is processed,
        // two entries of one list with the same dataset and view also end up in one entry.
        if (CollectionUtils.isNotEmpty(dupontCoverData)) {
            dupontCoverData.forEach(e -> {
                Optional<SaveDto> optional = coverData.stream()
                    .filter(p -> p.getDatasetId().equals(e.getDatasetId()) && p.getViewId().equals(e.getViewId())).findFirst();
                if (optional.isPresent()) {
                    optional.get().getCells().addAll(e.getCells());
                } else {
                    coverData.add(e);
                }
            });
        }
        // Table2 entries are merged next; the fixed order decides which SaveDto receives the cells
        // when several lists share a dataset and view.
        if (CollectionUtils.isNotEmpty(table2CoverData)) {
            table2CoverData.forEach(e -> {
                Optional<SaveDto> optional = coverData.stream()
                    .filter(p -> p.getDatasetId().equals(e.getDatasetId()) && p.getViewId().equals(e.getViewId())).findFirst();
                if (optional.isPresent()) {
                    optional.get().getCells().addAll(e.getCells());
                } else {
                    coverData.add(e);
                }
            });
        }
        // Predict entries are merged last under the same matching rule, so their cells are
        // appended after those of every other type.
        if (CollectionUtils.isNotEmpty(forecastCoverData)) {
            forecastCoverData.forEach(e -> {
                Optional<SaveDto> optional = coverData.stream()
                    .filter(p -> p.getDatasetId().equals(e.getDatasetId()) && p.getViewId().equals(e.getViewId())).findFirst();
                if (optional.isPresent()) {
                    optional.get().getCells().addAll(e.getCells());
                } else {
                    coverData.add(e);
                }
            });
        }
        // The result holds one entry per distinct dataset and view pair, apart from duplicates
        // already present in the slider list.
        return coverData;
    }

}
