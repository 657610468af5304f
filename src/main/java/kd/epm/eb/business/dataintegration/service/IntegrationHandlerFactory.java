package kd.epm.eb.business.dataintegration.service;

import kd.epm.eb.business.dataintegration.entity.AbstractDataIntegration;
import kd.epm.eb.business.dataintegration.entity.context.IntegrationContext;
import kd.epm.eb.business.dataintegration.service.handler.BcmDataIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.CusDataIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.CusDataOutIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.DataIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.DefaultIntegrationHandler;
import kd.epm.eb.business.dataintegration.service.handler.GlDataIntegrationHandler;
import kd.epm.eb.common.dataintegration.DataIntegrationType;
import kd.epm.eb.common.dataintegration.IntegrationSchemeType;

/**
 * Picks the handler that runs one integration scheme: output schemes write the model's data out,
 * input schemes read from the scheme's source system (general ledger, consolidation or a custom
 * source); anything else gets the handler whose steps do nothing.
 */
public class IntegrationHandlerFactory {

    private IntegrationHandlerFactory() {
    }

    /**
     * Builds a new handler on every call and gives it the integration before returning it.
     */
    public static DataIntegrationHandler getHandler(IntegrationContext context, AbstractDataIntegration integration) {
        DataIntegrationHandler handler;
        IntegrationSchemeType scheme = integration.getScheme();
        // The output test comes first, so an output integration, or an execute condition marked
        // out, always gets the out handler whatever its scheme is.
        if (DataIntegrationType.OUTPUT == integration.getIntegrationType() || context.getExecuteCondition().isOut()) {
            handler = new CusDataOutIntegrationHandler();
        } else if (scheme == IntegrationSchemeType.GL) {
            handler = new GlDataIntegrationHandler();
        } else if (scheme == IntegrationSchemeType.BCM) {
            handler = new BcmDataIntegrationHandler();
        } else if (scheme == IntegrationSchemeType.CUSTOM) {
            handler = new CusDataIntegrationHandler();
        } else {
            // Schemes other than GL, BCM and CUSTOM fall through to here.
            handler = new DefaultIntegrationHandler();
        }
        // Every branch ends here, so no handler is returned without its integration.
        handler.setDataIntegration(integration);
        return handler;
    }
}
