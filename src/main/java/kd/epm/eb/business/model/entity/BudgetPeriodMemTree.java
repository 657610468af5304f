/*
 * Builds the preset budget-period tree under this node: one fiscal-year node per year, each
 * holding its own copy of a half-year, quarter and month hierarchy. initSpecialTrees reads the
 * start year, year count, start month and period granularity from the model, calls initYearTree to
 * attach the year nodes, then calls initPeriodTree. initPeriodTree builds a template hierarchy
 * whose names carry the placeholder year 9999 and deep-copies it under each year node through
 * copyTree. copyTree fills in year-specific numbers, names, leap-year end days, dates, sequence
 * numbers and long numbers. The year nodes must exist before initPeriodTree runs, since it copies
 * into getChildren().
 */
package kd.epm.eb.business.model.entity;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.epm.eb.common.enums.PresetPeriodEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.resource.ResUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.model.interfaces.IInitSpecialTree;

/**
 * 用于处理预算期间维度数据
 */
public class BudgetPeriodMemTree extends AbstractDimensionMemTree implements IInitSpecialTree {

	public ILocaleString getLangName() {
		return langName;
	}

	public void setLangName(ILocaleString langName) {
		this.langName = langName;
	}

	/**
	 * Localized display name; on template nodes it still holds the 9999 placeholder that copyTree
	 * replaces with the real year.
	 */
	public ILocaleString langName = null;

	private static final long serialVersionUID = 1L;
	private int effmonth;// 生效月

	private int effday;// 生效几号

	private int expmonth;// 失效月

	private int expday;// 失效几号

	private Date startDate;// 周期开始日期

	private Date endDate;// 周期结束日期

	private String effdate;// X月X号

	private String expdate;// X月X号

