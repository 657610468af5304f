package kd.epm.eb.business.forecast.helper;

public class ForecastChartHelper {

    private ForecastChartHelper() {
    }
}
