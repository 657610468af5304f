/*
 * Carries one target as six Strings behind plain accessors, with no checks or conversion. Its
 * dimView is a single String, while PredModel keeps views as a Map<String, Long>, so copying
 * between them needs parsing.
 */
package kd.epm.eb.business.forecast.model;

import java.io.Serializable;

/**
 * A value to forecast: its member combination (hash and number), the sample combination and unit.
 */
public class PredTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String hashId;
    private String number;
    private String sampleNumber;
    /**
     * Text like the other dataUnit fields; QueryService.getCellValue returns the value unscaled
     * when its BigDecimal unit is null or zero, so an absent or zero unit leaves values as read.
     */
    private String dataUnit;
    private String dimView;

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

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSampleNumber() {
        return sampleNumber;
    }

    public void setSampleNumber(String sampleNumber) {
        this.sampleNumber = sampleNumber;
    }

    public String getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(String dataUnit) {
        this.dataUnit = dataUnit;
    }

    public String getDimView() {
        return dimView;
    }

    public void setDimView(String dimView) {
        this.dimView = dimView;
    }
}
