package kd.epm.eb.business.model.preDimensionHelper;

public class DimensionXmlFactory {

    private DimensionXmlFactory() {
    }
}
