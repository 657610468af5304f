package kd.epm.eb.common.approveBill.Entity;

public class RejectNodeInfo {
    private boolean available;

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

}
