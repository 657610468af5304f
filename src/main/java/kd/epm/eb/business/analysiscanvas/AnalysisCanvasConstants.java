/*
 * Holds the shared keys and codes used by the analysis canvas: model keys, component and chart
 * type ids, calculation and cache keys, cell-state flags, and error codes. It also defines small
 * enums that pair each state with the string code it is stored as. CalcType and OptType convert
 * incoming strings back to constants, with a fallback for unknown values.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Arrays;
import java.util.Optional;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public interface AnalysisCanvasConstants {

    /**
     * Keys that name the kinds of model a canvas works with.
     */
    String MODEL_VAR = "varModel";
    String MODEL_CHART = "chartModel";
    String MODEL_BIZ = "bizModel";
    String MODEL_TAB = "tabModel";
    String MODEL_TABLE = "tableModel";
    String MODEL_SELECT = "selectModel";
    String MODEL_REPORT = "reportModel";
    String MODEL_DUPONT = "dupontModel";
    String MODEL_PREDICT = "predictModel";

    // 普通滑块
    String TYPE_SLIDER = "slider";
    String TYPE_CHART = "chart";
    // 业务指标组件
    String TYPE_BIZINDICATOR = "bizindicator";
    String TYPE_TABLE = "table";
    String TYPE_TABLE2 = "table2";
    String TYPE_SELECT = "select";
    String TYPE_REPORT = "report";
    String TYPE_DUPONT = "dupont";
    String TYPE_DUPONT_NODE = "dupontnode";
    String TYPE_DUPONT_SYMBOL = "dupontsymbol";
    String TYPE_TAB = "tab";
    String TYPE_SUB_TAB = "subtab";
    String TYPE_PREDICT = "predict";
    String TYPE_IMAGE = "image";

    /* -------------------- 图表类型----------------------- */
    String CHART_BAR = "bar";
    String CHART_LINE = "line";
    String CHART_PIE = "pie";
    String CHART_ANNULAR = "annular";
    String CHART_PROGRESS = "progress";
    String CHART_BARLINE = "barLine";
    String CHART_SORT_BAR = "sortbar";
    String CHART_MAP = "map";
    String CHART_GAUGE = "gauge";

    String CALC_PARAM = "calcParam";
    String CALC_TYPE = "calcType";

    String VIEW_AREA = "viewArea";
    String SPREAD_MANAGER_CACHE_KEY = "spreadManagerCacheKey";
    String TEMPLATE_MODEL_CACHE_KEY = "templateModelCacheKey";
    String TEMPLATE_BASE_CACHE_KEY = "templateBaseCacheKey";
    /**
     * Short suffixes for the value, time and view entries of a member change.
     */
    String CHANGE_MEMBER_VALUE = "_v";
    String CHANGE_MEMBER_TIME = "_t";
    String CHANGE_MEMBER_VIEW = "_vw";
    String TRACE_ID = "traceId";



    /**
     * 单元格非叶子节点
     */
    int CELL_NOT_LEAF = 0;
    /**
     * 单元格是叶子节点
     */
    int CELL_IS_LEAF = 1;

    /**
     * 单元格数据被锁定
     */
    int CELL_DATA_LOCK = 2;

    /**
     * 单元格命中数据规则
     */
    int CELL_HAS_RULE = 4;

    /**
     * The two error code values, one of which is named as the case with close.
     */
    int CODE_ERR_NORMAL = 1;
    int CODE_ERR_WITH_CLOSE = 2;

    long PREDICT_ITEM_ID = 10000L;

    int MAX_NAME_LENGTH = 20;

    /**
     * Each status pairs a localized display name with its stored code, "1" for SAVE and "2" for
     * RELEASE. getName resolves the text through loadKDString on every call.
     */
    enum Status {
        SAVE(getSave(), "1"),
        RELEASE(getRelease(), "2");

        private MultiLangEnumBridge name;
        String value;

        Status(MultiLangEnumBridge name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name.loadKDString();
        }

        public String getValue() {
            return value;
        }

        /**
         * Each call builds a new bridge with a resource key in the epm-eb-business resources.
         */
        private static MultiLangEnumBridge getSave(){
            return new MultiLangEnumBridge("暂存", "AnalysisCanvasConstants_1", "epm-eb-business");
        }

        private static MultiLangEnumBridge getRelease(){
            return  new MultiLangEnumBridge("已发布", "AnalysisCanvasConstants_2", "epm-eb-business");
        }
    }

    /**
     * Stored codes: "1" for activated, "2" for unactivated.
     */
    enum BoxStatus {
        ACTIVATED("1"), UNACTIVATED("2");
        String value;

        BoxStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 空间类型
     */
    enum BoxType {
        /**
         * 基本空间
         */
        BASE("1"),
        /**
         * 沙盘空间
         */
        SANDBOX("2");

        String value;

        BoxType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Stored codes: "0" for self, "1" for share.
     */
    enum ShareType {
        SELF("0"), SHARE("1");
        String value;

        ShareType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Stored codes: "0" for fail, "1" for success.
     */
    enum ShareStatus {
        FAIL("0"), SUCCESS("1");
        String value;

        ShareStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 序列类型
     */
    enum SerialType {
        BOX, DIM
    }

    /**
     * 计算方式
     */
    enum CalcType {
        BASE,
        SAND;

        /**
         * Matches the constant name exactly and is case-sensitive. Null or unknown input falls
         * back to BASE, so "SAND" gives SAND but "sand" or null gives BASE.
         */
        public static CalcType find(String type) {
            Optional<CalcType> optional = Arrays.stream(CalcType.values())
                    .filter(k -> k.name().equals(type))
                    .findFirst();
            return optional.orElse(BASE);
        }
    }

    /**
     * 操作类型
     */
    enum OptType {
        INIT,
        CALC,
        DRILL,
        EXPAND,
        VIRTUAL,
        SELECTOR_CHANGE,
        REL_QUERY;

        /**
         * Uses the same exact-name matching, with CALC as the fallback. For example, "DRILL" gives
         * DRILL, while "drill" gives CALC.
         */
        public static OptType find(String type) {
            Optional<OptType> optional = Arrays.stream(OptType.values())
                    .filter(k -> k.name().equals(type))
                    .findFirst();
            return optional.orElse(CALC);
        }
    }
}
