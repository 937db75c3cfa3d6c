// Platform stand-in: answers from the store's link rows (kd.bos.stub.Links).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Links;

public class BFTrackerServiceHelper {
    private static BFRow row(Map<String, Object> link) {
        return new BFRow(new BFRowId((Long) link.get("tbillid"), (Long) link.get("tentryid")),
                new BFRowId((Long) link.get("sbillid"), (Long) link.get("sentryid")));
    }

    /** Every upstream bill of the given bills, through the whole chain, by entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] billIds) {
        Map<String, HashSet<Long>> result = new HashMap<>();
        List<Object[]> todo = new ArrayList<>();
        for (Long id : billIds) {
            todo.add(new Object[] {entity, id});
        }
        Set<String> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Object[] bill = todo.remove(0);
            for (Map<String, Object> link : Links.all()) {
                if (bill[0].equals(link.get("tbillentity")) && EntityStore.toLong(bill[1]).equals(link.get("tbillid"))) {
                    String srcEntity = (String) link.get("sbillentity");
                    Long srcId = (Long) link.get("sbillid");
                    if (seen.add(srcEntity + srcId)) {
                        result.computeIfAbsent(srcEntity, k -> new HashSet<>()).add(srcId);
                        todo.add(new Object[] {srcEntity, srcId});
                    }
                }
            }
        }
        return result;
    }

    /** Link rows of the given entries and of every row upstream of them. */
    public static List<BFRow> loadSourceRowIds(String entity, String entryKey, Long[] entryIds) {
        List<BFRow> rows = new ArrayList<>();
        List<Object[]> todo = new ArrayList<>();
        for (Long id : entryIds) {
            todo.add(new Object[] {entity, id});
        }
        Set<Object> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Object[] entry = todo.remove(0);
            for (Map<String, Object> link : Links.all()) {
                if (entry[0].equals(link.get("tbillentity")) && EntityStore.toLong(entry[1]).equals(link.get("tentryid"))
                        && seen.add(link.get("id"))) {
                    rows.add(row(link));
                    todo.add(new Object[] {link.get("sbillentity"), link.get("sentryid")});
                }
            }
        }
        return rows;
    }

    /** The direct downstream link rows of the given bills, keyed by source bill id. */
    public static Map<Long, List<BFRow>> findDirtTargetBills(String entity, Long[] billIds) {
        Set<Long> ids = new HashSet<>(Arrays.asList(billIds));
        Map<Long, List<BFRow>> result = new LinkedHashMap<>();
        for (Map<String, Object> link : Links.all()) {
            if (entity.equals(link.get("sbillentity")) && ids.contains(link.get("sbillid"))) {
                result.computeIfAbsent((Long) link.get("sbillid"), k -> new ArrayList<>()).add(row(link));
            }
        }
        return result;
    }
}
