// Platform stand-in: the in-process store of entity records, keyed by entity name and primary key,
// with an undo log per open transaction frame (see kd.bos.db.tx.TX).
package kd.bos.stub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class EntityStore {
    private static final Map<String, LinkedHashMap<Long, Map<String, Object>>> DATA = new HashMap<>();
    private static final Map<Long, String> PK_INDEX = new HashMap<>();
    private static final Map<String, Long> TEXT_KEYS = new HashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(100000L);
    private static final Deque<List<Runnable>> FRAMES = new ArrayDeque<>();

    private EntityStore() {
    }

    public static long newId() {
        return SEQ.incrementAndGet();
    }

    /** Forgets every record and open transaction; the host calls it before it sets up its data. */
    public static synchronized void clear() {
        DATA.clear();
        PK_INDEX.clear();
        TEXT_KEYS.clear();
        FRAMES.clear();
    }

    public static Long toLong(Object pk) {
        if (pk == null) {
            return null;
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        String text = pk.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return TEXT_KEYS.get(text);
        }
    }

    /** The store's key of the pk a record is saved with: its number, or for a text pk a key made on first use. */
    public static synchronized Long keyOf(Object pk) {
        Long id = toLong(pk);
        if (id == null && pk instanceof String && !((String) pk).trim().isEmpty()) {
            id = TEXT_KEYS.computeIfAbsent(((String) pk).trim(), k -> newId());
        }
        return id;
    }

    private static LinkedHashMap<Long, Map<String, Object>> table(String entity) {
        return DATA.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** The stored record itself; callers copy before they hand it out. */
    public static synchronized Map<String, Object> get(String entity, Object pk) {
        Long id = toLong(pk);
        return id == null ? null : table(entity).get(id);
    }

    public static synchronized List<Map<String, Object>> all(String entity) {
        return new ArrayList<>(table(entity).values());
    }

    public static synchronized String entityOf(Object pk) {
        Long id = toLong(pk);
        return id == null ? null : PK_INDEX.get(id);
    }

    /** The record with this primary key in whichever entity holds it. */
    public static synchronized Map<String, Object> findByPk(Object pk) {
        String entity = entityOf(pk);
        return entity == null ? null : get(entity, pk);
    }

    public static synchronized void put(String entity, Long pk, Map<String, Object> record) {
        Map<String, Object> old = table(entity).put(pk, record);
        String oldEntity = PK_INDEX.put(pk, entity);
        log(() -> {
            if (old == null) {
                table(entity).remove(pk);
                if (oldEntity == null) {
                    PK_INDEX.remove(pk);
                } else {
                    PK_INDEX.put(pk, oldEntity);
                }
            } else {
                table(entity).put(pk, old);
            }
        });
    }

    public static synchronized void remove(String entity, Object pk) {
        Long id = toLong(pk);
        Map<String, Object> old = id == null ? null : table(entity).remove(id);
        if (old != null) {
            PK_INDEX.remove(id);
            log(() -> {
                table(entity).put(id, old);
                PK_INDEX.put(id, entity);
            });
        }
    }

    private static void log(Runnable undo) {
        if (!FRAMES.isEmpty()) {
            FRAMES.peek().add(undo);
        }
    }

    public static synchronized void beginFrame() {
        FRAMES.push(new ArrayList<>());
    }

    /** Ends the innermost frame: its changes stay, or are undone in reverse order. */
    public static synchronized void endFrame(boolean rollback) {
        if (FRAMES.isEmpty()) {
            return;
        }
        List<Runnable> undo = FRAMES.pop();
        if (rollback) {
            for (int i = undo.size() - 1; i >= 0; i--) {
                undo.get(i).run();
            }
        }
    }

    /** Deep copy of stored values: records, entry rows, dates. */
    @SuppressWarnings("unchecked")
    public static Object copy(Object value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                copy.put(e.getKey(), copy(e.getValue()));
            }
            return copy;
        }
        if (value instanceof Collection) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (Collection<Object>) value) {
                copy.add(copy(item));
            }
            return copy;
        }
        if (value instanceof Date && !(value instanceof java.sql.Time)) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
