/*
 * Adapts a gRPC Metadata object, reached only by reflection, to the agent's header getter and
 * setter interfaces, so distributed tracing headers can be injected into outgoing metadata and
 * read from incoming metadata. Both setHeader and getHeader build an io.grpc.Metadata.Key from the
 * header name and the ASCII string marshaller. The gRPC classes and the marshaller behind that key
 * are resolved once per metadata class through ClassValue caches. addDistributedTracingHeaders
 * drives setHeader through the shared header injection logic and then sets a boolean flag field on
 * the metadata object, which wasAlreadyInjected reads back so callers can avoid injecting twice.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.AgentConfiguration;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.http.HttpIntrospection;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.invoker.FieldAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;

public class MetadataWrapper implements HeaderGetter, DistributedTracingHeaders.HeaderSetter {

    /**
     * The wrapped Metadata instance, accessed only reflectively; setHeader and getHeader call
     * getClass on it, so they need it non-null.
     */
    private final Object metadata;

    public MetadataWrapper(Object metadata) {
        this.metadata = metadata;
    }

    /**
     * Reads the flag that is set on the metadata object once distributed tracing
     * headers have been injected into it.
     *
     * @return true if distributed tracing headers were already injected into this metadata object
     */
    public boolean wasAlreadyInjected() {
        // The flag is a field looked up reflectively on the metadata object itself; for a metadata
        // class without that field every call reports not injected.
        final FieldAccessorInterface<Object> dynatraceAlreadyInjectedFlag =
                GRPCSensor.get().getReflectiveInvoker().getField(Object.class, metadata, "dynatraceAlreadyInjectedFlag");
        if (!dynatraceAlreadyInjectedFlag.exists()) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebug("grpc      ", Logger.Padding.ABORT,
                        "no dynatraceAlreadyInjectedFlag found, returning not injected");
            }
            return false;
        }
        final Object o = dynatraceAlreadyInjectedFlag.get();
        // Anything other than a Boolean true, including null, counts as not injected.
        return o instanceof Boolean && (Boolean) o;
    }

    public void addDistributedTracingHeaders(
            DistributedTracingHeaders distributedTracingHeaders,
            AgentConfiguration.TraceSettings traceSettings
    ) {
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF(
                    "grpc      ", Logger.Padding.INFO,
                    "MetadataWrapper.addDistributedTracingHeaders('%s')", distributedTracingHeaders);
        }
        // A null header set means there is nothing to propagate, so neither headers nor the flag
        // are written.
        if (distributedTracingHeaders == null) {
            if (GRPCSensor.get().isDebug()) {
                Logger.logDebug("grpc      ", Logger.Padding.ABORT, "will not add distributed tracing headers (N/A)");
            }
            return;
        }

        // setHeaders writes through this wrapper's setHeader and reads back through the adaptor
        // around it. The flag is set only after setHeaders returns, so a failure leaves the
        // metadata unmarked. Any exception is logged as a warning and swallowed, and the gRPC call
        // goes on without tracing headers.
        try {

            // add all distributed tracing headers
            distributedTracingHeaders.setHeaders(
                    "gRPC tracing headers", GRPCSensor.get(), traceSettings,
                    true,
                    this,
                    new HttpIntrospection.HeaderGetterToHttpEntryAccessorAdaptor(this));

            final FieldAccessorInterface<Object> dynatraceAlreadyInjectedFlag =
                    GRPCSensor.get().getReflectiveInvoker().getField(Object.class, metadata, "dynatraceAlreadyInjectedFlag");
            // A metadata class without the flag field still receives the headers, but
            // wasAlreadyInjected keeps returning false for it.
            if (!dynatraceAlreadyInjectedFlag.exists()) {
                if (GRPCSensor.get().isDebug()) {
                    Logger.logDebug("grpc      ", Logger.Padding.ABORT,
                            "no dynatraceAlreadyInjectedFlag found, cannot set dynatraceAlreadyInjectedFlag");
                }
            } else {
                dynatraceAlreadyInjectedFlag.set(true); // flag that we already injected DTHs
            }
        } catch (Exception e) {
            Logger.logExceptionWithStackTrace(
                    Logger.LogLevel.WARNING, "grpc      ",
                    "  - error while putting DistributedTracingHeaders onto metadata", e);
        }
    }

    public DistributedTracingHeaders getDistributedTracingHeaders() {
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebug("grpc      ", Logger.Padding.INFO, "MetadataWrapper.getDistributedTracingHeaders()");
        }

        // Extraction reads each header through getHeader on this wrapper; a null result is
        // returned unchanged and is logged only when non-null.
        DistributedTracingHeaders distributedTracingHeaders = DistributedTracingHeaders.extract(GRPCSensor.get(), true, this);
        if (GRPCSensor.get().isDebug() && distributedTracingHeaders != null) {
            Logger.logDebugF(
                    "grpc      ", Logger.Padding.SUCCESS,
                    "MetadataWrapper.getDistributedTracingHeaders found: '%s'", distributedTracingHeaders
            );
        }
        return distributedTracingHeaders;
    }

    /**
     * Reflectively resolved gRPC classes and the ASCII string marshaller, cached per metadata class,
     * used to read and write headers on the metadata object.
     */
    private static final ClassValue<Class<?>> METADATA_KEY_CLASS    = GRPCUtils.createClassValue("io.grpc.Metadata$Key");
    private static final ClassValue<Class<?>> MARSHALLER_CLASS      = GRPCUtils.createClassValue("io.grpc.Metadata$AsciiMarshaller");
    private static final ClassValue<Object>   MARSHALLER = new ClassValue<Object>() {

        @Override
        protected Object initialize(Class<?> cls) {
            try {
                // Loading io.grpc.Metadata through the metadata class's own loader resolves the
                // same gRPC copy the wrapped object comes from; ASCII_STRING_MARSHALLER is a
                // static field, hence get(null).
                final Class<?> metadataClass = Class.forName("io.grpc.Metadata", false,cls.getClassLoader());
                return metadataClass.getField("ASCII_STRING_MARSHALLER").get(null);
            } catch (Exception e) {
                Logger.logException(
                        Logger.LogLevel.WARNING, "grpc      ",
                        "  - unable to initialize marshaller", e);
                // On failure the marshaller is null, and setHeader and getHeader then pass that
                // null to Metadata.Key.of.
                return null;
            }
        }
    };

    public void setHeader(String key, String value) throws Exception {
        final Object marshaller = MARSHALLER.get(metadata.getClass());
        final Class<?> metadataKeyClass = METADATA_KEY_CLASS.get(metadata.getClass());
        final Class<?> marshallerClass = MARSHALLER_CLASS.get(metadata.getClass());
        MethodAccessorInterface<Object> ofMethod = GRPCSensor.get().getStaticReflectiveInvoker().
                getMethod(Object.class, metadataKeyClass, "of", new Class[]{String.class, marshallerClass});
        // Metadata.Key.of is static, hence the static invoker; the key pairs the header name with
        // the ASCII marshaller, so the value travels as a plain string.
        final Object metadataKey = ofMethod.invoke(key, marshaller);

        // remove old metadata if it exists
        final MethodAccessorInterface<Void> removeAllMethod = GRPCSensor.get().getReflectiveInvoker().getVoidMethod(metadata, "removeAll", metadataKeyClass);
        final MethodAccessorInterface<Void> putMethod = GRPCSensor.get().getReflectiveInvoker().getVoidMethod(metadata, "put", metadataKeyClass, Object.class);

        // removeAll before put replaces instead of appending: if the metadata held two values for
        // the key, afterwards it holds exactly the new one, so repeated injection does not pile up
        // headers of the same name.
        removeAllMethod.invoke(metadataKey);
        putMethod.invoke(metadataKey, value);
    }


    public String getHeader(String key) throws Exception {
        final Object marshaller = MARSHALLER.get(metadata.getClass());
        final Class<?> metadataKeyClass = METADATA_KEY_CLASS.get(metadata.getClass());
        final Class<?> marshallerClass = MARSHALLER_CLASS.get(metadata.getClass());
        final MethodAccessorInterface<Object> ofMethod = GRPCSensor.get().getStaticReflectiveInvoker().
                getMethod(Object.class, metadataKeyClass, "of", new Class[]{String.class, marshallerClass});
        final Object metadataKey = ofMethod.invoke(key, marshaller);

        final MethodAccessorInterface<Object> getMethod = GRPCSensor.get().getReflectiveInvoker().
                getMethod(Object.class, metadata, "get", metadataKeyClass);

        // gRPC's Metadata.get returns the last value added under the key, or null if there is
        // none; null stays null and anything else is converted with toString.
        Object retVal = getMethod.invoke(metadataKey);
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF("grpc      ", Logger.Padding.INFO, "MetadataWrapper.getHeader('%s') --> %s", key, retVal);
        }
        return retVal == null ? null : retVal.toString();
    }

    @Override
    public String toString() {
        return "MetadataWrapper: { metadata: " + (metadata != null ? metadata.toString() : "null") + " }";
    }
}
