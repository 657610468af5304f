/*
 * Evaluates one numeric dimension group. It holds a member key with one slot per dataset
 * dimension, fills in the slots that depend on page or function context, and looks that key up in
 * the OLAP values already fetched for its dataset. DimGroupExecutorFactory sets the fields through
 * the setters. select runs during data selection and tells the context which dimensions of the
 * dataset are resolved by parameter or by function. execute later calls getData, which rewrites
 * the shared membersKey in place, and then wraps the value with the configured format. A missing
 * value becomes zero or an empty string, depending on the metric data type.
 */
package kd.epm.eb.business.analyzeReport.execute;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.analyzeReport.context.DatasetSelContext;
import kd.epm.eb.business.analyzeReport.context.DimGroupExecContext;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.common.analysereport.constants.DimGroupTypeEnum;
import kd.epm.eb.common.analysereport.pojo.MemberView;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupDataFormat;
import kd.epm.eb.common.analysereport.pojo.formula.DimGroupResult;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;

public class DimGroupExecutor implements IDimGroupExecutor {

    private static final Log log = LogFactory.getLog(DimGroupExecutor.class);

    /**
     * Member numbers in dataset dimension order, used as the lookup key into the OLAP data.
     * Parameter and function slots are overwritten on every execution, so this one instance is
     * changed across calls.
     */
    private MembersKey membersKey;

    private Long datasetId;

    private String suitObject;

    /**
     * Maps a dimension number to its slot in membersKey for dimensions whose member comes from the
     * function context at execution.
     */
    private Map<String, Integer> functionDimIndex;

    /**
     * Maps a dimension number to its slot in membersKey for dimensions whose member comes from the
     * page selection at execution.
     */
    private Map<String, Integer> paramDimIndex;

    private MetricDataTypeEnum metricDataType;

    private DimGroupDataFormat dimGroupDataFormat;

    @Override
    public void select(DatasetSelContext selContext) {
        // The context keeps one set per dataset, so several executors on the same dataset merge
        // their dimension numbers into it.
        if (null != functionDimIndex && !functionDimIndex.isEmpty()) {
            Set<String> functionDims = selContext.getRefFunctionDimOnDataset().computeIfAbsent(datasetId, key -> new HashSet<>(16));
            functionDims.addAll(functionDimIndex.keySet());
        }
        if (null != paramDimIndex && !paramDimIndex.isEmpty()) {
            Set<String> paramDims = selContext.getRefParamDimOnDataset().computeIfAbsent(datasetId, key -> new HashSet<>(16));
            paramDims.addAll(paramDimIndex.keySet());
        }
    }

    /**
     * 获取取值完的值
     */
    protected Object getData(DimGroupExecContext context) {
        Object result = null;
        Map<MembersKey, Object> olapData = context.getOlapData().get(datasetId);

        // A result of null here means the dataset had no data or no key was set. execute then
        // falls back to the default value.
        if (null != olapData && null != membersKey) {
            // 更新memberKey，替换掉需要参数取值取值的值
            if (updateMemberKey(context)) {
                // The key's members were changed in place, so its hash is rebuilt before the map
                // lookup. Otherwise the lookup would rely on the hash of the previous members.
                membersKey.initHashCode();
            }

            // 根据维度成员组合，查询OLAP数据
            result = olapData.get(membersKey);
        }
        return result;
    }

    /**
     * 维度组计算
     */
    @Override
    public DimGroupResult execute(DimGroupExecContext context) {
        Object data = getData(context);
        DimGroupResult dimGroupResult;
        // Null covers both a missing dataset and a member combination that has no stored value.
        if (null == data) {
            // 返回默认值
            dimGroupResult = getDefaultData();
        } else if (data instanceof BigDecimal) {
            dimGroupResult = new DimGroupResult((BigDecimal) data,
                    isHasUnit(),
                    DimGroupTypeEnum.NUMBER,
                    getDimGroupDataFormat()
            );
        } else {
            dimGroupResult = new DimGroupResult(data);
        }
        CommonServiceHelper.handleLogBySign(log, "groupResult_MemberKey", membersKey::toString, "DimGroupExecutor", "executeGroupResult");
        CommonServiceHelper.handleLogBySign(log, "groupResult", dimGroupResult::toString, "DimGroupExecutor", "executeGroupResult");
        return dimGroupResult;
    }

