package kd.epm.eb.olap.service.biztemplate;

import java.util.List;

import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapWriteOption;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * The save step of a business flow: saves the request with the write option set and gives the
 * cells that changed.
 */
public class SaveBizTemplate {

    /**
     * Null until set; doService passes it on as it stands.
     */
    private OlapWriteOption olapWriteOption;

    public static SaveBizTemplate newInstance() {
        return new SaveBizTemplate();
    }

    public void setOlapWriteOption(OlapWriteOption olapWriteOption) {
        this.olapWriteOption = olapWriteOption;
    }

    /**
     * Each call saves with the option set last on this instance.
     */
    public List<BGCell> doService(SaveRequest request) {
        return OlapCommService.getInstance().save(request, olapWriteOption);
    }
}
