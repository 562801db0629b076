/*
 * Supplies SSL keystore, trust store and password values for the RPC clients by deriving both
 * store paths from one base path. The static factories return fixed credential sets for the
 * cluster manager, the instance controller's external and internal services, and slave clients.
 */
package aws157.instancecontroller.client;

import aws157.protocolbuffersclient.SSLCredentialsInterface;

public class SSLCredentials implements SSLCredentialsInterface {
    private final String password;
    private final String keyStore;
    private final String trustStore;

    /**
     * Appends fixed suffixes to the base path: a path of "keys/node" gives "keys/node_keystore"
     * and "keys/node_trust_store".
     */
    public SSLCredentials(final String password, final String path) {
        this.password = password;
        this.keyStore = path + "_" + "keystore";
        this.trustStore= path + "_" + "trust_store";
    }

    @Override
    public String getKeyStore() {
        return keyStore;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getTrustStore() {
        return trustStore;
    }

    /**
     * Each factory builds a new instance on every call with its own base path and password.
     */
    public static SSLCredentialsInterface getClusterManagerClientCredentials() {
        return new SSLCredentials("CM_KEYSTORE_PASSWORD_PLACEHOLDER", "/apollo/env/Aws157ClusterManager/keys/cm");
    }

    public static SSLCredentialsInterface getInstanceControllerExternalCredentials() {
        return new SSLCredentials("IC_MASTER_KEYSTORE_PASSWORD_PLACEHOLDER", "/usr/lib/instance-controller/keys/ic_master");
    }

    public static SSLCredentialsInterface getInstanceControllerInternalCredentials() {
        return new SSLCredentials("IC_MASTER_SLAVE_KEYSTORE_PASSWORD_PLACEHOLDER", "/usr/lib/instance-controller/keys/ic_master_slave");
    }

    public static SSLCredentialsInterface getSlaveClientCredentials() {
        return new SSLCredentials("IC_SLAVE_KEYSTORE_PASSWORD_PLACEHOLDER", "/usr/lib/instance-controller/keys/ic_slave");
    }
}
