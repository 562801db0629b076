/*
 * Calls the instance controller's external RPC service over an HttpRpcChannel and turns error
 * replies into exceptions. Every constructor ends in the one that takes a channel, which builds
 * one controller and one service stub shared by all later calls. Each RPC method makes a fresh
 * RpcResult, passes it with the shared controller to the stub, then reads the response from it as
 * soon as the stub call returns. Most methods throw when the response carries an error reason;
 * cancelSteps, cleanupSteps, getStepsStatus and ping leave that check to the caller.
 */
package aws157.instancecontroller.client;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.protocolbuffersclient.HttpRpcChannel;
import aws157.protocolbuffersclient.HttpRpcController;
import aws157.protocolbuffersclient.RpcResult;
import aws157.protocolbuffersclient.SSLCredentialsInterface;

import java.util.Map;

import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.contrib.ssl.AuthSSLProtocolSocketFactory;

public class InstanceControllerExternalClient implements InstanceControllerExternalClientInterface {

    private final HttpRpcChannel channel;
    private final HttpRpcController controller;
    private final InstanceControllerProtos.InstanceControllerExternalService service;

    /**
     * The constructors never read this constant; callers that want this port must pass it in
     * explicitly.
     */
    public static final int DEFAULT_PORT = 8443;

    /**
     * Turns the credentials into a socket factory through HttpRpcChannel.getSocketFactory, then
     * delegates to the socket-factory constructor.
     */
    public InstanceControllerExternalClient(String hostName, int port, SSLCredentialsInterface credentials) {
        this(hostName, port, HttpRpcChannel.getSocketFactory(credentials));
    }

    public InstanceControllerExternalClient(String hostName, int port, AuthSSLProtocolSocketFactory socketFactory) {
        this(new HttpRpcChannel(hostName, port, socketFactory));
    }

    /**
     * Builds a simple connection manager from the two timeouts, so callers can bound connection
     * and socket waits without building a manager themselves.
     */
    public InstanceControllerExternalClient(String hostName, int port, AuthSSLProtocolSocketFactory socketFactory,
                                            int connectionTimeout, int socketTimeout) {
        this(new HttpRpcChannel(hostName, port, socketFactory, HttpRpcChannel.createSimpleHttpConnectionManager(
                        connectionTimeout, socketTimeout)));
    }

    public InstanceControllerExternalClient(String hostName, int port, AuthSSLProtocolSocketFactory socketFactory,
                                            HttpConnectionManager connectionManager) {
        this(new HttpRpcChannel(hostName, port, socketFactory, connectionManager));
    }

    /**
     * Each client owns one controller and one stub for its whole life, and every RPC method reuses
     * both.
     */
    public InstanceControllerExternalClient(HttpRpcChannel channel) {
        this.channel = channel;
        this.controller = HttpRpcController.newController();

        // Create a stub for this client
        this.service = InstanceControllerProtos.InstanceControllerExternalService.newStub(channel);
    }

    public HttpRpcChannel getRpcChannel() {
        return channel;
    }

    /**
     * Throws the unchecked InstanceControllerExternalClientException when the flag is set, with
     * the reason appended: a reason of "disk full" gives the message "InstanceController method
     * failed with: disk full". With the flag clear it returns and the caller goes on to return the
     * response.
     */
    void handleErrorMessage(boolean hasErrorMessage, String errorMessage) {
        if (hasErrorMessage) {
            throw new InstanceControllerExternalClientException("InstanceController method failed with: " + errorMessage);
        }
    }

    /**
     * Sends the default, empty GetStatusRequest; use the overload taking a request to set fields.
     */
    @Override
    public InstanceControllerProtos.GetStatusResponse getStatus() {
        RpcResult<InstanceControllerProtos.GetStatusResponse> result = new RpcResult<InstanceControllerProtos.GetStatusResponse>();
        service.getStatus(controller, InstanceControllerProtos.GetStatusRequest.getDefaultInstance(), result);
        // Throws before returning, so a response with an error reason never reaches the caller.
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
        return result.getMessage();
    }

