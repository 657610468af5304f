package kd.epm.eb.olap.impl.metadata;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.epm.eb.common.model.BgData;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.api.metadata.IKDCellMeta;
import kd.epm.eb.olap.impl.base.KDValue;

public class KDCell implements IKDCell, Serializable {

    private static final long serialVersionUID = 1L;

    private final IKDCellMeta meta;

    /**
     * Never null: both constructors and setValue put an empty KDValue in place of null.
     */
    private IKDValue value;

    /**
     * Cells start as detail cells.
     */
    private boolean detail = true;

    public KDCell(IKDCellMeta meta) {
        this.meta = meta;
        this.value = new KDValue();
    }

    public KDCell(IKDCellMeta meta, IKDValue value) {
        this.meta = meta;
        this.value = value == null ? new KDValue() : value;
    }

    /**
     * A cell from a cube reader row: the value in slot 0, the members after it. Gives null when
     * the row is empty or its value is not a number (see {@link #of(Object[], boolean)} for text).
     */
    public static KDCell of(Object[] row) {
        return of(row, false);
    }

    /**
     * As {@link #of(Object[])}; with allowText true a text value is kept too, so only an empty
     * row gives null.
     */
    public static KDCell of(Object[] row, boolean allowText) {
        if (row == null || row.length == 0) {
            return null;
        }
        Object v = row[0];
        if (v == null) {
            return null;
        }
        // Numbers pass, and so does text BigDecimal reads after trimming, e.g. " 12.5 "; "abc"
        // gives null unless allowText.
        if (!allowText && !(v instanceof Number) && !isNumeric(v.toString())) {
            return null;
        }
        // Members are slots 1 onwards; a row holding only a value gives a cell with no members.
        String[] members = new String[row.length - 1];
        for (int i = 1; i < row.length; i++) {
            // Null slots stay null; the others become their toString text.
            members[i - 1] = row[i] == null ? null : row[i].toString();
        }
        return new KDCell(new KDCellMeta(members), KDValue.valueOf(v));
    }

    private static boolean isNumeric(String text) {
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static KDCell of(String[] members) {
        return new KDCell(new KDCellMeta(members));
    }

    public static KDCell of(String[] members, Object value) {
        // Unlike of(String[]), null members give no cell here.
        if (members == null) {
            return null;
        }
        return new KDCell(new KDCellMeta(members), KDValue.valueOf(value));
    }

    /**
     * A cell for the members of a budget data row, taken in the order of the dimensions given.
     */
    public static KDCell of(BgData data, Object value, String[] dimensions) {
        if (data == null || dimensions == null) {
            return null;
        }
        String[] members = new String[dimensions.length];
        // Members follow the order of the dimensions given.
        for (int i = 0; i < dimensions.length; i++) {
            members[i] = data.getMemberNumber(dimensions[i]);
        }
        return of(members, value);
    }

    @Override
    public IKDCellMeta getMeta() {
        return meta;
    }

    @Override
    public IKDValue getValue() {
        return value;
    }

    @Override
    public void setValue(IKDValue value) {
        this.value = value == null ? new KDValue() : value;
    }

    @Override
    public String getKey() {
        return meta.getKey();
    }

    @Override
    public boolean getDetail() {
        return detail;
    }

    @Override
    public void setDetail(boolean detail) {
        this.detail = detail;
    }

    /**
     * The cell as shown in messages: "member1,member2,...:value".
     */
    public String toShowStr() {
        // Joins with "," while getKey uses "!".
        return String.join(",", java.util.Arrays.asList(meta.getNumber())) + ":" + value;
    }

    @Override
    public String toString() {
        return getKey() + "=" + value;
    }
}
