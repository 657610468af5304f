package kd.epm.eb.business.rpa.dao;

public class RpaIntegrationCellDao {

    private static final RpaIntegrationCellDao INSTANCE = new RpaIntegrationCellDao();

    public static RpaIntegrationCellDao getInstance() {
        return INSTANCE;
    }
}
