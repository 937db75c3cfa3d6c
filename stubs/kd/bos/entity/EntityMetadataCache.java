// Platform stand-in: entity types by name.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Records;

public class EntityMetadataCache {
    public static DynamicObjectType getDataEntityType(String entity) {
        return Records.type(entity);
    }
}
