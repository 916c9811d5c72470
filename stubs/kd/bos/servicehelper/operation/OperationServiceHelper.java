// Platform stand-in: runs a standard operation on records without a view
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] records, OperateOption option) {
        return Operations.run(operateKey, entityNumber, records, option);
    }
}
