package kd.epm.eb.common.entity.property;

public class CustomPropertyUtils {
}
