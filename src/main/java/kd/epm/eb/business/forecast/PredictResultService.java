/*
 * Stores and reads forecast result rows, one row per dimension-member combination under a forecast
 * record, and moves each row from INIT through DOING or PREDICT to SUCCESS or FAIL. create builds
 * an unsaved INIT entity object. updateDoing and updateStatus change status with conditional SQL,
 * and update fills the row with forecast output by turning PredModel lists into comma-separated
 * text columns. Readers map rows to PredictResult through transToResultModel, then to PredModel
 * through transToPredModel, which parses those columns back. After a status change, recordStatus
 * rolls the results up into the parent record's status once none is still pending.
 */
package kd.epm.eb.business.forecast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.forecast.entity.PredictResult;
import kd.epm.eb.business.forecast.helper.PredictHelper;
import kd.epm.eb.business.forecast.model.PredModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description: 预测结果表结构服务【预测记录头 : 预测结果明细 = 1 : N】
 */
public class PredictResultService {

    private static final Log log = LogFactory.getLog(PredictResultService.class);
    /**
     * Form name used by every ORM and service-helper call here; the raw SQL statements below write
     * to table t_eb_predict_result instead, so the two must refer to the same storage.
     */
    private static final String ENTITY_NAME = "eb_predict_result";
    /**
     * Rows per page for getTotalPage and queryRecordResult; pages are numbered from 1.
     */
    private static final int PAGE_SIZE = 50;
    /**
     * Every column transToResultModel reads; a row queried with fewer columns, such as the id and
     * dimhash that querySuccessResult returns, must not be passed to it.
     */
    private static final String ALL_FIELD = "id, name, dimhash, recordid, entity, account, members, dimview, dataunit, periodtype, " +
            " metric, predindex, preddata, fitdata, sampleindex, sampledata, confidencemin, confidencemax, corr, status, reason, " +
            "requestid, autowrite, factorname, modifierid, modifydate";

    /**
     * Holder idiom: the JVM creates the single instance lazily and thread-safely the first time
     * getInstance touches this class.
     */
    private static class InnerClass {
        private static final PredictResultService instance = new PredictResultService();
    }

    public static PredictResultService getInstance() {
        return InnerClass.instance;
    }

    /**
     * Private so getInstance is the only way to obtain the service.
     */
    private PredictResultService() {
    }

    /**
     * 根据预测记录id，获取预测个数
     *
     * @param recordId 记录id
     * @return int 预测个数
     */
    public int queryAllCount(long recordId) {
        // Counts by loading every matching id and taking the collection size, so it agrees with
        // getTotalCount but fetches one row per result.
        QFilter qFilter = new QFilter("recordid", "=", recordId);
        DynamicObjectCollection count = QueryServiceHelper.query(ENTITY_NAME, "id", qFilter.toArray());
        return count.size();
    }

    /**
     * 根据预测记录id，获取已预测个数
     *
     * @param recordId 记录id
     * @return int 已预测个数
     */
    public int queryCompleteCount(long recordId) {
        // Counts only finished-successfully results; comparing it with queryAllCount shows
        // progress, while failed results count toward neither completion nor pending.
        QFilter qFilter = new QFilter("recordid", "=", recordId)
                .and("status", "=", ForecastConstants.Status.SUCCESS.getValue());
        DynamicObjectCollection count = QueryServiceHelper.query(ENTITY_NAME, "id", qFilter.toArray());
        return count.size();
    }

    /**
     * 根据记录id集合，获取正在预测的预测结果
     *
     * @param recordIds 预测记录Id集合
     * @return 预测结果列表
     */
    public List<PredictResult> queryPredict(List<Long> recordIds) {
        // INIT, DOING and PREDICT together mean "not yet finished"; this is the same set that
        // updateStatus is allowed to overwrite.
        QFilter qFilter = new QFilter("recordid", "in", recordIds)
                .and("status", "in", Lists.newArrayList(
                        ForecastConstants.Status.INIT.getValue(),
                        ForecastConstants.Status.DOING.getValue(),
                        ForecastConstants.Status.PREDICT.getValue()
                ));
        DynamicObjectCollection dyObjs = QueryServiceHelper.query(ENTITY_NAME, ALL_FIELD, new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(dyObjs)) {
            return Collections.emptyList();
        }
        // Returns raw PredictResult objects, without the parsed lists that transToPredModel would
        // add.
        return dyObjs.stream().map(this::transToResultModel).collect(Collectors.toList());
    }

