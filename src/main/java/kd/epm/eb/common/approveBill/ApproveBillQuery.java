package kd.epm.eb.common.approveBill;

public class ApproveBillQuery {

    private static final ApproveBillQuery INSTANCE = new ApproveBillQuery();

    private ApproveBillQuery() {
    }

    public static ApproveBillQuery getInstance() {
        return INSTANCE;
    }

}
