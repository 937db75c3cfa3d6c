// AR/AP library replacement: one issued invoice as the invoice cloud reports it (filled by fastjson).
package kd.fi.arapcommon.business.piaozone;

import java.math.BigDecimal;
import java.util.List;

public class Invoice {
    private BigDecimal totalAmount;
    private BigDecimal totalTaxAmount;
    private String splitOrMergeFlag;
    private List<InvoiceItem> items;

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public String getSplitOrMergeFlag() {
        return splitOrMergeFlag;
    }

    public void setSplitOrMergeFlag(String splitOrMergeFlag) {
        this.splitOrMergeFlag = splitOrMergeFlag;
    }

    public List<InvoiceItem> getItems() {
        return items;
    }

    public void setItems(List<InvoiceItem> items) {
        this.items = items;
    }
}