    /**
     * A metric type that is unset, or whose index is in AnalyseReportUtil.dataTypes, yields a
     * numeric zero with the usual unit and format. Any other type yields an empty-string result.
     */
    private DimGroupResult getDefaultData() {
        MetricDataTypeEnum metricDataType = this.getMetricDataType();
        if (metricDataType == null || AnalyseReportUtil.dataTypes.contains(metricDataType.getIndex())) {
            return new DimGroupResult(BigDecimal.ZERO,
                    this.isHasUnit(),
                    DimGroupTypeEnum.NUMBER,
                    this.getDimGroupDataFormat());
        }
        return new DimGroupResult("");
    }

    /**
     * Only a CURRENCY metric carries a unit. A null metric type gives false.
     */
    private Boolean isHasUnit() {
        return MetricDataTypeEnum.CURRENCY == getMetricDataType();
    }

    /**
     * Writes member numbers into membersKey: each parameter dimension takes its value from the
     * page selection and each function dimension from the function context. A parameter slot
     * becomes null when there are no page members or the dimension is not among them. Function
     * slots become null when the context has no function map. Returns true whenever either index
     * map is non-empty, even if the written values equal the old ones.
     */
    protected boolean updateMemberKey(DimGroupExecContext context) {
        boolean updated = false;

        if (null != paramDimIndex && !paramDimIndex.isEmpty()) {
            Map<String, MemberView> pageDimMembers = context.getPageDimMembers();
            for (Map.Entry<String, Integer> entry : paramDimIndex.entrySet()) {
                String value = null;
                if(null != pageDimMembers) {
                    MemberView memberView = pageDimMembers.get(entry.getKey());
                    if (memberView != null) {
                        value = memberView.getMemberNumber();
                    }
                }
                membersKey.getKeys()[entry.getValue()] = value;
            }
            updated = true;
        }

        if (null != functionDimIndex && !functionDimIndex.isEmpty()) {
            Map<String, MemberView> functionDimMembs = context.getFunctionDimMembs();
            for (Map.Entry<String, Integer> entry : functionDimIndex.entrySet()) {
                membersKey.getKeys()[entry.getValue()] = null == functionDimMembs ? null : functionDimMembs.get(entry.getKey()).getMemberNumber();
            }
            updated = true;
        }

        return updated;
    }

    public Map<String, Integer> getFunctionDimIndex() {
        return functionDimIndex;
    }

    public void setFunctionDimIndex(Map<String, Integer> functionDimIndex) {
        this.functionDimIndex = functionDimIndex;
    }

    public Map<String, Integer> getParamDimIndex() {
        return paramDimIndex;
    }

    public void setParamDimIndex(Map<String, Integer> paramDimIndex) {
        this.paramDimIndex = paramDimIndex;
    }

    public MembersKey getMembersKey() {
        return membersKey;
    }

    public void setMembersKey(MembersKey membersKey) {
        this.membersKey = membersKey;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getSuitObject() {
        return suitObject;
    }

    public void setSuitObject(String suitObject) {
        this.suitObject = suitObject;
    }

    public MetricDataTypeEnum getMetricDataType() {
        return metricDataType;
    }

    public void setMetricDataType(MetricDataTypeEnum metricDataType) {
        this.metricDataType = metricDataType;
    }

    public DimGroupDataFormat getDimGroupDataFormat() {
        return dimGroupDataFormat;
    }

    public void setDimGroupDataFormat(DimGroupDataFormat dimGroupDataFormat) {
        this.dimGroupDataFormat = dimGroupDataFormat;
    }
}
