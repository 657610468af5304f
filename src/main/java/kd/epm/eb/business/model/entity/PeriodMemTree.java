/*
 * Builds the fixed period hierarchy under a period dimension root from flags on the model: a year
 * total, optionally two half years, optionally four quarters, and optionally twelve or thirteen
 * months. initSpecialTrees chooses which levels exist. initPeriodTree computes each node's start
 * and end month and day by wrapping offsets from the model's beginperiod. setPeriodValue creates
 * each child node and links it to its parent by long number, level, parent id, sequence and leaf
 * flag. Each node records its effective and expiry month and day, matching formatted date strings
 * and a localized name.
 */
package kd.epm.eb.business.model.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ResUtils;

public class PeriodMemTree extends AbstractDimensionMemTree {

    private int effmonth;
    private int effday;
    private int expmonth;
    private int expday;
    private String effdate;
    private String expdate;
    private static final long serialVersionUID = 1L;

    public ILocaleString langName = null;

    public void setLangName(ILocaleString langName) {
        this.langName = langName;
    }

    public ILocaleString getLangName() {
        return langName;
    }

    public PeriodMemTree() {
        super();
    }

    public PeriodMemTree(DynamicObject model, Object dimension) {
        super(model, dimension);
    }


    public int getEffmonth() {
        return effmonth;
    }

    public void setEffmonth(int effmonth) {
        this.effmonth = effmonth;
    }

    public int getEffday() {
        return effday;
    }

    public void setEffday(int effday) {
        this.effday = effday;
    }

    public int getExpmonth() {
        return expmonth;
    }

    public void setExpmonth(int expmonth) {
        this.expmonth = expmonth;
    }

    public int getExpday() {
        return expday;
    }

    public void setExpday(int expday) {
        this.expday = expday;
    }

    public String getEffdate() {
        return effdate;
    }

    public void setEffdate(String effdate) {
        this.effdate = effdate;
    }

    public String getExpdate() {
        return expdate;
    }

    public void setExpdate(String expdate) {
        this.expdate = expdate;
    }

    @Override
    public void initSpecialTrees() {
        // The three modes are tested in order, so monthly detail wins when several flags are set,
        // and when none is set no nodes are added. Month mode passes mincludeyear as the half-year
        // switch and mincludeqrt as the quarter switch. Quarter mode always has quarters and has
        // half years only with qrtincludeyear. Half-year mode builds only half years.
        if (model.getBoolean("isdetailtomonth")) {//月度
            initPeriodTree(this,
                    model.getBoolean("mincludeyear"),
                    model.getBoolean("mincludeqrt"),
                    true,
                    model.getBoolean("monthinclude13"), "M");
        } else if (model.getBoolean("isdetailtoqrt")) {//季度
            initPeriodTree(this,
                    model.getBoolean("qrtincludeyear"),
                    true,
                    false,
                    false,"Q");
        } else if (model.getBoolean("isdetailtohalfyear")) {//半年度
            initPeriodTree(this,
                    true,
                    false,
                    false,
                    false,"HF");
        }
    }

