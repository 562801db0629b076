import aws157.instancecontroller.InstanceControllerProtos;
import aws157.instancecontroller.client.InstanceControllerExternalClient;
import aws157.instancecontroller.client.InstanceControllerExternalClientException;
import aws157.instancecontroller.client.InstanceControllerInternalClient;
import aws157.instancecontroller.client.SSLCredentials;

import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.TextFormat;

import java.util.Collections;

/**
 * Calls both services of an instance controller and prints what comes back.
 * Arguments: host, port, key base path (e.g. target/keys/client), password.
 */
public class ClientExample {

    public static void main(String[] args) {
        String host = args[0];
        int port = Integer.parseInt(args[1]);
        SSLCredentials credentials = new SSLCredentials(args[3], args[2]);

        InstanceControllerExternalClient external = new InstanceControllerExternalClient(host, port, credentials);
        external.setCustomHttpHeaders(Collections.singletonMap("X-Caller", "ClientExample"));
        try {
            System.out.println("getStatus: " + show(external.getStatus()));
            external.addSteps(InstanceControllerProtos.AddStepsRequest.getDefaultInstance());
            System.out.println("addSteps: done");
        } catch (InstanceControllerExternalClientException e) {
            System.out.println("external call refused: " + e);
        }
        System.out.println("cancelSteps: "
                + show(external.cancelSteps(InstanceControllerProtos.CancelStepsRequest.getDefaultInstance())));
        external.ping();
        System.out.println("external ping: done");

        InstanceControllerInternalClient internal = new InstanceControllerInternalClient(host, port, credentials);
        try {
            System.out.println("updateRemoteInstanceState: " + show(internal.updateRemoteInstanceState("i-0123456789",
                    InstanceControllerProtos.CommonInstanceRecord.getDefaultInstance(), "ip-10-0-0-1", "10.0.0.1")));
        } catch (RuntimeException e) {
            System.out.println("internal call refused: " + e.getMessage());
        }
        internal.ping();
        System.out.println("internal ping: done");
    }

    private static String show(MessageOrBuilder response) {
        return "{" + TextFormat.printer().shortDebugString(response) + "}";
    }
}
