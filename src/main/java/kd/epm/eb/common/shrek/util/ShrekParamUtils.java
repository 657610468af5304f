package kd.epm.eb.common.shrek.util;

public class ShrekParamUtils {
}
