/*
 * Manages placeholder cells in a spreadsheet template. Each placeholder stands for a value such as
 * the data unit, the entity, the budget period or the version, and the cells are kept in a map
 * keyed by range string whose values hold "formulaType", "preText" and other settings.
 * showFormulaPage validates the selection and opens the parameter form. The map that comes back
 * goes to handleCellFormulaReturnValue, which either stores and shows the placeholder or clears
 * it. replaceFormulaCellValue later resolves every entry to real text through getShowValue and
 * getFormulaValue. updateFormulaMap keeps the keys aligned after rows or columns are deleted, and
 * the clear methods remove cell text, style and locks along with their map entries.
 */
package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.command.style.VerticalAlignEnum;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.utils.ReportHelper;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

/**
 * Holds no per-call state: only key constants and one shared instance built in the static block,
 * so every method works on the maps and containers its caller passes in.
 */
public class TemplateFormulaUtil {
    //按公式设置取数值时展示的值里动态参数值
    public static final String MODEL_ID = "MODEL_ID";
    public static final String DISPLAY_TYPE = "DISPLAY_TYPE";//维度的成员显示方式；MemberDisplayTypeEnum
    /**
     * These constants are the keys of the map built by ofDatasMap and read back in
     * replaceFormulaCellValue, so both sides must use the same constants.
     */
    public static final String PROCESS_TYPE = "PROCESS_TYPE";
    public static final String PROCESS_ID = "PROCESS_ID";
    public static final String ENTITY_NUMBER = "ENTITY_NUMBER";
    public static final String ENTITY_VIEW_ID = "ENTITY_VIEW_ID";
    public static final String DATA_UNIT = "DATA_UNIT";
    public static final String ENTITY_PAGEVIEW = "ENTITY_PAGEVIEW";//主体页签

    private static final TemplateFormulaUtil instance;

    static {
        instance = new TemplateFormulaUtil();
    }

    public static TemplateFormulaUtil getInstance() {
        return instance;
    }

    /**
     * An empty returned map counts as a clear, and so does any non-empty "clear" value, even if
     * the map also carries a formula type.
     */
    private boolean isClearFormula(Map<String, String> formulaMap) {
        if (formulaMap.size() == 0)
            return true;
        // 清除内容
        String clear = formulaMap.get("clear");
        return StringUtils.isNotEmpty(clear);
    }

    // 引人公式
    public void handleCellFormulaReturnValue(SpreadSelector spreadSelector, ISpreadContainer spreadContainer,
                                             Map<String, Map<String, String>> templateFormulaMap,
                                             Map<String, String> formulaMap) {
        // A missing selector or container makes the call do nothing, with no message shown.
        if (spreadSelector == null || spreadContainer == null) {
            return;
        }
        if (isClearFormula(formulaMap)) {
            // 清除内容
            clearFormula(spreadSelector, spreadContainer, templateFormulaMap);
            return;
        }
        // 增加公式
        dealRetFormula(spreadSelector, spreadContainer, templateFormulaMap, formulaMap);
    }