    /**
     * Levels are created top-down, so each parent variable is set before the next level reads it.
     */
    private void initPeriodTree(AbstractDimensionMemTree roottreemodel, boolean cludeHalfYear, boolean cludeQrt, boolean cludeMonth, boolean cludeMonth13, String prefix) {
        AbstractDimensionMemTree yeartotal = null;
        AbstractDimensionMemTree hfyear1 = null;
        AbstractDimensionMemTree hfyear2 = null;
        AbstractDimensionMemTree qrtyear1 = null;
        AbstractDimensionMemTree qrtyear2 = null;
        AbstractDimensionMemTree qrtyear3 = null;
        AbstractDimensionMemTree qrtyear4 = null;
        // Index 0 is unused so months index directly, and February is fixed at 29, so any period
        // ending in February ends on the 29th.
        int[] dayofMonth = new int[]{0, 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int beginPeriod = model.getInt("beginperiod");
        int M_Year_startD = 1;
        // The year ends eleven months after beginperiod, wrapped: beginperiod 4 gives 15-12=3, so
        // the year total runs from 4/1 to 3/31.
        int M_Year_EndM = getMonth(beginPeriod, 11);
        int M_Year_EndD = dayofMonth[M_Year_EndM];
        //年合计
        ILocaleString ptname = ResManager.getLocaleString("年度合计", "PeriodMemTree_0", "epm-eb-cube");
        // Numbers for the year, halves and quarters carry the mode prefix, such as M_YearTotal,
        // Q_Q2 or HF_HF1. The year total hangs from the root and uses aggregation "5".
        String ptnumber = prefix + "_YearTotal";
        yeartotal = setPeriodValue(ptname, ptnumber, roottreemodel, beginPeriod, M_Year_startD, M_Year_EndM, M_Year_EndD, "5");


        if (cludeHalfYear) {
            //上、下半年
            for (int i = 1; i <= 2; i++) {
                //上半年@下半年
                int hf_startM = getMonth(beginPeriod, (i - 1) * 6);
                int hf_startD = 1;
                int hf_endM = getMonth(hf_startM, 5);
                int hf_endD = dayofMonth[hf_endM];
                ILocaleString name = ResManager.getLocaleString("上半年", "PeriodMemTree_1", "epm-eb-cube");
                if (i == 2) name = ResManager.getLocaleString("下半年", "PeriodMemTree_2", "epm-eb-cube");
                String number = prefix + "_HF" + i;
                AbstractDimensionMemTree p = setPeriodValue(name, number, yeartotal, hf_startM, hf_startD, hf_endM, hf_endD, "1");
                if (i == 1) {
                    hfyear1 = p;
                } else {
                    hfyear2 = p;
                }
            }
        }

        if (cludeQrt) {
            //1-4季度
            for (int i = 1; i < 5; i++) {

                //父亲
                AbstractDimensionMemTree parent;
                // With half years present, quarters 1 and 2 hang under the first half and quarters
                // 3 and 4 under the second; otherwise all four hang under the year total.
                if (cludeHalfYear) {
                    if (i == 1 || i == 2) {
                        parent = hfyear1;
                    } else {
                        parent = hfyear2;
                    }
                } else {
                    parent = yeartotal;
                }

                // Quarter i starts (i-1)*3 months after beginperiod, so with beginperiod 4, Q3
                // covers months 10 to 12.
                int Q_startM = getMonth(beginPeriod, (i - 1) * 3);
                int Q_startD = 1;
                int Q_endM = getMonth(Q_startM, 2);
                int Q_endD = dayofMonth[Q_endM];
                String number = prefix + "_Q" + i;
                ILocaleString name = ResManager.getLocaleString("%1季", "BudgetPeriodMemTree_8", "epm-eb-business");
                name = ResUtils.loadLocale(name, new Object[]{i});

                AbstractDimensionMemTree qrt = setPeriodValue(name, number, parent, Q_startM, Q_startD, Q_endM, Q_endD, "1");
                switch (i) {
                    case 1:
                        qrtyear1 = qrt;
                        break;
                    case 2:
                        qrtyear2 = qrt;
                        break;
                    case 3:
                        qrtyear3 = qrt;
                        break;
                    case 4:
                        qrtyear4 = qrt;
                        break;
                }
            }
        }


        if (cludeMonth) {
            //1-12月
            int count = 12;
            // A thirteenth period is added only when monthinclude13 is set.
            if (cludeMonth13) count = 13;
            for (int i = 1; i <= count; i++) {
                //父亲
                AbstractDimensionMemTree parent;
                // Months attach to the lowest level that exists. Under quarters they go by index
                // 1-3, 4-6, 7-9 and 10-13, so period 13 falls under Q4. Under halves they go by
                // 1-6 and 7-13; otherwise they go under the year total.
                if (cludeQrt) {
                    if (i <= 3) {
                        parent = qrtyear1;
                    } else if (i <= 6) {
                        parent = qrtyear2;
                    } else if (i <= 9) {
                        parent = qrtyear3;
                    } else {
                        parent = qrtyear4;
                    }
                } else {
                    if (cludeHalfYear) {
                        if (i <= 6) {
                            parent = hfyear1;
                        } else {
                            parent = hfyear2;
                        }
                    } else {
                        parent = yeartotal;
                    }
                }
                // M_startM is the calendar month for period index i, and Q_endD here is that
                // month's last day.
                int M_startM = getMonth(beginPeriod, i - 1);
                int M_startD = 1;
                int Q_endD = dayofMonth[M_startM];
                ILocaleString name = ResManager.getLocaleString("%1月", "BudgetPeriodMemTree_7", "epm-eb-business");
                name = ResUtils.loadLocale(name, new Object[]{M_startM});
                // The number uses the period index, zero-padded and without the mode prefix, while
                // the name shows the calendar month: with beginperiod 4, i=1 gives M_M01 and a
                // name formatted with 4.
                String number = "M_M0" + i;
                String aggoprt = "1";
                if (i >= 10) {
                    number = "M_M" + i;
                }
                // A month whose parent is missing gets no node.
                if (parent == null) continue;
                // Period 13 starts and ends on the year-end month and day, for example 3/31 to
                // 3/31 with beginperiod 4. Like the year total it uses aggregation "5"; other
                // nodes use "1".
                if (i == 13) {
                    name = ResManager.getLocaleString("%s期", "PeriodMemTree_5", "epm-eb-cube");
                    name = ResUtils.loadLocale(name, new Object[]{13});
                    aggoprt = "5";
                    setPeriodValue(name, number, parent, M_Year_EndM, M_Year_EndD, M_Year_EndM, M_Year_EndD, aggoprt);
                } else {
                    setPeriodValue(name, number, parent, M_startM, M_startD, M_startM, Q_endD, aggoprt);
                }
            }
        }

    }

    /**
     * Adds an offset and wraps a single time, keeping results in 1..12 when month is 1..12 and
     * differ is at most 12: getMonth(10, 5) is 3 and getMonth(4, 12) is 4.
     */
    private int getMonth(int month, int differ) {
        return (month + differ) >= 13 ? (month + differ) - 12 : month + differ;
    }

    private AbstractDimensionMemTree setPeriodValue(ILocaleString name, String number, AbstractDimensionMemTree fyparent, int hf_startM, int hf_startD, int hf_endM, int hf_endD, String aggoprt) {
        // A null parent yields null and no node.
        if (fyparent == null) return null;
        PeriodMemTree pt_f1 = getTreeModel();
        pt_f1.setLangName(transName(name, number));
        pt_f1.setNumber(number);
        pt_f1.setAggoprt(aggoprt);
        // The long number extends the parent's with "!" and this number, and the level is one
        // deeper than the parent's.
        pt_f1.setLongnumber(fyparent.getLongnumber() + "!" + pt_f1.getNumber());
        pt_f1.setLevel(fyparent.getLevel() + 1);
        pt_f1.setParent(fyparent.getId());
        pt_f1.setIsleaf(true);
        // The sequence is read before the node is added, so the first child gets 1 and the second
        // gets 2.
        pt_f1.setDseq(fyparent.getChildren().size() + 1);
        pt_f1.setEffmonth(hf_startM);
        pt_f1.setEffday(hf_startD);
        pt_f1.setExpmonth(hf_endM);
        pt_f1.setExpday(hf_endD);
        // Both dates are formatted from the same resource pattern, with the month first and the
        // day second.
        String effdate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business", new Object[]{hf_startM, hf_startD});
        pt_f1.setEffdate(transData(effdate));
        String expdate = ResManager.loadResFormat("%1月%2日", "BudgetPeriodMemTree_6", "epm-eb-business", new Object[]{hf_endM, hf_endD});
        pt_f1.setExpdate(transData(expdate));
        pt_f1.setStoragetype("2");//自动生成的为容器
        // The parent is marked non-leaf and then gets the child, so any node that receives a child
        // stops being a leaf.
        fyparent.setIsleaf(false);
        fyparent.getChildren().add(pt_f1);
        return pt_f1;
    }

    /**
     * This helper and transName return their input unchanged, so names and date strings are stored
     * exactly as formatted.
     */
    private String transData(String dataName) {
        return dataName;
    }

    private ILocaleString transName(ILocaleString name, String number) {
        return name;
    }

    /**
     * Each generated node gets this tree's model and dimension, so the whole hierarchy shares them
     * with the root.
     */
    private PeriodMemTree getTreeModel() {
        PeriodMemTree per = new PeriodMemTree();
        per.setModel(getModel());
        per.setDimension(getDimension());
        return per;
    }

    @Override
    public String getDimensionNumber() {
        // Identifies this tree as the Period system dimension.
        return SysDimensionEnum.Period.getNumber();
    }
}
