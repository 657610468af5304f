/*
 * Defines the overall results of an examine check, each with a stored index, a multilingual
 * description and a pass flag; the static worse method ranks two results against each other.
 */
package kd.epm.eb.common.examine.enums;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * Result of an examine check, from best to worst; the index is stored in "status".
 */
public enum ExamineCheckResultEnum {
    /**
     * Pass, NoExamine, Annotation and NoPassIgnore carry pass true; the last three constants carry
     * false.
     */
    Pass(10, new MultiLangEnumBridge("通过", "ExamineCheckResultEnum_0", "epm-eb-common"), true),
    /**
     * NoExamine has index 60 but is declared second, and worse ranks by declaration position, not
     * by index.
     */
    NoExamine(60, new MultiLangEnumBridge("无校验", "ExamineCheckResultEnum_1", "epm-eb-common"), true),
    Annotation(20, new MultiLangEnumBridge("已批注", "ExamineCheckResultEnum_2", "epm-eb-common"), true),
    NoPassIgnore(30, new MultiLangEnumBridge("不通过（可忽略）", "ExamineCheckResultEnum_3", "epm-eb-common"), true),
    NoPassCanAnnotation(40, new MultiLangEnumBridge("不通过（可批注）", "ExamineCheckResultEnum_4", "epm-eb-common"), false),
    NoPass(50, new MultiLangEnumBridge("不通过", "ExamineCheckResultEnum_5", "epm-eb-common"), false),
    OverRange(70, new MultiLangEnumBridge("校验范围过大，请缩小范围后再校验", "ExamineCheckResultEnum_6", "epm-eb-common"), false);

    private final int index;
    private final MultiLangEnumBridge description;
    private final boolean pass;

    ExamineCheckResultEnum(int index, MultiLangEnumBridge description, boolean pass) {
        this.index = index;
        this.description = description;
        this.pass = pass;
    }

    public int getIndex() {
        return index;
    }

    public MultiLangEnumBridge getDescription() {
        return description;
    }

    public boolean isPass() {
        return pass;
    }

    /** Whether the candidate result is worse than the current one (a null current counts as best). */
    public static boolean worse(ExamineCheckResultEnum current, ExamineCheckResultEnum candidate) {
        if (candidate == null) {
            return false;
        }
        // Ranks by ordinal: worse(Annotation, NoPass) compares 5 with 2 and gives true,
        // worse(NoPass, Annotation) gives false, and two equal results give false.
        return current == null || candidate.ordinal() > current.ordinal();
    }
}
