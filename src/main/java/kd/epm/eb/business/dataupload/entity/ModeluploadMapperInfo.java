/*
 * Serializable holder for one member mapping: its id, the source and target dimension view ids,
 * and its lines. Values are stored without checks.
 */
package kd.epm.eb.business.dataupload.entity;

import java.io.Serializable;
import java.util.List;

/**
 * A member mapping used when uploading a model's data: its source and target views and its lines.
 */
public class ModeluploadMapperInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long srcDimView;
    private Long tarDimView;
    /**
     * Set only through setMapperList, so it is null after either constructor until a caller sets
     * it.
     */
    private List<ModeluploadMemberMapper> mapperList;

    public ModeluploadMapperInfo() {
    }

    /**
     * Fills the id and both view ids but not mapperList, so reading the lines needs a
     * setMapperList call first.
     */
    public ModeluploadMapperInfo(Long id, Long srcDimView, Long tarDimView) {
        this.id = id;
        this.srcDimView = srcDimView;
        this.tarDimView = tarDimView;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSrcDimView() {
        return srcDimView;
    }

    public void setSrcDimView(Long srcDimView) {
        this.srcDimView = srcDimView;
    }

    public Long getTarDimView() {
        return tarDimView;
    }

    public void setTarDimView(Long tarDimView) {
        this.tarDimView = tarDimView;
    }

    public List<ModeluploadMemberMapper> getMapperList() {
        return mapperList;
    }

    public void setMapperList(List<ModeluploadMemberMapper> mapperList) {
        this.mapperList = mapperList;
    }
}
