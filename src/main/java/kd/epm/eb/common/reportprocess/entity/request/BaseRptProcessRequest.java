package kd.epm.eb.common.reportprocess.entity.request;

import java.util.List;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;

public class BaseRptProcessRequest {
    private List<TemplateEntityDto> templateEntityDtoList;

    public List<TemplateEntityDto> getTemplateEntityDtoList() {
        return templateEntityDtoList;
    }

    public void setTemplateEntityDtoList(List<TemplateEntityDto> templateEntityDtoList) {
        this.templateEntityDtoList = templateEntityDtoList;
    }

}
