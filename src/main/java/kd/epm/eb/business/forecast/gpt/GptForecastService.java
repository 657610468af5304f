package kd.epm.eb.business.forecast.gpt;

public class GptForecastService {

    private static final GptForecastService INSTANCE = new GptForecastService();

    public static GptForecastService getInstance() {
        return INSTANCE;
    }
}
