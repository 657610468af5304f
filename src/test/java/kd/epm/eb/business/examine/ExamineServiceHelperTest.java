/*
 * Checks how ExamineServiceHelper parses legacy range strings and the member combinations in
 * formulas. It also checks that changeFormulaShow renders each of eleven account references by its
 * name.
 */
package kd.epm.eb.business.examine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.epm.eb.common.model.DynamicInfoCollection;
import kd.epm.eb.common.model.Pair;

/** Legacy examine ranges "(Dim|member!scope,...)(...)" and the quoted member combinations of formulas are read back. */
class ExamineServiceHelperTest {

    @Test
    void rangesAndFormulaMembersAreParsed() {
        // Entity gets two (member, scope) pairs; the blank Account group gives an empty list.
        Map<String, List<Pair<String, String>>> ranges = ExamineServiceHelper.parseDimRangeStr2Map("(Entity|E1!10,E2!20)(Account| )");
        assertEquals(2, ranges.get("Entity").size());
        assertEquals("E2", ranges.get("Entity").get(1).getKey());
        assertEquals("20", ranges.get("Entity").get(1).getValue());
        assertTrue(ranges.get("Account").isEmpty());
        assertTrue(ExamineServiceHelper.parseDimRangeStr2Map(" ").isEmpty());

        List<String> members = new ArrayList<>();
        // The combination of A1 with E1 stays one entry, and placeholders count from 0.
        String marked = ExamineServiceHelper.findMembInfoStr(members, "\"Account|A1,Entity|E1\">\"Account|A2\"+\"Account|A3\"");
        assertEquals("#0MARK>#1MARK+#2MARK", marked);
        assertEquals(Arrays.asList("Account|A1,Entity|E1", "Account|A2", "Account|A3"), members);

    }

    @Test
    void aFormulaOfElevenMembersIsShownWhole() {
        // Account numbers mapped to names, handed to changeFormulaShow under the Account
        // dimension.
        DynamicInfoCollection accounts = new DynamicInfoCollection("accounts", new String[]{"number", "name"});
        StringBuilder formula = new StringBuilder();
        StringBuilder shown = new StringBuilder();
        // i runs from 0 to 10, giving A0 to A10. A1 is a prefix of A10, and each must still show
        // its own name.
        for (int i = 0; i <= 10; i++) {
            accounts.addInfo("A" + i, "acct" + i);
            formula.append("\"Account|A").append(i).append("\"+");
            shown.append("{acct").append(i).append("}+");
        }
        // The formula ends in "Account|A10"+1 and must show as {acct0}+...+{acct10}+1, with the
        // constant kept.
        assertEquals(shown + "1", ExamineServiceHelper.changeFormulaShow(formula + "1",
                Collections.singletonMap("Account", accounts), Collections.emptyMap(), null));
    }
}
