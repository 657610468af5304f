/*
 * Keeps per-bill copies of centralized-relation records and reads them back as member conditions.
 * Saving replaces a bill's snapshot rows with one row per bill, scheme and relation record, and
 * looks up all record entity codes in a single query. Reading rebuilds, for each stored row of a
 * bill, a map from dimension code to member conditions, starting with the row's entity. Rows are
 * written as new objects and read with a plain query, so no state is held between calls.
 */
package kd.epm.eb.business.centralrelation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.RangeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 审批单的归口关系快照 eb_centralrelshot：拆分审批单时，把所用归口方案当时有效的归口关系按单据保存下来
 * （每条关系一行：单据 bill、归口方案 scheme、归口组织 entity 与其编码 entitynumber、维度成员信息 meminfojson），
 * 之后按快照而不是按当前的归口关系取单据的管控范围。
 */
public class CentralRelationShotService {

    private static final String ENTITY = "eb_centralrelshot";

    /**
     * Key for the entity condition in the rebuilt maps. A dimension of the same name in
     * meminfojson is added to the same list.
     */
    private static final String ENTITY_DIM = "Entity";

    /**
     * The holder class gives lazy creation of the single instance, made thread-safe by JVM class
     * initialization.
     */
    private static class InnerClass {
        private static final CentralRelationShotService instance = new CentralRelationShotService();
    }

    public static CentralRelationShotService getInstance() {
        return InnerClass.instance;
    }

    private CentralRelationShotService() {
    }

    /**
     * 为这些单据保存归口方案的有效归口关系快照，单据原有的快照先删除
     */
    public void saveCentralRelationShot(Set<Long> centralSchemaIds, Set<Long> billIds) {
        // With no bills there is nothing to delete or write.
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // Old snapshots are deleted before the scheme check, so passing no schemes just clears the
        // bills' snapshots.
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("bill", "in", billIds)});
        if (CollectionUtils.isEmpty(centralSchemaIds)) {
            return;
        }
        Map<Long, List<CentralRelationRecord>> records =
                CentralRelationService.getInstance().getCentralRelationRecords(centralSchemaIds, true);
        Set<Long> entityIds = new HashSet<>(16);
        records.values().forEach(list -> list.forEach(r -> entityIds.add(r.getEntityId())));
        // Entity codes are fetched once for all records. An id that is not found leaves
        // entitynumber null.
        Map<Long, String> entityNumbers = getEntityNumbers(entityIds);
        List<DynamicObject> shots = new ArrayList<>(16);
        // Every bill gets a copy of every record of every scheme. Example: two bills and schemes
        // holding three records in total produce six rows.
        for (Long billId : billIds) {
            for (Map.Entry<Long, List<CentralRelationRecord>> entry : records.entrySet()) {
                for (CentralRelationRecord record : entry.getValue()) {
                    DynamicObject shot = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                    shot.set("bill", billId);
                    shot.set("scheme", entry.getKey());
                    shot.set("entity", record.getEntityId());
                    shot.set("entitynumber", entityNumbers.get(record.getEntityId()));
                    // A null member info is stored as empty text, which the reader skips.
                    shot.set("meminfojson", record.getCentralDimMemberInfo() == null ? ""
                            : JSON.toJSONString(record.getCentralDimMemberInfo()));
                    shots.add(shot);
                }
            }
        }
        if (!shots.isEmpty()) {
            SaveServiceHelper.save(shots.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 单据快照中的管控范围：每条归口关系一组（维度编码 -> 成员条件），归口组织取组织及其下级
     */
    public List<Map<String, List<MemberCondition>>> getCentralRelShotDimMemberInfo(Long billId) {
        List<Map<String, List<MemberCondition>>> result = new ArrayList<>(16);
        // A null bill id returns an empty list without querying.
        if (billId == null) {
            return result;
        }
        // Sorting by id keeps the group order stable across calls.
        DynamicObjectCollection shots = QueryServiceHelper.query(ENTITY, "id,scheme,entity,entitynumber,meminfojson",
                new QFilter[]{new QFilter("bill", "=", billId)}, "id");
        for (DynamicObject shot : shots) {
            Map<String, List<MemberCondition>> dimMembers = new LinkedHashMap<>(8);
            String entityNumber = shot.getString("entitynumber");
            // Rows without an entity code get no entity condition. The range is stored as
            // RangeEnum.ALL's index in text form.
            if (StringUtils.isNotEmpty(entityNumber)) {
                MemberCondition entityCondition = new MemberCondition();
                entityCondition.setId(String.valueOf(shot.getLong("entity")));
                entityCondition.setNumber(entityNumber);
                entityCondition.setRange(String.valueOf(RangeEnum.ALL.getIndex()));
                dimMembers.put(ENTITY_DIM, new ArrayList<>(Collections.singletonList(entityCondition)));
            }
            String json = shot.getString("meminfojson");
            if (StringUtils.isNotEmpty(json)) {
                JSONObject infos = JSON.parseObject(json);
                // Each top-level key is a dimension code whose value is read as one
                // MemberCondition, and null values are skipped.
                for (String dimNumber : infos.keySet()) {
                    MemberCondition condition = infos.getObject(dimNumber, MemberCondition.class);
                    if (condition != null) {
                        dimMembers.computeIfAbsent(dimNumber, k -> new ArrayList<>(1)).add(condition);
                    }
                }
            }
            // A row with neither an entity code nor member info adds no group, so the list can be
            // shorter than the row count.
            if (!dimMembers.isEmpty()) {
                result.add(dimMembers);
            }
        }
        return result;
    }

    /**
     * Empty input returns an empty map without querying.
     */
    private Map<Long, String> getEntityNumbers(Set<Long> entityIds) {
        Map<Long, String> numbers = new HashMap<>(entityIds.size());
        if (entityIds.isEmpty()) {
            return numbers;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("epm_entitymembertree", "id,number",
                new QFilter[]{new QFilter("id", "in", entityIds)});
        for (DynamicObject row : rows) {
            numbers.put(row.getLong("id"), row.getString("number"));
        }
        return numbers;
    }
}
