/*
 * Checks that interModelDataUpload refuses a request at each step of a setup that is built up bit
 * by bit, with a message naming what is missing or wrong. The test starts with no scheme, then
 * adds the models and scheme, the target version, an expired receive window and finally a current
 * one, and checks one refusal after each step.
 */
package kd.epm.eb.business.apiservice;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.epm.eb.TestStore.save;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

class DataUploadServiceTest {

    /**
     * Milliseconds in one day, used to place receive windows before and after now.
     */
    private static final long DAY = 24L * 3600 * 1000;

    /**
     * Builds a request for scheme DUS_P5 and period FY2024.M01. entities is spliced raw into the
     * JSON array, so "" gives an empty org list and "\"T1\"" gives one org.
     */
    private static String request(String srcVersion, String tarVersion, String entities) {
        return "{\"schemeNumber\":\"DUS_P5\",\"periodNumbers\":[\"FY2024.M01\"],\"srcVersion\":\"" + srcVersion
                + "\",\"tarVersion\":\"" + tarVersion + "\",\"isLock\":false,\"tarEntityNumbers\":[" + entities + "]}";
    }

    /**
     * Expects a KDBizException whose message contains text, and prints the message if it does not.
     */
    private static void refused(String text, Executable call) {
        KDBizException e = assertThrows(KDBizException.class, call);
        assertTrue(e.getMessage().contains(text), e.getMessage());
    }

    @Test
    void uploadRequestsAreCheckedAgainstTheSchemeVersionsAndOrgs() {
        DataUploadService service = DataUploadService.getInstance();
        // No scheme numbered DUS_P5 exists yet, so the message names it.
        refused("DUS_P5", () -> service.interModelDataUpload(request("V1", "V2", "\"T1\"")));

        DynamicObject src = save("epm_model", "number", "DUS_SRC");
        DynamicObject tar = save("epm_model", "number", "DUS_TAR");
        save("epm_dimension", "model", src.getLong("id"), "number", "Version", "dseq", 1);
        save("epm_dimension", "model", tar.getLong("id"), "number", "Version", "dseq", 1);
        save("epm_dimension", "model", tar.getLong("id"), "number", "Entity", "dseq", 2);
        save("epm_versionmembertree", "model", src.getLong("id"), "number", "V1", "name", "Plan");
        save("eb_modelupload", "number", "DUS_P5", "srcmodel", src, "tarmodel", tar);

        // V9 is not a Version member of the source model.
        refused("V9", () -> service.interModelDataUpload(request("V9", "V2", "\"T1\"")));
        // V1 exists in the source model, but the target model has no V2 yet.
        refused("V2", () -> service.interModelDataUpload(request("V1", "V2", "\"T1\"")));

        DynamicObject tarV2 = save("epm_versionmembertree", "model", tar.getLong("id"), "number", "V2", "name", "Actual");
        Date now = new Date();
        // a receive parameter that expired yesterday does not count
        save("eb_receiveparameter", "model", tar.getLong("id"), "version", tarV2,
                "startdate", new Date(now.getTime() - 9 * DAY), "enddate", new Date(now.getTime() - DAY));
        refused("V2", () -> service.interModelDataUpload(request("V1", "V2", "\"T1\"")));
        // This window runs from a day ago to a day ahead, so it includes now and satisfies the
        // version check.
        save("eb_receiveparameter", "model", tar.getLong("id"), "version", tarV2,
                "startdate", new Date(now.getTime() - DAY), "enddate", new Date(now.getTime() + DAY));

        // With the version checks passed, an empty target org list is refused on its own.
        refused("目标组织", () -> service.interModelDataUpload(request("V1", "V2", "")));
        // T1 is not an Entity member of the target model, so the message names it.
        refused("T1", () -> service.interModelDataUpload(request("V1", "V2", "\"T1\"")));
    }
}
