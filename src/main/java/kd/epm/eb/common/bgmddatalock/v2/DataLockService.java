/*
 * Keeps lock rows in one table and answers whether a combination of members is locked. lock and
 * both unLock overloads turn member ids into numbers through the model cache. lock asks a checker
 * built by getCheckerByBizModel before saving a row, and unLock deletes the rows whose numbers
 * match. The checker reads the rows once, and a blank field in a row matches any member.
 * updateLockRuleAsync removes, in the background, rows that name members the cache no longer has.
 */
package kd.epm.eb.common.bgmddatalock.v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.thread.EpmThreadPools;

/**
 * Locks on budget data (entity {@value #ENTITY}): each row locks one org, budget period, version, data type and
 * audit trail of a business model; the members are kept by number (and id).
 */
public class DataLockService {

    /**
     * The same entity name is used when rows are created, queried and deleted, so all of these
     * methods act on one table.
     */
    public static final String ENTITY = "eb_datalockrecord";
    /** the dimensions a lock row names, with the field holding the member number */
    private static final String[][] DIMS = {
            {"Entity", "entity"}, {"BudgetPeriod", "period"}, {"Version", "version"}, {"DataType", "datatype"}, {"AuditTrail", "audittrail"}};

    /**
     * Eagerly built singleton. The class has no instance fields, so one instance can serve every
     * thread.
     */
    private static final DataLockService INSTANCE = new DataLockService();

    private DataLockService() {
    }

    public static DataLockService getInstance() {
        return INSTANCE;
    }

