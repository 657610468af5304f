// Stand-in for the host platform's type kd.bos.servicehelper.license.LicenseServiceHelper.
package kd.bos.servicehelper.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.license.api.LicenseCheckResult;

/**
 * The licence service. This installation holds no licence for any application or business
 * object, so every check answers that there is no licence.
 */
public class LicenseServiceHelper {

    private static LicenseCheckResult noLicense(String what) {
        return new LicenseCheckResult(Boolean.FALSE,
                ResManager.loadResFormat("%1没有许可。", "LicenseServiceHelper_0", "bos-license", what));
    }

    public static LicenseCheckResult checkLicenseRight(Long userId, String appId, String entityNumber) {
        return noLicense(appId + "/" + entityNumber);
    }

    public static LicenseCheckResult checkByAppAndBizObj(String appId, String entityNumber, Long userId) {
        return noLicense(appId + "/" + entityNumber);
    }
}
