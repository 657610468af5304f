package kd.epm.eb.common.message;

public class MessageUtils {
}
