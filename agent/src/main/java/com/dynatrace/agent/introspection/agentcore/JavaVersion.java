package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.graalnative.GraalNativeInitializeAtBuildTime;

import java.util.Properties;

/**
 * Detects and reports the Java VM version.
 */
@GraalNativeInitializeAtBuildTime
public final class JavaVersion {

	/** Vendor-neutral marker for the different Java VMs. */
	public enum VirtualMachine {
		/** Catch-all for VMs of other types. */
		OTHER,
		/** Oracle HotSpot, OpenJDK, etc. */
		HOTSPOT,
		/** Eclipse OpenJ9 or IBM J9. */
		J9,
	}

	private final String edition;
	private final String version;
	private final int majorVersion;
	private final VirtualMachine vm;
	/**
	 * Set after the first report so later reportVersion calls on this instance do nothing.
	 */
	private boolean reported = false;

	/**
	 * @param edition      The VM edition (e.g. "Oracle HotSpot").
	 * @param version      The VM version.
	 * @param majorVersion The VM major version.
	 * @param vm           The VM type.
	 */
	private JavaVersion(String edition, String version, int majorVersion, VirtualMachine vm) {
		this.edition = edition;
		this.version = version;
		this.majorVersion = majorVersion;
		this.vm = vm;
	}

	/**
	 * Get the VM's edition (e.g. "Oracle HotSpot").
	 * @return The VM's edition.
	 */
	public String getEdition() {
		return edition;
	}

	/**
	 * Get the VM's version.
	 * @return The VM's version.
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Get the VM's major version.
	 * @return The VM's major version.
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * Gets the abstract VM type that identifies which VM implementation this is.
	 * @return The VM type.
	 */
	public VirtualMachine getVM() {
		return vm;
	}

	@Override
	public String toString() {
		return "JavaVersion[Java," + edition + "," + version + "," + majorVersion + "]";
	}

	/**
	 * The version as detected by the version detection (or null if version detection failed).
	 */
	private static final JavaVersion current = detectCurrent();

	/**
	 * Gets the detected Java version.
	 * @return The Java version.
	 */
	public static JavaVersion current() {
		return current;
	}

	/**
	 * Detects the current Java version.
	 * @return The detected Java version or null.
	 */
	private static JavaVersion detectCurrent() {
		// Runs once, from the static initializer of current, so current() returns the same
		// instance or null for the life of the class.
		return detectCurrent(System.getProperties());
	}

