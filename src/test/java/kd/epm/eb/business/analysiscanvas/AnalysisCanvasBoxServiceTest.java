/*
 * Saves three boxes on one canvas out of sequence and checks they load by seq. It also checks the
 * next seq, lookups by id, base box and cache name, and the errors for unknown ids. It then
 * renames a box in place and copies the canvas's boxes to another canvas with new ids. Finally it
 * deletes one box along with its eb_analysiscanvas_data row, and deletes the copied canvas's boxes
 * without touching the original's.
 */
package kd.epm.eb.business.analysiscanvas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;

class AnalysisCanvasBoxServiceTest {

    /**
     * Builds a box without an id, so saving it inserts a new record.
     */
    private static AnalysisCanvasBox box(long canvas, String name, String type, String status, int seq) {
        AnalysisCanvasBox box = new AnalysisCanvasBox();
        box.setCanvasId(canvas);
        box.setName(name);
        box.setType(type);
        box.setStatus(status);
        box.setSeq(seq);
        return box;
    }

    private static List<String> names(List<AnalysisCanvasBox> boxes) {
        return boxes.stream().map(AnalysisCanvasBox::getName).collect(Collectors.toList());
    }

    @Test
    void sandboxesOfACanvasAreKeptInSequenceCopiedAndDeletedWithTheirData() {
        long canvas = 8_570_001L;
        String base = AnalysisCanvasConstants.BoxType.BASE.getValue();
        String sandbox = AnalysisCanvasConstants.BoxType.SANDBOX.getValue();
        String off = AnalysisCanvasConstants.BoxStatus.UNACTIVATED.getValue();
        AnalysisCanvasBoxService service = AnalysisCanvasBoxService.getInstance();
        // Boxes are saved in seq order 3, 1, 2 so that the sorted load below is meaningful.
        service.save(Arrays.asList(box(canvas, "What-if B", sandbox, off, 3), box(canvas, "Base", base, off, 1),
                box(canvas, "What-if A", sandbox, off, 2)));

        assertEquals(Arrays.asList("Base", "What-if A", "What-if B"), names(service.loadByCanvas(canvas)));
        // The next seq is the highest plus one: 3 + 1 = 4. A canvas with no boxes gives 1.
        assertEquals(4, service.getSeq(canvas));
        assertEquals(1, service.getSeq(canvas + 99));
        AnalysisCanvasBox baseBox = service.loadBaseBox(canvas);
        assertEquals("Base", baseBox.getName());
        List<Long> ids = service.loadBoxIdByCanvas(canvas);
        List<Long> reversed = new ArrayList<>(ids);
        Collections.reverse(reversed);
        // load returns boxes in the order of the ids passed, not in seq order.
        assertEquals(Arrays.asList("What-if B", "What-if A", "Base"), names(service.load(reversed)));
        // The compare list is expected to be the first two ids, Base and What-if A.
        assertEquals(ids.subList(0, 2), service.loadCompareCanvas(canvas));
        assertEquals("What-if A", service.loadCacheName(ids.get(1)));
        // An unknown id gives an empty cache name, while load on the same kind of id throws
        // KDBizException.
        assertEquals("", service.loadCacheName(canvas + 12345));
        assertThrows(KDBizException.class, () -> service.load(canvas + 12345));
        assertThrows(KDBizException.class, () -> service.loadBaseBox(canvas + 99));

        // a box saved with its id is updated in place
        AnalysisCanvasBox renamed = service.load(ids.get(2));
        renamed.setName("What-if C");
        service.save(Collections.singletonList(renamed));
        assertEquals(3, service.loadByCanvas(canvas).size());

        long copy = canvas + 1;
        // Boxes are copied from the original canvas to canvas + 1, keeping names, order and type.
        service.copySandbox(canvas, copy);
        List<AnalysisCanvasBox> copied = service.loadByCanvas(copy);
        assertEquals(Arrays.asList("Base", "What-if A", "What-if C"), names(copied));
        // Copied boxes are expected to get new ids, none shared with the original canvas.
        assertTrue(Collections.disjoint(ids, service.loadBoxIdByCanvas(copy)));
        assertEquals(base, copied.get(0).getType());

        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("eb_analysiscanvas_data");
        data.set("canvasid", canvas);
        // The data row belongs to What-if A, the box deleted next.
        data.set("boxid", ids.get(1));
        data.set("itemid", "chart1");
        data.set("data", "{}");
        SaveServiceHelper.save(new DynamicObject[]{data});
        // Deleting the box is expected to also remove the data rows keyed by its id.
        service.delete(Collections.singletonList(ids.get(1)));
        assertEquals(Arrays.asList("Base", "What-if C"), names(service.loadByCanvas(canvas)));
        assertEquals(0, QueryServiceHelper.query("eb_analysiscanvas_data", "id",
                new QFilter[]{new QFilter("boxid", "=", ids.get(1))}).size());

        // Only the copy is deleted; the original canvas keeps its two remaining boxes.
        service.deleteByCanvasId(copy);
        assertTrue(service.loadByCanvas(copy).isEmpty());
        assertEquals(2, service.loadByCanvas(canvas).size());
    }
}
