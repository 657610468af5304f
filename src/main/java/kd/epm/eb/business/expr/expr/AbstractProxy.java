package kd.epm.eb.business.expr.expr;

/**
 * Base of the proxies that recognise a function written in a formula (IF(...), AND(...)) and
 * build its expression from the text between the brackets.
 */
public abstract class AbstractProxy {

    /**
     * The text between "NAME(" and the last ")", or null when the formula is no call of that name.
     */
    public static String body(String formula, String name) {
        if (formula == null) {
            return null;
        }
        String text = formula.trim();
        // The name is matched ignoring case and must be followed directly by "(". Example: body("
        // if(a,b) ", "IF") gives "a,b", while "IF (a)" gives null. The length check makes "IF()"
        // the shortest match, with an empty body.
        if (text.length() < name.length() + 2 || !text.regionMatches(true, 0, name + "(", 0, name.length() + 1)
                || !text.endsWith(")")) {
            return null;
        }
        return text.substring(name.length() + 1, text.length() - 1);
    }
}
