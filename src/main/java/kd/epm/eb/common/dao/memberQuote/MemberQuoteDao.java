package kd.epm.eb.common.dao.memberQuote;

public class MemberQuoteDao {
}
