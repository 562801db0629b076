package aws157.instancecontroller.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtraInstanceDataTest {

    private static final String JSON = "{\"masterHost\":\"master.internal\",\"jobFlowId\":\"j-1\","
            + "\"instanceCount\":3,\"hadoopVersion\":\"Hadoop_2_7_3\",\"supportedProducts\":[\"mapr-m5\"],"
            + "\"instanceGroups\":{\"core\":[{\"instanceType\":\"m5.xlarge\",\"instanceCount\":2}]},"
            + "\"debuggingInfo\":{\"sdbDisabled\":true,\"sqsEnabled\":false,\"sqsQueueName\":\"q\","
            + "\"stepFailureAnalysisEnabled\":true,\"emrLogAnalyticsEnabled\":true,\"frequencyOfUpload\":5}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void jsonRoundTrip() {
        ExtraInstanceData data = ExtraInstanceData.parseFromJsonString(
                ExtraInstanceData.parseFromJsonString(JSON).writeToJsonString());

        assertEquals("master.internal", data.masterHost);
        assertEquals(3, data.instanceCount);
        assertEquals(ExtraInstanceData.HadoopVersion.Hadoop_2_7_3, data.hadoopVersion);
        assertEquals("m5.xlarge", data.instanceGroups.get("core").get(0).instanceType);
        assertEquals("q", data.debuggingInfo.sqsQueueName);
        assertTrue(data.debuggingInfo.stepFailureAnalysisEnabled);
        assertTrue(data.debuggingInfo.emrLogAnalyticsEnabled);
        assertEquals(5, data.debuggingInfo.frequencyOfUpload);
    }

    @Test
    public void debuggingInfoDefaultsAndRequiredKeys() {
        ExtraInstanceData data = ExtraInstanceData.parseFromJsonString(
                "{\"debuggingInfo\":{\"sdbDisabled\":false,\"sqsEnabled\":true,\"sqsQueueName\":\"q\"}}");
        assertFalse(data.debuggingInfo.stepFailureAnalysisEnabled);
        assertFalse(data.debuggingInfo.emrLogAnalyticsEnabled);
        assertEquals(60, data.debuggingInfo.frequencyOfUpload);

        try {
            ExtraInstanceData.parseFromJsonString("{\"debuggingInfo\":{\"sdbDisabled\":false,\"sqsEnabled\":true}}");
            fail("sqsQueueName is required");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void fromFileReadsJsonAndGivesNullForAnEmptyFile() throws Exception {
        File file = folder.newFile("extraInstanceData.json");
        Files.write(file.toPath(), JSON.getBytes(StandardCharsets.UTF_8));
        assertEquals("j-1", ExtraInstanceData.fromFile(file).jobFlowId);

        assertNull(ExtraInstanceData.fromFile(folder.newFile("empty.json")));
    }

    @Test
    public void recordRoundTripKeepsEveryFieldGroup() throws Exception {
        ExtraInstanceData data = ExtraInstanceData.parseFromJsonString(JSON);
        data.systemActions = Arrays.asList(new ExtraInstanceData.SystemAction("run-something", null));
        data.startupScripts = Arrays.asList(new ExtraInstanceData.Script("setup.sh", Arrays.asList("-v")));
        data.hadoopEnv = Collections.singletonMap("HADOOP_HEAPSIZE", "1024");
        data.jobFlowCreationInstant = 42L;
        data.jettyMaxThreads = 7;
        data.runNameNode = true;
        data.hasIAMInstanceProfile = false;
        data.endPointsMap = Collections.singletonMap(ExtraInstanceData.Service.S3, "s3.example");
        data.serviceEndpoints = Collections.singletonMap("EC2", "ec2.example");
        ExtraInstanceData.Candidate candidate = new ExtraInstanceData.Candidate();
        candidate.id = 1;
        candidate.instanceId = "i-1";
        candidate.privateDns = "ip-10-0-0-1";
        candidate.privateIp = "10.0.0.1";
        data.candidates = Arrays.asList(candidate);

        ExtraInstanceDataRecord record = ExtraInstanceData.convertToRecord(data);
        ExtraInstanceData back = ExtraInstanceData.convertFromRecord(ExtraInstanceDataRecord.parseFrom(record.toByteString()));

        assertEquals("master.internal", back.masterHost);
        assertEquals("UNKNOWN_ACTION", back.systemActions.get(0).type);
        assertTrue(back.systemActions.get(0).args.isEmpty());
        assertEquals(Arrays.asList("-v"), back.startupScripts.get(0).args);
        assertEquals("1024", back.hadoopEnv.get("HADOOP_HEAPSIZE"));
        assertEquals(Long.valueOf(42L), back.jobFlowCreationInstant);
        assertEquals(3, back.instanceCount);
        assertArrayEquals(new String[] {"mapr-m5"}, back.supportedProducts);
        assertEquals(Integer.valueOf(7), back.jettyMaxThreads);
        assertTrue(back.runNameNode);
        assertFalse(back.hasIAMInstanceProfile);
        assertNull(back.runDataNode);
        assertEquals(ExtraInstanceData.HadoopVersion.Hadoop_2_7_3, back.hadoopVersion);
        assertEquals(5, back.debuggingInfo.frequencyOfUpload);
        assertTrue(back.debuggingInfo.sdbDisabled);
        assertEquals("s3.example", back.endPointsMap.get(ExtraInstanceData.Service.S3));
        assertEquals("ec2.example", back.serviceEndpoints.get("EC2"));
        assertEquals(2, back.instanceGroups.get("core").get(0).instanceCount);
        back.instanceGroups.get("core").get(0).instanceCount = 4;
        assertEquals(4, back.instanceGroups.get("core").get(0).instanceCount);
        assertEquals("10.0.0.1", back.candidates.get(0).privateIp);
        assertNull(back.candidates.get(0).role);
    }

    @Test
    public void queries() throws Exception {
        ExtraInstanceData data = ExtraInstanceData.parseFromJsonString(JSON);
        assertNull(data.getEc2Endpoint());
        Map<String, String> endpoints = new HashMap<>();
        endpoints.put("EC2", "ec2.example");
        endpoints.put("S3_DEFAULT", "s3.example");
        endpoints.put("S3", "wrong");
        data.serviceEndpoints = endpoints;
        assertEquals("ec2.example", data.getEc2Endpoint());
        assertEquals("s3.example", data.getS3Endpoint());

        assertTrue(data.isDistributionMapR());
        data.supportedProducts = new String[] {"hive", "MapR"};
        assertFalse(data.isDistributionMapR());
        assertTrue(data.isHadoopTwo());

        assertEquals("master.internal", data.getActualMasterHost());
        data.masterHost = "LocalHost";
        assertEquals(InetAddress.getLocalHost().getHostName(), data.getActualMasterHost());
    }
}
