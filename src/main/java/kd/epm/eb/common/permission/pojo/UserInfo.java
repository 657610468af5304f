package kd.epm.eb.common.permission.pojo;

public class UserInfo {
}
