/*
 * Describes a factor's data source as seven Strings behind plain accessors, with no validation.
 * model and dataset are kept as text, while QueryService.queryCurrData reads by long model and
 * dataset ids, so such text has to be resolved to ids first.
 */
package kd.epm.eb.business.forecast.model;

import java.io.Serializable;

/**
 * A factor that explains a forecast target: where its values come from.
 */
public class PredFactor implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String hashId;
    private String model;
    private String dataset;
    private String dimView;
    private String dimConf;
    /**
     * A String here, while QueryService.getCellValue takes a BigDecimal unit and divides only when
     * it is non-null and non-zero; for example 12500 with unit 1000 gives 12.5000000000.
     */
    private String dataUnit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHashId() {
        return hashId;
    }

    public void setHashId(String hashId) {
        this.hashId = hashId;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }

    public String getDimConf() {
        return dimConf;
    }

    public void setDimConf(String dimConf) {
        this.dimConf = dimConf;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }
}
