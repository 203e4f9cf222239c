/*
 * Reads the full method name and call type from a gRPC MethodDescriptor, reached by reflection,
 * and writes them as remote call attachments on a sub path, one form for the server side and one
 * for the client side. The full method name is fetched once and cached. The service name, the
 * method and the endpoint are all derived from it by splitting at the last '/'. The method type is
 * mapped by name onto the local MethodType enum, whose wire protocol number goes into the
 * attachment. Both attachment methods gather their values, then set them between enableFastAccess
 * and a disableFastAccess in a finally block.
 */
package com.dynatrace.agent.introspection.grpc;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.ProtobufEnums;
import com.dynatrace.agent.util.HostAndPort;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.classvalue.ClassValue;

public class MethodDescriptorWrapper {

    private final Object methodDescriptor;
    private String fullMethodName = null;

    public MethodDescriptorWrapper(Object methodDescriptor) {
        this.methodDescriptor = methodDescriptor;
    }

    private String getFullMethodName() {
        if (fullMethodName == null) {
            String sep = GRPCSensor.get().getReflectiveInvoker().getMethod(
                    String.class, methodDescriptor, "getFullMethodName")
                    .invoke();

            // A null result becomes an empty string, which is cached as well, so a descriptor
            // without a name is queried only once; '/' is trimmed through StringUtils.trim before
            // any splitting.
            this.fullMethodName = StringUtils.trim(StringUtils.nullToEmpty(sep), "/");
        }
        return fullMethodName;
    }

    public String getServiceName() {
        // Splitting at the last '/': "pkg.Greeter/SayHello" gives service "pkg.Greeter", and
        // getServiceMethod gives "SayHello"; a name without '/', such as "Greeter", is taken
        // wholly as the service name.
        final int idx = getFullMethodName().lastIndexOf('/');
        if (idx == -1) {
            return getFullMethodName();
        } else {
            return getFullMethodName().substring(0, idx);
        }
    }

    public String getServiceMethod() {
        final int idx = getFullMethodName().lastIndexOf('/');
        // Without a '/' there is no method part, so the method is empty while getServiceName
        // returns the whole name.
        if (idx == -1) {
            return "";
        } else {
            return getFullMethodName().substring(idx + 1);
        }
    }

    public String getServiceEndPoint() {
        return "grpc://" + getServiceName();
    }

    // ==== method type =================================

    private static final ClassValue<Class<?>> METHOD_TYPE_CLASS       = GRPCUtils.createClassValue("io.grpc.MethodDescriptor$MethodType");

    public MethodType getMethodType() {
        // getType is looked up with gRPC's own MethodType enum class as its return type, resolved
        // per descriptor class. The constant's name() is then matched against the local constants,
        // so gRPC SERVER_STREAMING maps to MethodType.SERVER_STREAMING.
        Object type = GRPCSensor.get().getReflectiveInvoker().getMethod(
                getMethodTypeClass(), methodDescriptor, "getType")
                .invoke();
        if (type != null) {
            String typeName = GRPCSensor.get().getReflectiveInvoker().getMethod(
                    String.class, type, "name")
                    .invoke();
            for (MethodType methodType : MethodType.values()) {
                if (StringUtils.isEqual(methodType.name(), typeName)) {
                    return methodType;
                }
            }
        }
        // A null type, or a name with no local match, falls back to UNKNOWN.
        return MethodType.UNKNOWN;
    }

    private Class<?> getMethodTypeClass() {
        return METHOD_TYPE_CLASS.get(methodDescriptor.getClass());
    }

