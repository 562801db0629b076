/*
 * Stand-in for the SSLCredentialsInterface of the separate protocol buffers RPC client library,
 * which cannot be had. It holds only the members that this library calls.
 */
package aws157.protocolbuffersclient;

/**
 * Where the key store and trust store files lie, and the one password that opens both.
 */
public interface SSLCredentialsInterface {

    String getKeyStore();

    String getTrustStore();

    String getPassword();
}
