/*
 * Turns an apply template's stored column configuration into what a budget apply bill uses at
 * runtime: a parsed ColumnList with variables replaced by real members, dynamic entry properties,
 * grid field metadata, per-field edit controls, and SQL that reads and writes entry rows in a
 * per-template table. Columns come from the template's JSON through getEntrycfgByApplyTemplate and
 * are adjusted by changeVarOnColumn. They then feed the grid builders (createEntryAp, addFieldAp,
 * registEntryDynamicProps) and the SQL helpers. buildSqlStr, buildInsertSql, getQueryData and
 * getColumnIndexMap share one positional row layout: the keys of
 * ApplyBillConstant.fixEntityTableKey first, then each stored column. Other helpers classify
 * columns, check formula and summary references, filter row arrays by organization or detail
 * coverage, and collect member quotes and read permissions from the model cache.
 */
package kd.epm.eb.business.applybill.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateColCfgService;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimAreaCfgService;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropEnum;
import kd.epm.eb.common.applyTemplate.constants.ColCfgPropTypeEnum;
import kd.epm.eb.common.applyTemplate.constants.FormTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applybill.ApplyBillConstant;
import kd.epm.eb.common.applybill.EntityRowDataType;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.ApplyBillModel;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.BgApplyENtryInfo;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.ColumnStyle;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionDataColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.EntryTemplateConfig;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberType;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.RowDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.var.ReportVarUtil;
import kd.epm.eb.common.var.VarException;

public class ApplyTemplateUtils {
    /**
     * Logger used by getQueryData, which records a failed entry query here instead of letting the
     * exception propagate.
     */
    private final static Log log = LogFactory.getLog(ApplyTemplateUtils.class);

    /**
     * Keys into a ColumnList's entity info map: the first gives the main entry table name, the
     * second the business-plan entry table name; getTempEntryTable reads both, convertToBaseConfig
     * only the first.
     */
    private static final String KEY_MAINENTRYENTITY = "mainentryentity";
    private static final String KEY_BIZMAINENTRYENTITY = "bizentryentity";

    /** 综合维度key */
    public static String FIELD_COMBINEDIMENSION = "e_combinedimension";

    /**
     * Column keys are compared with the FIELD_ constants using startsWith, so a key made of one of
     * those prefixes plus a suffix still maps to the shared physical column. The FIELDSQL_ value
     * with a leading f goes straight into SQL. The variant without the f is what dealSpColumnKey
     * returns, and its callers prepend the f themselves.
     */
    public static String FIELDSQL_COMBINEDIMENSION = "fcombinedimension";

    public static String FIELDSQL_COMBINEDIMENSION1 = "combinedimension";

    public static String FIELD_DETAILID = "e_detailid";

    /** 业务方案key */
    public static String FIELD_BIZPLAN_TABKEY="e_bizplantabkey";

    public static String FIELDSQL_BIZPLAN_TABKEY="fbizplantabkey";

    public static String FIELDSQL_BIZPLAN_TABKEY1="bizplantabkey";

    public static String FIELDSQL_DETAILID = "fdetailid";

    public static String FIELDSQL_DETAILID1 = "detailid";

    /**
     * Header-level key, matched by prefix like the entry-level ones:
     * setEntryEntiryDefaultValueByDim reads it from fbusplandetail, and dealSpColumnKey maps it to
     * busplandetail.
     */
    public static String FIELD_BUSPLANDETAIL = "h_busplandetail";

    public static String FIELDSQL_BUSPLANDETAIL = "fbusplandetail";

    public static String FIELDSQL_BUSPLANDETAIL1 = "busplandetail";

    public static String FIELD_REJECT_STATUS = "h_rejectstatus";

    public static String FIELD_SUBTOTAL_STATUS = "h_subtotalstatus"; // 小计行标识

