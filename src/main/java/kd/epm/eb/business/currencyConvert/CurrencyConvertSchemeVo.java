/*
 * Plain display bean for a conversion scheme with no logic; every field is null until set.
 */
package kd.epm.eb.business.currencyConvert;

import java.util.Date;

/**
 * 折算方案的展示信息：id、名称（原币→目标币）、创建人与创建时间。
 */
public class CurrencyConvertSchemeVo {

    private Long id;

    private String name;

    private String creator;

    /**
     * A mutable Date whose getter and setter share the same reference.
     */
    private Date createdate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public Date getCreatedate() {
        return createdate;
    }

    public void setCreatedate(Date createdate) {
        this.createdate = createdate;
    }
}
