/*
 * Builds one time-series forecast request from a JSON parameter string, runs it, and reads back
 * the stored result for display. The constructor parses the JSON into fields and a PredParam. It
 * resolves the model and dataset, chooses default members and dimension views, forms a single
 * prediction target and any regression factors, then prepares the canvas and sandbox. doPredict
 * sends PredParam to the remote predict service and polls the record until it completes.
 * getPredData loads the stored forecast for a target hash and adds yearly totals, a growth rate,
 * axis labels and factor names, taken from sandbox cell queries whose members getTotalQueryDim
 * assembles.
 */
package kd.epm.eb.business.forecast.gpt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.business.forecast.PredictRecordService;
import kd.epm.eb.business.forecast.PredictResultService;
import kd.epm.eb.business.forecast.QueryService;
import kd.epm.eb.business.forecast.helper.ForecastChartHelper;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.MemberDto;
import kd.epm.eb.business.forecast.model.PredFactor;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.business.forecast.model.PredParam;
import kd.epm.eb.business.forecast.model.PredTarget;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Instances are stateful: the constructor sets every field, doPredict runs the forecast, and
 * getPredData then reads results using the same canvas, sandbox, views and default members.
 */
public class GptForecast {

    /**
     * Shared logger for the prediction result size, timing and the query dimensions and cells of
     * the total and rate lookups.
     */
    private static final Log log = LogFactory.getLog(GptForecast.class);

    /**
     * Resolved from the "model" number in the parameter and used for every cache lookup, remote
     * call and query.
     */
    private long modelId;
    private long datasetId;
    /**
     * Set by initCanvasAndSandbox; doPredict sends it with the request and getPredData reads
     * stored models by it.
     */
    private Long canvasId;
    private Long sandboxId;
    private IModelCacheHelper modelCache;
    private List<Dimension> dimensionList;

    /**
     * Raw parsed parameter, read by each init step during construction.
     */
    private JSONObject paramObj;
    /**
     * 写数维度设置
     */
    private Map<String, String> writeDimMap;
    /**
     * 默认维度维值
     */
    private Map<String, String> defaultDimMap;

    /**
     * Dimension number to its dataset default view id; dimensions without a view have no entry, so
     * lookups for them pass a null view.
     */
    private Map<String, Long> dimViewMap;

    /**
     * Hash ids of the prediction targets, in the same order as targetMemList; doPredict returns
     * this list.
     */
    private List<Long> predDimHashList;
    private List<JSONObject> targetMemList;

    /**
     * Number of the dimension whose member names the target, read from "predDim".
     */
    private String targetDimNum;
    /**
     * 加法/乘法 (模式)
     */
    private boolean seasonal;
    /**
     * 假日调整
     */
    private boolean holiday;
    /**
     * 异常值处理
     */
    private String unusualFill;
    /**
     * 预测算法
     */
    private String useModel;

    private boolean autoWrite;
    /**
     * 样本容量
     */
    private int sampleLen;
    /**
     * Stays null when "start" or "end" is absent or empty; getPredData passes both to getYearList.
     */
    private String predStartNumber;
    private String predEndNumber;
    private PredParam predParam;
    /**
     * 数据单位配置 --- 科目、数据单位
     */
    private Map<String, String> dataUnitMap;
    /**
     * 回归因子配置
     */
    private List<Map<String, String>> regList;
    /**
     * Entries from "addReg" only, also appended to regList; getPredData uses it to flag factors as
     * new.
     */
    private List<Map<String, String>> addRegList;
    /**
     * 是否为预测操作
     */
    private final boolean isPredictAction;


    /**
     * Construction has side effects: it may delete canvas and sandbox data and, for a predict
     * action, may create a new sandbox.
     */
    public GptForecast(String param, boolean isPredictAction) {
        this.isPredictAction = isPredictAction;
        this.parseParam(param);
    }

