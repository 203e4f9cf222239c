package com.dynatrace.agent.introspection.webservice;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.Constants;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.MethodClassValue;
import com.dynatrace.agent.util.reflector.chain.Chain;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.lang.annotation.Annotation;

import javax.xml.namespace.QName;

public final class TibcoWebserviceIntrospection extends WebserviceIntrospection{
	/**
	 * Caches the resolved service name per class, so the annotation is read only once per class.
	 */
	private static final com.dynatrace.agent.util.classvalue.ClassValue<String> name = new com.dynatrace.agent.util.classvalue.ClassValue<String>() {
        /**
         * Gets the service name from the WebServiceInterface annotation, falling back to the simple class name.
         */
        @Override
        protected String initialize(Class<?> clazz) {
            return TibcoWebserviceIntrospection.getServiceName(clazz);
        }
    };
    
	private static final Chain.ChainSpec SOAP_SERVICE_PORTTYPEQNAME = Chain.method("getSoapServiceBinding").andThen(Chain.method("getPortTypeQName"));
	private static final Chain.ChainSpec REQUEST_CONTEXT_OPERATIONNAME = Chain.method("getRequestContext").andThen(Chain.method("getOperationName")); 

	
	/**
	 * Enters the server node for the given controller and handler.
	 *
	 * @param sensors Bitfield of all active sensors
	 * @param tag The TraceTag of this execution flow
	 * @param serial Unique id of the introspection
	 * @param controller the controller instance or class
	 * @param handler the handler method name
	 * @return the introspection result
	 */
	public IntrospectionResult 
	ServerNodeEnter(long sensors, TraceTag tag, int serial, Object controller, String handler){
        // The controller may be passed as a Class object itself or as an instance. Both resolve to
        // the endpoint class, and a null controller throws NullPointerException here.
        final Class<?> controllerClass = controller.getClass().equals(Class.class) ? ((Class<?>)controller) : controller.getClass();
        final WebServiceServerState state = WebServiceSensor.getServerState(tag);
        final String serviceName = name.get(controllerClass);
        // With no namespace available on this path, "-" is used as the namespace placeholder.
        final String serviceNameNS = "-";
        final String className = controllerClass.getName();
        final String methodName = handler;
        
        return tryServerNodeEnter(state, tag, serial, serviceName, serviceNameNS, className, methodName, Constants.WebserviceVendor.WEBSERVICE_VENDOR_TIBCO, Constants.WebserviceTech.WEBSERVICE_TECH_OTHER);
	}
	 
	 /**
     * Enters the server node using the SOAP port type and operation name.
     *
     * @param sensors Bitfield of all active sensors
     * @param tag The TraceTag of this execution flow
     * @param serial Unique id of the introspection
     * @param thisObj the handler chain instance
     * @param serviceMessageContext the service message context
     * @return the introspection result
     */
    public IntrospectionResult 
    HandlerInvokeEnter(
    		long sensors,
    		TraceTag tag, 
    		int serial, 
    		Object thisObj,
            Object serviceMessageContext) {
        
    	final ReflectiveInvoker reflectiveInvoker = WebServiceSensor.get().getReflectiveInvoker();
        // The port type QName comes from thisObj.getSoapServiceBinding().getPortTypeQName(). A
        // null result means the call is skipped with OFF.
        final QName portTypeQName = SOAP_SERVICE_PORTTYPEQNAME.eval(QName.class, reflectiveInvoker, thisObj);
        if (portTypeQName == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.log(Logger.LogLevel.DEBUG, "webservice",  "  - will skip as soapServiceBinding.getPortTypeQName is null");
            }
            return IntrospectionResult.OFF;
        } 
        
        // The operation name comes from
        // serviceMessageContext.getRequestContext().getOperationName().
        final QName operationName = REQUEST_CONTEXT_OPERATIONNAME.eval(QName.class, reflectiveInvoker, serviceMessageContext);
        if (operationName == null) {
            if (DebugFlags.debugWebserviceIntrospectionJava) {
                Logger.log(Logger.LogLevel.DEBUG, "webservice",  "  - will skip as requestContext.getOperationName is null");
            }
            return IntrospectionResult.OFF;
        } 
        
        final WebServiceServerState state = WebServiceSensor.getServerState(tag);
        final String serviceName = portTypeQName.getLocalPart();
        final String serviceNameNS = portTypeQName.getNamespaceURI();
        // There is no Java class on the SOAP path, so "-" stands in for the class name.
        final String className = "-";
        final String methodName = operationName.getLocalPart(); 
        return tryServerNodeEnter(state, tag, serial, serviceName, serviceNameNS, className, methodName, Constants.WebserviceVendor.WEBSERVICE_VENDOR_TIBCO, Constants.WebserviceTech.WEBSERVICE_TECH_SOAP);
    }
    
    private static String getServiceName(final Class<?> clazz){
        final Annotation anno = Reflection.getAnnotation(clazz, "com.tibco.matrix.java.annotations.WebServiceInterface");
        if (anno != null) {
            try{
                String name = getName.invoke(anno);
                // An empty or null annotation value falls back to the simple class name, as does a
                // missing annotation or a failed lookup.
                if (name != null && name.length() > 0) {
                    return name;
                }
            }catch (Throwable t) {
                Logger.logException(Logger.LogLevel.WARNING, "webservice", "Unexpected exception occured when resolving the webservice name.", t);
            }
        }else{ 
            Logger.log(Logger.LogLevel.WARNING, "webservice", "No annotation found when resolving webservice name.");
        }
        
        // For an anonymous class, getSimpleName returns an empty string.
        return clazz.getSimpleName();
    }
    
    /**
     * The attribute read from the annotation is selected by a debug flag: "portTypeName" or
     * "name".
     */
    private static final MethodClassValue<String> getName = new MethodClassValue<String>(
          DebugFlags.debugTibcoWSUsePortTypeNameJava ? "portTypeName" : "name" );
    
}
