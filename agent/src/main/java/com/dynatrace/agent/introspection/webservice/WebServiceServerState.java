/*
 * Holds per-trace state for a server-side web service node: the attachment being built, an
 * exception to report when the node is left, an Axis message context, and an HTTP route.
 * createEmptyAttachment or createAttachment must run before the setters, because each setter
 * writes into the attachment and dereferences it. leaveServerNode writes any captured exception
 * and then clears both the attachment and the exception. updateHttpRoute does not use the
 * attachment: it combines endpoints and operation identifiers into slash-prefixed candidate
 * mappings and picks a route either directly or through a MappingResolver.
 */
package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.ExceptionAttachmentWriter;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.servlet.MappingResolver;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.states.SensorState;

import java.util.HashSet;
import java.util.Set;

/**
 * Instances are obtained per trace tag through WebServiceSensor.getServerState by the
 * introspection code.
 */
final class WebServiceServerState extends SensorState {

    /**
     * Tracks the entry point of this server node trace.
     */
    final EntryPointTracker serverNodeEntryPointTracker = new EntryPointTracker();

    /**
     * Used to store the attachment for a server node trace.
     * Null means the attachment was not created or was already cleared.
     */
    protected AttachmentBuilder attachment;

    /**
     * Exception captured on web service exit; written when the server node is left.
     */
    Throwable innerExceptionOnWebserviceExit;

    /**
     * Holds an Axis message context.
     */
    protected Object  axisMessageContext;

    public DistributedTracingHeaders httpTag;

    /**
     * The last route computed by updateHttpRoute; it keeps its previous value when route capturing
     * is disabled or the request path is null.
     */
    public String httpRoute;

    public boolean hasAttachment() {
        return attachment != null;
    }

