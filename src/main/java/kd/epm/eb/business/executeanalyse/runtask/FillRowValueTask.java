/*
 * Fills a slice of the analysis grid's entryentity1 rows from precomputed analysis data, so
 * several tasks can run over disjoint index ranges at the same time. For each assigned position,
 * the task finds the target grid row through the new-row index array. It writes dimension member
 * ids, their display text and row dimension property values, then writes amount columns scaled by
 * a power of ten for the unit and formatted. Budget columns whose row-and-column member key
 * appears in the adjust map are recorded per position in the parameter's red column map. The
 * shared latch is counted down in every case, so a coordinating thread can await all slices.
 */
package kd.epm.eb.business.executeanalyse.runtask;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.execanalyse.AnalyseColTypeGroup;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.ConvertUtils;

public class FillRowValueTask implements Runnable {
    private IFormView formView = null;
    private FillRowValueParameter fillRowValueParameter = null;
    /**
     * Half-open range [startIndex, endIndex) over positions in the parameter's insert key list and
     * new-row array, not over grid row numbers directly.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * Shared with the tasks for the other slices; this task counts it down exactly once, in the
     * finally block of run.
     */
    private CountDownLatch countDownLatch = null;
    /**
     * Used only to tag error log lines with the slice that failed.
     */
    private int curThreadIndex = 0;
    /**
     * Passed to getDimMemberShowValue for each member; a non-zero level it returns is written to
     * spec_level_count.
     */
    private int baseLevel = 0;
    private static final Log log = LogFactory.getLog(FillRowValueTask.class);

    public FillRowValueTask(IFormView formView, FillRowValueParameter fillRowValueParameter, CountDownLatch countDownLatch,
                            int startIndex, int endIndex, int curThreadIndex, int baseLevel) {
        this.formView = formView;
        this.fillRowValueParameter = fillRowValueParameter;
        this.countDownLatch = countDownLatch;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.curThreadIndex = curThreadIndex;
        this.baseLevel = baseLevel;
    }

