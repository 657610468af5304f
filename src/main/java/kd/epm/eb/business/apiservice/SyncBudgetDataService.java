/*
 * Writes budget rows into a model's OLAP cube through the Shrek save API, and lists a model's
 * dimensions for API callers. syncData and syncActualData follow the same path: parse the JSON
 * request, resolve the model and its cache, turn each row into member numbers with getMemberMeta,
 * and add the row's value to an IShrekSave that try-with-resources closes. A row that fails is
 * collected and returned without stopping the batch. A failure of the saver itself aborts the call
 * with a KDBizException. getDimensionInfo reads the same model cache and writes nothing.
 */
package kd.epm.eb.business.apiservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.apiservice.entity.DimensionResponse;
import kd.epm.eb.business.apiservice.entity.SyncDataRequest;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekIdCodeUtils;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.LogStats;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 预算数据同步服务类
 */
public class SyncBudgetDataService {
    
    /**
     * Holder class: the instance is built the first time getInstance touches this class, which
     * gives one shared, lazily created service without explicit locking.
     */
    private static class InnerClass {
        private static SyncBudgetDataService instance = new SyncBudgetDataService();
    }
    
    public static SyncBudgetDataService getInstance() {
        return InnerClass.instance;
    }
    
    private SyncBudgetDataService() {
        
    }
    
    private static final Log log = LogFactory.getLog(SyncBudgetDataService.class);
    
    /**
     * Dimension numbers left out of the getDimensionInfo result; only that method reads this
     * array.
     */
    private static String[] ignoreDim = new String[] {
            SysDimensionEnum.DataType.getNumber(),
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Process.getNumber()
    };
    
    
    /**
     * Returns one map per rejected row. errData holds the original row, and errMsg holds the
     * exception message, or the exception class name when the message is null. An empty list means
     * every row was handed to the saver.
     */
    public List syncData(String json) {
        List errList = new ArrayList(10);
        log.info("param:" + json);
        SyncDataRequest request = JSON.parseObject(json, SyncDataRequest.class);
        // An empty data list returns the empty error list before any model lookup or saver is
        // opened.
        if (request.getDatas().isEmpty()) {
            log.warn("同步数据为空");
            return errList;
        }
        log.info("data_size:" + request.getDatas().size());
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-" + "syncData");
        stats.addInfo("data_size:" + request.getDatas().size());
        
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        
        List<Dimension> dimensions = modelCache.getDimensionList();
        Dataset dataset = new Dataset(modelId, request.getModelNumber());
        // The saver is bound to the model, a Dataset built from the model id and number, and the
        // model's dimension numbers. An exception raised while opening or closing it lands in the
        // outer catch, not the per-row one.
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveData(modelCache.getModelobj(), dataset, modelCache.getDimensionNums(), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for (Map<String, String> data : request.getDatas()) {
                // Per-row try. A missing dimension, an unknown member, or a missing or non-numeric
                // value (NullPointerException or NumberFormatException from BigDecimal) is
                // recorded for that row, and the loop goes on with the next one.
                try {
                    String[] memberMeta = getMemberMeta(modelCache, dimensions, data);
                    BigDecimal value = new BigDecimal(data.get("value"));
                    shrekOlapSave.add(memberMeta, value);
                } catch (Exception e) {
                    log.error(e);
                    errList.add(ImmutableMap.of("errData", data, "errMsg", StringUtils.defaultString(e.getMessage(), e.getClass().getName())));
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("数据保存异常。%1", "SyncBudgetDataService_03", "epm-eb-business", e.getMessage()));
        } finally {
            stats.addInfo("end-" + "syncData");
            log.info(stats.toString());
        }
        return errList;
    }
    
    /**
     * 同步实际数据
     */
    public List syncActualData(String json) {
        List errList = new ArrayList(10);
        log.info("param:" + json);
        SyncDataRequest request = JSON.parseObject(json, SyncDataRequest.class);
        if (request.getDatas().isEmpty()) {
            log.warn("同步数据为空");
            return errList;
        }
        log.info("data_size:" + request.getDatas().size());
        LogStats stats = new LogStats("budget-shrek-log : ");
        stats.addInfo("begin-" + "syncActualData");
        stats.addInfo("data_size:" + request.getDatas().size());
        
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        
        List<Dimension> dimensions = modelCache.getDimensionList();
        // Unlike syncData, the saver comes from saveDataByIncrement and takes no Dataset; row
        // handling and error collection are the same.
        try (IShrekSave shrekOlapSave = ShrekOlapServiceHelper.saveDataByIncrement(
                modelCache.getModelobj(), modelCache.getDimensionNums(), ShrekIdCodeUtils.getDefaultIdCodes(stats))) {
            for (Map<String, String> data : request.getDatas()) {
                try {
                    String[] memberMeta = getMemberMeta(modelCache, dimensions, data);
                    BigDecimal value = new BigDecimal(data.get("value"));
                    shrekOlapSave.add(memberMeta, value);
                } catch (Exception e) {
                    log.error(e);
                    errList.add(ImmutableMap.of("errData", data, "errMsg", StringUtils.defaultString(e.getMessage(), e.getClass().getName())));
                }
            }
        } catch (Exception e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("数据保存异常。%1", "SyncBudgetDataService_03", "epm-eb-business", e.getMessage()));
        } finally {
            stats.addInfo("end-" + "syncActualData");
            log.info(stats.toString());
        }
        return errList;
        
    }
    
