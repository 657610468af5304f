package kd.epm.eb.spread.template.partition;

import java.io.Serializable;
import java.util.List;

/**
 * How a dynamic template's data area is cut into row and column blocks, and where it starts.
 */
public interface IPartitionSetting {

    /**
     * Where the data area starts ("B3").
     */
    class PartitionInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private String startposition;

        public PartitionInfo() {
        }

        public PartitionInfo(String startposition) {
            this.startposition = startposition;
        }

        public String getStartposition() {
            return startposition;
        }

        public void setStartposition(String startposition) {
            this.startposition = startposition;
        }
    }

    /**
     * Row blocks in order; their lines are laid out top to bottom, one block after another.
     */
    List<RowColPartition> getRowPartition();

    /**
     * Column blocks in order; their lines run left to right, one block after another.
     */
    List<RowColPartition> getColPartition();

    PartitionInfo getPartitionInfo();
}
