// Platform stand-in: an entity type (or an entry row type), optionally restricted to some fields.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.entity.property.EntryProp;
import kd.bos.stub.Metadata;
import kd.bos.stub.RecordQuery;

public class DynamicObjectType {
    private final String name;
    private final String parent;
    private final Set<String> only;

    public DynamicObjectType(String name) {
        this(name, null, null);
    }

    public DynamicObjectType(String name, String parent, Set<String> only) {
        this.name = name;
        this.parent = parent;
        this.only = only;
    }

    public String getName() {
        return name;
    }

    /** The fields a restricted type loads, or null. */
    public Set<String> getOnlyFields() {
        return only;
    }

    public boolean isEntry(String field) {
        return parent == null && RecordQuery.isEntry(name, field);
    }

    public boolean hasField(String field) {
        String key = field.toLowerCase();
        if (only != null && !only.contains(key)) {
            return false;
        }
        Set<String> declared = parent == null ? Metadata.fields(name) : null;
        return declared == null || declared.contains(key) || isEntry(field);
    }

    public PropertyCollection getProperties() {
        return new PropertyCollection(this);
    }

    public DynamicObjectType entryType(String entry) {
        return new DynamicObjectType(entry, name, null);
    }

    public DynamicProperty findProperty(String field) {
        if (isEntry(field)) {
            return new EntryProp(field, entryType(field));
        }
        return hasField(field) ? new DynamicProperty(field) : null;
    }

    /** A type of the listed fields the entity has. */
    public DynamicObjectType subType(String fields) {
        Set<String> keep = new LinkedHashSet<>();
        keep.add("id");
        for (String field : fields.split(",")) {
            String key = field.trim().toLowerCase();
            if (!key.isEmpty() && hasField(key)) {
                keep.add(key);
            }
        }
        return new DynamicObjectType(name, parent, keep);
    }
}
