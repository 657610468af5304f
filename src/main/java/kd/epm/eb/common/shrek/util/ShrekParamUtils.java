package kd.epm.eb.common.shrek.util;

import java.io.Serializable;

/**
 * The cube parameters of a model (the levels of the entity dimension that store their values).
 */
public final class ShrekParamUtils {

    private ShrekParamUtils() {
    }

    public static CubeParams parseCubeParams(long modelId, String levels) {
        // Null or blank levels are kept as null; others are trimmed, so " 1,2 " becomes "1,2".
        return new CubeParams(modelId, levels == null || levels.trim().isEmpty() ? null : levels.trim());
    }

    /**
     * The parameters of one model's cube.
     */
    public static class CubeParams implements Serializable {

        private static final long serialVersionUID = 1L;

        private long modelId;
        private String levels;

        /**
         * Leaves modelId at 0 and levels at null.
         */
        public CubeParams() {
        }

        public CubeParams(long modelId, String levels) {
            this.modelId = modelId;
            this.levels = levels;
        }

        public long getModelId() {
            return modelId;
        }

        public void setModelId(long modelId) {
            this.modelId = modelId;
        }

        public String getLevels() {
            return levels;
        }

        public void setLevels(String levels) {
            this.levels = levels;
        }

        /** Whether some levels are set to store their computed values. */
        public boolean hasDynamicStore() {
            // Levels set through setLevels are not trimmed, so a blank string set there still
            // counts as set.
            return levels != null && !levels.isEmpty();
        }
    }
}
