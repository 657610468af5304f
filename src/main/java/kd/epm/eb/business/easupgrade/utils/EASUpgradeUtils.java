package kd.epm.eb.business.easupgrade.utils;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * General helpers of the take-over from the budget system (EAS).
 */
public class EASUpgradeUtils {

    private EASUpgradeUtils() {
    }

    /**
     * The data center the source database link (isc_data_source) points at; null when the link
     * is gone.
     */
    public static String getDataCenter(Long easdbid) {
        // At most one link row is read, by id.
        DynamicObject link = QueryServiceHelper.queryOne("isc_data_source", "id,datacenter",
                new QFilter("id", "=", easdbid).toArray());
        return link == null ? null : link.getString("datacenter");
    }

    /**
     * The multi-language text of a source row: the column itself and its language columns
     * (_l1 English, _l2 simplified Chinese, _l3 traditional Chinese).
     */
    public static LocaleString getLocaleStr(Row row, String field) {
        LocaleString text = new LocaleString();
        String en = value(row, field + "_l1");
        String zhCn = value(row, field + "_l2");
        String zhTw = value(row, field + "_l3");
        // Each column is found by name ignoring case. A column the row lacks gives null.
        String plain = value(row, field);
        // Languages with no value are left unset, so a row without any of these columns gives an
        // empty LocaleString.
        if (en != null) {
            text.setLocaleValue_en(en);
        }
        if (zhTw != null) {
            text.setItem("zh_TW", zhTw);
        }
        // Simplified Chinese falls back to the plain column when there is no "_l2" value.
        String main = zhCn != null ? zhCn : plain;
        if (main != null) {
            text.setLocaleValue_zh_CN(main);
        }
        return text;
    }

    private static String value(Row row, String column) {
        // Without row metadata no column can be found, so every value is null.
        if (row.getRowMeta() == null) {
            return null;
        }
        for (String name : row.getRowMeta().getFieldNames()) {
            if (name.equalsIgnoreCase(column)) {
                // The first field whose name matches ignoring case is used.
                return row.getString(name);
            }
        }
        return null;
    }
}
