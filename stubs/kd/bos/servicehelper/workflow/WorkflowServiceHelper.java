// Platform stand-in: workflow service; showing a flowchart only records the request.
package kd.bos.servicehelper.workflow;

import kd.bos.host.Host;

public class WorkflowServiceHelper {
    public static void viewFlowchartWithEntityNumber(String pageId, String entityNumber, String businessKey) {
        Host.show(Host.view(pageId), "flowchart " + entityNumber + " " + businessKey);
    }
}
