/*
 * Mutable grouping record: sumAmt starts at zero and the two row lists start empty, and all three
 * change only when callers change them.
 */
package kd.fi.ar.vo.baddebtnew;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Offset rows of one offset key: their net sum and the rows still open on each side.
 */
public class OffsetBillSumVO {
    private String key;
    private String entityKey;
    private BigDecimal sumAmt = BigDecimal.ZERO;
    private List<BadDebtCalculateVO> positiveVO = new ArrayList<>();
    private List<BadDebtCalculateVO> negativeVO = new ArrayList<>();

    public void setKey(String key) {
        this.key = key;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public BigDecimal getSumAmt() {
        return sumAmt;
    }

    public void setSumAmt(BigDecimal sumAmt) {
        this.sumAmt = sumAmt;
    }

    /**
     * Returns the live list; adding a row here does not change sumAmt, which callers keep in step
     * themselves.
     */
    public List<BadDebtCalculateVO> getPositiveVO() {
        return positiveVO;
    }

    public List<BadDebtCalculateVO> getNegativeVO() {
        return negativeVO;
    }
}
