package kd.epm.eb.business.forecast.helper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Labels of the time axis of forecast charts. A point is a time in milliseconds; its label follows
 * the period type: 1 year ("2024"), 2 half year ("2024H1"), 3 quarter ("2024Q3"), other month
 * ("2024-03").
 */
public class ForecastChartHelper {

    private ForecastChartHelper() {
    }

    public static List<String> formatTime(List<Long> times, Integer periodType) {
        List<String> labels = new ArrayList<>(times == null ? 0 : times.size());
        if (times == null) {
            return labels;
        }
        // A null period type is labelled by month.
        int type = periodType == null ? 4 : periodType;
        // Calendar uses the default time zone, so a time near a period boundary may be labelled
        // with the adjacent period on another zone.
        Calendar calendar = Calendar.getInstance();
        for (Long time : times) {
            if (time == null) {
                // An empty label keeps the labels at the same positions as the times.
                labels.add("");
                continue;
            }
            calendar.setTimeInMillis(time);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
            int month = calendar.get(Calendar.MONTH) + 1;
            switch (type) {
                case 1:
                    labels.add(String.valueOf(year));
                    break;
                case 2:
                    labels.add(year + "H" + (month <= 6 ? 1 : 2));
                    break;
                case 3:
                    // Months 1 to 3 give Q1; for example, month 8 gives (8 - 1) / 3 + 1 = 3.
                    labels.add(year + "Q" + ((month - 1) / 3 + 1));
                    break;
                default:
                    labels.add(String.format("%d-%02d", year, month));
                    break;
            }
        }
        return labels;
    }
}
