package kd.epm.eb.spread.template.afix.serializer;

public class FixtemplateSerializerUtil {
}
