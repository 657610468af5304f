package kd.epm.eb.business.forecast;

public class PredictRecordService {

    private static final PredictRecordService INSTANCE = new PredictRecordService();

    public static PredictRecordService getInstance() {
        return INSTANCE;
    }
}