    /** Locks the data of the org for the period, version, data type and audit trail. */
    public void lock(OperationResult result, Long modelId, Long bizModelId, Long viewId, Long versionId, Long dataTypeId,
                     Long auditTrailId, Long orgId, Long periodId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        // Keys are the dimension numbers from DIMS[i][0], the same keys the checker compares on.
        Map<String, String> members = new LinkedHashMap<>(8);
        // Only the entity is looked up in the given view. The other dimensions pass a null view.
        members.put("Entity", number(cache, "Entity", viewId, orgId));
        members.put("BudgetPeriod", number(cache, "BudgetPeriod", null, periodId));
        members.put("Version", number(cache, "Version", null, versionId));
        members.put("DataType", number(cache, "DataType", null, dataTypeId));
        members.put("AuditTrail", number(cache, "AuditTrail", null, auditTrailId));
        // A null bizModelId becomes 0L, and the checker then reads the model's rows of every
        // business model. If any row already covers these members, nothing is saved and result is
        // left untouched.
        if (getCheckerByBizModel(modelId, bizModelId == null ? 0L : bizModelId).isDataLock(members)) {
            return;
        }
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("model", modelId);
        row.set("bizmodel", bizModelId);
        // A member that number() turned into null is stored as null. The checker treats that field
        // as matching any member, so locking with no period locks every period.
        for (String[] dim : DIMS) {
            row.set(dim[1], members.get(dim[0]));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        // result may be null. It is only marked successful after the save.
        if (result != null) {
            result.setSuccess(true);
        }
    }

    /** Unlocks the data of the org (by number) for the period, version, data type and audit trail. */
    public void unLock(OperationResult result, Long modelId, Long bizModelId, Long viewId, Long versionId, Long dataTypeId,
                       Long auditTrailId, String entityNumber, Long periodId) {
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        List<QFilter> filters = new ArrayList<>(8);
        filters.add(new QFilter("model", "=", modelId));
        // A null bizModelId adds no condition on the business model, so matching rows of every
        // business model of the model are deleted.
        if (bizModelId != null) {
            filters.add(new QFilter("bizmodel", "=", bizModelId));
        }
        filters.add(new QFilter("entity", "=", entityNumber));
        // Numbers come from the same number() helper lock uses, so ids resolve to the same stored
        // values.
        filters.add(new QFilter("period", "=", number(cache, "BudgetPeriod", null, periodId)));
        filters.add(new QFilter("version", "=", number(cache, "Version", null, versionId)));
        filters.add(new QFilter("datatype", "=", number(cache, "DataType", null, dataTypeId)));
        filters.add(new QFilter("audittrail", "=", number(cache, "AuditTrail", null, auditTrailId)));
        // Deletes every row that meets all the filters. It may remove none or several rows.
        DeleteServiceHelper.delete(ENTITY, filters.toArray(new QFilter[0]));
        if (result != null) {
            result.setSuccess(true);
        }
    }

    /** Unlocks the data of the org (by id in the view). */
    public void unLock(OperationResult result, Long modelId, Long bizModelId, Long viewId, Long versionId, Long dataTypeId,
                       Long auditTrailId, Long orgId, Long periodId) {
        // The org id is resolved in the view, as lock does, before delegating. Both overloads
        // therefore delete the same rows for the same org.
        String entityNumber = number(ModelCacheContext.getOrCreate(modelId), "Entity", viewId, orgId);
        unLock(result, modelId, bizModelId, viewId, versionId, dataTypeId, auditTrailId, entityNumber, periodId);
    }

    /** A checker over the locks of the business model as they are now. */
    public IDataLockChecker getCheckerByBizModel(long modelId, long bizModelId) {
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("model", "=", modelId));
        // 0L means no business model filter, and lock relies on this when its bizModelId is null.
        if (bizModelId != 0L) {
            filters.add(new QFilter("bizmodel", "=", bizModelId));
        }
        // The rows are read once, here. A lock or unlock made after this call is not seen by the
        // returned checker.
        final List<Map<String, String>> locks = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "entity,period,version,datatype,audittrail",
                filters.toArray(new QFilter[0]))) {
            Map<String, String> lock = new LinkedHashMap<>(8);
            for (String[] dim : DIMS) {
                lock.put(dim[0], row.getString(dim[1]));
            }
            locks.add(lock);
        }
        // The checker is true if any row matches. A row field that is null or empty matches
        // anything, and so does a dimension missing from dimMembers. For example, row {Entity=E1,
        // BudgetPeriod="", Version=V1} matches {Entity=E1, BudgetPeriod=P3, Version=V1}. A row
        // with every field empty matches every ask.
        return dimMembers -> {
            for (Map<String, String> lock : locks) {
                boolean match = true;
                for (Map.Entry<String, String> e : lock.entrySet()) {
                    String value = dimMembers.get(e.getKey());
                    // An asked empty string is not null, so against a non-empty row value it
                    // counts as a mismatch.
                    if (e.getValue() != null && !e.getValue().isEmpty() && value != null && !e.getValue().equals(value)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return true;
                }
            }
            // With no rows at all, nothing is locked.
            return false;
        };
    }

    /**
     * After the members of a dimension changed, drops in the background the lock rows of the model whose member
     * of that dimension no longer exists.
     */
    public void updateLockRuleAsync(String dimNumber, List<Long> datasetIds, Long modelId) {
        String field = null;
        // Looks for the DIMS entry named dimNumber. An unlisted dimension leaves field null, and
        // nothing is queued.
        for (String[] dim : DIMS) {
            if (dim[0].equals(dimNumber)) {
                field = dim[1];
            }
        }
        if (field == null || modelId == null) {
            return;
        }
        final String lockField = field;
        // The task is queued on a shared pool, and the caller returns before any row is deleted.
        // No result or error is reported back.
        EpmThreadPools.CommPools.execute(() -> {
            // The cache is read when the task runs, so it reflects the members as they are at that
            // moment.
            IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
            List<Object> stale = new ArrayList<>(8);
            for (DynamicObject row : QueryServiceHelper.query(ENTITY, "id," + lockField, new QFilter[]{new QFilter("model", "=", modelId)})) {
                String number = row.getString(lockField);
                // Members are looked up by number with a null view. Rows with an empty field are
                // kept, because they mean "any member".
                if (number != null && !number.isEmpty() && cache.getMember(dimNumber, null, number) == null) {
                    stale.add(row.getLong("id"));
                }
            }
            if (!stale.isEmpty()) {
                // Deletes by the collected primary keys, in one call.
                DeleteServiceHelper.delete(ENTITY, stale.toArray());
            }
        });
    }

    /**
     * A null or 0 id gives null, which lock stores as "any member". An id not in the cache falls
     * back to its decimal text, so id 123 gives "123".
     */
    private static String number(IModelCacheHelper cache, String dimNumber, Long viewId, Long memberId) {
        if (memberId == null || memberId == 0L) {
            return null;
        }
        Member member = cache.getMember(dimNumber, viewId, memberId);
        return member == null ? String.valueOf(memberId) : member.getNumber();
    }
}
