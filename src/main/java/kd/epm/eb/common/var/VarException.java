package kd.epm.eb.common.var;

public class VarException extends RuntimeException {
}
