/*
 * Reports the gRPC version once per process. It first reads the IMPLEMENTATION_VERSION static
 * field of io.grpc.internal.GrpcUtil through the given class's loader. If that gives nothing, it
 * reads the manifest titled grpc-api or grpc-core. Whatever string results is reported, possibly
 * empty.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;

import java.util.jar.Attributes;

public class GrpcVersionDetection {

    /**
     * Set only after reporting, so a call that throws before then leaves the next call free to try
     * again.
     */
    private static boolean wasGRPCDetected = false;

    public static void detectGrpc(Class<?> clazz) {
        if (wasGRPCDetected) {
            return;
        }

        String version = readVersionFromUtilsClass(clazz);
        // An empty result, from a missing GrpcUtil class or a null field value, triggers the
        // manifest fallback.
        if (StringUtils.isNullOrEmpty(version)) {
            version = readVersionFromManifestFile(clazz);
        }

        TechnologyDetectionIntrospectionUtils.reportDetectedVersion(ProcessGroupTechType.GRPC, version);

        wasGRPCDetected = true;
    }

    private static String readVersionFromManifestFile(Class<?> clazz) {
        try {
            return TechnologyDetectionIntrospectionUtils.getVersionFromManifest(clazz.getClassLoader(), new ManifestVersionDetectorPredicate() {
                public String getVersion(Attributes mainAttributes) {
                    return mainAttributes.getValue("Implementation-Version");
                }

                public boolean checkManifest(Attributes mainAttributes) {
                    /*
                    * jars: grpc-api..., grpc-core....
                    */
                    String title = mainAttributes.getValue("Implementation-Title");
                    title = StringUtils.nullToEmpty(title).toLowerCase();
                    // The lowercased title must equal one of the two names exactly; "gRPC-Core"
                    // becomes "grpc-core" and matches.
                    return title.equals("grpc-api") || title.equals("grpc-core");
                }
            });
        } catch (Exception ex) {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.GRPC, ex);
            // On failure the exception is logged and an empty string is returned, so detectGrpc
            // still reports.
            return "";
        }
    }

    private static String readVersionFromUtilsClass(Class<?> clazz) {
        try {
            Class<?> utilClazz = clazz.getClassLoader().loadClass("io.grpc.internal.GrpcUtil");
            // A null receiver reads the field as a static member of GrpcUtil.
            Object version = Reflection.getFieldValue(null, "IMPLEMENTATION_VERSION", utilClazz, "");
            return version == null? "" : version.toString();
        } catch (ClassNotFoundException ex) {
            TechnologyDetectionIntrospectionUtils.logVersionDetectionException(ProcessGroupTechType.GRPC, ex);
            return "";
        }
    }
}
