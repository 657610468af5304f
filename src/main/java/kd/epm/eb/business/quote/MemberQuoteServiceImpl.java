package kd.epm.eb.business.quote;

import java.util.Collection;
import java.util.List;

import kd.epm.eb.common.dao.memberQuote.MemberQuoteDao;

/**
 * The module's micro-service "MemberQuoteService" (cloud epm, app eb) that callers reach through
 * {@code DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", ...)}: it records and
 * removes member references through {@link MemberQuote}. The host registers it under that name.
 */
public class MemberQuoteServiceImpl {

    /** Records the references (one entry per member and resource). */
    public void save(List<MemberQuoteDao> quotes) {
        // A null or empty list returns here, so MemberQuote is not reached and nothing is written.
        if (quotes == null || quotes.isEmpty()) {
            return;
        }
        MemberQuote.get().save(quotes);
    }

    /** Removes the references of the resources of a type; quotes left without an entry are switched off. */
    public boolean delete(int source, Collection<Long> sourceIds) {
        // With no resource ids there is nothing to remove, so false is returned without calling
        // MemberQuote.
        if (sourceIds == null || sourceIds.isEmpty()) {
            return false;
        }
        return MemberQuote.get().delete(source, sourceIds);
    }
}
