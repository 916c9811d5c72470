// Sibling-module replacement (kd.hr.impt): the bills about to be saved by the import.
package kd.hr.impt.common.plugin;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeCallOperationEventArgs {
    private final DynamicObject[] dynamicObjects;

    public BeforeCallOperationEventArgs(DynamicObject[] dynamicObjects) {
        this.dynamicObjects = dynamicObjects;
    }

    public DynamicObject[] getDynamicObjects() {
        return dynamicObjects;
    }
}
