/*
 * Reports the version of the AWS SDK found next to a given client builder class, as the SDK
 * edition of the AWS Lambda tech type. The static entry point lazily creates one shared detector
 * and hands it each class. Detection loads the SDK's version class through that class's own
 * loader. It then reads version 1 through a static getter and version 2 through a static field.
 */
package com.dynatrace.agent.introspection.agentcore;

public class AWSSDKVersionDetector extends BaseVersionDetector<Class<?>> {

    private final int majorVersion;

    /**
     * The instance is built only on the first call, so the major version passed then decides which
     * SDK class is probed on every later call, whatever value those calls pass.
     */
    static void detectAWSSDKVersion(Class<?> clientBuilderClass, int majorVersion) {
        if (instance == null) {
            instance = new AWSSDKVersionDetector(majorVersion);
        }
        instance.performDetection(clientBuilderClass);
    }

    private static BaseVersionDetector<Class<?>> instance;

    protected AWSSDKVersionDetector(int majorVersion) {
        this.majorVersion = majorVersion;
    }

    @Override
    boolean matches(Class<?> clazz) {
        return clazz != null;
    }

    @Override
    protected ProcessGroupTechType getProcessGroupTechType() {
        return ProcessGroupTechType.AWSLAMBDA;
    }

    @Override
    protected String getEdition() {
        return TechTypeEdition.SDK.getEditionString();
    }

    @Override
    protected void performDetectionInternal(Class<?> clazz) throws Throwable {
        try {
            // Loading through the builder's own class loader finds the SDK copy the application
            // actually uses; if that version class is absent, the catch below reports a null
            // version instead of letting detection fail.
            Class<?> versionClazz = clazz.getClassLoader().loadClass(getVersionClassName());
            // Any major version other than 1 takes the version 2 path, so both 2 and 3 read the
            // static SDK_VERSION field.
            String version = majorVersion == 1 ? readV1Version(versionClazz) : readV2Version(versionClazz);
            reportVersion(version);
        } catch (ClassNotFoundException ex) {
            reportVersion(null);
        }
    }

    private String readV1Version(Class<?> versionInfoUtilsClass) throws ClassNotFoundException {
        return AgentCoreSensor.get()
            .getStaticReflectiveInvoker()
            .invokeGetter(String.class, versionInfoUtilsClass, "getVersion");
    }

    private String readV2Version(Class<?> versionInfoClass) throws ClassNotFoundException {
        return AgentCoreSensor.get()
            .getStaticReflectiveInvoker()
            .getField(String.class, versionInfoClass, "SDK_VERSION")
            .get();
    }

    private static final String CLASSNAME_SDK1_VERSION_INFO_UTILS = "com.amazonaws.util.VersionInfoUtils";

    private static final String CLASSNAME_SDK2_VERSION_INFO =
        "software.amazon.awssdk.core.util.VersionInfo";

    protected String getVersionClassName() {
        return majorVersion == 1 ? CLASSNAME_SDK1_VERSION_INFO_UTILS : CLASSNAME_SDK2_VERSION_INFO;
    }
}
