package kd.epm.eb.common.dao.formula.service;

public class FelExpress {
}
