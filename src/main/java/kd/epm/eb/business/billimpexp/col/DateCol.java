/*
 * Converts date fields between Date values and yyyy-MM-dd text.
 */
package kd.epm.eb.business.billimpexp.col;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * 日期列：导出时 format 为 true 则写成“yyyy-MM-dd”文本，否则保留日期值；导入接受日期或该格式的文本。
 */
public class DateCol extends ExcelCol {

    private static final String PATTERN = "yyyy-MM-dd";

    private boolean format;

    public void setFormat(boolean format) {
        this.format = format;
    }

    public boolean isFormat() {
        return format;
    }

    @Override
    protected Object getVal2Show(Object val) {
        if (format && val instanceof Date) {
            // A new SimpleDateFormat is created on every call because that class is not
            // thread-safe.
            return new SimpleDateFormat(PATTERN).format((Date) val);
        }
        return val;
    }

    @Override
    public Object checkAndConverData(Object val) {
        // Blank input becomes null (or throws if required); a cell that already holds a Date is
        // kept as it is.
        Object result = super.checkAndConverData(val);
        if (result == null || result instanceof Date) {
            return result;
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat(PATTERN);
            // Strict parsing rejects out-of-range parts such as month 13 instead of rolling them
            // into the next year.
            dateFormat.setLenient(false);
            return dateFormat.parse(result.toString().trim());
        } catch (ParseException e) {
            throwError(ResManager.loadKDString("日期格式错误，应为yyyy-MM-dd", "DateCol_1", "epm-eb-business", new Object[0]));
            return null;
        }
    }
}
