/*
 * Provides shared services for decomposition tasks. It loads task and log records from
 * eb_decompose_task and eb_decompose_log, updates a scheme's status, and reads cell values through
 * DataDecomposeService. It also resolves dimension and member names from the model cache, colors
 * status cells in a grid, derives prior-year members, applies aggregation operators and builds the
 * Excel import template. The only shared state is the single instance and its DataDecomposeService
 * reference. For the template, prepareTemplateData must run before exportData: its ordered header
 * map sets the column order, and exportData assumes pid and id are the last two keys.
 */
package kd.epm.eb.business.decompose.service;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.decompose.DecDimensionUtil;
import kd.epm.eb.common.decompose.TaskStatus;
import kd.epm.eb.common.decompose.entity.DecDimension;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeStatus;
import kd.epm.eb.common.decompose.entity.DecomposeSchemeType;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.adjustdecompose.AdjustServiceHelper;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.olap.api.metadata.IKDCell;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class DecomposeTaskService {

    /**
     * Created eagerly when the class loads; the private constructor makes every caller share this
     * one object.
     */
    private static DecomposeTaskService instance = new DecomposeTaskService();

    public static DecomposeTaskService getInstance() {
        return instance;
    }

    private DecomposeTaskService() {
    }

    /**
     * Set when the singleton is built; getValueFromOlap sends its cell lookups through this
     * reference.
     */
    private DataDecomposeService dataDecomposeService = DataDecomposeService.getInstance();

    /**
     * Used as a literal in contains and append; the split call passes the escaped regex "\\."
     * instead, because a bare "." in a regex matches any character.
     */
    private static final String SPLIT = ".";

    /**
     * Loads one task with the listed fields; this is the only task query that also selects
     * viewjson.
     */
    public DynamicObject queryTaskById(long taskId) {
        QFilter qFilter = new QFilter("id", "=", taskId);
        final String selectProperties = "id,status,modifier,creater,modifydate,createdate,srcdimensionjson,decdimensionjson,value,entity.name, adjust,viewjson";
        return BusinessDataServiceHelper.loadSingle("eb_decompose_task", selectProperties, qFilter.toArray());
    }

    /**
     * Same fields as queryTaskById except viewjson, matched with an "in" filter on the given ids.
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        QFilter qFilter = new QFilter("id", "in", taskIds);
        final String selectProperties = "id,status,modifier,creater,modifydate,createdate,srcdimensionjson,decdimensionjson,value,entity.name, adjust";
        return BusinessDataServiceHelper.load("eb_decompose_task", selectProperties, qFilter.toArray());
    }

    /**
     * Uses QueryServiceHelper.query, so it returns a DynamicObjectCollection of the selected
     * columns rather than loaded entity objects like the load-based queries below.
     */
    public DynamicObjectCollection queryDecLogsByPid(long pid) {
        QFilter qFilter = new QFilter("pid", "=", pid);
        final String selectProperties = "id,task,pid,parent,value,srcdimensionjson,status,issueflag,dimension,pendingtrial,change";
        return QueryServiceHelper.query("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    public DynamicObjectCollection queryDecLogsByPids(Set<Long> pids) {
        // An empty id set returns an empty collection without touching the database; otherwise
        // only id, task and pid are selected.
        if (pids.isEmpty()) {
            return new DynamicObjectCollection();
        }
        QFilter qFilter = new QFilter("pid", "in", pids);
        final String selectProperties = "id,task,pid";
        return QueryServiceHelper.query("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    /**
     * Loads the child logs of one log record; unlike the pid queries it also selects
     * decdimensionjson.
     */
    public DynamicObject[] queryDecLogsByParent(long parent) {
        QFilter qFilter = new QFilter("parent", "=", parent);
        final String selectProperties = "id,task,pid,parent,value,srcdimensionjson,decdimensionjson,status,issueflag,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    public DynamicObject[] queryDecLogsByIds(Set<Long> idList) {
        QFilter qFilter = new QFilter("id", "in", idList);
        final String selectProperties = "id,task,pid,parent,value,srcdimensionjson,decdimensionjson, status, issueflag,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    public DynamicObject[] queryDecLogsByTaskAndDim(long taskId, DecDimension previousDecDimen) {
        // 未指定上一分解维度时按维度 "0" 查询
        String previousDimNumber = "0";
        if (previousDecDimen != null) {
            previousDimNumber = previousDecDimen.getDimNumber();
        }

        // All four conditions are joined with "and": the dimension, the task, a non-zero value and
        // issueflag "1".
        QFilter qFilter = new QFilter("dimension", "=", previousDimNumber);
        qFilter.and(new QFilter("task", "=", taskId));
        // 只取值不为0的记录
        qFilter.and(new QFilter("value", "!=", BigDecimal.ZERO));
        // 只取 issueflag 为 1 的记录
        qFilter.and(new QFilter("issueflag", "=", "1"));

        // This is the only log query that selects target, and it leaves out decdimensionjson and
        // issueflag.
        final String selectProperties = "id,task,pid,parent,value,target,srcdimensionjson,status,dimension,pendingtrial,change";
        return BusinessDataServiceHelper.load("eb_decompose_log", selectProperties, qFilter.toArray());
    }

    public DynamicObject[] queryTaskBySchemeId(long schemeId) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        return BusinessDataServiceHelper.load("eb_decompose_task", "id,status,modifier,modifydate", qFilter.toArray());
    }

    /**
     * Returns true when at least one task of the scheme has any status in statusList.
     */
    public boolean existsTaskByStatus(long schemeId, List<Integer> statusList) {
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        qFilter.and(new QFilter("status", "in", statusList));
        return QueryServiceHelper.exists("eb_decompose_task", qFilter.toArray());
    }

    public void updateSchemeStatus(long schemeId, DecomposeSchemeStatus effStatus) {
        QFilter qFilter = new QFilter("id", "=", schemeId);
        // Reads the scheme through the cache; if no record matches, nothing is changed or saved.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache("eb_decompose_scheme", "id,status", qFilter.toArray());
        if (scheme != null) {
            scheme.set("status", effStatus.getNumber());
            SaveServiceHelper.save(new DynamicObject[]{scheme});
        }
    }

    /**
     * Returns the cell's decimal value. It returns zero when no cell is found or when the lookup
     * throws KDBizException; any other exception propagates to the caller.
     */
    public BigDecimal getValueFromOlap(Map<String, String> memberMap,
                                       IModelCacheHelper modelCacheContext,
                                       Map<String, Long> dimViewMap) {
        try {
            IKDCell ikdCell = dataDecomposeService.queryCell(DecDimensionUtil.getDatasetId(modelCacheContext, memberMap), memberMap, modelCacheContext, dimViewMap);
            if (ikdCell != null) {
                return ikdCell.getValue().getDecimal();
            }
        } catch (KDBizException e) {
            return BigDecimal.ZERO;
        }
        return BigDecimal.ZERO;
    }

    public Map<String, String> stringtoMap(String jsonStr) {
        // The parsed HashMap is returned through an unchecked generic type, and callers read its
        // values as strings.
        return JSON.parseObject(jsonStr, HashMap.class);
    }


    /**
     * 获取 dimNumber 对应的 名称
     *
     * @param modelCacheContext
     * @param dimNumber
     * @return String
     */
    public String getDimNameByDimNumber(IModelCacheHelper modelCacheContext, String dimNumber) {
        // Returns an empty string when the model cache has no dimension with this number.
        Dimension dimension = modelCacheContext.getDimension(dimNumber);
        return dimension == null ? "" : dimension.getName();
    }

    /**
     * 获取成员名称
     *
     * @param member
     * @return String
     */
    public String getMemberName(Member member) {
        return member == null ? "" : member.getName();
    }

    private long getMemberId(Member member) {
        // A null member maps to id 0.
        return member == null ? 0 : member.getId();
    }

    public String getMemberNameFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber) {
        // Always looks the member up in view 0L.
        Member member = getMemberFromJson(modelCacheContext, srcdimensionMap, dimenNumber, 0L);
        return getMemberName(member);
    }

    public Long getMemberIdFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber) {
        Member member = getMemberFromJson(modelCacheContext, srcdimensionMap, dimenNumber, 0L);
        return getMemberId(member);
    }

    /**
     * 取Member 对象
     *
     * @param modelCacheContext
     * @param srcdimensionMap
     * @param dimenNumber
     * @param viewId
     * @return
     */
    public Member getMemberFromJson(IModelCacheHelper modelCacheContext, Map<String, String> srcdimensionMap, String dimenNumber, Long viewId) {
        // If the map has no entry for the dimension, a null member number is passed to getMember.
        String memberNumber = srcdimensionMap.get(dimenNumber);
        Member member = modelCacheContext.getMember(dimenNumber, viewId, memberNumber);
        return member;
    }

    /**
     * 获得维度的显示名称，多个维度用逗号分隔显示
     *
     * @param modelCacheContext
     * @param decDimensions
     * @return String
     */
    public String getDecdimensionStr(IModelCacheHelper modelCacheContext, List<DecDimension> decDimensions) {
        StringBuilder decdimensionStr = new StringBuilder("");
        // Appends a full-width comma between names but not after the last one. A dimension missing
        // from the cache adds an empty name and still keeps its separator, so three dimensions
        // with the middle one missing give "A，，C".
        for (int i = 0; i < decDimensions.size(); i++) {
            DecDimension decDimension = decDimensions.get(i);
            String dimNumber = decDimension.getDimNumber();
            String dimName = getDimNameByDimNumber(modelCacheContext, dimNumber);
            decdimensionStr.append(dimName);
            if (i != decDimensions.size() - 1) {
                decdimensionStr.append("，");
            }
        }
        return decdimensionStr.toString();
    }

    /**
     * 获取维度成员的汇总类型
     *
     * @param srcdimensionjson
     * @param dimNumber
     * @param modelCacheContext
     * @param dimViewId
     * @return String
     */
    public String getAggType(String srcdimensionjson, String dimNumber, IModelCacheHelper modelCacheContext, Long dimViewId) {
        Map<String, String> memberMap = stringtoMap(srcdimensionjson);
        String memberNumber = memberMap.get(dimNumber);
        // The member is used without a null check, so the JSON must hold a number that exists in
        // the given view.
        Member member = modelCacheContext.getMember(dimNumber, dimViewId, memberNumber);
        return member.getAggType();
    }

    /**
     * 根据任务状态选择color
     *
     * @param statusStr
     * @return String
     */
    private String selectColor(String statusStr) {
        String color;
        // Matches on the status display text: START gives blue, DONE gives green, and WAIT or any
        // other text gives the same gray.
        if (TaskStatus.WAIT.getText().equals(statusStr)) {
            color = "#666666";
        } else if (TaskStatus.START.getText().equals(statusStr)) {
            color = "#55A0F5";
        } else if (TaskStatus.DONE.getText().equals(statusStr)) {
            color = "#26B175";
        } else {
            color = "#666666";
        }
        return color;
    }

    public void setEntryGridColor(DynamicObjectCollection dynamicObjects, EntryGrid entryGrid, String fieldKey) {
        List<CellStyle> cellStyles = new ArrayList<>(dynamicObjects.size());
        // Builds one style per record, using row index i. The collection must therefore be in the
        // same order as the grid rows, and all styles are applied in a single call.
        for (int i = 0; i < dynamicObjects.size(); i++) {
            DynamicObject dynamicObject = dynamicObjects.get(i);
            CellStyle cellStyle = new CellStyle();
            String status = dynamicObject.getString(fieldKey);
            String color = selectColor(status);
            cellStyle.setForeColor(color);
            cellStyle.setRow(i);
            cellStyle.setFieldKey(fieldKey);
            cellStyles.add(cellStyle);
        }
        entryGrid.setCellStyle(cellStyles);
    }

    /**
     * 度量类型是否允许调整且有汇总
     *
     * @param metricMember
     * @return
     */
    public boolean metricIsCurrencyOrUnCurrencyAndHasAgg(Member metricMember) {
        // True only when the metric's data type is in the adjustable list and the member also
        // aggregates; metricMember must not be null.
        return AdjustServiceHelper.ALLOW_ADJUST_METRIC_TYPE.contains(metricMember.getDatatype()) && metricMember.hasAgg();
    }

    /**
     * 获取上年同期成员 如当前预算期间是FY2021 则取FY2020，FY2021.01 则取FY2020.01
     *
     * @return
     */
    public Map<String, String> getLastMember(Map<String, String> lastMemberMap) {
        if (!CollectionUtils.isEmpty(lastMemberMap)) {
            // Works on a copy, so the caller's map is left unchanged; a null or empty input
            // returns a new empty map.
            Map<String, String> hashMap = new HashMap<>(lastMemberMap);
            String budgetPeriod = hashMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
            // The period is replaced only when one is present; the other overrides below apply in
            // either case.
            if (StringUtils.isNotEmpty(budgetPeriod)) {
                String lastBudgetPeriod = getLastBudgetPeriod(budgetPeriod);
                hashMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), lastBudgetPeriod);
            }
            // 数据类型、版本取实际数，变动类型取EBChanges
            hashMap.put(SysDimensionEnum.DataType.getNumber(), "Actual");
            hashMap.put(SysDimensionEnum.Version.getNumber(), "ACTUAL");
            hashMap.put(SysDimensionEnum.ChangeType.getNumber(), "EBChanges");
            return hashMap;
        }
        return new HashMap<>(16);
    }


    public String getLastBudgetPeriod(String budgetPeriod) {
        // Requires the "FY" prefix: "FY2021.01" splits into "" and "2021.01", the year 2021
        // becomes 2020, and ".01" is appended back to give "FY2020.01". "FY2021" gives "FY2020".
        // Without "FY", split[1] throws ArrayIndexOutOfBoundsException, and a non-numeric year
        // makes parseInt throw.
        String[] split = budgetPeriod.split("FY");
        StringBuilder lastBudgetPeriod = new StringBuilder("FY");
        String fy = split[1];
        if (fy.contains(SPLIT)) {
            String[] split1 = fy.split("\\.");
            String yearStr = split1[0];
            int year = Integer.parseInt(yearStr);
            year--;
            lastBudgetPeriod.append(year).append(SPLIT).append(split1[1]);
        } else {
            int year = Integer.parseInt(fy);
            year--;
            lastBudgetPeriod.append(year);
        }
        return lastBudgetPeriod.toString();
    }

    public BigDecimal getNewAmountByAggoprt(String tabAggoprt, BigDecimal newData, BigDecimal value) {
        // An empty operator returns newData unchanged.
        if (StringUtils.isEmpty(tabAggoprt)) {
            return newData;
        }

        BigDecimal bigDecimal = BigDecimal.ZERO;
        // Picks the first AggOprtEnum whose sign equals the given text; if no sign matches, the
        // method returns zero.
        Optional<AggOprtEnum> aggOprtEnumOptional = Arrays.stream(AggOprtEnum.values()).filter(aggOprtEnum1 -> aggOprtEnum1.getSign().equals(tabAggoprt)).findFirst();
        if (aggOprtEnumOptional.isPresent()) {
            AggOprtEnum aggOprtEnum = aggOprtEnumOptional.get();
            // With newData 10 and value 3, ADD gives 13, MULTI gives 30, and DIVIDE gives 3.333333
            // (scale 6, HALF_UP). DIVIDE with a zero value throws ArithmeticException, and SKIP
            // keeps newData.
            switch (aggOprtEnum) {
                case ADD:
                    bigDecimal = newData.add(value);
                    break;
                case SUBSTRACT:
                    bigDecimal = newData.subtract(value);
                    break;
                case MULTI:
                    bigDecimal = newData.multiply(value);
                    break;
                case DIVIDE:
                    bigDecimal = newData.divide(value, 6, RoundingMode.HALF_UP);
                    break;
                case SKIP:
                    bigDecimal = newData;
                    break;
                default:
                    break;
            }
        }
        return bigDecimal;
    }

    /**
     * 准备excel模板数据
     *
     * @param modelCache
     * @param schemeType
     * @param dimensionList
     * @param dimNumber
     * @param agent
     * @return
     */
    public ImportEntity prepareTemplateData(IModelCacheHelper modelCache, String schemeType, List<DecDimension> dimensionList, String dimNumber, String agent) {
        ImportEntity importData = new ImportEntity();
        importData.setSheetName("sheet0");
        // A LinkedHashMap, so column order follows insertion order: three code columns, the
        // decomposed dimension, the other dimensions, the scheme-specific value columns, and
        // finally pid and id.
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        String noEditTip = ResManager.loadKDString("勿改", "DecomposeTaskPlugin_38", "epm-eb-formplugin");
        String nokyNumberTip = ResManager.loadKDString("只能填数字", "DecomposeTaskPlugin_48", "epm-eb-formplugin");
        headerMap.put("grandParentNumber", new Header(ResManager.loadKDString("上上级内码", "DecomposeTaskPlugin_39", "epm-eb-formplugin"), noEditTip));
        headerMap.put("parentNumber", new Header(ResManager.loadKDString("上级内码", "DecomposeTaskPlugin_40", "epm-eb-formplugin"), noEditTip));
        headerMap.put("number", new Header(ResManager.loadKDString("内码", "DecomposeTaskPlugin_41", "epm-eb-formplugin"), noEditTip));
        // Places the decomposed dimension first and takes its name as the sheet title, stopping at
        // the first match. If dimNumber is not in the list, there is neither a title nor a column
        // for it.
        for (DecDimension decDimension : dimensionList) {
            if (StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                String name = modelCache.getDimension(dimNumber).getName();
                importData.setSheetTitle(ResManager.loadResFormat("分解维度：%1", "DecomposeTaskPlugin_37", "epm-eb-formplugin", name));
                headerMap.put(dimNumber, new Header(name, noEditTip));
                break;
            }
        }
        // The remaining dimensions follow in list order. A repeated dimension number overwrites
        // its entry but keeps the position it was first given.
        for (DecDimension decDimension : dimensionList) {
            if (!StringUtils.equals(decDimension.getDimNumber(), dimNumber)) {
                headerMap.put(decDimension.getDimNumber(), new Header(modelCache.getDimension(decDimension.getDimNumber()).getName(), noEditTip));
            }
        }
        // ADJUST adds pendingtrial, value, change and result; TARGET adds value, change and ratio;
        // any other type adds no value columns. The editable columns carry the numbers-only tip.
        if (DecomposeSchemeType.ADJUST.getValue().equals(schemeType)) {
            headerMap.put("pendingtrial", new Header(ResManager.loadKDString("分解前值", "DecomposeTaskPlugin_42", "epm-eb-formplugin"), noEditTip));
            headerMap.put("value", new Header(ResManager.loadKDString("分解目标值", "DecomposeTaskPlugin_43", "epm-eb-formplugin"), noEditTip));
            headerMap.put("change", new Header(ResManager.loadKDString("分解值", "DecomposeTaskPlugin_31", "epm-eb-formplugin"), nokyNumberTip));
            headerMap.put("result", new Header(ResManager.loadKDString("分解结果值", "DecomposeTaskPlugin_44", "epm-eb-formplugin"), nokyNumberTip));
        } else if (DecomposeSchemeType.TARGET.getValue().equals(schemeType)) {
            headerMap.put("value", new Header(ResManager.loadKDString("分解目标值", "DecomposeTaskPlugin_43", "epm-eb-formplugin"), noEditTip));
            headerMap.put("change", new Header(ResManager.loadKDString("分解值", "DecomposeTaskPlugin_31", "epm-eb-formplugin"), nokyNumberTip));
            headerMap.put("ratio", new Header(ResManager.loadKDString("分解比例", "DecomposeTaskPlugin_46", "epm-eb-formplugin"), nokyNumberTip));
        }
        // Always added last with an empty tip, because exportData hides the last two columns.
        headerMap.put("pid", new Header("pid", ""));
        headerMap.put("id", new Header("id", ""));
        importData.setSheetHeaderMap(headerMap);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到标题行，查看字段要求。", "DecomposeTaskPlugin_47", "epm-eb-formplugin"));
        return importData;
    }

    /**
     * 导出excel模板
     *
     * @param importEntity
     * @param dataList
     * @return
     */
    public String exportData(ImportEntity importEntity, List<Map<String, Object>> dataList) {
        Map<String, Header> sheetHeaderMap = importEntity.getSheetHeaderMap();
        FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
        Workbook xssfWorkbook = fileImportUtils.createImportTemplate();
        // Only the first sheet is filled in.
        Sheet sheet = xssfWorkbook.getSheetAt(0);
        // Once the sheet is protected, every cell is locked by default; only the columns that get
        // an unlocked style below stay editable. "decompose" is the protection password.
        sheet.protectSheet("decompose");
        // Data starts at zero-based row index 3, one row per map in dataList.
        int rowNum = 3;
        for (Map<String, Object> data : dataList) {
            Row row = fileImportUtils.getRow(sheet, rowNum++);
            int columnIndex = 0;
            // Cells are written in header-map order, so column positions match
            // prepareTemplateData's order.
            for (Map.Entry<String, Header> headerEntry : sheetHeaderMap.entrySet()) {
                Cell cell = fileImportUtils.getCell(row, columnIndex++);
                // Only change, ratio and result are unlocked, which matches the headers marked
                // numbers-only.
                if (headerEntry.getKey().equals("change") || headerEntry.getKey().equals("ratio") || headerEntry.getKey().equals("result")) {
                    org.apache.poi.ss.usermodel.CellStyle style = xssfWorkbook.createCellStyle();
                    style.setLocked(false);
                    // 设置单元格样式
                    cell.setCellStyle(style);
                }
                // Each data map is keyed by header keys; a missing or null value leaves the cell
                // empty.
                Object value = data.get(headerEntry.getKey());
                if (value != null) {
                    fileImportUtils.setCellObjValue(cell, value);
                }
            }
        }
        // 隐藏最后两列 pid 和 id
        sheet.setColumnHidden(sheetHeaderMap.size() - 2, true);
        sheet.setColumnHidden(sheetHeaderMap.size() - 1, true);
        // Saves the workbook under the localized file name and returns the URL given back by
        // saveFileAsUrl.
        return fileImportUtils.saveFileAsUrl(xssfWorkbook, ResManager.loadKDString("目标分解", "DecomposeTaskPlugin_52", "epm-eb-formplugin"));
    }
}
