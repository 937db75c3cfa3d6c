/*
 * Holds the tax class and the text values of one invoice entry while the entry is split. Each
 * value is set and read through its own accessor and stays null until set.
 */
package kd.fi.ar.business.invoice;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Text fields of an invoice entry kept while splitting, so pushed parts get the same values.
 */
public class SplitMappingVO {
    /**
     * The only field that holds a whole DynamicObject instead of a string.
     */
    private DynamicObject taxClass;
    private String itemName;
    private String spectype;
    private String itemUnit;
    private String remark;

    public DynamicObject getTaxClass() {
        return taxClass;
    }

    public void setTaxClass(DynamicObject taxClass) {
        this.taxClass = taxClass;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getSpectype() {
        return spectype;
    }

    public void setSpectype(String spectype) {
        this.spectype = spectype;
    }

    public String getItemUnit() {
        return itemUnit;
    }

    public void setItemUnit(String itemUnit) {
        this.itemUnit = itemUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