    /**
     * 根据预测结果Id集合，获取预测详情
     *
     * @param ids 预测结果Id集合
     * @return 预测模型列表
     */
    public List<PredModel> query(List<Long> ids) {
        // Short-circuits an empty id list so no "in ()" filter is sent to the query.
        if (CollectionUtils.isEmpty(ids)) {
            return Collections.emptyList();
        }
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection dyObjs = QueryServiceHelper.query(ENTITY_NAME, ALL_FIELD, new QFilter[]{qFilter});
        if (CollectionUtils.isEmpty(dyObjs)) {
            return Collections.emptyList();
        }
        // The model id is null here, so transToPredModel skips period-name lookup and
        // predIndexNameList stays unset.
        return dyObjs.stream()
                .map(dyObj -> transToPredModel(null, transToResultModel(dyObj)))
                .collect(Collectors.toList());
    }

    /**
     * 根据 指标维度成员值hash 查找 预测结果对象
     *
     * @param modelId  模型Id
     * @param recordId 记录Id
     * @param dimHashId    维度成员值hash标识
     * @return 预测模型
     */
    public PredModel queryByDimHash(Long modelId, long recordId, long dimHashId) {
        // Record id plus dimension hash is expected to pick out one result; queryOne returns a
        // single row for it.
        QFilter qFilter = new QFilter("dimhash", "=", dimHashId).and("recordid", "=", recordId);
        DynamicObject dyObj = QueryServiceHelper.queryOne(ENTITY_NAME, ALL_FIELD, new QFilter[]{qFilter});
        if (dyObj != null) {
            return transToPredModel(modelId, transToResultModel(dyObj));
        }
        return null;
    }

    /**
     * 根据预测记录id，查询已经预测成功的数据
     *
     * @param recordId 记录id
     * @return DynamicObjectCollection
     */
    public DynamicObjectCollection querySuccessResult(long recordId) {
        // Selects only id and dimhash, enough for callers to tell which combinations already
        // succeeded, but too few columns for transToResultModel.
        QFilter qFilter = new QFilter("recordid", "=", recordId)
                .and("status", "=", ForecastConstants.Status.SUCCESS.getValue());
        return QueryServiceHelper.query(ENTITY_NAME, "id, dimhash", new QFilter[]{qFilter});
    }

    /**
     * 根据预测记录id，获取当前的预测结果列表是否存在下一页
     *
     * @param recordId 记录id
     * @param currPage 当前页码
     * @return boolean
     */
    public boolean hasNextPage(long recordId, int currPage) {
        // Example: 120 results give 3 pages, so page 2 has a next page and page 3 does not.
        int totalPage = getTotalPage(recordId);
        return currPage < totalPage;
    }

    /**
     * 获取预测结果的总页数
     *
     * @param recordId 记录id
     * @return int
     */
    public int getTotalPage(long recordId) {
        int totalCount = getTotalCount(recordId);
        // Ceiling division: 100 rows give 100/50 = 2 pages, 101 rows give 101/50 + 1 = 3 pages,
        // and 0 rows give 0 pages.
        return totalCount % PAGE_SIZE == 0
                ? totalCount / PAGE_SIZE
                : totalCount / PAGE_SIZE + 1;
    }

    /**
     * 获取预测结果的总条数
     *
     * @param recordId 记录id
     * @return int
     */
    public int getTotalCount(long recordId) {
        QFilter qFilter = new QFilter("recordid", "=", recordId);
        ORM orm = ORM.create();
        int count = 0;
        // Runs a count(1) aggregate, so only one row comes back rather than every result.
        DataSet ds = orm.queryDataSet(
                ENTITY_NAME,
                ENTITY_NAME,
                "count(1) as count",
                new QFilter[]{qFilter});
        // A missing dataset is reported as zero results.
        if (ds == null) {
            return count;
        }
        // The aggregate yields one row; the loop keeps the value of the last row read.
        while (ds.hasNext()) {
            count = ds.next().getInteger("count");
        }
        ds.close();
        return count;
    }

