/*
 * Adds tracing headers to an Akka HTTP response through reflection, for both the Java and the
 * Scala DSL response classes. create resolves the raw-header factory and the addHeader method for
 * the response's class, and returns null if either is missing. Each setHeader builds a raw header,
 * calls addHeader and replaces the held response with the returned one. Callers must therefore
 * read the result from getResponse after all headers are set.
 */
package com.dynatrace.agent.introspection.akka.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.reflector.supplier.ReflectorSuppliers;

import java.lang.reflect.Method;

class AkkaHttpHeaderSetter implements DistributedTracingHeaders.HeaderSetter {
	// for HTTP Java-DSL:
	//   akka.http.javadsl.model.HttpResponse#addHeader(akka.http.javadsl.model.HttpHeader) 
	//   akka.http.javadsl.model.headers.RawHeader#create(java.lang.String, java.lang.String) 
	// for HTTP Scala-DSL:
	//   akka.http.scaladsl.model.HttpResponse#addHeader(akka.http.javadsl.model.HttpHeader)
	//   akka.http.scaladsl.model.headers.RawHeader#apply(java.lang.String, java.lang.String) 
	
	private static final ClassValue<Method> rawHeaderCreate = new ClassValue<Method>() {
		// Chooses the factory from the response class name: javadsl uses RawHeader.create and
		// scaladsl uses RawHeader.apply. The class is loaded through the response's class loader
		// without being initialized. Any other name, or a class that cannot be found, gives null.
		@Override protected Method initialize(Class<?> cls) {
			try {
				ClassLoader loader = cls.getClassLoader();

				if (cls.getName().contains("javadsl")) {
					Class<?> javaDslRawHeaderClass = Class.forName("akka.http.javadsl.model.headers.RawHeader", false, loader);
					return ReflectorSuppliers.nonCaching().get().getMethod(javaDslRawHeaderClass, "create", String.class, String.class);
				}

				if (cls.getName().contains("scaladsl")) {
					Class<?> scalaDslRawHeaderClass = Class.forName("akka.http.scaladsl.model.headers.RawHeader", false, loader);
					return ReflectorSuppliers.nonCaching().get().getMethod(scalaDslRawHeaderClass, "apply", String.class, String.class);
				}

				return null;
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	};

	private static final ClassValue<Method> httpResponseAddHeader = new ClassValue<Method>() {
		@Override protected Method initialize(Class<?> cls) {
			// Both DSL responses are looked up with the javadsl HttpHeader parameter type,
			// matching the signatures listed above.
			return ReflectorSuppliers.caching().get().getMethod(cls, "addHeader", "akka.http.javadsl.model.HttpHeader");
		}
	};

	private Object response;
	private final Method methodRawHeaderCreate;
	private final Method methodHttpResponseAddHeader;
	
	private AkkaHttpHeaderSetter(Object response, Method methodRawHeaderCreate, Method methodHttpResponseAddHeader) {
		this.response = response;
		this.methodRawHeaderCreate = methodRawHeaderCreate;
		this.methodHttpResponseAddHeader = methodHttpResponseAddHeader;
	}
	
	/**
	 * The factory is invoked with a null receiver. A null header or a null addHeader result leaves
	 * the held response unchanged. Exceptions from the reflective calls are logged at INFO and are
	 * not rethrown.
	 */
	public void setHeader(String key, String value) throws Exception{
		try {
			Object rawHeader = methodRawHeaderCreate.invoke(null, key, value);
			if (rawHeader == null) {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) { 
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "AkkaHttpHeaderSetter#setHeader rawHeader object is null"); 
				}
				return; 
			}

			Object modifiedResponse = methodHttpResponseAddHeader.invoke(response, rawHeader); 
			if (modifiedResponse == null) {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) { 
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "AkkaHttpHeaderSetter#setHeader response not modified");
				}
				return;
			}

			if (DebugFlags.debugAkkaHTTPIntrospectionJava) { 
				Logger.logDebugF("akka-http ", Logger.Padding.INFO, "AkkaHttpHeaderSetter#setHeader modified response=%s, header=%s", Reflection.getObjectId(modifiedResponse), rawHeader);
			}

			// Keeping the returned object lets a later setHeader build on the response that
			// already carries the earlier headers.
			this.response = modifiedResponse;
		} catch (Exception e) {
			Logger.logException(Logger.LogLevel.INFO, "akka-http ", "AkkaHttpHeaderSetter#setHeader rawHeader exception caught", e);
		}
	}

	public Object getResponse() {
		return this.response;
	}
	
	public static AkkaHttpHeaderSetter create(Object response) {
		// response must be non-null, because getClass is called on it directly.
		Class<?> responseClass = response.getClass();
		
		Method methodRawHeaderCreate = rawHeaderCreate.get(responseClass);
		if (methodRawHeaderCreate == null) { 
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) { 
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "didn't find method RawHeader#create");
			}
			return null; 
		}

		Method methodAddHeaderMethod = httpResponseAddHeader.get(responseClass);
		if (methodAddHeaderMethod == null) { 
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) { 
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "didn't find method HttpResponse#addHeader");
			}
			return null; 
		}
		
		return new AkkaHttpHeaderSetter(response, methodRawHeaderCreate, methodAddHeaderMethod);
	}
}
