package kd.epm.eb.common.utils;

/**
 * Cell positions of a sheet in "A1" notation (columns A..Z, AA.., rows from 1), counted from 0 inside.
 */
public final class ExcelUtils {

    private ExcelUtils() {
    }

    /** The position of a cell such as "B3": x 1, y 2. */
    public static Point pos2Point(String pos) {
        // Absolute markers and case are dropped, so "$b$3" reads as "B3".
        String p = pos.trim().toUpperCase(java.util.Locale.ROOT).replace("$", "");
        int i = 0;
        int col = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            // Base 26 with no zero digit: "AA" is 1*26+1 = 27, which is column index 26.
            col = col * 26 + (p.charAt(i) - 'A' + 1);
            i++;
        }
        // Text with no row digits makes parseInt throw NumberFormatException.
        int row = Integer.parseInt(p.substring(i));
        return new Point(col - 1, row - 1);
    }

    /** The "A1" text of a column and row counted from 0. */
    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        int n = x + 1;
        while (n > 0) {
            // The n-1 step allows for the missing zero digit: x 25 gives "Z", x 26 gives "AA".
            int r = (n - 1) % 26;
            col.insert(0, (char) ('A' + r));
            n = (n - 1) / 26;
        }
        return col.append(y + 1).toString();
    }

    /** Whether two ranges ("A1:C3" or one cell "B2") share a cell. */
    public static boolean isOverlap(String range1, String range2) {
        RangeModel a = new RangeModel(range1);
        RangeModel b = new RangeModel(range2);
        // The spans must meet on both columns and rows; equal ends count as shared.
        return a.getXStart() <= b.getXEnd() && b.getXStart() <= a.getXEnd()
                && a.getYStart() <= b.getYEnd() && b.getYStart() <= a.getYEnd();
    }
}
