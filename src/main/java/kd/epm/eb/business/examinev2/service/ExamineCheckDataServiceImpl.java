/*
 * Singleton service that reads, counts and deletes records of the eb_examine_result_report entity.
 * The two query methods first fetch matching ids, then load full records and convert each one to
 * ExamineCheckReportV2. For a record whose dataset has a read-permission checker without full
 * permission, every member-type panel whose dimension/member combination fails the check has its
 * value replaced with "***", and the masked panels are written back as JSON. Both query methods
 * return the list reordered by sort, which puts the results equal to 60 last.
 */
package kd.epm.eb.business.examinev2.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV2;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;

public class ExamineCheckDataServiceImpl {

    public static final Log log = LogFactory.getLog(ExamineCheckReportServiceImpl.class);


    /**
     * Created eagerly; the class has no instance state, so every caller shares this one object.
     */
    private static final ExamineCheckDataServiceImpl INSTANCE = new ExamineCheckDataServiceImpl();

    private ExamineCheckDataServiceImpl() {
    }

    public static ExamineCheckDataServiceImpl getInstance() {
        return INSTANCE;
    }
    /**
     * 按过滤条件查询勾稽结果，并按成员读权限屏蔽显示值
     * @param filter 过滤条件
     */
    public List<ExamineCheckReportV2> queryCrossData(List<?> filter) {
        // Only ids are queried here; the full records are loaded in the next step.
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report","id", filter.toArray(new QFilter[0]));
        // A null or empty query result returns an immutable empty list.
        if (doj != null && doj.size() != 0) {

            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(doj.stream().map(x -> x.getLong("id")).toArray(), EntityMetadataCache.getDataEntityType("eb_examine_result_report"));

            List<ExamineCheckReportV2> examineCheckReports = new ArrayList<>(dynamicObjects.length);
            //添加权限
            Set<String> datasetIds = Arrays.stream(dynamicObjects).map(x -> x.getString("dataset.id")).collect(Collectors.toSet());
            // The model id of the first record is used for the helper and for the checkers of
            // every record.
            long modelId = dynamicObjects[0].getLong("model.id");

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            //根据数据集获取权限对象
            Map<String, DimMemberPermChecker> dimMemberPermCheckerHashMap = new HashMap<>(datasetIds.size());
            // Blank dataset ids get no checker, so such records are never masked.
            datasetIds.stream()
                    .filter(StringUtils::isNotEmpty)
                    .forEach(x -> {
                        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, Long.valueOf(x));
                        dimMemberPermCheckerHashMap.put(x, readPermChecker);
                    });

            for (DynamicObject object : dynamicObjects) {
                ExamineCheckReportV2 examineCheckReportV2 = ExamineCheckReportV2.of(object);
                // A record without a dataset is added as converted; this also avoids parsing an
                // empty id just below.
                if (org.apache.commons.lang3.StringUtils.isBlank(examineCheckReportV2.getDataSetId())) {
                    examineCheckReports.add(examineCheckReportV2);
                    continue;
                }
                // The business model is needed so that member numbers in the panels can be
                // resolved in any of its views.
                Long busModelId = modelCacheHelper.getBusModelByDataSet(Long.parseLong(examineCheckReportV2.getDataSetId()));
                String showpanel = object.getString("showpanel");
                List<ExprPanel> exprPanels = JSON.parseArray(showpanel, ExprPanel.class);
                //处理权限后的showpanel
                DimMemberPermChecker readPermChecker = dimMemberPermCheckerHashMap.get(examineCheckReportV2.getDataSetId());
                // When the checker is missing or grants full permission, the show panel set by
                // ExamineCheckReportV2.of is left untouched.
                if (readPermChecker != null && !readPermChecker.hasAllPerm()) {
                    exprPanels.stream().filter(Objects::nonNull)
                            .forEach(
                                    panel -> {
                                        // 成员类型
                                        if (ExprPanelTypeEnum.Member == panel.getType()) {
                                            // All dimension members of a panel are checked
                                            // together as one combination; a single failed check
                                            // masks the whole panel value.
                                            Map<String, MemberItem> memberGroup = Maps.newHashMap();
                                            panel.getDimMemberInfo().forEach((dim, mem) -> {
                                                MemberItem mi = new MemberItem(true, modelCacheHelper.getMemberByAnyView(busModelId, dim, mem).getId());
                                                memberGroup.put(dim, mi);
                                            });
                                            if (!readPermChecker.check(memberGroup)) {
                                                panel.setValue("***");
                                            }
                                        }
                                    }
                            );
                    // The panels, some now masked, are serialized and parsed back into JSON
                    // objects to replace the record's show panel.
                    examineCheckReportV2.setShowPanel(JSONObject.parseArray(JSON.toJSONString(exprPanels), JSONObject.class));
                }
                examineCheckReports.add(examineCheckReportV2);
            }
            return sort(examineCheckReports);
        }
        return Collections.emptyList();
    }

    /**
     * 分页查询勾稽结果，并按成员读权限屏蔽显示值
     * @param filter 过滤条件
     * @param page 页码，从1开始
     * @param pageSize 每页条数
     */
    public List<ExamineCheckReportV2> queryCrossDataByPage(List<?> filter, int page, int pageSize) {
        // Pages start at 1; the offset is (page - 1) * pageSize, so page 3 with 20 rows per page
        // skips 40 rows and takes 20, ordered by id descending.
        ORM orm = ORM.create();
        //查询结果对象列表
        DataSet ds = orm.queryDataSet("eb_examine_result_report", "eb_examine_result_report",
                "id", filter.toArray(new QFilter[0]), "id desc", (page - 1) * pageSize, pageSize);
        if (ds == null) {
            return Collections.emptyList();
        }

        DynamicObjectCollection rows = orm.toPlainDynamicObjectCollection(ds);
        // The DataSet is closed once its rows are copied into a plain collection.
        ds.close();
        if (CollectionUtils.isEmpty(rows)) {
            return Collections.emptyList();
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load(rows.stream().map(x -> x.getLong("id")).toArray(),
                        EntityMetadataCache.getDataEntityType("eb_examine_result_report"));
        // As in queryCrossData, the model of the first loaded record is used for all records.
        long modelId = dynamicObjects[0].getLong("model.id");
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);

        //添加权限
        Set<String> datasetIds = Arrays.stream(dynamicObjects).map(x -> x.getString("dataset.id")).collect(Collectors.toSet());
        //根据数据集获取权限对象
        Map<String, DimMemberPermChecker> dimMemberPermCheckerHashMap = new HashMap<>(datasetIds.size());
        datasetIds.stream()
                .filter(StringUtils::isNotEmpty)
                .forEach(x -> {
                    DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, Long.valueOf(x));
                    dimMemberPermCheckerHashMap.put(x, readPermChecker);
                });

        //实体对象转换
        List<ExamineCheckReportV2> examineCheckReports = new ArrayList<>(dynamicObjects.length);
        for (DynamicObject object : dynamicObjects) {
            ExamineCheckReportV2 examineCheckReportV2 = ExamineCheckReportV2.of(object);
            //处理权限后的showpanel
            String showpanel = object.getString("showpanel");
            // The show panel is parsed before the blank-dataset check, so a record without a
            // dataset still has its JSON parsed.
            List<ExprPanel> exprPanels = JSON.parseArray(showpanel, ExprPanel.class);
            String dataSetIdStr = examineCheckReportV2.getDataSetId();
            if(org.apache.commons.lang3.StringUtils.isBlank(dataSetIdStr)){
                examineCheckReports.add(examineCheckReportV2);
                continue;
            }
            //获取业务模型ID
            Long busModelId = modelCacheHelper.getBusModelByDataSet(Long.parseLong(dataSetIdStr));
            DimMemberPermChecker readPermChecker = dimMemberPermCheckerHashMap.get(dataSetIdStr);
            if (readPermChecker != null && !readPermChecker.hasAllPerm()) {
                exprPanels.stream().filter(Objects::nonNull)
                        .forEach(panel -> {
                                    // 成员类型
                                    if (ExprPanelTypeEnum.Member == panel.getType()) {
                                        Map<String, MemberItem> memberGroup = Maps.newHashMap();
                                        panel.getDimMemberInfo().forEach((dim, mem) -> {
                                            MemberItem mi = new MemberItem(true, modelCacheHelper.getMemberByAnyView(busModelId, dim, mem).getId());
                                            memberGroup.put(dim, mi);
                                        });
                                        if (!readPermChecker.check(memberGroup)) {
                                            panel.setValue("***");
                                        }
                                    }
                                }
                        );
                examineCheckReportV2.setShowPanel(JSONObject.parseArray(JSON.toJSONString(exprPanels), JSONObject.class));
            }
            examineCheckReports.add(examineCheckReportV2);
        }
        // The sort reorders only the rows of this page, not across pages.
        return sort(examineCheckReports);
    }

    /**
     * 按过滤条件统计勾稽结果总数
     * @param filter 过滤条件
     */
    public int queryTotal(List<?> filter) {
        ORM orm = ORM.create();
        // Uses the same filters as the query methods, which lets it supply the total for paging.
        return orm.count("eb_examine_result_report", "eb_examine_result_report", filter.toArray(new QFilter[0]));
    }
    /**
     * 批量获取报表当前的状态
     * @param ProcessIds 报表流程ID
     */
    public DynamicObjectCollection getReportStatus(List<Long> ProcessIds) {
        // Returns one row per matching record, with only the reportprocess and status columns.
        QFilter filter = new QFilter("reportprocess","in", ProcessIds);
        return QueryServiceHelper.query("eb_examine_result_report", "reportprocess, status",filter.toArray());
    }

    /**
     * 根据ID批量删除
     * @param ids 勾稽结果ID
     */
    public void deleteReport(List<Long> ids) {
        QFilter qFilter = new QFilter("id","in", ids);
        // Deletes the records whose id is in the given list, using DeleteServiceHelper.
        DeleteServiceHelper.delete("eb_examine_result_report", qFilter.toArray());
    }

    /**
     * 根据条件查询ID
     * @param filter 过滤条件
     */
    public List<Long> queryCrossDataIds(List<?> filter){
        DynamicObjectCollection doj = QueryServiceHelper.query("eb_examine_result_report","id", filter.toArray(new QFilter[0]));
        // The query result is streamed directly; each row yields its id as a long.
        return doj.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
    }


    /**
     * 按ID倒序，再按结果倒序，结果为60的排到最后
     */
    private List<ExamineCheckReportV2> sort(List<ExamineCheckReportV2> examineCheckReports) {
        // Two sorts run in sequence. Stream.sorted is stable on ordered streams, so after the
        // id-descending pass, rows that compare equal in the second pass keep their id-descending
        // order. Example: ids 5, 4, 3, 2 with results 30, 60, 30, 10 come out as 5, 3, 2, 4.
        return examineCheckReports.stream().sorted(Comparator.comparing(ExamineCheckReportV2::getId).reversed()).sorted((o1, o2) -> {
            // Two non-60 results are ordered by result in descending order.
            if (o2.getResult() != 60 && o1.getResult() != 60) {
                return Integer.compare(o2.getResult(), o1.getResult());
            } else if (o1.getResult() == 60 && o2.getResult() == 60) {
                // Two results of 60 compare equal, so they keep their id-descending order.
                return 0;
            } else if (o1.getResult() == 60 && o2.getResult() != 60) {
                // A result of 60 always sorts after a result that is not 60.
                return 1;
            }
            return -1;
        }).collect(Collectors.toList());
    }
}
