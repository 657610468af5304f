/*
 * Builds write-off relations in memory and checks how WriteOff.of reads them. Read from a relation
 * object, the row for a writing-off bill comes back as six numbers in a fixed order. A relation
 * row with an empty type makes of throw, with the relation's number in the message. Read from a
 * map of bill numbers, a bill gets an execute-type row whose source value is the write-off amount
 * field; an empty map gives null.
 */
package kd.epm.eb.control.impl.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.control.face.IWriteOff;

/** A write-off relation maps each writing-off bill to its source bill, entry, type and amount fields. */
class WriteOffTest {

    /**
     * A reference object holding only a number, which is what the relation's reference fields are
     * read for.
     */
    private static DynamicObject ref(String number) {
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        ref.set("number", number);
        return ref;
    }

    private static DynamicObject relation(String type) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("eb_writeoff");
        // The number is checked in the returned object and in the error message.
        relation.set("id", 10701L);
        relation.set("number", "WO-01");
        // A single writeoffinfo row, for the bill er_dailyreimbursebill.
        DynamicObject row = relation.getDynamicObjectCollection("writeoffinfo").addNew();
        row.set("writeoffbill", ref("er_dailyreimbursebill"));
        row.set("writeoffsourcebill", ref("sourcebillid"));
        row.set("writeoffentry", ref("sourceentryid"));
        row.set("writeofftype", type);
        row.set("writeoffvalue", ref("writeoffamount"));
        row.set("writeoffsourcebillentry", ref("er_dailyloanbill"));
        return relation;
    }

    @Test
    void relationsAreReadPerWritingOffBill() {
        IWriteOff writeOff = WriteOff.of(relation(WriteOff.WRITE_OFF_TYPE_OCCUPATION));
        assertEquals("WO-01", writeOff.getNumber());
        // Order of the result: writing-off bill, source bill field, entry field, type, value
        // field, source bill entry.
        assertArrayEquals(new String[]{"er_dailyreimbursebill", "sourcebillid", "sourceentryid",
                        WriteOff.WRITE_OFF_TYPE_OCCUPATION, "writeoffamount", "er_dailyloanbill"},
                writeOff.getWriteOffByBill("er_dailyreimbursebill"));

        // An empty type is rejected when the relation is read, not later when a bill is looked up.
        KDBizException noType = assertThrows(KDBizException.class, () -> WriteOff.of(relation("")));
        assertTrue(noType.getMessage().contains("WO-01"), noType.getMessage());

        // The map's value is an empty list, so the bill's row comes only from defaults.
        LinkedHashMap<String, List<Map<String, Object>>> maps = new LinkedHashMap<>();
        maps.put("er_tripreimbursebill", Collections.<Map<String, Object>>emptyList());
        String[] plain = WriteOff.of(maps).getWriteOffByBill("er_tripreimbursebill");
        // The array is indexed through WriteOff's constants rather than by position.
        assertEquals(WriteOff.WRITE_OFF_TYPE_EXECUTE, plain[WriteOff.WRITE_OFF_TYPE]);
        assertEquals(WriteOff.WRITE_OFF_AMOUNT, plain[WriteOff.WRITE_OFF_SOURCE_VALUE]);
        // No bills in the map gives null rather than an empty relation.
        assertNull(WriteOff.of(new LinkedHashMap<String, List<Map<String, Object>>>()));
    }

    @Test
    void aRowWithoutSourceBillEntryIsRead() {
        DynamicObject relation = relation(WriteOff.WRITE_OFF_TYPE_OCCUPATION);
        // With no source bill entry the row is still read, and that slot holds an empty string
        // instead of null.
        relation.getDynamicObjectCollection("writeoffinfo").get(0).set("writeoffsourcebillentry", null);
        assertEquals("", WriteOff.of(relation).getWriteOffByBill("er_dailyreimbursebill")[WriteOff.WRITE_OFF_TARGET_BILL]);
    }
}
