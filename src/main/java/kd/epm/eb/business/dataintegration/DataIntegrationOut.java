package kd.epm.eb.business.dataintegration;

import kd.epm.eb.business.dataintegration.entity.DataIntegration;
import kd.epm.eb.common.dataintegration.DataIntegrationType;

/**
 * An output scheme: a custom scheme that writes the model's data out to a target table, keyed by
 * its primary-key field, optionally into a model of the external system.
 */
public class DataIntegrationOut extends DataIntegration {

    private static final long serialVersionUID = 1L;

    private String mainPkField;
    private String easModelNumber;
    private String easEditStatus;

    /**
     * Every output scheme is typed OUTPUT here, and setIntegrationType can still change it later.
     * getScheme is inherited, so it still reports CUSTOM.
     */
    public DataIntegrationOut() {
        setIntegrationType(DataIntegrationType.OUTPUT);
    }

    public String getMainPkField() {
        return mainPkField;
    }

    public void setMainPkField(String mainPkField) {
        this.mainPkField = mainPkField;
    }

    public String getEasModelNumber() {
        return easModelNumber;
    }

    public void setEasModelNumber(String easModelNumber) {
        this.easModelNumber = easModelNumber;
    }

    public String getEasEditStatus() {
        return easEditStatus;
    }

    public void setEasEditStatus(String easEditStatus) {
        this.easEditStatus = easEditStatus;
    }
}
