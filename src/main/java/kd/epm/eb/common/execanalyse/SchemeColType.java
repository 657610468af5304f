package kd.epm.eb.common.execanalyse;

public class SchemeColType {
}
