package kd.epm.eb.business.dataintegration.entity.context;

/**
 * Run state of a custom input scheme: the offset of the next page of source rows.
 */
public class EasIntegrationCusContext extends IntegrationCusContext {

    /**
     * Starts at 0, so the first page is read from the first row.
     */
    private int dataRowOffset;

    public EasIntegrationCusContext(IntegrationCusContext source) {
        super(source);
    }

    public int getDataRowOffset() {
        return dataRowOffset;
    }

    public void setDataRowOffset(int dataRowOffset) {
        this.dataRowOffset = dataRowOffset;
    }
}
