package kd.epm.eb.business.quote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;

/** U3: members still referenced by active quotes are found, per view, with the referring resources named. */
class QuoteCheckTest {

    private static final Long MODEL = 10600L;
    private static final Long DIM = 10610L;

    private static void quote(long id, long dim, long member, String status) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquote (fid, fmodelid, fdimensionid, fmemberid, fstatus, ftype) values (?,?,?,?,?,?)",
                new Object[]{id, MODEL, dim, member, status, String.valueOf(MemberTypeEnum.VARIABLE.getType())});
    }

    private static void entry(long quoteId, long viewId, MemberQuoteResourceEnum source, long sourceId) {
        DB.execute(BgBaseConstant.epm, "insert into t_eb_memberquoteentry (fquoteid, fviewid, fsourcetype, fsourceid) values (?,?,?,?)",
                new Object[]{quoteId, viewId, String.valueOf(source.getType()), sourceId});
    }

    @BeforeAll
    static void quotes() {
        quote(10601L, DIM, 10621L, "1");
        quote(10602L, DIM, 10622L, "0");
        quote(10603L, 10611L, 10623L, "1");
        entry(10601L, 10631L, MemberQuoteResourceEnum.Template, 10641L);
        entry(10601L, 10631L, MemberQuoteResourceEnum.Template, 10642L);
        entry(10601L, 10632L, MemberQuoteResourceEnum.Scheme, 10643L);
        DynamicObject variable = BusinessDataServiceHelper.newDynamicObject("eb_periodvariable");
        variable.set("id", 10621L);
        variable.set("name", "Var1");
        variable.set("number", "V1");
        SaveServiceHelper.save(new DynamicObject[]{variable});
    }

    private static CheckQuote check(Long viewId) {
        CheckQuote check = new CheckQuote(MODEL, DIM, viewId, Arrays.asList(10621L, 10622L, 10623L), MemberTypeEnum.VARIABLE);
        check.setOnlyCurrView(true);
        return check;
    }

    @Test
    void onlyActiveQuotesOfTheDimensionAndViewCount() {
        assertEquals(Collections.singleton(10621L), QuoteCheck.get().checkQuote(check(null)));
        assertEquals(Collections.singleton(10621L), QuoteCheck.get().checkQuote(check(10632L)));
        assertTrue(QuoteCheck.get().checkQuote(check(10633L)).isEmpty());
        assertTrue(QuoteCheck.get().checkQuote(new CheckQuote(MODEL, DIM, Collections.<Long>emptyList(),
                MemberTypeEnum.VARIABLE)).isEmpty());
    }

    @Test
    void theResultNamesTheMemberAndItsReferringResources() {
        QuoteCheckResult result = QuoteCheck.get().checkQuoteResult(check(null));
        assertTrue(result.isQuote());
        assertTrue(result.getMsg().contains("Var1(V1)被Template(2)、Scheme(1)引用"), result.getMsg());

        CheckQuote examine = check(null);
        examine.setResourceEnum(MemberQuoteResourceEnum.Examine);
        assertFalse(QuoteCheck.get().checkQuoteResult(examine).isQuote());
    }
}
