package kd.epm.eb.business.quote;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.IDUtils;

/**
 * The basic reference check: the members are referred to by an active reference of their own kind
 * made on the base member tree (no view), whatever dataset it was made in. Such a reference holds for
 * every view of the dimension, so it counts when the check is made for one view, where
 * {@link QuoteCheck} looks only at the references of that view's group. A check made for no view is
 * answered by {@link QuoteCheck} alone, which then counts every reference.
 */
public class QuoteBaseCheck extends AbstractQuoteCheck {

    public static QuoteBaseCheck get() {
        return new QuoteBaseCheck();
    }

    /**
     * This is the filter both checks share. It keeps active quotes (status '1') of the model,
     * dimension, member type and members, joined to their entries made on the base tree (view id
     * 0). A null dimension is matched as 0, the value QuoteSave stores for none. When a resource
     * type is given, only its entries count.
     */
    private SqlBuilder baseSql(CheckQuote checkQuote, String select) {
        SqlBuilder sql = new SqlBuilder();
        sql.append(select).append(" from t_eb_memberquote t join t_eb_memberquoteentry e on t.fid = e.fquoteid");
        sql.append(" where t.fmodelid = ?", checkQuote.getModelId());
        sql.append(" and t.fdimensionid = ?", checkQuote.getDimensionId() == null ? 0L : checkQuote.getDimensionId());
        sql.append(" and t.ftype = ?", checkQuote.getMemberType());
        sql.append(" and t.fstatus = '1' and ").appendIn("t.fmemberid", checkQuote.getMemberIds().toArray());
        sql.append(" and e.fviewid = ?", 0L);
        if (checkQuote.getResourceEnum() != null) {
            sql.append(" and e.fsourcetype = ?", checkQuote.getResourceEnum().getType());
        }
        return sql;
    }

    /** Only a check made for a view looks at the base tree's references apart. */
    private static boolean applies(CheckQuote checkQuote) {
        return IDUtils.isNotNull(checkQuote.getViewId()) && checkQuote.getMemberIds() != null
                && !checkQuote.getMemberIds().isEmpty();
    }

    @Override
    public Set<Long> checkQuote(@NotNull CheckQuote checkQuote) {
        // This runs first because baseSql calls toArray on the member ids. It also hands a check
        // without a view to QuoteCheck alone.
        if (!applies(checkQuote)) {
            return Collections.emptySet();
        }
        getChildren(checkQuote);
        Set<Long> quoted = new LinkedHashSet<>(16);
        // distinct returns each referenced member once, however many resources refer to it.
        try (DataSet ds = DB.queryDataSet("queryBaseQuote", BgBaseConstant.epm, baseSql(checkQuote, "select distinct t.fmemberid"))) {
            if (ds != null) {
                for (Row row : ds) {
                    quoted.add(row.getLong(0));
                }
            }
        }
        return quoted;
    }

    @Override
    public QuoteCheckResult checkQuoteResult(@NotNull CheckQuote checkQuote) {
        if (!applies(checkQuote)) {
            return QuoteCheckResult.PASS_RESULT;
        }
        getChildren(checkQuote);
        // Members are keyed and valued by their own id, in query order, as buildMsgInfo takes
        // them.
        Map<Long, Long> members = new LinkedHashMap<>(16);
        Map<Long, Map<Integer, Set<Long>>> resources = new LinkedHashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryBaseQuote", BgBaseConstant.epm,
                baseSql(checkQuote, "select t.fmemberid, e.fsourcetype, e.fsourceid"))) {
            if (ds != null) {
                for (Row row : ds) {
                    Long memberId = row.getLong(0);
                    members.put(memberId, memberId);
                    // Each member's resources are grouped by source type. For example, resources 7
                    // and 9 of type 2 give {2: [7, 9]}.
                    resources.computeIfAbsent(memberId, k -> new LinkedHashMap<>(4))
                            .computeIfAbsent(row.getInteger(1), k -> new LinkedHashSet<>(8)).add(row.getLong(2));
                }
            }
        }
        // With no active base-tree reference, the members pass.
        if (members.isEmpty()) {
            return QuoteCheckResult.PASS_RESULT;
        }
        StringBuilder msg = new StringBuilder();
        buildMsgInfo(checkQuote, null, msg, checkQuote.getMemberType(), members, resources);
        // Any row at all means the members are still referred to.
        return new QuoteCheckResult(true, msg.toString());
    }
}
