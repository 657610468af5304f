/*
 * Reads per-model settings from eb_modelparameter and the model's report type from epm_model, and
 * keeps per-thread export and import contexts. Each switch goes through param, which looks up the
 * parameter row by model and number; flag or the page-size parse then turns the text into a value,
 * with a fallback when it is missing or unusable. The contexts live in ThreadLocals, so a value
 * put on a thread stays there until the matching remove call.
 */
package kd.epm.eb.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.analysereport.pojo.VarExportContext;
import kd.epm.eb.common.analysereport.pojo.VarImportContext;
import kd.epm.eb.common.enums.ApplicationTypeEnum;

/**
 * Model switches read from the model parameters (eb_modelparameter: model, number, value) and the
 * thread's variable export / import contexts.
 */
public final class CommonUtils {

    private static final ThreadLocal<VarExportContext> EXPORT = new ThreadLocal<>();
    private static final ThreadLocal<VarImportContext> IMPORT = new ThreadLocal<>();

    private CommonUtils() {
    }

    /**
     * Null when no row matches the model and number, which makes every caller use its fallback.
     */
    private static String param(Long modelId, String number) {
        DynamicObject row = QueryServiceHelper.queryOne("eb_modelparameter", "value",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "=", number)});
        return row == null ? null : row.getString("value");
    }

    /**
     * Missing or blank text gives def; otherwise only "1" or "true" (any case, trimmed) count as
     * on, so "0", "yes" or " TRUE " give false, false, true, whatever def was.
     */
    private static boolean flag(Long modelId, String number, boolean def) {
        String v = param(modelId, number);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        return "1".equals(v.trim()) || "true".equalsIgnoreCase(v.trim());
    }

    /** Whether member permissions are checked when data comes from the consolidation system. */
    public static boolean checkBcmJCDataPerm(Long modelId, boolean def) {
        return flag(modelId, "bcmjcdataperm", def);
    }

    /** Whether member permissions are checked on account-formula data. */
    public static boolean checkVBudDataPerm(Long modelId, boolean def) {
        return flag(modelId, "vbuddataperm", def);
    }

    /** Whether data integration filters by the user's member permissions. */
    public static boolean integraitonFilterswitch(Long modelId) {
        return flag(modelId, "integrationfilter", false);
    }

    /** How many organisations data integration handles per page (500 unless set). */
    public static int integraitonOrgPageSize(Long modelId) {
        // A missing value and text that is not an int, such as "abc" or "500.0", both give 500; a
        // value that parses, such as "0" or "-1", is returned as it is.
        String v = param(modelId, "integrationorgpagesize");
        try {
            return v == null ? 500 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return 500;
        }
    }

    /**
     * True when at least one eb_businessmodel row points at the model.
     */
    public static boolean hasBusinessModel(Long modelId) {
        return QueryServiceHelper.exists("eb_businessmodel", new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /**
     * False when the model row is missing; otherwise the stored reporttype text must equal the
     * enum's index exactly.
     */
    private static boolean isReportType(Long modelId, ApplicationTypeEnum app) {
        DynamicObject row = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter[]{new QFilter("id", "=", modelId)});
        return row != null && app.getIndex().equals(row.getString("reporttype"));
    }

    public static boolean isBgModel(long modelId) {
        return isReportType(modelId, ApplicationTypeEnum.BG);
    }

    public static boolean isBgmdModel(Long modelId) {
        return isReportType(modelId, ApplicationTypeEnum.BGMD);
    }

    public static VarExportContext getVarExportContext() {
        return EXPORT.get();
    }

    /**
     * Replaces any context already on this thread; other threads never see it.
     */
    public static void putVarExportContext(VarExportContext context) {
        EXPORT.set(context);
    }

    public static void removeVarExportContext() {
        EXPORT.remove();
    }

    public static VarImportContext getVarImportContext() {
        return IMPORT.get();
    }

    public static void putVarImportContext(VarImportContext context) {
        IMPORT.set(context);
    }

    public static void removeVarImportContext() {
        IMPORT.remove();
    }
}
