package kd.epm.eb.common.utils.control;

public class ConditionUtils {
}