	/**
	 * Days per month indexed by month number 1 to 12, with index 0 unused; February is 28 here and
	 * copyTree raises it to 29 in leap years.
	 */
	private int[] getDayOfMonth() {
		return new int[] { 0, 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
	}

	public BudgetPeriodMemTree() {
		super();
	}


	public BudgetPeriodMemTree(DynamicObject model, Object dimension) {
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

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	@Override
	public void initSpecialTrees() {
		//年的处理
		String sysperiod = model.getString("sysperiod");
		String startYearSeq = model.getString("startfy");
		String firstYear = "1997";
		// The start year is startfy plus 1996, e.g. startfy 23 gives 2019; endyear is exclusive,
		// so presetyear 3 builds FY2019 to FY2021.
		int startYear = Integer.parseInt(startYearSeq) + Integer.parseInt(firstYear) - 1;;
		int presetyear = model.getInt("presetyear");

		int M_Year_StartM = model.getInt("beginperiod");// 开始自然月程

		// 先处理年
		int endyear = startYear + presetyear;
		initYearTree(startYear, endyear, M_Year_StartM);

		//周期的处理

		int beginPeriod = model.getInt("beginperiod");

		// Monthly granularity builds half-years, quarters and months, quarterly drops the months,
		// and half-yearly keeps only half-years; any other sysperiod value leaves only the year
		// nodes.
		if (String.valueOf(PresetPeriodEnum.MONTH.getIndex()).equals(sysperiod)) {


			initPeriodTree(beginPeriod, true, true,true);
		} else if (String.valueOf(PresetPeriodEnum.QUARTER.getIndex()).equals(sysperiod)) {

			initPeriodTree(beginPeriod,  true, true,false);
		} else if (String.valueOf(PresetPeriodEnum.HALFYEAR.getIndex()).equals(sysperiod)) {

			initPeriodTree(beginPeriod, true, false, false);
		}

	}

	/**
	 * Template nodes carry no year; a node joins roots when it has no parent. Each level hangs
	 * under the nearest included level above it, e.g. with quarters but no half-years each quarter
	 * is a root and the months attach to quarters.
	 */
	public void initPeriodTree(int beginPeriod, boolean cludeHalfYear, boolean cludeQrt,boolean cludeMonth) {
		//周期的处理
		AbstractDimensionMemTree[] hfyear = new AbstractDimensionMemTree[2];
		AbstractDimensionMemTree[] qrtyear = new AbstractDimensionMemTree[4];
		List<BudgetPeriodMemTree> roots = new ArrayList<>();
		AbstractDimensionMemTree parent = null;
		final String RESOURCE_PATCH = "bgmdxml.bgmd.BudgetPeriod_insert.xml.BudgetPeriod.";
		final String DEFAULT_YEAR = "9999";
		//先处理半年
		if (cludeHalfYear) {
		for (int i = 1; i <=2; i++) {

				// With beginPeriod 4, HF1 runs from April 1 to September 30 and HF2 from October 1
				// to March 31.
				int hf_startM = getMonth(beginPeriod, (i - 1) * 6);
				int hf_startD = 1;
				int hf_endM = getMonth(hf_startM, 5);
				int hf_endD = getDayOfMonth()[hf_endM];
				ILocaleString langName = null;
				if (i == 1) {
					langName = ResManager.getLocaleString("%1年上半年",RESOURCE_PATCH + "HF1","epm-eb-business");
				} else {
					langName = ResManager.getLocaleString("%1年下半年",RESOURCE_PATCH + "HF2","epm-eb-business");
				}
                langName = ResUtils.loadLocale(langName,new Object[] {DEFAULT_YEAR});

				String number = "HF" + i;

				BudgetPeriodMemTree p = setPeriodValue(langName, number, parent, hf_startM, hf_startD,
						hf_endM, hf_endD, i);
				hfyear[i - 1] = p;
				// parent is still null in this loop, so every half-year becomes a template root.
				if (parent == null) {
					roots.add(p);
				}
			}
		}



		if (cludeQrt) {
			//在处理季
			for (int i = 1; i < 5; i++) {
				if (cludeHalfYear) {
					if (i == 1 || i == 2) {
						parent = hfyear[0];
					} else {
						parent = hfyear[1];
					}
				} else {
					parent=null;
				}

				// Quarter i starts 3*(i-1) months after beginPeriod and ends two months later,
				// e.g. beginPeriod 4 gives Q4 from January 1 to March 31.
				int Q_startM = getMonth(beginPeriod, (i - 1) * 3);
				int Q_startD = 1;
				int Q_endM = getMonth(Q_startM, 2);
				int Q_endD = getDayOfMonth()[Q_endM];
				String number = "Q" + i;

				ILocaleString langName = ResManager.getLocaleString("%1年%2季度",RESOURCE_PATCH + "Q","epm-eb-business");
                langName = ResUtils.loadLocale(langName,new Object[] {DEFAULT_YEAR,i});

				BudgetPeriodMemTree qrt = setPeriodValue(langName, number, parent, Q_startM, Q_startD,
						Q_endM, Q_endD, i);
				qrtyear[i - 1] = qrt;
				if (parent == null) {
					roots.add(qrt);
				}
			}
		}


		if (cludeMonth) {
			int count = 12;
			//最后处理月
			for (int i = 1; i <= count; i++) {

				if (cludeQrt) {
					if (i <= 3) {
						parent = qrtyear[0];
					} else if (i <= 6) {
						parent = qrtyear[1];
					} else if (i <= 9) {
						parent = qrtyear[2];
					} else {
						parent = qrtyear[3];
					}
				} else if (cludeHalfYear) {
						if (i <= 6) {
							parent = hfyear[0];
						} else {
							parent = hfyear[1];
						}

				} else {
					parent=null;
				}
				int M_startM = getMonth(beginPeriod, (i - 1) * 1);
				int M_startD = 1;
				int M_endM = M_startM;
				int Q_endD = getDayOfMonth()[M_endM];
				// Month numbers are zero-padded to two digits: M01 to M09, then M10 to M12.
				String number = "M0" + i;
				if (i >= 10) {
					number = "M" + i;
				}

				ILocaleString langName = ResManager.getLocaleString("%1年%2月",RESOURCE_PATCH + "M","epm-eb-business");
                langName = ResUtils.loadLocale(langName,new Object[] {DEFAULT_YEAR,i});

				BudgetPeriodMemTree mq = setPeriodValue(langName, number, parent, M_startM, M_startD,
						M_endM, Q_endD, i);

				if (parent==null) {
					roots.add(mq);
				}
			}

		}

		// At this point only the year nodes are children of this node, because template roots are
		// never attached to it; the year is parsed from the year node's number, e.g. FY2019 gives
		// 2019.
		for (AbstractDimensionMemTree yearTree : getChildren()) {
			for (BudgetPeriodMemTree root : roots) {
				int year = Integer.parseInt(yearTree.getNumber().replaceAll("FY", ""));
				//FY19.HF1
				yearTree.getChildren().add(copyTree(root, (BudgetPeriodMemTree) yearTree, yearTree.getName(), year, beginPeriod));
			}
			yearTree.setName(transName(yearTree.getName(), yearTree.getNumber()));
			((BudgetPeriodMemTree) yearTree).setEffdate(transData(((BudgetPeriodMemTree) yearTree).getEffdate()));
			((BudgetPeriodMemTree) yearTree).setExpdate(transData(((BudgetPeriodMemTree) yearTree).getExpdate()));
		}

	}

	/**
	 * Deep-copies a template subtree under parentTree for one fiscal year; returns null when
	 * either tree is null.
	 */
	private BudgetPeriodMemTree copyTree(BudgetPeriodMemTree periodTree, BudgetPeriodMemTree parentTree, String yearName, int year, int beginPeriod) {
		if (periodTree == null || parentTree == null) {
			return null;
		}


		BudgetPeriodMemTree returnTree = this.getTreeModel();
		returnTree.setName(transName(yearName + periodTree.getName(), periodTree.getNumber()));

		if (periodTree.getLangName()!=null) {
			ILocaleString clone = new LocaleString();
			for (String langString : periodTree.getLangName().keySet()) {
				String name = periodTree.getLangName().get(langString);
				if (name!=null) {
					// Only the first 9999 in each localized name is replaced by the year;
					// languages whose name is null are left out of the copy.
					clone.setItem(langString, name.replaceFirst("9999",String.valueOf(year)));
				}
			}
			returnTree.setLangName(clone);
		}

		returnTree.setNumber("FY" + year + "." + periodTree.getNumber());
		returnTree.setAggoprt(periodTree.getAggoprt());
		returnTree.setIsleaf(periodTree.getIsleaf());
		returnTree.setEffmonth(periodTree.getEffmonth());
		returnTree.setEffday(periodTree.getEffday());
		returnTree.setExpmonth(periodTree.getExpmonth());
		// A month earlier than beginPeriod ends in the next calendar year, and a February end gets
		// day 29 in a leap year. E.g. beginPeriod 4 and year 2023: M11 ends in February 2024, so
		// its end day becomes 29 and the 28 in its end-date text becomes 29.
		int endYear = calendarYear(year, periodTree.getExpmonth(), beginPeriod);
		if (periodTree.getExpmonth() == 2 && isleapyear(endYear)) {
			returnTree.setExpday(29);
			returnTree.setExpdate(periodTree.getExpdate().replaceAll("28", "29"));
		} else {
			returnTree.setExpdate(periodTree.getExpdate());
			returnTree.setExpday(periodTree.getExpday());
		}
		returnTree.setEffdate(transData(periodTree.getEffdate()));
		// The start date uses the same next-year rule on the start month; starts fall at 00:00:00
		// and ends at 23:59:59.
		returnTree.setStartDate(createDate(calendarYear(year, returnTree.getEffmonth(), beginPeriod), returnTree.getEffmonth(), returnTree.getEffday(), true));
		returnTree.setEndDate(createDate(endYear, returnTree.getExpmonth(), returnTree.getExpday(), false));

		returnTree.setParent(parentTree.getId());
		returnTree.setLevel(parentTree.getLevel() + 1);
		// 排序号：年 + 层级 + 两位序号
		StringBuilder _seq = new StringBuilder(7);
		_seq.append(year).append(returnTree.getLevel());
		if  (periodTree.getDseq() < 10) {
			_seq.append(0).append(periodTree.getDseq());

		}  else {
			_seq.append(periodTree.getDseq());
		}
		returnTree.setDseq(Integer.parseInt( _seq.toString()));
		// The long number chains the parent's long number and this node's number, separated by !.
		returnTree.setLongnumber(parentTree.getLongnumber() + "!" + returnTree.getNumber());

		//递归调用
		for (AbstractDimensionMemTree child : periodTree.getChildren()) {
			// Children reuse the same yearName and year, so every level of the copy belongs to one
			// fiscal year.
			returnTree.getChildren().add(copyTree((BudgetPeriodMemTree) child, returnTree, yearName, year, beginPeriod));
		}

		return returnTree;
	}

	private String transData(String dataName) {
		return dataName;
	}

	private String transName(String name, String number) {
		return name;
	}

	/**
	 * The calendar year of a month in the fiscal year that starts in startMonth of year: months
	 * before startMonth fall in the next calendar year.
	 */
	private static int calendarYear(int year, int month, int startMonth) {
		return month < startMonth ? year + 1 : year;
	}

	private boolean isleapyear(int year) {
		//能被4整除但不能被100整除，或者能被400整除
		return (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0);
	}

	/**
	 * Adds differ months and wraps past December once, e.g. getMonth(4, 11) gives 3; this holds
	 * for month 1 to 12 and differ 0 to 11.
	 */
	private int getMonth(int month, int differ) {
		return month + differ >= 13 ? month + differ - 12 : month + differ;
	}

	public void initYearTree(int startYear, int endyear, int startMonth) {


		// The fiscal year ends 11 months after startMonth: startMonth 4 makes FY2019 run from
		// 2019-04-01 00:00:00 to 2020-03-31 23:59:59, while startMonth 1 keeps both ends in the
		// same year.
		int M_Year_EndM = getMonth(startMonth, 11);
		int M_Year_EndD = getDayOfMonth()[M_Year_EndM];
		int M_Year_StartD = 1;

		//x年 为不需要转化的语言
		List<String> needYearLangStringList = Lists.newArrayList(Lang.zh_CN.name(),Lang.zh_TW.name());

		for (int actualYear = startYear; actualYear < endyear; actualYear++) {

			String number = "FY" + actualYear;

			ILocaleString langName = ResManager.getLocaleString("%1年","bgmdxml.bgmd.BudgetPeriod_insert.xml.BudgetPeriod.FY","epm-eb-business");
            langName = ResUtils.loadLocale(langName,new Object[] {actualYear});
			// Simplified and traditional Chinese keep the formatted year text; every other
			// language gets the bare year digits.
			for (String lang : langName.keySet()) {
				if (needYearLangStringList.contains(lang)) {
					continue;
				}
				langName.setItem(lang, Convert.toStr(actualYear));
			}
			// The node's dseq is the year itself, and setPeriodValue already attaches it under
			// this node; the lines after it set non-leaf, level, parent id, dates and long number,
			// which setPeriodValue leaves unset.
			BudgetPeriodMemTree fy = setPeriodValue(langName, number, this, startMonth, M_Year_StartD, M_Year_EndM, M_Year_EndD, actualYear);
			fy.setIsleaf(false);
			fy.setLevel(this.getLevel() + 1);
			fy.setParent(this.getId());
			fy.setStartDate(createDate(actualYear, startMonth, M_Year_StartD, true));
			fy.setEndDate(createDate(calendarYear(actualYear, M_Year_EndM, startMonth), M_Year_EndM, M_Year_EndD, false));
			fy.setLongnumber(this.getLongnumber() + "!" + number);
		}

	}

	/**
	 * The month is reduced by one because Calendar months are zero-based; the result uses the
	 * default time zone.
	 */
	private Date createDate(int actualYear, int month, int day, boolean isStart) {
		if (isStart) {
			Calendar calendar = new GregorianCalendar(actualYear, month - 1,day, 0, 0, 0);
			return calendar.getTime();
		} else {
			Calendar calendar = new GregorianCalendar(actualYear, month - 1,day, 23, 59, 59);
			return calendar.getTime();
		}
	}


	/**
	 * Builds a leaf node with aggregation "1", the given sequence, start and end month and day,
	 * and formatted date texts. When a parent is given, the node is appended to it and the parent
	 * is marked non-leaf; the parent id and level are not set here.
	 */
	private BudgetPeriodMemTree setPeriodValue(ILocaleString name, String number, AbstractDimensionMemTree fyparent,
			int hf_startM, int hf_startD, int hf_endM, int hf_endD, int dseq) {
		BudgetPeriodMemTree pt_f1 = getTreeModel();
		pt_f1.setLangName(name);

		pt_f1.setNumber(number);
		pt_f1.setAggoprt("1");

		pt_f1.setDseq(dseq);
		pt_f1.setIsleaf(true);

		pt_f1.setEffmonth(hf_startM);
		pt_f1.setEffday(hf_startD);
		pt_f1.setExpmonth(hf_endM);
		pt_f1.setExpday(hf_endD);
		pt_f1.setEffdate(ResManager.loadResFormat("%1月%2日",
				"BudgetPeriodMemTree_6","epm-eb-business",
				new Object[] {hf_startM, hf_startD}));
		pt_f1.setExpdate(ResManager.loadResFormat("%1月%2日",
				"BudgetPeriodMemTree_6","epm-eb-business",
				new Object[] {hf_endM, hf_endD}));
		if (fyparent != null) {
			fyparent.setIsleaf(false);
			fyparent.getChildren().add(pt_f1);
		}
		return pt_f1;
	}


	/**
	 * New nodes share this node's dimension and model objects; setDimension runs the same
	 * DynamicObject conversion as the constructor.
	 */
	private BudgetPeriodMemTree getTreeModel() {
		BudgetPeriodMemTree ye = new BudgetPeriodMemTree();
		ye.setDimension(this.getDimension());
		ye.setModel(this.getModel());
		return ye;
	}


	@Override
	public String getDimensionNumber() {
		return SysDimensionEnum.BudgetPeriod.getNumber();
	}
}