	/**
	 * Detects the Java version from the specified JVM properties.
	 * @return The detected Java version or null.
	 */
	public static JavaVersion detectCurrent(Properties props) {

		// java.version: "java version string" (e.g. "1.8.0_66")
		String version = props.getProperty("java.version");
		// default to OTHER VM type (used for unknown VM)
		VirtualMachine vm = VirtualMachine.OTHER;

		// Callers of current() must handle null, which this returns when java.version is absent.
		if (version == null) {
			Logger.log(Logger.LogLevel.WARNING, "agent     ", "Failed to detect Java version: java.version is null");
			return null;
		}

		try {
			String edition;

			// java.vm.name: "edition of the Java VM" (e.g. "OpenJDK 64-Bit Server VM", "Java HotSpot(TM) 64-Bit Server VM")
			String vmName = props.getProperty("java.vm.name");
			// Branches are tested in order and the first substring match wins. A name containing
			// both "OpenJDK" and "GraalVM" takes the OpenJDK branch, never the plain GraalVM one.
			if (vmName == null) {
				Logger.log(Logger.LogLevel.WARNING, "agent     ","Failed to detect Java version: java.vm.name is null");
				return null;
			} else if (vmName.contains("HotSpot")) {
				String vmVendor = props.getProperty("java.vm.vendor");
				// java.vm.vendor may be absent. Any HotSpot name without a FUJITSU vendor counts
				// as Oracle HotSpot.
				if (vmVendor != null && vmVendor.contains("FUJITSU")) {
					edition = "Fujitsu HotSpot";
				} else {
					edition = "Oracle HotSpot";
				}
				vm = VirtualMachine.HOTSPOT;
			} else if (vmName.contains("JRockit")) {
				// vm stays OTHER here, as it does for the Zing, plain GraalVM and LibericaJDK
				// branches.
				edition = "Oracle JRockit";
			} else if (vmName.contains("IBM")) {
				String versionExtra = null;

				// java.runtime.version: used to extract IBM JVM version part (e.g. "2.8 (JVMXL64 11.0 build 401, [...])")
				String runtimeVersion = props.getProperty("java.runtime.version");
				if (runtimeVersion != null) {
					// first index of '('
					int start = runtimeVersion.indexOf('(');
	
					if (start != -1) {
						// then index of ')'
						int end = runtimeVersion.indexOf(')', start);
	
						// The search starts at '(' so a ')' earlier in the string is ignored.
						// Without a closing ')' no extra is taken.
						if (end != -1) {
							// extract everything in between
							versionExtra = runtimeVersion.substring(start + 1, end);
						}
					}
				}
				edition = "IBM";
				// For example, java.version "1.8.0_66" with runtime "2.8 (JVMXL64 11.0 build 401)"
				// becomes "1.8.0_66 JVMXL64 11.0 build 401".
				if (versionExtra != null) {
					// don't add extra on to the version string if it's null
					version += " " + versionExtra;
				} else {
					Logger.log(Logger.LogLevel.INFO, "agent     ", "Failed to detect IBM JVM version extra");
				}
				vm = VirtualMachine.J9;
			} else if (vmName.contains("OpenJDK")) {
				edition = "OpenJDK";
				String vmVendor = props.getProperty("java.vm.vendor");
				// Vendor checks run in order. A vendor that matches none keeps the edition
				// "OpenJDK".
				if (vmVendor != null) {
					if (vmVendor.contains("Azul")) {
						edition = "Azul Zulu";
					} else if (vmVendor.contains("Amazon")) {
						edition = "Amazon Corretto";
					} else if (vmVendor.contains("Alibaba")) {
						edition = "Alibaba Dragonwell";
					} else if (vmVendor.contains("Huawei")) {
						edition = "Huawei";
					} else if (vmVendor.contains("SAP")) {
						edition = "SAP";
					} else if (vmVendor.contains("Temurin") || vmVendor.contains("Adoptium") || vmVendor.contains("Eclipse Foundation")) {
						edition = "Adoptium";
					} else if (vmVendor.contains("BellSoft")) {
						edition = "LibericaJDK";
					} else if (vmVendor.contains("Microsoft")) {
						edition = "Microsoft OpenJDK";
					}
				}
				// The suffix is added after the vendor mapping, e.g. "Azul Zulu (Graal)".
				if (vmName.contains("GraalVM CE")) {
					edition = edition + " (Graal)";
				}
				vm = VirtualMachine.HOTSPOT;
			} else if (vmName.contains("SAP")) {
				edition = "SAP";
				vm = VirtualMachine.HOTSPOT;
			} else if (vmName.contains("Zing")) {
				edition = "Azul Zing";
			} else if (vmName.contains("OpenJ9")) {
				edition = "Eclipse OpenJ9";
				vm = VirtualMachine.J9;
			} else if (vmName.contains("GraalVM")) {
				edition = "OpenJDK (Graal)";
			} else if (vmName.contains("LibericaJDK")) {
				edition = "LibericaJDK";
			} else {
				// An unrecognised VM name yields null rather than an OTHER instance.
				Logger.log(Logger.LogLevel.WARNING, "agent     ", "Failed to detect Java version: Unknown VM name " + vmName);
				return null;
			}

			// The value stays -1 when the property is missing or not an integer once any "1."
			// prefix is removed.
			int majorVersion = -1;
			String javaSpecificationVersion = props.getProperty("java.specification.version");
			if (javaSpecificationVersion != null) {
				try {
					// The legacy form "1.8" becomes "8". Modern values such as "17" have no "1."
					// prefix and parse directly.
					if (javaSpecificationVersion.startsWith("1.")) {
						javaSpecificationVersion = javaSpecificationVersion.substring(2);
					}
					majorVersion = Integer.parseInt(javaSpecificationVersion);
				} catch (NumberFormatException e) {
					// Ignore
				}
			}

			return new JavaVersion(edition, version, majorVersion, vm);
		} catch (VirtualMachineError e) {
			throw e;
		} catch (Throwable t) {
			Logger.logException(Logger.LogLevel.WARNING, "agent     ", "Failed to detect Java version", t);
			return null;
		}
	}

	/**
	 * Reports the Java version, once.
	 */
	public void reportVersion() {
		if (!reported) {
			TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.JAVA,
					getVersion(), getEdition());
		}
		reported = true;
	}
}
