/*
 * Plain serializable holder of an RPA scheme's settings, filled and read only through getters and
 * setters. Every id, its own and the integration's included, is a primitive long, so an unset one
 * reads 0 rather than null. Every text and date field reads null until set. Nothing here validates
 * a value or derives one value from another.
 */
package kd.epm.eb.business.rpa.entity;

import java.io.Serializable;
import java.util.Date;

/**
 * An RPA scheme (eb_rpa_scheme): the robot and process that fetch a workbook, where it is put and read, and the model, period and organisations it fills.
 */
public class RpaScheme implements Serializable {

    /**
     * Java serialization checks this on reading; changing it makes earlier serialized schemes
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private long id;
    private String number;
    private String name;
    private String description;
    /**
     * Held as text; RpaConstants.Status gives "1" for ENABLE and "0" for DISABLE, but the setter
     * accepts any string.
     */
    private String status;
    private String rpaRobot;
    private String rpaProcess;
    /**
     * Primitive, whereas RpaEntityRef keeps its rpaInteId as a nullable Long; a scheme with no
     * integration set reports 0.
     */
    private long rpaInteId;
    private long modelId;
    private long bizModelId;
    private long dataTypeId;
    private long versionId;
    private long periodId;
    private String exportPath;
    private String installPath;
    private String fileName;
    /**
     * Plain text, not an RpaConstants.FileType, so nothing here limits it to the xls or xlsx
     * extensions.
     */
    private String fileType;
    private String sheetName;
    /**
     * Plain text; this class does not parse or check its content.
     */
    private String createIni;
    /**
     * Template and organisation are kept as strings, not as long ids like the model and period
     * fields above.
     */
    private String template;
    private String entity;
    /**
     * Creator and modifier are primitive longs, so an unset user reads 0.
     */
    private long creater;
    /**
     * Dates are stored by reference, so changing a Date after setting it changes the scheme's
     * value.
     */
    private Date createTime;
    private long modifier;
    private Date modifyTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRpaRobot() {
        return rpaRobot;
    }

    public void setRpaRobot(String rpaRobot) {
        this.rpaRobot = rpaRobot;
    }

    public String getRpaProcess() {
        return rpaProcess;
    }

    public void setRpaProcess(String rpaProcess) {
        this.rpaProcess = rpaProcess;
    }

    public long getRpaInteId() {
        return rpaInteId;
    }

    public void setRpaInteId(long rpaInteId) {
        this.rpaInteId = rpaInteId;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(long bizModelId) {
        this.bizModelId = bizModelId;
    }

    public long getDataTypeId() {
        return dataTypeId;
    }

    public void setDataTypeId(long dataTypeId) {
        this.dataTypeId = dataTypeId;
    }

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public String getExportPath() {
        return exportPath;
    }

    public void setExportPath(String exportPath) {
        this.exportPath = exportPath;
    }

    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getCreateIni() {
        return createIni;
    }

    public void setCreateIni(String createIni) {
        this.createIni = createIni;
    }

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public long getCreater() {
        return creater;
    }

    public void setCreater(long creater) {
        this.creater = creater;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
