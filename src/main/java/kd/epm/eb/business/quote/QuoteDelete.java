/*
 * Deletes the quote entries of one source type for a set of source ids, then sets fstatus to '0'
 * on quote headers that no longer have any entry. The affected quote ids must be read before the
 * delete, because the delete removes the entry rows that link sources to quotes. updateStates then
 * queries what entries remain and disables only the headers left with none. The public delete
 * writes its LogStats trace in a finally block, whatever the outcome.
 */
package kd.epm.eb.business.quote;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;

public class QuoteDelete {
    private static final Log log = LogFactory.getLog(QuoteDelete.class);

    public static QuoteDelete get(){
        return new QuoteDelete();
    }

    /**
     * 删除引用关系，没有被引用的禁用掉
     */
    public boolean delete(int resource, Long sourceId){
        // A null id returns false before any trace is logged.
        if (IDUtils.isNull(sourceId)){
            return false;
        }
        Set<Long> sourceIds = new HashSet<>();
        sourceIds.add(sourceId);
        return delete(resource, sourceIds);
    }


    /**
     * 删除引用关系，没有被引用的禁用掉
     */
    public boolean delete(int resource, Collection<Long> sourceIds) {
        LogStats stats = new LogStats("member-quote-log:");
        stats.addInfo("begin-delete-quote.");
        try {
            // When the index lookup yields null, _delete records it and returns false without
            // touching the database.
            return _delete(MemberQuoteResourceEnum.getEnumByIndex(resource), sourceIds, stats);
        }finally {
            stats.addInfo("end-delete-quote.");
            log.info(stats.toString());
        }
    }

    private boolean _delete(MemberQuoteResourceEnum resource, Collection<Long> sourceIds, LogStats stats){
        if (resource == null){
            stats.addInfo("source is null.");
            return false;
        }
        if (sourceIds == null || sourceIds.isEmpty()){
            stats.addInfo("sourceIds is null.");
            return false;
        }
        // Must run before deleteEntry; afterwards the entries naming these sources are gone and
        // the affected quotes could not be found.
        Set<Long> quoteIds = queryQuoteIds(resource, sourceIds, stats);
        // The result comes from DB.execute; updateStates runs after it only if the delete did not
        // throw.
        boolean re = deleteEntry(resource, sourceIds);
        updateStates(quoteIds, stats);
        return re;
    }

    private Set<Long> queryQuoteIds(MemberQuoteResourceEnum resource, Collection<Long> sourceIds, LogStats stats){
        if (resource == null || sourceIds == null || sourceIds.isEmpty()){
            stats.addInfo("source or sourceIds is null.");
            return Collections.emptySet();
        }

        // The input is copied so the caller's collection is untouched, and 0L is added so entries
        // of this type with source id 0 also count as affected.
        final Set<Long> _sourceIds = new HashSet<>(sourceIds);
        _sourceIds.add(0L);

        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fquoteid from ").append("t_eb_memberquoteentry").append(" where ");
        sqlBuilder.append("fsourcetype = ?", resource.getType());
        sqlBuilder.append(" and ").appendIn("fsourceId", _sourceIds.toArray());

        Set<Long> quoteIds = Sets.newLinkedHashSet();

        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sqlBuilder)){
            if (ds != null){
                for (final Row row: ds){
                    // Several sources can point to one quote; the set keeps each quote id once.
                    quoteIds.add(row.getLong("fquoteid"));
                }
            }
        }
        stats.addInfo("quoteIds-size = " + quoteIds.size());
        return quoteIds;
    }

    private boolean deleteEntry(MemberQuoteResourceEnum resource, Collection<Long> sourceIds){
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("delete from ").append("t_eb_memberquoteentry").append(" where ");
        sqlBuilder.append("fsourcetype = ?", resource.getType());
        sqlBuilder.append(" and ").appendIn("fsourceId", sourceIds.toArray());
        try {
            return DB.execute(BgBaseConstant.epm, sqlBuilder);
        }catch (Exception ex){
            log.error("delete-member-quote:", ex);
            throw ex;
        }
    }

    private void updateStates(Set<Long> quoteIds, LogStats stats){
        if (quoteIds == null || quoteIds.isEmpty()){
            stats.addInfo("quoteIds is null.");
            return;
        }
        SqlBuilder sql;
        sql = new SqlBuilder();
        // Finds which affected quotes still have at least one entry after the delete.
        sql.append("select distinct fquoteid from ").append("t_eb_memberquoteentry").append(" where ");
        sql.appendIn("fquoteid", quoteIds.toArray());

        // 可能还有其它地方引用了，无其它引用时才禁用
        List<Long> _refIds;
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            _refIds = IDUtils.toLongs(CommonServiceHelper.transDataSetByField(ds, "fquoteid"));
        }

        final Set<Long> _quoteIds = new HashSet<>(quoteIds);
        // Quote ids {10,11,12} with {11} still referenced leave {10,12} to disable.
        _refIds.forEach(_quoteIds::remove);

        if (!_quoteIds.isEmpty()){
            sql = new SqlBuilder();
            sql.append("update ").append("t_eb_memberquote").append(" set fstatus = '0' where ");
            // Only headers still active are updated, so headers that are already disabled are left
            // as they are.
            sql.appendIn("fid", _quoteIds.toArray()).append(" and fstatus = '1'");
            DB.execute(BgBaseConstant.epm, sql);
        }
    }

}
