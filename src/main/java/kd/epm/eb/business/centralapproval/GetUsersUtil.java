/*
 * Resolves approvers from a user's job entries. getMainJobs reads the user's non-part-time jobs.
 * getDirectSuperiors uses the superior recorded on those jobs and falls back to department heads.
 * getDepartmentHeads walks up the org tree until it finds a department with a head. getUsersByType
 * applies one of these per input user, or two levels of superior lookup for the second-level case,
 * and merges the results in order. Every step queries the database, so the cost grows with the
 * number of users and levels.
 */
package kd.epm.eb.business.centralapproval;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.epm.eb.common.centralapproval.ApproverRelationEnum;

/**
 * 按行政关系取用户：直接上级、隔级上级、部门负责人。用户的任职信息取自用户的任职分录
 * （bos_user.entryentity：部门 dpt、是否兼职 ispartjob、是否负责人 isincharge、直接上级 superior），
 * 主任职为非兼职的那一行。
 */
public class GetUsersUtil {

    private static final String USER_ENTITY = "bos_user";

    private static final String ORG_VIEW = "01";

    /**
     * The holder class is loaded on the first getInstance call, which creates the single instance
     * lazily and thread-safely without locking.
     */
    private static class InnerClass {
        private static final GetUsersUtil instance = new GetUsersUtil();
    }

    public static GetUsersUtil getInstance() {
        return InnerClass.instance;
    }

    private GetUsersUtil() {
    }

    /**
     * 取这些用户按关系对应的用户
     *
     * @param userIds     用户
     * @param relation    行政关系
     * @param includeSelf 结果中是否可以包含用户本人（例如本人就是部门负责人）
     */
    public Set<Long> getUsersByType(Collection<Long> userIds, ApproverRelationEnum relation, boolean includeSelf) {
        Set<Long> result = new LinkedHashSet<>(16);
        // Empty or null users, or a null relation, give an empty set instead of an error.
        if (userIds == null || userIds.isEmpty() || relation == null) {
            return result;
        }
        for (Long userId : userIds) {
            Set<Long> users;
            switch (relation) {
                case DIRECT_SUPERIOR:
                    users = getDirectSuperiors(userId);
                    break;
                case SECOND_SUPERIOR:
                    // The second-level superior is each direct superior's own direct superiors;
                    // for example, A reports to B and B reports to C, so A gives C.
                    users = new LinkedHashSet<>(4);
                    for (Long superior : getDirectSuperiors(userId)) {
                        users.addAll(getDirectSuperiors(superior));
                    }
                    break;
                case DEPARTMENT_HEAD:
                    users = getDepartmentHeads(userId, includeSelf);
                    break;
                default:
                    users = Collections.emptySet();
                    break;
            }
            for (Long user : users) {
                // When includeSelf is false, the input user is dropped even if a lookup returns
                // them.
                if (includeSelf || !user.equals(userId)) {
                    result.add(user);
                }
            }
        }
        return result;
    }

    /**
     * 主任职上登记的直接上级；没有登记时取主任职部门的负责人（本人是负责人时取上级部门的负责人）
     */
    private Set<Long> getDirectSuperiors(Long userId) {
        Set<Long> superiors = new LinkedHashSet<>(2);
        for (DynamicObject job : getMainJobs(userId)) {
            // A job with no superior reads as 0, which is treated as not recorded.
            long superior = job.getLong("superior");
            if (superior != 0L) {
                superiors.add(superior);
            }
        }
        // The department fallback is used only when no job records a superior, and it always
        // excludes the user.
        if (superiors.isEmpty()) {
            superiors.addAll(getDepartmentHeads(userId, false));
        }
        // Removes the user even when they are recorded as their own superior.
        superiors.remove(userId);
        return superiors;
    }

    /**
     * 主任职部门的负责人；本人是该部门负责人且不含本人时，逐级向上取上级部门的负责人
     */
    private Set<Long> getDepartmentHeads(Long userId, boolean includeSelf) {
        Set<Long> heads = new LinkedHashSet<>(2);
        for (DynamicObject job : getMainJobs(userId)) {
            Long orgId = job.getLong("dpt");
            // Tracks the departments already visited, so a cycle in the parent chain ends the walk
            // instead of looping.
            Set<Long> visited = new HashSet<>(8);
            while (orgId != null && orgId != 0L && visited.add(orgId)) {
                Set<Long> orgHeads = getOrgHeads(orgId);
                if (!includeSelf) {
                    // Removing the user means that when they are the only head of their
                    // department, the search moves up to the parent department.
                    orgHeads.remove(userId);
                }
                if (!orgHeads.isEmpty()) {
                    heads.addAll(orgHeads);
                    break;
                }
                // Looks up only the immediate parent of one department per call.
                Map<Long, Long> parents = OrgUnitServiceHelper.getDirectSuperiorOrg(ORG_VIEW, Collections.singletonList(orgId));
                // A missing map or a missing parent entry ends the walk with no head found for
                // this job.
                orgId = parents == null ? null : parents.get(orgId);
            }
        }
        return heads;
    }

    private Set<Long> getOrgHeads(Long orgId) {
        // The filter matches users with any job in the department, so the loop below must check
        // each row again.
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_ENTITY,
                "id,entryentity.dpt as dpt,entryentity.isincharge as isincharge",
                new QFilter[]{new QFilter("entryentity.dpt", "=", orgId)});
        Set<Long> heads = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            // one row per job entry: only the job in this department counts
            if (orgId.equals(row.getLong("dpt")) && row.getBoolean("isincharge")) {
                heads.add(row.getLong("id"));
            }
        }
        return heads;
    }

    private Collection<DynamicObject> getMainJobs(Long userId) {
        DynamicObjectCollection rows = QueryServiceHelper.query(USER_ENTITY,
                "id,entryentity.dpt as dpt,entryentity.ispartjob as ispartjob,entryentity.superior as superior",
                new QFilter[]{new QFilter("id", "=", userId)});
        // Keyed by department, so two main-job rows in the same department collapse into the last
        // one read; HashMap gives no order across departments.
        Map<Long, DynamicObject> mainJobs = new HashMap<>(2);
        for (DynamicObject row : rows) {
            // Part-time jobs are skipped, so they never supply a superior or a department.
            if (!row.getBoolean("ispartjob")) {
                mainJobs.put(row.getLong("dpt"), row);
            }
        }
        return mainJobs.values();
    }
}