    /**
     * 根据 预测记录ID 获取  预测结果列表
     *
     * @param modelId  模型id
     * @param recordId 记录id
     * @param page     当前页码
     * @return 预测模型结果列表
     */
    public List<PredModel> queryRecordResult(Long modelId, long recordId, int page) {
        List<PredModel> predModelList;
        QFilter qFilter = new QFilter("recordid", "=", recordId);
        ORM orm = ORM.create();
        // Orders by id so pages are stable between calls; the offset for 1-based page p is (p - 1)
        // * 50, so page 3 starts at row 100.
        DataSet ds = orm.queryDataSet(
                ENTITY_NAME,
                ENTITY_NAME,
                ALL_FIELD,
                new QFilter[]{qFilter},
                "id",
                (page - 1) * PAGE_SIZE,
                PAGE_SIZE);
        if (ds == null) {
            return Collections.emptyList();
        }
        // Copies the rows into a plain collection before closing the dataset, because the stream
        // below runs after the close.
        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
        ds.close();
        // The nonNull filter has no effect today, since transToPredModel returns null only for a
        // null argument.
        predModelList = rows.stream()
                .map(dyObj -> transToPredModel(modelId, transToResultModel(dyObj)))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        return predModelList;
    }

    /**
     * 根据 预测记录Id集合 删除 预测结果记录
     *
     * @param recordList 记录Id集合
     */
    public void deleteByRecord(List<Long> recordList) {
        // Removes every result of the listed records whatever its status.
        QFilter qFilter = new QFilter("recordid", "in", recordList);
        DeleteServiceHelper.delete(ENTITY_NAME, qFilter.toArray());
    }

    /**
     * 创建 预测结果
     *
     * @param recordId     预测记录id
     * @param resultId     预测结果id
     * @param name         线条名称
     * @param dimensionList 维度
     * @param cellDimMap   单元格坐标
     * @param dimView      预测视图
     * @param dataUnit     数据单位
     * @param autoWrite    是否自动回写
     * @param factorName    影响因子
     * @param periodType   周期类型
     * @return DynamicObject
     */
    public DynamicObject create(long recordId,
                                long resultId,
                                String name,
                                List<Dimension> dimensionList,
                                Map<String, String> cellDimMap,
                                String dimView,
                                BigDecimal dataUnit,
                                String autoWrite,
                                String factorName,
                                Integer periodType) {
        // 维度成员值 HASH 唯一标识
        Pair<Long, String> pair = PredictHelper.genDimMemHash(dimensionList, cellDimMap);
        // The hash identifies the combination in later calls such as updateDoing, updateStatus and
        // update, and the member string is stored for transToPredModel to split on commas.
        Long dimHashId = pair.getLeft();
        String cellMembers = pair.getRight();
        PredictResult resultModel = new PredictResult();
        resultModel.setId(resultId);
        resultModel.setRecordId(recordId);
        resultModel.setDimHash(dimHashId);
        resultModel.setName(name);
        // Entity and account are copied out of the cell coordinates by their system dimension
        // numbers; a missing key leaves the field null.
        resultModel.setEntity(cellDimMap.get(SysDimensionEnum.Entity.getNumber()));
        resultModel.setAccount(cellDimMap.get(SysDimensionEnum.Account.getNumber()));
        resultModel.setMembers(cellMembers);
        resultModel.setDimView(dimView);
        // dataUnit and periodType must be non-null, since both are read through toString.
        resultModel.setDataUnit(dataUnit.toString());
        resultModel.setAutoWrite(autoWrite);
        resultModel.setFactorName(factorName);
        // Integer to Long by way of its decimal string, for example 3 becomes "3" and then 3L.
        resultModel.setPeriodType(Long.parseLong(periodType.toString()));
        // isNew is true, so the status is forced to INIT; the object is returned unsaved and the
        // caller must persist it.
        return packageDynamicObject(resultModel, true);
    }

