package kd.epm.eb.common.utils.base;

public class ObjUtils {
}
