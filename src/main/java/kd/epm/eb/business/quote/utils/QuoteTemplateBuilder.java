/*
 * Turns a spreadsheet template's dimension settings into MemberQuoteDao records that link the
 * template (the resource) to the dimension members, variables, custom properties, property values
 * and dimension views it uses. build() makes one QuoteBuilderData per call and runs it in two
 * phases. First, the viewpoint, page, area-range and row/column walkers resolve members through
 * the model cache into per-dimension quotes, and they record variable numbers, property numbers
 * and property-value numbers on the side. Then the variable, property and property-value steps
 * turn those side maps into further quotes, querying cached business data and the member property
 * cache, and dimension views become quotes of their own. The first phase must finish before the
 * second, because the second only reads what the first collected.
 */
package kd.epm.eb.business.quote.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.RangeF7PropertyCataEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

public class QuoteTemplateBuilder {
    /**
     * Shared logger; every warning about an unresolved dimension or member goes through it with a
     * fixed prefix, and processing continues.
     */
    public static final Log log = LogFactory.getLog(QuoteTemplateBuilder.class);

    /**
     * Returns a fresh builder on each call; all per-run state lives in the QuoteBuilderData that
     * build() creates, so instances carry nothing between calls.
     */
    public static QuoteTemplateBuilder get() {
        return new QuoteTemplateBuilder();
    }


    /**
     * 根据模板配置，生成成员引用关联信息
     */
    public List<MemberQuoteDao> build(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache) {
        // Any missing id, template or cache yields an empty list rather than partial quotes.
        if (IDUtils.isNull(modelId) || IDUtils.isNull(datasetId) || templateModel == null || IDUtils.isNull(resourceId) || modelCache == null) {
            return Collections.emptyList();
        }
        // Collector shared by every step below; the phase-one steps write to it and the phase-two
        // steps read it, so this order must be kept.
        QuoteBuilderData builderData = new QuoteBuilderData();

        // 1.1 视点
        buildViewDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);

