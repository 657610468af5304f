/*
 * Saves a base box and a sandbox box, both unactivated, on one canvas. It checks that
 * loadActivated falls back to the base box when none is active. It then checks that
 * updateActivatedBox makes the sandbox the box loadActivated returns.
 */
package kd.epm.eb.business.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

/** updateActivatedBox writes T_EB_ANALYSISCANVAS_BOX by SQL over the boxes saved through the ORM. */
class AnalysisCanvasBoxServiceActivateTest {

    @Test
    void activatingASandboxDeactivatesTheOthers() {
        // This canvas id differs from the ones used in AnalysisCanvasBoxServiceTest, so their
        // boxes do not mix.
        long canvas = 8_570_101L;
        AnalysisCanvasBoxService service = AnalysisCanvasBoxService.getInstance();
        AnalysisCanvasBox base = new AnalysisCanvasBox();
        base.setCanvasId(canvas);
        base.setName("Base");
        base.setType(AnalysisCanvasConstants.BoxType.BASE.getValue());
        base.setStatus(AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());
        base.setSeq(1);
        AnalysisCanvasBox sand = new AnalysisCanvasBox();
        sand.setCanvasId(canvas);
        sand.setName("What-if");
        sand.setType(AnalysisCanvasConstants.BoxType.SANDBOX.getValue());
        sand.setStatus(AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue());
        sand.setSeq(2);
        service.save(Arrays.asList(base, sand));

        // none is active: the base box is activated and returned
        assertEquals("Base", service.loadActivated(canvas).getName());
        // Ids come back in seq order (base 1, sandbox 2), so index 1 is the sandbox.
        long sandId = service.loadBoxIdByCanvas(canvas).get(1);
        // Arguments are the box id first, then the canvas id.
        service.updateActivatedBox(sandId, canvas);
        assertEquals("What-if", service.loadActivated(canvas).getName());
    }
}
