/*
 * Checks code strings against fixed character-class patterns. Each public method compiles one of
 * the static regex strings on every call and adds its own checks on first characters, last
 * characters or separators. The methods share no mutable state and can be called in any order.
 * checkRegEx3, checkNumber and checkNumber4 return false for null or blank input. The other
 * methods pass the argument straight to the matcher without a null check.
 */
package kd.epm.eb.business.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 名称检查工具类
 * Description：具体的检查规则根据方法名设置
 *
 */
public class CheckStringsUtil {

    /**
     * Digit prefixes that check() passes to StringUtils.startsWithAny to reject a code whose first
     * character is a digit.
     */
    private static String[] num = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"};

    /**
     * 字母数字 但是首字符不能下划线
     */
    private static String regEx = "^(?!_)[a-zA-Z0-9]+$";

    /**
     * 字母数字下划线点 但是首字符不能下划线
     */
    private static String regEx1 = "^(?!_)[a-zA-Z0-9_.]+$";

    /**
     * 数字和英文和.
     */
    private static String regEx2 = "^[a-zA-Z0-9.]+$";

    /**
     * 字母数字中文
     */
    private static String regEx3 = "^[\\u4E00-\\u9FA5A-Za-z0-9]+$";

    /**
     * 数字、字母、下划线
     */
    private static String regEx4 = "^[a-zA-Z0-9_]+$";

    /**
     * 数字、字母、下划线、点、横杠
     */
    private static String regEx5 = "^[a-zA-Z0-9_.-]+$";

    /**
     * 数字、字母、横杠
     */
    private static String regEx6 = "^(?!_)[a-zA-Z0-9-]+$";


    /**
     * 符合专属属性编码规则
     */
    public static boolean checkAllowNumStartForCustonProperty(String number) {
        // The pattern allows letters, digits and hyphens only. For example, "ab-12" returns true,
        // while "ab_1" and "ab.1" fail because neither character is in the class.
        Pattern pattern = Pattern.compile(regEx6);
        Matcher matcher = pattern.matcher(number);

        if (matcher.matches() && !number.contains(".") && !number.contains(",") && !number.contains("，")) {
            return true;
        }
        return false;
    }


    public static boolean checkRegEx3(String number) {
        if (number == null || number.trim().length() == 0)
            return Boolean.FALSE;

        // The class covers the basic CJK range U+4E00 to U+9FA5 plus ASCII letters and digits, so
        // any space or punctuation makes the whole match fail.
        Pattern pattern = Pattern.compile(regEx3);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return Boolean.FALSE;
        } else {
            return Boolean.TRUE;
        }
    }


    /**
     * 必须字母(不能包含中文)  + 数字 但不能数字开头
     */
    public static boolean check(String number) {
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);

        // The pattern alone accepts a leading digit, so the prefix test is what rejects it. For
        // example, "1abc" returns false and "abc1" returns true.
        if (!StringUtils.startsWithAny(number, num) && matcher.matches() && !number.contains(".")) {
            return true;
        }
        return false;
    }

    /**
     * 数字字母开头都允许
     */
    public static boolean checkAllowNumStart(String number) {
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        // Uses the same letters-and-digits pattern as check() but skips the digit-prefix test, so
        // "1abc" returns true here.
        if (matcher.matches() && !number.contains(".") && !number.contains(",") && !number.contains("，")) {
            return true;
        }
        return false;
    }


    /**
     * 1 字母+数字+点组群  2 点.连用不允许 3 点开头 结尾不允许
     */
    public static boolean checkNumber(String number) {
        if (number == null || number.trim().length() == 0)
            return Boolean.FALSE;

        Pattern pattern = Pattern.compile(regEx2);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return Boolean.FALSE;
        } else {
            // Dots pass the pattern, so placement is checked afterwards. For example, "a.b"
            // returns true, while "a..b", ".a" and "a." return false.
            if (number.contains("..") || number.startsWith(".") || number.endsWith(".")) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
    }


    /**
     * 1 字母+数字+下划线  2 下划线开头 结尾不允许
     */
    public static boolean checkNumber4(String number) {
        if (number == null || number.trim().length() == 0)
            return Boolean.FALSE;

        Pattern pattern = Pattern.compile(regEx4);
        Matcher matcher = pattern.matcher(number);
        if (!matcher.matches()) {
            return Boolean.FALSE;
        } else {
            // Underscores pass the pattern, so placement is checked afterwards. For example, "a_b"
            // returns true, while "_a" and "a_" return false.
            if (number.startsWith("_") || number.endsWith("_")) {
                return Boolean.FALSE;
            }
            return Boolean.TRUE;
        }
    }
}
