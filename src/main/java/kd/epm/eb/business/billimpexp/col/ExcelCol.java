/*
 * Base class for one sheet column tied to one bill field. Export calls getVal, which reads the
 * field and passes any non-null value through getVal2Show. Import calls setVal, which passes the
 * cell through checkAndConverData and writes any non-null result with setVal2Obj. initConfig must
 * run first, because it sets prop, title and mustInput, and getRealKey, the required check and
 * error messages all depend on them. Subclasses override the three hooks, and errors always
 * surface as KDBizException.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.KDBizException;

/**
 * 导入导出表格中的一列，对应单据的一个字段。key 为表头中的字段标识（基础资料为“字段.编码属性”），
 * realKey 为字段本身的标识。导出时 getVal 取出字段值并转成显示值；导入时 setVal 校验、转换后写回字段。
 * 各类型字段的列继承本类，覆盖校验转换（checkAndConverData）、显示值（getVal2Show）与写值（setVal2Obj）。
 */
public class ExcelCol {

    private String key;

    private String title;

    /**
     * -1 means the column has not been placed in the sheet yet.
     */
    private int colIndex = -1;

    private String colGroupKey;

    private boolean mustInput;

    private IDataEntityProperty prop;

    /**
     * 按字段元数据初始化；不能导入导出的字段返回 false
     */
    public boolean initConfig(IDataEntityProperty fieldProp) {
        if (fieldProp == null) {
            return false;
        }
        this.prop = fieldProp;
        // Uses the localized display name, and falls back to the field name when the display name
        // or its locale value is null.
        this.title = fieldProp.getDisplayName() == null ? fieldProp.getName() : fieldProp.getDisplayName().getLocaleValue();
        if (this.title == null) {
            this.title = fieldProp.getName();
        }
        // Only FieldProp carries a required flag; any other property counts as optional.
        this.mustInput = fieldProp instanceof FieldProp && ((FieldProp) fieldProp).isMustInput();
        return true;
    }

    /**
     * 字段本身的标识（去掉基础资料的“.编码属性”后缀）
     */
    public String getRealKey() {
        // The property name takes precedence over key. Without a property, key "material.number"
        // gives "material", and a key with no dot is returned as is.
        if (prop != null) {
            return prop.getName();
        }
        if (key == null) {
            return null;
        }
        int index = key.indexOf('.');
        return index < 0 ? key : key.substring(0, index);
    }

    /**
     * 取出对象上本列字段的显示值，空值为 null
     */
    public Object getVal(DynamicObject obj) {
        if (obj == null) {
            return null;
        }
        Object val = obj.get(getRealKey());
        // Null values never reach getVal2Show, so overrides may assume a non-null argument.
        return val == null ? null : getVal2Show(val);
    }

    /**
     * 导入：校验并转换表格中的值后写到对象上
     */
    public void setVal(DynamicObject obj, Object val) {
        Object converted = checkAndConverData(val);
        // A null result writes nothing, so an empty optional cell leaves the field's current value
        // on the object.
        if (converted != null) {
            setVal2Obj(converted, obj);
        }
    }

    /**
     * 校验并转换表格中的值：空白文本视为空；必录列为空时报错
     */
    public Object checkAndConverData(Object val) {
        // Subclasses call this first, so the blank and required rules apply before any
        // type-specific parsing.
        return checkEmpty(val);
    }

    /**
     * 空白文本视为空；必录列为空时报错
     */
    private Object checkEmpty(Object val) {
        Object result = val;
        // Only a String is tested, so a whitespace-only cell counts as empty while any other
        // non-null value counts as filled.
        if (result instanceof String && ((String) result).trim().isEmpty()) {
            result = null;
        }
        if (result == null && mustInput) {
            // throwError always throws, so required columns never return null from here.
            throwError(ResManager.loadKDString("必录", "ExcelCol_1", "epm-eb-business", new Object[0]));
        }
        return result;
    }

    /**
     * 转成去掉首尾空白的文本，空白为 null
     */
    protected Object checkString(Object val) {
        // Converting to trimmed text first makes any value whose text is blank empty; for example
        // "  " becomes "" and then null.
        Object result = checkEmpty(val == null ? null : val.toString().trim());
        return result == null ? null : result.toString();
    }

    protected Object getVal2Show(Object val) {
        return val;
    }

    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        dyObj.set(getRealKey(), val);
    }

    /**
     * 是否需要联查引用对象的编码、名称
     */
    public boolean isCombineQ() {
        return false;
    }

    protected void throwError(String msg) {
        // Every error is prefixed with the column title, so the user can see which column failed.
        throw new KDBizException(title + ": " + msg);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColIndex() {
        return colIndex;
    }

    public void setColIndex(int colIndex) {
        this.colIndex = colIndex;
    }

    public String getColGroupKey() {
        return colGroupKey;
    }

    public void setColGroupKey(String colGroupKey) {
        this.colGroupKey = colGroupKey;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }
}
