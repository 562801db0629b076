/*
 * Collects key stores by KeyStoreType and moves them as one JSON string. serialize writes the map
 * and the format version name through a shared Gson instance, and deserialize rebuilds a container
 * from that text. Gson routes each KeyStoreHolder through the holder's own adapters, so store
 * bytes travel as Base64 text. persistKeyStoresToDisk writes every held store to a file under a
 * base directory.
 */
package aws157.instancecontroller.common;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * This class encapsulates KeyStores, for e.g cm keystore, CM truststore, IC truststore.
 * This also exposes apis for serialization & deserialization of this class.
 */
public class KeyStoreContainer {

    /**
     * The version is kept by name in each container and travels in the JSON;
     * getKeyStoreContainerFormatVersionAsEnum maps the name back.
     */
    public enum KeyStoreContainerFormatVersion {
        V1,
        V2
    }

    /**
     * Each type carries a default file name, but persistKeyStoresToDisk uses the holder's own file
     * name instead.
     */
    public enum KeyStoreType {
        CM_KEYSTORE("cm_keystore"),
        CM_TRUSTSTORE("cm_trust_store"),
        @Deprecated
        MASTER_IC_SERVER_KEYSTORE("ic_master_keystore"),
        @Deprecated
        MASTER_IC_CM_SERVER_TRUSTSTORE("ic_master_trust_store"),
        @Deprecated
        MASTER_IC_SLAVE_SERVER_TRUSTSTORE("ic_master_slave_trust_store"),
        @Deprecated
        IC_SLAVE_CLIENT_KEYSTORE("ic_slave_keystore"),
        @Deprecated
        IC_SLAVE_CLIENT_TRUSTORE("ic_slave_trust_store"),
        IC_KEYSTORE("ic_keystore"),
        IC_EXTERNAL_TRUSTSTORE("ic_external_trust_store"),
        IC_INTERNAL_TRUSTSTORE("ic_internal_trust_store"),
        PROXY_KEYSTORE("proxy_keystore"),
        PROXY_TRUSTSTORE("proxy_trust_store");

        String defaultFileName;

        private KeyStoreType(String fileName) {
            this.defaultFileName = fileName;
        }

        public String getDefaultFileName() {
            return this.defaultFileName;
        }
    }

    /**
     * Holds one holder per type; adding a type again replaces its holder.
     */
    private HashMap<KeyStoreType, KeyStoreHolder> keyStoreCollection;

    private static final transient Logger LOG = Logger.getLogger(KeyStoreContainer.class);

    /**
     * Gson skips static fields, so neither the logger nor this instance appears in the JSON.
     */
    private static transient Gson gson = getGson();

    private final String keyStoreContainerFormatVersion;

    public KeyStoreContainer(KeyStoreContainerFormatVersion keyStoreContainerFormatVersion){
        // Callers should be explicit about the format of serialized containers
        Preconditions.checkNotNull(keyStoreContainerFormatVersion, "keyStoreContainerFormatVersion cannot be null");
        keyStoreCollection = new HashMap<>();
        this.keyStoreContainerFormatVersion = keyStoreContainerFormatVersion.name();
    }

    public void add(KeyStoreType type, KeyStoreHolder keyStoreInfo) {
        keyStoreCollection.put(type, keyStoreInfo);
    }

    public KeyStoreHolder get(KeyStoreType type) {
        return keyStoreCollection.get(type);
    }

    /**
     * Returns the live map, so changes made through it change this container.
     */
    public HashMap<KeyStoreType, KeyStoreHolder> getKeyStoreCollection() {
        return this.keyStoreCollection;
    }

    public String serialize() {
        return gson.toJson(this);
    }

    public static KeyStoreContainer deserialize(String containerAsString) {
        return gson.fromJson(containerAsString, KeyStoreContainer.class);
    }

    private static Gson getGson() {
        GsonBuilder gsonBuilder = new GsonBuilder()
                .disableHtmlEscaping()
                .registerTypeAdapter(KeyStoreHolder.class, new KeyStoreHolder.Serializer())
                .registerTypeAdapter(KeyStoreHolder.class, new KeyStoreHolder.Deserialzer());
        return gsonBuilder.create();
    }

    /**
     * Stops at the first type without a holder, logs it and returns false. With no arguments the
     * loop does not run and the result is true. A null type throws NullPointerException.
     */
    public boolean contains(KeyStoreType ... types) {
        Preconditions.checkNotNull(types, "Argument cannot be null");
        boolean containsAll = true;
        for (KeyStoreType t : types) {
            Preconditions.checkNotNull(t, "KeyStoreType provided for search cannot be null");
            if (keyStoreCollection.get(t) == null) {
                containsAll = false;
                LOG.warn("Type " + t.name() + " is not present in collection");
                break;
            }
        }
        return containsAll;
    }

    public void persistKeyStoresToDisk(String basePath) {
        Preconditions.checkNotNull(basePath, "Basepath to store keyStores cannot be null");
        // Follows HashMap iteration order. A failure in writeKeyStoreToFile throws out of the
        // loop, so files written before it stay on disk and the rest are not written.
        for (KeyStoreType type : keyStoreCollection.keySet()) {
            keyStoreCollection.get(type).writeKeyStoreToFile(basePath);
        }
    }

    public String getKeyStoreContainerFormatVersion() {
        return keyStoreContainerFormatVersion;
    }

    public KeyStoreContainerFormatVersion getKeyStoreContainerFormatVersionAsEnum() {
        // A stored name other than V1 or V2 makes valueOf throw IllegalArgumentException.
        return KeyStoreContainerFormatVersion.valueOf(keyStoreContainerFormatVersion);
    }
}
