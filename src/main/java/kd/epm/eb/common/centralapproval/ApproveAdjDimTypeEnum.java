package kd.epm.eb.common.centralapproval;

/**
 * How the adjustable members of a dimension are given in an approval plan: TYPE_ONE by member level,
 * TYPE_TWO (org-like dimensions) by a level relative to the org field of the bill.
 */
public enum ApproveAdjDimTypeEnum {
    TYPE_ONE,
    TYPE_TWO;

    /**
     * Exact, case-sensitive match: only "Entity" and "Currency" are TYPE_TWO; null and any other
     * number are TYPE_ONE.
     */
    public static ApproveAdjDimTypeEnum getTypeByDimNumber(String dimNumber) {
        if ("Entity".equals(dimNumber) || "Currency".equals(dimNumber)) {
            return TYPE_TWO;
        }
        return TYPE_ONE;
    }

    /** Whether the members are given as a range of a member or by member level. */
    public enum RangeTypeEnum {
        LEVEL("1"),
        RANGE_MEMBER("2");

        private final String value;

        RangeTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * A null or unknown value gives null.
         */
        public static RangeTypeEnum getTypeByValue(String value) {
            for (RangeTypeEnum e : values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }
    }

    /** Levels of an org-like dimension relative to the bill's org. */
    public enum TypeTwoLevelEnum {
        /** the direct subordinates of the bill's orgs */
        ONE("1"),
        /** the members two levels below the bill's orgs */
        TWO("2"),
        /** the bill's orgs themselves */
        THREE("3"),
        /** the detail members under the bill's orgs */
        FOUR("4");

        private final String value;

        TypeTwoLevelEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * A null or unknown value gives null rather than a default level.
         */
        public static TypeTwoLevelEnum getLevelByValue(String value) {
            for (TypeTwoLevelEnum e : values()) {
                if (e.value.equals(value)) {
                    return e;
                }
            }
            return null;
        }
    }
}
