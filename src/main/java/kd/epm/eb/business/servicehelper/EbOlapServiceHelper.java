/*
 * Runs OLAP select queries against a cube catalog and either folds the whole result into a map or
 * hands back the open reader and connection for streaming. Both query paths get a connection
 * through getOlapConnection, force null-excluding results, then execute the command. On any
 * exception they log it and rethrow a KDBizException carrying the cause message. queryData closes
 * the reader and connection itself, while queryDataReByConn leaves that to the caller.
 */
package kd.epm.eb.business.servicehelper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.olapdao.ConnectionManager;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.LogUtils;
import kd.epm.eb.common.utils.StringUtils;

public class EbOlapServiceHelper implements Serializable {

	private static final LogUtils log =LogUtils.getInstance(EbOlapServiceHelper.class);

    public static EbBatchSave getBatchSave(){
        return new EbBatchSave();
    }

    /**
     * Separator placed between dimension member values when queryData builds a cell key; the loop
     * writes the same literal inline.
     */
    public static final String OLAPDATASEPARATION = "!!";

    /**
     * Each row's key is its dimension values joined by the separator, and its value is the first
     * column only. Example: one measure and dimensions [entity, account] give a values array of
     * length 3, so a row [100, E1, A1] becomes key E1!!A1 mapped to 100. A later row with the same
     * key overwrites the earlier one. Null query info or an empty catalog yields an empty map.
     */
    public static Map<String, Object> queryData(SelectCommandInfo queryInfo, String cubecatalog) {
        Map<String, Object> cellSets = new HashMap(16);
        if (queryInfo != null && !StringUtils.isEmpty(cubecatalog)) {
            OlapConnection conn = null;
            OlapDataReader cs = null;

            try {
                conn = getOlapConnection(cubecatalog);
                conn.Open();
                queryInfo.setExcludeNull(Boolean.valueOf(true));
                OlapCommand cmd = new OlapCommand(conn, queryInfo);
                cs = cmd.ExecuteReader();
                List<String> list = queryInfo.getMeasures();
                Object[] values = new Object[queryInfo.getDimensions().size() + list.size()];
                StringBuilder sb = new StringBuilder();

                while(cs.next()) {
                    cs.getValues(values);
                    // Rows whose first value is null are skipped, so no key is added for them.
                    if (values[0] != null) {
                        // The loop treats the columns after the first list.size() positions as
                        // dimension values, so the measure columns are expected to come first.
                        int i = list.size();

                        for(int size = values.length; i < size; ++i) {
                            if (i == size - 1) {
                                sb.append(values[i].toString());
                            } else {
                                sb.append(values[i].toString()).append("!!");
                            }
                        }

                        cellSets.put(sb.toString(), values[0]);
                        // Clearing the builder lets it be reused for the next row's key.
                        sb.setLength(0);
                    }
                }
            } catch (Exception ex) {
                log.error("budget-olap-log : ","budget olap query error:", ex);
                throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0", "epm-eb-business", new Object[]{ex.getMessage()}));
            } finally {
                // The reader is closed before the connection it was read through.
                ShrekOlapUtils.close(new Object[]{cs});
                ShrekOlapUtils.close(new Object[]{conn});
            }
        }

        return cellSets;
    }

    /**
     * 返回reader 和 conn ，用于遍历大数据量olap结果集
     */
    public static Map<String, Object> queryDataReByConn(SelectCommandInfo queryInfo, String cubecatalog) {
        // Returns null, not an empty map, when the query info is null or the catalog is empty.
        if (queryInfo != null && !StringUtils.isEmpty(cubecatalog)) {
            OlapDataReader cs = null;
            OlapConnection conn = null;
            Map<String, Object> map = new HashMap<>(8);
            try {
                conn = getOlapConnection(cubecatalog);
                conn.Open();
                queryInfo.setExcludeNull(Boolean.valueOf(true));
                OlapCommand cmd = new OlapCommand(conn, queryInfo);
                cs = cmd.ExecuteReader();
                // The keys cs and conn hold the open reader and connection, and the caller must
                // close both after iterating.
                map.put("cs",cs);
                map.put("conn",conn);
            } catch (Exception ex) {
                log.error("budget-olap-log : ","budget olap query error:", ex);
                // On failure nothing is returned, so both resources are closed here before
                // rethrowing.
                ShrekOlapUtils.close(new Object[]{cs});
                ShrekOlapUtils.close(new Object[]{conn});
                throw new KDBizException(ResManager.loadResFormat("olap查询失败：%1", "EbOlapServiceHelper_0", "epm-eb-business", new Object[]{ex.getMessage()}));
            }
            return map;
        }
        return null;
    }

    public static OlapConnection getOlapConnection(String cube) {
        // The cube name is passed as both arguments of getConnection.
        return ConnectionManager.getInstance().getConnection(cube, cube);
    }
}
