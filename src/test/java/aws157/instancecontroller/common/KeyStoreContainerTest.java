package aws157.instancecontroller.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.common.KeyStoreContainer.KeyStoreContainerFormatVersion;
import aws157.instancecontroller.common.KeyStoreContainer.KeyStoreType;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreContainerTest {

    static final String PASSWORD = "store-password";
    static final byte[] KEY = "0123456789abcdef".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A PKCS12 store holding one AES key under the alias "key", protected by PASSWORD.
     */
    public static KeyStore newKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setEntry("key", new KeyStore.SecretKeyEntry(new SecretKeySpec(KEY, "AES")),
                new KeyStore.PasswordProtection(PASSWORD.toCharArray()));
        return keyStore;
    }

    public static void assertHoldsKey(KeyStore keyStore) throws Exception {
        assertArrayEquals(KEY, keyStore.getKey("key", PASSWORD.toCharArray()).getEncoded());
    }

    private KeyStoreContainer newContainer() throws Exception {
        KeyStoreContainer container = new KeyStoreContainer(KeyStoreContainerFormatVersion.V2);
        container.add(KeyStoreType.IC_KEYSTORE, new KeyStoreHolder(newKeyStore(), PASSWORD, "ic_keystore"));
        container.add(KeyStoreType.CM_TRUSTSTORE, new KeyStoreHolder(newKeyStore(), PASSWORD, "cm_trust_store"));
        return container;
    }

    @Test
    public void serializeAndDeserializeKeepStoresAndFormatVersion() throws Exception {
        KeyStoreContainer container = KeyStoreContainer.deserialize(newContainer().serialize());

        assertEquals(KeyStoreContainerFormatVersion.V2, container.getKeyStoreContainerFormatVersionAsEnum());
        assertTrue(container.contains(KeyStoreType.IC_KEYSTORE, KeyStoreType.CM_TRUSTSTORE));
        KeyStoreHolder holder = container.get(KeyStoreType.IC_KEYSTORE);
        assertEquals("ic_keystore", holder.getFileName());
        assertEquals(PASSWORD, holder.getIntegrityCheckParameter());
        assertHoldsKey(holder.getKeyStore());
    }

    @Test
    public void containsNeedsEveryType() throws Exception {
        KeyStoreContainer container = newContainer();
        assertFalse(container.contains(KeyStoreType.IC_KEYSTORE, KeyStoreType.PROXY_KEYSTORE));
        assertTrue(container.contains());
    }

    @Test(expected = RuntimeException.class)
    public void deserializeFailsOnWrongPassword() throws Exception {
        String json = newContainer().serialize()
                .replace("\"integrityCheckParameter\":\"" + PASSWORD + "\"", "\"integrityCheckParameter\":\"wrong\"");
        KeyStoreContainer.deserialize(json);
    }

    @Test
    public void persistKeyStoresToDiskWritesEachStoreUnderBasePath() throws Exception {
        String basePath = new File(folder.getRoot(), "not/yet/there").getPath();
        newContainer().persistKeyStoresToDisk(basePath);

        for (String fileName : new String[] {"ic_keystore", "cm_trust_store"}) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(new File(basePath, fileName))) {
                keyStore.load(in, PASSWORD.toCharArray());
            }
            assertHoldsKey(keyStore);
        }
    }
}
