package kd.epm.eb.common.decompose;

public class DynamicObjectUtil {
}
