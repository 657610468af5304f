package kd.epm.eb.business.dataintegration.entity.context;

import java.util.Set;

/**
 * Run state of an output scheme: the query command being read, the target fields that take names and the cells of number values.
 */
public class EasOutIntegrationCusContext extends IntegrationCusContext {

    /**
     * Index into the query commands. It starts at 0.
     */
    private int currentCmdIndex;
    /**
     * Both sets are null until set, and nothing here creates them.
     */
    private Set<String> tarNameFieldSet;
    private Set<Integer> numberCellsIndex;

    public EasOutIntegrationCusContext(IntegrationCusContext source) {
        super(source);
    }

    public int getCurrentCmdIndex() {
        return currentCmdIndex;
    }

    public void setCurrentCmdIndex(int currentCmdIndex) {
        this.currentCmdIndex = currentCmdIndex;
    }

    public Set<String> getTarNameFieldSet() {
        return tarNameFieldSet;
    }

    public void setTarNameFieldSet(Set<String> tarNameFieldSet) {
        this.tarNameFieldSet = tarNameFieldSet;
    }

    public Set<Integer> getNumberCellsIndex() {
        return numberCellsIndex;
    }

    public void setNumberCellsIndex(Set<Integer> numberCellsIndex) {
        this.numberCellsIndex = numberCellsIndex;
    }
}