    /**
     * 根据模板ID，查询出分录配置信息
     *
     * @param templateid
     * @return
     */
    public static ColumnList getEntrycfgByApplyTemplateID(Long templateid) {
        // Only id, number and the JSON tag are requested, which is all getEntrycfgByApplyTemplate
        // reads from the object; the template is fetched through the cache-backed loader rather
        // than a direct query.
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateid, "eb_applytemplate",
                "id,number,entrycfgjson_tag");
        return getEntrycfgByApplyTemplate(template);
    }

    /**
     * 根据申报模板对象，获取分录配置信息
     *
     * @param template
     * @return
     */
    public static ColumnList getEntrycfgByApplyTemplate(DynamicObject template) {
        // The column layout is stored as JSON in entrycfgjson_tag. An empty or missing value
        // counts as a misconfigured template and aborts with a business exception naming the
        // template number, rather than yielding an empty column list.
        String entrycfgjson_tag = (String) template.get("entrycfgjson_tag");
        String number = template.getString("number");
        if (StringUtils.isEmpty(entrycfgjson_tag)){
            throw new KDBizException(ResManager.loadResFormat("模板“%1”没有分录配置信息，请检查。", "ApplyTemplateUtils_0", "epm-eb-common", new Object[]{number}));
        }
        // Deserialisation builds new column objects on every call, so changeVarOnColumn and other
        // callers can change them in place without touching the template object.
        ColumnList columnList = SerializationUtils.fromJsonString(entrycfgjson_tag, ColumnList.class);
        return columnList;
    }

    /**
     *
     * @param columnList
     * @param datasetId
     * @param modelCacheHelper
     * @param allDimVarSetting
     *            维度&变量配置（底表方案中，或下发设置中）
     */
    public static void changeVarOnColumn(ColumnList columnList, Long datasetId, IModelCacheHelper modelCacheHelper,
                                         Map<String, Map<String, String>> allDimVarSetting) {
        // Columns are read before the null checks, so columnList itself must not be null even when
        // nothing will be resolved. A null setting map or cache helper leaves every variable
        // reference as it is.
        Collection<BaseColumn> columns = columnList.getColumns();
        if(null==allDimVarSetting || null ==modelCacheHelper) {
            return ;
        }
        // Views are looked up by dimension number for this dataset; a dimension without a view
        // yields null here, and that null is passed on as the view id for the member lookup.
        Map<String, Long> dimViewMap = modelCacheHelper.getViewsByDataSet(datasetId);
        // Each column type keeps its variable references in a different place: dimension and
        // row-dimension columns in member ranges; measure, calculated and dimension-data columns
        // in data map dimensions. Columns of other types are skipped. The instanceof checks run in
        // this order, so a column that matches more than one is handled by the first.
        columns.forEach(col -> {
            if (col instanceof DimensionColumn) {
                String dimNum = ((DimensionColumn)col).getDimNumber();
                changeVar4Column(((DimensionColumn)col).getDimensionMemberRanges(), modelCacheHelper, allDimVarSetting,
                        dimNum, dimViewMap.get(dimNum));
            } else if (col instanceof MeasureColumn) {
                List<DataMapDimension> dataMapDimensions = ((MeasureColumn)col).getDataMapDimensions();
                changeVar4Column(dataMapDimensions, dimViewMap, modelCacheHelper, allDimVarSetting);
            } else if (col instanceof CalculateColumn) {
                List<DataMapDimension> dataMapDimensions = ((CalculateColumn)col).getDataMapDimensions();
                changeVar4Column(dataMapDimensions, dimViewMap, modelCacheHelper, allDimVarSetting);
            } else if (col instanceof RowDimensionColumn) {
                String dimNum = ((RowDimensionColumn)col).getDimNumber();
                changeVar4Column(((RowDimensionColumn)col).getDimensionMemberRanges(), modelCacheHelper, allDimVarSetting,
                        dimNum, dimViewMap.get(dimNum));
            } else if (col instanceof DimensionDataColumn) {
                List<DataMapDimension> dataMapDimensions = ((DimensionDataColumn)col).getDataMapDimensions();
                changeVar4Column(dataMapDimensions, dimViewMap, modelCacheHelper, allDimVarSetting);
            }
        });
    }

    /**
     * Replaces, in place, every data map entry flagged as a variable with the member that the
     * variable resolves to, copying the member id into DimensionRememberId and its number into
     * MembNum. The view is chosen per entry from dimViewMap by that entry's own dimension number,
     * because one column can map several dimensions.
     */
    private static void changeVar4Column(List<DataMapDimension> dataMapDimensions, Map<String, Long> dimViewMap,
                                         IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting) {
        if(null==allDimVarSetting)return;
        dataMapDimensions.forEach(dimInfo -> {
            if (dimInfo.isVar()) {
                changeVar(modelCacheHelper, dimInfo.getMembNum(), allDimVarSetting, dimViewMap.get(dimInfo.getDimNum()),
                        dimInfo.getDimNum(), member -> {
                            dimInfo.setDimensionRememberId(member.getId());
                            dimInfo.setMembNum(member.getNumber());
                        });
            }
        });

    }

    /**
     * Range variant for columns that pick members of one dimension: all ranges share the column's
     * dimension number and view. A resolved member overwrites the range's id (stored as a string),
     * name and number. A null range list or setting map returns at once.
     */
    private static void changeVar4Column(List<DimensionMemberRange> dimensionMemberRanges,
                                         IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimVarSetting, String dimNumber, Long viewId) {
        if(null==dimensionMemberRanges || null==allDimVarSetting)return;
        dimensionMemberRanges.forEach(dimMembRange -> {
            if (dimMembRange.isVar()) {
                changeVar(modelCacheHelper, dimMembRange.getNumber(), allDimVarSetting, viewId, dimNumber,
                        member -> {
                            dimMembRange.setId(member.getId().toString());
                            dimMembRange.setName(member.getName());
                            dimMembRange.setNumber(member.getNumber());
                        });
            }
        });
    }


    /**
     * Resolves one variable number to a member and passes it to memberConsumer. The dimension must
     * have its own setting map, otherwise a VarException names the dimension. ReportVarUtil turns
     * the variable into a member number using that map, and getMember looks the number up in the
     * given view. When no member is found, a VarException names both the dimension and the
     * variable, so the consumer only ever receives an existing member.
     */
    public static void changeVar(IModelCacheHelper modelCacheHelper, String varNum,
                          Map<String, Map<String, String>> allDimVarSetting,
                          Long viewId, String dimNum, Consumer<Member> memberConsumer) {
        Map<String, String> varMapDimMembs = allDimVarSetting.get(dimNum);
        if(varMapDimMembs == null) {
            throw new VarException(ResManager.loadResFormat("单据上设置的%1维度变量没有设置值，请在方案中设置。", "ApplyTemplateUtils_1", "epm-eb-business", new Object[]{dimNum}));
        }
        String readlMemb = ReportVarUtil.getVarValueNoError(modelCacheHelper.getModelobj().getId(), varNum, varMapDimMembs, dimNum);
        Member member = modelCacheHelper.getMember(dimNum, viewId, readlMemb);
        if(member != null) {
            memberConsumer.accept(member);
        }else {
            throw new VarException(ResManager.loadResFormat("单据上设置的%1维度变量%2没有设置值，请在方案中设置。", "ApplyTemplateUtils_2", "epm-eb-business", new Object[]{dimNum, varNum}));
        }
    }

    /**
     * 获取普通维度列的dimKey
     *
     * @param columns
     * @return
     */
    public static List<String> getDimKeyList(List<BaseColumn> columns) {
        // Collects, in column order, the keys of plain dimension, relation dimension and row
        // dimension columns; all other column kinds are left out. The result is the dimKeyList
        // expected by getOrgOrAccountColumnKey and filterDataByOrg.
        List<String> dimKeyList = new ArrayList<>();
        for (BaseColumn column : columns) {
            boolean isDimension =
                    column instanceof DimensionColumn || column instanceof RelationDimensionColumn || column instanceof RowDimensionColumn;
            if (isDimension) {
                dimKeyList.add(column.getKey());
            }
        }
        return dimKeyList;
    }

    /**
     * 获取所有行列维度编码
     *
     * @param columns
     * @return
     */
    public static List<String> getRowDimNumList(List<BaseColumn> columns, IModelCacheHelper modelCacheHelper) {
        // Turns the same three kinds of dimension column into dimension numbers through the model
        // cache. Columns with a null or 0 dimension id are skipped, as are ids the cache does not
        // know. The result can therefore be shorter than the list of dimension columns, and it
        // holds one number twice when two columns share a dimension.
        List<String> result = new ArrayList<>();
        for (BaseColumn column : columns) {
            Long dimId = null;
            if (column instanceof DimensionColumn) {
                dimId = ((DimensionColumn)column).getDimensionId();
            } else if (column instanceof RelationDimensionColumn) {

                dimId = ((RelationDimensionColumn)column).getDimensionId();
            } else if (column instanceof RowDimensionColumn) {

                dimId = ((RowDimensionColumn)column).getDimensionId();
            }
            if (dimId == null || dimId.equals(0L)) {
                continue;
            }
            Dimension dimension = modelCacheHelper.getDimension(dimId);
            if (dimension != null) {
                result.add(dimension.getNumber());
            }

        }
        return result;
    }

    /**
     * 获取单据头组织列KEYKEY
     *
     * @param columns
     * @param dimKeyList
     * @param needAccountKey
     * @return
     */
    public static String getOrgOrAccountColumnKey(Collection<BaseColumn> columns, List<String> dimKeyList,
                                                  boolean needAccountKey) {
        // Returns the key of the first column that is in dimKeyList and is based on the Account
        // member tree when needAccountKey is true, or on the Entity member tree when it is false.
        // Columns outside dimKeyList never match, so an empty dimKeyList always gives null.
        for (BaseColumn coll : columns) {
            String key = coll.getKey();
            if (dimKeyList.contains(coll.getKey()) && SysDimensionEnum.Account.getMemberTreemodel().equals(coll.getBaseEntityId())
                    && needAccountKey) {
                return key;
            }
            if (dimKeyList.contains(coll.getKey()) && SysDimensionEnum.Entity.getMemberTreemodel().equals(coll.getBaseEntityId())
                    && !needAccountKey) {
                return key;
            }
        }
        return null;
    }

    /**
     * Finds the columns mapped to a rate-type metric member, passes that set to
     * updateFormlaPercent for the formula columns, and returns the same set of rate column keys to
     * the caller.
     */
    public static Set<String> getRateColumnAndUpFormula(List<BaseColumn> columnList, Long modelId) {
        Set<String> rateMetricColumn = ApplyTemplateUtils.selectMetricColumn(columnList, modelId, MetricDataTypeEnum.RATE);
        updateFormlaPercent(rateMetricColumn, columnList);
        return rateMetricColumn;
    }

    /**
     * Every number, calculated and dimension-data column gets its formula replaced by what
     * setPercent returns for the rate keys; when no rate column exists, no column is visited.
     */
    public static void updateFormlaPercent(Set<String> rateMetricColumn, List<BaseColumn> columnList) {
        if (!rateMetricColumn.isEmpty()) {
            for (BaseColumn column : columnList) {
                if (column instanceof NumberColumn) {
                    String formula = ((NumberColumn)column).getFormula();
                    formula = setPercent(formula, rateMetricColumn);
                    ((NumberColumn)column).setFormula(formula);
                } else if (column instanceof CalculateColumn) {
                    String formula = ((CalculateColumn)column).getFormula();
                    formula = setPercent(formula, rateMetricColumn);
                    ((CalculateColumn)column).setFormula(formula);
                } else if (column instanceof DimensionDataColumn) {
                    String formula = ((DimensionDataColumn)column).getFormula();
                    formula = setPercent(formula, rateMetricColumn);
                    ((DimensionDataColumn)column).setFormula(formula);
                }
            }
        }
    }

    private static String setPercent(String formula, Set<String> rateMetricColumn) {
        // 公式原样返回
        return formula;
    }

    /**
     * 选择对应类型的列
     *
     * @return
     */
    public static Set<String> selectMetricColumn(Collection<BaseColumn> columns, Long modelId, MetricDataTypeEnum metricType) {
        // For each measure, calculated or dimension-data column, looks at its data map entries on
        // the Metric dimension and keeps the column key when that metric member's data type equals
        // metricType. The member is fetched with a null view; a member missing from the cache
        // leaves the column out. Columns of other types are never returned.
        // getRateColumnAndUpFormula uses this with RATE and getCurrencyColumnKeys with CURRENCY.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension metricDim = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        Set<String> result = new HashSet<>(16);
        for (BaseColumn column : columns) {
            List<DataMapDimension> dataMapDimensions = null;
            if (column instanceof MeasureColumn) {
                MeasureColumn measureColumn = (MeasureColumn)column;
                dataMapDimensions = measureColumn.getDataMapDimensions();
            } else if (column instanceof CalculateColumn) {
                CalculateColumn calculateColumn = (CalculateColumn)column;
                dataMapDimensions = calculateColumn.getDataMapDimensions();
            } else if (column instanceof DimensionDataColumn) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn)column;
                dataMapDimensions = dimensionDataColumn.getDataMapDimensions();
            }
            if (dataMapDimensions != null) {
                for (DataMapDimension dataMapDimension : dataMapDimensions) {
                    if (dataMapDimension.getDimensionId() == metricDim.getId()) {
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), null,
                                dataMapDimension.getDimensionRememberId());
                        if (member != null && metricType.getIndex().equals(member.getDatatype())) {
                            result.add(column.getKey());
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 获取明细列keys
     *
     * @param columns
     * @return
     */
    public static Set<String> getDetailAtColumnKeys(Collection<BaseColumn> columns, Long modelId) {
        // Decides which measure and dimension-data columns hold detail-level data. A column with
        // no AuditTrail mapping counts as detail. A column mapped on AuditTrail counts only if a
        // mapped member exists in the cache and is a leaf. For example, a mapping to a leaf audit
        // member keeps the column, and a mapping to a parent audit member drops it. When the model
        // has no AuditTrail dimension, the result is empty.
        Set<String> result = new HashSet<>(16);
        // 获取明细层次维度成员
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension auditDim = modelCacheHelper.getDimension(SysDimensionEnum.AuditTrail.getNumber());
        if (auditDim != null) {
            for (BaseColumn column : columns) {
                if (!(column instanceof MeasureColumn) && !(column instanceof DimensionDataColumn)) {
                    continue;
                }
                List<DataMapDimension> membs = null;
                if (column instanceof MeasureColumn) {
                    membs = ((MeasureColumn)column).getDataMapDimensions();
                } else {
                    membs = ((DimensionDataColumn)column).getDataMapDimensions();
                }
                // Set by the first AuditTrail entry even if its member is missing or not a leaf,
                // so such a column is excluded instead of falling back to the no-mapping rule.
                boolean hasAtDim = false;
                for (DataMapDimension m : membs) {
                    if (!auditDim.getId().equals(m.getDimensionId())) {
                        continue;
                    }
                    Long membId = m.getDimensionRememberId();
                    Member memberCache = auditDim.getMember(null, membId);
                    hasAtDim = true;
                    if (memberCache != null) {
                        if (memberCache.isLeaf()) {
                            result.add(column.getKey());
                            break;
                        }
                    }
                }
                if (!hasAtDim) {
                    result.add(column.getKey());
                }
            }
        }
        return result;
    }

    /**
     * 获取币别列keys
     *
     * @param columns
     * @return
     */
    public static Set<String> getCurrencyColumnKeys(Collection<BaseColumn> columns, Long modelId) {
        // Starts from the columns mapped to currency metric members, then widens the set with
        // number columns that depend on them.
        Set<String> result = selectMetricColumn(columns, modelId, MetricDataTypeEnum.CURRENCY);
        getCurrencyColumnKeys(columns, result);
        return result;
    }

    /**
     * 公式中使用了对应的币别列。也需要转换
     *
     * @param columns
     * @param metricCols
     */
    public static void getCurrencyColumnKeys(Collection<BaseColumn> columns, Set<String> metricCols) {
        // Adds number columns to metricCols in place; when the set starts empty nothing is added,
        // even columns whose own number type is currency. A non-percentage number column joins
        // when its formula references a key already in the set, or when its number type is
        // currency. This is a single pass in column order over a growing set: if n3 has formula
        // [n2] and n2 is a currency number column, n3 is added only when n2 comes earlier in the
        // list.
        if (!metricCols.isEmpty()) {
            for (BaseColumn column : columns) {
                if (column instanceof NumberColumn) {
                    NumberColumn numberColumn = (NumberColumn)column;
                    boolean ispercentage = numberColumn.isIspercentage();
                    String formula = numberColumn.getFormula();
                    List<String> exprs = formula == null ? new ArrayList<>() : getExprs(formula);
                    if (!exprs.isEmpty() && !Collections.disjoint(metricCols, exprs) && !ispercentage) {
                        metricCols.add(column.getKey());
                    }
                    // 币别列
                    if (numberColumn.getNumberType() == NumberType.currency.getValue() && !ispercentage) {
                        metricCols.add(column.getKey());
                    }
                }
            }
        }
    }

    /**
     * 提取公式中map对
     *
     * @param formula
     * @return
     */
    public static List<String> getExprs(String formula) {
        // Returns the text inside each pair of square brackets, in order, with double quotes
        // removed. The lazy group stops at the first closing bracket, so ["m1"]*[n2]/100 gives m1
        // and n2. Text outside brackets is ignored, and a formula without brackets gives an empty
        // list.
        List<String> exprs = new ArrayList<>();
        String regex = "\\[(.*?)]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(formula);
        while (m.find()) {
            String find = m.group(1).replaceAll("\"", "");
            exprs.add(find);
        }
        return exprs;
    }

    /**
     * 获取公式引用维度列和被引用维度列关系
     *
     * @return key:引用列keykey ,value:被引用维度keykey
     */
    public static Map<String, String> getRefDimKeyMap(List<BaseColumn> columns) {
        // 查找被引用维度
        Map<Long, String> dimKeyMap = new HashMap<>();
        // The first pass maps dimension id to column key. A relation dimension column registers
        // only when the id is not yet present, so the earliest one wins, while a plain dimension
        // column always overwrites. The second pass maps every relation column key to the column
        // of the dimension it relates to. For example, dimension column d1 on dimension 10 plus
        // relation column r1 relating to 10 gives r1 -> d1; if no column covers the related
        // dimension, the value is null.
        Map<String, String> refDimKeyMap = new HashMap<>();
        for (BaseColumn column : columns) {
            // 引用维度列 因为有重复列，顺序代表引用优先级
            if (column instanceof RelationDimensionColumn) {
                Long dimId = ((RelationDimensionColumn)column).getDimensionId();
                if (!dimKeyMap.containsKey(dimId)) {
                    dimKeyMap.put(dimId, column.getKey());
                }
            } else if (column instanceof DimensionColumn) {
                Long dimId = ((DimensionColumn)column).getDimensionId();
                dimKeyMap.put(dimId, column.getKey());
            }
        }
        for (BaseColumn column : columns) {
            if (column instanceof RelationDimensionColumn) {
                Long dimId = ((RelationDimensionColumn)column).getRelationDimensionId();
                refDimKeyMap.put(column.getKey(), dimKeyMap.get(dimId));
            }
        }
        return refDimKeyMap;
    }

    /**
     * Shorthand that keeps the default order-and-filter setting and uses no member display
     * property.
     */
    public static EntryAp createEntryAp(String entityNumber, Collection<BaseColumn> collect, boolean isTemplate) {
        return createEntryAp(entityNumber, collect, isTemplate, false, null);
    }

    /**
     * 根据列配置构造分录控件
     *
     * @param entityNumber
     * @param collect
     * @param isTemplate
     * @param setOrderAndFilter
     * @param memberShowType
     * @return
     */
    public static EntryAp createEntryAp(String entityNumber, Collection<BaseColumn> collect, boolean isTemplate,
                                        boolean setOrderAndFilter, MemberShowType memberShowType) {
        // Sets the grid page to 10000 rows. The boolean is inverted into the grid setting: false
        // gives setOrderAndFilter(1), true gives 0. Group headers collect in entryGroups while
        // fields are added. checkGroupFieldShow can only tell whether a group has a visible field
        // after every column is placed, which is why it runs last.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(entityNumber);
        entryAp.setPageRow(10000);
        if (!setOrderAndFilter) {
            entryAp.setOrderAndFilter(1);
        } else {
            entryAp.setOrderAndFilter(0);
        }
        Map<String, EntryFieldGroupAp> entryGroups = new HashMap<>();
        addFieldAps(entryAp, entryGroups, collect, isTemplate, memberShowType);
        checkGroupFieldShow(entryGroups);
        entryAp.setShowSeq(true);
        return entryAp;
    }

    /**
     * 分组下所有字段都隐藏时，隐藏分组
     *
     * @param entryGroups
     */
    private static void checkGroupFieldShow(Map<String, EntryFieldGroupAp> entryGroups) {
        // A group receives the visible value that addFieldAp gives to hidden columns only when
        // every item in it already carries that value; one item with any other value keeps the
        // group shown.
        entryGroups.values().forEach(groupAp -> {
            boolean allItemHide = true;
            List<ControlAp<?>> items = groupAp.getItems();
            for (ControlAp<?> item : items) {
                if (!item.getVisible().equals("")) {
                    allItemHide = false;
                    break;
                }
            }
            if (allItemHide) {
                groupAp.setVisible("");
            }
        });
    }

    public static void addFieldAps(EntryAp entryAp, Map<String, EntryFieldGroupAp> entryGroups,
                                   Collection<BaseColumn> collect, boolean isTemplate, MemberShowType memberShowType) {
        // Columns are added in collection order, which becomes the field order in the grid; each
        // group sits where its first member column would have been.
        collect.forEach(column -> addFieldAp(entryAp, entryGroups, column, isTemplate, memberShowType));
    }

    /**
     * 根据列类型添加分录字段
     *
     * @param entryAp
     * @param entryGroups
     * @param columnInfo
     * @param isTemplate
     * @param memberShowType
     */
    public static void addFieldAp(EntryAp entryAp, Map<String, EntryFieldGroupAp> entryGroups, BaseColumn columnInfo,
                                  boolean isTemplate, MemberShowType memberShowType) {
        // Builds the grid field metadata for one column according to its field type, then applies
        // display rules. Every branch that creates a field switches must-input off for templates,
        // so a template layout never demands values. An unknown field type creates no field, and
        // each later step checks fieldAp for null.
        String name = columnInfo.getTitle();
        String key = columnInfo.getKey();
        FieldTypeEnum type = columnInfo.getFieldtype();
        EntryFieldAp fieldAp = null;
        if (FieldTypeEnum.IntField == type) {
            fieldAp = createEntryFieldAp(key, name);
            if (columnInfo.getWidth() != null) {
                fieldAp.setWidth(new LocaleString(columnInfo.getWidth().toString() + "px"));
            }
            IntegerField integerField = new IntegerField();
            integerField.setId(key);
            integerField.setKey(key);
            integerField.setMustInput(columnInfo.getIsmustinput());
            if (isTemplate) {
                integerField.setMustInput(false);
            }
            fieldAp.setField(integerField);
            // Integer fields are appended directly to the entry items instead of going through
            // addFieldApToEntryAp, so a group title on an integer column has no effect.
            entryAp.getItems().add(fieldAp);
            // Summary display turns on the grid's summary for this field. The three column kinds
            // are checked one by one because each carries its own summary flag.
            if (columnInfo instanceof MeasureColumn) {
                MeasureColumn measureColumn = (MeasureColumn)columnInfo;
                Boolean summaryDisplay = measureColumn.isSummaryDisplay();
                if (summaryDisplay) {
                    fieldAp.setSummary(1);
                }
            }
            if (columnInfo instanceof NumberColumn) {
                NumberColumn numberColumn = (NumberColumn)columnInfo;
                Boolean summaryDisplay = numberColumn.isSummaryDisplay();
                if (summaryDisplay) {
                    fieldAp.setSummary(1);
                }
            }
            if (columnInfo instanceof DimensionDataColumn) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn)columnInfo;
                Boolean summaryDisplay = dimensionDataColumn.isSummaryDisplay();
                if (summaryDisplay) {
                    fieldAp.setSummary(1);
                }
            }
        } else if (FieldTypeEnum.NumberField == type) {
            fieldAp = createEntryFieldAp(key, name);
            if (columnInfo.getWidth() != null) {
                fieldAp.setWidth(new LocaleString(columnInfo.getWidth().toString() + "px"));
            }
            DecimalField decimalField = new DecimalField();
            decimalField.setId(key);
            decimalField.setKey(key);
            decimalField.setZeroShow(true);
            decimalField.setMustInput(columnInfo.getIsmustinput());
            if (isTemplate) {
                decimalField.setMustInput(false);
            }
            decimalField.setScale(columnInfo.getScale());
            // Precision 17 bounds the total number of digits. The scale set above is a default
            // that the NumberColumn and DimensionDataColumn branches below replace.
            decimalField.setPrecision(17);
            fieldAp.setField(decimalField);
            // Supplies the zeros for the percent display pattern: decimaldigit 2 gives #.00%,
            // while 0 gives #%. Percentage columns also get scale decimaldigit + 2 because the
            // value is held as a fraction, so 12.34% is shown with two decimals but held as
            // 0.1234.
            String zero = "00000000000000";
            if (columnInfo instanceof NumberColumn) {
                NumberColumn numberColumn = (NumberColumn)columnInfo;
                Integer decimaldigit = numberColumn.getDecimaldigit();
                boolean ispercentage = numberColumn.isIspercentage();
                // A NumberColumn without a decimal setting is treated as 0 decimals, which
                // overrides the column scale applied above.
                if (decimaldigit == null) {
                    decimaldigit = 0;
                }
                // 百分比显示时精度多保留两位
                if (ispercentage) {
                    if (decimaldigit == 0) {
                        fieldAp.setDisplayFormatString("#%");
                    } else {
                        fieldAp.setDisplayFormatString("#." + zero.substring(0, decimaldigit) + "%");
                    }
                    decimalField.setScale(decimaldigit + 2);
                } else {
                    decimalField.setScale(decimaldigit);
                }
                Boolean summaryDisplay = numberColumn.isSummaryDisplay();
                if (summaryDisplay) {
                    fieldAp.setSummary(1);
                }
            } else if (columnInfo instanceof MeasureColumn) {
                MeasureColumn measureColumn = (MeasureColumn)columnInfo;
                Boolean summaryDisplay = measureColumn.isSummaryDisplay();
                if (summaryDisplay) {
                    fieldAp.setSummary(1);
                }
            } else if (columnInfo instanceof DimensionDataColumn) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn)columnInfo;
                Boolean summaryDisplay = dimensionDataColumn.isSummaryDisplay();
                // Dimension-data columns use the column scale instead of a separate decimal
                // setting, with the same percent rule: scale 3 shows as #.000% and is held with
                // scale 5.
                boolean isPercentage = dimensionDataColumn.isViewPercentageSign();
                if (isPercentage) {
                    if (columnInfo.getScale() == 0) {
                        fieldAp.setDisplayFormatString("#%");
                    } else {
                        fieldAp.setDisplayFormatString("#." + zero.substring(0, columnInfo.getScale()) + "%");
                    }
                    decimalField.setScale(columnInfo.getScale() + 2);
                } else {
                    decimalField.setScale(columnInfo.getScale());
                }
                if (summaryDisplay) {
                    fieldAp.setSummary(1);
                }
            }
            addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
        } else if (FieldTypeEnum.TextField == type) {
            fieldAp = createEntryFieldAp(key, name);
            if (columnInfo.getWidth() != null) {
                fieldAp.setWidth(new LocaleString(columnInfo.getWidth().toString() + "px"));
            }
            TextField field = new TextField();
            field.setId(key);
            field.setKey(key);
            field.setMustInput(columnInfo.getIsmustinput());
            if (isTemplate) {
                field.setMustInput(false);
            }
            // Text-column specifics: edit style, hyperlink and base visibility. A column that is
            // not base-visible receives the same hidden visible value as other hidden fields.
            if (columnInfo instanceof TextColumn) {
                TextColumn textColumn = (TextColumn)columnInfo;
                field.setMaxLength(textColumn.getMaxLength());
                field.setEditStyle(textColumn.getEditStyle());
                fieldAp.setHyperlink(textColumn.isHyperLink());
                if (!textColumn.isBaseVisible()) {
                    fieldAp.setVisible("");
                }
            }
            field.setMaxLength(500);
            fieldAp.setField(field);
            addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
        } else if (FieldTypeEnum.BaseDataField == type) {
            fieldAp = createEntryFieldAp(key, name);
            if (columnInfo.getWidth() != null) {
                fieldAp.setWidth(new LocaleString(columnInfo.getWidth().toString() + "px"));
            }
            // Quick add-new and detail viewing are switched off on base data fields. A non-empty
            // display property from memberShowType decides which member property the cell shows;
            // otherwise the field keeps its default.
            fieldAp.setQuickAddNew(false);
            BasedataField field = new BasedataField();
            field.setMustInput(columnInfo.getIsmustinput());
            if (isTemplate) {
                field.setMustInput(false);
            }
            field.setKey(key);
            field.setId(key);
            fieldAp.setField(field);
            field.setViewDetail(false);
            if (memberShowType != null && StringUtils.isNotEmpty(memberShowType.getProp())) {
                field.setDisplayProp(memberShowType.getProp());
            }
            addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
        } else if (FieldTypeEnum.Boolean == type) {
            // Check boxes are built by hand instead of through createEntryFieldAp, which adds the
            // label direction setting. Must-input is never set on them, so there is nothing for
            // isTemplate to clear.
            fieldAp = new EntryFieldAp();
            if (columnInfo.getWidth() != null) {
                fieldAp.setWidth(new LocaleString(columnInfo.getWidth().toString() + "px"));
            }
            fieldAp.setName(new LocaleString(name));
            fieldAp.setKey(key);
            fieldAp.setLabelDirection("true");
            fieldAp.setId(key);
            fieldAp.setFireUpdEvt(true);
            CheckBoxField checkbox = new CheckBoxField();
            checkbox.setId(key);
            checkbox.setKey(key);
            fieldAp.setField(checkbox);
            addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
        } else if (FieldTypeEnum.Date == type) {
            fieldAp = createEntryFieldAp(key, name);
            if (columnInfo.getWidth() != null) {
                fieldAp.setWidth(new LocaleString(columnInfo.getWidth().toString() + "px"));
            }
            fieldAp.setFireUpdEvt(true);
            DateField dateField = new DateField();
            dateField.setId(key);
            dateField.setKey(key);
            dateField.setMustInput(columnInfo.getIsmustinput());
            if (isTemplate) {
                dateField.setMustInput(false);
            }
            fieldAp.setField(dateField);
            addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
        } else if (FieldTypeEnum.EnumField == type) {
            fieldAp = createEntryFieldAp(key, name);
            if (columnInfo.getWidth() != null) {
                fieldAp.setWidth(new LocaleString(columnInfo.getWidth().toString() + "px"));
            }
            ComboField combo = new ComboField();
            combo.setId(key);
            combo.setKey(key);
            combo.setMustInput(columnInfo.getIsmustinput());
            if (isTemplate) {
                combo.setMustInput(false);
            }
            combo.setEditable(false);
            // Combo items take value and caption from the column's enum data and are numbered from
            // 1 in list order; empty enum data gives a combo with no items. Because the combo is
            // not editable, only listed values can be chosen.
            List<ComboItem> list = new ArrayList<>(3);
            List<kd.bos.form.field.ComboItem> enumdata = columnInfo.getEnumdata();
            if (CollectionUtils.isNotEmpty(enumdata)) {
                for (int i = 0; i < enumdata.size(); i++) {
                    kd.bos.form.field.ComboItem enumItem = enumdata.get(i);
                    String value = enumItem.getValue();
                    LocaleString caption = enumItem.getCaption();
                    ComboItem comboItem = new ComboItem(i + 1, caption, value);
                    list.add(comboItem);
                }
            }
            combo.setItems(list);
            fieldAp.setField(combo);
            addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
        } else if (FieldTypeEnum.DateTime == type) {
            fieldAp = createEntryFieldAp(key, name);
            if (columnInfo.getWidth() != null) {
                fieldAp.setWidth(new LocaleString(columnInfo.getWidth().toString() + "px"));
            }
            fieldAp.setFireUpdEvt(true);
            DateTimeField dateTimeField = new DateTimeField();
            dateTimeField.setId(key);
            dateTimeField.setKey(key);
            dateTimeField.setMustInput(columnInfo.getIsmustinput());
            if (isTemplate) {
                dateTimeField.setMustInput(false);
            }
            fieldAp.setField(dateTimeField);
            addFieldApToEntryAp(entryAp, entryGroups, columnInfo, key, fieldAp);
        }
        // Rules applied outside templates only: hide when not finally visible, lock in new, edit
        // and view states when disabled, freeze per column, and copy background colour and
        // hyperlink from the column style. In a template every field therefore stays visible and
        // unlocked, apart from the row-dimension and pull-from-model rules that follow.
        if (!isTemplate && fieldAp != null) {
            if (!columnInfo.isFinalVisible()) {
                fieldAp.setVisible("");
            }
            if (!columnInfo.isEnable()) {
                fieldAp.setLock("new,edit,view");
            }
            fieldAp.setFreeze(columnInfo.isFreeze());
            ColumnStyle style = columnInfo.getStyle();
            if (style != null) {
                fieldAp.setBackColor(style.getBackColor());
                fieldAp.setHyperlink(style.isHyperlink());
            }
        }
        // The row dimension hide and readonly flags, and the pull-from-model flag below, apply to
        // templates as well. Every lock here uses the same new,edit,view value, so the order in
        // which they apply does not change the result.
        if (columnInfo instanceof RowDimensionColumn) {
            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn)columnInfo;
            Boolean hide = rowDimensionColumn.getHide();
            boolean readonly = rowDimensionColumn.getReadonly();
            if (hide && fieldAp != null) {
                fieldAp.setVisible("");
            }
            if (fieldAp != null && readonly) {
                fieldAp.setLock("new,edit,view");
            }
        }
        boolean ispullfrommodel = columnInfo.getIspullfrommodel();
        if (fieldAp != null && ispullfrommodel) {
            fieldAp.setLock("new,edit,view");
        }
    }

    /**
     * Shorthand for a non-template entry with default grid settings.
     */
    public static EntryAp createEntryAp(String entityNumber, Collection<BaseColumn> collect) {
        return createEntryAp(entityNumber, collect, false);
    }

    /**
     * 有分组标题时放入分组，否则直接放入分录
     */
    private static void addFieldApToEntryAp(EntryAp entryAp, Map<String, EntryFieldGroupAp> entryGroups,
                                            BaseColumn columnInfo, String key, EntryFieldAp fieldAp) {
        // Groups are keyed by title within one entryGroups map. The first column with a given
        // title creates the group with key equal to that column's key plus grpap and places it in
        // the entry at that point; later columns with the same title join it wherever they occur.
        // A fresh group object is built before the lookup and discarded when the title already
        // exists. With a null map or an empty title, the field goes straight into the entry.
        if (entryGroups != null && StringUtils.isNotEmpty(columnInfo.getGrouptitle())) {
            EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
            entryFieldGroupAp.setName(new LocaleString(columnInfo.getGrouptitle()));
            entryFieldGroupAp.setKey(key + "grpap");
            if (entryGroups.containsKey(columnInfo.getGrouptitle())) {
                entryFieldGroupAp = entryGroups.get(columnInfo.getGrouptitle());
                entryFieldGroupAp.getItems().add(fieldAp);
            } else {
                entryFieldGroupAp.getItems().add(fieldAp);
                entryGroups.put(columnInfo.getGrouptitle(), entryFieldGroupAp);
                entryAp.getItems().add(entryFieldGroupAp);
            }
        } else {
            entryAp.getItems().add(fieldAp);
        }
    }

    public static EntryFieldAp createEntryFieldAp(String key, String name) {
        // Common setup for grid fields: id and key are both the column key, the caption is wrapped
        // in a LocaleString, and update events are enabled.
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    /**
     * 根据列配置初始化控件
     *
     * @return true 找到对应列并已初始化
     */
    public static boolean initControl(OnGetControlArgs e, String controlKey, String entityNumber, EntryGrid grid,
                                      List<BaseColumn> currentColumnInfo) {
        // Uses the first column whose key equals controlKey; with duplicate keys, later ones are
        // ignored. When no column matches, the event is left untouched and false is returned so
        // the caller can handle the control itself.
        BaseColumn columnInfo = null;
        for (BaseColumn column : currentColumnInfo) {
            if (column.getKey().equals(controlKey)) {
                columnInfo = column;
                break;
            }
        }
        if (columnInfo != null) {
            FieldTypeEnum type = columnInfo.getFieldtype();
            initControlNew(e, controlKey, entityNumber, grid, type, columnInfo);
            return true;
        }
        return false;
    }

    public static void initControlNew(OnGetControlArgs e, String controlKey, String entityNumber, EntryGrid grid,
                                      FieldTypeEnum type, BaseColumn columnInfo) {
        // Creates the edit control for the field type and binds it to the grid's view and the
        // entry. Decimal edits are flat fields marked as sensitive info. Text and integer edits
        // get only key, view and entry key, with no model or field key. Unknown types set no
        // control on the event.
        if (FieldTypeEnum.TextField == type) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(controlKey);
            textEdit.setView(grid.getView());
            textEdit.setEntryKey(entityNumber);
            e.setControl(textEdit);
        } else if (FieldTypeEnum.IntField == type) {
            IntegerEdit integerEdit = new IntegerEdit();
            integerEdit.setKey(controlKey);
            integerEdit.setView(grid.getView());
            integerEdit.setEntryKey(entityNumber);
            e.setControl(integerEdit);
        } else if (FieldTypeEnum.NumberField == type) {
            DecimalEdit decimalEdit = new DecimalEdit();
            decimalEdit.setKey(controlKey);
            decimalEdit.setEntryKey(entityNumber);
            decimalEdit.setFlatField(true);
            decimalEdit.setView(grid.getView());
            decimalEdit.setFieldKey(controlKey);
            decimalEdit.setModel(grid.getModel());
            decimalEdit.setSensitiveInfo(true);
            e.setControl(decimalEdit);
        } else if (FieldTypeEnum.BaseDataField == type) {
            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setKey(controlKey);
            basedataEdit.setModel(grid.getModel());
            basedataEdit.setView(grid.getView());
            basedataEdit.setFieldKey(controlKey);
            basedataEdit.setEntryKey(entityNumber);
            e.setControl(basedataEdit);
        } else if (FieldTypeEnum.EnumField == type) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(controlKey);
            comboEdit.setModel(grid.getModel());
            comboEdit.setView(grid.getView());
            comboEdit.setFieldKey(controlKey);
            comboEdit.setEntryKey(entityNumber);
            e.setControl(comboEdit);
        } else if (FieldTypeEnum.Boolean == type) {
            FieldEdit field = new FieldEdit();
            field.setKey(controlKey);
            field.setModel(grid.getModel());
            field.setView(grid.getView());
            field.setFieldKey(controlKey);
            field.setEntryKey(entityNumber);
            e.setControl(field);
        } else if (FieldTypeEnum.Date == type) {
            DateEdit dateEdit = new DateEdit();
            dateEdit.setKey(controlKey);
            dateEdit.setModel(grid.getModel());
            dateEdit.setView(grid.getView());
            dateEdit.setFieldKey(controlKey);
            dateEdit.setEntryKey(entityNumber);
            e.setControl(dateEdit);
        } else if (FieldTypeEnum.DateTime == type) {
            DateTimeEdit dateTimeEdit = new DateTimeEdit();
            dateTimeEdit.setKey(controlKey);
            dateTimeEdit.setModel(grid.getModel());
            dateTimeEdit.setView(grid.getView());
            dateTimeEdit.setFieldKey(controlKey);
            dateTimeEdit.setEntryKey(entityNumber);
            e.setControl(dateTimeEdit);
        }
    }

    /**
     * Same control mapping as initControlNew but driven by an explicit type; the only difference
     * is that the decimal edit here also has summary turned on.
     */
    public static void initControl(OnGetControlArgs e, String controlKey, String entityNumber, EntryGrid grid,
                                   FieldTypeEnum type) {
        if (FieldTypeEnum.TextField == type) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(controlKey);
            textEdit.setView(grid.getView());
            textEdit.setEntryKey(entityNumber);
            e.setControl(textEdit);
        } else if (FieldTypeEnum.IntField == type) {
            IntegerEdit integerEdit = new IntegerEdit();
            integerEdit.setKey(controlKey);
            integerEdit.setView(grid.getView());
            integerEdit.setEntryKey(entityNumber);
            e.setControl(integerEdit);
        } else if (FieldTypeEnum.NumberField == type) {
            DecimalEdit decimalEdit = new DecimalEdit();
            decimalEdit.setKey(controlKey);
            decimalEdit.setEntryKey(entityNumber);
            decimalEdit.setFlatField(true);
            decimalEdit.setView(grid.getView());
            decimalEdit.setFieldKey(controlKey);
            decimalEdit.setModel(grid.getModel());
            decimalEdit.setSummary(1);
            decimalEdit.setSensitiveInfo(true);
            e.setControl(decimalEdit);
        } else if (FieldTypeEnum.BaseDataField == type) {
            BasedataEdit basedataEdit = new BasedataEdit();
            basedataEdit.setKey(controlKey);
            basedataEdit.setModel(grid.getModel());
            basedataEdit.setView(grid.getView());
            basedataEdit.setFieldKey(controlKey);
            basedataEdit.setEntryKey(entityNumber);
            e.setControl(basedataEdit);
        } else if (FieldTypeEnum.EnumField == type) {
            ComboEdit comboEdit = new ComboEdit();
            comboEdit.setKey(controlKey);
            comboEdit.setModel(grid.getModel());
            comboEdit.setView(grid.getView());
            comboEdit.setFieldKey(controlKey);
            comboEdit.setEntryKey(entityNumber);
            e.setControl(comboEdit);
        } else if (FieldTypeEnum.Boolean == type) {
            FieldEdit field = new FieldEdit();
            field.setKey(controlKey);
            field.setModel(grid.getModel());
            field.setView(grid.getView());
            field.setFieldKey(controlKey);
            field.setEntryKey(entityNumber);
            e.setControl(field);
        } else if (FieldTypeEnum.Date == type) {
            DateEdit dateEdit = new DateEdit();
            dateEdit.setKey(controlKey);
            dateEdit.setModel(grid.getModel());
            dateEdit.setView(grid.getView());
            dateEdit.setFieldKey(controlKey);
            dateEdit.setEntryKey(entityNumber);
            e.setControl(dateEdit);
        } else if (FieldTypeEnum.DateTime == type) {
            DateTimeEdit dateTimeEdit = new DateTimeEdit();
            dateTimeEdit.setKey(controlKey);
            dateTimeEdit.setModel(grid.getModel());
            dateTimeEdit.setView(grid.getView());
            dateTimeEdit.setFieldKey(controlKey);
            dateTimeEdit.setEntryKey(entityNumber);
            e.setControl(dateTimeEdit);
        }
    }

    /**
     * 核对公式中引用了对应的KEY
     *
     * @param key
     * @return 引用该key的列标题，没有被引用时返回null
     */
    public static String validateKeyIsRefrence(String key, List<BaseColumn> columns, String columnCategory) {
        // Scans the formulas of number, calculated and dimension-data columns in the given
        // category, in that group order, and returns the title of the first column whose bracketed
        // reference equals key. Matching is exact after double quotes are removed, so key n1
        // matches ["n1"] but not [n10]. Null or empty columns give null.
        String result = null;
        if (columns == null || columns.isEmpty()){
            return result;
        }
        List<BaseColumn> numberColumns = columns.stream().filter(s -> {
            if (s.getType() == ColumnEnum.NumberC && s.getCategory().equals(columnCategory)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        List<BaseColumn> dimensionDataColumns = columns.stream().filter(s -> {
            if (s.getType() == ColumnEnum.DimensionData && s.getCategory().equals(columnCategory)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        List<BaseColumn> calColumns = columns.stream().filter(s -> {
            if (s.getType() == ColumnEnum.Cal && s.getCategory().equals(columnCategory)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        // The same bracket pattern as getExprs, compiled once and reused for all three column
        // groups.
        String regex = "\\[(.*?)]";
        Pattern p = Pattern.compile(regex);
        if (numberColumns != null && !numberColumns.isEmpty()) {
            for (BaseColumn baseColumn : numberColumns) {
                NumberColumn numberColumn = (NumberColumn)baseColumn;
                String formula = numberColumn.getFormula();
                if (StringUtils.isNotEmpty(formula)) {
                    Matcher m = p.matcher(formula);
                    while (m.find()) {
                        String find = m.group(1).replaceAll("\"", "");
                        if (StringUtils.equals(find, key)) {
                            return baseColumn.getTitle();
                        }
                    }
                }
            }
        }
        if (calColumns != null && !calColumns.isEmpty()) {
            for (BaseColumn baseColumn : calColumns) {
                CalculateColumn calColumn = (CalculateColumn)baseColumn;
                String formula = calColumn.getFormula();
                if (StringUtils.isNotEmpty(formula)) {
                    Matcher m = p.matcher(formula);
                    while (m.find()) {
                        String find = m.group(1).replaceAll("\"", "");
                        if (StringUtils.equals(find, key)) {
                            return baseColumn.getTitle();
                        }
                    }
                }
            }
        }
        if (dimensionDataColumns != null && !dimensionDataColumns.isEmpty()) {
            for (BaseColumn baseColumn : dimensionDataColumns) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn)baseColumn;
                String formula = dimensionDataColumn.getFormula();
                if (StringUtils.isNotEmpty(formula)) {
                    Matcher m = p.matcher(formula);
                    while (m.find()) {
                        String find = m.group(1).replaceAll("\"", "");
                        if (StringUtils.equals(find, key)) {
                            return baseColumn.getTitle();
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Checks summary links instead of formulas. Among entry columns (category e) of calculated,
     * number, measure and relation-value type, returns the title of the first one that is marked
     * as a summary and whose hcolumnkey equals key. An empty key returns null before any column is
     * examined.
     */
    public static String validateKeyIsRefrenceSummary(String key, List<BaseColumn> columns) {
        String result = null;
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        if (columns == null || columns.isEmpty()){
            return result;
        }
        List<ColumnEnum> summaryColumnType = new ArrayList<>();
        summaryColumnType.add(ColumnEnum.Cal);
        summaryColumnType.add(ColumnEnum.NumberC);
        summaryColumnType.add(ColumnEnum.Measure);
        summaryColumnType.add(ColumnEnum.RelationValue);
        List<BaseColumn> summaryColumns = columns.stream().filter(s -> {
            if (summaryColumnType.contains(s.getType()) && s.getCategory().equals("e")) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        if (summaryColumns != null && !summaryColumns.isEmpty()) {
            for (BaseColumn baseColumn : summaryColumns) {
                ColumnEnum type = baseColumn.getType();
                if (type == ColumnEnum.Cal) {
                    CalculateColumn calColumn = (CalculateColumn)baseColumn;
                    if (calColumn.isIssummary() && StringUtils.equals(calColumn.getHcolumnkey(), key)) {
                        return calColumn.getTitle();
                    }
                } else if (type == ColumnEnum.NumberC) {
                    NumberColumn numberColumn = (NumberColumn)baseColumn;
                    if (numberColumn.isIssummary() && StringUtils.equals(numberColumn.getHcolumnkey(), key)) {
                        return numberColumn.getTitle();
                    }
                } else if (type == ColumnEnum.Measure) {
                    MeasureColumn measureColumn = (MeasureColumn)baseColumn;
                    if (measureColumn.isIssummary() && StringUtils.equals(measureColumn.getHcolumnkey(), key)) {
                        return measureColumn.getTitle();
                    }
                } else if (type == ColumnEnum.RelationValue) {
                    RelationValueColumn relationValueColumn = (RelationValueColumn)baseColumn;
                    if (relationValueColumn.isIssummary() && StringUtils.equals(relationValueColumn.getHcolumnkey(), key)) {
                        return relationValueColumn.getTitle();
                    }
                }
            }
        }
        return result;
    }

    /**
     * 替换多key公式的计算列
     */
    public static void replaceKeyForformula(Map<String, String> keys, Collection<BaseColumn> columns) {
        // Rewrites formulas in place for calculated, number and dimension-data columns, applying
        // every mapping in keys to each formula; null or empty column collections are left alone.
        if(CollectionUtils.isNotEmpty(columns)) {
            for(BaseColumn column : columns) {
                if(column instanceof CalculateColumn) {
                    CalculateColumn calculateColumn = (CalculateColumn)column;
                    String formula = replaceFormulaColumnKeys(keys, calculateColumn.getFormula());
                    calculateColumn.setFormula(formula);
                }else if(column instanceof NumberColumn){
                    NumberColumn calculateColumn = (NumberColumn)column;
                    String formula = replaceFormulaColumnKeys(keys, calculateColumn.getFormula());
                    calculateColumn.setFormula(formula);
                }else if(column instanceof DimensionDataColumn){
                    DimensionDataColumn calculateColumn = (DimensionDataColumn)column;
                    String formula = replaceFormulaColumnKeys(keys, calculateColumn.getFormula());
                    calculateColumn.setFormula(formula);
                }
            }
        }
    }

    private static String replaceFormulaColumnKeys(Map<String, String> keys, String formula) {
        // Renames are applied one after another in map iteration order, so text produced by one
        // rename can be changed again by a later one. replaceAll treats the old key as a regular
        // expression and the new key as a replacement string; contains only decides whether the
        // call is made. A null formula is returned unchanged.
        for(Map.Entry<String, String> key : keys.entrySet()) {
            String oldKey = key.getKey();
            String newKey = key.getValue();
            if(formula != null && formula.contains(oldKey)) {
                formula = formula.replaceAll(oldKey, newKey);
            }
        }
        return formula;
    }



    /**
     * 注册动态属性
     *
     * @param entryType
     * @param entry_collect
     */
    public static void registEntryDynamicProps(EntryType entryType, List<BaseColumn> entry_collect) {
        // Adds one dynamic property per column to the entry type, chosen by the same field type
        // that addFieldAp uses, so each grid field has a property to bind to. Every property built
        // here is marked db-ignored. Decimals get scale 10. Unknown field types add nothing.
        for (BaseColumn columnInfo : entry_collect) {
            String key = columnInfo.getKey();
            String name = columnInfo.getTitle();

            if (columnInfo.getFieldtype() == FieldTypeEnum.IntField) {
                IntegerProp integerProp = createIntegerProp(key, name);
                entryType.addProperty(integerProp);
            } else if (columnInfo.getFieldtype() == FieldTypeEnum.TextField) {
                TextProp textProp = createTextProp(key, name);
                entryType.addProperty(textProp);
            } else if (columnInfo.getFieldtype() == FieldTypeEnum.NumberField) {
                DecimalProp decimalProp = createDecimalProp(key, name);
                decimalProp.setScale(10);
                entryType.addProperty(decimalProp);
            } else if (columnInfo.getFieldtype() == FieldTypeEnum.BaseDataField) {

                // Base data columns need two properties: the reference itself and its companion
                // long id property named key_id, both created by createBaseDataProp.
                BasedataProp basedataProp = createBaseDataProp(key, columnInfo.getBaseEntityId());
                entryType.addProperty(basedataProp);
                entryType.addProperty((LongProp)basedataProp.getRefIdProp());

            } else if (columnInfo.getFieldtype() == FieldTypeEnum.Boolean) {
                BooleanProp booleanProp = createCheckBoxProp(key, name);
                entryType.addProperty(booleanProp);
            } else if (columnInfo.getFieldtype() == FieldTypeEnum.Date) {
                DateProp dateProp = createDateProp(key, name);
                entryType.addProperty(dateProp);
            } else if (columnInfo.getFieldtype() == FieldTypeEnum.EnumField) {
                ComboProp comboProp = createComboProp(key, name);
                entryType.addProperty(comboProp);
            } else if (columnInfo.getFieldtype() == FieldTypeEnum.DateTime) {
                DateTimeProp dateProp = createDateTimeProp(key, name);
                entryType.addProperty(dateProp);
            }
        }
    }

    /**
     * current letter static properties
     *
     * @param key
     * @param name
     * @return
     */
    public static TextProp createTextProp(String key, String name) {
        // Text property named by the column key with the title as display name; like every
        // property built here it is db-ignored with an empty alias.
        TextProp textProp = new TextProp();
        textProp.setName(key);
        textProp.setDisplayName(new LocaleString(name));
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }

    /**
     * current decimal static properties
     *
     * @param key
     * @param name
     * @return
     */
    private static DecimalProp createDecimalProp(String key, String name) {
        // Decimal property with db type 0 and zero display turned on, so a zero value is shown
        // instead of a blank; registEntryDynamicProps later sets its scale.
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(key);
        decimalProp.setDisplayName(new LocaleString(name));
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        decimalProp.setDbType(0);
        decimalProp.setZeroShow(true);
        return decimalProp;
    }

    private static BooleanProp createCheckBoxProp(String key, String name) {
        // Only the name and the db-ignore flag are set; the name argument is not used, so check
        // box properties carry no display name.
        BooleanProp booleanProp = new BooleanProp();

        booleanProp.setName(key);
        booleanProp.setDbIgnore(true);

        return booleanProp;
    }

    private static DateProp createDateProp(String key, String name) {
        DateProp dateProp = new DateProp();
        dateProp.setName(key);
        dateProp.setDisplayName(new LocaleString(name));
        dateProp.setDbIgnore(true);
        dateProp.setAlias("");
        dateProp.setDbType(0);
        return dateProp;
    }

    private static DateTimeProp createDateTimeProp(String key, String name) {
        DateTimeProp dateProp = new DateTimeProp();
        dateProp.setName(key);
        dateProp.setDisplayName(new LocaleString(name));
        dateProp.setDbIgnore(true);
        dateProp.setAlias("");
        dateProp.setDbType(0);
        return dateProp;
    }

    private static ComboProp createComboProp(String key, String name) {
        ComboProp comboProp = new ComboProp();
        comboProp.setName(key);
        comboProp.setDisplayName(new LocaleString(name));
        comboProp.setDbIgnore(true);
        comboProp.setAlias("");
        comboProp.setDbType(0);
        return comboProp;
    }

    private static IntegerProp createIntegerProp(String key, String name) {
        IntegerProp integerProp = new IntegerProp();
        integerProp.setName(key);
        integerProp.setDisplayName(new LocaleString(name));
        integerProp.setDbIgnore(true);
        integerProp.setAlias("");
        return integerProp;
    }

    /**
     * basedata datapty
     *
     * @param key
     * @param refBaseDataKey
     * @return
     */
    public static BasedataProp createBaseDataProp(String key, String refBaseDataKey) {
        // Builds a base data reference plus its id property: for key e_org the reference is named
        // e_org and the id property e_org_id. The complex type is read from the metadata of
        // refBaseDataKey, so that entity must be known to the metadata cache. Both properties are
        // db-ignored, and the reference points to the id property by name.
        BasedataProp basedataProp = new BasedataProp();
        LongProp idprop = new LongProp();
        basedataProp.setDbIgnore(true);
        idprop.setDbIgnore(true);

        idprop.setName(key + "_id");
        basedataProp.setName(key);
        basedataProp.setComplexType(EntityMetadataCache.getDataEntityType(refBaseDataKey));

        basedataProp.setBaseEntityId(refBaseDataKey);
        basedataProp.setRefIdProp(idprop);

        basedataProp.setRefIdPropName(idprop.getName());
        return basedataProp;
    }

    /**
     * 根据方案设置维度固定值
     *
     * @param tablename
     * @param pkValue
     * @param collect
     * @param entryEntity
     * @param rowSourceBillNumber
     * @param unitData
     * @param currencyColKeys
     * @param tabkey
     */
    public static void setEntryEntiryDefaultValueByDim(String tablename, String pkValue, List<BaseColumn> collect,
                                                       DynamicObjectCollection entryEntity, String rowSourceBillNumber, BigDecimal unitData, Set<String> currencyColKeys, String tabkey,
                                                       Long modelId, Map<String, Long> rowDimGroup, Map<String, Long> hideDimMembers,
                                                       EntryTemplateConfig entryTemplateConfig) {
        // 清除行处理
        entryEntity.clear();
        // 返回组合维度
        StringBuilder selectfield = new StringBuilder("fid");
        // The select list follows the order of collect: keys with one of the special prefixes read
        // their shared SQL column, and every other key reads f plus the key. The query returns
        // every stored row for the combined dimension pkValue and the source bill number, narrowed
        // to one business plan tab when tabkey is not empty.
        for (BaseColumn coll : collect) {
            if (coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
                selectfield.append(",").append(FIELDSQL_COMBINEDIMENSION);
            } else if (coll.getKey().startsWith(FIELD_DETAILID)) {
                selectfield.append(",").append(FIELDSQL_DETAILID);
            } else if (coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
                selectfield.append(",").append(FIELDSQL_BUSPLANDETAIL);
            }else if (coll.getKey().startsWith(FIELD_BIZPLAN_TABKEY)) {
                selectfield.append(",").append(FIELDSQL_BIZPLAN_TABKEY);
            } else {
                selectfield.append(",f").append(coll.getKey());
            }
        }
        String sql = "SELECT " + selectfield + " FROM " + tablename + " t WHERE t.fcombinedimension = ? and fbillnumber = ?";
        List<Object> params = new ArrayList<>(3);
        params.add(pkValue);
        params.add(rowSourceBillNumber);
        if (StringUtils.isNotEmpty(tabkey)) {
            sql += " and " + FIELDSQL_BIZPLAN_TABKEY + "=?";
            params.add(tabkey);
        }

        // Each database row becomes one new entry row. For every column the stored value is copied
        // first, and the read-permission checks below may then replace it with 0.
        try (DataSet ds = DB.queryDataSet("setEntryEntiryDefaultValue", BgBaseConstant.epm, sql, params.toArray());) {
            while (ds != null && ds.hasNext()) {
                // 构造一行
                Row row = ds.next();
                DynamicObject dynamicObject = entryEntity.addNew();
                for (BaseColumn coll : collect) {
                    if (coll.getFieldtype() == FieldTypeEnum.BaseDataField) {
                        // Base data is stored as an id: an id of 0 sets the field to null, and any
                        // other id is loaded from the cache for the column's base entity.
                        Long o = (Long)row.get("f" + coll.getKey());
                        if (o == 0) {
                            dynamicObject.set(coll.getKey(), null);
                        } else {
                            DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingleFromCache(o,
                                    coll.getBaseEntityId());
                            dynamicObject.set(coll.getKey(), dynamicObject1);
                        }
                    } else if (coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
                        dynamicObject.set(coll.getKey(), row.get(FIELDSQL_COMBINEDIMENSION));
                    } else if (coll.getKey().startsWith(FIELD_DETAILID)) {
                        dynamicObject.set(coll.getKey(), row.get(FIELDSQL_DETAILID));
                    } else if (coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
                        dynamicObject.set(coll.getKey(), row.get(FIELDSQL_BUSPLANDETAIL));
                    } else if (coll.getKey().startsWith(FIELD_BIZPLAN_TABKEY)) {
                        dynamicObject.set(coll.getKey(), row.get(FIELDSQL_BIZPLAN_TABKEY));
                    } else {
                        // Ordinary values are copied as read. Currency columns are divided by
                        // unitData to show them in the display unit, so 1500000 with unitData
                        // 10000 becomes 150. This divide form has no rounding, so a quotient with
                        // no finite decimal form, such as 1 divided by 3, raises
                        // ArithmeticException.
                        Object colVal = row.get("f" + coll.getKey());
                        if (currencyColKeys.contains(coll.getKey()) && colVal instanceof BigDecimal) {
                            colVal = ((BigDecimal)colVal).divide(unitData);
                        }
                        dynamicObject.set(coll.getKey(), colVal);
                    }

                    //拆分列进行处理
                    if (coll instanceof DimensionDataColumn) {
                        //找到行维度
                        List<BaseColumn> bizCloumn = collect.stream().filter(e ->
                                e instanceof RowDimensionColumn && ((RowDimensionColumn) e).getBizPlanTabKey().equals(tabkey))
                                .collect(Collectors.toList());
                        // Builds the member context for the permission check from the row
                        // dimension columns of the same tab. A positive member id stored in this
                        // row wins; otherwise the positive default from rowDimGroup is used;
                        // dimensions with neither are left out. For example, a stored 0 for Entity
                        // with rowDimGroup Entity=501 uses 501.
                        Map<String, Long> bizRowDimGroup = new HashMap<>(16);
                        for (BaseColumn baseColumn : bizCloumn) {
                            RowDimensionColumn rowDimensionColumn = (RowDimensionColumn) baseColumn;
                            if (row.getLong("f" + baseColumn.getKey()) > 0) {
                                bizRowDimGroup.put(rowDimensionColumn.getDimNumber(), row.getLong("f" + baseColumn.getKey()));
                            } else {
                                Long aLong = rowDimGroup.get(rowDimensionColumn.getDimNumber());
                                if (aLong != null && aLong > 0) {
                                    bizRowDimGroup.put(rowDimensionColumn.getDimNumber(), aLong);
                                }
                            }
                        }
                        // Without read permission on the member combination the cell is set to 0.
                        // The continue only moves on to the next column; the row itself stays in
                        // the entry.
                        if (!queryDimPerMemer(coll, modelId, entryTemplateConfig.getDatasetId(), bizRowDimGroup, hideDimMembers)) {
                            dynamicObject.set(coll.getKey(), 0);
                            continue;
                        }
                    } else if (coll instanceof NumberColumn) {
                        NumberColumn column = (NumberColumn) coll;
                        // A summary number column is checked against the dimension-data column
                        // named by its hcolumnkey. The check uses the default rowDimGroup and the
                        // template's hidden members rather than this row's stored values. When no
                        // such dimension-data column exists, the value is kept without a check.
                        if (column.isIssummary()) {
                            Optional<BaseColumn> first = entryTemplateConfig.getEntryColumns().stream()
                                    .filter(e -> e instanceof DimensionDataColumn && e.getKey().equals(column.getHcolumnkey())).findFirst();
                            if (first.isPresent()) {
                                BaseColumn baseColumn = first.get();
                                if (!queryDimPerMemer(baseColumn, modelId, entryTemplateConfig.getDatasetId(), rowDimGroup,
                                        entryTemplateConfig.getHiddenDimMemMap())) {
                                    dynamicObject.set(coll.getKey(), 0);
                                    continue;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e1) {
            throw e1;
        }
    }

    private static boolean queryDimPerMemer(BaseColumn column, Long modelId, Long datasetId, Map<String, Long> rowDimGroup, Map<String, Long> hideDimMembers) {
        // Merges into one map by dimension number, in this order, the members mapped on the
        // column, the row dimension members and the hidden members. For the same dimension, hidden
        // members therefore override row members, which override the column's own mapping. Each id
        // becomes a MemberItem. The read checker for the model and dataset then decides: full
        // permission returns true at once; otherwise check on the whole group gives the answer.
        Map<String, Long> allDimGroup = new HashMap<>(16);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Long> dimMeasureGroup = BgApplyBillUtils.getInstance().getDimMembersFromMeasureColumnIds(modelCacheHelper, column);
        allDimGroup.putAll(dimMeasureGroup);
        allDimGroup.putAll(rowDimGroup);
        allDimGroup.putAll(hideDimMembers);
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        Map<String, MemberItem> memberGroup = new HashMap<>(16);
        for (Map.Entry<String, Long> dimEntry : allDimGroup.entrySet()) {
            MemberItem mi = new MemberItem(true, dimEntry.getValue());
            memberGroup.put(dimEntry.getKey(), mi);
        }
        if (readPermChecker.hasAllPerm()) {
            return true;
        }
        if (!readPermChecker.check(memberGroup)) {
            return false;
        }
        return true;
    }

    public static void getHaveDataTableKeys(String tablename, String pkValue, List<BaseColumn> collect,
                                            String rowSourceBillNumber, String tabkey,List<String> openTableKeys) {
        // Uses the same select and filter as setEntryEntiryDefaultValueByDim but only asks whether
        // a stored row exists. The first row with a non-null fid appends tabkey to openTableKeys
        // and ends the scan. When no row matches, nothing is added; one call adds tabkey at most
        // once, but repeated calls can add it again.
        StringBuilder selectfield = new StringBuilder("fid");
        for (BaseColumn coll : collect) {
            if (coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
                selectfield.append(",").append(FIELDSQL_COMBINEDIMENSION);
            } else if (coll.getKey().startsWith(FIELD_DETAILID)) {
                selectfield.append(",").append(FIELDSQL_DETAILID);
            } else if (coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
                selectfield.append(",").append(FIELDSQL_BUSPLANDETAIL);
            }else if (coll.getKey().startsWith(FIELD_BIZPLAN_TABKEY)) {
                selectfield.append(",").append(FIELDSQL_BIZPLAN_TABKEY);
            } else {
                selectfield.append(",f").append(coll.getKey());
            }
        }
        String sql = "SELECT " + selectfield + " FROM " + tablename + " t WHERE t.fcombinedimension = ? and fbillnumber = ?";
        List<Object> params = new ArrayList<>(3);
        params.add(pkValue);
        params.add(rowSourceBillNumber);
        if (StringUtils.isNotEmpty(tabkey)) {
            sql += " and " + FIELDSQL_BIZPLAN_TABKEY + "=?";
            params.add(tabkey);
        }

        try (DataSet ds = DB.queryDataSet("setEntryEntiryDefaultValue", BgBaseConstant.epm, sql, params.toArray());) {
            while (ds != null && ds.hasNext()) {
                Row row = ds.next();
                Object fid = row.get("fid");
                // 找到第一条有效数据即可
                if(fid!=null) {
                    openTableKeys.add(tabkey);
                    break;
                }
            }
        } catch (Exception e1) {
            throw e1;
        }
    }

    public static List<Object[]> getBatchBillData(String tablename, Set<String> billNumbers, List<BaseColumn> collect) {
        // An empty bill number set returns an empty list without building SQL, so an empty IN list
        // is never produced. Each bill number gets one placeholder: three numbers give in (?,?,?),
        // with the trailing comma replaced by the closing parenthesis.
        if (billNumbers.isEmpty()) {
            return new ArrayList<>(10);
        }
        String fieldSql = buildSqlStr(collect);
        List<Object> params = new ArrayList<>(billNumbers.size());
        StringBuilder sb = new StringBuilder("(");
        for (String billNum : billNumbers) {
            sb.append('?').append(',');
            params.add(billNum);
        }
        sb.setCharAt(sb.length() - 1, ')');
        StringBuilder stringBuilder = new StringBuilder("select ");
        stringBuilder.append(fieldSql).append(" from ").append(tablename).append(" where fbillnumber in ").append(sb);
        return getQueryData(collect, stringBuilder.toString(), params.toArray());

    }
    public static List<Object[]> getBatchBillDataWhere(String tablename, Set<String> billNumbers, List<BaseColumn> collect,String wheresql) {
        if (billNumbers.isEmpty()) {
            return new ArrayList<>(10);
        }
        String fieldSql = buildSqlStr(collect);
        List<Object> params = new ArrayList<>(billNumbers.size());
        StringBuilder sb = new StringBuilder("(");
        for (String billNum : billNumbers) {
            sb.append('?').append(',');
            params.add(billNum);
        }
        sb.setCharAt(sb.length() - 1, ')');
        StringBuilder stringBuilder = new StringBuilder("select ");
        stringBuilder.append(fieldSql).append(" from ").append(tablename).append(" where fbillnumber in ").append(sb);
        // wheresql is appended after and exactly as given, so it must be a complete condition over
        // this table's physical columns; no parameters are bound for it.
        if(StringUtils.isNotEmpty(wheresql)) {
            stringBuilder.append(" and ").append(wheresql);
        }
        return getQueryData(collect, stringBuilder.toString(), params.toArray());
    }

    private static String buildSqlStr(List<BaseColumn> collect) {
        // Select list in the shared row layout: all fixed keys first, then f plus the SQL key of
        // each column that is not db-ignored. deleteCharAt drops the trailing comma, which
        // requires fixEntityTableKey to hold at least one key.
        StringBuilder selectfield = new StringBuilder();
        for (String key : ApplyBillConstant.fixEntityTableKey) {
            selectfield.append(key).append(',');
        }
        selectfield.deleteCharAt(selectfield.length() - 1);
        for (BaseColumn coll : collect) {
            if (!coll.isIgnoreDB()) {
                String columnKey = dealSpColumnKey(coll);
                selectfield.append(",f").append(columnKey);
            }
        }
        return selectfield.toString();
    }

    public static String buildInsertSql(String tableName, List<BaseColumn> columns) {
        // The column list and the placeholders are counted together: the fixed keys plus each
        // stored column, skipping _text and db-ignored ones. With fixed keys k1 and k2 and columns
        // e_amount and e_amount_text, the result is insert into T(k1,k2,fe_amount) values(?,?,?).
        // Values must be bound in this order, which is the order of getColumnIndexMap.
        StringBuilder sql = new StringBuilder("insert into ").append(tableName).append("(");
        for (String key : ApplyBillConstant.fixEntityTableKey) {
            sql.append(key).append(',');
        }
        int valLength = ApplyBillConstant.fixEntityTableKey.length;
        for (BaseColumn column : columns) {
            if (isStoredColumn(column)) {
                valLength++;
                String colKey = dealSpColumnKey(column);
                sql.append('f').append(colKey).append(',');
            }
        }
        sql.setCharAt(sql.length() - 1, ')');
        sql.append(" values(");
        for (int i = 0; i < valLength; i++) {
            sql.append('?').append(',');
        }
        sql.setCharAt(sql.length() - 1, ')');
        return sql.toString();
    }

    public static List<Object[]> getEntityData(String tablename, Object pkValue, List<BaseColumn> collect) {
        // Reads all rows whose fid equals pkValue, in the layout produced by buildSqlStr and
        // consumed by getQueryData.
        String selectfield = buildSqlStr(collect);
        String sql = "SELECT " + selectfield + " FROM " + tablename + " t WHERE t.fid = " + pkValue;
        List<Object[]> allValues = getQueryData(collect, sql);
        return allValues;
    }

    private static List<Object[]> getQueryData(List<BaseColumn> columns, String sql) {
        return getQueryData(columns, sql, new Object[0]);
    }

    private static List<Object[]> getQueryData(List<BaseColumn> columns, String sql, Object[] params) {
        // Each row becomes an Object[] in the layout of getColumnIndexMap: fixed keys first, then
        // stored columns read by their SQL key. The array is sized for all columns, so when some
        // are _text or db-ignored, the slots after the last stored value stay null. A failed query
        // is logged and the rows read so far are returned, so callers receive a possibly short
        // list instead of an exception.
        List<Object[]> allValues = new ArrayList<>();
        int valLength = ApplyBillConstant.fixEntityTableKey.length + columns.size();
        try (DataSet ds = DB.queryDataSet("setEntryEntiryDefaultValue", BgBaseConstant.epm, sql, params);) {
            while (ds != null && ds.hasNext()) {
                int index = 0;
                // 构造一行
                Object[] values = new Object[valLength];
                Row row = ds.next();
                for (String key : ApplyBillConstant.fixEntityTableKey) {
                    values[index++] = row.get(key);
                }
                for (BaseColumn coll : columns) {
                    if (isStoredColumn(coll)) {
                        String fkey = dealSpColumnKey(coll);
                        values[index++] = row.get("f" + fkey);
                    }
                }
                allValues.add(values);
            }
        } catch (Exception e1) {
            log.error(CommonServiceHelper.getStackTraceStr(e1));
        }
        return allValues;
    }

    /** Whether the column has a place in the row table: "_text" columns and columns marked to ignore the database have none. */
    private static boolean isStoredColumn(BaseColumn column) {
        return !column.getKey().endsWith("_text") && !column.isIgnoreDB();
    }

    public static String dealSpColumnKey(BaseColumn coll) {
        // Maps a column key to its physical column name without the leading f. Keys starting with
        // the combined dimension, detail id, business plan detail or plan tab prefix share fixed
        // columns, so e_detailid_1 gives detailid; any other key is returned unchanged. Callers
        // add the f.
        if (coll.getKey().startsWith(FIELD_COMBINEDIMENSION)) {
            return FIELDSQL_COMBINEDIMENSION1;
        } else if (coll.getKey().startsWith(FIELD_DETAILID)) {
            return FIELDSQL_DETAILID1;
        } else if (coll.getKey().startsWith(FIELD_BUSPLANDETAIL)) {
            return FIELDSQL_BUSPLANDETAIL1;
        }else if (coll.getKey().startsWith(FIELD_BIZPLAN_TABKEY)) {
            return FIELDSQL_BIZPLAN_TABKEY1;
        } else {
            return coll.getKey();
        }
    }

    public static void filterDataByOrg(List<Object[]> sourceData, List<BaseColumn> columns, Set<Long> orgIds, List<String> dimkeyList) {
        // The position of the first entity-dimension column in dimKeyList is the number of fixed
        // keys plus that column's position in the list. Rows whose value at that position is not
        // in orgIds are then removed. Rows whose data type, the value at index 3, is the new or
        // edited non-detail type are always kept. When no entity column exists, nothing is
        // removed.
        int entityKeyIndex = -1;
        int count = ApplyBillConstant.fixEntityTableKey.length;
        for (BaseColumn baseColumn : columns) {
            if (dimkeyList.contains(baseColumn.getKey()) && SysDimensionEnum.Entity.getMemberTreemodel().equals(baseColumn.getBaseEntityId())) {
                entityKeyIndex = count;
                break;
            }
            count++;
        }
        if (entityKeyIndex > -1) {
            Iterator<Object[]> iterator = sourceData.iterator();

            while (iterator.hasNext()) {
                Object[] rowData = iterator.next();
                String dataType = (String) rowData[3];
                if (dataType != null && dataType.equals(EntityRowDataType.NEW_NOTDETAIL.getNumber())
                        || EntityRowDataType.EDIT_NOTDETAIL.getNumber().equals(dataType)) {
                    continue;
                }
                if (!orgIds.contains(rowData[entityKeyIndex])) {
                    iterator.remove();
                }
            }
        }
    }
    /**
     * 去除没有对应明细数据的非明细行
     *
     * @param allData
     * @param columnMapDimNum
     * @param modelCacheHelper
     * @param dimNumMapViewId
     * @param dimListKeys
     * @param columnIndex
     */
    public static void qFlterNoDetailRecord(List<Object[]> allData, Map<String, String> columnMapDimNum, IModelCacheHelper modelCacheHelper,
                                            Map<String, Long> dimNumMapViewId, List<String> dimListKeys, Map<String, Integer> columnIndex) {
        // Splits the data: rows whose type at index 3 is neither new-detail nor edited-detail are
        // moved out, tested against the remaining detail rows, and the survivors are appended
        // back. Afterwards the detail rows come first and the kept non-detail rows follow at the
        // end, whatever the original order was. Nothing changes when there are no non-detail rows.
        List<Object[]> noDetailData = new ArrayList<>();
        Iterator<Object[]> iterator = allData.iterator();
        while (iterator.hasNext()) {
            Object[] val = iterator.next();
            String dataType = (String)val[3];
            if (!EntityRowDataType.EDIT_DETAIL.getNumber().equals(dataType)
                    && !EntityRowDataType.NEW_DETAIL.getNumber().equals(dataType)) {
                noDetailData.add(val);
                iterator.remove();
            }
        }
        if (noDetailData.isEmpty()) {
            return;
        }
        qFlterNoDetailRecord(allData, noDetailData, columnMapDimNum, modelCacheHelper, dimNumMapViewId, dimListKeys, columnIndex);
        if (!noDetailData.isEmpty()) {
            allData.addAll(noDetailData);
        }
    }

    public static void qFlterNoDetailRecord(List<Object[]> detailData, List<Object[]> noDetailData, Map<String, String> columnMapDimNum,
                                            IModelCacheHelper modelCacheHelper, Map<String, Long> dimNumMapViewId, List<String> dimListKeys, Map<String, Integer> columnIndex) {
        // 设置维度深层次集合
        Map<String, Map<Long, Set<Long>>> detailMembIds = new HashMap<>();
        if (noDetailData.isEmpty()) {
            return;
        }
        // Keeps a non-detail row only if some detail row matches it on every dimension in
        // dimListKeys, where a match means the detail row's member id is one of the leaf members
        // under the non-detail row's member. Example: a summary row for department D with leaves
        // D1 and D2 is kept when a detail row holds D1 and its other dimensions also fall under
        // the summary row's members. An empty dimListKeys keeps every row as long as any detail
        // row exists.
        Iterator<Object[]> iterator = noDetailData.iterator();
        String dimNum = null;
        while (iterator.hasNext()) {
            Object[] rowVals = iterator.next();
            boolean hasDetail = false;
            for (Object[] rows : detailData) {
                boolean matchRow = true;
                for (String dimKey : dimListKeys) {
                    Long id1 = (Long)rowVals[columnIndex.get(dimKey)];
                    Long id2 = (Long)rows[columnIndex.get(dimKey)];
                    Map<Long, Set<Long>> longSetMap = detailMembIds.computeIfAbsent(dimKey, key -> new HashMap<>());
                    Set<Long> longs = longSetMap.computeIfAbsent(id1, id -> new HashSet<>());
                    dimNum = columnMapDimNum.get(dimKey);
                    // Leaf sets are cached per dimension key and member id for the whole call.
                    // Only an empty set triggers a lookup, so a member with no leaves, or one
                    // missing from the cache, is looked up again each time it appears and never
                    // matches.
                    if (longs.isEmpty()) {
                        getDetailMembIds(longs, modelCacheHelper, dimNum, dimNumMapViewId.get(dimNum), id1);
                    }
                    if (!longs.contains(id2)) {
                        matchRow = false;
                        break;
                    }
                }
                if (matchRow) {
                    hasDetail = true;
                    break;
                }
            }
            if (!hasDetail) {
                iterator.remove();
            }
        }
    }

    /**
     * @param longs
     * @param modelCacheHelper
     * @param dimNum
     * @param viewId
     * @param membId
     */
    private static void getDetailMembIds(Set<Long> longs, IModelCacheHelper modelCacheHelper, String dimNum, Long viewId,
                                         Long membId) {
        // Fills longs with leaf ids: the member itself when it is a leaf, otherwise every leaf in
        // that member's getAllMembers. A member not found in the given view adds nothing.
        Member memb = modelCacheHelper.getMember(dimNum, viewId, membId);
        if (memb != null) {
            if (memb.isLeaf()) {
                longs.add(memb.getId());
            } else {
                for (Member member : memb.getAllMembers()) {
                    if (member.isLeaf()) {
                        longs.add(member.getId());
                    }
                }
            }
        }
    }

    public static ApplyBillModel instanceApplyBillModel(DynamicObject billModel) {
        // Copies the header values of a bill object into an ApplyBillModel. Any base data
        // reference that is unset gives a null id instead of an exception.
        ApplyBillModel applyBillModel = new ApplyBillModel();
        applyBillModel.setApplyOrgId((Long)getValueFromDynamic(billModel.getDynamicObject("org"), "id"));
        applyBillModel.setYearId((Long)getValueFromDynamic(billModel.getDynamicObject("year"), "id"));
        applyBillModel.setBillNumber(billModel.getString("billnumber"));
        applyBillModel.setApplyDate(billModel.getDate("applydate"));
        applyBillModel.setApplyerId((Long)getValueFromDynamic(billModel.getDynamicObject("proposer"), "id"));
        applyBillModel.setCreaterId((Long)getValueFromDynamic(billModel.getDynamicObject("creater"), "id"));
        applyBillModel.setCreateDate(billModel.getDate("createdate"));
        applyBillModel.setModifierId((Long)getValueFromDynamic(billModel.getDynamicObject("modifier"), "id"));
        applyBillModel.setModifyDate(billModel.getDate("modifydate"));
        applyBillModel.setAuditorId((Long)getValueFromDynamic(billModel.getDynamicObject("auditor"), "id"));
        applyBillModel.setAuditDate(billModel.getDate("auditdate"));
        return applyBillModel;
    }

    private static <T> T getValueFromDynamic(DynamicObject object, String key) {
        // Null-tolerant read with an unchecked cast to the caller's type; a mismatched type
        // surfaces as ClassCastException where the value is used, not inside this method.
        if (object == null) {
            return null;
        }
        return (T) object.get(key);
    }

    /**
     * 获取维度列上设置的维度编码
     *
     * @param cachedata_tag
     * @return
     */
    public static Set<String> getColDimNums(String cachedata_tag) {
        // Parses the template's dimension layout JSON and keeps the dimension numbers of the
        // entries placed on the column panel; an empty tag gives an empty set.
        Set<String> result = new HashSet<>(16);
        if (StringUtils.isEmpty(cachedata_tag)) {
            return result;
        }
        List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(cachedata_tag, TempDimConfig.class);
        for (TempDimConfig dimMap : allList) {
            if (TempDimConfigType.COLDIM.getValue().equals(dimMap.getPanel())) {
                result.add(dimMap.getDimensionNumber());
            }
        }
        return result;
    }

    public static Map<String, Integer> getColumnIndexMap(List<BaseColumn> columns) {
        // Index of each value in a getQueryData row array, by key. Fixed keys take 0 to n-1 in
        // their own order, then each stored column takes the next index under its column key, not
        // its SQL key. For fixed keys k1 and k2 and columns a, a_text and b, the map is k1=0,
        // k2=1, a=2, b=3.
        Map<String, Integer> columnIndex = new HashMap<>(columns.size() + ApplyBillConstant.fixEntityTableKey.length);
        int count = 0;
        for (String columnKey : ApplyBillConstant.fixEntityTableKey) {
            columnIndex.put(columnKey, count++);
        }
        for (BaseColumn column : columns) {
            if (isStoredColumn(column)) {
                columnIndex.put(column.getKey(), count++);
            }
        }
        return columnIndex;
    }

    /**
     * 获取统计维度之外的行列维度编码
     *
     * @param statisticsDimCfg
     * @param columns
     * @param modelCacheHelper
     * @return
     */
    public static List<String> getNotTreeDimColumn(Collection<String> statisticsDimCfg, List<BaseColumn> columns,
                                                   IModelCacheHelper modelCacheHelper) {
        // Returns, in column order, the keys of dimension columns whose dimension number is not in
        // statisticsDimCfg; a null configuration returns every dimension, row dimension and
        // relation dimension column. Relation columns get their number from the model cache by
        // dimension id.
        List<String> notTreeDimColumns = new ArrayList<>(16);
        columns.forEach(column -> {
            ColumnEnum type = column.getType();
            String dimNum = null;
            if (type == ColumnEnum.Dimension) {
                dimNum = ((DimensionColumn)column).getDimNumber();
            } else if (type == ColumnEnum.RowDimension) {
                dimNum = ((RowDimensionColumn)column).getDimNumber();
            } else if (type == ColumnEnum.RelationDimension) {
                Long dimId = ((RelationDimensionColumn)column).getDimensionId();
                dimNum = modelCacheHelper.getDimension(dimId).getNumber();
            }
            if (dimNum != null) {
                if (statisticsDimCfg == null || !statisticsDimCfg.contains(dimNum)) {
                    notTreeDimColumns.add(column.getKey());
                }
            }
        });
        return notTreeDimColumns;
    }

    /**
     * 度量列或者数据云
     *
     * @param column
     * @return
     */
    public static boolean isMeasureColumn(BaseColumn column) {
        // True for measure and dimension-data columns only; calculated columns, which
        // getColDimColumnMembInfo also handles, are not included here.
        return column instanceof MeasureColumn || column instanceof DimensionDataColumn;
    }

    /**
     * 或者 数据映射定义维度
     *
     * @param column
     * @return
     */
    public static List<DataMapDimension> getColDimColumnMembInfo(BaseColumn column) {
        // Returns the data map dimensions of measure, calculated and dimension-data columns, and
        // null for every other type, which lets callers skip such columns.
        List<DataMapDimension> dimMembInfo = null;
        if (column instanceof MeasureColumn) {
            dimMembInfo = ((MeasureColumn)column).getDataMapDimensions();
        } else if (column instanceof CalculateColumn) {
            dimMembInfo = ((CalculateColumn)column).getDataMapDimensions();
        } else if (column instanceof DimensionDataColumn) {
            dimMembInfo = ((DimensionDataColumn)column).getDataMapDimensions();
        }
        return dimMembInfo;

    }

    /**
     * 获取模板上设置隐藏维度成员和列上设置的维度成员
     *
     * @param eNtryInfo
     * @param hideDimMap
     *            将牵扯的所有模板汇总起来。
     *            <templateid，<dimnumber,memberid>>
     * @param colDimMap
     *            将牵扯的所有模板汇总起来
     * @param modelCacheHelper
     */
    public static void selectDimMembInfoOnTemp(BgApplyENtryInfo eNtryInfo, Map<Long, Map<String, Long>> hideDimMap,
                                               Map<String, Map<String, Long>> colDimMap, IModelCacheHelper modelCacheHelper) {
        // Walks every entry template config except business entries. Each template's hidden
        // dimension members are stored under its template id. Each column with data mappings adds
        // a map of dimension number to mapped member id under its column key. Column keys are not
        // qualified by template, so a later template overwrites an earlier column with the same
        // key, and within one column a later mapping on the same dimension wins.
        BgApplyBillUtils applyBillUtils = BgApplyBillUtils.getInstance();
        eNtryInfo.getEntryTemplateConfig().forEach((entityKey, tempConfig) -> {
            if (!applyBillUtils.isBizEntry(entityKey)) {
                // 记录影响模板的汇总原始数据隐藏维度成员
                hideDimMap.put(tempConfig.getTemplateID(), tempConfig.getHiddenDimMemMap());
                // 模板列上的 维度成员
                tempConfig.getEntryColumns().forEach(column -> {
                    List<DataMapDimension> colDimColumnMembInfo = getColDimColumnMembInfo(column);

                    if (colDimColumnMembInfo != null) {
                        Map<String, Long> membInfo = new HashMap<>(colDimColumnMembInfo.size());
                        colDimColumnMembInfo.forEach(memb -> {
                            Dimension dimension = modelCacheHelper.getDimension(memb.getDimensionId());
                            membInfo.put(dimension.getNumber(), memb.getDimensionRememberId());
                        });
                        colDimMap.put(column.getKey(), membInfo);
                    }
                });

            }
        });
    }

    /**
     * load entryobject to entryTemplateConfig obj
     *
     * @param templateObj
     *            entry template object
     * @param formTypeEnumByBillType
     * @param modelCacheHelper
     *            model cache helper,use to get model info
     * @param allDimValSetting
     * @return EntryTemplateConfig
     */
    public static EntryTemplateConfig convertToBaseConfig(DynamicObject templateObj,
                                                          FormTypeEnum formTypeEnumByBillType, IModelCacheHelper modelCacheHelper, Map<String, Map<String, String>> allDimValSetting) {
        // Builds the main entry config in a fixed order: parse the template columns, resolve
        // variables against the dataset's views and allDimValSetting, keep only header-category
        // (h) columns, apply the edit-type column settings for this form type, create the config
        // against the main entry table name, then copy the subtotal settings. Because variables
        // are resolved first, the config is built from columns that already hold real members.
        Long templateId = templateObj.getLong("id");
        Long datasetId = templateObj.getLong("dataset.id");
        ColumnList columnList = getEntrycfgByApplyTemplate(templateObj);
        ApplyTemplateUtils.changeVarOnColumn(columnList, datasetId, modelCacheHelper, allDimValSetting);
        Collection<BaseColumn> columns = columnList.getColumns();
        Map<String, String> entityinfomap = columnList.getEntityinfomap();
        // 加载明细分录
        List<BaseColumn> main_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory()))
                .collect(Collectors.toList());
        Map<ColCfgPropTypeEnum, Map<String, ColCfgPropEnum>> colConfigMap =
                ApplyTemplateColCfgService.getInstance().queryColCfgMapByTemplateId(templateId, formTypeEnumByBillType);
        Map<String, ColCfgPropEnum> colConfig = colConfigMap.get(ColCfgPropTypeEnum.EDIT_TYPE);

        ApplyBillPluginUitl.setColumnBaseStatus(main_collect, colConfig);
        EntryTemplateConfig templateConfig =
                ApplyBillPluginUitl.createMainEntryConfig(templateObj, main_collect, entityinfomap.get(KEY_MAINENTRYENTITY),
                        modelCacheHelper, colConfigMap, Long.valueOf(templateObj.getLong("dataset.id")), allDimValSetting);
        templateConfig.setApplyTemplateSubTotal(columnList.getApplyTemplateSubTotal());
        return templateConfig;
    }

    /**
     * 返回模板对应的分录表
     * <templateid,分录表key>
     *
     * @param tempIds
     * @return
     */
    public static Map<Long, Pair<String, String>> getTempEntryTable(Collection<Long> tempIds) {
        // Maps each template id to the pair of its main entry table and business entry table names
        // taken from its column configuration. A template with empty JSON makes the whole call
        // fail through getEntrycfgByApplyTemplate, and a missing table key leaves null in the
        // pair.
        Map<Object, DynamicObject> tempObjs = BusinessDataServiceHelper.loadFromCache(tempIds.toArray(), "eb_applytemplate");
        Map<Long, Pair<String, String>> result = new HashMap<>(16);
        tempObjs.values().forEach(obj -> {
            ColumnList entrycfg = getEntrycfgByApplyTemplate(obj);
            Map<String, String> tableInfo = entrycfg.getEntityinfomap();
            String mainTable = tableInfo.get(KEY_MAINENTRYENTITY);
            String bizTable = tableInfo.get(KEY_BIZMAINENTRYENTITY);
            result.put(obj.getLong("id"), new Pair<>(mainTable, bizTable));
        });
        return result;
    }

    /**
     * 获取行维度自动刷新列key
     *
     * @param columns
     * @return key为行维度列keys，value为受影响的列
     */
    public static Map<String, List<String>> getRowDimisionAutoUpdateColumnKeys(Collection<BaseColumn> columns) {
        // Works out which row dimension columns refresh when other columns change, using dimension
        // relation schemes. Only row dimension columns with relations enabled and at least one
        // scheme take part. For each such column and scheme, the scheme's other dimensions are
        // matched to dimension columns (within the same business plan tab when the column has
        // one), and their keys joined with | form the map key whose list gets the column's key.
        // Example: r1 on A with a scheme over A, B and C, plus r2 on B and r3 on C, gives r2|r3 ->
        // [r1].
        List<BaseColumn> rowDimensions = columns.stream().filter(s -> s.getType() == ColumnEnum.RowDimension).collect(Collectors.toList());
        Map<String, List<String>> map = new HashMap<>(16);
        if (rowDimensions.isEmpty()) {
            return map;
        }
        // <columnkey,关联方案ids>
        Map<String, List<Long>> columnKeyMapSchemeIds = new HashMap<>(16);
        // colunmkey对应的维度id
        Map<String, Long> columnkeyMapDimId = new HashMap<>(16);
        for (BaseColumn rowDimension : rowDimensions) {
            RowDimensionColumn column = (RowDimensionColumn)rowDimension;
            Boolean enableDimensionRelation = column.getEnableDimensionRelation();
            List<Long> dimensionRelationSchemas = column.getDimensionRelationSchemas();
            if (!enableDimensionRelation || dimensionRelationSchemas.isEmpty()) {
                continue;
            }
            columnkeyMapDimId.put(column.getKey(), column.getDimensionId());
            List<Long> schemes = columnKeyMapSchemeIds.computeIfAbsent(column.getKey(), s -> new ArrayList<>(16));
            schemes.addAll(dimensionRelationSchemas);
        }
        if (!columnKeyMapSchemeIds.isEmpty()) {
            // All scheme ids are loaded in a single cached query; each column then picks its own
            // schemes out of the result.
            List<Long> ids = new ArrayList<>(16);
            for (List<Long> value : columnKeyMapSchemeIds.values()) {
                ids.addAll(value);
            }
            QFilter filter = new QFilter("id", "in", ids);
            Map<Object, DynamicObject> epmDimensionrelationMaps = BusinessDataServiceHelper.loadFromCache("epm_dimensionrelation",
                    "id,entryentity,entryentity.dimension", filter.toArray());
            List<DynamicObject> epmDimensionrelation = new ArrayList<>(epmDimensionrelationMaps.values());
            if (!epmDimensionrelation.isEmpty()) {
                for (Map.Entry<String, List<Long>> colmap : columnKeyMapSchemeIds.entrySet()) {
                    String key = colmap.getKey();
                    List<Long> schemeIds = colmap.getValue();
                    Optional<BaseColumn> first = columns.stream().filter(s -> s.getKey().equals(key)).findFirst();
                    String tabkey;
                    if(first.isPresent()) {
                        tabkey = first.get().getBizPlanTabKey();
                    }else {
                        tabkey = "";
                    }
                    List<DynamicObject> datas =
                            epmDimensionrelation.stream().filter(s -> schemeIds.contains(s.getLong("id"))).collect(Collectors.toList());
                    for (DynamicObject data : datas) {
                        DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
                        List<Long> dimIds = entrys.stream().map(s -> s.getLong("dimension.id")).collect(Collectors.toList());
                        Long currentdimId = columnkeyMapDimId.get(key);
                        // List.remove with a Long argument removes that object rather than an
                        // index, so only the column's own dimension is taken out of the scheme's
                        // dimension list.
                        dimIds.remove(currentdimId);
                        if (!dimIds.isEmpty()) {
                            List<String> keysByDimensionId = new ArrayList<>();
                            if(tabkey!=null&&!tabkey.equals("")) {
                                List<BaseColumn> tabrowcolumns=columns.stream().filter(s -> tabkey.equals(s.getBizPlanTabKey())).collect(Collectors.toList());
                                keysByDimensionId=getKeysByDimensionId(tabrowcolumns, dimIds);
                            }else {
                                keysByDimensionId=getKeysByDimensionId(columns, dimIds);
                            }
                            if (!keysByDimensionId.isEmpty()) {
                                String sourceKey = String.join("|", keysByDimensionId);
                                List<String> target = map.computeIfAbsent(sourceKey, s -> new ArrayList<>(16));
                                target.add(key);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 行维度id匹配列key
     *
     * @param columns
     * @param ids
     * @return
     */
    private static List<String> getKeysByDimensionId(Collection<BaseColumn> columns, List<Long> ids) {
        // Keeps column order and includes plain, relation and row dimension columns whose
        // dimension id is in ids; one dimension can yield several keys.
        List<String> keys = new ArrayList<>(16);
        for (BaseColumn column : columns) {
            if (column.getType() == ColumnEnum.RowDimension) {
                RowDimensionColumn rowColumn = (RowDimensionColumn)column;
                if (ids.contains(rowColumn.getDimensionId())) {
                    keys.add(column.getKey());
                }
            } else if (column.getType() == ColumnEnum.RelationDimension) {
                RelationDimensionColumn relationColumn = (RelationDimensionColumn)column;
                if (ids.contains(relationColumn.getDimensionId())) {
                    keys.add(column.getKey());
                }
            } else if (column.getType() == ColumnEnum.Dimension) {
                DimensionColumn dimensionColumn = (DimensionColumn)column;
                if (ids.contains(dimensionColumn.getDimensionId())) {
                    keys.add(column.getKey());
                }
            }
        }
        return keys;
    }

    /**
     * 根据列配置信息，构造成员引用
     * @param modelId
     * @param datasetId
     * @param resourceId
     * @param columnList
     * @param mainHideDimConfigList
     * @param modelCache
     * @return
     */
    public static List<MemberQuoteDao> getTemplateMemberQuotes(Long modelId, Long datasetId, Long resourceId,
                                                               ColumnList columnList, List<TempDimConfig> mainHideDimConfigList, IModelCacheHelper modelCache) {
        // Produces the member usage records of a template: the dataset itself, members picked by
        // row dimension columns, members in the data mappings of other columns that show them,
        // header hidden dimensions and the hidden dimensions of each business tab. Fixed members
        // are recorded with the dataset id, variables with dataset 0 and type VARIABLE. A missing
        // model id, resource id, cache or column list returns an empty immutable list.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(resourceId) || modelCache == null || columnList == null) {
            return Collections.emptyList();
        }
        ApplyTemplateDimAreaCfgService dimAreaCfgService = ApplyTemplateDimAreaCfgService.getInstance();

        List<MemberQuoteDao> quotes = new LinkedList<>();
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();

        if (IDUtils.isNotNull(datasetId)) {
            quotes.add(new MemberQuoteDao(modelId, datasetId, 0L, datasetId,
                    MemberTypeEnum.DATASET, MemberQuoteResourceEnum.ApplyTemplate, resourceId));
        }
        // 1. 行维度
        for (BaseColumn column : columnList.getColumns()) {
            if (column instanceof RowDimensionColumn) {
                RowDimensionColumn dimCol = (RowDimensionColumn)column;
                Dimension dimension = dimensionMap.get(dimCol.getDimNumber());
                List<DimensionMemberRange> dimensionMemberRanges = dimCol.getDimensionMemberRanges();

                if (dimensionMemberRanges != null) {
                    // Range ids are strings parsed as Long. Members and variables go into separate
                    // sets so each kind gets one record per row dimension column, and duplicate
                    // ids collapse.
                    Set<Long> varIds = new HashSet<>(dimensionMemberRanges.size());
                    Set<Long> memberIds = new HashSet<>(dimensionMemberRanges.size());
                    for (DimensionMemberRange member : dimensionMemberRanges) {
                        if (member.isVar()) {
                            varIds.add(Long.valueOf(member.getId()));
                        } else {
                            memberIds.add(Long.valueOf(member.getId()));
                        }
                    }
                    if (memberIds.size() > 0) {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimension.getId(), memberIds,
                                MemberQuoteResourceEnum.ApplyTemplate, resourceId));
                    }
                    if (varIds.size() > 0) {
                        quotes.add(new MemberQuoteDao(modelId, 0L, dimension.getId(), varIds,
                                MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.ApplyTemplate, resourceId));
                    }
                }
            } else if (dimAreaCfgService.isShowDataDimensionMappingColumn(column)) {
                // 使用了数据映射定义
                List<DataMapDimension> dataMapDimensions = dimAreaCfgService.getColumnDataMapDimensions(column);
                if (dataMapDimensions != null) {
                    for (DataMapDimension member : dataMapDimensions) {
                        if (member.isVar()) {
                            quotes.add(new MemberQuoteDao(modelId,0L, member.getDimensionId(), member.getDimensionRememberId(),
                                    MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.ApplyTemplate, resourceId));
                        } else {
                            quotes.add(new MemberQuoteDao(modelId, datasetId, member.getDimensionId(), member.getDimensionRememberId(),
                                    MemberQuoteResourceEnum.ApplyTemplate, resourceId));
                        }
                    }
                }
            }
        }
        if (mainHideDimConfigList !=null) {
            // 2. 隐藏维度
            for (TempDimConfig dimConfig : mainHideDimConfigList) {
                Long dimensionId = IDUtils.toLong(dimConfig.getDimensionId());
                Long memId = IDUtils.toLong(dimConfig.getMemberId());
                if (dimConfig.isVar()) {
                    quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId, memId,
                            MemberTypeEnum.VARIABLE, MemberQuoteResourceEnum.ApplyTemplate, resourceId));
                } else {
                    quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, memId, MemberQuoteResourceEnum.ApplyTemplate,
                            resourceId));
                }
            }
        }
        List<BizTableConfig> bizTableConfigList = columnList.getBizTableConfigList();
        if (bizTableConfigList != null) {
            for (BizTableConfig bizTableConfig : bizTableConfigList) {
                // 3. 多业务页签中的隐藏维度
                Map<String, TempDimConfig> bizHideDimConfig = bizTableConfig.getDimFlexInfo().getHidDimConfig();
                for (TempDimConfig dimConfig : bizHideDimConfig.values()) {
                    Long dimensionId = IDUtils.toLong(dimConfig.getDimensionId());
                    Long memId = IDUtils.toLong(dimConfig.getMemberId());
                    if (dimConfig.isVar()) {
                        quotes.add(new MemberQuoteDao(modelId, 0L, dimensionId, memId, MemberTypeEnum.VARIABLE,
                                MemberQuoteResourceEnum.ApplyTemplate, resourceId));
                    } else {
                        quotes.add(new MemberQuoteDao(modelId, datasetId, dimensionId, memId,
                                MemberQuoteResourceEnum.ApplyTemplate, resourceId));
                    }
                }
            }
        }
        return quotes;
    }


    public static String getMapKeyByValue(Map<String, String> map, String value) {
        // Reverse lookup: returns the key of the first entry, in map iteration order, whose value
        // equals value, or null when none does; with several matching entries, which key comes
        // back depends on the map's order.
        for (Map.Entry<String, String> stringStringEntry : map.entrySet()) {
            String mapValue = stringStringEntry.getValue();
            String mapKey = stringStringEntry.getKey();
            if (mapValue.equals(value)) {
                return mapKey;
            }
        }
        return null;
    }

    public static Set<String> notAggMetricColumn(Collection<BaseColumn> columns, Long modelId) {
        // Like selectMetricColumn, but keeps columns mapped to a Metric member of text data type
        // that does not aggregate (hasAgg is false); the member lookup uses view id 0.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Dimension metricDim = modelCacheHelper.getDimension(SysDimensionEnum.Metric.getNumber());
        Set<String> result = new HashSet<>(16);
        for (BaseColumn column : columns) {
            List<DataMapDimension> dataMapDimensions = null;
            if (column instanceof MeasureColumn) {
                MeasureColumn measureColumn = (MeasureColumn)column;
                dataMapDimensions = measureColumn.getDataMapDimensions();
            } else if (column instanceof CalculateColumn) {
                CalculateColumn calculateColumn = (CalculateColumn)column;
                dataMapDimensions = calculateColumn.getDataMapDimensions();
            } else if (column instanceof DimensionDataColumn) {
                DimensionDataColumn dimensionDataColumn = (DimensionDataColumn)column;
                dataMapDimensions = dimensionDataColumn.getDataMapDimensions();
            }
            if (dataMapDimensions != null) {
                for (DataMapDimension dataMapDimension : dataMapDimensions) {
                    if (dataMapDimension.getDimensionId() == metricDim.getId()) {
                        Member member = modelCacheHelper.getMember(SysDimensionEnum.Metric.getNumber(), 0L,
                                dataMapDimension.getDimensionRememberId());
                        if (member != null && !member.hasAgg() && MetricDataTypeEnum.TEXT.getIndex().equals(member.getDatatype())) {
                            result.add(column.getKey());
                        }
                    }
                }
            }
        }
        return result;
    }
}
