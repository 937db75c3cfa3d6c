package kd.fi.ar.vo.baddebtnew;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A source bill id with the ids of its entries a scheme takes.
 */
public class BadDebtCommonVO {
    private Long id;
    private Set<Long> entryIds = new LinkedHashSet<>();

    public BadDebtCommonVO(long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Set<Long> getEntryIds() {
        return entryIds;
    }
}
