package aws157.instancecontroller.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.standin.StandInInstanceControllerService;
import aws157.protocolbuffersclient.HttpRpcChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.contrib.ssl.AuthSSLProtocolSocketFactory;
import org.junit.After;
import org.junit.Test;

/**
 * Both clients against the stand-in service, joined as a caller joins them: credentials, client,
 * channel.
 */
public class InstanceControllerClientsTest {

    private static final String KEYS = System.getProperty("standin.keys");
    private static final String PASSWORD = System.getProperty("standin.password");
    private static final String REASON = "disk full";
    private static final InstanceControllerProtos.CommonInstanceRecord CIR =
            InstanceControllerProtos.CommonInstanceRecord.getDefaultInstance();
    private static final List<InstanceControllerProtos.MonitorMetric> METRICS =
            Arrays.asList(InstanceControllerProtos.MonitorMetric.getDefaultInstance());

    private final ByteArrayOutputStream calls = new ByteArrayOutputStream();
    private StandInInstanceControllerService service;

    private int start(String errorReason) throws Exception {
        service = StandInInstanceControllerService.start(0, KEYS, PASSWORD, errorReason, new PrintStream(calls, true));
        return service.getPort();
    }

    @After
    public void stop() {
        if (service != null) {
            service.stop();
        }
    }

    private InstanceControllerExternalClient external(String errorReason) throws Exception {
        return new InstanceControllerExternalClient("localhost", start(errorReason), new SSLCredentials(PASSWORD, KEYS + "/client"));
    }

    private InstanceControllerInternalClient internal(String errorReason) throws Exception {
        return new InstanceControllerInternalClient("localhost", start(errorReason), new SSLCredentials(PASSWORD, KEYS + "/client"));
    }

    private String[] callLines() {
        return calls.toString().split("\n");
    }

    private static void assertEachRaisesReason(Class<? extends RuntimeException> expected, List<Runnable> calls) {
        for (Runnable call : calls) {
            try {
                call.run();
                fail("an error reason must be raised");
            } catch (RuntimeException e) {
                assertEquals(expected, e.getClass());
                assertEquals("InstanceController method failed with: " + REASON, e.getMessage());
            }
        }
    }

    @Test
    public void externalCallsGoThrough() throws Exception {
        InstanceControllerExternalClient client = external(null);
        assertFalse(client.getStatus().hasErrorReason());
        client.getStatus(InstanceControllerProtos.GetStatusRequest.getDefaultInstance());
        client.addSteps(InstanceControllerProtos.AddStepsRequest.getDefaultInstance());
        assertFalse(client.getStepsStatus(InstanceControllerProtos.GetStepsStatusRequest.getDefaultInstance()).hasErrorReason());
        client.setSignedPolicy(InstanceControllerProtos.SetSignedPolicyRequest.getDefaultInstance());
        client.setDebuggingSignedPolicy(InstanceControllerProtos.SetDebuggingSignedPolicyRequest.getDefaultInstance());
        client.configureMaster(InstanceControllerProtos.ConfigureMasterRequest.getDefaultInstance());
        client.ping();
        client.shutdown();
        client.cancelSteps(InstanceControllerProtos.CancelStepsRequest.getDefaultInstance());
        client.cleanupSteps(InstanceControllerProtos.CleanupStepsRequest.getDefaultInstance());
        client.setAdditionalConfig(InstanceControllerProtos.SetAdditionalConfigRequest.getDefaultInstance());

        String[] lines = callLines();
        assertEquals(12, lines.length);
        assertTrue(lines[11].startsWith("SetAdditionalConfig "));

        new InstanceControllerExternalClient("localhost", service.getPort(),
                new SSLCredentialsV2(KEYS + "/client_keystore", KEYS + "/client_trust_store", PASSWORD)).ping();
        assertEquals(13, callLines().length);
    }

    @Test
    public void externalErrorReasonIsRaisedOrReturned() throws Exception {
        final InstanceControllerExternalClient client = external(REASON);
        List<Runnable> checked = Arrays.<Runnable>asList(
                client::getStatus,
                () -> client.getStatus(InstanceControllerProtos.GetStatusRequest.getDefaultInstance()),
                () -> client.addSteps(InstanceControllerProtos.AddStepsRequest.getDefaultInstance()),
                () -> client.setSignedPolicy(InstanceControllerProtos.SetSignedPolicyRequest.getDefaultInstance()),
                () -> client.setDebuggingSignedPolicy(InstanceControllerProtos.SetDebuggingSignedPolicyRequest.getDefaultInstance()),
                () -> client.configureMaster(InstanceControllerProtos.ConfigureMasterRequest.getDefaultInstance()),
                client::shutdown,
                () -> client.setAdditionalConfig(InstanceControllerProtos.SetAdditionalConfigRequest.getDefaultInstance()));
        assertEachRaisesReason(InstanceControllerExternalClientException.class, checked);

        assertEquals(REASON, client.cancelSteps(InstanceControllerProtos.CancelStepsRequest.getDefaultInstance()).getErrorReason());
        assertEquals(REASON, client.cleanupSteps(InstanceControllerProtos.CleanupStepsRequest.getDefaultInstance()).getErrorReason());
        assertEquals(REASON, client.getStepsStatus(InstanceControllerProtos.GetStepsStatusRequest.getDefaultInstance()).getErrorReason());
        client.ping();
    }

