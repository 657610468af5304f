/*
 * Holds one mapping row that ties a source dimension (code, name, fixed value, auxiliary-property
 * flag) to a target dimension and target member for data integration. The static of(DynamicObject)
 * fills an instance from a platform data object, and of(DynamicObjectCollection) applies it to
 * each row of a collection. Only ten fields are read from the data object; sourceFixVal,
 * sourceDimMemProp, useSourceFieldName and dimmembmapid must be set through their setters.
 * dimmembmapid is a derived cache: getDimmembmapid refreshes it from the value-mapping object
 * whenever that object is present.
 */
package kd.epm.eb.business.dataintegration.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * 维度值对应关系  entity
 */
public class DataIntegrationDimMap implements Serializable{

    public static final String ENTITYNAME = "dimmapentity";

    private Long id;

    //源维度编码
    private String dimsource;

    //源维度名称
    private String dimsourcename;

    //源维度固定值
    private String sourceFixVal;

    //源维度辅助属性
    private boolean sourceDimMemProp;

    //目标维度id
    private Long dimtargetid;

    //目标维度名称
    private String dimtargetname;

    //目标维度纬度编码
    private String dimtarget;

    //值映射
    private DynamicObject dimmembmap;

    /**
     * Not read by of; whenever dimmembmap is non-null, getDimmembmapid overwrites this with that
     * object's "id", so a value given to setDimmembmapid lasts only while dimmembmap is null.
     */
    private Long dimmembmapid;

    //目标维度成员
    private String dimmember;

    //目标维度成员编码
    private String dimmembnum;

    /**
     * Starts at 0L rather than null, so a row whose data type has no "dimmembviewid" property
     * still yields 0 from getDimmembviewid.
     */
    private Long dimmembviewid = 0L;

    /**
     * Never set by of; it stays false unless setUseSourceFieldName is called.
     */
    private boolean useSourceFieldName;

    /**
     * Walks the properties declared on the object's own type instead of reading fixed keys, so a
     * field is only read when the type has a property of that exact name. Any other property is
     * skipped. For example, a type with properties id, dimsource and remark gives an instance with
     * id and dimsource set, every other reference field null, and dimmembviewid 0. dy must be
     * non-null, because its type is read first.
     */
    public static DataIntegrationDimMap of(DynamicObject dy) {
        DataIntegrationDimMap dataset = new DataIntegrationDimMap();
        DataEntityPropertyCollection p = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : p) {
            switch (property.getName()) {
                case "id":
                    dataset.setId(dy.getLong("id"));
                    break;
                case "dimsource":
                    dataset.setDimsource(dy.getString("dimsource"));
                    break;
                case "dimsourcename":
                    dataset.setDimsourcename(dy.getString("dimsourcename"));
                    break;
                case "dimtargetid":
                    dataset.setDimtargetid(dy.getLong("dimtargetid"));
                    break;
                case "dimtargetname":
                    dataset.setDimtargetname(dy.getString("dimtargetname"));
                    break;
                case "dimtarget":
                    dataset.setDimtarget(dy.getString("dimtarget"));
                    break;
                case "dimmembmap":
                    dataset.setDimmembmap(dy.getDynamicObject("dimmembmap"));
                    break;
                case "dimmember":
                    dataset.setDimmember(dy.getString("dimmember"));
                    break;
                case "dimmembnum":
                    dataset.setDimmembnum(dy.getString("dimmembnum"));
                    break;
                case "dimmembviewid":
                    dataset.setDimmembviewid(dy.getLong("dimmembviewid"));
                    break;
            }
        }
        return dataset;
    }

    /**
     * A null collection gives Collections.emptyList(), which is immutable, so callers must not add
     * to that result. Otherwise each row is converted by of(DynamicObject) into a new, mutable
     * list of the same size and order. An empty collection gives an empty mutable list.
     */
    public static List<DataIntegrationDimMap> of(DynamicObjectCollection list){
        if (list==null){
            return Collections.emptyList();
        }
        List<DataIntegrationDimMap> objs = new ArrayList<>(list.size());
        for (DynamicObject dy:list
             ) {
            DataIntegrationDimMap obj = DataIntegrationDimMap.of(dy);
            objs.add(obj);
        }
        return objs;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDimsource() {
        return dimsource;
    }

    public void setDimsource(String dimsource) {
        this.dimsource = dimsource;
    }

    public String getDimsourcename() {
        return dimsourcename;
    }

    public void setDimsourcename(String dimsourcename) {
        this.dimsourcename = dimsourcename;
    }

    public Long getDimtargetid() {
        return dimtargetid;
    }

    public void setDimtargetid(Long dimtargetid) {
        this.dimtargetid = dimtargetid;
    }

    public String getDimtargetname() {
        return dimtargetname;
    }

    public void setDimtargetname(String dimtargetname) {
        this.dimtargetname = dimtargetname;
    }

    public String getDimtarget() {
        return dimtarget;
    }

    public void setDimtarget(String dimtarget) {
        this.dimtarget = dimtarget;
    }

    public DynamicObject getDimmembmap() {
        return dimmembmap;
    }

    public void setDimmembmap(DynamicObject dimmembmap) {
        this.dimmembmap = dimmembmap;
    }

    /**
     * Has a side effect: when dimmembmap is set, its "id" is copied into dimmembmapid before
     * returning. With dimmembmap absent, it returns whatever setDimmembmapid last stored, or null.
     */
    public Long getDimmembmapid() {
        if(this.getDimmembmap()!=null){
            this.setDimmembmapid(this.getDimmembmap().getLong("id"));
        }
        return dimmembmapid;
    }

    public void setDimmembmapid(Long dimmembmapid) {
        this.dimmembmapid = dimmembmapid;
    }

    public String getDimmember() {
        return dimmember;
    }

    public void setDimmember(String dimmember) {
        this.dimmember = dimmember;
    }
    
    public String getDimmembnum() {
        return dimmembnum;
    }

    public void setDimmembnum(String dimmembnum) {
        this.dimmembnum = dimmembnum;
    }

	public String getSourceFixVal() {
		return sourceFixVal;
	}

	public void setSourceFixVal(String sourceFixVal) {
		this.sourceFixVal = sourceFixVal;
	}

	public boolean getSourceDimMemProp() {
		return sourceDimMemProp;
	}

	public void setSourceDimMemProp(boolean sourceDimMemProp) {
		this.sourceDimMemProp = sourceDimMemProp;
	}

    public boolean isUseSourceFieldName() {
        return useSourceFieldName;
    }

    public void setUseSourceFieldName(boolean useSourceFieldName) {
        this.useSourceFieldName = useSourceFieldName;
    }

    public Long getDimmembviewid() {
        return dimmembviewid;
    }

    public void setDimmembviewid(Long dimmembviewid) {
        this.dimmembviewid = dimmembviewid;
    }
}
