package kd.epm.eb.common.examine.enums;

/**
 * When an examine check runs: checking in a list, or on commit.
 */
public enum ExamineExecTypeEnum {
    /**
     * Carries no index; only the name and declaration order tell the constants apart.
     */
    CheckInList,
    Commit;
}
