package kd.epm.eb.common.shrek.service.impl;

public class ShrekMember {
}
