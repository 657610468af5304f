package kd.epm.eb.common.entity.memberF7;

public class BaseF7Parameter {
}
