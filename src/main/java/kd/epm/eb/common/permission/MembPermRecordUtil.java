package kd.epm.eb.common.permission;

public class MembPermRecordUtil {
}
