/*
 * Checks that the report submit facade refuses bad requests before submitting anything. Each
 * refusal carries exactly one error message.
 */
package kd.epm.eb.business.report.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.report.dto.ReportSubmitRequest;
import kd.epm.eb.business.report.dto.ReportSubmitResponse;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;

/** The submit facade picks the way of submitting by type and refuses incomplete requests with an error response. */
class ReportSubmitAggServiceTest {

    private static ReportSubmitResponse submit(String type, Long modelId, ApproveBillSubMitInfo info) {
        ReportSubmitRequest request = new ReportSubmitRequest();
        request.setSubmitType(type);
        request.setModelId(modelId);
        request.setSubmitInfo(info);
        return ReportSubmitAggService.getInstance().submit(request);
    }

    @Test
    void incompleteRequestsAreRefused() {
        // A null request returns null rather than an error response.
        assertNull(ReportSubmitAggService.getInstance().submit(null));

        // An unknown submit type is refused with a message naming submitType.
        ReportSubmitResponse unknown = submit("mail", 13301L, new ApproveBillSubMitInfo());
        assertEquals(Collections.singletonList("参数submitType不正确。"), unknown.getErrorInfoList());

        // A known type with no model id counts as incomplete and gets the ERROR status.
        ReportSubmitResponse noModel = submit("report", null, new ApproveBillSubMitInfo());
        assertEquals(Collections.singletonList("提交参数不完整。"), noModel.getErrorInfoList());
        assertEquals(ReportSubmitResponse.SubmitStatusEnum.ERROR, noModel.getStatus());

        // Type and model id are present, but the submit info holds no reports.
        ReportSubmitResponse noReports = submit("report", 13301L, new ApproveBillSubMitInfo());
        assertEquals(Collections.singletonList("没有要提交的报表。"), noReports.getErrorInfoList());
    }
}