    /**
     * The order of the steps matters: dataUnitMap, defaultDimMap and writeDimMap must exist before
     * initPredDimMem reads them, initPredDimMem fills dimViewMap before initPredRegressor looks up
     * members with it, and clearing runs before the canvas and sandbox ids are fetched.
     */
    private void parseParam(String param) {
        // 初始化参数
        this.predParam = new PredParam();

        // 默认参数
        this.setParamDefault();
        paramObj = JSON.parseObject(param);
        String modelNumber = paramObj.getString("model");
        String datasetNum = paramObj.getString("dataset");
        this.modelId = GptForecastService.getInstance().queryModelId(modelNumber);
        this.datasetId = GptForecastService.getInstance().queryDatasetId(this.modelId, datasetNum);
        // The model cache and the dataset's dimension list both depend on the ids resolved just
        // above.
        modelCache = ModelCacheContext.getOrCreate(modelId);
        dimensionList = modelCache.getDimensionList(datasetId);
        // target dim
        targetDimNum = paramObj.getString("predDim");

        // 初始化数据单位配置
        this.initDataUnitMap();

        // 默认维度维值
        this.initDefaultDimMap();

        // 初始化写数维度配置--- 注意：指定维度的成员
        this.initWriteDimMap();

        // 初始化样本容量
        this.initPredParam();

        // 初始化时间范围
        this.initPredTimeRange();

        // 初始化维度成员
        this.initPredDimMem();

        // 初始化回归因子
        this.initPredRegressor();

        // 删除画布上的数（可选）
        this.clearPredData();

        // 初始化画布和沙盒
        this.initCanvasAndSandbox();
    }

    /**
     * Fixed defaults, copied into predParam; no key of the parameter overrides them here.
     */
    private void setParamDefault() {
        // 加法/乘法 (模式)
        this.seasonal = true;
        // 假日调整
        this.holiday = true;
        // 异常值处理
        this.unusualFill = "linear";
        // 预测算法
        this.useModel = "prophet";
        // 自动写回画布
        this.autoWrite = true;

        predParam.setSeasonal(seasonal);
        predParam.setHoliday(holiday);
        predParam.setUnFill(unusualFill);
        predParam.setUseModel(useModel);
        predParam.setAutoWrite(autoWrite);
    }

