package aws157.instancecontroller.common;

/**
 * This class represents the TLS context of an EMR node: its private key, its certificate
 * and the CA certificates, all held in PEM format.
 */
public class EmrNodeTlsContext {

    /* The node's private key in PEM format. */
    private String privateKeyPem;

    /* The node's certificate in PEM format. */
    private String certificatePem;

    /* The CA certificate in PEM format. */
    private String caCertificatePem;

    /* The EMR control plane CA certificate in PEM format. */
    private String emrControlPlaneCaCertPem;

    /* The EMR proxy CA certificate in PEM format. */
    private String emrProxyCaCertPem;

    /**
     * Only the builder can create an instance, and there are no setters, so the values are fixed
     * once built. Nothing is validated here, so any field left unset is null.
     */
    private EmrNodeTlsContext (Builder builder) {
        privateKeyPem = builder.privateKeyPem;
        certificatePem = builder.certificatePem;
        caCertificatePem = builder.caCertificatePem;
        emrControlPlaneCaCertPem = builder.emrControlPlaneCaCertPem;
        emrProxyCaCertPem = builder.emrProxyCaCertPem;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Each getter returns null when the matching builder method was never called.
     */
    public String getPrivateKeyPem() {
        return privateKeyPem;
    }

    public String getCertificatePem() {
        return certificatePem;
    }

    public String getCaCertificatePem() {
        return caCertificatePem;
    }

    public String getEmrControlPlaneCaCertPem() {
        return emrControlPlaneCaCertPem;
    }

    public String getEmrProxyCaCertPem() {
        return emrProxyCaCertPem;
    }

    /**
     * Each call to build copies the builder's current values into a new context. The builder can
     * be reused, and later changes do not reach contexts already built.
     */
    public static final class Builder {
        private String privateKeyPem;
        private String certificatePem;
        private String caCertificatePem;
        private String emrControlPlaneCaCertPem;
        private String emrProxyCaCertPem;

        private Builder() {
        }

        public Builder withPrivateKeyPem(String privateKeyPem) {
            this.privateKeyPem = privateKeyPem;
            return this;
        }

        public Builder withCertificatePem(String certificatePem) {
            this.certificatePem = certificatePem;
            return this;
        }

        public Builder withCaCertificatePem(String caCertificatePem) {
            this.caCertificatePem = caCertificatePem;
            return this;
        }

        public Builder withEmrControlPlaneCaCertPem(String emrControlPlaneCaCertPem) {
            this.emrControlPlaneCaCertPem = emrControlPlaneCaCertPem;
            return this;
        }

        public Builder withEmrProxyCaCertPem(String emrProxyCaCertPem) {
            this.emrProxyCaCertPem = emrProxyCaCertPem;
            return this;
        }

        public EmrNodeTlsContext build() {
            return new EmrNodeTlsContext(this);
        }
    }
}
