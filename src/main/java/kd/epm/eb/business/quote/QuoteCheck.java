/*
 * Finds active member-quote records for one model and dimension, either returning the ids of
 * members that are referenced or building a pass/fail result with a message naming the references.
 * Both public methods build the same filter: model, dataset (dimension type only), dimension,
 * member ids (non-dimension types only), status '1', and, when a view is set, the view ids reached
 * through a join to the entry table. checkQuoteResult groups the found quotes by type and passes
 * them to getQuoteResult, which loads each quote's source entries and has buildMsgInfo turn them
 * into text. Each public call writes its LogStats trace in a finally block, so the trace is logged
 * even when a query throws.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.jetbrains.annotations.NotNull;

public class QuoteCheck extends AbstractQuoteCheck {

    /**
     * Returns a fresh instance on every call; no state is kept between checks.
     */
    public static QuoteCheck get(){
        return new QuoteCheck();
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote){
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkDataQuote.");
        // An empty member set returns at once without touching the database; here getChildren runs
        // only after this check.
        if (checkQuote.getMemberIds().isEmpty()){
            stats.addInfo("memberIds is null.");
            log.info(stats.toString());
            return Collections.emptySet();
        }
        getChildren(checkQuote);

        SqlBuilder sql = new SqlBuilder();
        // Distinct is needed because one member can have several quotes, and the view join can
        // return one row per matching entry.
        sql.append("select distinct t.fmemberid from ").append("t_eb_memberquote").append(" t ");
        if (IDUtils.isNotNull(checkQuote.getViewId())) {
            sql.append(" left join ").append("t_eb_memberquoteentry").append(" e on t.fid = e.fquoteid ");
        }
        sql.append(" where t.fmodelid = ?", checkQuote.getModelId());
        // The dataset narrows the search only for dimension-type checks that also carry a dataset
        // id.
        if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType() &&
                IDUtils.isNotNull(checkQuote.getDatasetId())){
            sql.append(" and t.fdatasetid = ?", checkQuote.getDatasetId());
        }
        sql.append(" and t.fdimensionid = ?", checkQuote.getDimensionId());
        // For dimension-type checks no member filter is added, so any active quote in the
        // dimension counts.
        if (checkQuote.getMemberType() != MemberTypeEnum.DIMENSION.getType()) {
            sql.append(" and ").appendIn("t.fmemberid", checkQuote.getMemberIds().toArray());
        }
        sql.append(" and t.fstatus = '1'");
        if (IDUtils.isNotNull(checkQuote.getViewId())) {
            Set<Long> groupViewIds;
            // With onlyCurrView just this view is matched; otherwise every view that
            // ViewGroupManager groups with it is matched.
            if (checkQuote.isOnlyCurrView()){
                groupViewIds = CollectionUtils.asSet(checkQuote.getViewId());
            }else{
                groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(checkQuote.getViewId());
            }
            sql.append(" and ").appendIn("e.fviewid", groupViewIds.toArray());
        }
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)){
            if (ds != null){
                for (final Row row: ds){
                    // Column 0 is fmemberid, so the result holds referenced member ids in query
                    // order, not quote ids.
                    quoteIds.add(row.getLong(0));
                }
            }
        }finally {
            stats.addInfo("end-checkDataQuote.");
            log.info(stats.toString());
        }
        return quoteIds;
    }


    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote){
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-checkQuoteResult.");
        // Unlike checkQuote, getChildren runs before the empty check here.
        getChildren(checkQuote);

        if (checkQuote.getMemberIds().isEmpty()){
            stats.addInfo("memberIds is null.");
            log.info(stats.toString());
            return QuoteCheckResult.PASS_RESULT;
        }

        SqlBuilder sql = new SqlBuilder();
        // No distinct here: with the view join a quote can come back once per matching entry,
        // which the map put and the set add below absorb.
        sql.append("select t.fid, t.fmemberid, t.ftype from ").append("t_eb_memberquote").append(" t ");
        if (IDUtils.isNotNull(checkQuote.getViewId())) {
            sql.append(" left join ").append("t_eb_memberquoteentry").append(" e on t.fid = e.fquoteid ");
        }
        sql.append(" where t.fmodelid = ?", checkQuote.getModelId());
        if (checkQuote.getMemberType() == MemberTypeEnum.DIMENSION.getType() &&
                IDUtils.isNotNull(checkQuote.getDatasetId())){
            sql.append(" and t.fdatasetid = ?", checkQuote.getDatasetId());
        }
        sql.append(" and t.fdimensionid = ?", checkQuote.getDimensionId());
        if (checkQuote.getMemberType() != MemberTypeEnum.DIMENSION.getType()) {
            sql.append(" and ").appendIn("t.fmemberid", checkQuote.getMemberIds().toArray());
        }
        sql.append(" and t.fstatus = '1'");
        if (IDUtils.isNotNull(checkQuote.getViewId())) {
            Set<Long> groupViewIds;
            if (checkQuote.isOnlyCurrView()){
                groupViewIds = CollectionUtils.asSet(checkQuote.getViewId());
            }else{
                groupViewIds = ViewGroupManager.getInstance().getViewsByViewId(checkQuote.getViewId());
            }
            sql.append(" and ").appendIn("e.fviewid", groupViewIds.toArray());
        }
        // typeMaps is ftype -> (quote id -> member id). Rows (10,501,1), (11,502,1), (12,503,2)
        // give {1:{10:501, 11:502}, 2:{12:503}} and quoteIds {10,11,12}.
        Map<Integer, Map<Long, Long>> typeMaps = Maps.newLinkedHashMap();
        Set<Long> quoteIds = Sets.newLinkedHashSet();
        try{
            try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)){
                if (ds != null){
                    for (final Row row: ds){
                        final Map<Long, Long> quoteMaps = typeMaps
                                .computeIfAbsent(row.getInteger(2), f-> Maps.newLinkedHashMap());
                        quoteMaps.put(row.getLong(0), row.getLong(1));
                        quoteIds.add(row.getLong(0));
                    }
                }
            }
            // The return sits inside the outer try, so the end trace is logged after the result is
            // built or after any failure.
            return getQuoteResult(checkQuote, typeMaps, quoteIds);
        }finally {
            stats.addInfo("end-checkQuoteResult.");
            log.info(stats.toString());
        }

    }


    /**
     * Loads the entries of the found quotes into quote id -> source type -> source ids; a result
     * flagged true with a message is returned only when at least one entry is found.
     */
    private QuoteCheckResult getQuoteResult(CheckQuote checkQuote, Map<Integer, Map<Long, Long>> typeMaps,
                                            Set<Long> quoteIds) {
        if (quoteIds.isEmpty()){
            return QuoteCheckResult.PASS_RESULT;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fquoteid, fsourcetype, fsourceid from ").append("t_eb_memberquoteentry").append(" where ");
        sql.appendIn("fquoteid", quoteIds.toArray());
        // A null resource enum leaves source types unfiltered, so entries of every type are
        // reported.
        if (checkQuote.getResourceEnum() != null){
            sql.append(" and fsourcetype =?", checkQuote.getResourceEnum().getType());
        }
        Map<Long, Map<Integer, Set<Long>>> resourceMap = Maps.newLinkedHashMap();

        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)){
            if (ds != null){
                for (final Row row: ds){
                    final Map<Integer, Set<Long>> resTypeMap = resourceMap.computeIfAbsent(row.getLong(0), f-> Maps.newLinkedHashMap());
                    final Set<Long> resources = resTypeMap.computeIfAbsent(row.getInteger(1), f-> Sets.newLinkedHashSet());
                    resources.add(row.getLong(2));
                }
            }
        }
        // Quotes with no matching entry, for example none of the requested source type, still
        // count as a pass.
        if (!resourceMap.isEmpty()){
            StringBuilder msgBuilder = new StringBuilder();
            for (final Map.Entry<Integer, Map<Long, Long>> entry: typeMaps.entrySet()){
                // Message parts are appended in typeMaps order, one quote type at a time, by the
                // inherited buildMsgInfo.
                buildMsgInfo(checkQuote, null, msgBuilder, entry.getKey(), entry.getValue(), resourceMap);
                // cap the message length
                if (msgBuilder.length() > 5000){
                    // The length is checked only after a whole type is appended; 5200 characters
                    // become 5000 plus "......" (5006), and the remaining types are skipped.
                    msgBuilder.setLength(5000);
                    msgBuilder.append("......");
                    break;
                }
            }
            return new QuoteCheckResult(true, msgBuilder.toString());
        }
        return QuoteCheckResult.PASS_RESULT;
    }

}
