/*
 * Writes externally supplied figures into a dataset through the OLAP service one record at a time,
 * and lists the dimensions such a record has to carry. syncData and syncActualData follow the same
 * path: parse the JSON into SyncBgmDataRequest, resolve the model and dataset through
 * SyncCommonService, and take the dataset's dimension list from the model cache. Each data map is
 * then turned into an ordered member array by getMemberMeta and sent as a one-cell request; the
 * two methods differ only in calling save or saveByAdd. Because each record is saved in its own
 * try block, a failing record is added to the returned error list and the rest are still written.
 * getDimensionInfo returns the same dimension list as number and name pairs.
 */
package kd.epm.eb.business.apiservice;

import com.alibaba.fastjson.JSON;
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
import kd.epm.eb.business.apiservice.entity.SyncBgmDataRequest;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.Builder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.OlapServiceCaller;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.impl.utils.KDOlapRequestUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 处理外部预算系统数据同步
 */
public class SyncBgmBudgetDataService {

    private SyncBgmBudgetDataService() {

    }

    private static class InnerClass {
        private static SyncBgmBudgetDataService instance = new SyncBgmBudgetDataService();
    }

    public static SyncBgmBudgetDataService getInstance() {
        return InnerClass.instance;
    }

    private static final Log log = LogFactory.getLog(SyncBgmBudgetDataService.class);

    /**
     * Returns a list of maps, each holding the rejected input record under errData and its message
     * under errMsg; an empty list means there was no data or every record was saved.
     */
    public List syncData(String json) {
        List errList = new ArrayList<>(10);
        log.info("param:" + json);
        SyncBgmDataRequest request = JSON.parseObject(json, SyncBgmDataRequest.class);

        if (request.getDatas().isEmpty()) {
            log.warn("同步数据为空");
            return errList;
        }

        log.info("data_size:" + request.getDatas().size());

        //获取模型
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        //获取数据集-业务模型
        DynamicObject bizModelObj = SyncCommonService.getInstance().getBizModelObj(modelId, request.getBizModelNumber());
        long dataSetId = bizModelObj.getLong("id");
        //数据集对应的业务模型
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        //请求服务
        OlapServiceCaller olapServiceCaller = new OlapServiceCaller();
        //启用维度
        List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
        //写回OLAP服务
        List<IKDCell> cells = new ArrayList<>(1);
        // Records are processed one after another; cells is cleared before each add, so every
        // request carries exactly one cell.
        for (Map<String, String> data : request.getDatas()) {
            try {
                //维度成员
                String[] memberMeta = getMemberMeta(modelCache, dimensions, data, dataSetId);

                // The figure comes from the "value" key, for example "12.50" gives 12.50; a
                // missing or non-numeric value throws, and the record ends up in the error list.
                BigDecimal value = new BigDecimal(data.get("value"));
                IKDCell cell = KDCell.of(memberMeta, value);

                cells.clear();
                cells.add(cell);
                IKDOlapRequest req = KDOlapRequestUtils.of( UserUtils.getUserId(),modelId,bizModelId, dataSetId, cells);
                // Each record builds a new request, so both properties are set again on every
                // request before it is saved.
                req.getProperties().setPropertyValue("IGNORE_PERM_SAVE", new KDValue("true"));
                req.getProperties().setPropertyValue("IGNORE_CALC", new KDValue("true"));
                olapServiceCaller.save(req);
            } catch (Exception e) {
                log.error(e);
                // ImmutableMap.of rejects null values, so String.valueOf turns a null exception
                // message into the text "null" instead of causing a second exception here.
                errList.add(ImmutableMap.of("errData", data, "errMsg", String.valueOf(e.getMessage())));
            }
        }
        return errList;
    }

