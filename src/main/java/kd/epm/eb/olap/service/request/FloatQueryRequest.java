/*
 * Holds what a floating-area query needs: model and dataset ids, a number and sequence, a range
 * type and a top-item filter flag, the float dimensions, a member scope and views, plus a FixedDim
 * that pairs dimension numbers with rows of member numbers. All state is plain and mutable.
 * Getters return the stored collections and FixedDim themselves, so callers can fill them in
 * place.
 */
package kd.epm.eb.olap.service.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the member combinations of a floating area that hold data: the float dimensions, their member ranges, and the fixed column combinations they are read against.
 */
public class FloatQueryRequest implements java.io.Serializable {

    private Long modelId;
    private Long datasetId;
    private String number;
    private int seq;
    private int rangeType;
    private boolean filterTopItems;
    /**
     * Null until set, unlike the collection fields, which start empty.
     */
    private FixedDim fixedDim;
    private List<String> floatDims = new ArrayList<>(8);
    private Map<String, Set<String>> memberInfo = new HashMap<>(8);
    /**
     * Both maps start empty, and their setters replace them wholesale by reference.
     */
    private Map<String, Long> viewMap = new HashMap<>(8);

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getRangeType() {
        return rangeType;
    }

    public void setRangeType(int rangeType) {
        this.rangeType = rangeType;
    }

    public boolean isFilterTopItems() {
        return filterTopItems;
    }

    public void setFilterTopItems(boolean filterTopItems) {
        this.filterTopItems = filterTopItems;
    }

    public FixedDim getFixedDim() {
        return fixedDim;
    }

    public void setFixedDim(FixedDim fixedDim) {
        this.fixedDim = fixedDim;
    }

    public List<String> getFloatDims() {
        return floatDims;
    }

    public void setFloatDims(List<String> floatDims) {
        this.floatDims = floatDims;
    }

    public Map<String, Set<String>> getMemberInfo() {
        return memberInfo;
    }

    public void setMemberInfo(Map<String, Set<String>> memberInfo) {
        this.memberInfo = memberInfo;
    }

    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    /**
     * The fixed dimensions and, for each column, their members in the same order.
     */
    public static class FixedDim implements java.io.Serializable {

        private static final long serialVersionUID = 1L;

        private List<String> dimNumbers = new ArrayList<>(8);

        /**
         * Each inner list lines up with dimNumbers by position: with dimNumbers [A, B] and
         * memberNumbers [[a1, b1], [a1, b2]], there are two column combinations, a1 with b1 and a1
         * with b2.
         */
        private List<List<String>> memberNumbers = new ArrayList<>(8);

        public List<String> getDimNumbers() {
            return dimNumbers;
        }

        public void setDimNumbers(List<String> dimNumbers) {
            this.dimNumbers = dimNumbers;
        }

        public List<List<String>> getMemberNumbers() {
            return memberNumbers;
        }

        public void setMemberNumbers(List<List<String>> memberNumbers) {
            this.memberNumbers = memberNumbers;
        }

        @Override
        public String toString() {
            // Prints as dimNumbers=memberNumbers, e.g. [A, B]=[[a1, b1]].
            return dimNumbers + "=" + memberNumbers;
        }
    }

    @Override
    public String toString() {
        // Leaves out the ids, range type, top-item flag and views.
        return "FloatQueryRequest{number=" + number + ", seq=" + seq + ", floatDims=" + floatDims + ", memberInfo=" + memberInfo + ", fixedDim=" + fixedDim + "}";
    }

}
