package kd.epm.eb.common.reportprocess.helper;

public class MemberHelper {
}
