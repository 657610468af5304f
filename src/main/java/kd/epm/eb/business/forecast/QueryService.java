package kd.epm.eb.business.forecast;

public class QueryService {

    private static final QueryService INSTANCE = new QueryService();

    public static QueryService getInstance() {
        return INSTANCE;
    }
}
