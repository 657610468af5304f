package kd.epm.eb.business.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * Values of the custom properties of dimensions (eb_custompropertyvalue).
 */
public class DimensionPropertyServiceHelper {

    private static final String VALUE_ENTITY = "eb_custompropertyvalue";

    private static final DimensionPropertyServiceHelper INSTANCE = new DimensionPropertyServiceHelper();

    public static DimensionPropertyServiceHelper getInstance() {
        return INSTANCE;
    }

    private DimensionPropertyServiceHelper() {
    }

    /**
     * The values of a property that meet the filters, in their order, as rows of the given fields.
     */
    public List<Map<String, Object>> queryDimensionPropertyValue(Long propertyId, String fields, QFBuilder filters) {
        // The caller's builder is used itself, not copied, so the caller sees whatever add changes
        // in it.
        QFBuilder builder = filters == null ? new QFBuilder() : filters;
        builder.add(new QFilter("property", "=", propertyId));
        // Rows come sorted by dseq. The list is built before try-with-resources closes the
        // DataSet, which it does even when the transform throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryPropertyValue", VALUE_ENTITY, fields, builder.toArray(), "dseq")) {
            return CommonServiceHelper.transDataSet(ds);
        }
    }
}
