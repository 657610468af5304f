package kd.epm.eb.common.member.f7;

/**
 * Constants of the member pickers.
 */
public final class F7Constant {
    /** the fields shown for a member by default: number, name */
    public static final String[] DEFAULT_SHOW_FIELDS = {"number", "name"};
    /** id of the virtual "variables" node */
    public static final Long VAR_TYPE_ID = -100L;
    /** id of the virtual "year variables" node */
    public static final Long MULTI_VAR_ID = -101L;
    /** id of the virtual "period variables" node */
    public static final Long SINGLE_VAR_ID = -102L;

    /**
     * Constants only. DEFAULT_SHOW_FIELDS is an array and so can be changed in place; getShowType
     * hands out clones.
     */
    private F7Constant() {
    }
}
