// AR/AP library replacement: entity metadata look-ups.
package kd.fi.arapcommon.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class EntityMetadataUtils {
    /** A type of the listed fields the entity has; fields it lacks are left out. */
    public static DynamicObjectType getSubEntityType(String entity, String fields) {
        return EntityMetadataCache.getDataEntityType(entity).subType(fields);
    }

    public static boolean isExistProperty(DynamicObject obj, String property) {
        return obj.getDataEntityType().getProperties().get(property) != null;
    }
}