    @Test
    public void customHeadersGoWithEveryLaterCall() throws Exception {
        InstanceControllerExternalClient client = external(null);
        client.ping();
        client.setCustomHttpHeaders(Collections.singletonMap("X-Trace", "abc"));
        client.ping();
        client.getStatus();

        String[] lines = callLines();
        assertFalse(lines[0].contains("X-trace=[abc]"));
        assertTrue(lines[1].contains("X-trace=[abc]"));
        assertTrue(lines[2].contains("X-trace=[abc]"));
    }

    @Test
    public void timeoutsAndConnectionManagerConstructors() throws Exception {
        int port = start(null);
        AuthSSLProtocolSocketFactory socketFactory = HttpRpcChannel.getSocketFactory(new SSLCredentials(PASSWORD, KEYS + "/client"));
        new InstanceControllerExternalClient("localhost", port, socketFactory, 5000, 5000).getStatus();
        new InstanceControllerExternalClient("localhost", port, socketFactory, new MultiThreadedHttpConnectionManager()).getStatus();
        new InstanceControllerInternalClient("localhost", port, socketFactory, new MultiThreadedHttpConnectionManager()).ping();
        assertEquals(3, callLines().length);
    }

    @Test
    public void internalCallsGoThrough() throws Exception {
        InstanceControllerInternalClient client = internal(null);
        client.getRemoteInstanceConfiguration("i-1", "ip-10-0-0-1", "10.0.0.1");
        client.updateRemoteInstanceState("i-1", CIR, "ip-10-0-0-1", "10.0.0.1");
        client.updateRemoteInstanceState("i-1", CIR, "ip-10-0-0-1", "10.0.0.1", METRICS);
        client.updateRemoteInstanceState("i-1", CIR, "ip-10-0-0-1", "10.0.0.1", 7L);
        client.updateRemoteInstanceState("i-1", CIR, "ip-10-0-0-1", "10.0.0.1", 8L, METRICS);
        client.updateRemoteInstanceState(InstanceControllerProtos.UpdateRemoteInstanceStateRequest.newBuilder().setInstanceId("i-2").build());
        client.ping();
        client.updatePeerView("i-1", Arrays.asList(InstanceControllerProtos.Instance.getDefaultInstance()));
        client.updateShrinkPlan(InstanceControllerProtos.ShrinkPlan.getDefaultInstance());

        String[] lines = callLines();
        assertEquals(9, lines.length);
        assertTrue(lines[0].contains("instanceId: \"i-1\" privateDnsName: \"ip-10-0-0-1\" privateIp: \"10.0.0.1\""));
        assertTrue(lines[1].endsWith("currentVersion: -1}"));
        assertTrue(lines[2].endsWith("currentVersion: -1 monitorMetrics { }}"));
        assertTrue(lines[3].endsWith("currentVersion: 7}"));
        assertTrue(lines[4].endsWith("currentVersion: 8 monitorMetrics { }}"));
        assertTrue(lines[5].endsWith("{instanceId: \"i-2\"}"));
        assertTrue(lines[7].startsWith("UpdatePeerView ") && lines[7].endsWith("instances { }}"));
        assertTrue(lines[8].startsWith("UpdateShrinkPlan ") && lines[8].endsWith("{shrinkPlan { }}"));
    }

    @Test
    public void internalErrorReasonIsRaised() throws Exception {
        final InstanceControllerInternalClient client = internal(REASON);
        List<Runnable> checked = Arrays.<Runnable>asList(
                () -> client.getRemoteInstanceConfiguration("i-1", "ip-10-0-0-1", "10.0.0.1"),
                () -> client.updateRemoteInstanceState("i-1", CIR, "ip-10-0-0-1", "10.0.0.1"),
                () -> client.updatePeerView("i-1", Collections.<InstanceControllerProtos.Instance>emptyList()),
                () -> client.updateShrinkPlan(InstanceControllerProtos.ShrinkPlan.getDefaultInstance()));
        assertEachRaisesReason(RuntimeException.class, checked);
        client.ping();
    }

    @Test
    public void callsThatCannotGoThroughThrow() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SSLCredentials credentials = new SSLCredentials(PASSWORD, KEYS + "/client");
        final InstanceControllerExternalClient external = new InstanceControllerExternalClient("localhost", closedPort, credentials);
        final InstanceControllerInternalClient internal = new InstanceControllerInternalClient("localhost", closedPort, credentials);
        for (Runnable call : Arrays.<Runnable>asList(external::ping, external::getStatus, internal::ping)) {
            try {
                call.run();
                fail("a call to a port where nothing listens must throw");
            } catch (RuntimeException expected) {
            }
        }
    }
}
