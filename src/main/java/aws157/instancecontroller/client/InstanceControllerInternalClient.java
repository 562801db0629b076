/*
 * Calls the instance controller's internal RPC service to fetch remote instance configuration,
 * report instance state, push peer views and shrink plans, and ping. All constructors end in the
 * channel constructor, which creates one controller and one service stub that every call then
 * reuses. Convenience overloads build the protobuf request from plain arguments and pass it down,
 * so every updateRemoteInstanceState call finishes in the overload taking a prebuilt request.
 * Every RPC except ping throws a plain RuntimeException when the response has an error reason.
 */
package aws157.instancecontroller.client;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.HttpRpcController;
import aws157.protocolbuffersclient.RpcResult;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.contrib.ssl.AuthSSLProtocolSocketFactory;

public class InstanceControllerInternalClient {

    private final HttpRpcChannel channel;
    private final HttpRpcController controller;
    private final InstanceControllerProtos.InstanceControllerInternalService service;

    /**
     * This port differs from the external client's; as there, the constructors take the port as an
     * argument and never read this constant.
     */
    public static final int DEFAULT_PORT = 8444;

    public InstanceControllerInternalClient(String hostName, int port, SSLCredentialsInterface credentials) {
        this(hostName, port, HttpRpcChannel.getSocketFactory(credentials));
    }

    public InstanceControllerInternalClient(String hostName, int port, AuthSSLProtocolSocketFactory socketFactory) {
        this(new HttpRpcChannel(hostName, port, socketFactory));
    }

    public InstanceControllerInternalClient(String hostName, int port, AuthSSLProtocolSocketFactory socketFactory,
                                            HttpConnectionManager connectionManager) {
        this(new HttpRpcChannel(hostName, port, socketFactory, connectionManager));
    }

    public InstanceControllerInternalClient(HttpRpcChannel channel) {
        this.channel = channel;
        this.controller = HttpRpcController.newController();

        // Create a stub for this client
        this.service = InstanceControllerProtos.InstanceControllerInternalService.newStub(channel);
    }

    public HttpRpcChannel getRpcChannel() {
        return channel;
    }

    /**
     * Unlike the external client, throws a plain RuntimeException rather than
     * InstanceControllerExternalClientException, so callers catching only the latter won't catch
     * failures from this client.
     */
    void handleErrorMessage(boolean hasErrorMessage, String errorMessage) {
        if (hasErrorMessage) {
            throw new RuntimeException("InstanceController method failed with: " + errorMessage);
        }
    }