    @Override
    public void run() {
        // An exception thrown outside the per-row adjust check ends this slice early. Rows already
        // written stay written, and the error is logged with the thread index.
        try {
            Map<String, List<PropertyObj>> dimProperties = fillRowValueParameter.getDimProperties();
            IModelCacheHelper modelCacheHelper = fillRowValueParameter.getModelCacheHelper();
            List<String> colKeyList = fillRowValueParameter.getColKeyList();
            List<String> rowDimKeys = fillRowValueParameter.getRowDimKeys();
            Map<String, Map<String, String>> hasAdjustMemberMap = fillRowValueParameter.getHasAdjustMemberMap();
            MemberShowType showType = fillRowValueParameter.getShowType();

            ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
            Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(fillRowValueParameter.getDatasetId());
            Long modelId = modelCacheHelper.getModelobj().getId();
            MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

            // The metric format is built once per task and reused for every predefined amount
            // column.
            DecimalFormat bigDecimalFormat = instance
                    .getCurMetricBigDecimalFormat(fillRowValueParameter.getMetricScale(),
                            fillRowValueParameter.isShowSqe());

            // Taken from the first row fetched and reused for every later row, since all rows of
            // entryentity1 share one entity type.
            DataEntityPropertyCollection properties = null;
            // Cache of formula column formats filled by getFormulaDecimalFormat; it is local to
            // this task, so no other slice touches it.
            Map<String, DecimalFormat> formulaDfMap = new HashMap<>(16);
            for (int i = startIndex; i < endIndex; i++) {
                String insertKey = fillRowValueParameter.getInsertEntryKeys().get(i);
                // Position i maps to grid row newEntryRows[i], while the insert key and the data
                // array are found by the same position i.
                int newEntryRow = fillRowValueParameter.getNewEntryRows()[i];
                DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity1", newEntryRow);
                if (properties == null) {
                    properties = rowEntity.getDataEntityType().getProperties();
                }
                // May be null when the key has no data; dimension columns then fall back to key
                // segments, and amount columns are skipped.
                Object[] insertValues = fillRowValueParameter.getAnalyseDataMap().get(insertKey);

                List<String> budgetCols = new ArrayList<>(16);
                Map<String, String> rowMemberMap = new HashMap<>(16);
                AnalyseColTypeGroup analyseColTypeGroup = fillRowValueParameter.getAnalyseColTypeGroup();
                for (int j = 0; j < colKeyList.size(); j++) {
                    String controlKey = colKeyList.get(j);
                    Object insertValue = null;
                    if (insertValues != null) {
                        // Data arrays are aligned with colKeyList, so element j belongs to column
                        // j.
                        insertValue = insertValues[j];
                    }
                    if (properties == null) {
                        continue;
                    }

                    String realKey = fillRowValueParameter.getColKeys().get(controlKey);
                    if (AnalyseBudgetQueryService.getInstance().isDimensionCol(realKey, modelCacheHelper)) {
                        String memberNumber;
                        if (insertValue != null) {
                            memberNumber = insertValue.toString();
                        } else {
                            // Without data, the member number is the j-th '!'-separated segment of
                            // the insert key; for example, key "A01!P02" gives "P02" for column 1.
                            String[] split = insertKey.split("!");
                            memberNumber = split[j];
                        }
                        Member member = modelCacheHelper.getMember(realKey, viewMap.get(realKey), memberNumber);
                        // An unknown member leaves the dimension cell and its property cells
                        // untouched.
                        if (member == null) {
                            continue;
                        }
                        // The cell holds the member id, and the sibling _text field holds the
                        // formatted display string.
                        rowEntity.set(controlKey, member.getId().toString());

                        StringBuilder showValue = new StringBuilder();
                        int level = instance.getDimMemberShowValue(member, fillRowValueParameter,
                                realKey, showType, showValue, baseLevel);
                        rowEntity.set(controlKey + "_text", showValue.toString());
                        // Remembered by dimension so that the adjust check below can rebuild this
                        // row's member key.
                        rowMemberMap.put(realKey, memberNumber);
                        if (level != 0) {
                            rowEntity.set("spec_level_count", String.valueOf(level));
                        }
                        // 行级维度属性
                        if (dimProperties == null) {
                            continue;
                        }
                        List<PropertyObj> propertyObjs = dimProperties.get(realKey);
                        if (CollectionUtils.isEmpty(propertyObjs)) {
                            continue;
                        }
                        // A property is written only when the row has a matching rowdimprop_ field
                        // and the cache holds a value for this member.
                        for (PropertyObj propertyObj : propertyObjs) {
                            String propertyControlKey = "rowdimprop_" + propertyObj.getId();
                            if (!properties.containsKey(propertyControlKey)) {
                                continue;
                            }
                            CustomPropertyValue propertyValue = memberPropCache
                                    .getPropertyValueByMemNumber(realKey, propertyObj.getNumber(), memberNumber);
                            if (propertyValue == null) {
                                continue;
                            }
                            String dimPropShowValue = instance.getDimPropShowValue(propertyValue, showType);
                            rowEntity.set(propertyControlKey, dimPropShowValue);
                        }
                    } else if (controlKey.startsWith("entryentity")
                            && properties.get(controlKey) != null && insertValue != null) {
                        AnalysePreColType preColType = AnalysePreColType.getColByNumber(realKey);
                        Object toInsertValue = insertValue;
                        int unit = fillRowValueParameter.getUnit();
                        // Integer values are converted to decimal before they are stored or
                        // scaled.
                        if (insertValue instanceof Integer){
                            toInsertValue = ConvertUtils.toDecimal(insertValue);
                        }
                        // Budget-to-actual rates are stored as they are, without unit scaling.
                        if (AnalysePreColType.BUD_ACT_RATE == preColType) {
                            rowEntity.set(controlKey, toInsertValue);
                        } else if (preColType == null) {
                            if (analyseColTypeGroup == null) {
                                rowEntity.set(controlKey, toInsertValue);
                            } else {
                                List<String> formulaCols = analyseColTypeGroup.getFormulaCols();
                                if (formulaCols == null || !formulaCols.contains(controlKey)) {
                                    rowEntity.set(controlKey, toInsertValue);
                                } else {
                                    Long formulaId = analyseColTypeGroup.getFormulaMap().get(controlKey);
                                    if (formulaId == null) {
                                        rowEntity.set(controlKey, toInsertValue);
                                    } else {
                                        SchemeColSetting schemeColSetting = fillRowValueParameter.getColSettingMap().get(formulaId);
                                        if (ExecuteAnalyseUtil.getInstance().isRateFormula(schemeColSetting)) {
                                            rowEntity.set(controlKey, toInsertValue);
                                        } else {
                                            // The format depends on the formula setting and is
                                            // cached in formulaDfMap for later rows of this slice.
                                            DecimalFormat formulaDecimalFormat = ExecuteAnalyseUtil.getInstance().getFormulaDecimalFormat(schemeColSetting, formulaDfMap);
                                            BigDecimal bigDecimal = ConvertUtils.toDecimal(toInsertValue);
                                            // The value is divided by ten to the unit power at
                                            // scale 4, rounding half up; for example, unit 4 turns
                                            // 123456 into 12.3456 before formatting.
                                            rowEntity.set(controlKey,
                                                    formulaDecimalFormat.format(bigDecimal.divide(BigDecimal.TEN.pow(unit), 4, RoundingMode.HALF_UP)));
                                        }
                                    }
                                }
                            }

                        } else {
                            if (AnalysePreColType.BUDGET == preColType) {
                                // Collected for the adjust check, which runs after every column of
                                // this row is filled.
                                budgetCols.add(controlKey);
                            }
                            BigDecimal bigDecimal = ConvertUtils.toDecimal(toInsertValue);
                            // 非数字（包括日期）也要显示
                            if (bigDecimal == null) {
                                // Values that are not numbers, such as dates, are shown as they
                                // are, except the notPermCell marker, which leaves the cell empty.
                                if (toInsertValue == null || "notPermCell".equals(toInsertValue.toString())) {
                                } else {
                                    rowEntity.set(controlKey, toInsertValue);
                                }
                            } else {
                                // Uses the same scaling as formula columns but the metric format;
                                // unit 0 keeps the value and only sets the scale to 4.
                                BigDecimal divide = bigDecimal.divide(BigDecimal.TEN.pow(unit), 4, RoundingMode.HALF_UP);
                                rowEntity.set(controlKey, bigDecimalFormat.format(divide));
                            }
                        }
                    }
                }
                // A failure in the adjust check is logged, and the remaining rows are still
                // filled.
                try {
                    // With no adjusted members, nothing is recorded and the collected budget
                    // columns go unused.
                    if (!hasAdjustMemberMap.isEmpty()) {
                        for (String budgetCol : budgetCols) {
                            String colMember = analyseColTypeGroup.getColMemberMap().get(budgetCol);
                            // The key is the column member's mapped key, then each row dimension
                            // member number followed by '!', for example "C1!A01!P02!". It must
                            // match the adjust map's key format exactly.
                            StringBuilder memKey = new StringBuilder(fillRowValueParameter.getColKeys().get(colMember));
                            memKey.append("!");
                            for (String rowDimKey : rowDimKeys) {
                                Member cacheHelperMember = modelCacheHelper.getMember(rowDimKey, viewMap.get(rowDimKey), rowMemberMap.get(rowDimKey));
                                // A row dimension with no member in this row adds no segment, so
                                // the key becomes shorter.
                                if (cacheHelperMember == null) {
                                    continue;
                                }
                                memKey.append(cacheHelperMember.getNumber()).append("!");
                            }
                            if (hasAdjustMemberMap.containsKey(memKey.toString())) {
                                // Recorded under position i rather than the grid row number; this
                                // map is shared by all slices.
                                List<String> cols = fillRowValueParameter.getRedRolCols().computeIfAbsent(i, e -> new ArrayList<>());
                                cols.add(budgetCol);
                            }
                        }

                    }
                } catch (Exception e) {
                    log.error(CommonServiceHelper.getStackTraceStr(e));
                }
            }

        } catch (Exception e) {
            String errInfo = "fillRowValueProPool-%s: %s";
            log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
        } finally {
            // Counted down even on failure, so an await on the latch does not hang because of this
            // slice.
            countDownLatch.countDown();
        }
    }


}
