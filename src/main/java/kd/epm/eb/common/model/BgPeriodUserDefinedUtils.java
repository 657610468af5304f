package kd.epm.eb.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.BgControlPeriodTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * The budget periods of a model whose periods are user defined: each budget-period member carries its
 * own start and end date, and a business time is matched to the period that holds it.
 */
public class BgPeriodUserDefinedUtils {

    /**
     * Milliseconds in a day. It is used to count the days of a period and to make the end date
     * inclusive.
     */
    private static final long DAY = 24L * 3600L * 1000L;

    private final Long modelId;
    private List<Period> periods;

    public BgPeriodUserDefinedUtils(Long modelId) {
        this.modelId = modelId;
    }

    private static final class Period {
        final String number;
        final Date start;
        final Date end;

        Period(String number, Date start, Date end) {
            this.number = number;
            this.start = start;
            this.end = end;
        }

        long days() {
            // Both ends count, so a period from the 1st to the 31st of a month has a difference of
            // 30 days, plus 1, which gives 31.
            return (end.getTime() - start.getTime()) / DAY + 1;
        }
    }

    /**
     * The periods are queried once per instance and then kept. A null model id gives an empty
     * list, and rows missing either date are skipped. The dseq order decides which period wins a
     * tie.
     */
    private List<Period> periods() {
        if (periods == null) {
            List<Period> list = new ArrayList<>();
            if (modelId != null) {
                for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.BudgetPeriod.getMemberTreemodel(),
                        "number,startdate,enddate", new QFilter[]{new QFilter("model", "=", modelId)}, "dseq")) {
                    Date start = row.getDate("startdate");
                    Date end = row.getDate("enddate");
                    if (start != null && end != null) {
                        list.add(new Period(row.getString("number"), start, end));
                    }
                }
            }
            periods = list;
        }
        return periods;
    }

    /** Whether the model's budget periods carry their own dates. */
    public boolean isPeriodUserDefine() {
        return !periods().isEmpty();
    }

    /**
     * The budget period of the given kind ({@link BgControlPeriodTypeEnum} index) that holds the time:
     * the longest for a year, the shortest for a month, else the one nearest the kind's length.
     */
    public String getPeriodNumber(int periodType, Date time) {
        if (time == null) {
            return null;
        }
        long wanted;
        if (periodType == BgControlPeriodTypeEnum.YEAR.getIndex()) {
            // For a year the longest period that holds the time is chosen.
            wanted = Long.MAX_VALUE;
        } else if (periodType == BgControlPeriodTypeEnum.HALFYEAR.getIndex()) {
            wanted = 182L;
        } else if (periodType == BgControlPeriodTypeEnum.QUARTER.getIndex()) {
            wanted = 91L;
        } else {
            // Month and every other kind want 0 days, so the shortest period that holds the time
            // wins.
            wanted = 0L;
        }
        Period best = null;
        for (Period p : periods()) {
            // A period holds times from its start up to the end of its end day. The instant one
            // day after the end date is already outside it.
            if (time.before(p.start) || time.getTime() >= p.end.getTime() + DAY) {
                continue;
            }
            // Only a strictly closer length replaces the current choice, so among equal lengths
            // the period earlier in dseq order is kept.
            if (best == null || Math.abs(p.days() - wanted) < Math.abs(best.days() - wanted)
                    || (wanted == Long.MAX_VALUE && p.days() > best.days())) {
                best = p;
            }
        }
        // Null when no period holds the time, which includes a model without dated periods.
        return best == null ? null : best.number;
    }

    /** The start date of the budget period. */
    public Date parseBizTime(String periodNumber) {
        // The first period with this number is taken, and an unknown number gives null.
        for (Period p : periods()) {
            if (p.number.equals(periodNumber)) {
                return p.start;
            }
        }
        return null;
    }

    /** The end date of the budget period. */
    public Date parseEndBizTime(String periodNumber) {
        for (Period p : periods()) {
            if (p.number.equals(periodNumber)) {
                return p.end;
            }
        }
        return null;
    }
}