        // 1.2 页
        buildPageDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);

        // 1.3 区域范围取数
        buildRangeDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);

        // 1.4 行列
        buildRowColDim(modelId, datasetId, templateModel, resourceId, modelCache, builderData);

        // Member quotes are taken out here, after every phase-one walker has run; any later write
        // to quotesMap would not reach the result.
        List<MemberQuoteDao> quotes = new ArrayList<>(builderData.getQuotesMap().values());

        // 2.1 变量
        quotes.addAll(buildVarQuote(modelId, resourceId, modelCache, builderData));

        // 2.2 属性
        quotes.addAll(buildPropertyQuote(modelId, resourceId, modelCache, builderData));

        // 2.3 属性值
        quotes.addAll(buildPropertyValueQuote(modelId, resourceId, modelCache, builderData));

        // 2.4 维度视图
        quotes.addAll(buildView(modelId, datasetId, templateModel.getDimemsionViews(), resourceId, modelCache));

        return quotes;
    }

    /**
     * 视点维度
     */
    private void buildViewDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // Each viewpoint entry of the template is handled independently; entries of the same
        // dimension and view merge into one quote through the shared quote key.
        for (IViewPointDimensionEntry viewEntry : templateModel.getViewpointmembentry()) {
            buildViewPointDim(modelId, datasetId, viewEntry, templateModel, resourceId, modelCache, builderData);
        }
    }


    /**
     * Resolves a single viewpoint entry, and is also reused for viewpoints nested in multi-area
     * settings; the view lookup uses only the dimension number, so area-specific keys are not
     * consulted here.
     */
    private void buildViewPointDim(Long modelId, Long datasetId, IViewPointDimensionEntry viewEntry, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        Dimension dimension;
        // A dimension without an id is looked up by number; the same id-then-number fallback is
        // used for members below.
        if (IDUtils.isNull(viewEntry.getDimension().getId())) {
            dimension = modelCache.getDimension(viewEntry.getDimension().getNumber());
        } else {
            dimension = modelCache.getDimension(viewEntry.getDimension().getId());
        }
        if (dimension == null) {
            log.warn("QuoteTemplateBuilder-dimension-error" + SerializationUtils.toJsonString(viewEntry.getDimension()));
            // Returning here also skips variable and property collection for this entry.
            return;
        }
        Long dimensionId = dimension.getId();
        Long viewId = templateModel.getDimemsionViews().get(dimension.getNumber());
        String quoteKey = dimension.getNumber();
        // The long sum is computed before it is appended, so "Entity" with view 100 gives key
        // "Entity164"; without a view the key is the bare dimension number, keeping one quote per
        // dimension and view pair.
        if (IDUtils.isNotNull(viewId)) quoteKey += 64L + viewId;
        // The quote is created even if the member later fails to resolve, so the dimension itself
        // is still recorded as referenced.
        MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(quoteKey, f -> new MemberQuoteDao(modelId, datasetId, dimensionId, MemberQuoteResourceEnum.Template, resourceId));

        if (viewEntry.getMember() != null) {
            // Only plain members are resolved here; variables and properties are routed to
            // buildVar and buildProperty below, which ignore every other category.
            if (RangeF7PropertyCataEnum.Member == getMemberCata(viewEntry.getMember())) {
                Member member;
                if (IDUtils.isNull(viewEntry.getMember().getId())) {
                    member = dimension.getMember(viewId, viewEntry.getMember().getNumber());
                } else {
                    member = dimension.getMember(viewId, viewEntry.getMember().getId());
                }
                if (member != null) {
                    quote.getMemberIds().add(member.getId());
                    // The view is remembered per member only when the dimension uses a specific
                    // view.
                    if (IDUtils.isNotNull(viewId)) quote.getMemberViewMap().put(member.getId(), viewId);
                } else {
                    log.warn("QuoteTemplateBuilder-member-error" + SerializationUtils.toJsonString(viewEntry.getMember()));
                }
            }
        }

        // A null member is still passed on; the called methods skip null entries.
        buildVar(viewEntry.getDimension(), viewId, CollectionUtils.asList(viewEntry.getMember()), builderData);
        buildProperty(viewEntry.getDimension(), CollectionUtils.asList(viewEntry.getMember()), modelCache, builderData);
    }

    /**
     * 页维度
     */
    private void buildPageDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // Same resolution as viewpoints, but each page entry may hold several members, and each
        // member's scope is recorded.
        for (IPageDimensionEntry pageEntry : templateModel.getPagemembentry()) {
            Dimension dimension;
            if (IDUtils.isNull(pageEntry.getDimension().getId())) {
                dimension = modelCache.getDimension(pageEntry.getDimension().getNumber());
            } else {
                dimension = modelCache.getDimension(pageEntry.getDimension().getId());
            }
            if (dimension == null) {
                log.warn("QuoteTemplateBuilder-dimension-error" + SerializationUtils.toJsonString(pageEntry.getDimension()));
                continue;
            }

            Long dimensionId = dimension.getId();
            // 指定 共享视图就不取默认视图了
            Long viewId = templateModel.getDimemsionViews().get(dimension.getNumber());

            String quoteKey = dimension.getNumber();
            if (IDUtils.isNotNull(viewId)) quoteKey += 64L + viewId;
            MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(quoteKey, f -> new MemberQuoteDao(modelId, datasetId, dimensionId, MemberQuoteResourceEnum.Template, resourceId));

            for (IDimensionMember _member : pageEntry.getMembers()) {
                if (_member == null || RangeF7PropertyCataEnum.Member != getMemberCata(_member)) {
                    continue;
                }
                Member member;
                if (IDUtils.isNull(_member.getId())) {
                    member = dimension.getMember(viewId, _member.getNumber());
                } else {
                    member = dimension.getMember(viewId, _member.getId());
                }
                if (member != null) {
                    quote.getMemberIds().add(member.getId());

                    // Scope ONLY is the default and is not stored; any other scope is added to the
                    // member's range set, so one member referenced with two scopes keeps both.
                    if (RangeEnum.ONLY.getIndex() != _member.getScope()) {
                        Set<Integer> rangeSet = quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet());
                        rangeSet.add(_member.getScope());
                    }

                    if (IDUtils.isNotNull(viewId)) quote.getMemberViewMap().put(member.getId(), viewId);
                } else {
                    log.warn("QuoteTemplateBuilder-member-error" + SerializationUtils.toJsonString(_member));
                }
            }

            // 公司维度的根节点，必须处理上
            if (SysDimensionEnum.Entity.getNumber().equals(pageEntry.getDimension().getNumber())) {
                List<Long> viewGroupViewsByDataSetAndDimNumber = modelCache.getViewGroupViewsByDataSetAndDimNumber(datasetId, SysDimensionEnum.Entity.getNumber());
                for (Long viewGroupViewId : viewGroupViewsByDataSetAndDimNumber) {
                    Member rootMember = modelCache.getRootMember(SysDimensionEnum.Entity.getNumber(), viewGroupViewId);
                    if (rootMember != null) {
                        quote.getMemberIds().add(rootMember.getId());
                    }
                }
            }

            buildVar(pageEntry.getDimension(), viewId, pageEntry.getMembers(), builderData);
            buildProperty(pageEntry.getDimension(), pageEntry.getMembers(), modelCache, builderData);
        }
    }

    /**
     * 区域取数
     */
    private void buildRangeDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // The single area-range entry contributes only property headers; the multi-area list below
        // also carries viewpoints, floating partitions and sheet cells.
        if (templateModel.getAreaRangeEntry() != null) {
            IAreaRangeEntry rangeEntry = templateModel.getAreaRangeEntry();
            if (rangeEntry.getRowHeaders() != null) {
                for (IHeaderInfo head : rangeEntry.getRowHeaders()) {
                    buildRangeHead(head, modelCache, builderData);
                }
            }
            if (rangeEntry.getColHeaders() != null) {
                for (IHeaderInfo head : rangeEntry.getColHeaders()) {
                    buildRangeHead(head, modelCache, builderData);
                }
            }
        }
        if (templateModel.getAreaRanges() != null) {
            for (IMultiAreaSetting _multiArea : templateModel.getAreaRanges()) {
                if (_multiArea.getRowHeaders() != null) {
                    for (IHeaderInfo head : _multiArea.getRowHeaders()) {
                        buildRangeHead(head, modelCache, builderData);
                    }
                }
                if (_multiArea.getColHeaders() != null) {
                    for (IHeaderInfo head : _multiArea.getColHeaders()) {
                        buildRangeHead(head, modelCache, builderData);
                    }
                }
                // 浮动维度中的视点数据
                if (_multiArea.getAreaViewpointmembentry() != null) {
                    for (IViewPointDimensionEntry entry : _multiArea.getAreaViewpointmembentry()) {
                        buildViewPointDim(modelId, datasetId, entry, templateModel, resourceId, modelCache, builderData);
                    }
                }

                // 浮动维度中的运算维度与范围
                if (_multiArea.getFloatInfos() != null) {
                    // The tag is the part of the area range before the first colon, e.g. "A1:D10"
                    // gives "A1"; it keys the view lookup for this area's floating dimensions.
                    String[] tmpStr = _multiArea.getAreaRange().split(":");
                    // If the split yields no parts (a range of only colons), the whole range
                    // string is used as the tag.
                    String tag = tmpStr.length > 0 ? tmpStr[0] : _multiArea.getAreaRange();
                    for (MultiAreaSetting.FloatInfo floatData : _multiArea.getFloatInfos()) {
                        if (floatData.getPartition() != null) {
                            // Floating partitions use the area tag instead of "r"/"c", so their
                            // view keys take the form "Dim_A1" with no partition index.
                            buildPartitionDim(modelId, datasetId, templateModel, CollectionUtils.asList(floatData.getPartition()), tag, resourceId, modelCache, builderData);
                        }
                    }
                }

                buildSheetDim(modelId, datasetId, _multiArea, templateModel, resourceId, modelCache, builderData);
            }
        }
    }

    /**
     * 取 区域取数设置中，行列表头中的 属性列
     */
    private void buildRangeHead(IHeaderInfo head, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // Only headers whose type is "Property" matter; their number is a custom property number
        // stored per dimension id for buildPropertyQuote.
        if (StringUtils.equals("Property", head.getType())) {
            Dimension dimension = modelCache.getDimension(head.getRefDimension());
            if (dimension != null) {
                Set<String> properties = builderData.getPropertyMap().computeIfAbsent(dimension.getId(), f -> Sets.newHashSet());
                properties.add(head.getNumber());
            }
        }
    }

    /**
     * 取sheet中的动态维度范围
     */
    private void buildSheetDim(Long modelId, Long datasetId, IMultiAreaSetting multiArea, ITemplateModel templateModel, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // A multi-area without its own sheet contributes nothing here.
        if (multiArea == null || modelCache == null || builderData == null) {
            return;
        }
        ISheet sheet = multiArea.getAreaSheet();
        if (sheet == null) {
            return;
        }

        String[] tmpStr = multiArea.getAreaRange().split(":");
        String tag = tmpStr.length > 0 ? tmpStr[0] : multiArea.getAreaRange();

        // Each cell that carries user objects is read for a dimension number and member number;
        // cells lacking either are skipped.
        sheet.iteratorECells(cell -> {
            if (!cell.hasUserObject()) {
                return;
            }

            String dimNumber = String.valueOf((Object) cell.getUserObject("dimnumber"));
            String memberNumber = String.valueOf((Object) cell.getUserObject("number"));

            if (StringUtils.isEmpty(dimNumber) || StringUtils.isEmpty(memberNumber)) {
                return;
            }

            Dimension _dimension = modelCache.getDimension(dimNumber);
            if (_dimension == null) {
                return;
            }
            // The view is looked up with the same "dimension_tag" key as the area's floating
            // partitions, so sheet cells and partitions of one area share the view.
            Long viewId = templateModel.getDimemsionViews().get(_dimension.getNumber() + '_' + tag);
            String quoteKey = _dimension.getNumber();
            if (IDUtils.isNotNull(viewId)) quoteKey += 64L + viewId;
            Member member = _dimension.getMember(viewId, memberNumber);
            if (member != null) {
                // Unlike the other walkers, the quote is created only once a member resolves, so a
                // sheet cell that matches nothing adds no empty quote.
                MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(quoteKey, f -> new MemberQuoteDao(modelId, datasetId, _dimension.getId(), MemberQuoteResourceEnum.Template, resourceId));
                quote.getMemberIds().add(member.getId());
                if (IDUtils.isNotNull(viewId)) quote.getMemberViewMap().put(member.getId(), viewId);
            } else {
                // An unresolved number that begins with '@' is taken as a variable with scope
                // ONLY; anything else is logged and dropped.
                RangeF7PropertyCataEnum cata = hasVarCata(memberNumber);
                if (RangeF7PropertyCataEnum.Var == cata) {
                    boolean hasPeriod = hasPeriod(_dimension.getNumber());
                    buildVar(_dimension.getNumber(), viewId, memberNumber, RangeEnum.ONLY.getIndex(), hasPeriod, builderData);
                } else {
                    log.warn("QuoteTemplateBuilder-member-error" + memberNumber);
                }
            }
        });
    }


    /**
     * 行列维度
     */
    private void buildRowColDim(Long modelId, Long datasetId, ITemplateModel templateModel, Long resourceId,
                                IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // Without a partition setting, no row or column dimensions are read.
        if (templateModel.getPartitionSetting() == null) {
            return;
        }

        // 处理行
        buildPartitionDim(modelId, datasetId, templateModel, templateModel.getPartitionSetting().getRowPartition(), "r", resourceId, modelCache, builderData);
        // 处理列
        buildPartitionDim(modelId, datasetId, templateModel, templateModel.getPartitionSetting().getColPartition(), "c", resourceId, modelCache, builderData);
    }

    /**
     * Walks partitions in order, resolving each entry's members into quotes. For the "r" and "c"
     * tags the view key carries the partition index, e.g. "Account_r0" for the first row partition
     * and "Account_r1" for the second; any other tag gives "Account_A1".
     */
    private void buildPartitionDim(Long modelId, Long datasetId, ITemplateModel templateModel, List<RowColPartition> partitions,
                                   String rowColTag, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {

        // Counts partitions, not entries; it is increased once per partition after all of its
        // entries are done.
        int index = 0;

        boolean hasRowCol = StringUtils.equals("r", rowColTag) || StringUtils.equals("c", rowColTag);

        for (RowColPartition partition : partitions) {
            for (IRowColDimensionEntry entry : partition.getRowColDimensionEntries()) {

                Dimension dimension;
                if (IDUtils.isNull(entry.getDimension().getId())) {
                    dimension = modelCache.getDimension(entry.getDimension().getNumber());
                } else {
                    dimension = modelCache.getDimension(entry.getDimension().getId());
                }
                if (dimension == null) {
                    log.warn("QuoteTemplateBuilder-dimension-error" + SerializationUtils.toJsonString(entry.getDimension()));
                    continue;
                }

                Long dimensionId = dimension.getId();
                // 指定 共享视图就不取默认视图了
                Long viewId;
                if (hasRowCol) {
                    viewId = templateModel.getDimemsionViews().get(dimension.getNumber() + '_' + rowColTag + index);
                } else {
                    viewId = templateModel.getDimemsionViews().get(dimension.getNumber() + '_' + rowColTag);
                }

                String quoteKey = dimension.getNumber();
                if (IDUtils.isNotNull(viewId)) quoteKey += 64L + viewId;

                MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(quoteKey, f -> new MemberQuoteDao(modelId, datasetId,
                        dimensionId, MemberQuoteResourceEnum.Template, resourceId));

                for (IDimensionMember _member : entry.getMembers()) {
                    if (_member == null || RangeF7PropertyCataEnum.Member != getMemberCata(_member)) {
                        continue;
                    }
                    Member member;
                    if (IDUtils.isNull(_member.getId())) {
                        member = dimension.getMember(viewId, _member.getNumber());
                    } else {
                        member = dimension.getMember(viewId, _member.getId());
                    }
                    if (member != null) {
                        quote.getMemberIds().add(member.getId());
                        // Unlike page members, the scope is always stored here, including ONLY.
                        Set<Integer> rangeSet = quote.getMemberRangeMap().computeIfAbsent(member.getId(), f -> Sets.newLinkedHashSet());
                        rangeSet.add(_member.getScope());
                        if (IDUtils.isNotNull(viewId)) quote.getMemberViewMap().put(member.getId(), viewId);
                    } else {
                        log.warn("QuoteTemplateBuilder-member-error" + SerializationUtils.toJsonString(_member));
                    }
                }

                // With quick add-new enabled, the default parent member is also referenced,
                // resolved by number in the same view.
                if (entry.isQuickAddNew() && StringUtils.isNotEmpty(entry.getDefaultParentNum())) {
                    Member member = dimension.getMember(viewId, entry.getDefaultParentNum());
                    if (member != null) {
                        quote.getMemberIds().add(member.getId());
                        if (IDUtils.isNotNull(viewId)) quote.getMemberViewMap().put(member.getId(), viewId);
                    } else {
                        log.warn("QuoteTemplateBuilder-member-error" + entry.getDefaultParentNum());
                    }
                }

                buildVar(entry.getDimension(), viewId, entry.getMembers(), builderData);
                buildProperty(entry.getDimension(), entry.getMembers(), modelCache, builderData);

            }
            // Placed after the entry loop so every entry of one partition shares the same index.
            index++;

            // 指标成员直接加入指标维的引用
            if (!partition.getMetricDimMmebers().isEmpty()) {
                Dimension metricDim = modelCache.getDimension("Metric");
                MemberQuoteDao quote = builderData.getQuotesMap().computeIfAbsent(metricDim.getNumber(), f -> {
                    return new MemberQuoteDao(modelId, datasetId, metricDim.getId(), MemberQuoteResourceEnum.Template, resourceId);
                });
                for (IDimensionMember _metric : partition.getMetricDimMmebers()) {
                    // A metric with no id is looked up by number with no view; one with an id is
                    // added unchecked.
                    if (IDUtils.isNull(_metric.getId())) {
                        Member member = metricDim.getMember((Long) null, _metric.getNumber());
                        if (member != null) {
                            quote.getMemberIds().add(member.getId());
                        } else {
                            log.warn("QuoteTemplateBuilder-member-error" + SerializationUtils.toJsonString(_metric));
                        }
                    } else {
                        quote.getMemberIds().add(_metric.getId());
                    }
                }
            }
        }
    }


    /**
     * 获取维度成员的类别
     * 以@开头为变量 Var，类型为属性时为 Property，其余为 Member
     */
    private RangeF7PropertyCataEnum getMemberCata(IDimensionMember member) {
        // Classifies by number first, then by type: "@M1" is Var regardless of type, a non-'@'
        // number whose type matches the Property index is Property, everything else is Member, and
        // null input gives null.
        if (member == null) {
            return null;
        }
        RangeF7PropertyCataEnum cataEnum = null;
        if (member.getNumber() != null && member.getNumber().charAt(0) == '@') {
            cataEnum = RangeF7PropertyCataEnum.Var;
        } else if (RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())) {
            cataEnum = RangeF7PropertyCataEnum.Property;
        } else {
            cataEnum = RangeF7PropertyCataEnum.Member;
        }
        return cataEnum;
    }

    /**
     * 是否是变量
     *
     * @return 以@开头时为 Var，否则为 null
     */
    private RangeF7PropertyCataEnum hasVarCata(String memberNumber) {
        // Sheet cells carry only a number, so only the '@' prefix can be tested; empty or non-'@'
        // numbers give null.
        if (StringUtils.isEmpty(memberNumber)) {
            return null;
        }
        RangeF7PropertyCataEnum cataEnum = null;
        if (memberNumber.charAt(0) == '@') {
            cataEnum = RangeF7PropertyCataEnum.Var;
        }
        return cataEnum;
    }


    /**
     * 添加变量关联
     */
    private void buildVar(IDimension dimension, Long viewId, Collection<IDimensionMember> members, QuoteBuilderData builderData) {
        // Filters the members down to variables and delegates each one, passing whether the
        // dimension is a period dimension so offsets and scopes are kept.
        if (dimension == null || members == null || members.isEmpty() || builderData == null) {
            return;
        }
        boolean hasPeriod = hasPeriod(dimension.getNumber());
        for (IDimensionMember member : members) {
            if (member == null || RangeF7PropertyCataEnum.Var != getMemberCata(member)) {
                continue;
            }
            buildVar(dimension.getNumber(), viewId, member.getNumber(), member.getScope(), hasPeriod, builderData);
        }
    }

    /**
     * Only the "BudgetPeriod" and "Year" dimension numbers count as period dimensions here.
     */
    private boolean hasPeriod(String dimensionNumber) {
        return StringUtils.equals(dimensionNumber, "BudgetPeriod") || StringUtils.equals(dimensionNumber, "Year");
    }

    private void buildVar(String dimensionNumber, Long viewId, String memberNumber, int scope, boolean hasPeriod, QuoteBuilderData builderData) {
        if (StringUtils.isEmpty(dimensionNumber) || StringUtils.isEmpty(memberNumber) || builderData == null) {
            return;
        }
        // A number without any of those characters yields a single part, so the whole number is
        // the variable and no offset is recorded.
        String[] varNumbers = memberNumber.split("[+\\- ]");
        String varNumber = varNumbers[0];
        Set<String> varNumberSet = builderData.getVarNumberMap().computeIfAbsent(dimensionNumber, f -> Sets.newHashSet());
        varNumberSet.add(varNumber);
        // Keyed by variable number alone, so when the same variable appears under several views
        // the last one written wins, and a missing view stores null.
        builderData.getVarViewMap().put(varNumber, viewId);
        if (hasPeriod) {
            // If the number contains a minus sign after its first character, the offset gets a
            // leading "-": "@P-1" stores "-1", while "@P+2" stores "2".
            int SEP_INDEX = memberNumber.indexOf('-');
            if (varNumbers.length > 1) {
                String offset = varNumbers[1];
                if (SEP_INDEX > 0) {
                    offset = "-" + varNumbers[1];
                }
                Set<String> extInfo = builderData.getVarExtMap().computeIfAbsent(varNumber, f -> Sets.newHashSet());
                extInfo.add(offset);
            }
            // Non-default scopes are kept only for period dimensions, per variable number.
            if (RangeEnum.ONLY.getIndex() != scope) {
                Set<Integer> varRanges = builderData.getVarRangeMap().computeIfAbsent(varNumber, t -> Sets.newHashSet());
                varRanges.add(scope);
            }
        }
    }

    /**
     * 变量关联
     */
    private List<MemberQuoteDao> buildVarQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // Resolves the collected variable numbers to ids and builds one VARIABLE quote per
        // dimension; with no variables collected, nothing is queried.
        if (IDUtils.isNull(modelId) || modelCache == null || builderData == null || builderData.getVarNumberMap().isEmpty()) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = new ArrayList<>(16);

        // 处理变量
        // 1 -- 获取所有变量编码
        Set<String> allVarNumbers = new LinkedHashSet<>(16);
        // Numbers from all dimensions are merged so that a single cached query covers them.
        builderData.getVarNumberMap().values().forEach(allVarNumbers::addAll);

        // 2 -- 获取变量的ID
        Map<String, Long> varViewMap = builderData.getVarViewMap();
        Map<Long, Long> varIdViewMap = new HashMap<>(16);
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
        Map<String, Set<Long>> dimVarIds = Maps.newHashMapWithExpectedSize(allVarNumbers.size());
        Map<Long, Set<Integer>> varRangeMap = Maps.newHashMapWithExpectedSize(allVarNumbers.size());
        Map<Long, Map<String, String>> varExtDataMap = Maps.newHashMapWithExpectedSize(builderData.getVarExtMap().size());

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "in", allVarNumbers);
        // Loads by model and number; the same number may return rows for several dimensions, and
        // the check below keeps only rows whose dimension recorded that number.
        Map<Object, DynamicObject> _variables = BusinessDataServiceHelper.loadFromCache("eb_periodvariable",
                "id, number, dimension.number",
                builder.toArray());
        for (DynamicObject variable : _variables.values()) {
            final String dimensionNumber = variable.getString("dimension.number");
            final long varId = variable.getLong("id");
            final String varNumber = variable.getString("number");
            Set<String> varNumbers = builderData.getVarNumberMap().get(dimensionNumber);
            if (varNumbers != null && varNumbers.contains(varNumber)) {
                Set<Long> varIds = dimVarIds.computeIfAbsent(dimensionNumber, f -> Sets.newHashSetWithExpectedSize(32));
                varIds.add(varId);
                Long viewId = varViewMap.get(varNumber);
                // Only a non-empty view id is mapped, so variables without a view stay absent
                // here.
                if (IDUtils.isNotEmptyLong(viewId)) varIdViewMap.put(varId, viewId);
            }

            // Scopes are matched by variable number alone, before and independent of the dimension
            // check above.
            if (builderData.getVarRangeMap().containsKey(varNumber)) {
                Set<Integer> varRanges = varRangeMap.computeIfAbsent(varId, t -> Sets.newHashSet());
                varRanges.addAll(builderData.getVarRangeMap().get(varNumber));
            }

            if (PeriodLeadUtils.hasPeriodDim(dimensionNumber)) {
                // Offsets become one ';'-joined string per variable id, e.g. {"-1","2"} gives
                // "-1;2"; the order follows the set's iteration.
                Set<String> varExtSet = builderData.getVarExtMap().get(variable.getString("number"));
                if (varExtSet != null) {
                    Map<String, String> varExtData = varExtDataMap.computeIfAbsent(varId, f -> Maps.newHashMap());
                    varExtData.put("offset", StringUtils.join(varExtSet, ';'));
                }
            }
        }

        if (!dimVarIds.isEmpty()) {
            for (Map.Entry<String, Set<Long>> varEntry : dimVarIds.entrySet()) {
                Dimension dimension = dimensionMap.get(varEntry.getKey());
                if (dimension == null) {
                    continue;
                }
                // Dataset id 0 is passed for variable quotes, unlike member quotes, and the full
                // scope map built above is handed to each quote.
                MemberQuoteDao quote = new MemberQuoteDao(modelId, 0L, dimension.getId(), varEntry.getValue(),
                        MemberQuoteResourceEnum.Template, resourceId, varRangeMap);
                quote.setMemberType(MemberTypeEnum.VARIABLE);
                // Every variable id gets a view entry, which is null when no view was mapped
                // above.
                varEntry.getValue().forEach(varId -> quote.getMemberViewMap().put(varId, varIdViewMap.get(varId)));

                if (PeriodLeadUtils.hasPeriodDim(dimension.getNumber()) && !varExtDataMap.isEmpty()) {
                    // The shared offset map for all variables is attached to each period-dimension
                    // quote.
                    quote.setExtInfo(varExtDataMap);
                }
                quotes.add(quote);
            }
        }
        return quotes;
    }

    /**
     * 添加属性关联
     */
    private void buildProperty(IDimension dimension, Collection<IDimensionMember> members, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        if (dimension == null || members == null || members.isEmpty()) {
            return;
        }
        for (IDimensionMember member : members) {
            if (member == null || !RangeF7PropertyCataEnum.Property.getIndex().equals(member.getType())){
                continue;
            }
            final Dimension _dimension;
            // The dimension is resolved inside the loop, so a non-property member list causes no
            // cache lookup.
            if (IDUtils.isNull(dimension.getId())) {
                _dimension = modelCache.getDimension(dimension.getNumber());
            } else {
                _dimension = modelCache.getDimension(dimension.getId());
            }
            if (_dimension != null) {
                Set<String> propertyNumbers = builderData.getPropertyValueMap().computeIfAbsent(_dimension.getId(), f -> Sets.newLinkedHashSet());
                propertyNumbers.add(member.getLongNumber());
            }
        }
    }

    /**
     * 属性关联
     */
    private List<MemberQuoteDao> buildPropertyQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // Builds one ATTRIBUTE quote per dimension from the property numbers collected from
        // property headers; with none collected, nothing is queried.
        if (IDUtils.isNull(modelId) || modelCache == null || builderData == null || builderData.getPropertyMap().isEmpty()) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = new ArrayList<>();

        // 处理属性
        Set<String> propertyNumbers = new HashSet<>();
        // Numbers from all dimensions are merged for one cached query filtered by model.
        builderData.getPropertyMap().values().forEach(propertyNumbers::addAll);
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("number", "in", propertyNumbers);
        Map<Object, DynamicObject> properties = BusinessDataServiceHelper.loadFromCache(
                "eb_customproperty",
                "id,dimension.id,number",
                builder.toArray());
        Map<Long, Set<Long>> propertyMap = Maps.newHashMapWithExpectedSize(builderData.getPropertyMap().size());
        // Loaded properties are grouped by their own dimension id, so a number found in another
        // dimension attaches only to that dimension.
        properties.values().forEach(p -> {
            Set<Long> _propertyIds = propertyMap.computeIfAbsent(p.getLong("dimension.id"), f -> new HashSet<>());
            _propertyIds.add(p.getLong("id"));
        });

        for (Map.Entry<Long, Set<String>> dimProperty : builderData.getPropertyMap().entrySet()) {
            Dimension dimension = modelCache.getDimension(dimProperty.getKey());
            if (dimension == null) {
                continue;
            }
            Set<Long> propertyIds = propertyMap.get(dimension.getId());
            // A dimension gets a quote only when at least one of its properties loaded.
            if (propertyIds != null && !propertyIds.isEmpty()) {
                quotes.add(new MemberQuoteDao(modelId, 0L, dimProperty.getKey(), propertyIds,
                        MemberTypeEnum.ATTRIBUTE, MemberQuoteResourceEnum.Template, resourceId));
            }
        }
        return quotes;
    }

    /**
     * 属性值关联
     */
    private List<MemberQuoteDao> buildPropertyValueQuote(Long modelId, Long resourceId, IModelCacheHelper modelCache, QuoteBuilderData builderData) {
        // Builds one ATTRIBUTEVALUE quote per dimension from the property-value long numbers
        // collected by buildProperty.
        if (IDUtils.isNull(modelId) || modelCache == null || builderData == null || builderData.getPropertyValueMap().isEmpty()) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = new ArrayList<>();
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);

        //处理属性值
        for (Map.Entry<Long, Set<String>> dimProperty : builderData.getPropertyValueMap().entrySet()) {
            List<CustomPropertyValue> propertyValues = memberPropCache.getPropertyValuesByDim(dimProperty.getKey());
            if (propertyValues == null || propertyValues.isEmpty()) {
                continue;
            }
            // A value matches when its property number, "!", and its own number equal a collected
            // long number, e.g. property "Color" and value "Red" match "Color!Red".
            Set<Long> propValueIds = propertyValues.stream().filter(e -> dimProperty.getValue().contains(e.getProp().getNumber() + "!" + e.getNumber())).map(CustomPropertyValue::getId).collect(Collectors.toSet());
            if (!propValueIds.isEmpty()) {
                quotes.add(new MemberQuoteDao(modelId, 0L, dimProperty.getKey(), propValueIds,
                        MemberTypeEnum.ATTRIBUTEVALUE, MemberQuoteResourceEnum.Template, resourceId));
            }
        }
        return quotes;
    }

    /**
     * 维度视图与模板关联关系
     */
    private List<MemberQuoteDao> buildView(Long modelId, Long datasetId, Map<String, Long> viewIds, Long resourceId, IModelCacheHelper modelCache) {
        // Turns each template view setting into a VIEW quote, with the view id passed as the
        // quoted member.
        if (IDUtils.isNull(modelId) || viewIds == null || viewIds.isEmpty() || IDUtils.isNull(resourceId) || modelCache == null) {
            return Collections.emptyList();
        }
        List<MemberQuoteDao> quotes = Lists.newArrayListWithExpectedSize(viewIds.size());
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap();
        for (Map.Entry<String, Long> view : viewIds.entrySet()) {
            String dimensionNumber = view.getKey();
            // Keys such as "Account_r0" or "Account_A1" are reduced to the text before the first
            // underscore, so "Account" is looked up.
            if (dimensionNumber.indexOf('_') >= 0) {
                dimensionNumber = dimensionNumber.split("_")[0];
            }
            Dimension dimension = dimensionMap.get(dimensionNumber);
            if (dimension == null) continue;
            // Each view entry yields its own quote, so one dimension with several view keys gives
            // several VIEW quotes.
            MemberQuoteDao quote = new MemberQuoteDao(modelId, datasetId, dimension.getId(),
                    view.getValue(), MemberQuoteResourceEnum.Template, resourceId);
            quote.setMemberType(MemberTypeEnum.VIEW);
            quotes.add(quote);
        }
        return quotes;
    }

    /**
     * Mutable collector for one build() run; the walkers fill it and the phase-two steps read it,
     * and it is not shared between runs.
     */
    public static class QuoteBuilderData {

        /**
         * Member quotes keyed by dimension number, plus the view suffix when a view applies;
         * values are merged into as members resolve.
         */
        private final Map<String, MemberQuoteDao> quotesMap = Maps.newHashMapWithExpectedSize(64);

        public Map<String, MemberQuoteDao> getQuotesMap() {
            return quotesMap;
        }

        /**
         * Dimension number to the variable numbers met in that dimension; buildVarQuote uses it
         * both to query and to check that a loaded variable belongs to the dimension.
         */
        private final Map<String, Set<String>> varNumberMap = Maps.newHashMapWithExpectedSize(32);

        public Map<String, Set<String>> getVarNumberMap() {
            return varNumberMap;
        }

        // 变量编码，ViewID
        private final Map<String, Long> varViewMap = Maps.newHashMapWithExpectedSize(32);

        public Map<String, Long> getVarViewMap() {
            return varViewMap;
        }

        // 变量scope
        private final Map<String, Set<Integer>> varRangeMap = Maps.newHashMapWithExpectedSize(64);

        public Map<String, Set<Integer>> getVarRangeMap() {
            return varRangeMap;
        }

        // 期间偏移量，变量编码
        private final Map<String, Set<String>> varExtMap = Maps.newHashMapWithExpectedSize(32);

        public Map<String, Set<String>> getVarExtMap() {
            return varExtMap;
        }

        /**
         * Dimension id to member long numbers of the form "property!value", filled by
         * buildProperty.
         */
        private final Map<Long, Set<String>> propertyValueMap = Maps.newHashMapWithExpectedSize(32);

        public Map<Long, Set<String>> getPropertyValueMap() {
            return propertyValueMap;
        }

        /**
         * Dimension id to custom property numbers, filled from property headers in area settings.
         */
        private final Map<Long, Set<String>> propertyMap = Maps.newHashMapWithExpectedSize(32);

        public Map<Long, Set<String>> getPropertyMap() {
            return propertyMap;
        }
    }
}