    /**
     * Protobuf builder setters reject null, so all three strings must be non-null or building the
     * request throws NullPointerException before any call is made.
     */
    public InstanceControllerProtos.GetRemoteInstanceConfigurationResponse getRemoteInstanceConfiguration(String instanceId, String privateDnsName, String privateIp) {
        InstanceControllerProtos.GetRemoteInstanceConfigurationRequest request = InstanceControllerProtos.GetRemoteInstanceConfigurationRequest.newBuilder()
                .setPrivateDnsName(privateDnsName).setPrivateIp(privateIp).setInstanceId(instanceId)
                .build();
        RpcResult<InstanceControllerProtos.GetRemoteInstanceConfigurationResponse> result = new RpcResult<InstanceControllerProtos.GetRemoteInstanceConfigurationResponse>();
        service.getRemoteInstanceConfiguration(controller, request, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
        return result.getMessage();
    }

    /**
     * Shortest form: sends no metrics and a current version of -1 by going through the metrics
     * overload.
     */
    public InstanceControllerProtos.UpdateRemoteInstanceStateResponse updateRemoteInstanceState(
            String instanceId, InstanceControllerProtos.CommonInstanceRecord cir, String privateDnsName, String privateIp) {
        return updateRemoteInstanceState(instanceId, cir, privateDnsName, privateIp, new ArrayList<InstanceControllerProtos.MonitorMetric>());
    }

    /**
     * Fills in -1 as the current version; for example, calling with two metrics sends those two
     * and currentVersion -1.
     */
    public InstanceControllerProtos.UpdateRemoteInstanceStateResponse updateRemoteInstanceState(
            String instanceId, InstanceControllerProtos.CommonInstanceRecord cir,
            String privateDnsName, String privateIp, Collection<InstanceControllerProtos.MonitorMetric> monitorMetrics) {
        return updateRemoteInstanceState(instanceId, cir, privateDnsName, privateIp, -1, monitorMetrics);
    }

    /**
     * Takes an explicit version but no metrics, passing a fresh empty list so the request's metric
     * field stays empty.
     */
    public InstanceControllerProtos.UpdateRemoteInstanceStateResponse updateRemoteInstanceState(
            String instanceId, InstanceControllerProtos.CommonInstanceRecord cir,
            String privateDnsName, String privateIp, long currentVersion) {
        return updateRemoteInstanceState(instanceId, cir, privateDnsName, privateIp, currentVersion, new ArrayList<InstanceControllerProtos.MonitorMetric>());
    }

    /**
     * Builds the request from all fields; addAllMonitorMetrics copies the collection into the
     * request, and a null collection or null element makes building fail.
     */
    public InstanceControllerProtos.UpdateRemoteInstanceStateResponse updateRemoteInstanceState(
            String instanceId, InstanceControllerProtos.CommonInstanceRecord cir,
            String privateDnsName, String privateIp, long currentVersion,
            Collection<InstanceControllerProtos.MonitorMetric> monitorMetrics) {
        InstanceControllerProtos.UpdateRemoteInstanceStateRequest r = InstanceControllerProtos.UpdateRemoteInstanceStateRequest.newBuilder()
                .setInstanceId(instanceId).setCir(cir).setPrivateDnsName(privateDnsName).setPrivateIp(privateIp)
                .setCurrentVersion(currentVersion).addAllMonitorMetrics(monitorMetrics).build();

        return updateRemoteInstanceState(r);
    }

    /**
     * Every updateRemoteInstanceState overload ends here, so the error check is done once for all
     * of them.
     */
    public InstanceControllerProtos.UpdateRemoteInstanceStateResponse updateRemoteInstanceState(InstanceControllerProtos.UpdateRemoteInstanceStateRequest r) {
        RpcResult<InstanceControllerProtos.UpdateRemoteInstanceStateResponse> result = new RpcResult<InstanceControllerProtos.UpdateRemoteInstanceStateResponse>();
        service.updateRemoteInstanceState(controller, r, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
        return result.getMessage();
    }

    /**
     * The reply is read but not checked for an error reason, so ping is the only call in this
     * client that never goes through handleErrorMessage.
     */
    public void ping() {
        InstanceControllerProtos.PingRequest r = InstanceControllerProtos.PingRequest.newBuilder().build();

        RpcResult<InstanceControllerProtos.PingResponse> result = new RpcResult<InstanceControllerProtos.PingResponse>();
        service.ping(controller, r, result);
        result.getMessage();
    }

    /**
     * Sends the full instance list in one request; instanceId and the list must be non-null for
     * the protobuf builder to accept them.
     */
    public InstanceControllerProtos.UpdatePeerViewResponse updatePeerView(String instanceId,
                                                                          List<InstanceControllerProtos.Instance> instances) {
        InstanceControllerProtos.UpdatePeerViewRequest r = InstanceControllerProtos.UpdatePeerViewRequest.newBuilder()
                .setInstanceId(instanceId)
                .addAllInstances(instances)
                .build();
        RpcResult<InstanceControllerProtos.UpdatePeerViewResponse> result = new RpcResult<InstanceControllerProtos.UpdatePeerViewResponse>();
        service.updatePeerView(controller, r, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
        return result.getMessage();
    }

    /**
     * Wraps the plan in a ShrinkPlanRequest and discards the response once the error check passes,
     * so success means returning normally.
     */
    public void updateShrinkPlan(InstanceControllerProtos.ShrinkPlan p) {
        RpcResult<InstanceControllerProtos.ShrinkPlanResponse> result = new RpcResult<InstanceControllerProtos.ShrinkPlanResponse>();
        service.updateShrinkPlan(controller, InstanceControllerProtos.ShrinkPlanRequest.newBuilder().setShrinkPlan(p).build(), result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
    }
}
