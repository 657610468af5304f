/*
 * Carries the shared scope of a report-process request (model, view, period, data type and
 * version) plus the template-and-org pairs it covers. Only the pair list can change after
 * construction.
 */
package kd.epm.eb.common.reportprocess.entity.request;

import java.util.List;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

public class BaseRptProcessRequest {
    private List<TemplateEntityDto> templateEntityDtoList;
    private Long modelId;
    private Long viewId;
    private Long periodId;
    private Long dataTypeId;
    private Long versionId;

    /**
     * After this constructor only the pair list can be set; the five scope ids have no setters and
     * stay null.
     */
    public BaseRptProcessRequest() {
    }

    /**
     * Keeps the passed list without copying it, so later changes the caller makes to that list
     * show through the getter.
     */
    public BaseRptProcessRequest(Long modelId, Long viewId, Long periodId, Long dataTypeId, Long versionId, List<TemplateEntityDto> templateEntityDtoList) {
        this.modelId = modelId;
        this.viewId = viewId;
        this.periodId = periodId;
        this.dataTypeId = dataTypeId;
        this.versionId = versionId;
        this.templateEntityDtoList = templateEntityDtoList;
    }

    public List<TemplateEntityDto> getTemplateEntityDtoList() {
        return templateEntityDtoList;
    }

    public void setTemplateEntityDtoList(List<TemplateEntityDto> templateEntityDtoList) {
        this.templateEntityDtoList = templateEntityDtoList;
    }

    public Long getModelId() {
        return modelId;
    }

    public Long getViewId() {
        return viewId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public Long getDataTypeId() {
        return dataTypeId;
    }

    public Long getVersionId() {
        return versionId;
    }
}
