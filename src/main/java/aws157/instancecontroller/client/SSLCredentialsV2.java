/*
 * Holds SSL credentials whose keystore and trust store paths are given separately, unlike
 * SSLCredentials, which derives both from one base path. The constructor takes keystore, trust
 * store and password in that order and stores each value unchanged.
 */
package aws157.instancecontroller.client;

import aws157.protocolbuffersclient.SSLCredentialsInterface;

public class SSLCredentialsV2 implements SSLCredentialsInterface {
    private final String keyStore;
    private final String trustStore;
    private final String password;

    public SSLCredentialsV2(final String keystorePath, final String trustStorePath, final String password) {
        this.keyStore = keystorePath;
        this.trustStore= trustStorePath;
        this.password = password;
    }

    @Override
    public String getKeyStore() {
        return keyStore;
    }

    @Override
    public String getTrustStore() {
        return trustStore;
    }

    @Override
    public String getPassword() {
        return password;
    }
}
