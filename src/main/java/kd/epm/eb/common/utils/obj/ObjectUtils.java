package kd.epm.eb.common.utils.obj;

public class ObjectUtils {
}
