/*
 * Inserts an operation-log row, records two detail entries in a LogStats, saves them with
 * saveDetailLog and reads the stored bytes back. The stored value is gzip-compressed JSON holding
 * an array of two entries. The model entry comes first and the result entry, carrying the stats'
 * text, comes last, while the operation row's fhaslogs flag goes from "0" to "1". The read is
 * polled because the detail row may appear after saveDetailLog returns.
 */
package kd.epm.eb.control.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.db.DB;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonShowDetail;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.control.eums.ControlLogTypeEnum;

/** A control run's detail log is stored compressed under its operation, the result entry last, and the operation marked as having logs. */
class BgControlLogUtilsTest {

    /**
     * Tries up to 100 times with 50 ms between, about 5 seconds in all; null means the row never
     * appeared, and assertNotNull then fails.
     */
    private static byte[] storedLogs(long id) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            byte[] logs = DB.query(BgBaseConstant.epm, "select flogs from t_eb_bgcontrollogdetail where fid = ?", new Object[]{id},
                    (ResultSet rs) -> rs.next() ? rs.getBytes(1) : null);
            if (logs != null) {
                return logs;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * Reads 4 KB at a time until read returns -1 at the end of the stream, then decodes the bytes
     * as UTF-8.
     */
    private static String gunzip(byte[] data) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void detailLogsAreStoredWithTheResultLast() throws Exception {
        // The row starts with fhaslogs "0" so the last assertion can see it change to "1".
        DB.execute(BgBaseConstant.epm, "insert into t_eb_bgcontroloperlog (fid, fhaslogs) values (?, ?)", new Object[]{12201L, "0"});
        LogStats stats = new LogStats("control");
        stats.add("check balance");
        // The result entry is added before the model entry; the stored array is expected in the
        // other order, with the result last.
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLRESULT, 1, "ok", "passed", new CommonShowDetail("result"), false);
        BgControlLogUtils.addDetail(stats, ControlLogTypeEnum.CONTROLMODEL, 1, "model", "model found", new CommonShowDetail("model"), false, 0);

        BgControlLogUtils.saveDetailLog(12201L, stats, LogFactory.getLog(BgControlLogUtilsTest.class));

        byte[] stored = storedLogs(12201L);
        assertNotNull(stored);
        JSONArray logs = JSON.parseArray(gunzip(stored));
        assertEquals(2, logs.size());
        assertEquals(ControlLogTypeEnum.CONTROLMODEL.getNumber(), logs.getJSONObject(0).getString("type"));
        // lineCount 1 matches the single line passed for the model entry.
        assertEquals(1, logs.getJSONObject(0).getIntValue("lineCount"));
        assertEquals(ControlLogTypeEnum.CONTROLRESULT.getNumber(), logs.getJSONObject(1).getString("type"));
        // Text added to the stats before the entries ends up in the result entry.
        assertTrue(logs.getJSONObject(1).toJSONString().contains("check balance"));
        assertEquals("1", DB.query(BgBaseConstant.epm, "select fhaslogs from t_eb_bgcontroloperlog where fid = ?", new Object[]{12201L},
                (ResultSet rs) -> rs.next() ? rs.getString(1) : null));
    }
}
