// Platform stand-in: one property of an entity type.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
