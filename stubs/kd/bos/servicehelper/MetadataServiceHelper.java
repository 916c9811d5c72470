// Platform stand-in: metadata service
package kd.bos.servicehelper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for entity " + entityNumber);
        }
        return type;
    }
}
