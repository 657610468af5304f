package kd.epm.eb.control.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.control.face.IBudgetBalance;
import kd.epm.eb.control.face.IControlParam;
import kd.epm.eb.control.impl.model.BgControlSetting;

/**
 * Period member numbers of the control periods. Models split by year and period use the year
 * "FY2024" with the periods "M_M01", "Q_Q1", "HF_HF1"; budget-period models use one member
 * "FY2024.M01", "FY2024.Q1", "FY2024.HF1". A period list holds [year, period, isLeaf] entries.
 */
public class BgPeriodUtils {

	private BgPeriodUtils() {
	}

	public static String getPeriodYear(int year) {
		return "FY" + year;
	}

	public static String getPeriodMonth(int month) {
		// Months pad to two digits: 3 gives "M_M03", 11 gives "M_M11".
		return "M_M" + (month < 10 ? "0" + month : String.valueOf(month));
	}

	public static String getPeriodQuarter(int quarter) {
		return "Q_Q" + quarter;
	}

	public static String getPeriodHalfYear(int halfYear) {
		return "HF_HF" + halfYear;
	}

	public static String getBgPeriodMonth(int year, int month) {
		return getPeriodYear(year) + ".M" + (month < 10 ? "0" + month : String.valueOf(month));
	}

	public static String getBgPeriodQuarter(int year, int quarter) {
		return getPeriodYear(year) + ".Q" + quarter;
	}

	/**
	 * Half-year of a quarter: quarters 1-2 give HF1, 3-4 give HF2.
	 */
	public static String getBgPeriodHalfYear(int year, int quarter) {
		// Takes a quarter, not a month: quarter 3 gives "FY2024.HF2".
		return getPeriodYear(year) + ".HF" + (quarter <= 2 ? 1 : 2);
	}

	/**
	 * The year part of a budget-period number: "FY2024.M01" gives "FY2024".
	 */
	public static String getYear(String periodNumber) {
		if (periodNumber == null) {
			return null;
		}
		int index = periodNumber.indexOf('.');
		// A number without a dot is returned whole.
		return index < 0 ? periodNumber : periodNumber.substring(0, index);
	}

	/**
	 * Budget periods the line's setting compares at its business time.
	 */
	public static List<List<String>> getBgPeriod(boolean isEbModel, IBudgetBalance balance) {
		return getPeriod(isEbModel, balance.getSetting(), balance.getBizTime(), false);
	}

	/**
	 * Actual periods (months) the line's setting adds up at its business time.
	 */
	public static List<List<String>> getAcPeriod(boolean isEbModel, IBudgetBalance balance) {
		return getPeriod(isEbModel, balance.getSetting(), balance.getBizTime(), true);
	}

	/**
	 * The [year, period, isLeaf] entries of the control period holding the date: for the budget
	 * (isActual false) in the setting's own granularity, for actual values in months. Cumulative
	 * settings run from the start of the year (or of the quarter / half-year) to the date.
	 */
	public static List<List<String>> getPeriod(boolean isEbModel, BgControlSetting setting, Date date, boolean isActual) {
		Calendar calendar = Calendar.getInstance();
		// A missing date means now.
		calendar.setTime(date == null ? new Date() : date);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		// Month 8 gives quarter 3 and half 2.
		int quarter = (month - 1) / 3 + 1;
		int half = month <= 6 ? 1 : 2;
		// Matches the enum constant's name. A missing setting, or a name without a case below,
		// falls back to the single month.
		String type = setting == null || setting.getSettingType() == null ? "MONTH" : setting.getSettingType().name();

		List<List<String>> periods = new ArrayList<>(12);
		switch (type) {
		case "QUARTER":
			addRange(periods, isEbModel, year, isActual, 'Q', quarter, quarter);
			break;
		case "HALFYEAR":
			addRange(periods, isEbModel, year, isActual, 'H', half, half);
			break;
		case "YEAR":
		case "YEAR_MODEL_ADDIP":
			addRange(periods, isEbModel, year, isActual, 'Y', 1, 1);
			break;
		case "MONTH_ADDUP":
		case "MONTH_MODEL_ADDUP":
			addRange(periods, isEbModel, year, isActual, 'M', 1, month);
			break;
		case "QUARTER_ADDUP":
		case "QUARTER_MODEL_ADDUP":
			addRange(periods, isEbModel, year, isActual, 'Q', 1, quarter);
			break;
		case "HALFYEAR_ADDUP":
			addRange(periods, isEbModel, year, isActual, 'H', 1, half);
			break;
		case "MONTH_QUARTER_ADDUP":
			// Runs from the first month of the quarter: month 8 gives months 7 and 8.
			addRange(periods, isEbModel, year, isActual, 'M', (quarter - 1) * 3 + 1, month);
			break;
		case "MONTH_HALFYEAR_ADDUP":
			// Month 8 gives months 7 to 8; month 3 gives months 1 to 3.
			addRange(periods, isEbModel, year, isActual, 'M', half == 1 ? 1 : 7, month);
			break;
		case "QUARTER_HALFYEAR_ADDUP":
			// The second half starts at quarter 3, so quarter 4 gives Q3 and Q4.
			addRange(periods, isEbModel, year, isActual, 'Q', half == 1 ? 1 : 3, quarter);
			break;
		default:
			addRange(periods, isEbModel, year, isActual, 'M', month, month);
			break;
		}
		return periods;
	}

