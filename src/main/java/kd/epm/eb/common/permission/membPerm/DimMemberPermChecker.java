package kd.epm.eb.common.permission.membPerm;

public class DimMemberPermChecker {
}
