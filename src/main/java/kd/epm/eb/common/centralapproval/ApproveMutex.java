/*
 * Groups the data of one approval mutex entry: the approver, the bill number, the model, the node
 * by number and name, the central schemes involved, a creation date and a unique key. Setters
 * store their arguments as given.
 */
package kd.epm.eb.common.centralapproval;

import java.util.Date;
import java.util.Set;

public class ApproveMutex {
    private long approverId;
    private String billNo;
    private Set<Long> centralSchemes;
    private Date createDate;
    private long modelId;
    private String nodeName;
    private String nodeNumber;
    /**
     * The class does not override equals or hashCode, so two instances with the same uniqueKey
     * count as different objects in sets and maps; compare the keys themselves.
     */
    private String uniqueKey;

    public long getApproverId() {
        return approverId;
    }

    public void setApproverId(long approverId) {
        this.approverId = approverId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Set<Long> getCentralSchemes() {
        return centralSchemes;
    }

    public void setCentralSchemes(Set<Long> centralSchemes) {
        this.centralSchemes = centralSchemes;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }

    public void setNodeNumber(String nodeNumber) {
        this.nodeNumber = nodeNumber;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public void setUniqueKey(String uniqueKey) {
        this.uniqueKey = uniqueKey;
    }

}