    /**
     * Creates an empty attachment
     */
    public void createEmptyAttachment(TraceTag tag, int serialNo) {
        // An existing attachment is not treated as an error: it is only reported in debug mode and
        // is then replaced by the new one.
        if (attachment != null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.INFO, "Attachment already exists. Seems it was not cleared properly");
            }
        }
        // The attachment belongs to the tag's current sub-path and is tied to serialNo; every
        // setter below writes into this object.
        attachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_WEBSERVICESERVER_ID);
    }

    public void leaveServerNode(TraceTag tag, int serialNo) {
        // The exception is written only while an attachment is still open, so an exception
        // captured without an attachment is dropped by the reset below.
        if (hasAttachment() && innerExceptionOnWebserviceExit != null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.INFO, "captured inner exception");
            }

            ExceptionAttachmentWriter.writeCapturedException(tag, serialNo, innerExceptionOnWebserviceExit, 3);
        }
        // Both fields are cleared in every case, so the next server node on this state starts with
        // no leftover attachment or exception, and hasAttachment returns false afterwards.
        attachment = null;
        innerExceptionOnWebserviceExit = null;
        if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Logger.Padding.INFO, "cleared attachment");
        }
    }

    public void setClassName(String newClassName) {
        if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Logger.Padding.INFO, "class name: " + newClassName);
        }
        // Requires an attachment from createEmptyAttachment; with none, this dereference throws
        // NullPointerException. A null class name is passed through unchanged.
        attachment.setCachedString(AttachmentConstants.WEBSERVICESERVER_CLASSNAME, newClassName);
    }

    public void setMethodName(String newMethodName) {
        if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Logger.Padding.INFO, "method name: " + newMethodName);
        }
        // Unlike the other setters, this one rejects a null method name instead of storing or
        // skipping it.
        if (newMethodName == null) {
            throw new IllegalArgumentException("use resetClientSide");
        }
        attachment.setCachedString(AttachmentConstants.WEBSERVICESERVER_METHODNAME, newMethodName);
    }

    public void setServiceName(String newServiceName, String newServiceNameNS) {
        if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Logger.Padding.INFO, "service name: " + newServiceName);
            Logger.logDebug("webservice", Logger.Padding.INFO, "service namespace: " + newServiceNameNS);
        }
        // Null values are stored as the marker "<null>" and an empty namespace as "-"; for
        // example, ("Orders", "") records "Orders" and "-".
        attachment.setCachedString(AttachmentConstants.WEBSERVICESERVER_SERVICE_NAME, (newServiceName != null) ? newServiceName : "<null>");
        attachment.setCachedString(AttachmentConstants.WEBSERVICESERVER_SERVICE_NAME_NAMESPACE, (newServiceNameNS != null) ? (newServiceNameNS.length() > 0 ? newServiceNameNS : "-") : "<null>");
    }

    public void setVendor(Constants.WebserviceVendor vendor) {
        if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Logger.Padding.INFO, "vendor: " + vendor);
        }
        // A null vendor leaves the vendor field unset instead of failing; setTechnology treats a
        // null technology the same way.
        if (vendor != null) {
            attachment.setInt(AttachmentConstants.WEBSERVICESERVER_VENDOR, vendor.value());
        }
    }

    public void setTechnology(Constants.WebserviceTech technology) {
        if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Logger.Padding.INFO, "technology: " + technology);
        }
        if (technology != null) {
            attachment.setInt(AttachmentConstants.WEBSERVICESERVER_TECHNOLOGY, technology.value());
        }
    }

    public void setServiceEndpoints(String[] serviceEndpoints) {
        if (serviceEndpoints != null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.INFO, "service endpoints count: " + serviceEndpoints.length);
            }
            // Each endpoint is written under the same key in array order. An empty array writes
            // nothing, and a null array is only logged.
            for (String uri : serviceEndpoints) {
                if (DebugFlags.debugWebserviceIntrospectionJava) {
                    Logger.logDebug("webservice", Logger.Padding.INFO, "  " + uri);
                }
                attachment.setCachedString(AttachmentConstants.WEBSERVICESERVER_SERVICE_ENDPOINT, uri);
            }
        } else if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Logger.Padding.INFO, "service endpoints is null ");
        }
    }

    public void setOperationIdentifiers(String[] operationIdentifiers) {
        if (operationIdentifiers != null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.logDebug("webservice", Logger.Padding.INFO, "operation identifier count: " + operationIdentifiers.length);
            }
            for (String uri : operationIdentifiers) {
                if (DebugFlags.debugWebserviceIntrospectionJava) {
                    Logger.logDebug("webservice", Logger.Padding.INFO, "  " + uri);
                }
                // Follows the same pattern as setServiceEndpoints, under the operation key.
                attachment.setCachedString(AttachmentConstants.WEBSERVICESERVER_OPERATION_ENDPOINT, uri);
            }
        } else if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebug("webservice", Logger.Padding.INFO, "operationIdentifiers is null ");
        }
    }

    public void createAttachment(TraceTag tag, int serialNo, String serviceName, String serviceNameNS, String className
        , String methodName, Constants.WebserviceVendor vendor, Constants.WebserviceTech technology) {
        createAttachment(tag, serialNo, serviceName, serviceNameNS, className, methodName, vendor, technology, null, null);
    }

    public void createAttachment(TraceTag tag, int serialNo, String serviceName, String serviceNameNS, String className
        , String methodName, Constants.WebserviceVendor vendor, Constants.WebserviceTech technology, String[] serviceEndpoints, String[] operationIdentifiers) {
        // The empty attachment must exist before any setter runs. Because setMethodName throws on
        // null, a null methodName leaves an attachment that already holds the service and class
        // names but no vendor, technology or endpoints.
        createEmptyAttachment(tag, serialNo);
        setServiceName(serviceName, serviceNameNS);
        setClassName(className);
        setMethodName(methodName);
        setVendor(vendor);
        setTechnology(technology);
        setServiceEndpoints(serviceEndpoints);
        setOperationIdentifiers(operationIdentifiers);
    }

    public void updateHttpRoute(String requestPath, String[] serviceEndpoints, String[] operationIdentifiers) {
        // Route capturing can be switched off globally; httpRoute then keeps its previous value.
        if (AgentOptions.optionDisableHttpRouteCapturing) {
            return;
        }

        if (requestPath == null) {
            return;
        }

        Set<String> mappings = new HashSet<String>();

        // When both endpoints and operations are present, the mappings are their cross product;
        // for example, endpoints {"svc", "/api"} and operations {"get"} give {"/svc/get",
        // "/api/get"}. When only one kind is present, each element stands alone. The set drops
        // duplicates, so "a" and "/a" collapse into "/a".
        if (operationIdentifiers != null && operationIdentifiers.length > 0) {
            for (String operationIdentifier : operationIdentifiers) {
                if (serviceEndpoints != null && serviceEndpoints.length > 0) {
                    for (String serviceEndpoint : serviceEndpoints) {
                        mappings.add(ensureSlashPrefix(serviceEndpoint) + ensureSlashPrefix(operationIdentifier));
                    }
                } else {
                    mappings.add(ensureSlashPrefix(operationIdentifier));
                }
            }
        } else if (serviceEndpoints != null && serviceEndpoints.length > 0) {
            for (String serviceEndpoint : serviceEndpoints) {
                mappings.add(ensureSlashPrefix(serviceEndpoint));
            }
        }

        MappingResolver mappingResolver = null;
        String newRoute;

        // A single mapping is taken as the route without matching it against requestPath. In every
        // other case the mappings go to MappingResolver, which picks the route for requestPath.
        if (mappings.size() == 1) {
            newRoute = mappings.toArray(new String[1])[0];
        } else {
            mappingResolver = MappingResolver.build(mappings);
            newRoute = mappingResolver.resolve(requestPath, null);
        }

        if (DebugFlags.debugWebserviceIntrospectionJava) {
            Logger.logDebugF("webservice", Logger.Padding.SUCCESS,
                "WebServiceServerState httpRoute Update - current: '%s', requestPath: '%s', mappings: '%s', newRoute: '%s'",
                this.httpRoute, requestPath, mappingResolver != null ? mappingResolver : mappings, newRoute);
        }

        // Overwrites the previous route with whatever was computed above.
        httpRoute = newRoute;
    }

    private String ensureSlashPrefix(String path) {
        // Adds a leading slash only when it is missing; for example, "get" becomes "/get" and
        // "/get" stays unchanged.
        return path.startsWith("/") ? path : '/' + path;
    }
}
