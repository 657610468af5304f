// Stand-in for the host platform's type kd.bos.entity.format.FormatFactory.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;

/** The formatter of each format type. */
public class FormatFactory {

    public static IFormatter get(FormatTypes type) {
        if (type == null) {
            return null;
        }
        switch (type) {
            case Date:
                return f -> new SimpleDateFormat("yyyy-MM-dd");
            case Time:
                return f -> new SimpleDateFormat("HH:mm:ss");
            default:
                return FormatFactory::number;
        }
    }

    private static Format number(FormatObject f) {
        if (f == null) {
            return null;
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator(f.getDecimalPoint());
        symbols.setGroupingSeparator(f.getGroupingSeparator());
        DecimalFormat format = new DecimalFormat("#,##0", symbols);
        format.setGroupingSize(f.getGroupingSize());
        format.setGroupingUsed(f.getGroupingSize() > 0);
        format.setMinimumFractionDigits(f.getDecimalPlaces());
        format.setMaximumFractionDigits(f.getDecimalPlaces());
        return format;
    }
}
