package kd.epm.eb.common.utils.convert;

public class Convert {
}
