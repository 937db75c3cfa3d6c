// Platform stand-in: what the module needs to know about entities (entry collections, declared fields,
// reference fields and differing table columns), read from entities.properties beside this class.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Metadata {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Metadata.class.getResourceAsStream("entities.properties")) {
            if (in != null) {
                PROPS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Metadata() {
    }

    private static Set<String> list(String key) {
        String value = PROPS.getProperty(key);
        if (value == null) {
            return null;
        }
        Set<String> set = new LinkedHashSet<>();
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                set.add(item.trim().toLowerCase());
            }
        }
        return set;
    }

    /** Declared header fields, or null when the entity accepts any field. */
    public static Set<String> fields(String entity) {
        return list(entity + ".fields");
    }

    public static Set<String> entries(String entity) {
        Set<String> set = list(entity + ".entries");
        return set == null ? Collections.<String>emptySet() : set;
    }

    public static Set<String> refs(String entity) {
        Set<String> set = list(entity + ".refs");
        return set == null ? Collections.<String>emptySet() : set;
    }

    /** field -> table column for the names that do not follow F&lt;FIELD&gt; / F&lt;FIELD&gt;ID. */
    public static Map<String, String> columns(String entity) {
        Map<String, String> map = new HashMap<>();
        Set<String> items = list(entity + ".columns");
        if (items != null) {
            for (String item : items) {
                String[] pair = item.split(":");
                map.put(pair[0], pair[1].toUpperCase());
            }
        }
        return map;
    }
}
