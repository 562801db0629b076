package aws157.instancecontroller.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import aws157.instancecontroller.common.EmrNodeTlsContext;
import aws157.instancecontroller.common.KeyStoreContainer;
import aws157.instancecontroller.common.KeyStoreContainerTest;
import aws157.instancecontroller.common.KeyStoreHolder;
import aws157.instancecontroller.common.RpcConfiguration;

import java.util.Arrays;

import org.junit.Test;

public class UserDataTest {

    @Test
    public void serializeAndDeserializeKeepNestedObjects() throws Exception {
        UserData userData = new UserData();
        userData.isMaster = true;
        userData.clusterId = "j-1";
        userData.nodeTlsContext = EmrNodeTlsContext.newBuilder()
                .withCertificatePem("CERT").withCaCertificatePem("CA").build();
        userData.rpcConfiguration = new RpcConfiguration();
        userData.rpcConfiguration.emrWhisper = true;
        userData.rpcConfiguration.legacyExternalInstanceControllerServicePort = 8443;
        userData.diskEncryptionConfiguration = new DiskEncryptionConfiguration()
                .withEncryptionEnabled(true)
                .withEncryptionMode(DiskEncryptionConfiguration.EncryptionMode.Custom)
                .withCustomEncryptionProviderParams(Arrays.asList("a", "b"));
        userData.instanceKeyStoreContainer = new KeyStoreContainer(KeyStoreContainer.KeyStoreContainerFormatVersion.V1);
        userData.instanceKeyStoreContainer.add(KeyStoreContainer.KeyStoreType.PROXY_KEYSTORE,
                new KeyStoreHolder(KeyStoreContainerTest.newKeyStore(), "store-password", "proxy_keystore"));
        userData.instanceAwsClientConfiguration = new AwsClientConfiguration();

        UserData back = UserData.deserialize(userData.serialize());

        assertTrue(back.isMaster);
        assertEquals("j-1", back.clusterId);
        assertNull(back.appsRepoProvisionedByNodeProvisioner);
        assertEquals("CERT", back.nodeTlsContext.getCertificatePem());
        assertEquals("CA", back.nodeTlsContext.getCaCertificatePem());
        assertNull(back.nodeTlsContext.getPrivateKeyPem());
        assertTrue(back.rpcConfiguration.emrWhisper);
        assertEquals(8443, back.rpcConfiguration.legacyExternalInstanceControllerServicePort);
        assertTrue(back.diskEncryptionConfiguration.isEncryptionEnabled());
        assertEquals(DiskEncryptionConfiguration.EncryptionMode.Custom, back.diskEncryptionConfiguration.getEncryptionMode());
        assertEquals(Arrays.asList("a", "b"), back.diskEncryptionConfiguration.getCustomEncryptionKeyProviderParams());
        assertEquals(KeyStoreContainer.KeyStoreContainerFormatVersion.V1,
                back.instanceKeyStoreContainer.getKeyStoreContainerFormatVersionAsEnum());
        KeyStoreContainerTest.assertHoldsKey(
                back.instanceKeyStoreContainer.get(KeyStoreContainer.KeyStoreType.PROXY_KEYSTORE).getKeyStore());
        assertNotNull(back.instanceAwsClientConfiguration);
    }
}
