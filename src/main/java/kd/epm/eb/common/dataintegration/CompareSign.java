package kd.epm.eb.common.dataintegration;

public class CompareSign {
}
