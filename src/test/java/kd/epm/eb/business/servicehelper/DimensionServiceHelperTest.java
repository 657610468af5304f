/*
 * Saves six account members of one model and dimension, then checks three DimensionServiceHelper
 * lookups. The first finds a member's descendants by long number, the second the next sequence
 * number under a parent, and the third the mapped column a model reports. Descendants must leave
 * out a member in another dataset and a member whose long number merely shares a prefix. A system
 * dimension must not count as occupying a mapped column.
 */
package kd.epm.eb.business.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;

/** Descendants of a member by long number (accounts kept apart by dataset), next sequence numbers, free mapped columns. */
class DimensionServiceHelperTest {

    /**
     * MODEL and DIM scope every member and dimension row written here.
     */
    private static final Long MODEL = 10900L;
    private static final Long DIM = 10901L;

    /**
     * The short number is the text after the last '!' in the long number, e.g. "Account!A!B" gives
     * "B".
     */
    private static DynamicObject account(long id, String longNumber, long parent, int seq, long dataset) {
        DynamicObject member = BusinessDataServiceHelper.newDynamicObject("epm_accountmembertree");
        member.set("id", id);
        member.set("model", MODEL);
        member.set("dimension", DIM);
        member.set("number", longNumber.substring(longNumber.lastIndexOf('!') + 1));
        member.set("longnumber", longNumber);
        member.set("parent", parent);
        member.set("dseq", seq);
        member.set("dataset", dataset);
        return member;
    }

    @Test
    void descendantsSequencesAndMappedColumns() {
        // "Account!AB" shares the prefix "Account!A" without being a child, and "Account!A!D" sits
        // in dataset 10992 rather than 10991; both must stay out of the descendants of A.
        SaveServiceHelper.save(new DynamicObject[]{
                account(10911L, "Account!A", 0L, 1, 10991L),
                account(10912L, "Account!A!B", 10911L, 1, 10991L),
                account(10913L, "Account!A!B!C", 10912L, 1, 10991L),
                account(10914L, "Account!AB", 0L, 2, 10991L),
                account(10915L, "Account!A!D", 10911L, 4, 10992L),
                account(10916L, "Account!A!E", 10911L, 2, 10991L)});
        String tree = "epm_accountmembertree";

        // With the last flag true, the start member 10911 is included alongside 10912, 10913 and
        // 10916; with false, as in the next assertion, only the descendants of 10912 are returned,
        // here 10913.
        assertEquals(new LinkedHashSet<>(Arrays.asList(10911L, 10912L, 10913L, 10916L)),
                DimensionServiceHelper.getAllChildrenId(tree, MODEL, DIM, 0L, 10911L, true));
        assertEquals(new LinkedHashSet<>(Arrays.asList(10913L)),
                DimensionServiceHelper.getAllChildrenId(tree, MODEL, DIM, 0L, 10912L, false));
        // An unknown member id yields an empty set rather than an error.
        assertTrue(DimensionServiceHelper.getAllChildrenId(tree, MODEL, DIM, 0L, 10999L, true).isEmpty());
        // Children of 10911 have dseq 1, 2 and 4, the 4 coming from the member in the other
        // dataset, so the next is 5; 10913 has no children, so the next is 1.
        assertEquals(5, DimensionServiceHelper.getDSeq(10911L, tree));
        assertEquals(1, DimensionServiceHelper.getDSeq(10913L, tree));

        // dim1, dim2 and dim4 are taken by non-system dimensions while dim3 is held only by a
        // system dimension, and getMappedSeq is expected to report dim3.
        for (String mapped : new String[]{"dim1", "dim2", "dim4"}) {
            DB.execute(BgBaseConstant.epm, "insert into t_eb_dimension (fid, fmodelid, fissysdimension, ffieldmapped) values (?,?,?,?)",
                    new Object[]{DB.genGlobalLongId(), MODEL, "0", mapped});
        }
        DB.execute(BgBaseConstant.epm, "insert into t_eb_dimension (fid, fmodelid, fissysdimension, ffieldmapped) values (?,?,?,?)",
                new Object[]{DB.genGlobalLongId(), MODEL, "1", "dim3"});
        assertEquals("dim3", DimensionServiceHelper.getMappedSeq(MODEL));
    }
}
