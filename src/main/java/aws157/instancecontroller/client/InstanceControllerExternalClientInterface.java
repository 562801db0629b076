/*
 * Lists the operations an instance controller external client offers, so callers can depend on
 * this type and work with InstanceControllerExternalClient or any other implementation. Methods
 * returning void report success only by returning normally; the others hand back the response
 * message.
 */
package aws157.instancecontroller.client;

import aws157.instancecontroller.InstanceControllerProtos;

import java.util.Map;

public interface InstanceControllerExternalClientInterface {

    /**
     * The no-argument form sends an empty request; the other lets the caller fill in request
     * fields.
     */
    InstanceControllerProtos.GetStatusResponse getStatus();
    InstanceControllerProtos.GetStatusResponse getStatus(InstanceControllerProtos.GetStatusRequest request);
    void addSteps(InstanceControllerProtos.AddStepsRequest request);
    InstanceControllerProtos.GetStepsStatusResponse getStepsStatus(InstanceControllerProtos.GetStepsStatusRequest request);
    void setSignedPolicy(InstanceControllerProtos.SetSignedPolicyRequest request);
    void setDebuggingSignedPolicy(InstanceControllerProtos.SetDebuggingSignedPolicyRequest request);
    void configureMaster(InstanceControllerProtos.ConfigureMasterRequest request);
    void ping();
    InstanceControllerProtos.ShutdownResponse shutdown();
    InstanceControllerProtos.CancelStepsResponse cancelSteps(InstanceControllerProtos.CancelStepsRequest request);
    InstanceControllerProtos.CleanupStepsResponse cleanupSteps(InstanceControllerProtos.CleanupStepsRequest request);
    InstanceControllerProtos.SetAdditionalConfigResponse setAdditionalConfig(InstanceControllerProtos.SetAdditionalConfigRequest request);
    void setCustomHttpHeaders(Map<String, String> httpHeaders);
}
