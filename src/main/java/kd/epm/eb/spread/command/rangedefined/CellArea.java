package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

/**
 * A rectangular range of cells: first row and column (0-based) and the number of rows and
 * columns; written in A1 notation as "B2:D4" (one cell: "B2").
 */
public class CellArea implements Serializable {

    private static final long serialVersionUID = 1L;

    private int r;

    private int c;

    /**
     * Count defaults of 1 make the no-argument range the single cell A1.
     */
    private int rc = 1;

    private int cc = 1;

    public CellArea() {
    }

    public CellArea(int r, int c, int rc, int cc) {
        this.r = r;
        this.c = c;
        this.rc = rc;
        this.cc = cc;
    }

    /**
     * A range from its A1 notation, e.g. "B2:D4" or "B2".
     */
    public CellArea(String rect) {
        // Only the first two parts are read, so "A1:B2:C3" is taken as "A1:B2".
        String[] parts = rect.trim().split(":");
        int[] start = parse(parts[0]);
        int[] end = parts.length > 1 ? parse(parts[1]) : start;
        // Corners may come in either order: "D4:B2" gives the same range as "B2:D4", that is r=1,
        // c=1, rc=3, cc=3.
        this.r = Math.min(start[0], end[0]);
        this.c = Math.min(start[1], end[1]);
        this.rc = Math.abs(end[0] - start[0]) + 1;
        this.cc = Math.abs(end[1] - start[1]) + 1;
    }

    /**
     * [row, col] of a cell name such as "AB12".
     */
    static int[] parse(String pos) {
        String p = pos.trim().toUpperCase();
        int i = 0;
        int col = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            // Bijective base 26: "AB" gives 1*26 + 2 = 28, so "AB12" becomes [11, 27]. Lower case
            // is accepted.
            col = col * 26 + (p.charAt(i) - 'A' + 1);
            i++;
        }
        // Text with no letters, or no row digits, is rejected. Other characters after the letters
        // fail in parseInt with a NumberFormatException.
        if (i == 0 || i == p.length()) {
            throw new IllegalArgumentException("not a cell position: " + pos);
        }
        int row = Integer.parseInt(p.substring(i));
        return new int[]{row - 1, col - 1};
    }

    /**
     * The column letters of a 0-based column, e.g. 0 = "A", 27 = "AB".
     */
    public static String colName(int col) {
        StringBuilder sb = new StringBuilder();
        int n = col + 1;
        while (n > 0) {
            // Subtracting 1 before each step gives letters A to Z with no zero digit. Example: 27
            // gives n=28, then "B", then "A", so "AB".
            int rem = (n - 1) % 26;
            sb.insert(0, (char) ('A' + rem));
            n = (n - 1) / 26;
        }
        return sb.toString();
    }

    public int getR() {
        return r;
    }

    public void setR(int r) {
        this.r = r;
    }

    public int getC() {
        return c;
    }

    public void setC(int c) {
        this.c = c;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    public int getCc() {
        return cc;
    }

    public void setCc(int cc) {
        this.cc = cc;
    }

    @Override
    public String toString() {
        String start = colName(c) + (r + 1);
        // Only a 1x1 range prints as a single cell; anything else prints both corners.
        if (rc <= 1 && cc <= 1) {
            return start;
        }
        return start + ":" + colName(c + cc - 1) + (r + rc);
    }
}
