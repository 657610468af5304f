// Stand-in for the host platform's type kd.bos.context.RequestContext: the current request's user, org, language.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long currUserId = 1L;
    private String userName = "administrator";
    private long orgId = 100000L;
    private String accountId = "eb_account";
    private String tenantId = "eb_tenant";
    private Lang lang = Lang.zh_CN;
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String globalSessionId = UUID.randomUUID().toString();
    private String loginIP = "127.0.0.1";

    /** The current request's context, created with the default user when none was made on this thread. */
    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        return ctx == null ? getOrCreate() : ctx;
    }

    /** The current request's context, created with the default user when missing. */
    public static RequestContext getOrCreate() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Makes the given context the current one of this thread. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** A copy of this context, to hand to another thread. */
    public RequestContext copy() {
        RequestContext c = new RequestContext();
        c.currUserId = currUserId;
        c.userName = userName;
        c.orgId = orgId;
        c.accountId = accountId;
        c.tenantId = tenantId;
        c.lang = lang;
        c.traceId = traceId;
        c.globalSessionId = globalSessionId;
        c.loginIP = loginIP;
        return c;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public void setLoginIP(String loginIP) {
        this.loginIP = loginIP;
    }
}
