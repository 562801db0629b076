/*
 * Holds disk encryption settings as a mutable value with chained setters: each with-method stores
 * its argument and returns the same instance, so calls can be strung together, and the matching
 * getters read the fields back.
 */
package aws157.instancecontroller.client;

import java.util.List;

public final class DiskEncryptionConfiguration {

    /**
     * Selects which key source applies; the getters don't cross-check the mode against the KMS or
     * custom provider fields, so callers set whichever fields fit the chosen mode.
     */
    public enum EncryptionMode {
        AwsKms,
        Custom,
        RandomKey
    }

    private boolean encryptionEnabled;
    private EncryptionMode encryptionMode;
    private String kmsKeyArn;
    private String customEncryptionKeyProvider;
    private String customEncryptionKeyProviderClass;
    private List<String> customEncryptionKeyProviderParams;

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }

    public String getKmsKeyArn() {
        return kmsKeyArn;
    }
    public EncryptionMode getEncryptionMode() {
        return encryptionMode;
    }
    public String getCustomEncryptionKeyProvider() {
        return customEncryptionKeyProvider;
    }
    public String getCustomEncryptionKeyProviderClass() {
        return customEncryptionKeyProviderClass;
    }
    public List<String> getCustomEncryptionKeyProviderParams() {
        return customEncryptionKeyProviderParams;
    }
    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws
     * NullPointerException instead of clearing the flag.
     */
    public DiskEncryptionConfiguration withEncryptionEnabled(Boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
        return this;
    }
    public DiskEncryptionConfiguration withEncryptionMode(EncryptionMode encryptionMode) {
        this.encryptionMode = encryptionMode;
        return this;
    }
    public DiskEncryptionConfiguration withKmsKeyArn(String kmsKeyArn) {
        this.kmsKeyArn = kmsKeyArn;
        return this;
    }
    public DiskEncryptionConfiguration withCustomEncryptionKeyProvider(String customEncryptionKeyProvider) {
        this.customEncryptionKeyProvider = customEncryptionKeyProvider;
        return this;
    }
    public DiskEncryptionConfiguration withCustomEncryptionKeyProviderClass(String customEncryptionKeyProviderClass) {
        this.customEncryptionKeyProviderClass = customEncryptionKeyProviderClass;
        return this;
    }
    /**
     * Stores the list reference as given, so later changes the caller makes to that list show
     * through getCustomEncryptionKeyProviderParams.
     */
    public DiskEncryptionConfiguration withCustomEncryptionProviderParams(List<String> customEncryptionKeyProviderParams) {
        this.customEncryptionKeyProviderParams = customEncryptionKeyProviderParams;
        return this;
    }
}
