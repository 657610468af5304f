package kd.epm.eb.common.utils.excelImport;

public class POIUtils {
}
