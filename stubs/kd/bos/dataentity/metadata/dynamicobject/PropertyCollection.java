// Platform stand-in: the properties of an entity type; get gives null for a field the entity lacks.
package kd.bos.dataentity.metadata.dynamicobject;

public class PropertyCollection {
    private final DynamicObjectType type;

    PropertyCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicProperty get(String name) {
        return type.hasField(name) ? type.findProperty(name) : null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