    /**
     * 0 - PROTO_TYPE, type = short
     * 3 - SERVICE_METHOD, type = String
     * 4 - SERVICE_NAME, type = String
     * 5 - SERVICE_ENDPOINT, type = String
     *
     * @param ref      sub path reference the attachment is created on
     * @param serialNo serial number passed on when creating the node attachment
     */
    public void createRemoteServerAttachment(SubPathReference ref, int serialNo) throws Exception {

        final AttachmentBuilder attachmentBuilder = ref.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_REMOTE_CALL_SERVER_ID);
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF(
                    "grpc      ", Logger.Padding.SUCCESS,
                    "create attachmentBuilder for RemoteServerAttachment. isValidAndNotIgnored: %b", attachmentBuilder.isValidAndNotIgnored());
        }

        // All string values are cut to the web request truncation limit from the agent
        // configuration.
        final int strLen = Agent.getConfig().getStringTruncationLimitWebRequest();
        // values to fill into the builder
        final short wireProtoTypeNo = getMethodType().getWriteProtoTypeNo();
        final String serviceMethod = getServiceMethod();
        final String serviceName = getServiceName();
        final String serviceEndPoint = getServiceEndPoint();
        // enable fast access to set the properties
        attachmentBuilder.enableFastAccess();
        // The finally block disables fast access even when a setter throws; the exception itself
        // still propagates to the caller.
        try {
            // values that need fast access to set. Keep this part as short as possible!
            attachmentBuilder.setShort(AttachmentConstants.REMOTE_CALL_PROTOCOL_TYPE_ID, wireProtoTypeNo);
            attachmentBuilder.setString(AttachmentConstants.REMOTE_CALL_SERVICE_METHOD_ID, serviceMethod, strLen);
            attachmentBuilder.setString(AttachmentConstants.REMOTE_CALL_SERVICE_NAME_ID, serviceName, strLen);
            attachmentBuilder.setString(AttachmentConstants.REMOTE_CALL_SERVICE_ENDPOINT_ID, serviceEndPoint, strLen);
        } finally {
            // disable fast access
            attachmentBuilder.disableFastAccess();
        }
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF(
                    "grpc      ", Logger.Padding.SUCCESS,
                    "created RemoteServerAttachment. wireProtoTypeNo: %d, serviceMethod: '%s', serviceName: '%s', serviceEndPoint: '%s'",
                    wireProtoTypeNo, serviceMethod, serviceName, serviceEndPoint);
        }
    }

    public void createRemoteClientAttachment(SubPathReference ref, int serialNo, String authority) throws Exception {

        final AttachmentBuilder attachmentBuilder = ref.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_REMOTE_CALL_CLIENT_ID);
        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF(
                    "grpc      ", Logger.Padding.SUCCESS,
                    "create attachmentBuilder for RemoteClientAttachment. isValidAndNotIgnored: %b", attachmentBuilder.isValidAndNotIgnored());
        }

        // enable fast access to set the properties
        attachmentBuilder.enableFastAccess();

        final int strLen = Agent.getConfig().getStringTruncationLimitWebRequest();
        // values to fill into the builder
        final short wireProtoTypeNo = getMethodType().getWriteProtoTypeNo();
        final String serviceMethod = getServiceMethod();
        final String serviceName = getServiceName();
        final String serviceEndPoint = getServiceEndPoint();
        final short channelTypeId = (short) ProtobufEnums.CallChannelType.TCP_IP.getNumericValue(); // all requests are treated as TCP/IP
        // The authority is parsed once here and used only for the hostname and port below.
        final HostAndPort hostAndPort = HostAndPort.fromString(authority, GRPCSensor.get());
        try {
            attachmentBuilder.setShort(AttachmentConstants.REMOTE_CALL_PROTOCOL_TYPE_ID, wireProtoTypeNo); // values that need fast access to set. Keep this part as short as possible!
            attachmentBuilder.setString(AttachmentConstants.REMOTE_CALL_SERVICE_METHOD_ID, serviceMethod, strLen);
            attachmentBuilder.setString(AttachmentConstants.REMOTE_CALL_SERVICE_NAME_ID, serviceName, strLen);
            attachmentBuilder.setString(AttachmentConstants.REMOTE_CALL_SERVICE_ENDPOINT_ID, serviceEndPoint, strLen);
            attachmentBuilder.setShort(AttachmentConstants.REMOTE_CALL_CHANNEL_TYPE_ID, channelTypeId);
            // The raw authority is stored as the channel endpoint, truncated like the other
            // strings, whatever HostAndPort could parse from it.
            attachmentBuilder.setString(AttachmentConstants.REMOTE_CALL_CHANNEL_ENDPOINT_ID, authority, strLen);
            // The hostname is written only when the authority yields a host, and the port only
            // when there is a host as well, so a port alone is never recorded.
            if (hostAndPort.hasHost()) {
                attachmentBuilder.setHostname(AttachmentConstants.REMOTE_CALL_HOSTNAME_ID, hostAndPort.getHost());
                if (hostAndPort.hasPort()) {
                    attachmentBuilder.setInt(AttachmentConstants.REMOTE_CALL_PORTNO_ID, hostAndPort.getPort());
                }
            }
        } finally {
            // disable fast access
            attachmentBuilder.disableFastAccess();
        }

        if (GRPCSensor.get().isDebug()) {
            Logger.logDebugF(
                    "grpc      ",
                    "  + created RemoteClientAttachment. writeProtoTypeNo: %d, serviceMethod: %s, serviceName: %s, " +
                            "serviceEndPoint: %s, channelTypeId: %d, authority: %s, hostname: %s, remotePort: %d",
                    wireProtoTypeNo, serviceMethod, serviceName, serviceEndPoint, channelTypeId, authority, hostAndPort.getHost(), hostAndPort.getPort());
        }
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder("MethodDescriptorWrapper { ");
        b.append("methodDescriptor: ").append(methodDescriptor);
        // fullMethodName is printed as cached, so it shows null until one of the name getters has
        // resolved it.
        b.append(", fullMethodName: ").append(fullMethodName);
        b.append(" }");
        return b.toString();
    }
}
