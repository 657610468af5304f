package kd.epm.eb.spread.template;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.rule.relation.pojo.TemplateTaskMemberDto;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.IAreaRangeEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.IPartitionSetting;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * A report template: base information, page and viewpoint dimensions, the data areas with their
 * row and column dimensions, the dimension views and the cell formulas.
 */
public interface ITemplateModel {

    /**
     * Null on a freshly built model until set.
     */
    BgTemplate getTemplateBaseInfo();

    void setTemplateBaseInfo(BgTemplate templateBaseInfo);

    /**
     * Taken from the base information; null when there is none.
     */
    Long getModelId();

    /**
     * The views members are read in, by dimension number (a data area's own view by
     * "dimension_area").
     */
    Map<String, Long> getDimemsionViews();

    /**
     * TemplateModel turns null into an empty map, so the views map is never null there.
     */
    void setDimemsionViews(Map<String, Long> dimemsionViews);

    /**
     * The views by plain dimension number.
     */
    Map<String, Long> getDimensionView();

    List<IPageDimensionEntry> getPagemembentry();

    List<IViewPointDimensionEntry> getViewpointmembentry();

    IAreaRangeEntry getAreaRangeEntry();

    /**
     * The fixed areas; empty for a dynamic template, and getReportRelationList relies on that
     * emptiness.
     */
    List<IMultiAreaSetting> getAreaRanges();

    /**
     * The dynamic area's row and column partitions; may be null.
     */
    IPartitionSetting getPartitionSetting();

    /**
     * The dimensions laid along rows or columns.
     */
    List<String> getRowcolDims();

    /**
     * Cell formulas by range ("B3" or "B3:C4").
     */
    Map<String, Map<String, String>> getFormulaMap();

    /**
     * Fills missing dimension views from the template's dataset.
     */
    void initDimensionViewsFromDataSet();

    /**
     * The member numbers the template names, by dimension (variables as written).
     */
    Map<String, Collection<String>> retrieveQuoteMembers();

    /**
     * TemplateModel forwards this with includeNotLeaf true.
     */
    Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache,
                                                                    Map<String, Map<String, String>> varValues);

    /**
     * With includeNotLeaf false, only leaf members are returned.
     */
    Map<String, Collection<String>> retrieveQuoteMembersWithChildren(long modelId, MemberPropCache memberPropCache,
                                                                    Map<String, Map<String, String>> varValues, boolean includeNotLeaf);

    /**
     * Returns one map per partition, each repeating the page and viewpoint members.
     */
    List<Map<String, Set<TemplateTaskMemberDto>>> retrieveQuoteMembersWithChildrenByColumn(long modelId, MemberPropCache memberPropCache,
                                                                                         Map<String, Map<String, String>> varValues);

    /**
     * Returns members as written, scope kept and not expanded: one per number and scope in each
     * dimension.
     */
    Map<String, Collection<kd.epm.eb.common.model.Member>> retrieveQuoteMembersWithScope();

    /**
     * Per data area (by its range), the member combinations of its floating dimensions, or, for an area
     * without floating partitions, of its rows, then of its columns; for a dynamic report (no areas), under
     * "dynamic", the combinations of its rows, then of its columns.
     */
    Map<String, List<ReportRelation>> getReportRelationList(long modelId, MemberPropCache memberPropCache,
                                                            Map<String, Map<String, String>> varValues);
}
