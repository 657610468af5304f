/*
 * Maps a reference field to a number/name pair and back. initConfig resolves which properties of
 * the referenced record hold the number and the name. Export turns the referenced record into a
 * Pair of those two values. Import looks the record up by id or by number and writes it onto the
 * field. MulBaseDataCol reuses the lookup and the property names for multi-select fields.
 */
package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.BillImpExpUtils;
import kd.epm.eb.common.Pair;

/**
 * 基础资料列：在表格中占编码、名称两列。导出值为（编码，名称），导入按编码（或 id）找到引用的基础资料。
 */
public class BaseDataCol extends ExcelCol {

    /**
     * 编码、名称单元格使用文本格式
     */
    private static final String TEXT_FORMAT = "@";

    private String numberProp;

    private String nameProp;

    private String numberPropText;

    private String namePropText;

    /**
     * Starts as the text format from TEXT_FORMAT; a setter can replace it per column.
     */
    private String numberFormat = TEXT_FORMAT;

    private String nameFormat = TEXT_FORMAT;

    @Override
    public boolean initConfig(IDataEntityProperty fieldProp) {
        if (!super.initConfig(fieldProp)) {
            return false;
        }
        // Without a number property the column cannot be matched on import, so initConfig returns
        // false and the column is rejected.
        numberProp = BillImpExpUtils.getNumberProp(fieldProp);
        nameProp = BillImpExpUtils.getNameProp(fieldProp, false);
        // The same lookups called with the flag set to true fill numberPropText and namePropText;
        // BillImpExpUtils decides what that form holds.
        numberPropText = BillImpExpUtils.getNumberProp(fieldProp, true);
        namePropText = BillImpExpUtils.getNameProp(fieldProp, true);
        return numberProp != null;
    }

    @Override
    protected Object getVal2Show(Object val) {
        if (val instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) val;
            // Number comes first and name second; callers that write the two cells depend on this
            // order.
            return new Pair<String, String>(obj.getString(numberProp), obj.getString(nameProp));
        }
        // Any value that is not a DynamicObject goes to the base class and is returned unchanged.
        return super.getVal2Show(val);
    }

    @Override
    protected void setVal2Obj(Object val, DynamicObject dyObj) {
        // findBaseData either returns a record or throws, so this never writes null onto the
        // field.
        dyObj.set(getRealKey(), findBaseData(val));
    }

    /**
     * 按 id（Long）或编码找到引用的基础资料，找不到时报错
     */
    protected DynamicObject findBaseData(Object val) {
        BasedataProp basedataProp = BillImpExpUtils.getBaseDataProp(getProp());
        // A field that is not a reference property gives no entity, so the lookup is skipped and
        // the not-found error below is raised.
        String entity = basedataProp == null ? null : basedataProp.getBaseEntityId();
        DynamicObject baseData = null;
        if (entity != null) {
            // A Long is matched against id; any other value is matched against the number property
            // after trimming, so " A01 " searches for "A01".
            QFilter filter = val instanceof Long ? new QFilter("id", "=", val) : new QFilter(numberProp, "=", val.toString().trim());
            // Loads only id, number and name, which is enough for getVal2Show to show the record
            // again.
            baseData = BusinessDataServiceHelper.loadSingle(entity, "id," + numberProp + "," + nameProp, new QFilter[]{filter});
        }
        if (baseData == null) {
            throwError(ResManager.loadResFormat("%1不存在。", "BaseDataCol_1", "epm-eb-business", new Object[]{val}));
        }
        return baseData;
    }

    /**
     * Always true, so queries built for this column also fetch the referenced number and name.
     */
    @Override
    public boolean isCombineQ() {
        return true;
    }

    public String getNumberProp() {
        return numberProp;
    }

    public String getNameProp() {
        return nameProp;
    }

    public String getNumberPropText() {
        return numberPropText;
    }

    public String getNamePropText() {
        return namePropText;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    public String getNameFormat() {
        return nameFormat;
    }

    public void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }
}
