/*
 * Stand-in for the HttpRpcChannel of the separate protocol buffers RPC client library, which cannot
 * be had. It holds only the members that this library calls, and does the calls for real over
 * HTTPS with commons-httpclient 3.1 and not-yet-commons-ssl.
 */
package aws157.protocolbuffersclient;

import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.RpcCallback;
import com.google.protobuf.RpcChannel;
import com.google.protobuf.RpcController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.contrib.ssl.AuthSSLProtocolSocketFactory;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.protocol.Protocol;

/**
 * Sends each call as an HTTPS POST of the request's bytes to /service full name/method name, and
 * reads the response message from the body of a 200 answer. Anything else fails the call.
 */
public class HttpRpcChannel implements RpcChannel {

    private static final String CONTENT_TYPE = "application/x-protobuf";

    private final HttpClient httpClient;
    private final HostConfiguration hostConfiguration = new HostConfiguration();
    private Map<String, String> customHttpHeaders = new HashMap<>();

    public HttpRpcChannel(String host, int port, AuthSSLProtocolSocketFactory socketFactory) {
        this(host, port, socketFactory, new SimpleHttpConnectionManager());
    }

    public HttpRpcChannel(String host, int port, AuthSSLProtocolSocketFactory socketFactory,
                          HttpConnectionManager connectionManager) {
        this.httpClient = new HttpClient(connectionManager);
        hostConfiguration.setHost(host, port, new Protocol("https", socketFactory, port));
    }

    /**
     * Makes the socket factory from the key store and trust store files, both opened with the one
     * password of the credentials.
     */
    public static AuthSSLProtocolSocketFactory getSocketFactory(SSLCredentialsInterface credentials) {
        try {
            return new AuthSSLProtocolSocketFactory(
                    new File(credentials.getKeyStore()).toURI().toURL(), credentials.getPassword(),
                    new File(credentials.getTrustStore()).toURI().toURL(), credentials.getPassword());
        } catch (Exception e) {
            throw new RuntimeException("Could not load key store " + credentials.getKeyStore()
                    + " or trust store " + credentials.getTrustStore(), e);
        }
    }

    public static HttpConnectionManager createSimpleHttpConnectionManager(int connectionTimeout, int socketTimeout) {
        SimpleHttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
        connectionManager.getParams().setConnectionTimeout(connectionTimeout);
        connectionManager.getParams().setSoTimeout(socketTimeout);
        return connectionManager;
    }

    /**
     * The headers go with every later call of this channel.
     */
    public void setCustomHttpHeaders(Map<String, String> httpHeaders) {
        this.customHttpHeaders = new HashMap<>(httpHeaders);
    }

    @Override
    public void callMethod(Descriptors.MethodDescriptor method, RpcController controller, Message request,
                           Message responsePrototype, RpcCallback<Message> done) {
        controller.reset();
        String path = "/" + method.getService().getFullName() + "/" + method.getName();
        PostMethod post = new PostMethod(path);
        try {
            for (Map.Entry<String, String> header : customHttpHeaders.entrySet()) {
                post.setRequestHeader(header.getKey(), header.getValue());
            }
            post.setRequestEntity(new ByteArrayRequestEntity(request.toByteArray(), CONTENT_TYPE));
            int status = httpClient.executeMethod(hostConfiguration, post);
            if (status != HttpStatus.SC_OK) {
                throw new RuntimeException("HTTP status " + status + " " + post.getStatusText());
            }
            done.run(responsePrototype.newBuilderForType().mergeFrom(post.getResponseBody()).build());
        } catch (Exception e) {
            controller.setFailed(e.toString());
            throw new RuntimeException("RPC " + method.getFullName() + " failed: " + e, e);
        } finally {
            post.releaseConnection();
        }
    }
}