	/**
	 * Adds periods from..to of the granularity; for actual values the months they cover.
	 */
	private static void addRange(List<List<String>> periods, boolean isEbModel, int year, boolean isActual, char unit,
			int from, int to) {
		int monthsPer = unit == 'M' ? 1 : unit == 'Q' ? 3 : unit == 'H' ? 6 : 12;
		if (isActual) {
			// Actual values are always months: quarters 1 to 2 give months 1 to 6, and the year
			// gives months 1 to 12.
			int firstMonth = (from - 1) * monthsPer + 1;
			int lastMonth = to * monthsPer;
			for (int m = firstMonth; m <= lastMonth; m++) {
				periods.add(pair(isEbModel, year, 'M', m));
			}
			return;
		}
		for (int p = from; p <= to; p++) {
			periods.add(pair(isEbModel, year, unit, p));
		}
	}

	/**
	 * For the year unit both names are the year: ["FY2024", "FY2024", "false"].
	 */
	private static List<String> pair(boolean isEbModel, int year, char unit, int index) {
		String period;
		if (isEbModel) {
			switch (unit) {
			case 'Q':
				period = getPeriodQuarter(index);
				break;
			case 'H':
				period = getPeriodHalfYear(index);
				break;
			case 'Y':
				period = getPeriodYear(year);
				break;
			default:
				period = getPeriodMonth(index);
				break;
			}
		} else {
			switch (unit) {
			case 'Q':
				period = getBgPeriodQuarter(year, index);
				break;
			case 'H':
				// Built here because getBgPeriodHalfYear takes a quarter, not a half-year index:
				// index 2 gives "FY2024.HF2".
				period = getPeriodYear(year) + ".HF" + index;
				break;
			case 'Y':
				period = getPeriodYear(year);
				break;
			default:
				period = getBgPeriodMonth(year, index);
				break;
			}
		}
		// the third element says whether the period member is a leaf: months are, the quarters,
		// half-years and years above them are not
		return new ArrayList<>(Arrays.asList(getPeriodYear(year), period, String.valueOf(unit == 'M')));
	}

	/**
	 * The business time a control line stands for: its own when set, else the end of the period
	 * of its budget members (year and period, or budget period), else now.
	 */
	public static Date parseBizTime(IControlParam controlParam) {
		if (controlParam.getBizTime() != null) {
			return controlParam.getBizTime();
		}
		String yearNumber = null;
		String periodNumber = null;
		// A budget period member takes precedence over separate year and period members.
		Member budgetPeriod = controlParam.getMember(false, SysDimensionEnum.BudgetPeriod.getNumber());
		if (budgetPeriod != null && StringUtils.isNotEmpty(budgetPeriod.getNumber())) {
			yearNumber = getYear(budgetPeriod.getNumber());
			int index = budgetPeriod.getNumber().indexOf('.');
			// "FY2024.Q3" splits into "FY2024" and "Q3". Without a dot the period is empty and the
			// month stays 12.
			periodNumber = index < 0 ? "" : budgetPeriod.getNumber().substring(index + 1);
		} else {
			Member year = controlParam.getMember(false, SysDimensionEnum.Year.getNumber());
			Member period = controlParam.getMember(false, SysDimensionEnum.Period.getNumber());
			yearNumber = year == null ? null : year.getNumber();
			periodNumber = period == null ? null : period.getNumber();
		}
		// An unreadable year gives now rather than a guessed date.
		int year = digits(yearNumber);
		if (year <= 0) {
			return new Date();
		}
		int month = 12;
		if (periodNumber != null) {
			int value = digits(periodNumber);
			// Gives the period's last month: Q3 gives 9, HF1 gives 6 and HF2 gives 12, M05 gives
			// 5. An unrecognised period keeps 12.
			if (periodNumber.contains("Q")) {
				month = value > 0 ? value * 3 : 12;
			} else if (periodNumber.contains("HF")) {
				month = value == 1 ? 6 : 12;
			} else if (periodNumber.contains("M") && value > 0) {
				month = value;
			}
		}
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// The first day of that month, so Q3 of 2024 gives 1 September 2024. The clear drops the
		// current time of day.
		calendar.set(year, month - 1, 1);
		return calendar.getTime();
	}

	private static int digits(String text) {
		if (text == null) {
			return -1;
		}
		StringBuilder digits = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (Character.isDigit(c)) {
				digits.append(c);
			}
		}
		// More than nine digits could overflow an int, so such text counts as unreadable. "FY2024"
		// gives 2024 and "M_M01" gives 1.
		return digits.length() == 0 || digits.length() > 9 ? -1 : Integer.parseInt(digits.toString());
	}
}
