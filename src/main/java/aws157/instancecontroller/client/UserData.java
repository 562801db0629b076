/*
 * Carries per-instance settings as one JSON document: serialize writes the instance's fields
 * through a shared Gson instance, and deserialize rebuilds a UserData from such text. The Gson
 * instance has custom adapters registered for KeyStoreHolder values.
 */
package aws157.instancecontroller.client;

import aws157.instancecontroller.common.EmrNodeTlsContext;
import aws157.instancecontroller.common.KeyStoreContainer;
import aws157.instancecontroller.common.KeyStoreHolder;
import aws157.instancecontroller.common.RpcConfiguration;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.List;

public class UserData {

    /**
     * Gson skips static fields by default, so this shared instance is never written into the JSON.
     */
    @Expose(serialize = false, deserialize = false)
    private static final Gson GSON = getGson();

    public boolean isMaster;
    public boolean isSlave;
    /**
     * Boxed, so it stays null when the JSON omits it, while the primitive flags fall back to
     * false.
     */
    public Boolean appsRepoProvisionedByNodeProvisioner;
    public String publicKey;

    public List<String> extraInstanceDataPresignedUrls;
    public List<String> serializedKeyStoreContainerPresigneUrl;


    public String systemLogSignedPolicy;
    public String systemLogDebuggingSignedPolicy;
    public String clusterId;
    public EmrNodeTlsContext nodeTlsContext;
    public RpcConfiguration rpcConfiguration;
    public boolean isPrivateSubnetCluster = false;
    public boolean multiMasterEnabled = false;
    public KeyStoreContainer instanceKeyStoreContainer;

    public DiskEncryptionConfiguration diskEncryptionConfiguration;

    public AwsClientConfiguration instanceAwsClientConfiguration;

    public String serialize() {
        return GSON.toJson(this);
    }

    public static UserData deserialize(String asJson) {
        return GSON.fromJson(asJson, UserData.class);
    }

    /**
     * Registers KeyStoreHolder's Serializer and then its Deserialzer on the same builder before
     * creating the shared instance.
     */
    private static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder()
                .registerTypeAdapter(KeyStoreHolder.class, new KeyStoreHolder.Serializer())
                .registerTypeAdapter(KeyStoreHolder.class, new KeyStoreHolder.Deserialzer());

        return gsonBuilder.create();
    }
}
