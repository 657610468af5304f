package kd.epm.eb.business.utils;

public class WorkFlowUtil {

    private WorkFlowUtil() {
    }
}
