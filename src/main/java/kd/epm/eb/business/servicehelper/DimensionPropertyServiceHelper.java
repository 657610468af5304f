package kd.epm.eb.business.servicehelper;

public class DimensionPropertyServiceHelper {

    private static final DimensionPropertyServiceHelper INSTANCE = new DimensionPropertyServiceHelper();

    public static DimensionPropertyServiceHelper getInstance() {
        return INSTANCE;
    }
}
