package kd.epm.eb.common.utils.adjustdecompose;

public class AdjustServiceHelper {
}
