package kd.fi.ar.business.service.baddebtnew;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.ar.vo.baddebtnew.BadDebtCalculateVO;
import kd.fi.ar.vo.baddebtnew.BadDebtCommonVO;

/**
 * Base of the handlers that read the collection and received bills an accrual offsets against.
 */
public abstract class AbstractBadDebtOffsetHandler {
    protected final Log logger = LogFactory.getLog(getClass());
    protected BadDebtContext badDebtContext;
    /**
     * Entry ids settled after the period end, filled by getProcessBills.
     */
    protected Set<Object> inverseBillIdSet = new HashSet<>();

    public AbstractBadDebtOffsetHandler(BadDebtContext badDebtContext) {
        this.badDebtContext = badDebtContext;
    }

    public abstract List<BadDebtCommonVO> getBillIds();

    public abstract Map<Object, BadDebtCalculateVO> getBills(List<BadDebtCommonVO> billIds);

    public abstract Map<Object, BadDebtCalculateVO> getProcessBills();

    public abstract Set<String> getOriginSelector();

    public abstract String getEntityKey();

    public Set<String> getSelector() {
        return new HashSet<>(getOriginSelector());
    }
}
