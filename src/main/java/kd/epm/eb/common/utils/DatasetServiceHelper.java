package kd.epm.eb.common.utils;

public class DatasetServiceHelper {
}
