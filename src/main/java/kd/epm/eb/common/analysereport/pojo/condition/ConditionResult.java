/*
 * The outcome of judging a condition: a text result and a success flag, which is false until it is
 * set.
 */
package kd.epm.eb.common.analysereport.pojo.condition;

public class ConditionResult {
    private String result;
    private boolean succeed;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

}
