/*
 * Holds one integration log row as plain fields with getters and setters and no logic. It has only
 * the default constructor, so every field starts null, and it is not Serializable like the option
 * classes beside it.
 */
package kd.epm.eb.common.orm;

public class EbIntegrationLog {
    private Long actionIdLong;
    private Long createdatefieldLong;
    private Long idLong;
    /**
     * Typed String, unlike the Long fields around it, so its setter takes text.
     */
    private String integrationidLong;
    /**
     * Held as free text; no set of allowed values is enforced here.
     */
    private String statusStr;

    public Long getActionIdLong() {
        return actionIdLong;
    }

    public void setActionIdLong(Long actionIdLong) {
        this.actionIdLong = actionIdLong;
    }

    public Long getCreatedatefieldLong() {
        return createdatefieldLong;
    }

    public void setCreatedatefieldLong(Long createdatefieldLong) {
        this.createdatefieldLong = createdatefieldLong;
    }

    public Long getIdLong() {
        return idLong;
    }

    public void setIdLong(Long idLong) {
        this.idLong = idLong;
    }

    public String getIntegrationidLong() {
        return integrationidLong;
    }

    public void setIntegrationidLong(String integrationidLong) {
        this.integrationidLong = integrationidLong;
    }

    public String getStatusStr() {
        return statusStr;
    }

    public void setStatusStr(String statusStr) {
        this.statusStr = statusStr;
    }

}
