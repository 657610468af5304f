package kd.epm.eb.common.utils.control;

public class Centralized {
}