    private void dealRetFormula(SpreadSelector spreadSelector, ISpreadContainer spreadContainer,
                                Map<String, Map<String, String>> templateFormulaMap,
                                Map<String, String> formulaMap) {
        // 一次只能引入一个单元格是所选范围之内
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, templateFormulaMap);
        // The selection may overlap at most one stored placeholder; for example, a selection over
        // A1:B2 that touches stored cells A1 and B2 is rejected, because it is unclear which one
        // to replace.
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。", "TemplateFormulaUtil_8",
                    "epm-eb-business", new Object[0]));
        }

        String rect = spreadSelector.getRect();
        // The old entry is removed and the settings are stored again under the selected range, so
        // a placeholder stored at A1 becomes keyed by A1:B1 when A1:B1 is selected. If the range
        // did not change, this simply replaces the entry.
        if (formulaRecs.size() == 1) {
            templateFormulaMap.remove(formulaRecs.get(0));
        }
        templateFormulaMap.put(rect, formulaMap);

        // The selected range is merged first, so that the centring style and the lock below apply
        // to the whole merged block.
        List<CellArea> areas = new ArrayList<>(16);
        areas.add(new CellArea(spreadSelector.getRect()));
        // 合并单元格
        spreadContainer.setSpan(areas);
        // 设置为垂直居中
        spreadContainer.setCellStyle(Collections.singletonList(getMergeCellStyle(areas)));
        // 设置该单元格不能修改
        spreadContainer.lockCells(areas);

        // 取值
        FormulaTypeEnum formulaType = FormulaTypeEnum.getTypeByNumber(formulaMap.get("formulaType"));
        // The design-time text is the prefix followed by the type's description; a null prefix or
        // an unknown type number contributes empty text.
        String preText = formulaMap.get("preText");
        String value = (preText == null ? "" : preText) + ((formulaType == null) ? "" : formulaType.getDesc());
        setCellValue(spreadContainer, spreadSelector.getRect(), value);
    }

    /**
     * Builds a vertical-centre style over the given areas; it is used both for one newly set cell
     * and for every placeholder in replaceFormulaCellValue.
     */
    private AreasStyle getMergeCellStyle(List<CellArea> areas) {
        AreasStyle areasStyle = new AreasStyle();
        areasStyle.setRange(areas);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setVa(VerticalAlignEnum.Center);
        areasStyle.setStyle(cellStyleInfo);
        areasStyle.setStyle(cellStyleInfo);
        return areasStyle;
    }

    private void clearFormula(SpreadSelector spreadSelector, ISpreadContainer spreadContainer,
                              Map<String, Map<String, String>> templateFormulaMap) {
        // 一次只能清除一个单元格是所选范围之内
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, templateFormulaMap);
        // Uses the same one-overlap rule as dealRetFormula, drops at most one entry, then blanks
        // the text and removes the style and lock over the selected range rather than over the
        // stored key.
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。", "TemplateFormulaUtil_8",
                    "epm-eb-business", new Object[0]));
        }

        if (formulaRecs.size() == 1) {
            templateFormulaMap.remove(formulaRecs.get(0));
        }
        //清除单元格
        setCellValue(spreadContainer, spreadSelector.getRect(), null);
        //清除样式
        clearFormulaCellStyle(spreadContainer, spreadSelector.getRect());
    }

    /**
     * A linear scan over the stored keys; an empty map yields an empty list, and every key
     * overlapping the selection is returned.
     */
    public List<String> getCurAreaFormulasRec(SpreadSelector spreadSelector,
                                              Map<String, Map<String, String>> templateFormulaMap) {
        String rect = spreadSelector.getRect();
        return templateFormulaMap.keySet().stream()
                .filter(e -> ExcelUtils.isOverlap(rect, e))
                .collect(Collectors.toList());
    }

    private void setCellValue(ISpreadContainer spreadContainer, String formulaRec, String value) {
        // Only the top-left cell of the range is written, which is the cell a merged range shows;
        // a null value blanks it.
        CellArea area = new CellArea(formulaRec);
        List<ECell> cells = new ArrayList<>(16);
        ECell cell = new ECell();
        cell.setRowAndCol(area.getR(), area.getC());
        cell.setValue(value);
        cells.add(cell);
        spreadContainer.updateCellValue2(cells);
    }

    /**
     * Reverses the style and lock that dealRetFormula applied over the same range string.
     */
    private void clearFormulaCellStyle(ISpreadContainer spreadContainer, String formulaRec) {
        List<CellArea> areas = new ArrayList<>(16);
        areas.add(new CellArea(formulaRec));
        // 清除样式
        spreadContainer.clearCellsStyle(areas);
        // 清除锁定
        spreadContainer.unlockCells(areas);
    }

    /**
     * The dynamic area starts at one position and extends down and to the right, so only the
     * selection's end is compared. For a start at C5, selection A1:D6 counts as inside because its
     * end column and row both reach C5, while A1:B10 does not because it ends before column C.
     */
    public boolean isInDynamicAreaRange(String selectorRec, String areaRec) {
        RangeModel rangeModel = new RangeModel(selectorRec);
        Point point = ExcelUtils.pos2Point(areaRec);
        return rangeModel.getXEnd() >= point.x && rangeModel.getYEnd() >= point.y;
    }

    /**
     * Returns true as soon as the selection overlaps any configured fixed area.
     */
    private boolean isInFixAreaRange(String selectorRec, List<IMultiAreaSetting> areaRanges) {
        //判断选中的区域是否与区域相交
        for (IMultiAreaSetting areaRange : areaRanges) {
            if (ExcelUtils.isOverlap(selectorRec, areaRange.getAreaRange()))
                return true;
        }
        return false;
    }

    public void showFormulaPage(AbstractFormPlugin plugin, SpreadSelector spreadSelector,
                                 ITemplateModel templateModel, boolean isFix) {
        // When the check fails, the user has already been notified and no form opens.
        if (!formulaAreaCheck(plugin, spreadSelector, templateModel, isFix))
            return;
        // 主体不在行列维度时显示主体页签
        boolean showEntityPageView = !templateModel.getRowcolDims().contains(SysDimensionEnum.Entity.getNumber());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParam("showEntityPageView", showEntityPageView);
        formShowParameter.setFormId("eb_formulaparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // If the selection overlaps an existing placeholder, that placeholder's stored settings
        // are passed as custom parameters so the form can pre-fill them. If it overlaps more than
        // one, this call throws and the form is never shown.
        Map<String, String> notAreaFormulaCell = getNotAreaFormulaCell(spreadSelector, templateModel.getFormulaMap());
        if (notAreaFormulaCell.size() != 0)
            notAreaFormulaCell.forEach(formShowParameter::setCustomParam);
        // The form's result returns to the plugin under the callback id "setFormula".
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, "setFormula"));
        plugin.getView().showForm(formShowParameter);
    }

    private boolean formulaAreaCheck(AbstractFormPlugin plugin, SpreadSelector spreadSelector,
                                     ITemplateModel templateModel, boolean isFix) {
        // Returns false only after showing a tip, either for a missing selection or for a
        // selection inside the data area.
        if (spreadSelector == null) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("请选择需要设置函数的范围。", "TemplateFormulaUtil_0",
                            "epm-eb-business", new Object[0]));
            return false;
        }

        boolean isInAreaRange = false;
        String rect = spreadSelector.getRect();
        if (isFix) {
            List<IMultiAreaSetting> areaRanges = templateModel.getAreaRanges();
            isInAreaRange = isInFixAreaRange(rect, areaRanges);
        }
        else {
            // A template without a partition setting has no dynamic area to protect, so every
            // selection passes.
            IPartitionSetting partitionSetting = templateModel.getPartitionSetting();
            // 当前为静态范围
            if (partitionSetting == null) {
                return true;
            }
            String startPosition = partitionSetting.getPartitionInfo().getStartposition();
            isInAreaRange = isInDynamicAreaRange(rect, startPosition);
        }
        if (isInAreaRange) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("数据区域范围内不允许引用公式取数。", "TemplateFormulaUtil_1",
                            "epm-eb-business", new Object[0]));
            return false;
        }
        return true;
    }

    private Map<String, String> getNotAreaFormulaCell(SpreadSelector spreadSelector, Map<String, Map<String, String>> formulaMap) {
        // Returns the stored settings map itself, not a copy, for the single overlapping
        // placeholder. It returns a new empty map when nothing overlaps or an input is null, and
        // throws when more than one entry overlaps.
        if (spreadSelector == null || formulaMap == null) {
            return new HashMap<>(16);
        }
        // 在当前范围之内的所有单元格都需要带出来
        List<String> formulaRecs = getCurAreaFormulasRec(spreadSelector, formulaMap);
        if (formulaRecs.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("当前选定的范围多个单元格存在取数函数，请检查。", "TemplateFormulaUtil_2",
                    "epm-eb-business", new Object[0]));
        }
        return formulaRecs.size() == 0 ? new HashMap<>(16) : formulaMap.get(formulaRecs.get(0));
    }

    /**
     * 刷新单元格 取数格式变化时
     *
     * @param spreadContainer
     * @param formulaMap
     * @param unit
     */
    public void refreshUnitFormulaCell(ISpreadContainer spreadContainer, Map<String, Map<String, String>> formulaMap,
                                       String unit) {
        // Only UNIT entries are rewritten, each with its prefix plus the new unit's name. If no
        // UNIT entry exists, the container is not touched.
        List<ECell> cells = new ArrayList<>(16);
        formulaMap.forEach((key, value)->{
            String formulaType = value.get("formulaType");
            FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
            if (FormulaTypeEnum.UNIT == typeByNumber) {
                RangeModel rangeModel = new RangeModel(key);
                int row = rangeModel.getYStart();
                int col = rangeModel.getXStart();
                String preText = value.get("preText");
                ECell cell = new ECell();
                cell.setRowAndCol(row, col);
                cell.setValue((preText == null ? "" : preText) + getUnitName(unit));
                cells.add(cell);
            }
        });
        if (cells.size() != 0)
            spreadContainer.updateCellValue2(cells);
    }

    /**
     * Packs the runtime context for replaceFormulaCellValue; the display index is boxed as an
     * Integer under DISPLAY_TYPE.
     */
    public static Map<String, Object> ofDatasMap(String processType, Long processId, String entityNumber, String dataUnit,
                                                  Long modelId, int displayTypeIndex, Long entityViewId, String entityPageView) {
        Map<String, Object> datas = new HashMap<>(16);
        datas.put(MODEL_ID, modelId);
        datas.put(PROCESS_TYPE, processType);
        datas.put(PROCESS_ID, processId);
        datas.put(ENTITY_NUMBER, entityNumber);
        datas.put(ENTITY_VIEW_ID, entityViewId);
        datas.put(DATA_UNIT, dataUnit);
        datas.put(DISPLAY_TYPE, displayTypeIndex);
        datas.put(ENTITY_PAGEVIEW, entityPageView);
        return datas;
    }

    /**
     * 数据区域确认后替换函数区域的值
     *
     * @param spreadContainer
     * @param formulaMap
     */
    public void replaceFormulaCellValue(ISpreadContainer spreadContainer, Map<String, Map<String, String>> formulaMap,
                                         Map<String, Object> datas) {
        if (spreadContainer == null || formulaMap == null || datas == null) {
            return;
        }
        List<ECell> cells = new ArrayList<>(16);
        List<CellArea> areas = new ArrayList<>(16);
        Long modelId = IDUtils.toLong(datas.get(MODEL_ID));
        // Missing text values fall back to empty strings and a missing display type falls back to
        // the NAME index. The display type is parsed from its string form, so an Integer or a
        // numeric string both work, while a non-numeric value throws NumberFormatException.
        String processType = datas.get(PROCESS_TYPE) == null ? "" : (String) datas.get(PROCESS_TYPE);
        Long processId = IDUtils.toLong(datas.get(PROCESS_ID));

        int displayTypeIndex = datas.get(DISPLAY_TYPE) == null ? MemberDisplayTypeEnum.NAME.getIndex() : Integer.parseInt(datas.get(DISPLAY_TYPE) + "");

        String entityNumber = datas.get(ENTITY_NUMBER) == null ? "" : (String) datas.get(ENTITY_NUMBER);
        Long entityViewId = IDUtils.toLong(datas.get(ENTITY_VIEW_ID));
        String dataUnit = datas.get(DATA_UNIT) == null ? "" : (String) datas.get(DATA_UNIT);
        String entityPageView = datas.get(ENTITY_PAGEVIEW) == null ? "" : (String) datas.get(ENTITY_PAGEVIEW);

        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The long-display dimensions are resolved once for all cells; the result only affects the
        // entity branches for long name and long number.
        List<String> longDisplayDimNums = ReportHelper.getLongDisplayDimNums(displayTypeIndex, modelCacheHelper);
        boolean hasEntityLongDisplay = longDisplayDimNums.contains(SysDimensionEnum.Entity.getNumber());

        formulaMap.forEach((key, value) ->{
            // 讲得到的单元格数据，设置到对应的区域;
            RangeModel rangeModel = new RangeModel(key);
            int row = rangeModel.getYStart();
            int col = rangeModel.getXStart();
            ECell cell = new ECell();
            cell.setRowAndCol(row, col);
            // Entity page-view placeholders are resolved here because their text comes from the
            // passed context. With no process type they show the type description; otherwise they
            // show the supplied entityPageView text after the prefix.
            if (FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber().equals(value.get("formulaType"))) {
                String preText = value.get("preText");
                String formulaValue = StringUtils.isEmpty(processType) ? FormulaTypeEnum.ENTITY_PAGEVIEW.getDesc() : entityPageView;
                if (preText == null) {
                    cell.setValue(formulaValue);
                } else {
                    cell.setValue(preText + formulaValue);
                }
            } else {
                cell.setValue(getShowValue(value, processType, processId, entityNumber, dataUnit, modelId, displayTypeIndex, entityViewId, hasEntityLongDisplay));
            }
            cells.add(cell);
            areas.add(new CellArea(key));
        });
        // Every resolved cell is merged and centred again, but unlike dealRetFormula no lock is
        // applied here.
        if (cells.size() != 0) {
            spreadContainer.setSpan(areas);
            // 设置为垂直居中
            spreadContainer.setCellStyle(Collections.singletonList(getMergeCellStyle(areas)));
            spreadContainer.updateCellValue2(cells);
        }
    }


    private String getShowValue(Map<String, String> formulaInfo, String processType, Long processId, String entityNumber,
                                String dataUnit, Long modelId, int displayTypeIndex, Long entityViewId, boolean hasEntityLongDisplay) {
        // The prefix always comes first and the resolved value is appended, with a null prefix
        // treated as empty.
        String preText = formulaInfo.get("preText");
        String formulaType = formulaInfo.get("formulaType");
        // 先前置在后取值
        String formulaValue = getFormulaValue(dataUnit, formulaType, processType, processId, entityNumber,
                                              modelId, displayTypeIndex, entityViewId, hasEntityLongDisplay);
        return (preText == null ? "" : preText) + formulaValue;
    }

    public  String getFormulaValue(String dataUnit, String formulaType, String processType, Long processId,
                                   String entityNumber, Long modelId, int displayTypeIndex, Long entityViewId, boolean hasEntityLongDisplay) {
        // Resolution order: an empty type gives "", an empty process type gives the design-time
        // description, UNIT gives the unit name, and ENTITY gives the member text. Any other type
        // is read from the scheme assignment when the process is a report, and from the task list
        // otherwise.
        if (StringUtils.isEmpty(formulaType)) {
            return "";
        }
        if (StringUtils.isEmpty(processType)) {
            // 表示当前页面
            return getSelfDesc(formulaType);
        }
        FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
        // 本身的属性
        if (FormulaTypeEnum.UNIT == typeByNumber) {
            return getUnitName(dataUnit);
        }
        if (FormulaTypeEnum.ENTITY == typeByNumber) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // The member is looked up by entity view id and number; if it is not found, the result
            // stays "".
            Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), entityViewId, entityNumber);
            String formulaValue = "";
            String simpleName = "";
            if (member != null) {
                if (MemberDisplayTypeEnum.NAME.getIndex() == displayTypeIndex) {
                    formulaValue = member.getName();
                }
                else if (MemberDisplayTypeEnum.NUMBER.getIndex() == displayTypeIndex) {
                    formulaValue = member.getNumber();
                }
                else if (MemberDisplayTypeEnum.NAMEANDNUMBER.getIndex() == displayTypeIndex) {
                    // For example, a member named "Sales" with number "S01" shows "Sales:S01" in
                    // the name-and-number mode.
                    formulaValue = member.getName() + ":" + member.getNumber();
                }
                else if (MemberDisplayTypeEnum.SIMNAMENUMBER.getIndex() == displayTypeIndex) {
                    // The simple-name modes fall back to the full name when the simple name is
                    // empty.
                    simpleName = StringUtils.isEmpty(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                    formulaValue = simpleName + ":" + member.getNumber();
                }
                else if (MemberDisplayTypeEnum.SIMPLENAME.getIndex() == displayTypeIndex) {
                    formulaValue = StringUtils.isEmpty(member.getSimpleName()) ? member.getName() : member.getSimpleName();
                }
                else if (MemberDisplayTypeEnum.LONGNAME.getIndex() == displayTypeIndex) {
                    // Long forms are used only when the entity is among the long-display
                    // dimensions; otherwise the plain name or number is shown.
                    formulaValue = hasEntityLongDisplay ? member.getLongName(modelCacheHelper.getParentsByOrder(entityViewId, member, false))
                            : member.getName();
                }
                else if (MemberDisplayTypeEnum.LONGNUMBER.getIndex() == displayTypeIndex) {
                    formulaValue = hasEntityLongDisplay ? member.getLongNumber() : member.getNumber();
                }
                else if (MemberDisplayTypeEnum.LONGNAMENUMBER.getIndex() == displayTypeIndex) {
                    formulaValue = hasEntityLongDisplay ? member.getLongName(modelCacheHelper.getParentsByOrder(entityViewId, member, false)) + ":" + member.getLongNumber()
                            : member.getName() + ":" + member.getNumber();
                }
            }
            return formulaValue;
        }
        // For both sources, BUDGET reads the year name and every other type reads the version
        // name.
        if (ProcessTypeEnum.REPORT.getNumber().equals(processType)) {
            return getFormulaValueFromRptScheme(processId, typeByNumber);
        }
        return getFormulaValueFromTask(modelId, processId, typeByNumber);
    }

    private String getFormulaValueFromRptScheme(Long processId, FormulaTypeEnum typeByNumber) {
        // The scheme assignment is loaded by the process id; if none is found, null is returned.
        DynamicObject schemeAssign = BusinessDataServiceHelper.loadSingleFromCache(processId, "eb_schemeassign");
        if (schemeAssign == null) {
            return null;
        }
        //预算期间
        if (FormulaTypeEnum.BUDGET == typeByNumber) {
            return schemeAssign.getString("year.name");
        }
        return schemeAssign.getString("version.name");
    }

    private String getFormulaValueFromTask(Long modelId, Long processId, FormulaTypeEnum typeByNumber) {
        Collection<Long> taskListIds = ReportVarUtil.getTaskListFromTaskProcess(modelId, processId);
        // Only the first task list linked to the process is used, and its year and version names
        // are read in one query.
        Long taskListId = taskListIds.iterator().next();
        DynamicObject query = QueryServiceHelper.queryOne("eb_tasklist", "year.name, version.name", new QFilter[]{new QFilter("id", "=", taskListId)});
        if (FormulaTypeEnum.BUDGET == typeByNumber) {
            return query.getString("year.name");
        }
        return query.getString("version.name");
    }

    /**
     * An unknown type number gives empty text.
     */
    private String getSelfDesc(String formulaType) {
        FormulaTypeEnum typeByNumber = FormulaTypeEnum.getTypeByNumber(formulaType);
        if (typeByNumber == null) {
            return "";
        }
        return typeByNumber.getDesc();
    }

    private String getUnitName(String unit) {
        int dataUnit;
        // A null or non-numeric unit is caught and treated as 0 before its display name is looked
        // up.
        try {
            dataUnit = Integer.parseInt(unit);
        } catch (Exception e) {
            dataUnit = 0;
        }
        return ReportHelper.getDataUnitName(dataUnit);
    }

    /**
     * 目前只支持 单元格存在的行列的减少，需要更新公式所在的单元格，特殊公式不宜更新的直接清除
     *
     * @param formulaMap
     * @param rowIndexes
     * @param colIndexes
     */
    public void updateFormulaMap(Map<String, Map<String, String>> formulaMap, List<Integer> rowIndexes, List<Integer> colIndexes) {
        // The index lists hold deleted rows and columns. An entry whose top-left row or column was
        // deleted is dropped, and any other entry moves up or left by the number of deleted
        // indexes before its start. For example, with deleted rows {1,3,7}, an entry starting at
        // row 5 moves up by 2.
        if (formulaMap.size() == 0) {
            return;
        }
        Map<String, String> replaceMap = new HashMap<>(16);
        List<String> deleteList = new ArrayList<>(16);
        formulaMap.forEach((key, value)-> {
            CellArea area = new CellArea(key);
            int row = area.getR(), col = area.getC();
            // 不支持范围内的单元格移除
            if ((rowIndexes != null && rowIndexes.contains(row)) || (colIndexes != null && colIndexes.contains(col))) {
                deleteList.add(key);
            } else {
                if (rowIndexes != null) {
                    int sums = existLargerSums(row, rowIndexes);
                    if (sums != 0) {
                        replaceMap.put(key, getAfterRemoveRec(area, sums, true));
                    }
                }
                // When both shifts apply, the column shift starts from the range already shifted
                // by rows, so a single replacement key carries both moves.
                if (colIndexes != null) {
                    int sums = existLargerSums(col, colIndexes);
                    if (sums != 0) {
                        String rec = replaceMap.get(key);
                        if (StringUtils.isNotEmpty(rec)) {
                            area = new CellArea(rec);
                        }
                        replaceMap.put(key, getAfterRemoveRec(area, sums, false));
                    }
                }
            }
        });
        // Deleted entries are removed first. Then all shifted entries are taken out before any new
        // key is inserted, so when A3 moves to A2 while A2 moves to A1, the entry written at A2 is
        // not removed afterwards as an old key.
        deleteList.forEach(formulaMap::remove);
        Map<String, Map<String, String>> tmp = new HashMap<>(formulaMap);
        Map<String, Map<String, String>> newValue = new HashMap<>(formulaMap.size());
        List<String> oldKey = new ArrayList<>(16);

        replaceMap.forEach((key, value)-> {
            Map<String, String> formula = tmp.get(key);
            if (formula != null) {
                newValue.put(value, formula);
                oldKey.add(key);
            }
        });

        oldKey.forEach(formulaMap::remove);
        newValue.forEach((key, vaule)-> formulaMap.put(key, vaule));
    }

    /**
     * Rebuilds the range as a "start:end" string with the same row and column counts, moved by
     * sums rows or columns. For example, a 2-column by 3-row area at row r with sums 2 now spans
     * rows r-2 to r.
     */
    private String getAfterRemoveRec(CellArea area, int sums, boolean isRow) {
        int row = area.getR();
        int col = area.getC();
        String startPos = isRow ? ExcelUtils.xy2Pos(col, row - sums) : ExcelUtils.xy2Pos(col - sums, row);
        String endPos = isRow ? ExcelUtils.xy2Pos(col + area.getCc() - 1,
                row - sums + area.getRc() - 1) : ExcelUtils.xy2Pos(col + area.getCc() - sums - 1, row + area.getRc() - 1);
        return startPos + ":" + endPos;
    }

    /**
     * Counts indexes strictly before the given one, and each duplicate counts again; index 5 with
     * [1,3,3,7] gives 3.
     */
    private int existLargerSums(int index, List<Integer> indexes) {
        int sum = 0;
        for (Integer integer : indexes) {
            if (integer < index) {
                sum++;
            }
        }
        return sum;
    }

    public List<ECell> getAllAreaCells(String rec, String formulaValue, boolean isDivideCell) {
        RangeModel rangeModel = new RangeModel(rec);
        int row = rangeModel.getYStart();
        int col = rangeModel.getXStart();
        List<ECell> cells = new ArrayList<>(16);
        // Without division only the top-left cell receives the value; with division every cell
        // gets it, so B2:C3 yields 4 cells.
        if (!isDivideCell) {
            ECell cell = new ECell();
            cell.setRowAndCol(row, col);
            cell.setValue(formulaValue);
            cells.add(cell);
        } else {
            int rowEnd = rangeModel.getYEnd();
            int colEnd = rangeModel.getXEnd();
            for (int i = row; i <= rowEnd; i++) {
                for (int j = col; j <= colEnd; j++) {
                    ECell cell = new ECell();
                    cell.setRowAndCol(i, j);
                    cell.setValue(formulaValue);
                    cells.add(cell);
                }
            }
        }
        return cells;
    }

    public void clearAllFormulas(ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap,
                                 boolean isNeedRemoveTemplate) {
        // Entries are removed through the iterator, which avoids a
        // ConcurrentModificationException. When removal is not requested, the spreadsheet is
        // cleared but the map keeps every entry.
        Iterator<Map.Entry<String, Map<String, String>>> templateFormulaIterator = templateFormulaMap.entrySet().iterator();
        while (templateFormulaIterator.hasNext()) {
            Map.Entry<String, Map<String, String>> templateFormula = templateFormulaIterator.next();
            setCellValue(spreadContainer, templateFormula.getKey(), null);
            clearFormulaCellStyle(spreadContainer, templateFormula.getKey());
            if (isNeedRemoveTemplate) {
                templateFormulaIterator.remove();
            }
        }
    }

    public void clearFormulas(ISpreadContainer spreadContainer, Map<String, Map<String, String>> templateFormulaMap,
                              Set<String> keys) {
        if (keys == null || keys.isEmpty()) {
            return;
        }
        // Each key is cleared on the sheet even if the map lacks it, and the map may be null.
        for (String key : keys) {
            setCellValue(spreadContainer, key, null);
            clearFormulaCellStyle(spreadContainer, key);
            if (templateFormulaMap != null) {
                templateFormulaMap.remove(key);
            }
        }
    }

    public void checkExistFormula(IFormView view, ISpreadContainer spreadContainer, String position,
                                  Map<String, Map<String, String>> templateFormulaMap) {
        if (templateFormulaMap == null || templateFormulaMap.size() == 0) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> templateFormula : templateFormulaMap.entrySet()) {
            String rec = templateFormula.getKey();
            if (!ExcelUtils.isOverlap(rec, position)) {
                continue;
            }
            // Each overlapping placeholder has its design-time text restored: the null process
            // type routes getFormulaValue to the type description. One error notification is shown
            // per overlapping entry.
            setCellValue(spreadContainer, templateFormula.getKey(), getShowValue(templateFormula.getValue(), null, 0L,
                    null, null, 0L, MemberDisplayTypeEnum.NAME.getIndex(), 0L, false));
            view.showErrorNotification(ResManager.loadKDString("该区域已设置编制属性，无法清除内容。", "TemplateFormulaUtil_11",
                    "epm-eb-business", new Object[0]));
        }
    }

    /**
     * Matches by comparing the type number string with each entry's "formulaType"; null inputs
     * give false.
     */
    public static boolean hasSetFormula(Map<String, Map<String, String>> formulaMap, String type) {
        if (formulaMap == null || type == null) {
            return false;
        }
        for (Map<String, String> map : formulaMap.values()) {
            if (type.equals(map.get("formulaType"))) {
                return true;
            }
        }
        return false;
    }

    public void replaceOutAreaLinkInfoCellValue(ISpreadContainer spreadContainer, Map<String, Map<String, String>> outAreaLinkInfo) {
        if (spreadContainer == null || outAreaLinkInfo == null)
            return;

        List<ECell> cells = new ArrayList<>(16);
        List<CellArea> areas = new ArrayList<>(16);
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        cellStyleInfo.setFrc("#0000FF");

        // Each entry's "name" value is written to the top-left cell of its range, and all ranges
        // share one style object.
        outAreaLinkInfo.forEach((key, value) -> {
            RangeModel rangeModel = new RangeModel(key);
            int row = rangeModel.getYStart();
            int col = rangeModel.getXStart();
            ECell cell = new ECell();
            cell.setRowAndCol(row, col);
            String name = value.get("name");
            cell.setValue(name);
            cells.add(cell);
            areas.add(new CellArea(key));
        });
        // The cells are locked before their values are written, and no merge is applied here.
        if (cells.size() != 0) {
            AreasStyle areasStyle = new AreasStyle();
            areasStyle.setRange(areas);
            areasStyle.setStyle(cellStyleInfo);
            spreadContainer.setCellStyle(Collections.singletonList(areasStyle));
            spreadContainer.lockECells(cells);
            spreadContainer.updateCellValue2(cells);
        }
    }
}
