/*
 * Holds per-instance settings read from a JSON file and converts them to and from an
 * ExtraInstanceDataRecord message. JSON comes in through fromFile or parseFromJsonString. There
 * Gson fills the public fields by name, and a custom deserializer supplies defaults inside
 * DebuggingInfo; writeToJsonString goes the other way. convertToRecord copies each non-null field
 * into a record builder with map entries sorted by key, and convertFromRecord rebuilds the object
 * from the fields the record has set. Four static Guava functions convert candidates and
 * instance-group entries in each direction for those two methods, and a few helpers read
 * endpoints, products and the master host from the filled fields.
 */
package aws157.instancecontroller.client;

import aws157.instancecontroller.InstanceControllerProtos.CandidateRecord;
import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord;
import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord.DebuggingInfoRecord;
import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord.InstanceGroupInfoRecord;
import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord.InstanceGroupsRecord;
import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord.ScriptRecord;
import aws157.instancecontroller.InstanceControllerProtos.ExtraInstanceDataRecord.SystemActionRecord;
import aws157.instancecontroller.InstanceControllerProtos.KeyValue;

import com.amazon.ws.emr.core.EndPoints;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

 /**
  * Field names serve as the JSON keys for Gson, and each field is copied by hand in both
  * convertToRecord and convertFromRecord, so a new field needs a matching step in each converter
  * to survive the record form.
  */
 public class ExtraInstanceData {
 
   /**
    * Gson uses this no-argument constructor, so the field initializers run and instanceGroups and
    * candidates start as empty collections when the JSON omits them.
    */
   public ExtraInstanceData() {
   }
 
   /**
    * Static, so Gson neither writes nor reads it as part of the JSON; fromFile takes any File and
    * does not refer to this field itself.
    */
   public static final File extraInstanceDataFilePath = new File("/mnt/var/lib/instance-controller/extraInstanceData.json");
 
   /**
    * Compared ignoring case in getActualMasterHost, so LOCALHOST and LocalHost match as well.
    */
   private static final String LOCALHOST = "localhost";
   /**
    * Fallback for frequencyOfUpload, used by the JSON deserializer when the key is absent and by
    * the four-argument DebuggingInfo constructor.
    */
   private static final int DEFAULT_EMR_LOG_ANALYTICS_FREQUENCY_OF_UPLOAD = 60;
   /**
    * Class to hold Instance Group info from json.
    */
   public static class InstanceGroupInfo {
     /**
      * One entry of a named instance group; instanceGroupInfoToRecord copies both fields straight
      * into the record builder, so instanceType must be non-null at that point.
      */
     public InstanceGroupInfo(String instanceType, int instanceCount) {
       this.instanceType = instanceType;
       this.instanceCount = instanceCount;
     }
 
     public String instanceType;
     public int instanceCount;
   }
 
   /**
    * A System level action/command to run typically during cluster startup
    */
   public static class SystemAction {
     /**
      * The type stays a plain string here, so any value parses from JSON; it is only mapped to
      * SystemActionType inside convertToRecord, and null args are replaced by an empty list there.
      */
     public SystemAction(String type, List<String> args) {
       this.type = type;
       this.args = args;
     }
 
     public String type;
     public List<String> args;
 
   }
 
   /**
    * a generic script object representation.
    */
   public static class Script {
     /**
      * Same args rule as SystemAction; the name goes straight to the record builder in
      * convertToRecord, which rejects a null string, so the name must be set before conversion.
      */
     public Script(String name, List<String> args) {
       this.name = name;
       this.args = args;
     }
 
     /**
      * Lets Gson build a Script through a constructor and then set its fields from the JSON.
      */
     public Script() {
     }
 
     public String name;
     public List<String> args;
   }
 
   /**
    * Stored in the record by constant name and read back with valueOf, so renaming or removing a
    * constant makes convertFromRecord throw IllegalArgumentException on records that hold the old
    * name; Gson also maps JSON strings to these constants by name.
    */
   public static enum HadoopVersion {
     Hadoop_018,
     Hadoop_020,
     Hadoop_020_205,
     Hadoop_1_0_3,
     Hadoop_2_0_2,
     Hadoop_2_1_0,
     Hadoop_2_2_0,
     Hadoop_2_3_0,
     Hadoop_2_4_0,
     Hadoop_2_6_0,
     Hadoop_2_7_1,
     Hadoop_2_7_2,
     Hadoop_2_7_3,
   }
 
   /**
    * Deserializes DebuggingInfo, defaulting the optional properties when absent.
    */
   public static class DebuggingInfoDeserializer implements JsonDeserializer<DebuggingInfo> {
     /**
      * Three optional keys get defaults: the two analysis flags become false and frequencyOfUpload
      * becomes 60 when missing. sdbDisabled, sqsEnabled and sqsQueueName are required, because
      * jobject.get returns null for an absent key and the getAs call then throws
      * NullPointerException. Example: {"sdbDisabled":true,"sqsEnabled":false,"sqsQueueName":"q"}
      * yields stepFailureAnalysisEnabled false, emrLogAnalyticsEnabled false and frequencyOfUpload
      * 60.
      */
     public DebuggingInfo deserialize(JsonElement json, Type type, JsonDeserializationContext context) throws JsonParseException {
       // A debuggingInfo value that is not a JSON object, such as a string, makes getAsJsonObject
       // throw IllegalStateException.
       final JsonObject jobject = json.getAsJsonObject();
       Boolean stepFailureAnalysisEnabled = (jobject.get("stepFailureAnalysisEnabled") == null) ? false : jobject.get("stepFailureAnalysisEnabled").getAsBoolean();
       Boolean emrLogAnalyticsEnabled = (jobject.get("emrLogAnalyticsEnabled") == null) ? false : jobject.get("emrLogAnalyticsEnabled").getAsBoolean();
       int frequencyOfUpload = (jobject.get("frequencyOfUpload") == null) ? DEFAULT_EMR_LOG_ANALYTICS_FREQUENCY_OF_UPLOAD : jobject.get("frequencyOfUpload").getAsInt();
       return new DebuggingInfo(jobject.get("sdbDisabled").getAsBoolean(),
           jobject.get("sqsEnabled").getAsBoolean(),
           jobject.get("sqsQueueName").getAsString(),
           stepFailureAnalysisEnabled,
           emrLogAnalyticsEnabled,
           frequencyOfUpload);
     }
   }
 
   /**
    * Bean class to hold basic debugging info like if the SDB and SQS is enabled
    */
   public static class DebuggingInfo {
 
     /**
      * Leaves log analytics off and sets the upload frequency to the default of 60.
      */
     public DebuggingInfo(Boolean sdbDisabled, Boolean sqsEnabled, String sqsQueueName,
         Boolean stepFailureAnalysisEnabled) {
       this(sdbDisabled, sqsEnabled, sqsQueueName, stepFailureAnalysisEnabled, false,
           DEFAULT_EMR_LOG_ANALYTICS_FREQUENCY_OF_UPLOAD);
     }
 
     public DebuggingInfo(Boolean sdbDisabled, Boolean sqsEnabled, String sqsQueueName,
         Boolean stepFailureAnalysisEnabled, Boolean emrLogAnalyticsEnabled, int frequencyOfUpload) {
       this.sdbDisabled = sdbDisabled;
       this.sqsEnabled = sqsEnabled;
       this.sqsQueueName = sqsQueueName;
       this.stepFailureAnalysisEnabled = stepFailureAnalysisEnabled;
       this.emrLogAnalyticsEnabled = emrLogAnalyticsEnabled;
       this.frequencyOfUpload = frequencyOfUpload;
     }
 
     /**
      * Boxed, so these can be null when built in code; convertToRecord unboxes sdbDisabled and
      * sqsEnabled and passes sqsQueueName straight to the builder, so those three must be non-null
      * there, while the two analysis flags are read as false when null.
      */
     public Boolean sdbDisabled;
     public Boolean sqsEnabled;
     public String sqsQueueName;
     public Boolean stepFailureAnalysisEnabled;
     public Boolean emrLogAnalyticsEnabled;
     public int frequencyOfUpload;
   }
 
   /**
    * Key type of endPointsMap. convertToRecord writes each key with name() and convertFromRecord
    * reads it back with valueOf, so a stored key that is not EC2 or S3 makes that read throw
    * IllegalArgumentException. A TreeMap orders these keys by declaration order, EC2 before S3.
    */
   public static enum Service {
     EC2,
     S3
   }
 
   public String masterHost;
   public String masterInstanceId;
   public List<SystemAction> systemActions;
   public List<Script> startupScripts;
   public Map<String, String> hadoopEnv;
   public String jobFlowId;
   public Long jobFlowCreationInstant;
   /**
    * Primitive, so it is always written to the record, as 0 when never set; convertFromRecord
    * leaves it 0 when the record lacks it.
    */
   public int instanceCount;
   public String masterInstanceType;
   /**
    * Maps a group name to its instance types and counts; convertToRecord emits one
    * InstanceGroupsRecord per name, sorted by name.
    */
   public Map<String, List<InstanceGroupInfo>> instanceGroups = Maps.newHashMap();
   public String slaveInstanceType;
   /**
    * isDistributionMapR scans this array for an entry that starts with mapr; the converters keep
    * the entries in array order.
    */
   public String[] supportedProducts;
   public Boolean runJobTracker;
   public Boolean runTaskTracker;
   public Boolean runNameNode;
   public Boolean runDataNode;
   public Boolean runResourceManager;
   public Boolean runNodeManager;
   public String instanceGroupId;
   public String instanceRole;
   public String marketType;
   public String instanceGroupInstanceType;
   public Boolean hasIAMInstanceProfile;
   public HadoopVersion hadoopVersion;
   public Long remoteInstanceUpdaterPollPeriodMs;
   public Long remoteInstanceUpdaterInitialSleepMs;
   public Long remoteInstanceUpdaterMaxSleepMs;
   public Long remoteInstanceConfiguratorInitialSleepMs;
   public Long remoteInstanceConfiguratorMaxSleepMs;
   public Long logPusherPollPeriodMs;
   public Long logPusherDelayModifiedPeriodMs;
   public Integer jettyMaxThreadIdleTimeMs;
   public Integer jettyMaxThreads;
   public Integer jettyMinThreads;
   public Boolean jettyUseThrottle;
   public Integer jettyThrottleBlockTimeMs;
   public Integer jettyThrottleQueueSize;
   public String region;
   public String regionSet;
   public Boolean deleteSteps;
   public DebuggingInfo debuggingInfo;
   /**
    * Keyed by the local Service enum; getEc2Endpoint and getS3Endpoint read serviceEndpoints, not
    * this map.
    */
   public Map<Service, String> endPointsMap;
   public String accountId;
   public String amiVersion;
   public String releaseLabel;
   /**
    * String keys that the endpoint getters match against EndPoints.Service constant names.
    */
   public Map<String, String> serviceEndpoints;
   /**
    * Like instanceCount, always written to the record even when 0; this code never derives it from
    * candidates.size(), so the two are kept apart.
    */
   public int numCandidates;
   public Boolean haEnabled;
   public Integer icFrameworkVersion;
   /**
    * Starts empty; convertToRecord adds no candidates to the record when this list is empty.
    */
   public List<Candidate> candidates = Lists.newArrayList();
 
   /**
    * Every field but role goes straight into the record builder in candidateToCandidateRecord, so
    * the three strings must be set before convertToRecord; role is optional and comes back null
    * when the record lacks it.
    */
   public static class Candidate {
     public int id;
     public String instanceId;
     public String privateDns;
     public String privateIp;
     public String role;
   }
 
   /**
    * Sets only non-null fields, so an unset value stays unset in the record rather than taking a
    * default; the primitive instanceCount and numCandidates are always set. Each map is copied
    * into a TreeMap before its entries are added, so the repeated fields come out in key order
    * however the HashMap iterates, and equal objects give records with the same entry order. The
    * method also writes back into its argument: null args lists on actions and scripts are
    * replaced by empty lists.
    */
   public static ExtraInstanceDataRecord convertToRecord(ExtraInstanceData extraInstanceData) {
     ExtraInstanceDataRecord.Builder rb = ExtraInstanceDataRecord.newBuilder();
     if (extraInstanceData.masterHost != null) {
       rb.setMasterHost(extraInstanceData.masterHost);
     }
 
     if (extraInstanceData.masterInstanceId != null) {
       rb.setMasterInstanceId(extraInstanceData.masterInstanceId);
     }
 
     if (extraInstanceData.systemActions != null) {
       for (SystemAction sa : extraInstanceData.systemActions) {
         SystemActionRecord.Builder sb = SystemActionRecord.newBuilder();
         try {
           // valueOf throws IllegalArgumentException for a name that is not in SystemActionType
           // and NullPointerException for a null type; both cases record UNKNOWN_ACTION. A type of
           // "foo" is therefore stored as UNKNOWN_ACTION and reads back later under that name.
           sb.setType(SystemActionRecord.SystemActionType.valueOf(sa.type));
         } catch (IllegalArgumentException | NullPointerException ex) {
           sb.setType(SystemActionRecord.SystemActionType.UNKNOWN_ACTION);
         }
         // Replaces null on the input action itself so the loop below can run, and the caller's
         // object keeps the empty list afterwards.
         if (sa.args == null) {
           sa.args = Lists.newArrayList();
         }
         for (String arg : sa.args) {
           sb.addArgs(arg);
         }
         rb.addSystemActions(sb);
       }
     }
 
     if (extraInstanceData.startupScripts != null) {
       for (Script s : extraInstanceData.startupScripts) {
         ScriptRecord.Builder sb = ScriptRecord.newBuilder();
         sb.setName(s.name);
         // Same in-place replacement as for system actions, applied to the caller's Script.
         if (s.args == null) {
           s.args = Lists.newArrayList();
         }
         for (String arg : s.args) {
           sb.addArgs(arg);
         }
         rb.addStartupScripts(sb);
       }
     }
 
     if (extraInstanceData.debuggingInfo != null) {
       DebuggingInfoRecord.Builder db = DebuggingInfoRecord.newBuilder();
       // sdbDisabled and sqsEnabled are unboxed into the builder and sqsQueueName is set directly,
       // so none of the three may be null here.
       db.setSdbDisabled(extraInstanceData.debuggingInfo.sdbDisabled);
       db.setSqsEnabled(extraInstanceData.debuggingInfo.sqsEnabled);
       db.setSqsQueueName(extraInstanceData.debuggingInfo.sqsQueueName);
       // Null is written as false, the same default the JSON deserializer uses when the key is
       // missing.
       db.setStepFailureAnalysisEnabled(extraInstanceData.debuggingInfo.stepFailureAnalysisEnabled == null ? false
           : extraInstanceData.debuggingInfo.stepFailureAnalysisEnabled);
       db.setEmrLogAnalyticsEnabled(extraInstanceData.debuggingInfo.emrLogAnalyticsEnabled == null ? false
           : extraInstanceData.debuggingInfo.emrLogAnalyticsEnabled);
       db.setFrequencyOfUpload(extraInstanceData.debuggingInfo.frequencyOfUpload);
       rb.setDebuggingInfo(db);
     }
 
     if (extraInstanceData.hadoopEnv != null) {
       // Copying into a TreeMap orders entries by key, e.g. {B=2, A=1} is written as A=1 then B=2;
       // a null key would make the TreeMap copy throw NullPointerException.
       TreeMap<String, String> sortedHadoopEnv = new TreeMap<>(extraInstanceData.hadoopEnv);
       for (Map.Entry<String, String> entry : sortedHadoopEnv.entrySet()) {
         KeyValue.Builder kvb = KeyValue.newBuilder();
         kvb.setKey(entry.getKey());
         kvb.setValue(entry.getValue());
         rb.addHadoopEnv(kvb);
       }
 
     }
 
     if (extraInstanceData.jobFlowId != null) {
       rb.setJobFlowId(extraInstanceData.jobFlowId);
     }
 
     if (extraInstanceData.jobFlowCreationInstant != null) {
       rb.setJobFlowCreationInstant(extraInstanceData.jobFlowCreationInstant);
     }
 
     // Set with no null check because an int cannot be null; a count never assigned goes in as 0.
     rb.setInstanceCount(extraInstanceData.instanceCount);
 
     if (extraInstanceData.masterInstanceType != null) {
       rb.setMasterInstanceType(extraInstanceData.masterInstanceType);
     }
 
     if (extraInstanceData.slaveInstanceType != null) {
       rb.setSlaveInstanceType(extraInstanceData.slaveInstanceType);
     }
 
     if (extraInstanceData.supportedProducts != null) {
       for (String s : extraInstanceData.supportedProducts) {
         rb.addSupportedProducts(s);
       }
     }
 
     if (extraInstanceData.runJobTracker != null) {
       rb.setRunJobTracker(extraInstanceData.runJobTracker);
     }
 
     if (extraInstanceData.runTaskTracker != null) {
       rb.setRunTaskTracker(extraInstanceData.runTaskTracker);
     }
 
     if (extraInstanceData.runNameNode != null) {
       rb.setRunNameNode(extraInstanceData.runNameNode);
     }
 
     if (extraInstanceData.runDataNode != null) {
       rb.setRunDataNode(extraInstanceData.runDataNode);
     }
 
     if (extraInstanceData.runResourceManager != null) {
       rb.setRunResourceManager(extraInstanceData.runResourceManager);
     }
 
     if (extraInstanceData.runNodeManager != null) {
       rb.setRunNodeManager(extraInstanceData.runNodeManager);
     }
 
     if (extraInstanceData.instanceGroupId != null) {
       rb.setInstanceGroupId(extraInstanceData.instanceGroupId);
     }
 
     if (extraInstanceData.instanceRole != null) {
       rb.setInstanceRole(extraInstanceData.instanceRole);
     }
 
     if (extraInstanceData.marketType != null) {
       rb.setMarketType(extraInstanceData.marketType);
     }
 
     if (extraInstanceData.instanceGroupInstanceType != null) {
       rb.setInstanceGroupInstanceType(extraInstanceData.instanceGroupInstanceType);
     }
 
     if (extraInstanceData.hasIAMInstanceProfile != null) {
       rb.setHasIAMInstanceProfile(extraInstanceData.hasIAMInstanceProfile);
     }
 
     if (extraInstanceData.hadoopVersion != null) {
       // Stored by constant name, e.g. Hadoop_2_7_3, which convertFromRecord turns back into the
       // constant with valueOf.
       rb.setHadoopVersion(extraInstanceData.hadoopVersion.name());
     }
 
     if (extraInstanceData.remoteInstanceUpdaterPollPeriodMs != null) {
       rb.setRemoteInstanceUpdaterPollPeriodMs(extraInstanceData.remoteInstanceUpdaterPollPeriodMs);
     }
 
     if (extraInstanceData.remoteInstanceConfiguratorInitialSleepMs != null) {
       rb.setRemoteInstanceConfiguratorInitialSleepMs(extraInstanceData.remoteInstanceConfiguratorInitialSleepMs);
     }
 
     if (extraInstanceData.remoteInstanceConfiguratorMaxSleepMs != null) {
       rb.setRemoteInstanceConfiguratorMaxSleepMs(extraInstanceData.remoteInstanceConfiguratorMaxSleepMs);
     }
 
     if (extraInstanceData.remoteInstanceUpdaterInitialSleepMs != null) {
       rb.setRemoteInstanceUpdaterInitialSleepMs(extraInstanceData.remoteInstanceUpdaterInitialSleepMs);
     }
 
     if (extraInstanceData.remoteInstanceUpdaterMaxSleepMs != null) {
       rb.setRemoteInstanceUpdaterMaxSleepMs(extraInstanceData.remoteInstanceUpdaterMaxSleepMs);
     }
 
     if (extraInstanceData.logPusherPollPeriodMs != null) {
       rb.setLogPusherPollPeriodMs(extraInstanceData.logPusherPollPeriodMs);
     }
 
     if (extraInstanceData.logPusherDelayModifiedPeriodMs != null) {
       rb.setLogPusherDelayModifiedPeriodMs(extraInstanceData.logPusherDelayModifiedPeriodMs);
     }
 
     if (extraInstanceData.jettyMaxThreadIdleTimeMs != null) {
       rb.setJettyMaxThreadIdleTimeMs(extraInstanceData.jettyMaxThreadIdleTimeMs);
     }
 
     if (extraInstanceData.jettyMaxThreads != null) {
       rb.setJettyMaxThreads(extraInstanceData.jettyMaxThreads);
     }
 
     if (extraInstanceData.jettyMinThreads != null) {
       rb.setJettyMinThreads(extraInstanceData.jettyMinThreads);
     }
 
     if (extraInstanceData.jettyUseThrottle != null) {
       rb.setJettyUseThrottle(extraInstanceData.jettyUseThrottle);
     }
 
     if (extraInstanceData.jettyThrottleBlockTimeMs != null) {
       rb.setJettyThrottleBlockTimeMs(extraInstanceData.jettyThrottleBlockTimeMs);
     }
 
     if (extraInstanceData.jettyThrottleQueueSize != null) {
       rb.setJettyThrottleQueueSize(extraInstanceData.jettyThrottleQueueSize);
     }
 
     if (extraInstanceData.region != null) {
       rb.setRegion(extraInstanceData.region);
     }
     if (extraInstanceData.regionSet != null) {
       rb.setRegionSet(extraInstanceData.regionSet);
     }
 
     if (extraInstanceData.deleteSteps != null) {
       rb.setDeleteSteps(extraInstanceData.deleteSteps);
     }
 
     if (extraInstanceData.endPointsMap != null) {
       // Sorting by Service uses the enum's declaration order, so an EC2 entry is always written
       // before an S3 entry.
       TreeMap<Service, String> sortedEndpointsMap = new TreeMap<>(extraInstanceData.endPointsMap);
       for (Map.Entry<Service, String> entry : sortedEndpointsMap.entrySet()) {
         KeyValue.Builder kvb = KeyValue.newBuilder();
         kvb.setKey(entry.getKey().name());
         kvb.setValue(entry.getValue());
         rb.addEndPointsMap(kvb);
       }
 
     }
 
     if (extraInstanceData.accountId != null) {
       rb.setAccountId(extraInstanceData.accountId);
     }
 
     if (extraInstanceData.amiVersion != null) {
       rb.setAmiVersion(extraInstanceData.amiVersion);
     }
 
     if (extraInstanceData.releaseLabel != null) {
       rb.setReleaseLabel(extraInstanceData.releaseLabel);
     }
 
     if (extraInstanceData.serviceEndpoints != null) {
       TreeMap<String, String> sortedServiceEndpoints = new TreeMap<>(extraInstanceData.serviceEndpoints);
       for (Map.Entry<String, String> entry : sortedServiceEndpoints.entrySet()) {
         KeyValue.Builder kvb = KeyValue.newBuilder();
         kvb.setKey(entry.getKey());
         kvb.setValue(entry.getValue());
         rb.addServiceEndpoints(kvb);
       }
 
     }
 
     // Like instanceCount, written even when it was never set, as 0.
     rb.setNumCandidates(extraInstanceData.numCandidates);
 
     if(extraInstanceData.haEnabled != null) {
       rb.setHaEnabled(extraInstanceData.haEnabled);
     }
 
     if(extraInstanceData.icFrameworkVersion!=null){
       rb.setIcFrameworkVersion(extraInstanceData.icFrameworkVersion);
     }
 
 
     if (extraInstanceData.instanceGroups != null) {
       // Groups are written sorted by name. Lists.transform returns a lazy view that
       // addAllInstanceGroupInfos reads right away, converting each entry with
       // instanceGroupInfoToRecord; a null list under a name makes Lists.transform throw
       // NullPointerException.
       TreeMap<String, List<InstanceGroupInfo>> sortedInstanceGroups = new TreeMap<>(extraInstanceData.instanceGroups);
       for (Map.Entry<String, List<InstanceGroupInfo>> entry : sortedInstanceGroups.entrySet()) {
         InstanceGroupsRecord.Builder instanceGroupsRecord = InstanceGroupsRecord.newBuilder()
             .setName(entry.getKey())
             .addAllInstanceGroupInfos(Lists.transform(entry.getValue(), instanceGroupInfoToRecord));
         rb.addInstanceGroups(instanceGroupsRecord.build());
       }
 
     }
 
     // A null or empty list adds nothing, so the record's candidate field stays empty in both
     // cases.
     if (extraInstanceData.candidates != null && !extraInstanceData.candidates.isEmpty()) {
       rb.addAllCandidates(Iterables.transform(extraInstanceData.candidates, candidateToCandidateRecord));
     }
 
 
     return rb.build();
   }
 
   /**
    * id, instanceId, privateDns and privateIp are set without checks, and protobuf builders reject
    * null strings, so these must be non-null; role is set only when present, which leaves hasRole
    * false otherwise.
    */
   private static Function<Candidate, CandidateRecord> candidateToCandidateRecord = new Function<Candidate, CandidateRecord>() {
     public CandidateRecord apply(Candidate candidate) {
       CandidateRecord.Builder cb = CandidateRecord.newBuilder()
           .setId(candidate.id)
           .setInstanceId(candidate.instanceId)
           .setPrivateDns(candidate.privateDns)
           .setPrivateIp(candidate.privateIp);
       if(candidate.role != null) {
         cb.setRole(candidate.role);
       }
       return cb.build();
     }
   };
 
   /**
    * Reverse of candidateToCandidateRecord; hasRole decides between the stored role and null, so a
    * candidate without a role comes back with role null rather than the record's default value.
    */
   private static Function<CandidateRecord, Candidate> candidateRecordToCandidate = new Function<CandidateRecord, Candidate>() {
     public Candidate apply(CandidateRecord record) {
       Candidate candidate = new Candidate();
       candidate.id = record.getId();
       candidate.instanceId = record.getInstanceId();
       candidate.privateDns = record.getPrivateDns();
       candidate.privateIp = record.getPrivateIp();
       candidate.role = record.hasRole() ? record.getRole() : null;
       return candidate;
     }
   };
 
   /**
    * Applied by convertToRecord through Lists.transform, once for each entry of each group.
    */
   private static Function<InstanceGroupInfo, InstanceGroupInfoRecord> instanceGroupInfoToRecord =
       new Function<InstanceGroupInfo, InstanceGroupInfoRecord>() {
         @Override
         public InstanceGroupInfoRecord apply(InstanceGroupInfo instanceGroupInfo) {
           return InstanceGroupInfoRecord.newBuilder()
               .setInstanceType(instanceGroupInfo.instanceType)
               .setInstanceCount(instanceGroupInfo.instanceCount)
               .build();
         }
       };
 
   /**
    * Applied by convertFromRecord, creating a new InstanceGroupInfo for each entry in the record.
    */
   private static Function<InstanceGroupInfoRecord, InstanceGroupInfo> instanceGroupInfoFromRecord =
       new Function<InstanceGroupInfoRecord, InstanceGroupInfo>() {
         @Override
         public InstanceGroupInfo apply(InstanceGroupInfoRecord instanceGroupInfoRecord) {
           return new InstanceGroupInfo(instanceGroupInfoRecord.getInstanceType(),
               instanceGroupInfoRecord.getInstanceCount());
         }
       };
 
   /**
    * Singular fields are copied only when the record has them, so the rest keep their Java
    * defaults: null for boxed fields and 0 for instanceCount and numCandidates. Repeated fields
    * are always turned into fresh collections, so lists, maps and supportedProducts come back
    * empty rather than null when the record holds none. Names that valueOf does not know, for
    * hadoopVersion or endpoint keys, throw IllegalArgumentException and abort the conversion.
    */
   public static ExtraInstanceData convertFromRecord(ExtraInstanceDataRecord extraInstanceDataRecord) {
     ExtraInstanceData extraInstanceData = new ExtraInstanceData();
     if (extraInstanceDataRecord.hasMasterHost()) {
       extraInstanceData.masterHost = extraInstanceDataRecord.getMasterHost();
     }
 
     if (extraInstanceDataRecord.hasMasterInstanceId()) {
       extraInstanceData.masterInstanceId = extraInstanceDataRecord.getMasterInstanceId();
     }
 
     if (extraInstanceDataRecord.getSystemActionsList() != null) {
       extraInstanceData.systemActions = Lists.newArrayList();
       for (SystemActionRecord systemActionRecord : extraInstanceDataRecord.getSystemActionsList()) {
         // The type comes back as the enum constant's name, so an action that convertToRecord
         // stored as UNKNOWN_ACTION returns as the string UNKNOWN_ACTION, not its original type
         // string.
         SystemAction systemAction = new SystemAction(systemActionRecord.getType().name(), systemActionRecord.getArgsList());
         extraInstanceData.systemActions.add(systemAction);
       }
     }
 
     if (extraInstanceDataRecord.getStartupScriptsList() != null) {
       extraInstanceData.startupScripts = Lists.newArrayList();
       for (ScriptRecord scriptRecord : extraInstanceDataRecord.getStartupScriptsList()) {
         Script script = new Script(scriptRecord.getName(), scriptRecord.getArgsList());
         extraInstanceData.startupScripts.add(script);
       }
     }
 
     if (extraInstanceDataRecord.hasDebuggingInfo()) {
       DebuggingInfoRecord debuggingInfoRecord = extraInstanceDataRecord.getDebuggingInfo();
       // Fields left unset in the debugging record come back as the record's own defaults; the
       // fallback of 60 applies only on the JSON path and in the four-argument constructor.
       DebuggingInfo debuggingInfo = new DebuggingInfo(debuggingInfoRecord.getSdbDisabled(),
           debuggingInfoRecord.getSqsEnabled(),
           debuggingInfoRecord.getSqsQueueName(),
           debuggingInfoRecord.getStepFailureAnalysisEnabled(),
           debuggingInfoRecord.getEmrLogAnalyticsEnabled(),
           debuggingInfoRecord.getFrequencyOfUpload());
       extraInstanceData.debuggingInfo = debuggingInfo;
     }
 
     // Repeated keys collapse in the HashMap, with the last value kept; the map's order is lost
     // here, and convertToRecord sorts again on the way back.
     if (extraInstanceDataRecord.getHadoopEnvList() != null) {
       Map<String, String> hadoopEnv = Maps.newHashMap();
       for (KeyValue keyValue : extraInstanceDataRecord.getHadoopEnvList()) {
         hadoopEnv.put(keyValue.getKey(), keyValue.getValue());
       }
       extraInstanceData.hadoopEnv = hadoopEnv;
     }
 
     if (extraInstanceDataRecord.hasJobFlowId()) {
       extraInstanceData.jobFlowId = extraInstanceDataRecord.getJobFlowId();
     }
 
     if (extraInstanceDataRecord.hasJobFlowCreationInstant()) {
       extraInstanceData.jobFlowCreationInstant = extraInstanceDataRecord.getJobFlowCreationInstant();
     }
 
     // Without this field in the record, instanceCount stays 0.
     if (extraInstanceDataRecord.hasInstanceCount()) {
       extraInstanceData.instanceCount = extraInstanceDataRecord.getInstanceCount();
     }
 
     if (extraInstanceDataRecord.hasMasterInstanceType()) {
       extraInstanceData.masterInstanceType = extraInstanceDataRecord.getMasterInstanceType();
     }
 
     if (extraInstanceDataRecord.hasSlaveInstanceType()) {
       extraInstanceData.slaveInstanceType = extraInstanceDataRecord.getSlaveInstanceType();
     }
 
     if (extraInstanceDataRecord.getSupportedProductsList() != null) {
       // The array is sized from the record's count, so toArray fills it instead of allocating
       // another.
       extraInstanceData.supportedProducts = extraInstanceDataRecord.getSupportedProductsList().toArray(
         new String[extraInstanceDataRecord.getSupportedProductsCount()]);
     }
 
     if (extraInstanceDataRecord.hasRunJobTracker()) {
       extraInstanceData.runJobTracker = extraInstanceDataRecord.getRunJobTracker();
     }
 
     if (extraInstanceDataRecord.hasRunTaskTracker()) {
       extraInstanceData.runTaskTracker = extraInstanceDataRecord.getRunTaskTracker();
     }
 
     if (extraInstanceDataRecord.hasRunNameNode()) {
       extraInstanceData.runNameNode = extraInstanceDataRecord.getRunNameNode();
     }
 
     if (extraInstanceDataRecord.hasRunDataNode()) {
       extraInstanceData.runDataNode = extraInstanceDataRecord.getRunDataNode();
     }
 
     if (extraInstanceDataRecord.hasRunResourceManager()) {
       extraInstanceData.runResourceManager = extraInstanceDataRecord.getRunResourceManager();
     }
 
     if (extraInstanceDataRecord.hasRunNodeManager()) {
       extraInstanceData.runNodeManager = extraInstanceDataRecord.getRunNodeManager();
     }
 
     if (extraInstanceDataRecord.hasInstanceGroupId()) {
       extraInstanceData.instanceGroupId = extraInstanceDataRecord.getInstanceGroupId();
     }
 
     if (extraInstanceDataRecord.hasInstanceRole()) {
       extraInstanceData.instanceRole = extraInstanceDataRecord.getInstanceRole();
     }
 
     if (extraInstanceDataRecord.hasMarketType()) {
       extraInstanceData.marketType = extraInstanceDataRecord.getMarketType();
     }
 
     if (extraInstanceDataRecord.hasInstanceGroupInstanceType()) {
       extraInstanceData.instanceGroupInstanceType = extraInstanceDataRecord.getInstanceGroupInstanceType();
     }
 
     if (extraInstanceDataRecord.hasHasIAMInstanceProfile()) {
       extraInstanceData.hasIAMInstanceProfile = extraInstanceDataRecord.getHasIAMInstanceProfile();
     }
 
     if (extraInstanceDataRecord.hasHadoopVersion()) {
       // Throws IllegalArgumentException if the stored name is not a constant of HadoopVersion.
       extraInstanceData.hadoopVersion = HadoopVersion.valueOf(extraInstanceDataRecord.getHadoopVersion());
     }
 
     if (extraInstanceDataRecord.hasRemoteInstanceUpdaterPollPeriodMs()) {
       extraInstanceData.remoteInstanceUpdaterPollPeriodMs = extraInstanceDataRecord.getRemoteInstanceUpdaterPollPeriodMs();
     }
 
     if (extraInstanceDataRecord.hasRemoteInstanceConfiguratorInitialSleepMs()) {
       extraInstanceData.remoteInstanceConfiguratorInitialSleepMs = extraInstanceDataRecord.getRemoteInstanceConfiguratorInitialSleepMs();
     }
 
     if (extraInstanceDataRecord.hasRemoteInstanceConfiguratorMaxSleepMs()) {
       extraInstanceData.remoteInstanceConfiguratorMaxSleepMs = extraInstanceDataRecord.getRemoteInstanceConfiguratorMaxSleepMs();
     }
 
     if (extraInstanceDataRecord.hasRemoteInstanceUpdaterInitialSleepMs()) {
       extraInstanceData.remoteInstanceUpdaterInitialSleepMs = extraInstanceDataRecord.getRemoteInstanceUpdaterInitialSleepMs();
     }
 
     if (extraInstanceDataRecord.hasRemoteInstanceUpdaterMaxSleepMs()) {
       extraInstanceData.remoteInstanceUpdaterMaxSleepMs = extraInstanceDataRecord.getRemoteInstanceUpdaterMaxSleepMs();
     }
 
     if (extraInstanceDataRecord.hasLogPusherPollPeriodMs()) {
       extraInstanceData.logPusherPollPeriodMs = extraInstanceDataRecord.getLogPusherPollPeriodMs();
     }
 
     if (extraInstanceDataRecord.hasLogPusherDelayModifiedPeriodMs()) {
       extraInstanceData.logPusherDelayModifiedPeriodMs = extraInstanceDataRecord.getLogPusherDelayModifiedPeriodMs();
     }
 
     if (extraInstanceDataRecord.hasJettyMaxThreadIdleTimeMs()) {
       extraInstanceData.jettyMaxThreadIdleTimeMs = extraInstanceDataRecord.getJettyMaxThreadIdleTimeMs();
     }
 
     if (extraInstanceDataRecord.hasJettyMaxThreads()) {
       extraInstanceData.jettyMaxThreads = extraInstanceDataRecord.getJettyMaxThreads();
     }
 
     if (extraInstanceDataRecord.hasJettyMinThreads()) {
       extraInstanceData.jettyMinThreads = extraInstanceDataRecord.getJettyMinThreads();
     }
 
     if (extraInstanceDataRecord.hasJettyUseThrottle()) {
       extraInstanceData.jettyUseThrottle = extraInstanceDataRecord.getJettyUseThrottle();
     }
 
     if (extraInstanceDataRecord.hasJettyThrottleBlockTimeMs()) {
       extraInstanceData.jettyThrottleBlockTimeMs = extraInstanceDataRecord.getJettyThrottleBlockTimeMs();
     }
 
     if (extraInstanceDataRecord.hasJettyThrottleQueueSize()) {
       extraInstanceData.jettyThrottleQueueSize = extraInstanceDataRecord.getJettyThrottleQueueSize();
     }
 
     if (extraInstanceDataRecord.hasRegion()) {
       extraInstanceData.region = extraInstanceDataRecord.getRegion();
     }
     if (extraInstanceDataRecord.hasRegionSet()) {
       extraInstanceData.regionSet = extraInstanceDataRecord.getRegionSet();
     }
 
     if (extraInstanceDataRecord.hasDeleteSteps()) {
       extraInstanceData.deleteSteps = extraInstanceDataRecord.getDeleteSteps();
     }
 
     if (extraInstanceDataRecord.getEndPointsMapList() != null) {
       Map<Service, String> endPointMap = Maps.newHashMap();
       for (KeyValue keyValue : extraInstanceDataRecord.getEndPointsMapList()) {
         // Service.valueOf throws IllegalArgumentException for a key other than EC2 or S3; a
         // repeated key keeps its last value.
         endPointMap.put(Service.valueOf(keyValue.getKey()), keyValue.getValue());
       }
       extraInstanceData.endPointsMap = endPointMap;
     }
 
     if (extraInstanceDataRecord.hasAccountId()) {
       extraInstanceData.accountId = extraInstanceDataRecord.getAccountId();
     }
 
     if (extraInstanceDataRecord.hasAmiVersion()) {
       extraInstanceData.amiVersion = extraInstanceDataRecord.getAmiVersion();
     }
 
     if (extraInstanceDataRecord.hasReleaseLabel()) {
       extraInstanceData.releaseLabel = extraInstanceDataRecord.getReleaseLabel();
     }
 
     if (extraInstanceDataRecord.getServiceEndpointsList() != null) {
       Map<String, String> serviceEndpointMap = Maps.newHashMap();
       for (KeyValue keyValue : extraInstanceDataRecord.getServiceEndpointsList()) {
         serviceEndpointMap.put(keyValue.getKey(), keyValue.getValue());
       }
       extraInstanceData.serviceEndpoints = serviceEndpointMap;
     }
 
     if (extraInstanceDataRecord.hasNumCandidates()) {
       extraInstanceData.numCandidates = extraInstanceDataRecord.getNumCandidates();
     }
 
     if (extraInstanceDataRecord.hasHaEnabled()) {
       extraInstanceData.haEnabled = extraInstanceDataRecord.getHaEnabled();
     }
 
     if (extraInstanceDataRecord.hasIcFrameworkVersion()) {
       extraInstanceData.icFrameworkVersion = extraInstanceDataRecord.getIcFrameworkVersion();
     }
 
     // Like the other repeated fields, an empty group list still yields an empty map here rather
     // than null.
     if (extraInstanceDataRecord.getInstanceGroupsList() != null) {
       Map<String, List<InstanceGroupInfo>> instanceGroups = Maps.newHashMap();
       for (InstanceGroupsRecord instanceGroupsRecord : extraInstanceDataRecord.getInstanceGroupsList()) {
         // The transformed view is copied at once, so each group is a plain mutable list. If a
         // group name repeats, only the last group is kept.
         instanceGroups.put(instanceGroupsRecord.getName(), Lists.newArrayList(Lists.transform(instanceGroupsRecord.getInstanceGroupInfosList(),
             instanceGroupInfoFromRecord)));
       }
       extraInstanceData.instanceGroups = instanceGroups;
     }
 
     if (extraInstanceDataRecord.getCandidatesList() != null) {
       // Lists.newArrayList copies the transformed view at once, so candidates is a plain mutable
       // list, as the lists in instanceGroups are.
       extraInstanceData.candidates = Lists.newArrayList(Iterables.transform(extraInstanceDataRecord.getCandidatesList(), candidateRecordToCandidate));
     }
     return extraInstanceData;
   }
 
   /**
    * Gson writes the public instance fields by name and leaves out null and static fields, so
    * unset optional values do not appear in the output. HTML escaping is off so characters such as
    * < and = stay literal, and pretty printing indents the result.
    */
   public String writeToJsonString() {
     Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
     return gson.toJson(this);
   }
 
   /**
    * Keys map to fields by exact name: keys with no matching field are ignored, and fields with no
    * key keep their initial values, such as the empty instanceGroups map. The registered
    * deserializer handles every DebuggingInfo so its optional keys get defaults; other types are
    * filled by Gson's reflection, and enum fields take constant names such as Hadoop_2_7_3.
    */
   public static ExtraInstanceData parseFromJsonString(String json) {
     GsonBuilder gsonBuilder = new GsonBuilder();
     gsonBuilder.registerTypeAdapter(DebuggingInfo.class, new DebuggingInfoDeserializer());
     Gson gson = gsonBuilder.create();
     return gson.fromJson(json, ExtraInstanceData.class);
   }
 
   /**
    * Looks up the key named after the EC2 constant of EndPoints.Service; returns null when
    * serviceEndpoints is null or lacks that key.
    */
   public String getEc2Endpoint() {
     if (serviceEndpoints != null && serviceEndpoints.containsKey(EndPoints.Service.EC2.name())) {
       return serviceEndpoints.get(EndPoints.Service.EC2.name());
     } else {
       return null;
     }
   }
 
   /**
    * Same lookup keyed by the name of the S3_DEFAULT constant, so a value stored only under a key
    * named S3 is not found and the method returns null.
    */
   public String getS3Endpoint() {
     if (serviceEndpoints != null && serviceEndpoints.containsKey(EndPoints.Service.S3_DEFAULT.name())) {
       return serviceEndpoints.get(EndPoints.Service.S3_DEFAULT.name());
     } else {
       return null;
     }
   }
 
   /**
    * Returns true as soon as one product starts with mapr, compared case-sensitively; e.g.
    * {"hive", "mapr-m5"} gives true, {"MapR"} gives false, and a null array gives false.
    */
   public boolean isDistributionMapR() {
     if (supportedProducts != null) {
       for (String product : supportedProducts) {
         if (product.startsWith("mapr")) {
           return true;
         }
       }
     }
     return false;
   }
 
   /**
    * Throws NullPointerException with the given message when masterHost is unset. Any case of
    * localhost, such as LocalHost, is replaced by this machine's host name from InetAddress; other
    * values are returned as they are. A failed name lookup is rethrown as a RuntimeException.
    */
   public String getActualMasterHost() {
 
     Preconditions.checkNotNull(masterHost, "Master host cannot be null");
     // do not directly return "localhost"
     // this can fail when the hostname for the host
     // is something other than "localhost"
     String hostname = masterHost;
     if (LOCALHOST.equalsIgnoreCase(hostname)) {
       try {
         hostname = InetAddress.getLocalHost().getHostName();
       } catch (UnknownHostException e){
         throw new RuntimeException(e);
       }
     }
     return hostname;
   }
 
   /**
    * Returns true whatever the fields hold; hadoopVersion is not consulted.
    */
   public boolean isHadoopTwo(){
       return true;
   }
 
   /**
    * Reads the whole file into memory and hands it to parseFromJsonString, so the same field
    * mapping and DebuggingInfo defaults apply as for a JSON string.
    */
   public static ExtraInstanceData fromFile(File filePath) {
     String json;
     try {
       // The file is read as UTF-8, the encoding of JSON. A missing or unreadable file surfaces
       // as a RuntimeException wrapping the IOException.
       json = FileUtils.readFileToString(filePath, StandardCharsets.UTF_8);
     } catch (IOException e) {
       throw new RuntimeException(e);
     }
     return parseFromJsonString(json);
   }
 }