    @Override
    public InstanceControllerProtos.GetStatusResponse getStatus(InstanceControllerProtos.GetStatusRequest request) {
        RpcResult<InstanceControllerProtos.GetStatusResponse> result = new RpcResult<InstanceControllerProtos.GetStatusResponse>();
        service.getStatus(controller, request, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
        return result.getMessage();
    }

    /**
     * The AddStepResponse is only checked for an error reason and then dropped, so success is
     * signalled by returning normally.
     */
    @Override
    public void addSteps(InstanceControllerProtos.AddStepsRequest request) {
        RpcResult<InstanceControllerProtos.AddStepResponse> result = new RpcResult<InstanceControllerProtos.AddStepResponse>();
        service.addSteps(controller, request, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
    }

    @Override
    public void setSignedPolicy(InstanceControllerProtos.SetSignedPolicyRequest request) {
        RpcResult<InstanceControllerProtos.SetSignedPolicyResponse> result = new RpcResult<InstanceControllerProtos.SetSignedPolicyResponse>();
        service.setSignedPolicy(controller, request, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
    }

    @Override
    public void setDebuggingSignedPolicy(InstanceControllerProtos.SetDebuggingSignedPolicyRequest request) {
        RpcResult<InstanceControllerProtos.SetDebuggingSignedPolicyResponse> result = new RpcResult<InstanceControllerProtos.SetDebuggingSignedPolicyResponse>();
        service.setDebuggingSignedPolicy(controller, request, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
    }

    @Override
    public void configureMaster(InstanceControllerProtos.ConfigureMasterRequest request) {
        RpcResult<InstanceControllerProtos.ConfigureMasterResponse> result = new RpcResult<InstanceControllerProtos.ConfigureMasterResponse>();
        service.configureMaster(controller, request, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
    }


    /**
     * The reply is fetched but its error reason is not checked, so an error reason in the ping
     * reply does not throw here.
     */
    @Override
    public void ping() {
        InstanceControllerProtos.PingRequest r = InstanceControllerProtos.PingRequest.newBuilder().build();
        RpcResult<InstanceControllerProtos.PingResponse> result = new RpcResult<InstanceControllerProtos.PingResponse>();
        service.ping(controller, r, result);
        result.getMessage();
    }

    @Override
    public InstanceControllerProtos.ShutdownResponse shutdown() {
        InstanceControllerProtos.ShutdownRequest r = InstanceControllerProtos.ShutdownRequest.newBuilder().build();

        RpcResult<InstanceControllerProtos.ShutdownResponse> result = new RpcResult<InstanceControllerProtos.ShutdownResponse>();
        service.shutdown(controller, r, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
        return result.getMessage();
    }

    /**
     * No error check here: a failure reason comes back inside the returned response, and callers
     * must inspect it themselves.
     */
    @Override
    public InstanceControllerProtos.CancelStepsResponse cancelSteps(InstanceControllerProtos.CancelStepsRequest request) {
        RpcResult<InstanceControllerProtos.CancelStepsResponse> result = new RpcResult<InstanceControllerProtos.CancelStepsResponse>();
        service.cancelSteps(controller, request, result);
        return result.getMessage();
    }

    /**
     * Like cancelSteps, returns the response without checking its error reason.
     */
    @Override
    public InstanceControllerProtos.CleanupStepsResponse cleanupSteps(InstanceControllerProtos.CleanupStepsRequest request) {
        RpcResult<InstanceControllerProtos.CleanupStepsResponse> result = new RpcResult<InstanceControllerProtos.CleanupStepsResponse>();
        service.cleanupSteps(controller, request, result);
        return result.getMessage();
    }

    @Override
    public InstanceControllerProtos.SetAdditionalConfigResponse setAdditionalConfig(InstanceControllerProtos.SetAdditionalConfigRequest request) {
        RpcResult<InstanceControllerProtos.SetAdditionalConfigResponse> result = new RpcResult<InstanceControllerProtos.SetAdditionalConfigResponse>();
        service.setAdditionalConfig(controller, request, result);
        handleErrorMessage(result.getMessage().hasErrorReason(), result.getMessage().getErrorReason());
        return result.getMessage();
    }

    /**
     * Returns the response unchecked, as cancelSteps does, so callers read any error reason from
     * it.
     */
    @Override
    public InstanceControllerProtos.GetStepsStatusResponse getStepsStatus(InstanceControllerProtos.GetStepsStatusRequest request) {
        RpcResult<InstanceControllerProtos.GetStepsStatusResponse> result = new RpcResult<InstanceControllerProtos.GetStepsStatusResponse>();
        service.getStepsStatus(controller, request, result);
        return result.getMessage();
    }

    /**
     * Headers are set on the channel shared by all of this client's calls rather than on a single
     * request.
     */
    @Override
    public void setCustomHttpHeaders(Map<String, String> httpHeaders) {
        channel.setCustomHttpHeaders(httpHeaders);
    }
}
