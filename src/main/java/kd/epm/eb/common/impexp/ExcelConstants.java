package kd.epm.eb.common.impexp;

public enum ExcelConstants {
    IndexedColorsMap;
}