    /**
     * Builds the member-number coordinate for one row, one entry per dimension, in the order of
     * the given list. Scenario and Process always get NoScenario and IRpt, whatever the row holds.
     * Every other dimension needs a non-blank value under its dimension number that exists as a
     * member in the model cache, otherwise a KDBizException rejects the row. Example: dimensions
     * D1, Scenario, D2, Process and row {D1: E1, D2: A1} give [E1, NoScenario, A1, IRpt].
     */
    private String[] getMemberMeta(IModelCacheHelper modelCache, List<Dimension> dimensions, Map<String, String> data) {
        String[] memberMeta = new String[0];
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            String memberNubmer = data.get(dimNumber);
            
            if (SysDimensionEnum.Scenario.getNumber().equals(dimNumber)) {
                memberMeta = ArrayUtils.add(memberMeta, "NoScenario");
                continue;
            }
            if (SysDimensionEnum.Process.getNumber().equals(dimNumber)) {
                memberMeta = ArrayUtils.add(memberMeta, "IRpt");
                continue;
            }
            
            if (StringUtils.isBlank(memberNubmer)) {
                log.error("缺失维度：" + dimNumber);
                throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)", "SyncBudgetDataService_02", "epm-eb-business", dimNumber));
            }
            // Looks the member up by dimension number and member number, with null as the middle
            // argument; a null result means the number is unknown in this model.
            if (modelCache.getMember(dimNumber, null, memberNubmer) == null) {
                log.error("成员不存在：" + memberNubmer);
                throw new KDBizException(ResManager.loadResFormat("成员不存在(%1)", "SyncBudgetDataService_07", "epm-eb-business", memberNubmer));
            }
    
            memberMeta = ArrayUtils.add(memberMeta, memberNubmer);
        }
        return memberMeta;
    }
    
    /**
     * 获取指定模型的维度信息
     */
    public List<DimensionResponse> getDimensionInfo(String json) {
        log.info("param:" + json);
        JSONObject jo = JSON.parseObject(json);
        String modelNumber = jo.getString("modelNumber");
        
        DynamicObject model = SyncCommonService.getInstance().getModelObj(modelNumber);
        
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(model.getLong("id"));
        
        List<Dimension> dimensions = modelCache.getDimensionList();
        // Keeps the model's dimension order, drops the DataType, Scenario and Process dimensions,
        // and maps each remaining one to its number and name.
        return dimensions.stream().filter(e -> !ArrayUtils.contains(ignoreDim, e.getNumber())).map(e -> Builder.of(DimensionResponse::new)
                .with(DimensionResponse::setDimensionNumber, e.getNumber())
                .with(DimensionResponse::setGetDimensionName, e.getName())
                .build()).collect(Collectors.toList());
    }
    
    
    
}
