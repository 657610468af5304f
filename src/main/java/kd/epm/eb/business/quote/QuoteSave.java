/*
 * Records a resource's references in two levels. quoteRow finds or creates the quote row for a
 * model, dataset, dimension, member and member type, and switches it on. save then replaces this
 * resource's entries under that quote. The quote row must exist before its id can go into the
 * entries. The old entries are deleted before the new ones are inserted, so saving the same
 * resource again replaces its entries instead of doubling them. Each statement runs on its own
 * through DB.execute, and at the end the number of entries written is logged.
 */
package kd.epm.eb.business.quote;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * Records references: one quote row per referenced member (t_eb_memberquote, switched on again
 * when it exists) and one entry per referring resource (t_eb_memberquoteentry, replacing the
 * resource's earlier entry for that member).
 */
public class QuoteSave {

    private static final Log log = LogFactory.getLog(QuoteSave.class);

    public static QuoteSave get() {
        return new QuoteSave();
    }

    public void save(List<MemberQuoteDao> quotes) {
        int saved = 0;
        for (MemberQuoteDao quote : quotes) {
            // Null items and items without member ids write nothing and are not counted.
            if (quote == null || quote.getMemberIds() == null) {
                continue;
            }
            // A missing member type is stored and looked up as type 0.
            int memberType = quote.getMemberType() == null ? 0 : quote.getMemberType().getType();
            // getResource() must be non-null, or this line throws NullPointerException.
            int sourceType = quote.getResource().getType();
            Map<Long, Long> viewMap = quote.getMemberViewMap();
            Map<Long, Set<Integer>> rangeMap = quote.getMemberRangeMap();
            Map<Long, Map<String, String>> extMap = quote.getExtInfo();
            for (Long memberId : quote.getMemberIds()) {
                long quoteId = quoteRow(quote, memberId, memberType);
                // Removes only this resource's entries for this quote; entries that other
                // resources made for the same member stay.
                DB.execute(BgBaseConstant.epm, "delete from t_eb_memberquoteentry where fquoteid = ? and fsourcetype = ? and fsourceid = ?",
                        new Object[]{quoteId, sourceType, quote.getResourceId()});
                // A member without a view is written with view 0, which is the value
                // QuoteBaseCheck reads as a reference on the base member tree.
                Long viewId = viewMap == null ? null : viewMap.get(memberId);
                Map<String, String> ext = extMap == null ? null : extMap.get(memberId);
                // An absent or empty ext map is stored as a single space; otherwise it is stored
                // as JSON text.
                String extText = ext == null || ext.isEmpty() ? " " : JSON.toJSONString(ext);
                Set<Integer> ranges = rangeMap == null ? null : rangeMap.get(memberId);
                // one entry per range the member is used with; a member used as itself gets range 0
                for (Integer range : ranges == null || ranges.isEmpty() ? Collections.singleton(0) : ranges) {
                    // Writes one entry per range, storing the range as text, so ranges {1, 3} give
                    // two entries with frange "1" and "3".
                    DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquoteentry (fid, fquoteid, fsourcetype, fsourceid, frange, fext, fviewid)"
                                    + " values (?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{DB.genGlobalLongId(), quoteId, sourceType, quote.getResourceId(), String.valueOf(range), extText,
                                    viewId == null ? 0L : viewId});
                    // Counts entries, not members: one member with two ranges adds 2.
                    saved++;
                }
            }
        }
        log.info("member quotes saved: " + saved);
    }

    private static long quoteRow(MemberQuoteDao quote, Long memberId, int memberType) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fid from t_eb_memberquote where fmodelid = ?", quote.getModelId());
        // Null dataset and dimension are matched as 0, the same values the insert below writes, so
        // a later save finds the row again.
        sql.append(" and fdatasetid = ?", quote.getDatasetId() == null ? 0L : quote.getDatasetId());
        sql.append(" and fdimensionid = ?", quote.getDimensionId() == null ? 0L : quote.getDimensionId());
        sql.append(" and fmemberid = ?", memberId);
        sql.append(" and ftype = ?", memberType);
        Long quoteId = null;
        try (DataSet ds = DB.queryDataSet("queryQuote", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                // Only the first matching row is used.
                for (Row row : ds) {
                    quoteId = row.getLong(0);
                    break;
                }
            }
        }
        if (quoteId != null) {
            // Sets status '1' again on an existing row, since the checks only count quotes with
            // fstatus '1'.
            DB.execute(BgBaseConstant.epm, "update t_eb_memberquote set fstatus = '1' where fid = ?", new Object[]{quoteId});
            return quoteId;
        }
        // A new quote is written already switched on, with the same 0 defaults the lookup uses.
        long id = DB.genGlobalLongId();
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquote (fid, fmodelid, fdatasetid, fdimensionid, fmemberid, ftype, fstatus)"
                        + " values (?, ?, ?, ?, ?, ?, '1')",
                new Object[]{id, quote.getModelId(), quote.getDatasetId() == null ? 0L : quote.getDatasetId(),
                        quote.getDimensionId() == null ? 0L : quote.getDimensionId(), memberId, memberType});
        return id;
    }
}
