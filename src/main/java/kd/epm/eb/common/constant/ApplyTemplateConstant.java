package kd.epm.eb.common.constant;

/**
 * Entity names of the apply template configuration.
 */
public interface ApplyTemplateConstant {
    /**
     * Interface fields are implicitly public, static and final, and implementers inherit these
     * names.
     */
    String ENTITY_TABLE_CFG = "eb_applytemplate_tablecfg";
    String ENTITY_DIM_CFG = "eb_applytemplate_dimcfg";
    String ENTITY_COL_CFG = "eb_applytemplate_colcfg";
}
