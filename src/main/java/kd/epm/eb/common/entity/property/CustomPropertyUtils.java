package kd.epm.eb.common.entity.property;

import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Upkeep of custom properties of members.
 */
public class CustomPropertyUtils {

    /** the links of members to custom property values */
    public static final String MEMBER_PROPERTY_ENTITY = "eb_memberpropertyrel";

    /**
     * Static helpers only; no instances.
     */
    private CustomPropertyUtils() {
    }

    /** Drops the custom property values given to the members (a deleted member keeps none). */
    public static void deletePropertyByRef(Set<Long> memberIds) {
        // Null or empty returns before any delete, so no in-filter with an empty set is sent.
        if (memberIds == null || memberIds.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(MEMBER_PROPERTY_ENTITY, new QFilter[]{new QFilter("memberid", "in", memberIds)});
    }
}
