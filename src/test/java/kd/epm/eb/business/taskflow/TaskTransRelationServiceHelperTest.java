/*
 * Saves one transfer relation with two detail rows through TaskTransRelationServiceHelper. It then
 * reads the relation back by id and checks the header fields, the detail order, the row numbers
 * and both org-id sets of a detail. The read path is also tried with an unknown id and with an
 * empty id list.
 */
package kd.epm.eb.business.taskflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.taskflow.TaskTransRelation;
import kd.epm.eb.common.taskflow.TaskTransRelationDetail;

/** Task-flow transfer relations are saved with their rows and org sets, and read back by id. */
class TaskTransRelationServiceHelperTest {

    /**
     * Builds a detail row with the given name. Its input orgs are always {11, 12}, and its output
     * orgs are the given ids collected into a set, so duplicate ids collapse to one.
     */
    private static TaskTransRelationDetail detail(String name, Long... outputOrgs) {
        TaskTransRelationDetail detail = new TaskTransRelationDetail();
        detail.setName(name);
        detail.setInputOrgIds(new HashSet<>(Arrays.asList(11L, 12L)));
        detail.setOutputOrgIds(new HashSet<>(Arrays.asList(outputOrgs)));
        return detail;
    }

    @Test
    void savedRelationsAreReadBackWithTheirRows() {
        TaskTransRelation relation = new TaskTransRelation();
        relation.setId(9401L);
        relation.setNumber("TR-01");
        relation.setName("hand over");
        relation.setModelId(9400L);
        relation.setOrgViewId(9402L);
        relation.setDetailList(Arrays.asList(detail("first", 21L), detail("second", 22L, 23L)));
        TaskTransRelationServiceHelper.saveTransRelations(Collections.singletonList(relation));

        // Id 9499 was never saved, so the map must hold only 9401. Missing ids are dropped rather
        // than mapped to null.
        Map<Long, TaskTransRelation> read = TaskTransRelationServiceHelper.getTaskTransRelationMap(Arrays.asList(9401L, 9499L));

        assertEquals(Collections.singleton(9401L), read.keySet());
        TaskTransRelation back = read.get(9401L);
        assertEquals("TR-01", back.getNumber());
        assertEquals("hand over", back.getName());
        assertEquals(2, back.getDetailList().size());
        // Details come back in the order they were saved, so index 1 is the detail named second.
        // It is expected to carry row number 1.
        TaskTransRelationDetail second = back.getDetailList().get(1);
        assertEquals(1, second.getRow());
        assertEquals("second", second.getName());
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L)), second.getInputOrgIds());
        assertEquals(new HashSet<>(Arrays.asList(22L, 23L)), second.getOutputOrgIds());
        // An empty id list gives an empty map, not an error.
        assertTrue(TaskTransRelationServiceHelper.getTaskTransRelationMap(Collections.<Long>emptyList()).isEmpty());
    }
}
