package kd.epm.eb.common.member.f7;

public class F7TreeUtils {
}