    private void initDefaultDimMap() {
        String dimMemStr = paramObj.getString("dims");
        JSONObject dataUnitObj = JSON.parseObject(dimMemStr);
        // Values are stringified; if two keys collide the later value wins.
        defaultDimMap = dataUnitObj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2));
    }

    private void initWriteDimMap() {
        String dimMemStr = paramObj.getString("writeDim");
        JSONObject dataUnitObj = JSON.parseObject(dimMemStr);
        writeDimMap = dataUnitObj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2));
    }

    private void initPredParam() {
        if (Objects.nonNull(paramObj.get("sample"))) {
            // When "sample" is absent, sampleLen keeps its int default of 0 and that is what bpNum
            // receives.
            this.sampleLen = paramObj.getInteger("sample");
        }
        predParam.setBpNum(sampleLen);
    }

    private void initPredTimeRange() {
        // Each bound is set on predParam only when given; otherwise both the number field and the
        // bound stay unset.
        if (StringUtils.isNotEmpty(paramObj.getString("start"))) {
            this.predStartNumber = paramObj.getString("start");
            MemberDto memberDto = new MemberDto();
            memberDto.setNumber(this.predStartNumber);
            predParam.setBpStart(memberDto);
        }
        if (StringUtils.isNotEmpty(paramObj.getString("end"))) {
            this.predEndNumber = paramObj.getString("end");
            MemberDto memberDto = new MemberDto();
            memberDto.setNumber(this.predEndNumber);
            predParam.setBpEnd(memberDto);
        }
    }

    private void initPredDimMem() {
        dimViewMap = new HashMap<>(dimensionList.size());
        // 默认维度维值
        Map<String, String> defaultDim = new HashMap<>();

        // ===== 初始化维度视图
        dimensionList.forEach(dimension -> {
            String dimNumber = dimension.getNumber();
            // 维度视图
            if(!View.NoViewDimNums.contains(dimNumber)) {
                Long dimDefaultViewId = this.getDimDefaultView(modelCache, datasetId, dimNumber);
                if (IDUtils.isNotEmptyLong(dimDefaultViewId)) {
                    dimViewMap.put(dimNumber, dimDefaultViewId);
                }
            }

            // BudgetPeriod gets no default member; the time range comes from bpStart and bpEnd
            // instead.
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                return;
            }
            // A dimension without a "dims" entry falls back to its none member, so every other
            // dimension has exactly one member.
            String memNumber = defaultDimMap.get(dimNumber);
            if (StringUtils.isNotBlank(memNumber)) {
                defaultDim.put(dimNumber, memNumber);
            } else {
                defaultDim.put(dimNumber, dimension.getNoneNumber());
            }

        });

        // The list only ever holds the one defaultDim map, so there is exactly one target and one
        // hash id.
        List<Map<String, String>> predDimNumList = new ArrayList<>(20);
        predDimNumList.add(defaultDim);

        predDimHashList = new ArrayList<>(predDimNumList.size());
        targetMemList = new ArrayList<>(predDimNumList.size());
        String dimView = JSONObject.toJSONString(dimViewMap);

        List<PredTarget> targets = new ArrayList<>(predDimNumList.size());
        predDimNumList.forEach(allDimNum -> {
            Map<String, String> sampleDimNumMap = new HashMap<>(allDimNum);
            // The target member is looked up from the unmodified defaults, not from the write
            // overrides.
            Member targetMem = modelCache.getMember(targetDimNum, dimViewMap.get(targetDimNum), allDimNum.get(targetDimNum));
            Map<String, String> predDimNumMap = new HashMap<>(allDimNum);
            // Write members override defaults only in the written cell: with defaults {Version:
            // V1} and writeDim {Version: V2}, the sample map keeps V1 while the prediction map and
            // its hash use V2.
            if (MapUtils.isNotEmpty(writeDimMap)) {
                predDimNumMap.putAll(writeDimMap);
            }
            long dimHashId = PredictHelper.calcDimHashId(dimensionList, predDimNumMap);
            predDimHashList.add(dimHashId);
            targetMemList.add(new JSONObject().fluentPut("hashId", String.valueOf(dimHashId))
                    .fluentPut("num", targetMem.getNumber())
                    .fluentPut("name", targetMem.getName()));

            PredTarget target = new PredTarget();
            target.setName(targetMem.getName());
            target.setHashId(String.valueOf(dimHashId));
            target.setNumber(JSON.toJSONString(predDimNumMap));
            target.setSampleNumber(JSON.toJSONString(sampleDimNumMap));
            // The data unit is chosen by the Account member of the write map, using dataUnitMap.
            target.setDataUnit(PredictHelper.getMetricUnit(predDimNumMap.get(SysDimensionEnum.Account.getNumber()), dataUnitMap));
            target.setDimView(dimView);
            targets.add(target);
        });
        predParam.setTargets(targets);
    }

    /**
     * regList ends up holding the "reg" entries followed by the "addReg" entries; each entry
     * becomes one PredFactor.
     */
    private void initPredRegressor() {
        this.regList = new ArrayList<>(10);
        this.addRegList=new ArrayList<>(10);
        Object regressor = paramObj.get("reg");
        if (Objects.nonNull(regressor)) {
            List<JSONObject> objList = JSON.parseArray(regressor.toString(), JSONObject.class);
            this.regList = objList.stream()
                    .map(obj -> obj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2)))
                    .collect(Collectors.toList());
        }
        Object addRegressor = paramObj.get("addReg");
        if (Objects.nonNull(addRegressor)) {
            List<JSONObject> objList = JSON.parseArray(addRegressor.toString(), JSONObject.class);
            this.addRegList = objList.stream()
                    .map(obj -> obj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2)))
                    .collect(Collectors.toList());
            this.regList.addAll(this.addRegList);
        }
        List<PredFactor> factors = new ArrayList<>(regList.size());
        regList.forEach(reg -> {
            Map<String, String> members = new HashMap<>(16);
            dimensionList.forEach(dimension -> {
                String dimNumber = dimension.getNumber();
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                    return;
                }
                // Member priority for each non-period dimension: the entry's own number, then the
                // default member, then the dimension's none member.
                String memNumber=reg.get(dimNumber);
                if (StringUtils.isBlank(memNumber)) {
                    memNumber = defaultDimMap.get(dimNumber);
                    if (StringUtils.isBlank(memNumber)) {
                        memNumber = dimension.getNoneNumber();
                    }
                }
                // The member must exist under the dimension's view, since its id and name are read
                // without a null check.
                Member member = modelCache.getMember(dimNumber, dimViewMap.get(dimNumber), memNumber);
                MemberDto memberDto = new MemberDto();
                memberDto.setId(String.valueOf(member.getId()));
                memberDto.setNumber(memNumber);
                memberDto.setName(member.getName());
                // Each dimension is stored as a one-element JSON list with scope ONLY, so the
                // factor covers just that member.
                memberDto.setScope(String.valueOf(RangeEnum.ONLY.getIndex()));
                members.put(dimNumber, JSON.toJSONString(Collections.singletonList(memberDto)));
            });

            // The factor is named after its Account member, and its data unit is looked up by that
            // account number.
            List<MemberDto> accountMemberDtoList = JSON.parseArray(members.get(SysDimensionEnum.Account.getNumber()), MemberDto.class);
            MemberDto accountMember = accountMemberDtoList.get(0);
            String factorName = accountMember.getName();
            // Flattens the member lists back to plain numbers so the hash is computed the same way
            // as for targets.
            Map<String, String> cellDimMap = members.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, v -> {
                        List<MemberDto> memberDtoList = JSON.parseArray(v.getValue(), MemberDto.class);
                        return memberDtoList.get(0).getNumber();
                    }));
            long dimHashId = PredictHelper.calcDimHashId(dimensionList, cellDimMap);
            PredFactor predFactor = new PredFactor();
            predFactor.setName(factorName);
            predFactor.setHashId(String.valueOf(dimHashId));
            predFactor.setModel(String.valueOf(modelId));
            predFactor.setDataset(String.valueOf(datasetId));
            predFactor.setDimView(JSONObject.toJSONString(dimViewMap));
            predFactor.setDimConf(JSON.toJSONString(members));
            predFactor.setDataUnit(PredictHelper.getMetricUnit(accountMember.getNumber(), dataUnitMap));
            factors.add(predFactor);
        });
        predParam.setFactors(factors);

        initRegFactorMap();
    }

    private void initRegFactorMap() {

    }

    private void clearPredData() {
        Object clearBoxFlag = paramObj.get("clearPred");
        // Boolean.parseBoolean yields true only for "true", ignoring case; any other value skips
        // the deletion.
        if (Objects.nonNull(clearBoxFlag) && Boolean.parseBoolean(clearBoxFlag.toString())) {
            GptForecastService.getInstance().deleteCanvasSandbox();
        }
    }

    private void initCanvasAndSandbox() {
        GptForecastService.getInstance().initCanvasSandbox();
        Object newBoxFlag = paramObj.get("newBox");
        // A new sandbox is created only for a predict action, even when "newBox" is true.
        if (isPredictAction && Objects.nonNull(newBoxFlag) && Boolean.parseBoolean(newBoxFlag.toString())) {
            // 创建新的沙盒
            GptForecastService.getInstance().createNewBox();
        }
        // Left is the canvas id and right the sandbox id, read after any deletion or new-sandbox
        // step above.
        Pair<Long, Long> canvasAndBoxId = GptForecastService.getInstance().getCanvasAndBoxId();
        this.canvasId = canvasAndBoxId.getLeft();
        this.sandboxId = canvasAndBoxId.getValue();
    }

    private Long getDimDefaultView(IModelCacheHelper modelCache, long datasetId, String dimNumber) {
        return IDUtils.toLong(modelCache.getViewByDataSetAndDimNumber(datasetId, dimNumber));
    }

    /**
     * Maps account numbers to unit strings; read by getMetricUnit during setup and by queryAmount
     * when scaling cell values.
     */
    private void initDataUnitMap() {
        String dataUnitStr = paramObj.getString("dataUnit");
        JSONObject dataUnitObj = JSON.parseObject(dataUnitStr);
        this.dataUnitMap = dataUnitObj.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().toString(), (o1, o2) -> o2));
    }

    public List<Long> doPredict() {

        Stopwatch stopwatch = Stopwatch.createStarted();
        List<PredModel> predModelList;
        try {
            // The remote predict call takes the serialized PredParam, model, dataset, two zero
            // ids, canvas and sandbox, and returns the record id that is polled below.
            long recordId = (long) DispatchServiceHelper.invokeBizService("epm", "eb",
                    "PredictService", "predict", new Object[]{JSON.toJSONString(predParam), modelId, datasetId, 0L, 0L,
                            canvasId, sandboxId});

            Future<List<PredModel>> future = EpmThreadPools.CommPools.submit(() -> {
                List<PredModel> predModelResult = new ArrayList<>(16);

                // Polls every 2 seconds for at most 90 waits, about 180 seconds in total.
                int waitCount = 0;
                // 等待预测完成，最长等待3分钟
                while (true) {
                    boolean complete = PredictRecordService.getInstance().isComplete(IDUtils.toLong(recordId));
                    if (complete) {
                        // After completion the task waits 3 more seconds before reading the
                        // record's results.
                        TimeUnit.SECONDS.sleep(3);
                        predModelResult = PredictResultService.getInstance().queryRecordResult(modelId, IDUtils.toLong(recordId), 1);
                        break;
                    }
                    // Running out of waits returns an empty list, which leads to the sample-data
                    // error below rather than a timeout.
                    if (waitCount >= 90) {
                        break;
                    }
                    TimeUnit.SECONDS.sleep(2);
                    waitCount++;
                }
                return predModelResult;
            }, RequestContext.get());
            try {
                // Five minutes bounds the wait on the task, above the roughly 183 seconds the
                // polling itself can take.
                predModelList = future.get(5, TimeUnit.MINUTES);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }

        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new KDBizException(e.getMessage());
        }
        log.info("EB-FORECAST predict predModelSize:{} cost:{}ms", predModelList.size(), stopwatch.elapsed(TimeUnit.MILLISECONDS));
        if (CollectionUtils.isEmpty(predModelList)) {
            throw new KDBizException(ResManager.loadKDString("没有足够的样本数据进行训练，请检查预测参数和用户数据权限。"
                    , "ForecastService_14", "epm-eb-business", new Object[0]));
        }

        log.info("EB-FORECAST predict and write totalCost:{}ms", stopwatch.elapsed(TimeUnit.MILLISECONDS));
        // Returns the target hash ids, not the models; the models serve only for the emptiness
        // check and the log.
        return predDimHashList;
    }

    public JSONObject getPredData(Long dimHashId) {
        // A null hash means the single target built in initPredDimMem.
        if (dimHashId == null) {
            dimHashId = predDimHashList.get(0);
        }
        List<PredModel> predModels = PredictRecordService.getInstance().queryDataByDimHash(modelId, dimHashId, 0L, 0L, canvasId, 2);
        if (CollectionUtils.isEmpty(predModels)) {
            return new JSONObject();
        }
        PredModel predModel = predModels.get(0);
        // When a second model is returned it is exposed as lastPredModel; otherwise lastPredModel
        // is null.
        PredModel lastPredModel = (predModels.size() < 2) ? null : predModels.get(1);

        String dataUnit = predModel.getDataUnit();
        String dataUnitStr = PredictHelper.getDataUnitStr(dataUnit);

        List<Year> yearList = PredictHelper.getYearList(predStartNumber, predEndNumber);
        // Totals and the rate use the first year of the range, or a fixed fallback year member
        // when the range yields no years.
        String predYearNumber = CollectionUtils.isEmpty(yearList) ? "FY2023" : "FY" + yearList.get(0);
        // Queried once here and passed to buildTotalAmount as the first year's value.
        float totalAmount = queryAmount(predModel, predYearNumber);

        JSONObject dataObj = new JSONObject();
        dataObj.put("predModel", predModel);
        dataObj.put("lastPredModel", lastPredModel);
        dataObj.put("targets", targetMemList);
        dataObj.put("totalAmount", totalAmount);
        dataObj.put("totalRate", this.getTotalRate(predModel, predYearNumber));
        dataObj.put("yearTotal", this.buildTotalAmount(predModel, dataUnitStr, yearList, totalAmount));
        dataObj.put("dataUnitStr", dataUnitStr);
        // The x axis lists the sample period labels followed by the prediction period labels, so
        // its length is the sum of both index lists.
        List<String> timeRangeList = ForecastChartHelper.formatTime(predModel.getSampleIndexList(),
                predModel.getPeriodType());
        timeRangeList.addAll(ForecastChartHelper.formatTime(predModel.getPredIndexList(),
                predModel.getPeriodType().intValue()));
        dataObj.put("xAxis", timeRangeList);

        if (CollectionUtils.isNotEmpty(predModel.getCorrList())) {
            predModel.getCorrList().forEach(obj -> {
                String memNum = obj.getString("num");
                // The holiday and seasonal entries are not accounts, so they keep their names and
                // are never flagged.
                if ("holiday".equals(memNum) || "seasonal".equals(memNum)) {
                    return;
                }
                // Account names are looked up with a null view; entries whose number is not found
                // keep their existing name.
                Member member = modelCache.getMember("Account", null, memNum);
                if (member != null) {
                    obj.put("name", member.getName());
                }
                // A factor is marked new when its account number matches the Account entry of an
                // "addReg" item.
                Optional<Map<String, String>> optional = addRegList.stream().filter(addRegMap -> addRegMap.get("Account").equals(memNum)).findFirst();
                if(optional.isPresent()) {
                    obj.put("new", true);
                }
            });
        }
        return dataObj;
    }

    /**
     * The first year's amount is the total amount getPredData has already queried for the same
     * period, so it is reused rather than queried again.
     */
    private List<JSONObject> buildTotalAmount(PredModel predModel, String dataUnitStr, List<Year> yearList, float firstYearAmount) {
        // firstYear is null only when the list is empty, and then the stream maps nothing.
        Year firstYear = yearList.isEmpty() ? null : yearList.get(0);
        return yearList.stream()
                .map(year -> {
                    JSONObject dataObj = new JSONObject();
                    float amount = year.equals(firstYear) ? firstYearAmount : this.queryAmount(predModel, "FY" + year);
                    // The label comes from a localized pattern filled with the year.
                    String name = String.format(ResManager.loadKDString("%s年合计", "ForecastPlugin_47", "epm-eb-formplugin", new Object[0]), year);
                    return dataObj.fluentPut("name", name).fluentPut("val", amount).fluentPut("unit", dataUnitStr);
                })
                .collect(Collectors.toList());
    }

    private float queryAmount(PredModel predModel, String bpNum) {
        // Works on a copy so the shared defaults keep no BudgetPeriod entry.
        Map<String, String> dimMemMap = new HashMap<>(defaultDimMap);
        dimMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), bpNum);
        Map<String, Set<String>> queryDim = getTotalQueryDim(datasetId, modelCache, predModel, dimMemMap);
        Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance()
                .queryCurrData(modelId, datasetId, sandboxId, queryDim, dimViewMap);
        log.info("queryTotalAmount sandboxId:{} queryDim:{} result:{}", sandboxId, queryDim, bgCellMap);
        float result = 0;
        if (MapUtils.isNotEmpty(bgCellMap)) {
            // Each set from getTotalQueryDim holds one member, so taking the first element
            // recovers the cell coordinates.
            Map<String, String> queryCellMap = queryDim.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().iterator().next()));

            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            // The unit is picked by the queried Account member and passed to getCellValue for
            // scaling.
            String unitStr = dataUnitMap.get(queryCellMap.get(SysDimensionEnum.Account.getNumber()));
            BigDecimal dataUnit = PredictHelper.getDataUnit(unitStr);
            Object cellValue = QueryService.getInstance().getCellValue(modelCache, queryCellMap, sortedDimList, bgCellMap, dataUnit);
            // The cell value must be a BigDecimal; it is rounded half up to two places, e.g.
            // 1234.565 becomes 1234.57, and the result is 0 when no cell is found.
            result = ((BigDecimal) cellValue).setScale(2, RoundingMode.HALF_UP).floatValue();
        }
        return result;
    }

    /**
     * Rebuilds one cell's coordinates from the model's member list, which is read positionally in
     * the dataset's dimension order with BudgetPeriod skipped.
     */
    private Map<String, Set<String>> getTotalQueryDim(long datasetId, IModelCacheHelper modelCache,
                                                      PredModel predModel, Map<String, String> dimMemMap) {
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        List<String> members = predModel.getMembers();
        Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
        AtomicInteger index = new AtomicInteger(0);
        sortedDimList.forEach(dim -> {
            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dim)) {
                memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), dimMemMap.get(SysDimensionEnum.BudgetPeriod.getNumber()));
            } else {
                // The index advances only for non-period dimensions: with dimensions [Account,
                // BudgetPeriod, Entity, Version] and members [A1, E1], Account gets A1, Entity
                // gets E1 and Version falls back to its none member.
                int j = index.getAndIncrement();
                if (j >= members.size()) {
                    Dimension dimension = modelCache.getDimension(dim);
                    memberMap.put(dim, dimension.getNoneNumber());
                } else {
                    memberMap.put(dim, members.get(j));
                }
                // Members given by the caller override the positional ones, so in queryAmount
                // every default dimension takes its default member.
                if (dimMemMap.containsKey(dim)) {
                    memberMap.put(dim, dimMemMap.get(dim));
                }
            }
        });
        // Each dimension maps to a one-element set, the form queryCurrData takes.
        return memberMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, v -> Sets.newHashSet(v.getValue())));
    }

    /**
     * Reads the growth-rate cell for the year by switching ChangeType and Metric members and
     * converts it to a percentage; it returns 0 when no cell is found.
     */
    private float getTotalRate(PredModel predModel, String predYearNumber) {
        Map<String, String> dimMemMap = new HashMap<>(defaultDimMap);
        dimMemMap.put(SysDimensionEnum.ChangeType.getNumber(), "GrowthRate");
        dimMemMap.put(SysDimensionEnum.Metric.getNumber(), "Percentage");
        dimMemMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), predYearNumber);

        Map<String, Set<String>> queryDim = getTotalQueryDim(datasetId, modelCache, predModel, dimMemMap);
        Map<MembersKey, BGCell> bgCellMap = QueryService.getInstance()
                .queryCurrData(modelId, datasetId, sandboxId, queryDim, dimViewMap);
        log.info("queryTotalRate queryDim:{} result:{}", queryDim, bgCellMap);
        float result = 0;
        if (MapUtils.isNotEmpty(bgCellMap)) {
            // Only the first returned cell is used.
            BGCell bgCell = Lists.newArrayList(bgCellMap.values()).get(0);
            Object value = bgCell.getValue();
            // Long and BigDecimal values are both scaled by 100 and rounded half up to two places,
            // e.g. 0.1234 becomes 12.34.
            if (value instanceof Long) {
                result = BigDecimal.valueOf((Long) value).multiply(new BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_UP).floatValue();
            } else {

                result = ((BigDecimal) value).multiply(new BigDecimal(100))
                        .setScale(2, RoundingMode.HALF_UP).floatValue();
            }
        }
        return result;
    }
}
