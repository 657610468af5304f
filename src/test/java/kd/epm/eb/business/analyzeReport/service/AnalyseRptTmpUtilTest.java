/*
 * Tests AnalyseRptTmpUtil in two areas: a per-template record of a user's last variable values,
 * and the bookmark variable selections a template keeps. The first test writes records for two
 * template ids and then overwrites one of them. It then deletes that one and checks that the other
 * template's record is still there. The second test saves a function variable and a parameter
 * variable and builds selection rows that point at them. It keeps only the rows whose bookmark is
 * still in the document, saves them under a template, and reads them back through queryVarSel and
 * getVarSels.
 */
package kd.epm.eb.business.analyzeReport.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.analysereport.constants.VariableTypeEnum;
import kd.epm.eb.common.analysereport.pojo.MemberView;

class AnalyseRptTmpUtilTest {

    /**
     * Both tests share one util instance from getInstance, and they use different template ids, so
     * their records stay apart.
     */
    private final AnalyseRptTmpUtil util = AnalyseRptTmpUtil.getInstance();

    @Test
    void theUsersLastVariableValuesAreReplacedPerTemplate() {
        long tpl = 8_550_001L;
        // Each entry maps a variable id to a pair of member id and view id, as the getMemberId and
        // getViewId asserts below show: 12 maps to 102 and 1002.
        Map<Long, Pair<Long, Long>> first = new LinkedHashMap<>();
        first.put(11L, new Pair<>(101L, 1001L));
        first.put(12L, new Pair<>(102L, 1002L));
        util.addVarValUserRecord(tpl, first);
        // A record for a neighbouring template id, used later to show that writes and deletes for
        // tpl leave it alone.
        util.addVarValUserRecord(tpl + 1, Collections.singletonMap(11L, new Pair<>(109L, 1009L)));

        Map<Long, MemberView> saved = util.getVarValUserRecord(tpl);
        assertEquals(2, saved.size());
        assertEquals(102L, (long) saved.get(12L).getMemberId());
        assertEquals(1002L, (long) saved.get(12L).getViewId());

        // Writing tpl again replaces the whole record, so variable 12 is gone afterwards. The
        // empty map written next leaves that one-entry record in place.
        util.addVarValUserRecord(tpl, Collections.singletonMap(11L, new Pair<>(103L, 1003L)));
        util.addVarValUserRecord(tpl, new HashMap<>());
        assertEquals(Collections.singleton(11L), util.getVarValUserRecord(tpl).keySet());
        assertEquals(103L, (long) util.getVarValUserRecord(tpl).get(11L).getMemberId());

        // Deletion takes a list of template ids and clears only tpl; tpl + 1 still holds its
        // single entry.
        util.delVarValUserRecord(Collections.singletonList(tpl));
        assertTrue(util.getVarValUserRecord(tpl).isEmpty());
        assertEquals(1, util.getVarValUserRecord(tpl + 1).size());
    }

    @Test
    void selectionsOfBookmarksStillInTheDocumentAreSavedAndReadBack() {
        long tpl = 8_550_010L;
        // Saving gives each variable object the id that the selection rows store in varidsel.
        DynamicObject fn = BusinessDataServiceHelper.newDynamicObject(VariableTypeEnum.Function.getMetadata());
        fn.set("number", "F_TOP");
        fn.set("name", "Top sales");
        SaveServiceHelper.save(new DynamicObject[]{fn});
        DynamicObject period = BusinessDataServiceHelper.newDynamicObject(VariableTypeEnum.Parameter.getMetadata());
        period.set("number", "P_CUR");
        period.set("name", "Current period");
        SaveServiceHelper.save(new DynamicObject[]{period});

        DynamicObject page = BusinessDataServiceHelper.newDynamicObject("eb_analysereporttemplate");
        DynamicObjectCollection rows = page.getDynamicObjectCollection("varselentity");
        // Each row holds a bookmark key, the variable it selects and its type text; "gone" is not
        // among the document's marks.
        Object[][] sel = {{"mark1", fn, "Function"}, {"mark2", fn, "Function"}, {"gone", period, "Parameter"}, {"mark3", period, "Parameter"}};
        for (Object[] s : sel) {
            DynamicObject row = rows.addNew();
            row.set("varselkey", s[0]);
            row.set("varidsel", ((DynamicObject) s[1]).getLong("id"));
            row.set("vartypesel", s[2]);
        }
        // The document's marks include an empty string and a repeated "mark1". Only the set of
        // keys returned is checked, so any order or repeats in the result are not tested.
        HashSet<String> marks = new HashSet<>(util.getBookMarkVar(Arrays.asList("mark1", "", "mark2", "mark3", "mark1")));
        assertEquals(new HashSet<>(Arrays.asList("mark1", "mark2", "mark3")), marks);

        // Keeps the rows whose key is in marks, which drops the "gone" row and leaves three.
        Collection<DynamicObject> kept = util.getVarSelFromWebOffice(rows, marks);
        Collection<DynamicObject> toSave = util.getSaveDataVarSel(tpl, kept);
        SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
        // An empty selection list gives null rather than an empty collection.
        assertNull(util.getSaveDataVarSel(tpl, new ArrayList<>()));

        Map<Long, List<String>> keys = new HashMap<>();
        // The same keys map is passed to both calls. Each returned map carries the bookmark key,
        // the variable number and the type text.
        List<Map<String, String>> vars = util.getVarSels(util.queryVarSel(0L, tpl, keys), keys);
        assertEquals(3, vars.size());
        List<String> seen = new ArrayList<>();
        for (Map<String, String> v : vars) {
            seen.add(v.get("varkey") + "=" + v.get("number") + "/" + v.get("type"));
        }
        // Sorted before comparing, because the order of the query result is not asserted.
        Collections.sort(seen);
        assertEquals(Arrays.asList("mark1=F_TOP/Function", "mark2=F_TOP/Function", "mark3=P_CUR/Parameter"), seen);
    }
}
