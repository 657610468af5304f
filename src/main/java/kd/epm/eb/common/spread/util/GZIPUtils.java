package kd.epm.eb.common.spread.util;

public class GZIPUtils {
}
