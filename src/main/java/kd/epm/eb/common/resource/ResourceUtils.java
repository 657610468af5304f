package kd.epm.eb.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the budget control that are built from several parts.
 */
public class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The message for a member that falls under more than one centralized control org.
     */
    public static String moreCentral(String modelName, String bizModelName, String member, String tip,
                                     String centralMember, String centralOrg) {
        // The arguments go in the order of the placeholders %1 to %6, so reordering them swaps the
        // parts of the message.
        return ResManager.loadKDString("体系%1的业务模型%2中，成员%3同时属于多个集中控制组织（%4），集中控制成员%5，集中控制组织%6。",
                "ResourceUtils_moreCentral", "epm-eb-common", modelName, bizModelName, member, tip, centralMember, centralOrg);
    }
}
