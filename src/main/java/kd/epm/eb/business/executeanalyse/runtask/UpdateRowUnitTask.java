/*
 * Rescales amount cells in a slice of entryentity1 rows when the display unit changes, recomputing
 * them from the raw analysis data rather than from the shown text. Each row's member ids are
 * turned back into member numbers and joined with '!' to find the row's data array. Each eligible
 * amount column then takes its raw value by its position in colKeyList, divides it by ten to the
 * unit power, and reformats it with the metric format or the column's formula format. Dimension,
 * amount-total, budget-to-actual rate and rate formula columns are left as they are. Tasks cover
 * disjoint row ranges and count down a shared latch.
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
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.executeanalyse.AnalyseBudgetQueryService;
import kd.epm.eb.business.executeanalyse.ExecuteAnalyseUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;
import kd.epm.eb.common.utils.ConvertUtils;

public class UpdateRowUnitTask implements Runnable {
    private IFormView formView = null;
    private int startIndex = 0;
    private int endIndex = 0;
    private CountDownLatch countDownLatch = null;
    /**
     * Supplies the data map, column keys, row control keys, unit, metric scale and formula
     * settings shared by all slices.
     */
    private final UpdateRowUnitParameter updateRowUnitParameter;
    private int curThreadIndex = 0;

    private static final Log log = LogFactory.getLog(UpdateRowShowTypeTask.class);

    public UpdateRowUnitTask(IFormView formView, CountDownLatch countDownLatch,
                             UpdateRowUnitParameter updateRowUnitParameter,
                             int startIndex, int endIndex, int curThreadIndex) {
        this.formView = formView;
        this.countDownLatch = countDownLatch;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.curThreadIndex = curThreadIndex;
        this.updateRowUnitParameter = updateRowUnitParameter;
    }

    @Override
    public void run() {
        try {
            Map<String, Object[]> analyseDataMap = updateRowUnitParameter.getAnalyseDataMap();
            List<String> colKeyList = updateRowUnitParameter.getColKeyList();
            IModelCacheHelper modelCacheHelper = updateRowUnitParameter.getModelCacheHelper();
            Map<String, Long> viewMap = modelCacheHelper.getViewsByDataSet(updateRowUnitParameter.getDataSetId());
            ExecuteAnalyseUtil instance = ExecuteAnalyseUtil.getInstance();
            DecimalFormat decimalFormat = instance.getCurMetricBigDecimalFormat(updateRowUnitParameter.getMetricScale(),
                    updateRowUnitParameter.isShowSqe());

            // Formula formats cached per task by getFormulaDecimalFormat and reused across rows.
            Map<String, DecimalFormat> formulaDecimalFormatMap = new HashMap<>(16);
            for (int i = startIndex; i < endIndex; i++) {
                DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity1", i);
                List<String> rowMembers = new ArrayList<>(16);
                // Key segments follow the order of getRowControlKeys, so that order must match the
                // one used to build the analyseDataMap keys.
                for (String rowControlKey : updateRowUnitParameter.getRowControlKeys()) {
                    String memberIdStr = rowEntity.getString(rowControlKey);
                    Long memberId = ConvertUtils.toLong(memberIdStr);
                    String dimKey = updateRowUnitParameter.getColKeys().get(rowControlKey);
                    // Columns without a dimension key, and members not found, add no segment to
                    // the key.
                    if (dimKey == null) {
                        continue;
                    }
                    Member member = modelCacheHelper.getMember(dimKey, viewMap.get(dimKey), memberId);
                    if (member == null) {
                        continue;
                    }
                    rowMembers.add(member.getNumber());
                }
                // For example, members A01 and P02 give "A01!P02", with no trailing '!'; this
                // string must equal an analyseDataMap key exactly.
                String keys = String.join("!", rowMembers);

                Object[] data = analyseDataMap.get(keys);
                // Rows with no data keep their current cell values.
                if (data == null) {
                    continue;
                }
                for (Map.Entry<String, String> colKey : updateRowUnitParameter.getColKeys().entrySet()) {
                    String key = colKey.getKey();
                    String value = colKey.getValue();
                    //根据单位转化数值
                    if (!key.startsWith("entryentity_") || instance.isAmountTotalColType(value)
                            || AnalyseBudgetQueryService.getInstance().isDimensionCol(value, modelCacheHelper)) {
                        continue;
                    }
                    AnalysePreColType preColType = AnalysePreColType.getColByNumber(value);
                    if (AnalysePreColType.BUD_ACT_RATE == preColType) {
                        continue;
                    }
                    // Data arrays are aligned with colKeyList, so the column's position there is
                    // its index into data.
                    int index = colKeyList.indexOf(key);
                    if (index == -1) {
                        log.error("UpdateRowUnitTask -- error: " + key + " " + colKeyList.toString());
                        continue;
                    }
                    DecimalFormat formulaDecimalFormat = null;
                    // For a custom column, a format is taken only when its value names a formula
                    // setting; rate formulas are skipped entirely.
                    if (preColType == null) {
                        // 自定义列
                        SchemeColSetting setting = getCurFormulaSetting(value);
                        if (setting != null) {
                            if (instance.isRateFormula(setting)) {
                                continue;
                            }
                            formulaDecimalFormat = instance.getFormulaDecimalFormat(setting, formulaDecimalFormatMap);
                        }
                    }
                    // 行列交叉
                    Object fieldValue = data[index];
                    BigDecimal bigDecimal = ConvertUtils.toDecimal(fieldValue);
                    // Empty, non-numeric and zero values are skipped, so those cells keep whatever
                    // they showed before.
                    if (bigDecimal == null || BigDecimal.ZERO.compareTo(bigDecimal) == 0) {
                        continue;
                    }
                    // 数字转化单位
                    int unitAbs = updateRowUnitParameter.getUnit();
                    // Scaled at scale 4, rounding half up; for example, unit 3 and a raw value of
                    // 98765 give 98.7650 before formatting.
                    bigDecimal = bigDecimal.divide(BigDecimal.TEN.pow(unitAbs), 4, RoundingMode.HALF_UP);

                    if (preColType != null) {
                        rowEntity.set(key, decimalFormat.format(bigDecimal));
                    } else if (formulaDecimalFormat != null) {
                        rowEntity.set(key, formulaDecimalFormat.format(bigDecimal));
                    }


                }
            }

        } catch (Exception e) {
            String errInfo = "updateRowUnitProPool-%s: %s";
            log.error(String.format(errInfo, curThreadIndex, Arrays.toString(e.getStackTrace())));
        } finally {
            countDownLatch.countDown();
        }
    }

    /**
     * Strips "formula" from the column value and looks up the remainder as a Long id; for example,
     * "formula123" gives the setting stored under 123. Values that do not start with formula give
     * null. A non-numeric remainder throws NumberFormatException, which run catches, and that ends
     * the slice.
     */
    private SchemeColSetting getCurFormulaSetting(String fieldKey) {
        if (!fieldKey.startsWith("formula")) {
            return null;
        }
        String colId = fieldKey.replace("formula", "");
        return updateRowUnitParameter.getColSettingMap().get(Long.parseLong(colId));
    }


}
