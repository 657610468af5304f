/*
 * Saves permission records whose member rows carry view 0, runs MemberPermUpViewService.update,
 * and reads each record's rows back as member@view strings. The update receives each dimension's
 * views by source ("1" preset, "2" business), the members of each view, each business model's view
 * and the model's preset view. A record tied to a business model has every row moved onto that
 * model's business view. A manager record keeps its rows on the preset view and gains copies on
 * the business view.
 */
package kd.epm.eb.business.dataperm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.ViewUpMember;

/** Permission rows on members of a dimension's preset view are pointed at the business views the members now live in. */
class MemberPermUpViewServiceTest {

    private static final Long MODEL = 11801L;
    private static final Long DIM = 11802L;
    private static final Long BASE_VIEW = 11811L;
    private static final Long BIZ_VIEW = 11812L;
    private static final Long BIZ_MODEL = 11821L;
    /**
     * R0 and R1 are the roots of the base and business views; M1 sits in both views, and M2 only
     * in the business view, marked as new.
     */
    private static final long R0 = 11830L, R1 = 11831L, M1 = 11832L, M2 = 11833L;

    /**
     * Shorthand for a view row whose id is the member id itself.
     */
    private static ViewUpMember viewMember(long id, long parent, boolean isNew) {
        return viewMember(id, id, parent, isNew);
    }

    private static ViewUpMember viewMember(long id, long memberId, long parent, boolean isNew) {
        ViewUpMember member = new ViewUpMember();
        member.setId(id);
        member.setMemberId(memberId);
        member.setParentId(parent);
        member.setNewMember(isNew);
        return member;
    }

    private static long record(String group, Long bizModel, long... members) {
        return record(MODEL, group, bizModel, members);
    }

    /**
     * Saves the record first, because each entry row points at its id, then one row per member
     * numbered from 1, all on view 0 and flagged as member rows.
     */
    private static long record(Long model, String group, Long bizModel, long... members) {
        DynamicObject main = BusinessDataServiceHelper.newDynamicObject("eb_dimmembperm");
        main.set("model", model);
        main.set("bizmodel", bizModel);
        main.set("permgroup", group);
        main.set("dimnums", "E");
        SaveServiceHelper.save(new DynamicObject[]{main});
        List<DynamicObject> rows = new ArrayList<>();
        for (int i = 0; i < members.length; i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_dimmembpermentry");
            row.set("record", main.getLong("id"));
            row.set("row", i + 1);
            row.set("seq", 0);
            row.set("memberid", members[i]);
            row.set("viewid", 0L);
            row.set("ismember", Boolean.TRUE);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return main.getLong("id");
    }

    /** "member@view" of each row of the record. */
    private static Set<String> rows(long recordId) {
        Set<String> out = new HashSet<>();
        // A set is returned, so row order and duplicates do not affect the comparisons.
        for (DynamicObject row : QueryServiceHelper.query("eb_dimmembpermentry", "memberid,viewid",
                new QFilter[]{new QFilter("record", "=", recordId)})) {
            out.add(row.getLong("memberid") + "@" + row.getLong("viewid"));
        }
        return out;
    }

    private static Map<String, Object> view(Long id, String source) {
        Map<String, Object> view = new HashMap<>();
        view.put("fid", id);
        view.put("fsource", source);
        return view;
    }

    @Test
    void permissionRowsFollowTheirMembersIntoTheBusinessViews() {
        // The manager record has business model 0, while the data record is tied to BIZ_MODEL and
        // also holds M2.
        long manager = record("manager", 0L, M1, R0);
        long data = record("data", BIZ_MODEL, M1, R0, M2);

        Dimension entity = new Dimension("Entity");
        entity.setId(DIM);
        entity.setShortNumber("E");
        Map<Long, List<Member>> viewMembers = new HashMap<>();
        // In the base view R0 is the root (parent 0) with M1 under it; in the business view M1 and
        // the new M2 sit under R1.
        viewMembers.put(BASE_VIEW, Arrays.<Member>asList(viewMember(R0, 0L, false), viewMember(M1, R0, false)));
        viewMembers.put(BIZ_VIEW, Arrays.<Member>asList(viewMember(R1, 0L, false), viewMember(M1, R1, false), viewMember(M2, R1, true)));
        MemberPermUpViewService.update(
                Collections.singletonMap(MODEL, Collections.singletonMap(DIM, Arrays.asList(view(BASE_VIEW, "1"), view(BIZ_VIEW, "2")))),
                Collections.singletonMap(MODEL, Collections.singletonMap(DIM, entity)),
                viewMembers,
                Collections.singletonMap(BIZ_MODEL, Collections.singletonMap(DIM, BIZ_VIEW)),
                Collections.singletonMap(MODEL, Collections.singletonMap(DIM, BASE_VIEW)),
                MODEL);

        // The data record keeps three rows, all on BIZ_VIEW, with R1 present and R0 gone.
        assertEquals(new HashSet<>(Arrays.asList(M1 + "@" + BIZ_VIEW, R1 + "@" + BIZ_VIEW, M2 + "@" + BIZ_VIEW)), rows(data));
        // the manager's rows of the preset view stay beside the ones cloned into the business view
        assertEquals(new HashSet<>(Arrays.asList(M1 + "@" + BASE_VIEW, R0 + "@" + BASE_VIEW, M1 + "@" + BIZ_VIEW, R1 + "@" + BIZ_VIEW)),
                rows(manager));
    }

    @Test
    void managerRowsFollowMembersWhoseViewRowsHaveIdsOfTheirOwn() {
        // A model of its own keeps this record apart from the first test's records of MODEL.
        Long model = 11841L;
        long manager = record(model, "manager", 0L, M1, R0);
        Dimension entity = new Dimension("Entity");
        entity.setId(DIM);
        entity.setShortNumber("E");
        Map<Long, List<Member>> viewMembers = new HashMap<>();
        // View rows here have ids 11851–11854 that differ from their member ids, yet the manager's
        // rows below end up on member ids, so members are matched by member id.
        viewMembers.put(BASE_VIEW, Arrays.<Member>asList(viewMember(11851L, R0, 0L, false), viewMember(11852L, M1, R0, false)));
        viewMembers.put(BIZ_VIEW, Arrays.<Member>asList(viewMember(11853L, R1, 0L, false), viewMember(11854L, M1, R1, false)));
        MemberPermUpViewService.update(
                Collections.singletonMap(model, Collections.singletonMap(DIM, Arrays.asList(view(BASE_VIEW, "1"), view(BIZ_VIEW, "2")))),
                Collections.singletonMap(model, Collections.singletonMap(DIM, entity)),
                viewMembers,
                Collections.emptyMap(),
                Collections.singletonMap(model, Collections.singletonMap(DIM, BASE_VIEW)),
                model);

        // As in the first test, the manager keeps M1 and R0 on the base view and gains M1 and R1
        // on the business view.
        assertEquals(new HashSet<>(Arrays.asList(M1 + "@" + BASE_VIEW, R0 + "@" + BASE_VIEW, M1 + "@" + BIZ_VIEW, R1 + "@" + BIZ_VIEW)),
                rows(manager));
    }
}
