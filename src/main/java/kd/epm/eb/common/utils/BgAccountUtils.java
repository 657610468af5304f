/*
 * Finds a model's leaf accounts at or under the named accounts by matching their long-number
 * paths.
 */
package kd.epm.eb.common.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Account members.
 */
public final class BgAccountUtils {

    private BgAccountUtils() {
    }

    /** The leaf accounts (id, number, name, longnumber, dataset, storagetype, drcrdirect) at or under the accounts with the given numbers. */
    public static DynamicObjectCollection queryLeafAccounts(Long modelId, Set<String> numbers) {
        String entity = SysDimensionEnum.Account.getMemberTreemodel();
        QFilter under = null;
        // Reads the long numbers of the named accounts and ORs one filter per account: the account
        // itself or a longnumber under it. E.g. "A!B" matches "A!B" and "A!B!C" but not "A!BC".
        for (DynamicObject parent : QueryServiceHelper.query(entity, "longnumber",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", numbers)})) {
            String ln = parent.getString("longnumber");
            QFilter f = new QFilter("longnumber", "=", ln).or(new QFilter("longnumber", "like", ln + "!%"));
            under = under == null ? f : under.or(f);
        }
        // When no named account is found, the query stays limited to those numbers. Without this
        // fallback, dropping the filter would return every leaf account of the model.
        if (under == null) {
            under = new QFilter("number", "in", numbers);
        }
        return QueryServiceHelper.query(entity, "id,number,name,longnumber,dataset,storagetype,drcrdirect",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("isleaf", "=", true), under});
    }
}