    /**
     * 根据 预测记录id 和 维度成员值hash，将未开始的预测结果更新为执行中
     *
     * @param recordId 预测记录id
     * @param dimHashId    维度成员值 HASH 唯一标识
     * @return 更新结果
     */
    public boolean updateDoing(long recordId, long dimHashId) {
        // The where clause requires the current status to be INIT, so only the first call for a
        // record and hash moves the row to DOING; a repeat call, or a call on a row that is
        // already done, changes nothing and returns false.
        try (TXHandle tx = TX.required()) {
            try {
                int result = DB.update(
                        BgBaseConstant.epm,
                        "update t_eb_predict_result set fstatus = ? where frecordid = ? and fdimhash = ? and fstatus = ?",
                        new Object[]{ForecastConstants.Status.DOING.getValue(), recordId, dimHashId, ForecastConstants.Status.INIT.getValue()});
                return result > 0;
            } catch (Throwable e) {
                // On any error the transaction is marked for rollback before the error is logged
                // and rethrown as a business exception.
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 取消正在预测的任务
     *
     * @param recordId 记录id
     * @param reason   任务终止原因
     */
    public void cancel(long recordId, String reason) {
        // Marks every result of the record as FAIL, including ones that already succeeded; unlike
        // updateStatus it does not call recordStatus, so the record's own status is left to the
        // caller.
        DB.update(BgBaseConstant.epm,
                "update t_eb_predict_result set fstatus = ?, freason = ? where frecordid = ?",
                new Object[]{ForecastConstants.Status.FAIL.getValue(), reason, recordId});
    }

    /**
     * 根据 预测记录id 和 维度成员值hash 更新未完成的预测结果状态
     *
     * @param recordId  预测记录id
     * @param dimHashId     维度成员值 HASH  唯一标识
     * @param requestId 预测请求id
     * @param status    预测状态
     * @param reason    更新原因
     * @return 更新结果
     */
    public boolean updateStatus(long recordId, long dimHashId, String requestId, ForecastConstants.Status status, String reason) {
        // The outer try exists only for the finally below, so the record roll-up runs even when
        // the update throws.
        try {
            try (TXHandle tx = TX.required()) {
                try {
                    // reason must be non-null here; it is cut to its first 100 characters before
                    // storage.
                    reason = reason.length() > 100 ? reason.substring(0, 100) : reason;   // 原因最多保留100字符
                    // Builds a quoted SQL list from the three pending statuses; for values a, b
                    // and c it produces ('a','b','c'), which is appended to the statement rather
                    // than bound as a parameter.
                    String statusString = Stream.of(ForecastConstants.Status.INIT.getValue(),
                                    ForecastConstants.Status.DOING.getValue(),
                                    ForecastConstants.Status.PREDICT.getValue())
                            .collect(Collectors.joining("','", "('", "')"));
                    StringBuilder sqlBuilder = new StringBuilder();
                    sqlBuilder.append("update t_eb_predict_result set fstatus = ?, frequestid = ?, freason = ?  ")
                            .append("where frecordid = ? and fdimhash = ? and fstatus in ")
                            .append(statusString);
                    // Only rows still pending are overwritten, so a result that has already
                    // reached SUCCESS or FAIL keeps its status; the return value is false when no
                    // pending row matched.
                    int result = DB.update(
                            BgBaseConstant.epm,
                            sqlBuilder.toString(),
                            new Object[]{status.getValue(), requestId, reason, recordId, dimHashId});
                    return result > 0;
                } catch (Throwable e) {
                    tx.markRollback();
                    log.error(e.getMessage(), e);
                    throw new KDBizException(e.getMessage());
                }
            }
        } finally {
            // Runs after the transaction handle is closed, so the roll-up query is made after the
            // update has been completed or rolled back.
            recordStatus(recordId);
        }
    }

    /**
     * 更新 调用线程结束的节点的  预测结果信息
     *
     * @param recordId  预测记录id
     * @param dimHashId     维度成员值 HASH 唯一标识
     * @param predModel 预测结果信息
     * @param status    预测结果状态
     * @param reason    预测结果原因
     */
    public void update(long recordId, long dimHashId, PredModel predModel, ForecastConstants.Status status, String reason) {
        // Reloads the full row so every stored column survives the save below, not only the ones
        // changed here.
        QFilter qFilter = new QFilter("dimhash", "=", dimHashId).and("recordid", "=", recordId);
        DynamicObject dyObj = QueryServiceHelper.queryOne(ENTITY_NAME, ALL_FIELD, new QFilter[]{qFilter});
        // No matching result means nothing is saved and recordStatus is not called.
        if (dyObj == null) {
            return;
        }
        PredictResult resultModel = transToResultModel(dyObj);
        resultModel.setStatus(status.getValue());
        // Unlike updateStatus, a null reason is accepted and stored as an empty string, and it is
        // likewise cut to 100 characters.
        if (reason == null) {
            reason = "";
        }
        if (reason.length() > 100) {
            reason = reason.substring(0, 100);   // 原因最多保留100字符
        }
        resultModel.setReason(reason);
        // Forecast output columns are written only on SUCCESS; on other statuses whatever output
        // the row already held is kept.
        if (status == ForecastConstants.Status.SUCCESS) {
            transToResultModel(predModel, resultModel);
        }
        try (TXHandle tx = TX.required()) {
            try {
                // isNew is false, so the existing row is loaded by id and all columns are
                // overwritten from resultModel, including the status set above; requestid is not
                // assigned and keeps its stored value.
                DynamicObject resultObj = packageDynamicObject(resultModel, false);
                SaveServiceHelper.save(new DynamicObject[]{resultObj});
            } catch (Throwable e) {
                tx.markRollback();
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // Runs only after a successful save; if the save throws, the exception escapes and the
        // roll-up is skipped.
        recordStatus(recordId);
    }

    /**
     * 根据 预测结果的状态 对 预测记录 记录结果的状态信息
     *
     * @param recordId 预测记录id
     */
    private void recordStatus(long recordId) {
        // A reentrant distributed lock keyed by record id serializes the status read among callers
        // for the same record.
        DLock dLock = DLock.createReentrant("bgm/predict/recordStatus/" + recordId);
        dLock.fastMode();
        QFilter recordFilter = new QFilter("recordid", "=", recordId);
        DynamicObjectCollection resultObjects;
        try {
            dLock.lock();
            // Only the read is inside the lock; the roll-up decision and the record update below
            // run after it is released.
            resultObjects = QueryServiceHelper.query(ENTITY_NAME, "status", new QFilter[]{recordFilter});
        } finally {
            dLock.unlock();
        }
        // Example: statuses SUCCESS, FAIL, SUCCESS give allFinish true; SUCCESS and DOING give
        // false and the record is left untouched; a record with no results also gives true,
        // because allMatch on an empty stream is true.
        boolean allFinish = resultObjects.stream().allMatch(r ->
                ForecastConstants.Status.SUCCESS.getValue().equals(r.getString("status"))
                        || ForecastConstants.Status.FAIL.getValue().equals(r.getString("status")));
        if (allFinish) {
            ForecastConstants.Status recordStatus = ForecastConstants.Status.SUCCESS;
            // With all results finished, a single FAIL makes the record FAIL; only an all-SUCCESS
            // set gives SUCCESS.
            if (resultObjects.stream().anyMatch(r -> ForecastConstants.Status.FAIL.getValue().equals(r.getString("status")))) {
                // 任一预测结果为失败时，预测失败
                recordStatus = ForecastConstants.Status.FAIL;
            }
            PredictRecordService.getInstance().updateStatus(recordId, recordStatus);
        }
    }

    /**
     * 单元格预测结果 转 JDBC标准单元格实体
     *
     * @param predModel    预测结果对象
     * @param resultModel 单元格实体
     */
    private void transToResultModel(PredModel predModel, PredictResult resultModel) {
        if (predModel == null) {
            return;
        }
        // Metrics are stored in the fixed order mae, mse, rmse, r2, which transToPredModel relies
        // on when it splits them by index.
        String metric = predModel.getMae() + ","
                + predModel.getMse() + ","
                + predModel.getRmse() + ","
                + predModel.getR2();
        // Each list is joined with commas and a null list becomes an empty string; null elements
        // are written as "null", for example [1.5, null, 2.0] becomes "1.5,null,2.0".
        String predIndex = predModel.getPredIndexList() == null
                ? ""
                : predModel.getPredIndexList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String predData = predModel.getPredDataList() == null
                ? ""
                : predModel.getPredDataList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String fitData = predModel.getFitDataList() == null
                ? ""
                : predModel.getFitDataList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String sampleIndex = predModel.getSampleIndexList() == null
                ? ""
                : predModel.getSampleIndexList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String sampleData = predModel.getSampleDataList() == null
                ? ""
                : predModel.getSampleDataList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String confidenceMin = predModel.getConfidenceMinList() == null
                ? ""
                : predModel.getConfidenceMinList().stream().map(String::valueOf).collect(Collectors.joining(","));
        String confidenceMax = predModel.getConfidenceMaxList() == null
                ? ""
                : predModel.getConfidenceMaxList().stream().map(String::valueOf).collect(Collectors.joining(","));
        // Correlations are stored as a JSON array rather than comma text, because each entry is an
        // object.
        String corr = predModel.getCorrList() == null
                ? ""
                : JSON.toJSONString(predModel.getCorrList());
        resultModel.setMetric(metric);
        resultModel.setPredIndex(predIndex);
        resultModel.setPredData(predData);
        resultModel.setFitData(fitData);
        resultModel.setSampleIndex(sampleIndex);
        resultModel.setSampleData(sampleData);
        resultModel.setConfidenceMin(confidenceMin);
        resultModel.setConfidenceMax(confidenceMax);
        resultModel.setCorr(corr);
    }

    /**
     * JDBC标准单元格实体 转 预测结果对象
     *
     * @param resultModel 单元格实体
     * @return 预测结果对象
     */
    private PredModel transToPredModel(Long modelId, PredictResult resultModel) {
        if (resultModel == null) {
            return null;
        }
        PredModel model = new PredModel();
        model.setId(String.valueOf(resultModel.getId()));
        model.setDimHash(String.valueOf(resultModel.getDimHash()));
        model.setName(resultModel.getName());
        model.setDataUnit(resultModel.getDataUnit());
        model.setStatus(resultModel.getStatus());
        model.setReason(resultModel.getReason());
        // Only successful rows carry output, so every other status returns just id, hash, name,
        // unit, status and reason; a successful row must hold a metric with at least four comma
        // parts.
        if (ForecastConstants.Status.SUCCESS.getValue().equals(resultModel.getStatus())) {
            String[] metrics = resultModel.getMetric().split(",");
            int periodType = resultModel.getPeriodType().intValue();
            String mae = metrics[0];
            String mse = metrics[1];
            String rmse = metrics[2];
            String r2 = metrics[3];
            // 解析 预测区间最小值
            List<Double> confidenceMinList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getConfidenceMin())) {
                // Blank or "null" pieces become null elements, so "1.5,,2" and "1.5,null,2" both
                // read as [1.5, null, 2.0]; String.split drops trailing empty pieces, so "1,2,"
                // gives two elements.
                confidenceMinList = Arrays.stream(resultModel.getConfidenceMin().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    } else {
                        return null;
                    }
                }).collect(Collectors.toList());
            }
            // 解析 预测区间最大值
            List<Double> confidenceMaxList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getConfidenceMax())) {
                confidenceMaxList = Arrays.stream(resultModel.getConfidenceMax().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    } else {
                        return null;
                    }
                }).collect(Collectors.toList());
            }
            // 解析 预测结果列表
            List<Double> predDataList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getPredData())) {
                predDataList = Arrays.stream(resultModel.getPredData().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    } else {
                        return null;
                    }
                }).collect(Collectors.toList());
            }
            // 解析 预测结果索引列表
            List<Long> predIndexList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getPredIndex())) {
                // Index lists are parsed as Long, matching how transToResultModel wrote them.
                predIndexList = Arrays.stream(resultModel.getPredIndex().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Long.parseLong(v);
                    } else {
                        return null;
                    }
                }).collect(Collectors.toList());
            }
            // 解析 拟合结果列表
            List<Double> fitDataList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getFitData())) {
                fitDataList = Arrays.stream(resultModel.getFitData().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    } else {
                        return null;
                    }
                }).collect(Collectors.toList());
            }
            // 解析 样本结果列表
            List<Double> sampleDataList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getSampleData())) {
                sampleDataList = Arrays.stream(resultModel.getSampleData().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Double.parseDouble(v);
                    } else {
                        return null;
                    }
                }).collect(Collectors.toList());
            }
            // 解析 样本索引列表
            List<Long> sampleIndexList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getSampleIndex())) {
                sampleIndexList = Arrays.stream(resultModel.getSampleIndex().split(",")).map(v -> {
                    if (StringUtils.isNotBlank(v) && !"null".equalsIgnoreCase(v)) {
                        return Long.parseLong(v);
                    } else {
                        return null;
                    }
                }).collect(Collectors.toList());
            }
            // 解析 维度
            List<String> members = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getMembers())) {
                // Members are split as plain strings without the null handling used for the
                // numeric lists.
                members = Arrays.stream(resultModel.getMembers().split(","))
                        .collect(Collectors.toList());
            }
            // 解析 影响因子列表
            List<JSONObject> corrList = Collections.emptyList();
            if (StringUtils.isNotBlank(resultModel.getCorr())) {
                // Parsed back from the JSON array that transToResultModel wrote.
                corrList = JSON.parseArray(resultModel.getCorr(), JSONObject.class);
            }
            // 解析预测取数视图
            Map<String, Long> dimViewMap = new HashMap<>(16);
            if (StringUtils.isNotBlank(resultModel.getDimView())) {
                // The stored view is a JSON object; each value is converted to a Long id under its
                // own key.
                JSONObject jsonObject = JSON.parseObject(resultModel.getDimView());
                dimViewMap = jsonObject.entrySet()
                        .stream()
                        .collect(Collectors.toMap(Map.Entry::getKey, e -> IDUtils.toLong(e.getValue())));
            }
            // 赋值
            model.setPeriodType(periodType);
            model.setMae(mae);
            model.setMse(mse);
            model.setRmse(rmse);
            model.setR2(r2);
            model.setConfidenceMinList(confidenceMinList);
            model.setConfidenceMaxList(confidenceMaxList);
            model.setPredDataList(predDataList);
            model.setPredIndexList(predIndexList);
            // Turns the stored time indexes into period numbers according to the period type, in
            // the same order as predIndexList.
            model.setPredIndexNumberList(PredictHelper.transTime2PeriodNumber(predIndexList, periodType));
            model.setFitDataList(fitDataList);
            model.setSampleDataList(sampleDataList);
            model.setSampleIndexList(sampleIndexList);
            model.setMembers(members);
            model.setDimViewMap(dimViewMap);
            model.setCorrList(corrList);
            // Period names need a model cache, so they are filled only when a model id is
            // supplied.
            if (modelId != null) {
                model.setPredIndexNameList(transPeriodName(modelId, model.getPredIndexNumberList()));
            }
        }
        return model;
    }

    private List<String> transPeriodName(long modelId, List<String> numberList) {
        // Names come from the model's cached BudgetPeriod dimension members, looked up by period
        // number.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        return numberList.stream()
                .map(v -> {
                    Member member =
                            modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, v);
                    // An unknown number yields an empty name rather than being dropped, so the
                    // result stays aligned with numberList position by position.
                    return member == null ? "" : member.getName();
                })
                .collect(Collectors.toList());
    }

    /**
     * JDBC标准实体 转 单元格实体
     *
     * @param dynamicObject 单元格DB实体
     * @return 单元格实体
     */
    private PredictResult transToResultModel(DynamicObject dynamicObject) {
        PredictResult model = new PredictResult();
        // Each read field matches a column in ALL_FIELD; adding a column means updating both
        // ALL_FIELD and this method, and packageDynamicObject as well when the column is to be
        // saved.
        model.setId(dynamicObject.getLong("id"));
        model.setDimHash(dynamicObject.getLong("dimhash"));
        model.setRecordId(dynamicObject.getLong("recordid"));
        model.setName(dynamicObject.getString("name"));
        model.setEntity(dynamicObject.getString("entity"));
        model.setAccount(dynamicObject.getString("account"));
        model.setMembers(dynamicObject.getString("members"));
        model.setDimView(dynamicObject.getString("dimview"));
        model.setDataUnit(dynamicObject.getString("dataunit"));
        model.setPeriodType(dynamicObject.getLong("periodtype"));
        model.setMetric(dynamicObject.getString("metric"));
        model.setPredIndex(dynamicObject.getString("predindex"));
        model.setPredData(dynamicObject.getString("preddata"));
        model.setFitData(dynamicObject.getString("fitdata"));
        model.setSampleIndex(dynamicObject.getString("sampleindex"));
        model.setSampleData(dynamicObject.getString("sampledata"));
        model.setConfidenceMin(dynamicObject.getString("confidencemin"));
        model.setConfidenceMax(dynamicObject.getString("confidencemax"));
        model.setCorr(dynamicObject.getString("corr"));
        model.setStatus(dynamicObject.getString("status"));
        model.setReason(dynamicObject.getString("reason"));
        model.setRequestId(dynamicObject.getString("requestid"));
        model.setAutoWrite(dynamicObject.getString("autowrite"));
        model.setFactorName(dynamicObject.getString("factorname"));
        model.setModifierId(dynamicObject.getLong("modifierid"));
        model.setModifyDate(dynamicObject.getDate("modifydate"));
        return model;
    }

    /**
     * 单元格实体 转 JDBC标准实体
     *
     * @param model 单元格实体
     * @return JDBC标准实体
     */
    private DynamicObject packageDynamicObject(PredictResult model, boolean isNew) {
        DynamicObject dynamicObject;
        String status;
        Long id = model.getId();
        // A new row always starts as INIT, whatever status the model holds; an existing row is
        // loaded by id and keeps the model's status.
        if (isNew) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject(ENTITY_NAME);
            status = ForecastConstants.Status.INIT.getValue();
        } else {
            dynamicObject = BusinessDataServiceHelper.loadSingle(id, ENTITY_NAME);
            status = model.getStatus();
        }
        // requestid is not set here, so it can be written only through the SQL in updateStatus.
        dynamicObject.set("id", id);
        dynamicObject.set("dimhash", model.getDimHash());
        dynamicObject.set("recordid", model.getRecordId());
        dynamicObject.set("name", model.getName());
        dynamicObject.set("entity", model.getEntity());
        dynamicObject.set("account", model.getAccount());
        dynamicObject.set("members", model.getMembers());
        dynamicObject.set("dimview", model.getDimView());
        dynamicObject.set("dataunit", model.getDataUnit());
        dynamicObject.set("periodtype", model.getPeriodType());
        dynamicObject.set("metric", model.getMetric());
        dynamicObject.set("predindex", model.getPredIndex());
        dynamicObject.set("preddata", model.getPredData());
        dynamicObject.set("fitdata", model.getFitData());
        dynamicObject.set("sampleindex", model.getSampleIndex());
        dynamicObject.set("sampledata", model.getSampleData());
        dynamicObject.set("confidencemin", model.getConfidenceMin());
        dynamicObject.set("confidencemax", model.getConfidenceMax());
        dynamicObject.set("corr", model.getCorr());
        dynamicObject.set("status", status);
        dynamicObject.set("reason", model.getReason());
        dynamicObject.set("autowrite", model.getAutoWrite());
        dynamicObject.set("factorname", model.getFactorName());
        // Every save records the current request's user and the current server time as the last
        // modification.
        dynamicObject.set("modifierid", RequestContext.get().getCurrUserId());
        dynamicObject.set("modifydate", TimeServiceHelper.now());
        return dynamicObject;
    }

}
