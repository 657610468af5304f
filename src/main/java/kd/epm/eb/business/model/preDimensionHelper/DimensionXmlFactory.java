package kd.epm.eb.business.model.preDimensionHelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.model.entity.AbstractDimensionMemTree;
import kd.epm.eb.business.model.entity.BudgetPeriodMemTree;
import kd.epm.eb.business.model.entity.PeriodMemTree;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * Where the preset dimensions of a new model are described, and the member tree each is read
 * into. Descriptions are resources "/bgmdxml/dimension/" (budget management models) or
 * "/ebxml/dimension/" (other models) named after the dimension, ".xml" for the tree and ".xlsx"
 * for the account list.
 */
public class DimensionXmlFactory {

    private DimensionXmlFactory() {
    }

    private static String folder(ApplicationTypeEnum app) {
        // Only BGMD reads from the bgmd folder; any other value, null included, reads from ebxml.
        return ApplicationTypeEnum.BGMD == app ? "/bgmdxml/dimension/" : "/ebxml/dimension/";
    }

    public static String getXmlName(String dimNumber, ApplicationTypeEnum app) {
        // For example, dimension number ABC in a BGMD model gives "/bgmdxml/dimension/ABC.xml".
        return folder(app) + dimNumber + ".xml";
    }

    public static String getXlsxName(String dimNumber, ApplicationTypeEnum app) {
        return folder(app) + dimNumber + ".xlsx";
    }

    /**
     * An empty member tree of the kind the dimension's members are read into: budget periods and
     * years/periods carry their validity dates, other dimensions only the common fields.
     */
    public static AbstractDimensionMemTree getXmlTreemodel(String dimNumber) {
        // The enum's number is the receiver, so a null dimNumber falls through to the general tree
        // instead of throwing.
        if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
            return new BudgetPeriodMemTree();
        }
        // Years and periods share one tree kind.
        if (SysDimensionEnum.Period.getNumber().equals(dimNumber) || SysDimensionEnum.Year.getNumber().equals(dimNumber)) {
            return new PeriodMemTree();
        }
        return new GeneralMemTree();
    }

    /**
     * The member tree of dimensions whose members have no fields of their own.
     */
    public static class GeneralMemTree extends AbstractDimensionMemTree {

        private static final long serialVersionUID = 1L;

        /**
         * An unbound tree to read members into; the other constructor binds it to a model and
         * dimension.
         */
        public GeneralMemTree() {
            super();
        }

        public GeneralMemTree(DynamicObject model, Object dimension) {
            super(model, dimension);
        }
    }
}
