/*
 * Wraps a KeyStore with the password protecting it, the file name it is written under, and the
 * store type and provider name needed to recreate it. The nested Serializer turns a holder into a
 * JSON object with the store as Base64 bytes plus the other four values. The Deserialzer reverses
 * this by reloading those bytes with the same password, type and provider. writeKeyStoreToFile
 * saves the store under a base directory using that file name.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.util.FileUtilities;

import com.google.common.base.Preconditions;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.security.KeyStore;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

public class KeyStoreHolder implements Serializable {

    private static final long serialVersionUID = -5833720972728663166L;

    private final KeyStore keyStore;

    private final String integrityCheckParameter;

    private final String fileName;

    private final String type;

    private final String provider;

    static final String UTF_8 = "UTF-8";

    private static final Logger LOG = Logger.getLogger(KeyStoreHolder.class);

    /**
     * A null key store, password or file name throws NullPointerException. Type and provider are
     * read from the store so the deserializer can ask KeyStore.getInstance for the same kind.
     */
    public KeyStoreHolder(KeyStore keyStore, String password, String fileName) {
        this.keyStore = Preconditions.checkNotNull(keyStore);
        this.integrityCheckParameter = Preconditions.checkNotNull(password);
        this.fileName = Preconditions.checkNotNull(fileName);
        this.type = keyStore.getType();
        this.provider = keyStore.getProvider().getName();
    }

    // Private no-arg constructor for reflective instantiation
    private KeyStoreHolder() {
        this.integrityCheckParameter = "";
        this.fileName = "";
        this.type = null;
        this.provider = "";
        this.keyStore = null;
    }

    public static class Serializer implements JsonSerializer<KeyStoreHolder>{
        @Override
        public JsonElement serialize(KeyStoreHolder src, Type typeOfSrc, JsonSerializationContext context) {
            try {
                JsonObject jsonObject = new JsonObject();
                // The store is written with its own password before Base64 encoding. Any failure
                // is rethrown using toString, which masks the password.
                jsonObject.addProperty("keyStore", keyStoreToString(src.getKeyStore(), src.getIntegrityCheckParameter()));
                jsonObject.addProperty("integrityCheckParameter", src.getIntegrityCheckParameter());
                jsonObject.addProperty("fileName", src.getFileName());
                jsonObject.addProperty("type", src.getType());
                jsonObject.addProperty("provider", src.getProvider());
                return jsonObject;
            } catch (Exception e) {
                throw new RuntimeException("Error in serializing '" + src + "'", e);
            }
        }

        /**
         * Stores into memory rather than a file. Base64 output is plain ASCII, so reading it back
         * as UTF-8 keeps it unchanged.
         */
        public String keyStoreToString(KeyStore keyStore, String password) throws Exception {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            keyStore.store(bos, password.toCharArray());
            return new String(Base64.encodeBase64(bos.toByteArray()), Charset.forName(UTF_8));
        }
    }

    public static class Deserialzer implements JsonDeserializer<KeyStoreHolder>{
        @Override
        public KeyStoreHolder deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            try {
                JsonObject jsonObject = json.getAsJsonObject();
                // The password is read first because loading the store needs it; a missing
                // property leads to an exception that is wrapped below.
                String password = jsonObject.get("integrityCheckParameter").getAsString();
                String fileName = jsonObject.get("fileName").getAsString();
                String provider = jsonObject.get("provider").getAsString();
                String type = jsonObject.get("type").getAsString();
                KeyStore keyStore = getKeyStoreFromString(
                        jsonObject.get("keyStore").getAsString(),
                        password,
                        type,
                        provider);
                // The public constructor reruns its null checks and takes type and provider from
                // the loaded store.
                return new KeyStoreHolder(keyStore, password, fileName);
            } catch (Exception e) {
                throw new RuntimeException("Error in deserializing  KeyStoreHolder", e);
            }
        }

        /**
         * The provider named in the JSON must be installed in this JVM or getInstance throws; a
         * wrong password makes load fail.
         */
        public KeyStore getKeyStoreFromString(String keyStoreAsString, String password, String type, String provider) throws Exception {
            ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decodeBase64(keyStoreAsString.getBytes(Charset.forName(UTF_8))));
            KeyStore keyStore = KeyStore.getInstance(type, provider);
            keyStore.load(bis, password.toCharArray());
            return keyStore;
        }
    }

    public String getIntegrityCheckParameter() {
        return integrityCheckParameter;
    }

    public String getFileName() {
        return fileName;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public String getType() {
        return type;
    }

    public String getProvider() {
        return provider;
    }

    public void writeKeyStoreToFile(String basePath) {
        File file = FileUtilities.createNewFile(getKeyStoreFilePath(basePath));
        // Try-with-resources closes the stream even when store throws.
        try (BufferedOutputStream fileOutputStream = new BufferedOutputStream(new FileOutputStream(file))) {
            keyStore.store(fileOutputStream, integrityCheckParameter.toCharArray());
        } catch (Exception e) {
            LOG.error("Error in storing keyStore " + fileName + " to path '" + basePath + "'", e);
            // Logged and rethrown, so persistKeyStoresToDisk stops at the first failing store.
            throw new RuntimeException("Error in storing keyStore " + fileName + " to path '" + basePath + "'", e);
        }
    }

    /**
     * Adds a missing trailing slash, so "/etc/ic" and "/etc/ic/" with file name ic_keystore both
     * give "/etc/ic/ic_keystore"; a null base path throws.
     */
    public String getKeyStoreFilePath(String basePath) {
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        return  basePath + fileName;
    }

    @Override
    public String toString() {
        // Prints asterisks in place of the password, plus the file name.
        return "KeyStoreHolder [integrityCheckParameter =****, fileName=" + fileName + "]";
    }
}
