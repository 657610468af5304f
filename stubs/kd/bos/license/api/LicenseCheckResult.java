// Stand-in for the host platform's type kd.bos.license.api.LicenseCheckResult.
package kd.bos.license.api;

import java.io.Serializable;

/** The answer of a licence check: whether there is a licence, and why not. */
public class LicenseCheckResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Boolean hasLicense;
    private final String msg;

    public LicenseCheckResult(Boolean hasLicense, String msg) {
        this.hasLicense = hasLicense;
        this.msg = msg;
    }

    public Boolean getHasLicense() {
        return hasLicense;
    }

    public String getMsg() {
        return msg;
    }
}
