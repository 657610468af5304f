package kd.epm.eb.business.userselect;

public class UserSelectUtils {

    private UserSelectUtils() {
    }
}
