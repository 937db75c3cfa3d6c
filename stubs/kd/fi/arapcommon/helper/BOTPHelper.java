// AR/AP library replacement: pushes and links between bills over the store's link rows. A push builds
// unsaved target records with the module's mapping file botp/<source>-<target>.properties and links
// them to their sources when they are saved.
package kd.fi.arapcommon.helper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.EntityStore;
import kd.bos.stub.Links;

public class BOTPHelper {

    /**
     * Mapping file lines: "field = source" for header fields; "entries.entry = sourceEntry" to make a
     * target row per source row; "entry.field = source" for row fields. A source is a path on the
     * source bill (on the source row for row fields, "bill.path" for the bill there), '@entity' for
     * the source entity name, or a 'quoted' text.
     */
    public static Map<String, Object> push4Result(String srcEntity, String tgtEntity, Object ruleId, List<Long> srcIds) {
        Map<String, Object> result = new HashMap<>();
        ConvertOperationResult failure = new ConvertOperationResult();
        Properties mapping = new Properties();
        try (InputStream in = BOTPHelper.class.getClassLoader().getResourceAsStream("botp/" + srcEntity + "-" + tgtEntity + ".properties")) {
            if (in == null) {
                failure.getMessages().add("No conversion rule from " + srcEntity + " to " + tgtEntity);
            } else {
                mapping.load(in);
            }
        } catch (IOException e) {
            failure.getMessages().add(e.toString());
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (Long srcId : srcIds) {
            if (!failure.isSuccess()) {
                break;
            }
            DynamicObject src = BusinessDataServiceHelper.loadSingle(srcId, srcEntity);
            if (src == null) {
                failure.getMessages().add("Source bill " + srcId + " of " + srcEntity + " not found");
                break;
            }
            targets.add(convert(src, srcEntity, tgtEntity, mapping));
        }
        result.put("convertResult", failure.isSuccess() ? null : failure);
        result.put("trgBills", failure.isSuccess() ? targets : new ArrayList<DynamicObject>());
        return result;
    }

    private static DynamicObject convert(DynamicObject src, String srcEntity, String tgtEntity, Properties mapping) {
        DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(tgtEntity);
        Map<String, String> entries = new HashMap<>();
        for (String key : mapping.stringPropertyNames()) {
            if (key.startsWith("entries.")) {
                entries.put(key.substring("entries.".length()), mapping.getProperty(key).trim());
            }
        }
        for (String key : mapping.stringPropertyNames()) {
            if (!key.contains(".")) {
                tgt.set(key, value(src, null, srcEntity, mapping.getProperty(key).trim()));
            }
        }
        for (Map.Entry<String, String> entry : entries.entrySet()) {
            DynamicObjectCollection rows = tgt.getDynamicObjectCollection(entry.getKey());
            for (DynamicObject srcRow : src.getDynamicObjectCollection(entry.getValue())) {
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                for (String key : mapping.stringPropertyNames()) {
                    if (key.startsWith(entry.getKey() + ".")) {
                        row.set(key.substring(entry.getKey().length() + 1), value(src, srcRow, srcEntity, mapping.getProperty(key).trim()));
                    }
                }
                rows.add(row);
                tgt.pendingLinks().add(new Object[] {srcEntity, src.getPkValue(), srcRow.getPkValue(), row});
            }
        }
        if (entries.isEmpty()) {
            tgt.pendingLinks().add(new Object[] {srcEntity, src.getPkValue(), null, null});
        }
        return tgt;
    }

    private static Object value(DynamicObject src, DynamicObject srcRow, String srcEntity, String source) {
        if ("@entity".equals(source)) {
            return srcEntity;
        }
        if (source.startsWith("'") && source.endsWith("'") && source.length() >= 2) {
            return source.substring(1, source.length() - 1);
        }
        if (srcRow != null && !source.startsWith("bill.")) {
            return EntityStore.copy(srcRow.get(source));
        }
        return EntityStore.copy(src.get(source.startsWith("bill.") ? source.substring(5) : source));
    }

    public static String getConvertReport(ConvertOperationResult result) {
        return result == null ? "" : String.join("; ", result.getMessages());
    }

    /** Bills of srcEntity linked directly upstream of the given bill. */
    public static Set<Long> findSouBillIds(String tgtEntity, long tgtBillId, String srcEntity) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> link : Links.all()) {
            if (tgtEntity.equals(link.get("tbillentity")) && Long.valueOf(tgtBillId).equals(link.get("tbillid"))
                    && srcEntity.equals(link.get("sbillentity"))) {
                ids.add((Long) link.get("sbillid"));
            }
        }
        return ids;
    }

    /** Bills of tgtEntity linked directly downstream of the given bill. */
    public static Set<Long> findTarBillIds(String srcEntity, long srcBillId, String tgtEntity) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> link : Links.all()) {
            if (srcEntity.equals(link.get("sbillentity")) && Long.valueOf(srcBillId).equals(link.get("sbillid"))
                    && tgtEntity.equals(link.get("tbillentity"))) {
                ids.add((Long) link.get("tbillid"));
            }
        }
        return ids;
    }

    /** Source entry id -> the entry ids of tgtEntity linked to it; a mutable map. */
    public static Map<Long, Set<Long>> loadTargetRowIdsMap(String srcEntity, String entryKey, Long[] srcEntryIds, String tgtEntity) {
        Set<Long> wanted = new HashSet<>();
        for (Long id : srcEntryIds) {
            wanted.add(id);
        }
        Map<Long, Set<Long>> map = new HashMap<>();
        for (Map<String, Object> link : Links.all()) {
            if (srcEntity.equals(link.get("sbillentity")) && tgtEntity.equals(link.get("tbillentity"))
                    && wanted.contains(link.get("sentryid")) && link.get("tentryid") != null) {
                map.computeIfAbsent((Long) link.get("sentryid"), k -> new HashSet<>()).add((Long) link.get("tentryid"));
            }
        }
        return map;
    }

    /** Links the given source bills to the target bill, so the tracker finds them upstream of it. */
    public static void saveApRation4Unite(DynamicObject tgtBill, String srcEntity, List<Long> srcBillIds) {
        String tgtEntity = tgtBill.getDataEntityType().getName();
        for (Long srcId : srcBillIds) {
            Links.add(srcEntity, srcId, null, tgtEntity, tgtBill.getPkValue(), null);
        }
    }

    /** Removes the links from one source bill (any entity) to the target bill. */
    public static void deleteRelation(String tgtEntity, long tgtBillId, Long srcBillId) {
        for (Map<String, Object> link : Links.all()) {
            if (tgtEntity.equals(link.get("tbillentity")) && Long.valueOf(tgtBillId).equals(link.get("tbillid"))
                    && srcBillId.equals(link.get("sbillid"))) {
                EntityStore.remove(Links.ENTITY, link.get("id"));
            }
        }
    }
}