    /**
     * Takes the same path as syncData, including the error list, and differs only in sending each
     * one-cell request through saveByAdd instead of save.
     */
    public List syncActualData(String json){
        List errList = new ArrayList<>(10);
        log.info("param:" + json);
        SyncBgmDataRequest request = JSON.parseObject(json, SyncBgmDataRequest.class);

        if (request.getDatas().isEmpty()) {
            log.warn("同步数据为空");
            return errList;
        }

        log.info("data_size:" + request.getDatas().size());

        //获取模型
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        //获取数据集-业务模型
        DynamicObject bizModelObj = SyncCommonService.getInstance().getBizModelObj(modelId, request.getBizModelNumber());
        long dataSetId = bizModelObj.getLong("id");
        //数据集对应的业务模型
        Long bizModelId = modelCache.getBusModelByDataSet(dataSetId);
        //启用维度
        List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
        //请求服务
        OlapServiceCaller olapServiceCaller = new OlapServiceCaller();
        //写回OLAP服务
        List<IKDCell> cells = new ArrayList<>(1);
        for (Map<String, String> data : request.getDatas()) {
            try {
                //维度成员
                String[] memberMeta = getMemberMeta(modelCache, dimensions, data, dataSetId);

                BigDecimal value = new BigDecimal(data.get("value"));
                IKDCell cell = KDCell.of(memberMeta, value);

                cells.clear();
                cells.add(cell);
                IKDOlapRequest req = KDOlapRequestUtils.of( UserUtils.getUserId(),modelId,bizModelId, dataSetId, cells);
                req.getProperties().setPropertyValue("IGNORE_PERM_SAVE", new KDValue("true"));
                req.getProperties().setPropertyValue("IGNORE_CALC", new KDValue("true"));
                olapServiceCaller.saveByAdd(req);
            } catch (Exception e) {
                log.error(e);
                errList.add(ImmutableMap.of("errData", data, "errMsg", String.valueOf(e.getMessage())));
            }
        }
        return errList;
    }

    /**
     * Builds the member array in the order of dimensions, so each position matches the dataset's
     * dimension at that index. Every dimension must appear in data with a non-blank member number,
     * and keys that are not dimensions, such as "value", are ignored. For example, dimensions
     * Account and Entity with data {Account:A1, Entity:E1, value:5} give ["A1","E1"].
     */
    private String[] getMemberMeta(IModelCacheHelper modelCache, List<Dimension> dimensions, Map<String, String> data, long dataSetId) {
        String[] memberMeta = new String[0];
        for (Dimension dim : dimensions) {
            String dimNumber = dim.getNumber();
            String memberNubmer = data.get(dimNumber);
            if (StringUtils.isBlank(memberNubmer)) {
                log.error("缺失维度：" + dimNumber);
                throw new KDBizException(ResManager.loadResFormat("缺失维度(%1)", "SyncBudgetDataService_02", "epm-eb-business", dimNumber));
            }
            Member member = modelCache.getMember(dimNumber, null, memberNubmer);
            if (member == null) {
                log.error("成员不存在：" + memberNubmer);
                throw new KDBizException(ResManager.loadResFormat("成员不存在(%1)", "SyncBudgetDataService_07", "epm-eb-business", memberNubmer));
            }
            //科目是否属于该数据集
            if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && !member.getDatasetId().equals(dataSetId)) {
                log.error("科目不属于该数据集：" + memberNubmer);
                throw new KDBizException(ResManager.loadResFormat("科目(%1)不属于该数据集", "SyncBgmBudgetDataService_01", "epm-eb-business", memberNubmer));
            }
            // ArrayUtils.add returns a new array one element longer, so the array grows from the
            // empty start by one member per dimension.
            memberMeta = ArrayUtils.add(memberMeta, memberNubmer);
        }
        return memberMeta;
    }

    /**
     * Returns the dataset's dimensions in the order used by getMemberMeta, which tells a caller
     * which keys each record passed to syncData or syncActualData must contain.
     */
    public List<DimensionResponse> getDimensionInfo(String json) {
        log.info("param:" + json);
        SyncBgmDataRequest request = JSON.parseObject(json, SyncBgmDataRequest.class);

        //获取模型
        DynamicObject model = SyncCommonService.getInstance().getModelObj(request.getModelNumber());
        long modelId = model.getLong("id");
        //获取数据集-业务模型
        DynamicObject bizModelObj = SyncCommonService.getInstance().getBizModelObj(modelId, request.getBizModelNumber());
        long dataSetId = bizModelObj.getLong("id");

        //模型缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> dimensions = modelCache.getDimensionList(dataSetId);
        // The dimension name is stored through setGetDimensionName, the setter the response type
        // provides for it.
        return dimensions.stream()
                .map(e -> Builder.of(DimensionResponse::new)
                        .with(DimensionResponse::setDimensionNumber, e.getNumber())
                        .with(DimensionResponse::setGetDimensionName, e.getName())
                        .build()).collect(Collectors.toList());
    }
}
