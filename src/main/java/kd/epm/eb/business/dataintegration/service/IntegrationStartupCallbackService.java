package kd.epm.eb.business.dataintegration.service;

import java.util.Map;

/**
 * Micro-service "IntegrationStartupCallbackService" (epm/eb): the event handler that
 * DataIntegrationService sets on a custom input scheme's data-copy trigger. When the hub's copy into the
 * staging table succeeds it calls successCallback with its result (trigger_id, total_count), and the
 * copied rows are taken into the cube.
 */
public class IntegrationStartupCallbackService {

    /**
     * The callback map is handed on unchanged, so its keys must be the ones handleInputData reads.
     */
    public void successCallback(Map<String, Object> callbackMap) {
        DataIntegrationDataService.getInstance().handleInputData(callbackMap);
    }
}
