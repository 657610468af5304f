/*
 * Builds and converts the pieces of an execution-analysis report: query-panel field controls from
 * scheme dimensions, grid column definitions from column settings and row dimensions, display
 * strings for members and properties, number formats, drill path items, and persisted column and
 * per-user settings. Callers reach one shared instance through getInstance, and its only mutable
 * state is the tooltip cache that addCtrlTip fills lazily. Column settings usually come from
 * getSchemeColSettingsById, which merges base rows (scheme id 0) with scheme rows. They then pass
 * through convertSettingToCols and addColumn, which fill a caller-owned colKeyMap that maps
 * lower-cased control keys back to real numbers. Later steps such as addCtrlTip and isRateFormula
 * rely on that map and on the same key scheme.
 */
package kd.epm.eb.business.executeanalyse;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.analysereport.constants.UnitEnum;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnStyle;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.ExecuteAnalyseShowSetting;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.enums.DataRowEnum;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExecuteAnalyseUtil {

    /**
     * Created eagerly and returned by getInstance, so every caller shares this object and
     * therefore shares colTipMap.
     */
    private static final ExecuteAnalyseUtil instance = new ExecuteAnalyseUtil();

    /**
     * Order in which dimension kinds are placed on the query panel by getFlexPanelAp. System keys
     * match one dimension each. For a key that SysDimensionEnum does not resolve, getDimensions
     * returns every dimension whose own number is not a system dimension, so such a key can add
     * several fields at once.
     */
    private final List<String> queryDimOrder = Arrays.asList("Entity",
            "Account",
            "BudgetPeriod",
            "custom",
            "Version",
            "DataType",
            "Currency",
            "ChangeType",
            "AuditTrail",
            "Metric",
            "InternalCompany"
    );

    public static ExecuteAnalyseUtil getInstance() {
        return instance;
    }

    private static final Log log = LogFactory.getLog(ExecuteAnalyseUtil.class);

    /**
     * Lazily filled by getColTip and keyed by predefined column type. Because the instance is a
     * singleton, an entry built once is returned to every later grid that asks for that type, and
     * it is the same Tips object each time.
     */
    private final Map<AnalysePreColType, Tips> colTipMap = new HashMap<>(16);

    /**
     * Uses panel key "querypanel" on form eb_execanalysereport with isReport true, so page
     * dimensions get single-select basedata fields rather than multi-line text.
     */
    public FlexPanelAp getFlexPanelAp(DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension){
        return getFlexPanelAp(dynamicKeyMapping,schemeDimension,"querypanel","eb_execanalysereport",true);
    }

    /**
     * 创建查询条件面板的控件
     *
     * @param dynamicKeyMapping 缓存描述
     * @param schemeDimension   维度设置
     * @return 查询条件面板
     */
    public FlexPanelAp getFlexPanelAp(DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension,String panelKey,String pageKey,boolean isReport) {
        // The panel key given here is the key the form looks up, so it must match the container
        // the caller later binds with addThisViewToContainer.
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(panelKey);
        Map<String, String> queryParam = new HashMap<>(16);
        // Reads the runtime form metadata by form number, then its entity metadata. Multi-select
        // text fields are bound to that entity in addFieldAps.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(pageKey, MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        // For each kind in queryDimOrder, row dimensions are tried first, then column dimensions,
        // then page dimensions. A later group is skipped once an earlier group has added that
        // kind, except for "custom", where every group adds its own dimensions. Row and column
        // fields are always multi-select text, and page fields are multi-select only when isReport
        // is false.
        this.queryDimOrder.forEach(e -> {
            // 添加行业务类型维度控件
            boolean isAdded = this.addFieldAps(panelAp, entityMeta, schemeDimension.getRowDimensions(), queryParam, e, true,false);
            // 添加列业务类型维度控件
            boolean isAdded1 = this.addFieldAps(panelAp, entityMeta, schemeDimension.getColDimensions(), queryParam, e, true,isAdded);
            // 行列中均未添加时添加页维度控件
            this.addFieldAps(panelAp, entityMeta, schemeDimension.getPageDimensions(), queryParam, e, !isReport,isAdded||isAdded1);
        });
        // queryParam maps each "panel_<lower-cased number>" field key to its dimension number.
        // Storing it on the mapping lets getControlKey later go from a dimension number back to
        // its panel control.
        if (dynamicKeyMapping != null) {
            dynamicKeyMapping.setPanelKeyMapping(queryParam);
        }
        return panelAp;
    }

    /**
     * Produces one group of columns per column entity. getColInfos yields either the dimension
     * itself or the members cached under "colMembers". Each entity's number becomes the group key,
     * and its title follows the page's show type. groupKeys stops repeats: if two numbers collapse
     * to the same key in addColumn, only the first produces columns.
     */
    public List<BaseColumn> convertSettingToCols(List<SchemeColSetting> schemeColSettings, Dimension dimension, Map<String, String> colKeyMap, List<String> colKeyList, IFormView formView) {
        List<BaseColumn> columns = new ArrayList<>(16);
        List<Object> colInfos = getColInfos(dimension, formView);
        Set<String> groupKeys = new HashSet<>(16);
        MemberShowType showType = getShowType(formView);
        for (Object colInfo : colInfos) {
            String colRealKey = null;
            if (colInfo instanceof Dimension) {
                Dimension dimensionInfo = (Dimension) colInfo;
                colRealKey = dimensionInfo.getNumber();
            } else if (colInfo instanceof Member) {
                Member member = (Member) colInfo;
                colRealKey = member.getNumber();
            } else {
                continue;
            }
            // The group title uses the raw number, not the show number that getMemberShowValue
            // uses for cell values.
            String colName = getShowValue(colInfo, showType);
            addColumn(colKeyMap, colKeyList, schemeColSettings, columns, colRealKey, groupKeys, colName);
        }
        return columns;
    }

    /**
     * NAME gives the name, NUMBER the number, and NAME_NUMBER gives "number#name": number "D01"
     * with name "Sales" becomes "D01#Sales". Any other show type leaves the result null. Objects
     * that are neither Dimension nor Member raise KDBizException, although convertSettingToCols
     * already filters those out.
     */
    private String getShowValue(Object object, MemberShowType showType) {
        String showValue = null;
        String number = null;
        String name = null;
        if (object instanceof Dimension) {
            Dimension dimension = (Dimension) object;
            name = dimension.getName();
            number = dimension.getNumber();
        } else if (object instanceof Member) {
            Member member = (Member) object;
            name = member.getName();
            number = member.getNumber();
        } else {
            throw new KDBizException(ResManager.loadKDString("获取列类型失败","ExecuteAnalyseUtil_0",
                    "epm-eb-business",
                    new Object[0]));
        }
        switch (showType) {
            case NAME:
                showValue = name;
                break;
            case NUMBER:
                showValue = number;
                break;
            case NAME_NUMBER:
                showValue = number + "#" + name;
                break;
            default:
                break;
        }
        return showValue;
    }

    /**
     * Turns one column entity into one text column per visible scheme setting. The control key is
     * the number lower-cased with dots replaced by underscores. colKeyMap gets that key mapped to
     * the real number, and each field key mapped to its setting number. Example: real key "Acc.01"
     * gives colKey "acc_01", group "entryentity_acc_01", and for setting "budget" the field
     * "entryentity_acc_01_budget".
     */
    public void addColumn(Map<String, String> colKeyMap, List<String> colKeyList, List<SchemeColSetting> schemeColSettings, List<BaseColumn> columns, String colRealKey, Set<String> groupKeys, String colName) {
        String colKey = colRealKey.toLowerCase();
        // 控件Key中的.替换为_
        colKey = colKey.replaceAll("\\.", "_");
        // This mapping is written before the duplicate check below, so even a repeated group
        // leaves its colKey entry behind.
        if (colKeyMap != null) {
            colKeyMap.put(colKey, colRealKey);
        }
        String groupKey = "entryentity_" + colKey;
        // Passing null groupKeys disables the check. With a set, a repeated group returns before
        // any field key is recorded or any column is built.
        if (groupKeys != null) {
            if (groupKeys.contains(groupKey)) {
                return;
            }
            groupKeys.add(groupKey);
        }
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            Boolean show = schemeColSetting.getShow();
            // getShow returns a Boolean that is unboxed here, so every setting must carry a
            // non-null show flag.
            if (!show) {
                continue;
            }
            String number = schemeColSetting.getNumber();
            String fieldKey = groupKey + "_" + number;
            // colKeyList is written only alongside colKeyMap, so a non-null colKeyMap requires a
            // non-null colKeyList. The amount-total setting still gets a key and a list entry here
            // even though no column is built for it.
            if (colKeyMap != null) {
                colKeyMap.put(fieldKey, number);
                colKeyList.add(fieldKey);
            }
            // The amount-total column is skipped when building grid columns. isAmountTotalColType
            // uses the same number test.
            if(!AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())){
                BaseColumn column = new TextColumn();
                column.setFieldtype(FieldTypeEnum.TextField);
                column.setKey(fieldKey);
                column.setTitle(schemeColSetting.getShowName());
                column.setIsmustinput(false);
                column.setIgnoreDB(true);
                column.setGrouptitle(colName);
                // Only control-balance columns get the hyperlink style. All other predefined or
                // custom settings render as plain text.
                AnalysePreColType preColType = AnalysePreColType.getColByNumber(number);
                if (AnalysePreColType.CONTROL_BALANCE == preColType) {
                    ColumnStyle style = new ColumnStyle();
                    style.setHyperlink(true);
                    column.setStyle(style);
                }
                columns.add(column);
            }
        }
    }

    /**
     * Formula field keys are "formula" followed by the setting id, so removing that text yields
     * the id: "formula1024" looks up setting 1024. Keys that do not start with "formula", or whose
     * id has no setting, give false. A remainder that is not a number makes Long.parseLong throw.
     */
    public boolean isRateFormula(String fieldKey, Map<Long, SchemeColSetting> colSettingMap){
        if(!fieldKey.startsWith("formula")){
            return false;
        }
        String colId = fieldKey.replace("formula","");
        SchemeColSetting schemeColSetting = colSettingMap.get(Long.parseLong(colId));
        if(schemeColSetting == null){
            return false;
        }
        return isRateFormula(schemeColSetting);
    }

    /**
     * 公式是否为百分比格式
     * @return 是否为百分比格式
     */
    public boolean isRateFormula(SchemeColSetting schemeColSetting){
        // The formula is stored as JSON whose "fm" entry holds a DecimalFormat pattern. A pattern
        // ending in "%", such as "0.00%", marks a percentage column. A missing formula or a
        // missing "fm" gives false.
        String formula = schemeColSetting.getFormula();
        if(formula == null){
            return false;
        }
        Map<String,String> formulaMap = (Map<String,String>) SerializationUtils.fromJsonString(formula, Map.class);
        String fm = formulaMap.get("fm");
        return fm != null && fm.endsWith("%");
    }

    /**
     * 获取公式列的显示精度
     * @param schemeColSetting 方案列设置
     * @return 公式显示精度
     */
    public DecimalFormat getFormulaDecimalFormat(SchemeColSetting schemeColSetting, Map<String, DecimalFormat> bigDecimalFormatMap){
        // bigDecimalFormatMap is owned by the caller and caches one DecimalFormat per formula JSON
        // string, so repeated cells of one column reuse the parsed pattern. If there is no
        // formula, or the formula has no "fm" entry, a new ",###,##0.00" format is returned each
        // time without being cached.
        String formula = schemeColSetting.getFormula();
        if(bigDecimalFormatMap.containsKey(formula)){
            return bigDecimalFormatMap.get(formula);
        }
        if(formula !=null) {
            Map<String,String> formulaMap = (Map<String,String>) SerializationUtils.fromJsonString(formula, Map.class);
            String fm = formulaMap.get("fm");
            if(fm != null) {
                DecimalFormat decimalFormat = new DecimalFormat(fm);
                bigDecimalFormatMap.put(formula,decimalFormat);
                return decimalFormat;
            }
        }
        return new DecimalFormat(",###,##0.00");
    }

    /**
     * 获取度量的小数位格式
     * @param metricScale 度量的小数位数
     * @param showSqe 是否显示千分位
     * @return 方案的显示格式
     */
    public DecimalFormat getCurMetricBigDecimalFormat(int metricScale,boolean showSqe){
        // Appends metricScale zeros after the point, and showSqe adds thousands grouping. Example:
        // scale 3 with grouping gives ",###,##0.000", so 12345.6789 prints as "12,345.679". Scale
        // 0 without grouping gives "#0", so the same value prints as "12346".
        if (metricScale == 0) {
            return new DecimalFormat(showSqe ? ",###,##0" : "#0");
        }
        StringBuilder builder = showSqe ? new StringBuilder(",###,##0.") : new StringBuilder("#0.");
        for (int i = 0; i < metricScale; i++) {
            builder.append("0");
        }
        return new DecimalFormat(builder.toString());
    }

    public int getScaleByFm(String fmKey){
        // Counts the zeros right after the single dot and stops at the first other character.
        // "#,##0.00%" splits into "#,##0" and "00%", giving 2, and "0.0#" gives 1. A pattern with
        // no dot, more than one dot or a trailing dot ("0." splits into one part) throws
        // KDBizException.
        String[] split = fmKey.split("\\.");
        if(split.length != 2){
            throw new KDBizException(ResManager.loadKDString("公式列格式错误。","ExecuteAnalyseUtil_1",
                    "epm-eb-business",
                    new Object[0]));
        }
        char[] scaleChars = split[1].toCharArray();
        int scale = 0;
        for (char scaleChar :scaleChars ) {
            if(scaleChar != '0'){
                break;
            }
            scale++;
        }
        return scale;
    }

    /**
     * 根据维度key获取查询控件的key
     *
     * @param dimKey        维度key
     * @param queryParamMap 查询控件维度信息
     * @return 查询控件key
     */
    public String getControlKey(String dimKey, Map<String, String> queryParamMap) {
        // Reverse lookup by linear scan over the values that getFlexPanelAp stored. The first key
        // found in the map's iteration order is returned, or null when the dimension has no panel
        // control.
        for (Map.Entry<String, String> entry : queryParamMap.entrySet()) {
            String value = entry.getValue();
            if (dimKey.equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 添加view到dyn控件中
     */
    public void addThisViewToContainer(Container container, List<Control> fieldEdits, IFormView view) {
        // Binds the view to each control and then appends it to the container. For nested
        // containers the binding recurses through addThisViewToEntryEditField. An operation column
        // gets the view itself, but its children are left as they are. A null entry gets no view
        // but is still appended.
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    this.addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            } else {
                if (fieldEdit != null) {
                    fieldEdit.setView(view);
                }
            }
            container.getItems().add(fieldEdit);
        }
    }

    /**
     * 添加view到控件中
     */
    public void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits, IFormView view) {
        // Same binding as addThisViewToContainer, but the controls are appended to the grid's own
        // items.
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    this.addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            } else {
                if (fieldEdit != null) {
                    fieldEdit.setView(view);
                }
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    public List<SchemeColSetting> sortByOrder(List<SchemeColSetting> settings){
        // Sorts the given list in place and returns that same list. Equal orders fall back to
        // modify time, earliest first, and a tied setting without a modify time sorts ahead of one
        // that has it. Example: orders 2, 1, 1 with times t5 and t3 on the two 1s give the t3 row,
        // then the t5 row, then order 2.
        settings.sort((o1, o2) -> {
            int order1 = o1.getOrder();
            int order2 = o2.getOrder();
            // 优先使用设置的排序
            if(order1 != order2){
                return Integer.compare(order1, order2);
            }
            // 排序相同时按照修改时间排列
            Date modifyTime = o1.getModifyTime();
            if(modifyTime == null){
                return -1;
            }
            Date modifyTime1 = o2.getModifyTime();
            if(modifyTime1 == null){
                return 1;
            }
            return modifyTime.compareTo(modifyTime1);
        });
        return settings;
    }

    public SchemeColSetting convertToSchemeSetting(DynamicObject colSetting){
        SchemeColSetting schemeColSetting = new SchemeColSetting();
        schemeColSetting.setOrder(colSetting.getInt("order"));
        schemeColSetting.setId(colSetting.getLong("id"));
        String number = colSetting.getString("number");
        // An exescheme id of 0 marks a shared base column row rather than one owned by a scheme.
        // getSchemeColSettingsById and convertSchemeSettingToDyn both rely on this.
        long schemeId = colSetting.getLong("exescheme.id");
        String name = colSetting.getString("name");
        String analyseInfo = colSetting.getString("analyseinfo");
        String desc = colSetting.getString("desc");
        // 当前返回的数据为基础设置并且在资源文件中有配置,那么使用资源文件中的描述,否则使用默认取值(本地化取值)
        if(schemeId == 0){
            // Resource keys are built from the column number, such as "<number>_name" and
            // "<number>_desc", with the stored text as the fallback. For base rows, analyseInfo is
            // overwritten with the localized name, so any stored analyseinfo is not used.
            String nameSourceKey = number + "_name";
            name = ResManager.loadKDString(name, nameSourceKey,"epm-eb-business",new Object[0]);
            analyseInfo = name;
            String descSourceKey = number + "_desc";
            desc = ResManager.loadKDString(desc,descSourceKey,"epm-eb-business",new Object[0]);
        }else {
            if("amount_total".equals(number)) {// 合计列使用资源文件中的描述
                analyseInfo = ResManager.loadKDString(analyseInfo, number+"_name", "epm-eb-business", new Object[0]);
                desc = ResManager.loadKDString(desc,number + "_desc", "epm-eb-business", new Object[0]);
            }
        }
        schemeColSetting.setShowName(name);
        schemeColSetting.setSchemeId(schemeId);
        schemeColSetting.setAnalyseInfo(analyseInfo);
        schemeColSetting.setNumber(number);
        schemeColSetting.setFormula(colSetting.getString("formula"));
        schemeColSetting.setShow(colSetting.getBoolean("isshow"));
        // The stored "coltype" string is mapped through SchemeColType.getTypeByValue.
        // convertSchemeSettingToDyn writes its value back only for rows it creates.
        schemeColSetting.setColType(SchemeColType.getTypeByValue(colSetting.getString("coltype")));
        schemeColSetting.setDesc(desc);
        schemeColSetting.setModifyTime(colSetting.getDate("modifydate"));
        return schemeColSetting;
    }

    /**
     * 根据方案id获取方案列设置
     *
     * @param schemeId 方案id
     * @return 方案列设置信息
     */
    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId,boolean needBase) {
        // Loads the scheme's own rows in one query, together with the base rows (scheme id 0) when
        // needBase is set. When SchemeColSetting.equals reports a match, a scheme row replaces a
        // base row whichever loads first, and otherwise the first row loaded stays. The list is
        // sorted with sortByOrder only when base rows were requested, and without them load order
        // is kept.
        List<SchemeColSetting> settings = new ArrayList<>(16);
        Set<Long> schemeIds = new HashSet<>(16);
        if(needBase) {
            schemeIds.add(0L);// 基础设置,0为基础列ID
        }
        schemeIds.add(schemeId);
        QFilter qFilter = new QFilter("exescheme", "in", schemeIds);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_execcolentity", null);
        // No matching rows means an empty list, and no entity load is attempted.
        if (idList.size() == 0) {
            return settings;
        }
        DynamicObject[] colEntities = BusinessDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType("eb_execcolentity"));
        if (colEntities == null || colEntities.length == 0) {
            return settings;
        }
        for (DynamicObject colEntity : colEntities) {
            SchemeColSetting setting = convertToSchemeSetting(colEntity);
            SchemeColSetting sameSetting = getContainValue(settings, setting);
            if (sameSetting == null) {
                settings.add(setting);
            } else {
                // Only a base-row match is replaced. A scheme row that is already kept wins over
                // any later equal row.
                if (sameSetting.getSchemeId() == 0L) {
                    settings.remove(sameSetting);
                    settings.add(setting);
                }
            }
        }
        return needBase ? sortByOrder(settings) : settings;
    }

    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId) {
        return getSchemeColSettingsById(schemeId, true);
    }

    /**
     * 更新缓存中的Grid控件
     *
     * @param entryAp  分录控件元数据
     * @param view     控件视图
     * @param entryKey 控件key
     */
    public void updateGridColumns(EntryAp entryAp, IFormView view, String entryKey) {
        // Regenerates the grid's column description from the metadata and pushes it to the client
        // as a pre-invoked "createGridColumns" call on entryKey. Frozen keys come from top-level
        // fields and field groups only. Their order does not matter because only membership is
        // tested.
        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        List<Map<String, Object>> columnInfos = (List<Map<String, Object>>) control.get("columns");
        List<ControlAp<?>> items = entryAp.getItems();
        // 因为有分组， 所以会有一级菜单的title
        List<String> freezeKeys = new ArrayList<>(16);
        for (ControlAp<?> item : items) {
            if (item instanceof EntryFieldAp) {
                EntryFieldAp ap = (EntryFieldAp) item;
                if (ap.isFreeze()) {
                    freezeKeys.add(ap.getKey());
                }
            } else if (item instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp ap = (EntryFieldGroupAp) item;
                if (ap.isFreeze()) {
                    freezeKeys.add(ap.getKey());
                }
            }
        }
        // A top-level column is fixed when its own dataIndex is frozen or when any direct child's
        // is. Freezing one field inside a group therefore fixes the whole group header, while
        // deeper levels are not inspected.
        for (Map<String, Object> columnInfo : columnInfos) {
            if (freezeKeys.contains(columnInfo.get("dataIndex").toString())) {
                columnInfo.put("isFixed", true);
            }
            if (columnInfo.get("children") != null) {
                List<Map<String, Object>> children = (List<Map<String, Object>>) columnInfo.get("children");
                for (Map<String, Object> child : children) {
                    if (freezeKeys.contains(child.get("dataIndex").toString())) {
                        columnInfo.put("isFixed", true);
                    }
                }
            }
        }
        clientViewProxy.preInvokeControlMethod(entryKey, "createGridColumns", new Object[]{control});
    }

    /**
     * 缓存成员信息到页面缓存中
     * @param modelCacheHelper 模型缓存帮助类
     * @param viewId 模型缓存中的视图id
     * @param pageCache 页面缓存
     * @param number 缓存中的key
     * @param members 成员信息
     */
    public void cacheMemberInfo(IModelCacheHelper modelCacheHelper,
                                Long viewId,
                                IPageCache pageCache,
                                String number,
                                List<Member> members) {
        // Each member is resolved in the model cache under dimension `number` and the given view,
        // and members not found there are skipped. The page cache is written under the same
        // `number` key, replacing any earlier list. The JSON list holds id, name, number and long
        // number from the cache, while scope comes from the caller's member range.
        List<Map<String, String>> memberInfos = new ArrayList<>(16);
        for (Member member : members) {
            kd.epm.eb.common.cache.impl.Member cacheMember = modelCacheHelper.getMember(number, viewId, member.getNumber());
            if (cacheMember == null) {
                continue;
            }
            Map<String, String> memberInfo = new HashMap<>(16);
            memberInfo.put("id", String.valueOf(cacheMember.getId()));
            memberInfo.put("name", cacheMember.getName());
            memberInfo.put("number", cacheMember.getNumber());
            memberInfo.put("longnumber", cacheMember.getLongNumber());
            memberInfo.put("scope", String.valueOf(member.getRange()));
            memberInfos.add(memberInfo);
        }
        pageCache.put(number, SerializationUtils.toJsonString(memberInfos));
    }

    public PathItem createDefaultPathItem(){
        // Root breadcrumb whose key follows the "<number>_<index>_path" form of createPathItem
        // with "all" and index 0, so isDefaultPathItem and isPathItemEquals can handle it like any
        // other item.
        PathItem pathItem = new PathItem();
        pathItem.setKey("all_0_path");
        pathItem.setName(ResManager.loadKDString("全部","ExecuteAnalyseUtil_2",
                "epm-eb-business",new Object[0]));
        return pathItem;
    }

    public Boolean isDefaultPathItem(String pathKey){
        return "all_0_path".equals(pathKey);
    }

    public boolean isPathItemEquals(PathItem pathItem, String number, int index){
        // Removes "_<index>_path" from the key and compares the rest with the lower-cased number.
        // Key "dept01_2_path" with number "DEPT01" and index 2 gives "dept01", so the result is
        // true. With index 3 nothing is removed, so the comparison fails.
        String key = pathItem.getKey();
        String replace = key.replace("_"+index+"_path", "");
        return number.toLowerCase(Locale.ENGLISH).equals(replace);
    }

    /**
     * 根据成员创建路径，路径由唯一标识，显示名称，维度key，成员组成
     * @param member 成员
     * @param dimKey 维度key
     * @param memberList 成员编码列表
     * @return 路径
     */
    public PathItem createPathItem(Member member,
                                   String dimKey,
                                   List<String> memberList,String controlKey,int size,boolean isMainPath){
        // The key combines the lower-cased member number with the path depth `size`, so the same
        // member at two depths gets two distinct keys. isPathItemEquals depends on this format. A
        // null member throws KDBizException before any field is set.
        PathItem pathItem = new PathItem();
        if(member == null){
            throw new KDBizException(ResManager.loadKDString("成员为空","ExecuteAnalyseUtil_3",
                    "epm-eb-business",
                    new Object[0]));
        }
        pathItem.setKey(member.getNumber().toLowerCase()+"_"+size+"_path");
        pathItem.setName(member.getName());
        pathItem.setControlKey(controlKey);
        pathItem.setDimKey(dimKey);
        pathItem.setMember(member.getNumber());
        pathItem.setMemberList(memberList);
        pathItem.setMainPath(isMainPath);
        return pathItem;
    }

    public int getPathItemIndex(String controlKey,List<PathItem> pathItems){
        // Although the parameter is named controlKey, it is compared with each item's path key.
        // The position of the first match is returned, or -1 when no item matches.
        for (int i = 0; i < pathItems.size(); i++) {
            PathItem pathItem = pathItems.get(i);
            if(pathItem.getKey().equals(controlKey)){
                return i;
            }
        }
        return -1;
    }

    public SchemeColSetting getContainValue(List<SchemeColSetting> settings,
                                            SchemeColSetting setting){
        // Sameness is decided entirely by SchemeColSetting.equals. Returns the element already in
        // the list, so callers can remove that exact instance.
        for (SchemeColSetting schemeColSetting : settings) {
            if(setting.equals(schemeColSetting)){
                return schemeColSetting;
            }
        }
        return null;
    }

    private void addThisViewToEntryEditField(List<Control> items, IFormView view) {
        // Recursive helper for the two public binders. Unlike them it appends nothing and simply
        // skips null entries.
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    this.addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            } else {
                if (fieldEdit != null) {
                    fieldEdit.setView(view);
                }
            }
        }
    }

    /**
     * 获取列信息（当前为维度，新增成员后为成员）
     *
     * @param dimension 维度信息
     * @param formView  表单视图
     * @return 列信息（当前为维度，新增成员后为成员）
     */
    private List<Object> getColInfos(Dimension dimension, IFormView formView) {
        // Without a view, or without a "colMembers" page-cache entry, the dimension alone is the
        // single column entity. Otherwise the Base64-serialized member list replaces it, so each
        // member becomes its own column group. Elements that are neither Dimension nor Member are
        // later skipped by convertSettingToCols.
        List<Object> colInfos = new ArrayList<>(16);
        if (formView == null) {
            colInfos.add(dimension);
        } else {
            String colMembers = formView.getPageCache().get("colMembers");
            if (colMembers == null) {
                colInfos.add(dimension);
            } else {
                @SuppressWarnings("unchecked")
                List<Member> members = (List<Member>) SerializationUtils.deSerializeFromBase64(colMembers);
                colInfos.addAll(members);
            }
        }
        return colInfos;
    }

    /**
     * 添加查询条件控件
     *
     * @param panelAp     查询条件面板
     * @param entityMeta  查询条件实体元数据
     * @param dimensions  维度信息集
     * @param queryParam  查询条件集
     * @param dimKey      业务类型维度编码
     * @param isMulti     是否是多选
     * @param isAdded     该维度是否已添加
     * @return 是否已添加
     */
    private Boolean addFieldAps(FlexPanelAp panelAp,
                                     EntityMetadata entityMeta,
                                     List<Dimension> dimensions,
                                     Map<String, String> queryParam,
                                     String dimKey,
                                     boolean isMulti,
                                     boolean isAdded) {
        // Returns whether this kind is now on the panel, and getFlexPanelAp feeds that result into
        // the next group's call. For a non-"custom" key that is already added it returns true at
        // once, and it never adds a second field for that kind.
        if (!"custom".equals(dimKey) && isAdded) {
            return true;
        }
        List<Dimension> toAddDimensions = this.getDimensions(dimensions, dimKey);
        if (toAddDimensions.size() != 0) {
            this.addFieldAps(panelAp, entityMeta, toAddDimensions, queryParam, isMulti);
            return true;
        }
        return false;
    }

    public List<Dimension> getDimensions(List<Dimension> dimensions, String dimKey) {
        // 业务类型维度标识
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimKey);
        List<Dimension> retDimensions = new ArrayList<>(16);
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (dimensionEnum != null && dimensionEnum.getNumber().equals(number)) {
                retDimensions.add(dimension);
                break;
            } else if (dimensionEnum == null && SysDimensionEnum.getEnumByNumber(number) == null) {
                retDimensions.add(dimension);
            }
        }
        return retDimensions;
    }

    /**
     * 添加查询条件控件
     *
     * @param panelAp    查询条件面板
     * @param entityMeta 实体信息
     * @param dimensions 维度集成
     * @param queryParam 查询条件维度和控件key对应信息
     * @param isMulti    是否多选
     */
    private void addFieldAps(final FlexPanelAp panelAp,
                             final EntityMetadata entityMeta,
                             final List<Dimension> dimensions,
                             final Map<String, String> queryParam,
                             final boolean isMulti) {
        // Each dimension gets a field keyed "panel_<lower-cased number>" that is registered in
        // queryParam, and every field is required. Multi-select fields are multi-line text (edit
        // style 1) bound to the form's entity metadata. Single-select fields are basedata fields
        // with the detail view turned off.
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            String fieldKey = "panel_" + number.toLowerCase();
            queryParam.put(fieldKey, number);
            FieldAp fieldAp = createFieldAp(fieldKey, dimension.getName());
            fieldAp.setFieldBackColor("#f3f8ff");
            fieldAp.setQuickAddNew(false);
            if (isMulti) {
                TextField field = new TextField();
                field.setMustInput(true);
                field.setKey(fieldKey);
                field.setId(fieldKey);
                //设置为多行文本
                field.setEditStyle(1);
                field.setEntityMetadata(entityMeta);
                fieldAp.setField(field);
            } else {
                BasedataField field = new BasedataField();
                field.setMustInput(true);
                field.setKey(fieldKey);
                field.setId(fieldKey);
                field.setViewDetail(false);
                fieldAp.setField(field);
            }
            panelAp.getItems().add(fieldAp);
        }
    }

    /**
     * 创建字段控件
     *
     * @param key  控件key
     * @param name 控件名称
     */
    private FieldAp createFieldAp(String key, String name) {
        // The id and key are set to the same string so that lookups by either one find the
        // control. fireUpdEvt is set so that editing the field raises update events on the form.
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * Same as the four-argument form, with no extra filter.
     */
    public String getCopyIndex(String number,String entityKey,Long modelId){
        return getCopyIndex(number,entityKey,modelId,null);
    }

    /**
     * 获取复制方案的索引
     *
     * @return 复制方案的索引
     */
    public String getCopyIndex(String number, String entityKey,Long modelId, QFilter otherFilter) {
        // Finds the next free copy suffix for `number` among records of entityKey in the model
        // whose number starts with "<number>copy". A bare "<number>copy" counts as index 0,
        // numeric suffixes count as their value, and other suffixes are ignored. Example:
        // "S1copy", "S1copy3" and "S1copyX" give indices 0 and 3, so the result is "copy4". With
        // none found the result is "copy", and with only "S1copy" it is "copy1".
        String copyNumber = number + "copy";
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "like", copyNumber + "%");
        if(otherFilter != null){
            qFilter.and(otherFilter);
        }
        DynamicObjectCollection query = QueryServiceHelper.query(entityKey,
                "number",
                new QFilter[]{qFilter});
        if (query.size() == 0) {
            return "copy";
        }
        long index = 0;
        for (DynamicObject scheme : query) {
            String schemeNum = scheme.getString("number");
            String replace = schemeNum.replace(copyNumber, "");
            long indexKey = 0;
            if (StringUtils.isNotEmpty(replace)) {
                if (isNotLong(replace)) {
                    continue;
                }
                indexKey = ConvertUtils.toLong(replace);
            }
            // Tracks the highest index seen plus one. An index of 0 remains only when no bare or
            // numeric match exists, and then the suffix is plain "copy".
            if (index <= indexKey) {
                index = indexKey + 1;
            }
        }
        return "copy" + (index == 0 ? "" : index);
    }

    /**
     * 判断字符串是否包含非数字字符
     */
    public boolean isNotLong(String text) {
        // Returns true at the first character outside '0' to '9', so "-1" and "1.0" both count as
        // non-numeric. An empty string gives false. getCopyIndex handles empty remainders before
        // calling this.
        char[] chars = text.toCharArray();
        for (char aChar : chars) {
            if (aChar < '0' || aChar > '9') {
                return true;
            }
        }
        return false;
    }

    /**
     * 在窗口中弹出提示信息
     *
     * @param tip           提示信息
     * @param formView      表单视图
     * @param closeCallBack 关闭回调方法
     */
    public void openTipPage(String tip, IFormView formView, CloseCallBack closeCallBack) {
        // Opens form eb_tipinfo as a modal, with the text in custom parameter "tipInfo". The given
        // callback is attached so the caller is notified when the tip is closed.
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_tipinfo");
        showParam.setCustomParam("tipInfo", tip);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(closeCallBack);
        formView.showForm(showParam);
    }

    /**
     * 将方案列设置转换为动态对象
     */
    public List<DynamicObject> convertSchemeSettingToDyn(List<SchemeColSetting> schemeColSettings) {
        // Loads the existing rows of settings not flagged as new, then builds one object per
        // scheme-owned setting. A row found by id is reused, and otherwise a fresh row is created
        // with the setting's id, type and number. Base settings (scheme id 0) are skipped, so
        // shared base rows are never rewritten. Nothing is saved here; callers persist the
        // returned list.
        List<DynamicObject> schemeDynamics = new ArrayList<>(16);
        Object[] pkArray = schemeColSettings.stream().filter(e -> !e.getNew()).map(SchemeColSetting::getId).toArray();
        DynamicObject[] schemes = BusinessDataServiceHelper.load(pkArray, BusinessDataServiceHelper.newDynamicObject("eb_execcolentity").getDynamicObjectType());
        Map<Long, DynamicObject> schemeMap = new HashMap<>(16);
        for (DynamicObject scheme : schemes) {
            schemeMap.put(scheme.getLong("id"), scheme);
        }
        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            Long schemeId = schemeColSetting.getSchemeId();
            if(schemeId == 0){
                continue;
            }
            Long id = schemeColSetting.getId();
            DynamicObject scheme = schemeMap.get(id);
            // Column type and number are written only on newly created rows, so existing rows keep
            // their stored type and number. The fields set below are overwritten on every row.
            if (scheme == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject("eb_execcolentity");
                scheme.set("id", id);
                scheme.set("coltype", schemeColSetting.getColType().getValue());
                scheme.set("number", schemeColSetting.getNumber());
            }
            scheme.set("order",schemeColSetting.getOrder());
            scheme.set("exescheme", schemeColSetting.getSchemeId());
            scheme.set("analyseinfo", schemeColSetting.getAnalyseInfo());
            scheme.set("formula", schemeColSetting.getFormula());
            scheme.set("name", schemeColSetting.getShowName());
            scheme.set("isshow", schemeColSetting.getShow());
            scheme.set("desc", schemeColSetting.getDesc());
            schemeDynamics.add(scheme);
        }
        return schemeDynamics;
    }

    /**
     * Single-id wrapper around filterSchemeByPkIds.
     */
    public List<FilterScheme> filterSchemeByPkId(List<FilterScheme> schemeList, Long pkId) {
        List<Long> pkIds = Collections.singletonList(pkId);
        return filterSchemeByPkIds(schemeList, pkIds);
    }

    /**
     * Keeps, in input order, each filter scheme whose range has a "pkId" entry and whose first
     * condition id is in pkIds. Schemes with no "pkId" entry, or an empty one, are dropped. Only
     * the first condition is checked.
     */
    public List<FilterScheme> filterSchemeByPkIds(List<FilterScheme> schemeList, Collection<Long> pkIds) {
        List<FilterScheme> afterFilterSchemes = new ArrayList<>(16);
        for (FilterScheme filterScheme : schemeList) {
            Map<String, List<MemberCondition>> queryRange = getQueryRangeFromFilterScheme(filterScheme);
            List<MemberCondition> ids = queryRange.get("pkId");
            if (ids == null || ids.size() == 0) {
                continue;
            }
            if (pkIds.contains(IDUtils.toLong(ids.get(0).getId()))) {
                afterFilterSchemes.add(filterScheme);
            }
        }
        return afterFilterSchemes;
    }

    public Map<String, List<MemberCondition>> getQueryRangeFromFilterScheme(FilterScheme filterScheme) {
        // The scheme JSON holds "custfilters" as a string that is itself JSON. Its
        // "schemefilter_tag" entry holds the range JSON, which upgradeCurScheme turns into
        // conditions. A missing or empty tag gives an empty map.
        String schemeJson = filterScheme.getScheme();
        Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils.fromJsonString(schemeJson, HashMap.class);
        String cusFilters = (String) filterMap.get("custfilters");
        Map<String, Object> schemeInfos = (Map<String, Object>) SerializationUtils.fromJsonString(cusFilters, HashMap.class);
        Object schemeFilter = schemeInfos.get("schemefilter_tag");
        if (schemeFilter == null || StringUtils.isEmpty(schemeFilter.toString())) {
            return new HashMap<>(16);
        }
        return  upgradeCurScheme(schemeFilter.toString());
    }

    public MemberShowType getShowType(IFormView formView) {
        // Reads "showType" from the page cache. NAME is the fallback when there is no view or when
        // the cached value does not resolve to a MemberShowType.
        if (formView == null) {
            return MemberShowType.NAME;
        }
        String showType = formView.getPageCache().get("showType");
        MemberShowType enumByValue = MemberShowType.getEnumByValue(showType);
        return enumByValue == null ? MemberShowType.NAME : enumByValue;
    }

    public String getCurBizAppIndex(IFormView formView) {
        // The index is BG when NewEbAppUtil treats the view as the new application and BGMD
        // otherwise.
        if (NewEbAppUtil.isNewEbApp(formView)) {
            return ApplicationTypeEnum.BG.getIndex();
        }
        return ApplicationTypeEnum.BGMD.getIndex();
    }

    /**
     * 检查数据集是否被方案引用
     *
     * @param modelId   模型id
     * @param datasetId 数据集id
     * @return 是否被引用
     */
    public boolean checkQuoteByExec(Long modelId, Long datasetId) {
        // True when a diff-analysis scheme in the model uses datasetId as its dataset. Failing
        // that, it is true when an exec scheme uses the same id as its bizmodel. The second query
        // runs only when the first finds nothing.
        QFilter modelFilter = new QFilter("model", "=", modelId);
        QFilter datasetFilter = new QFilter("dataset", "=", datasetId);
        QFilter bizModelFilter = new QFilter("bizmodel", "=", datasetId);
        boolean exists = QueryServiceHelper.exists("eb_diffanalyzescheme", new QFilter[]{modelFilter, datasetFilter});
        if (!exists) {
            return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{modelFilter, bizModelFilter});
        }
        return true;
    }

    public Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        Dimension retDimension = null;
        // First dimension whose number equals dimKey exactly, including case, or null when there
        // is none.
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (number.equals(dimKey)) {
                retDimension = dimension;
                break;
            }
        }
        return retDimension;
    }

    public Dimension getDimension(List<Dimension> dimensions, Long dimId) {
        Dimension retDimension = null;
        // First dimension whose id equals dimId. Every dimension in the list needs a non-null id
        // because equals is called on it. A null dimId matches nothing and gives null.
        for (Dimension dimension : dimensions) {
            Long dimensionId = dimension.getId();
            if (dimensionId.equals(dimId)) {
                retDimension = dimension;
                break;
            }
        }
        return retDimension;
    }

    /**
     * 获取查询条件
     *
     * @param busModelIds      数据集id集合（为null则不过滤）
     * @param dataSetProName   数据集属性id
     * @param creatorProName   创建人属性id
     * @param modelId          模型id
     * @param isOnlyEnable     是否只是查询启用状态的方案
     * @param needShare 是否需要对共享进行控制
     * @return 查询条件
     */
    public QFilter getQFilter(Collection<Long> busModelIds, String dataSetProName, String creatorProName, Long modelId, boolean isOnlyEnable,boolean needShare) {
        // Built as: model equals modelId, plus dataset-in-busModelIds when given, plus a
        // visibility test. Visibility is type "2", or type "1" created by the current user, or,
        // with needShare, an id among ReportShareHelper.getSharedReport. When isOnlyEnable is set,
        // status "1" is also required. dataSetProName and creatorProName let one filter serve
        // entities whose field names differ.
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (busModelIds != null) {
            qFilter.and(dataSetProName, "in", busModelIds);
        }
        QFilter ownerFilter = new QFilter("type", "=", "1");
        Long userId = UserUtils.getUserId();
        ownerFilter.and(creatorProName, "=", userId);
        QFilter visibilityFilter = new QFilter("type", "=", "2");
        visibilityFilter.or(ownerFilter);
        if(needShare){
            //添加共享过来的方案
            List<Long> sharedReport = ReportShareHelper.getSharedReport();
            QFilter sharedFilter = new QFilter("id", "in", sharedReport);
            visibilityFilter.or(sharedFilter);
        }
        qFilter.and(visibilityFilter);
        if (isOnlyEnable) {
            qFilter.and("status", "=", "1");
        }
        return qFilter;
    }

    /**
     * Any object that convertToMember accepts can be shown. The NUMBER forms use the member's show
     * number, so NAME_NUMBER gives "<show number>#<name>". Any other show type gives null.
     */
    public String getMemberShowValue(Object object, MemberShowType showType) {
        Member member = convertToMember(object);
        String value = null;
        switch (showType) {
            case NAME:
                value = member.getName();
                break;
            case NUMBER:
                value = member.getShowNumber();
                break;
            case NAME_NUMBER:
                value = member.getShowNumber() + "#" + member.getName();
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Accepts a DynamicObject, a cache member or a Member, and a Member is returned as-is.
     * Anything else, including null, raises KDBizException.
     */
    public Member convertToMember(Object object) {
        Member member = null;
        if (object instanceof DynamicObject) {
            member = Member.loadFromDynamicObject((DynamicObject) object);
        } else if (object instanceof kd.epm.eb.common.cache.impl.Member) {
            member = Member.loadFormCache((kd.epm.eb.common.cache.impl.Member) object);
        } else if (object instanceof Member) {
            member = (Member) object;
        } else {
            throw new KDBizException(ResManager.loadKDString("获取成员类型失败","ExecuteAnalyseUtil_4",
                    "epm-eb-business",
                    new Object[0]));
        }
        return member;
    }

    public int getDimMemberShowValue(Object object,
                                     FillRowValueParameter fillRowValueParameter,
                                     String dimNumber,
                                     MemberShowType showType,
                                     StringBuilder showValue,
                                     int baseLevel) {
        // Appends the member text to showValue and prefixes tree markers, returning the depth that
        // was used. In the main dimension, the main member gets "-" when expanded and "+"
        // otherwise, with no extra depth. Other parents there get "  +" and leaves get "  ", each
        // one level deeper, and then baseLevel pairs of spaces are prefixed. Example: parent "Q1"
        // with baseLevel 2 becomes six spaces then "+Q1" and returns 3. Other dimensions prefix
        // only parents, with "+", and return 0.
        showValue.append(getMemberShowValue(object, showType));
        int retLevel = 0;
        int level = 0;
        boolean needAddPreEmpty = false;
        Member member = convertToMember(object);
        if (!member.isLeaf()) {
            String number = member.getNumber();
            if (dimNumber.equals(fillRowValueParameter.getMainDimKey())) {
                if (number.equals(fillRowValueParameter.getMainMember())) {
                    if (fillRowValueParameter.isExpand()) {
                        showValue.insert(0, "-");
                    } else {
                        showValue.insert(0, "+");
                    }
                } else {
                    showValue.insert(0, "  +");
                    level ++;
                }
                needAddPreEmpty = true;
            } else {
                showValue.insert(0, "+");
            }
        } else {
            if (dimNumber.equals(fillRowValueParameter.getMainDimKey())) {
                showValue.insert(0, "  ");
                level ++;
                needAddPreEmpty = true;
            }
        }
        // Only main-dimension rows are indented and report a depth. Rows of other dimensions keep
        // the 0 set above.
        if (needAddPreEmpty) {
            for (int i = 0; i < baseLevel; i++) {
                showValue.insert(0, "  ");
            }
            retLevel = baseLevel + level;
        }
        return retLevel;
    }

    public String getDimPropShowValue(CustomPropertyValue propertyValue, MemberShowType showType) {
        // Mirrors getMemberShowValue for property values, except that show types it does not
        // handle give "" rather than null.
        if (MemberShowType.NAME == showType) {
            return propertyValue.getName();
        }
        if (MemberShowType.NUMBER == showType) {
            return propertyValue.getNumber();
        }
        if (MemberShowType.NAME_NUMBER == showType) {
            return propertyValue.getNumber() + "#" + propertyValue.getName();
        }
        return "";

    }

    public void deleteSXSSFTempFiles(SXSSFWorkbook workbook) {
        // SXSSFWorkbook.dispose deletes the temporary files that back streamed sheets. Call it
        // only after the workbook has been written.
        workbook.dispose();
    }

    public String getMemberShowTypeShow(String showTypeNumber) {
        // An unrecognized value gives null. Otherwise the localized "show %1" template is filled
        // with the type's description.
        MemberShowType showType = MemberShowType.getEnumByValue(showTypeNumber);
        if (showType == null) {
            return null;
        }
        return ResManager.loadResFormat("显示%1","ExecuteAnalyseUtil_5",
                "epm-eb-business",
                new Object[]{showType.getDesc()});
    }

    public String getEmptyTypeShow(boolean showEmpty){
        // Localized label for whether blank rows are shown or hidden.
        if(showEmpty){
            return ResManager.loadKDString("显示空白行","ExecuteAnalyseUtil_6",
                    "epm-eb-business",
                    new Object[0]);
        }
        return ResManager.loadKDString("隐藏空白行","ExecuteAnalyseUtil_7",
                "epm-eb-business",
                new Object[0]);
    }

    public String comparePeriod(String periodNumber,String compareNumber){
        // Returns the greater of two period numbers. Numbers starting with "HF" outrank those
        // starting with "Q", which outrank all others. Within one rank the lexicographically
        // greater string wins, and ties return compareNumber. Example: ("Q2","HF1") gives "HF1",
        // and ("Q10","Q2") gives "Q2" because characters are compared rather than numeric values.
        // A null periodNumber gives null, and otherwise compareNumber must not be null.
        if(periodNumber == null){
            return null;
        }
        String retStr = null;
        if(periodNumber.startsWith("HF")){
            if(compareNumber.startsWith("HF")){
                if(periodNumber.compareTo(compareNumber)>0){
                    retStr = periodNumber;
                }else{
                    retStr = compareNumber;
                }
            }else{
                retStr = periodNumber;
            }
        }else{
            if(periodNumber.startsWith("Q")){
                if(compareNumber.startsWith("HF")){
                    retStr = compareNumber;
                }else if(compareNumber.startsWith("Q")){
                    if(periodNumber.compareTo(compareNumber)>0){
                        retStr = periodNumber;
                    }else{
                        retStr = compareNumber;
                    }
                }else{
                    retStr = periodNumber;
                }
            }else{
                if(compareNumber.startsWith("HF")||compareNumber.startsWith("Q")){
                    retStr = compareNumber;
                }else if(periodNumber.compareTo(compareNumber)>0){
                    retStr = periodNumber;
                }else{
                    retStr = compareNumber;
                }
            }
        }
        return retStr;
    }

    public void addCtrlTip(EntryAp entryAp, Map<String, String> colKeyMap) {
        // Attaches hover tips only to fields nested inside top-level field groups, which is where
        // addColumn's columns end up. Each control key is looked up in colKeyMap to get its
        // setting number. Only predefined column types flagged to show a description get a tip. A
        // null entryAp does nothing.
        if (entryAp == null) {
            return;
        }
        for (ControlAp<?> item : entryAp.getItems()) {
            if (item instanceof EntryFieldGroupAp) {
                EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) item;
                List<ControlAp<?>> items = entryFieldGroupAp.getItems();
                for (ControlAp<?> controlAp : items) {
                    String controlKey = controlAp.getKey();
                    String type = colKeyMap.get(controlKey);
                    if (StringUtils.isEmpty(type)) {
                        continue;
                    }
                    AnalysePreColType colByNumber = AnalysePreColType.getColByNumber(type);
                    if (colByNumber != null && colByNumber.getShowDesc()) {
                        Tips colTip = getColTip(colByNumber);
                        if(colTip!=null){
                            if(controlAp instanceof FieldAp) {
                                FieldAp fieldAp = (FieldAp) controlAp;
                                fieldAp.setCtlTips(colTip);
                            }
                        }
                    }
                }
            }
        }
    }

    private Tips getColTip(AnalysePreColType colType) {
        // Builds each tip once per column type and then returns the cached object. The text is the
        // type's description, shown on hover with an icon and no confirm button.
        if (colType == null) {
            return null;
        }
        Tips tips = colTipMap.get(colType);
        if (tips == null) {
            tips = new Tips();
            tips.setTriggerType("hover");
            tips.setType("text");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            tips.setContent(new LocaleString(colType.getDesc()));
            colTipMap.put(colType, tips);
        }
        return tips;
    }

    public int getMetricScale(Map<String, List<String>> queryParam, Map<String, Integer> metricDisplay) {
        // Only the first queried metric is used. Its scale comes from metricDisplay, and 2 is used
        // when the metric list, the map or the entry is missing. Example: Metric ["M1"] with
        // {"M1":4} gives 4, and with {"M2":0} gives 2.
        List<String> metrics = queryParam.get(SysDimensionEnum.Metric.getNumber());
        if (metrics != null && metrics.size() != 0 && metricDisplay != null) {
            String metric = metrics.get(0);
            Integer scale = metricDisplay.get(metric);
            if (scale == null) {
                scale = 2;
            }
            return scale;
        }
        return 2;
    }

    /**
     * 根据模板id获取管控维度
     *
     * @param bizModelId 管控模板id
     * @return 管控维度id
     */
    public List<Long> getControlDimension(Long bizModelId) {
        // Queries the entry-level dimension id of the control-dimension setting for one business
        // model, giving one element per entry row in query order. When nothing is found a new
        // empty list is returned.
        QFilter qFilter = new QFilter("businessmodel", "=", bizModelId);
        DynamicObjectCollection dimensionIds = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid", new QFilter[]{qFilter});
        if (dimensionIds == null || dimensionIds.size() == 0) {
            return new ArrayList<>(16);
        }
        return dimensionIds.stream().map(e -> e.getLong("entryentity.dimensionid")).collect(Collectors.toList());
    }

    /**
     * 从方案的筛选条件中获取查询范围
     *
     * @param schemeFilterJson 方案筛选条件
     * @return 方案的查询范围
     */
    public Map<String, List<MemberCondition>> upgradeCurScheme(String schemeFilterJson) {
        // Returns a map from filter key to member conditions, and a blank input gives an empty
        // map. In the old format each key maps to a list of raw ids, and each id is wrapped as a
        // MemberCondition. Example: {"pkId":[12,13]} gives "pkId" with conditions for ids 12 and
        // 13. Keys with empty lists are left out.
        if (StringUtils.isEmpty(schemeFilterJson)) {
            return new HashMap<>(0);
        }
        // 含有prop的为新格式，直接反序列化；否则按旧格式的id列表转换
        if (schemeFilterJson.contains("\"prop\"")) {
            return ObjectSerialUtil.parseObject(schemeFilterJson, new TypeReference<Map<String, List<MemberCondition>>>() {
            }, new Feature[0]);
        }
        Map<String, List<Object>> queryRange = (Map<String, List<Object>>) SerializationUtils.fromJsonString(schemeFilterJson,
                Map.class);
        Map<String, List<MemberCondition>> schemeFilterRange = new HashMap<>(16);
        for (Map.Entry<String, List<Object>> entry : queryRange.entrySet()) {
            String filterKey = entry.getKey();
            List<Object> values = entry.getValue();
            if (CollectionUtils.isNotEmpty(values)) {
                // Conditions are built only for non-empty lists, and this is why the result never
                // holds an empty list for a key.
                List<MemberCondition> conditions = schemeFilterRange.computeIfAbsent(filterKey, e -> new ArrayList<>(values.size()));
                for (Object value : values) {
                    conditions.add(new MemberCondition(IDUtils.toLong(value)));
                }
            }
        }
        return schemeFilterRange;
    }

    public Map<String, String> getRowDimOrPropGroupTitle(List<Dimension> rowDimensions, List<String> dimColOrder,
                                                         MemberPropCache memberPropCache, IModelCacheHelper modelCacheHelper) {
        // Assigns a shared group title to runs of adjacent row columns that belong to one
        // dimension. A group title is possible only with at least two columns, at least one of
        // which is a property column. Otherwise an empty map is returned.
        if (CollectionUtils.isEmpty(rowDimensions) || CollectionUtils.isEmpty(dimColOrder) || dimColOrder.size() < 2) {
            return new HashMap<>(0);
        }
        // 检查是否存在属性字段
        boolean isExistPropCol = dimColOrder.stream().anyMatch(e -> e.startsWith("rowdimprop_"));
        if (!isExistPropCol) {
            return new HashMap<>(0);
        }
        Map<String, String> rowDimColGroupTitle = new HashMap<>(16);
        Long groupDimId = 0L;
        Set<String> groupColKeys = new HashSet<>();
        // Each key resolves to a dimension id: a member column by number, and a property column
        // through its property's dimension. Runs of equal ids are flushed to
        // setContinuousColKeyGroupTitle. Example: ["Entity","rowdimprop_7","Account"] with
        // property 7 on Entity titles the first two keys with Entity's name, while the lone
        // Account gets no title.
        for (int i = 0; i < dimColOrder.size(); i++) {
            String dimOrder = dimColOrder.get(i);
            boolean isProp = dimOrder.startsWith("rowdimprop_");
            long curColKeyRelDimId;
            if (isProp) {
                // Property keys have the form "rowdimprop_<id>", so the second part is the
                // property id, for example 7 from "rowdimprop_7".
                Long propId = IDUtils.toLong(dimOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                curColKeyRelDimId = property != null ? property.getDimId() : 0;
            } else {
                // 成员列，找不到维度时用0代替
                Dimension dimension = this.getDimension(rowDimensions, dimOrder);
                curColKeyRelDimId = dimension != null ? dimension.getId() : 0;
            }
            // Keys whose dimension cannot be found are skipped without ending the current run, so
            // the columns on either side can still share one title.
            if (IDUtils.isNull(curColKeyRelDimId)) {
                continue;
            }
            // 维度变化时，结束之前连续列的分组
            if (!IDUtils.equals(curColKeyRelDimId, groupDimId)) {
                // 设置之前的维度列的列表头
                setContinuousColKeyGroupTitle(rowDimensions, rowDimColGroupTitle, groupDimId,
                        groupColKeys);
                // 重置groupColKeys
                groupColKeys.clear();
                // 重记录当前是哪个维度的列
                groupDimId = curColKeyRelDimId;
            }
            // The current key joins the run after any flush, so it starts the new run when the
            // dimension has just changed.
            groupColKeys.add(dimOrder);
            // 最后一个
            if (i == dimColOrder.size() - 1 && IDUtils.equals(curColKeyRelDimId, groupDimId)) {
                // The final run is flushed here because no later key arrives to trigger the flush
                // on a change.
                setContinuousColKeyGroupTitle(rowDimensions, rowDimColGroupTitle, groupDimId,
                        groupColKeys);
            }
        }
        return rowDimColGroupTitle;
    }

    private void setContinuousColKeyGroupTitle(List<Dimension> rowDimensions, Map<String, String> rowDimColGroupTitle,
                                               Long groupDimId, Set<String> groupColKeys) {
        // A run gets a title only when it has two or more keys and at least one of them is a
        // member column. That member column guarantees its dimension, found by groupDimId, is in
        // rowDimensions. Every key in the run is then mapped to that dimension's name.
        if (groupColKeys.size() > 1) {
            boolean isExistDimMemCol = groupColKeys.stream().anyMatch(e -> this.getDimension(rowDimensions, e) != null);
            if (isExistDimMemCol) {
                String dimensionName = this.getDimension(rowDimensions, groupDimId).getName();
                groupColKeys.forEach(e -> {
                    String previous = rowDimColGroupTitle.put(e, dimensionName);
                });
            }
        }
    }

    public List<String> getSchemeDefaultDimColOrder(SchemeDimension schemeDimension) {
        // The default order lists each row dimension, followed by that dimension's property
        // columns. Example: rows [Entity, Account] with properties {Entity: [7, 9]} give Entity,
        // rowdimprop_7, rowdimprop_9, Account. getDimProperties must not be null.
        List<String> dimColOrder = new ArrayList<>(16);
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();
        // 默认排序就是先维度成员列然后是属性列
        for (Dimension rowDimension : rowDimensions) {
            dimColOrder.add(rowDimension.getNumber());
            List<PropertyObj> propertyObjs = dimProperties.get(rowDimension.getNumber());
            if (CollectionUtils.isNotEmpty(propertyObjs)) {
                for (PropertyObj propertyObj : propertyObjs) {
                    dimColOrder.add("rowdimprop_" + propertyObj.getId());
                }
            }
        }
        return dimColOrder;
    }

    public List<BaseColumn> createRowDimRelCols(Long modelId, SchemeDimension schemeDimension) {
        // Builds the same columns without recording keys into a colKeyMap or colKeyList.
        return this.createRowDimRelCols(modelId, null, null, schemeDimension);
    }

    public List<BaseColumn> createRowDimRelCols(Long modelId, Map<String, String> colKeyMap,
                                                List<String> colKeyList, SchemeDimension schemeDimension) {
        // Builds the frozen row-header columns in the scheme's stored order, or in the default
        // order when none is stored. An empty model id or a null scheme dimension gives an empty
        // list.
        if (IDUtils.isEmptyLong(modelId) || schemeDimension == null) {
            return new ArrayList<>(0);
        }
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        if (CollectionUtils.isEmpty(dimColOrders)) {
            dimColOrders = getSchemeDefaultDimColOrder(schemeDimension);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Map<String, String> rowDimOrPropGroupTitle = getRowDimOrPropGroupTitle(rowDimensions, dimColOrders, memberPropCache, modelCacheHelper);
        List<BaseColumn> rowDimCols = new ArrayList<>(10);
        for (String dimColOrder : dimColOrders) {
            String groupTitle = rowDimOrPropGroupTitle.get(dimColOrder);
            boolean isProp = dimColOrder.startsWith("rowdimprop_");
            // A property column is dropped when the property or its dimension is no longer in the
            // model caches. Its title is "<dimension>_<property>", shortened to the property name
            // when a group header already carries the dimension.
            if (isProp) {
                Long propId = IDUtils.toLong(dimColOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                if (property != null) {
                    kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(property.getDimId());
                    if (dimension != null) {
                        String fieldKey = "rowdimprop_" + property.getId();
                        // 如果属性下面有维度成员的列就显示列名为属性的名称而不是维度+属性名
                        String title = StringUtils.isNotEmpty(groupTitle) ? property.getName() :
                                dimension.getName() + "_" + property.getName();
                        rowDimCols.add(createTextColumn(fieldKey, title, groupTitle, true));
                    }
                }
            } else {
                // Keys that match no row dimension produce no columns. A matching dimension
                // contributes the two columns from createRowDimMemberCol.
                Dimension dimension = getDimension(rowDimensions, dimColOrder);
                if (dimension != null) {
                    rowDimCols.addAll(createRowDimMemberCol(groupTitle, dimension, colKeyList, colKeyMap));
                }
            }
        }
        return rowDimCols;
    }

    private List<BaseColumn> createRowDimMemberCol(String groupTitle, Dimension dimension, List<String> colKeyList,
                                                   Map<String, String> colKeyMap) {
        // Each dimension gets a hidden id column "entryentity_<lower-cased number>" and a visible
        // "_text" column that shares its title. Under a group title, the columns are relabelled
        // with the localized member label because the header already names the dimension. Only the
        // id column is recorded, and only when both colKeyList and colKeyMap are given.
        List<BaseColumn> baseColumns = new ArrayList<>(2);
        String dimensionNumber = dimension.getNumber();
        // 成员id列（隐藏）
        TextColumn memberIdColumn = createTextColumn("entryentity_" + dimensionNumber.toLowerCase(),
                dimension.getName(), groupTitle, false);
        if (StringUtils.isNotEmpty(groupTitle)) {
            // 若有属性则列名为 "成员"
            memberIdColumn.setTitle(ResManager.loadKDString("成员", "ExecuteAnalyseSchemeEditPlugin_34", "epm-eb-formplugin", new Object[0]));
        }
        baseColumns.add(memberIdColumn);
        // 成员显示列
        TextColumn memberShowColumn = createTextColumn(memberIdColumn.getKey() + "_text", memberIdColumn.getTitle(),
                groupTitle, true);
        baseColumns.add(memberShowColumn);
        if (colKeyList != null && colKeyMap != null) {
            // 记录成员id列的key及其与维度的映射
            colKeyList.add(memberIdColumn.getKey());
            colKeyMap.put(memberIdColumn.getKey(), dimensionNumber);
        }
        return baseColumns;
    }

    public TextColumn createTextColumn(String fieldKey, String title, String groupTitle, boolean visible) {
        // Every row-header column is disabled, ignored by storage, optional and frozen. Only
        // baseVisible differs, which is how createRowDimMemberCol hides the id column.
        TextColumn textColumn = new TextColumn();
        textColumn.setKey(fieldKey);
        textColumn.setTitle(title);
        textColumn.setType(ColumnEnum.Text);
        textColumn.setFieldtype(FieldTypeEnum.TextField);
        // 1表示多行编辑器
        textColumn.setEditStyle(1);
        textColumn.setIsmustinput(false);
        textColumn.setIgnoreDB(true);
        textColumn.setBaseVisible(visible);
        textColumn.setEnable(false);
        textColumn.setGrouptitle(groupTitle);
        // 冻结列
        textColumn.setFreeze(true);
        return textColumn;
    }

    public void dealNoExistPropertyObjs(SchemeDimension schemeDimension, Long modelId) {
        // Changes the scheme dimension's property lists in place. Properties missing from the
        // model's property cache are removed, and the rest get their name and number refreshed
        // from the cache. A property list that is empty or absent is skipped.
        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();
        if (CollectionUtils.isEmpty(dimProperties)) {
            // 如果为没有属性属性值则直接返回即可
            return;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for (Map.Entry<String, List<PropertyObj>> entry : dimProperties.entrySet()) {
           List<PropertyObj> propertyObjs = entry.getValue();
           if (CollectionUtils.isEmpty(propertyObjs)) {
               continue;
           }
           // Removals are gathered first and applied after the loop, so the list is not changed
           // while it is being iterated. removeAll matches through PropertyObj equality.
           Set<PropertyObj> needRemove = new HashSet<>(propertyObjs.size());
           for (PropertyObj propertyObj : propertyObjs) {
               CustomProperty property = memberPropCache.getProperty(propertyObj.getId());
               if (property == null) {
                   needRemove.add(propertyObj);
               } else {
                   propertyObj.setName(property.getName());
                   propertyObj.setNumber(property.getNumber());
               }
           }
            if (needRemove.size() > 0) {
                propertyObjs.removeAll(needRemove);
            }
        }
    }

    public List<DynamicObject> convertDiffToDyn(Map<Long, DynamicObject> copySchemes_diff) {
        // Keys are the source diff schemes and values are their copies. Both sets are loaded and
        // paired by array position. Within each pair, entry rows are paired by position, old id to
        // new id. In the copy's custom columns every old id in "_EXPRESSION" is then replaced by
        // the new one. Example: source rows 101 and 102, with copy rows 201 and 202, turn
        // "101+102" into "201+202". The returned objects are not saved here.
        Set<Long> preSchemes = copySchemes_diff.keySet();
        DynamicObject[] preSchemeDynamics = BusinessDataServiceHelper.load(preSchemes.toArray(), MetadataServiceHelper.getDataEntityType("eb_diffanalyzescheme"));
        DynamicObject[] afterSchemeDynamics = BusinessDataServiceHelper.load(copySchemes_diff.values().stream().map(e -> e.getLong("id")).distinct().toArray(), MetadataServiceHelper.getDataEntityType("eb_diffanalyzescheme"));
        for (int i = 0; i < copySchemes_diff.size(); i++) {
            DynamicObject afterSchemeDynamic = afterSchemeDynamics[i];
            DynamicObject preSchemeDynamic = preSchemeDynamics[i];
            DynamicObjectCollection afterEntry = afterSchemeDynamic.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection preEntry = preSchemeDynamic.getDynamicObjectCollection("entryentity");
            Map<String, String> newIdMap = new HashMap<>(16);
            for (int j = 0; j < preEntry.size(); j++) {
                newIdMap.put(preEntry.get(j).getString("id"), afterEntry.get(j).getString("id"));
            }
            for (DynamicObject col : afterEntry) {
                if (DataRowEnum.CUSTOM.getIndex() == col.getInt("coltype")) {
                    String configJson = col.getString("colconfigjson");
                    Map<String,String> configMap = (Map<String,String>)SerializationUtils.fromJsonString(configJson, HashMap.class);
                    String expr = configMap.get("_EXPRESSION");
                    if(StringUtils.isNotEmpty(expr)){
                        for (Map.Entry<String,String> entry : newIdMap.entrySet()) {
                            // Each old id is used as a replaceAll pattern, and every occurrence in
                            // the expression is rewritten.
                            expr = expr.replaceAll(entry.getKey(), entry.getValue());
                        }
                        configMap.put("_EXPRESSION",expr);
                    }
                    col.set("colconfigjson", SerializationUtils.toJsonString(configMap));
                }
            }
        }
        return Arrays.asList(afterSchemeDynamics);
    }

    /**
     * 是否是计算的合计列
     * @param schemeColSetting 方案列设置
     * @return 是否是计算的合计列
     */
    public boolean isAmountTotalColType(SchemeColSetting schemeColSetting){
        // Delegates to the number test below.
        return isAmountTotalColType(schemeColSetting.getNumber());
    }

    /**
     * 是否是计算的合计列
     * @param number 编码
     * @return 是否是计算的合计列
     */
    public boolean isAmountTotalColType(String number){
        // addColumn applies the same test to the predefined total column, giving it keys but no
        // grid column.
        return AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(number);
    }

    /**
     * 获取当前用户的默认值单位
     *
     * @param reportId 方案id
     * @return 当前用户的默认值单位
     */
    public int getCurUserDefaultUnit(Long reportId) {
        // The stored data unit for this scheme and the current user, or 0 when no row has been
        // saved.
        DynamicObject object = QueryServiceHelper.queryOne("eb_alyscheme_memory", "dataunit", new QFilter("alyscheme", "=", reportId)
                .and("user", "=", UserUtils.getUserId()).toArray());
        if (object != null) {
            return object.getInt("dataunit");
        }
        return 0;
    }

    /**
     * 保存当前用户的默认值单位
     *
     * @param reportId 方案id
     */
    public void saveCurUserDefaultUnit(Long reportId, int dataUnit) {
        // Writes a stored value keyed by scheme and current user, creating the row on first use
        // and then updating dataunit on that same row.
        Long userId = UserUtils.getUserId();
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eb_alyscheme_memory", "dataunit", new QFilter("alyscheme", "=", reportId).and("user", "=", userId).toArray());
        if (object == null) {
            object = BusinessDataServiceHelper.newDynamicObject("eb_alyscheme_memory");
            object.set("alyscheme", reportId);
            object.set("user", userId);
        }
        object.set("dataunit", dataUnit);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 根据方案和度量查看执行分析的默认显示
     *
     * @param modelId 模型id
     * @param schemeId 方案id
     * @param curQueryMetricMemNum 当前查询的度量编码
     * @return 执行分析显示信息
     */
    public ExecuteAnalyseShowSetting getExecuteAnalyseShowSetting(Long modelId, Long schemeId, String curQueryMetricMemNum) {
        // Without a scheme id or a metric number the result is null. The metric tree's decimal
        // count for the metric is read first. Values from the scheme's configjson then override
        // it: per-metric scale, default members, blank-row flag, member show type, unit, and
        // metrics shown without separators. Settings absent from the config keep the defaults of
        // ExecuteAnalyseShowSetting. Each nested value is itself JSON stored as a string.
        if (IDUtils.isEmptyLong(schemeId) || curQueryMetricMemNum == null) {
            return null;
        }
        ExecuteAnalyseShowSetting showSetting = new ExecuteAnalyseShowSetting();
        DynamicObject object = QueryServiceHelper.queryOne("epm_metricmembertree", "decimalnum",
                new QFilter("model", "=", modelId).and("number", "=", curQueryMetricMemNum).toArray());
        if (object != null) {
            showSetting.setMetricScale(object.getInt("decimalnum"));
        }
        DynamicObject configEntity = BusinessDataServiceHelper.loadSingle(schemeId, "eb_execschemeentity", "configjson");
        if (configEntity == null) {
            return showSetting;
        }
        String schemeConfigJson = configEntity.getString("configjson");
        if (StringUtils.isEmpty(schemeConfigJson)) {
            return showSetting;
        }
        Map<String,Object> params = (Map<String,Object>)SerializationUtils.fromJsonString(configEntity.getString("configjson"), HashMap.class);
        // 维度默认值设置
        if (params.get("defmember") != null && !"".equals(params.get("defmember"))) {
            Map<String,String> defMem = (Map<String,String>)SerializationUtils.fromJsonString((String) params.get("defmember"), HashMap.class);
            showSetting.setHideDimToMemNumMap(defMem);
        }
        // 度量显示默认值设置
        if(params.get("metricdisplay") != null && !"".equals(params.get("metricdisplay"))){
            Map<String,Integer> metricdisplay = (Map<String,Integer>)SerializationUtils.fromJsonString((String) params.get("metricdisplay"), HashMap.class);
            // A scale set for this metric in the scheme takes precedence over the decimal count
            // from the metric tree.
            Integer metricScale = metricdisplay.get(curQueryMetricMemNum);
            if (metricScale != null) {
                showSetting.setMetricScale(metricScale);
            }
        }
        // 是否显示空白行
        if(params.get("defemptyrowdisplay")!= null){
            // Only "1" means blank rows are shown, and any other value hides them.
            showSetting.setShowEmptyRow("1".equals(params.get("defemptyrowdisplay")));
        }
        // 成员显示值设置
        if(params.get("defmemberdisplay") != null){
            showSetting.setMemberShowType(MemberShowType.getEnumByValue((String) params.get("defmemberdisplay")));
        }
        // 默认值单位显示
        if(params.get("defunitdisplay")!= null){
            // The unit is stored as a numeric string and parsed before UnitEnum maps it. Text that
            // is not a number makes parseInt throw.
            showSetting.setUnit(UnitEnum.getUnitEnumByUnit(Integer.parseInt((String) params.get("defunitdisplay"))));
        }
        // 无分隔符显示度量
        if(params.get("metricdisplay_no_sep") != null){
            List<String> noSepMetrics = (List<String>)SerializationUtils.fromJsonString((String) params.get("metricdisplay_no_sep"), List.class);
            // Thousands separators stay on unless the current metric is listed under
            // "metricdisplay_no_sep".
            showSetting.setShowSqe(!noSepMetrics.contains(curQueryMetricMemNum));
        }
        return showSetting;
    }
}
