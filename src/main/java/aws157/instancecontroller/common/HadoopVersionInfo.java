/*
 * Maps Hadoop version names such as "2.7.3" to ExtraInstanceData.HadoopVersion values and back,
 * using a fixed table built once in the static initializer. Lookups by name or by enum value
 * return the shared registered instance. A null input to either lookup returns the 0.18 entry, and
 * anything not in the table throws UnsupportedVersionException. Each instance can also resolve its
 * own directory under the versions root.
 */
package aws157.instancecontroller.common;

import aws157.instancecontroller.client.ExtraInstanceData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@edu.umd.cs.findbugs.annotations.SuppressWarnings
public class HadoopVersionInfo {
	private ExtraInstanceData.HadoopVersion hadoopVersion;
	private String versionName;

	/**
	 * Root under which getVersionDiectory resolves each version's directory.
	 */
	private static File hadoopVersionsDirectory = new File("/home/hadoop/.versions");

	/**
	 * addVersionInfo fills both maps together, so a registered name and its enum value point to
	 * the same instance.
	 */
	private static Map<String, HadoopVersionInfo> nameHadoopVersionInfoMap;
	private static Map<ExtraInstanceData.HadoopVersion, HadoopVersionInfo> versionHadoopVersionInfoMap;   
	private static HadoopVersionInfo defaultHadoopVersionInfo;

	public static class UnsupportedVersionException extends RuntimeException {
		private static final long serialVersionUID = -2421517476832033088L;
		public UnsupportedVersionException(String message, Throwable cause) {
			super(message, cause);
		}

		public UnsupportedVersionException(String message) {
			super(message);
		}

		public UnsupportedVersionException(Throwable cause) {
			super(cause);
		}
	}

	static {
		nameHadoopVersionInfoMap = new HashMap<>();
		versionHadoopVersionInfoMap = new HashMap<>();

		addVersionInfo("0.18", ExtraInstanceData.HadoopVersion.Hadoop_018);
		addVersionInfo("0.20", ExtraInstanceData.HadoopVersion.Hadoop_020);
		addVersionInfo("0.20.205", ExtraInstanceData.HadoopVersion.Hadoop_020_205);
		addVersionInfo("1.0.3", ExtraInstanceData.HadoopVersion.Hadoop_1_0_3);
		addVersionInfo("2.0.2", ExtraInstanceData.HadoopVersion.Hadoop_2_0_2);
		addVersionInfo("2.1.0", ExtraInstanceData.HadoopVersion.Hadoop_2_1_0);
		addVersionInfo("2.2.0", ExtraInstanceData.HadoopVersion.Hadoop_2_2_0);
		addVersionInfo("2.3.0", ExtraInstanceData.HadoopVersion.Hadoop_2_3_0);
		addVersionInfo("2.4.0", ExtraInstanceData.HadoopVersion.Hadoop_2_4_0);
		addVersionInfo("2.6.0", ExtraInstanceData.HadoopVersion.Hadoop_2_6_0);
		addVersionInfo("2.7.1", ExtraInstanceData.HadoopVersion.Hadoop_2_7_1);
		addVersionInfo("2.7.2", ExtraInstanceData.HadoopVersion.Hadoop_2_7_2);
        addVersionInfo("2.7.3", ExtraInstanceData.HadoopVersion.Hadoop_2_7_3);

		// Must run after the table is filled; called earlier, the lookup would find no entry for
		// Hadoop_018 and throw.
		defaultHadoopVersionInfo = getHadoopVersionInfo(ExtraInstanceData.HadoopVersion.Hadoop_018);
	}

	/**
	 * A repeated name or version replaces the earlier entry in that map.
	 */
	private static void addVersionInfo(String versionName, ExtraInstanceData.HadoopVersion version){
		HadoopVersionInfo versionInfo = new HadoopVersionInfo(versionName, version);
		nameHadoopVersionInfoMap.put(versionName, versionInfo);
		versionHadoopVersionInfoMap.put(version, versionInfo);
	}

	/**
	 * Instances built here directly are not added to either lookup map.
	 */
	public HadoopVersionInfo(String versionName, ExtraInstanceData.HadoopVersion hadoopVersion){
		this.hadoopVersion = hadoopVersion;
		this.versionName = versionName;
	}

	/**
	 * Builds the path without touching the disk; for example, version name 2.7.3 gives
	 * /home/hadoop/.versions/2.7.3.
	 */
	public File getVersionDiectory(){
		return new File(hadoopVersionsDirectory, versionName);
	}

	public ExtraInstanceData.HadoopVersion getHadoopVersion() {
		return hadoopVersion;
	}

	/**
	 * A null argument yields the 0.18 default, while an enum value with no registered entry throws
	 * rather than returning null.
	 */
	public static HadoopVersionInfo getHadoopVersionInfo(ExtraInstanceData.HadoopVersion hadoopVersion) {
		if (hadoopVersion == null) {
			return defaultHadoopVersionInfo;
		}
		HadoopVersionInfo versionInfo = versionHadoopVersionInfoMap.get(hadoopVersion);
		if (versionInfo == null) {
			throw new HadoopVersionInfo.UnsupportedVersionException("Unsupported version of Hadoop: " + hadoopVersion.toString());
		}
		return versionInfo;
	}

	/**
	 * Names must match exactly, so "2.7" or a name with a trailing space throws
	 * UnsupportedVersionException.
	 */
	public static HadoopVersionInfo getHadoopVersionInfo(String versionName) {
		if(versionName == null) {
		  return defaultHadoopVersionInfo;
		}

		HadoopVersionInfo versionInfo = nameHadoopVersionInfoMap.get(versionName);
		if (versionInfo == null) {
			throw new HadoopVersionInfo.UnsupportedVersionException("Unsupported version of Hadoop: " + versionName);
		}
		return versionInfo;
	}

	public String getVersionName() {
		return versionName;
	}

	public static ExtraInstanceData.HadoopVersion getDefaultVersion() {
		return defaultHadoopVersionInfo.getHadoopVersion();
	}

	/**
	 * Decides from the version's string form alone, so Hadoop_2_7_3 gives true while Hadoop_1_0_3
	 * and Hadoop_020_205 give false; null throws rather than returning false.
	 */
	public static boolean isHadoopTwo(ExtraInstanceData.HadoopVersion version) {
		if (version == null) {
			throw new UnsupportedVersionException("Hadoop version cannot be null");
		}

        // check version format for eg : "Hadoop_2_0_2"
		return version.toString().startsWith("Hadoop_2_");
	}
}
