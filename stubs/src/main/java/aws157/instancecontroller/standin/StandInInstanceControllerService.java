/*
 * Stand-in for the instance controller service, which runs steps and commands the daemons of a
 * cluster's nodes and is not rebuilt here. It only lets the clients of this library run: it serves
 * both services over HTTPS with client certificates, in the wire form of HttpRpcChannel, answers
 * each call with an empty response of the method's output type (with the error reason it was
 * started with, if any), and prints one line per call.
 */
package aws157.instancecontroller.standin;

import aws157.instancecontroller.InstanceControllerProtos;

import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.TextFormat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class StandInInstanceControllerService {

    private final HttpsServer server;
    private final String errorReason;
    private final PrintStream out;

    private StandInInstanceControllerService(HttpsServer server, String errorReason, PrintStream out) {
        this.server = server;
        this.errorReason = errorReason;
        this.out = out;
    }

    /**
     * Starts the service on loopback. Port 0 takes a free port; the key directory holds
     * server_keystore and server_trust_store, both opened with the password. A null or empty error
     * reason answers without one.
     */
    public static StandInInstanceControllerService start(int port, String keyDirectory, String password,
                                                         String errorReason, PrintStream out) throws Exception {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(loadStore(keyDirectory + "/server_keystore", password), password.toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(loadStore(keyDirectory + "/server_trust_store", password));
        sslContext.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
                sslParameters.setNeedClientAuth(true);
                params.setSSLParameters(sslParameters);
            }
        });
        StandInInstanceControllerService service = new StandInInstanceControllerService(server,
                errorReason == null || errorReason.isEmpty() ? null : errorReason, out);
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    private static KeyStore loadStore(String path, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password.toCharArray());
        }
        return keyStore;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            Descriptors.MethodDescriptor method = findMethod(exchange.getRequestURI().getPath());
            if (method == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            DynamicMessage request = DynamicMessage.parseFrom(method.getInputType(), in);
            out.println(method.getName() + " headers=" + new TreeMap<>(exchange.getRequestHeaders())
                    + " request={" + TextFormat.printer().shortDebugString(request) + "}");

            DynamicMessage.Builder response = DynamicMessage.newBuilder(method.getOutputType());
            Descriptors.FieldDescriptor errorField = method.getOutputType().findFieldByName("errorReason");
            if (errorReason != null && errorField != null) {
                response.setField(errorField, errorReason);
            }
            byte[] body = response.build().toByteArray();
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Finds the method of a path /service full name/method name, or null.
     */
    private static Descriptors.MethodDescriptor findMethod(String path) {
        String[] parts = path.split("/");
        if (parts.length != 3) {
            return null;
        }
        for (Descriptors.ServiceDescriptor service : InstanceControllerProtos.getDescriptor().getServices()) {
            if (service.getFullName().equals(parts[1])) {
                return service.findMethodByName(parts[2]);
            }
        }
        return null;
    }

    /**
     * Arguments: port, key directory, password, and an optional error reason. Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        StandInInstanceControllerService service = start(Integer.parseInt(args[0]), args[1], args[2],
                args.length > 3 ? args[3] : null, System.out);
        System.out.println("Stand-in instance controller service listening on https://localhost:" + service.getPort());
        Thread.currentThread().join();
    }
}
