/*
 * Wraps akka-http server entry points so that each incoming request starts or joins a traced path,
 * with request data stored in a web-request attachment and the response status recorded once the
 * response is known. Bind-time hooks replace the application's flow or handler function with
 * reflective proxies, and route-creation hooks wrap the Scala and Java route functions. Enter and
 * exit hooks come in pairs that share a serial number, and thread-local or per-tag
 * EntryPointTrackers turn nested calls into no-ops. A synchronized map from request objects to
 * RequestContext carries the path reference, attachment and link from flow entry to route
 * execution and to the asynchronous completion handlers. Each completion site calls tryClaim
 * before it records a status and finishes the async path. The methods at the end move a LocalLink
 * through a reflectively found field on request header and action objects so a local path can be
 * resumed elsewhere.
 */
package com.dynatrace.agent.introspection.akka.http;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.DistributedTracingHeaders;
import com.dynatrace.agent.LocalLink;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.SubPathReference;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.constants.AttachmentConstants;
import com.dynatrace.agent.introspection.DefaultIntrospection;
import com.dynatrace.agent.introspection.Introspection;
import com.dynatrace.agent.introspection.IntrospectionResult;
import com.dynatrace.agent.introspection.shared.webrequest.CapturingUtil;
import com.dynatrace.agent.introspection.shared.webrequest.HeaderGetter;
import com.dynatrace.agent.introspection.shared.webrequest.ResponseTaggingHeaders;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.states.EntryPointTracker;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.NonDefaultInvocationHandler;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.StringUtils;
import com.dynatrace.agent.util.SynchronousExecutor;
import com.dynatrace.agent.util.WeakIdentityHashMap;
import com.dynatrace.agent.util.classvalue.ClassValue;
import com.dynatrace.agent.util.classvalue.FieldClassValue;
import com.dynatrace.agent.util.classvalue.MethodClassValue;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;
import com.dynatrace.agent.util.reflector.invoker.StaticReflectiveInvoker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Every field is static, so instances carry no state of their own and all hooks share the
 * trackers, caches and the request map below.
 */
public final class AkkaHTTPIntrospection {

	/**
	 * Name of the field looked up on request header and action classes to carry a LocalLink;
	 * classes without it make the link methods return early.
	 */
	private static final String FIELD_LOCAL_LINK = "dynatraceAkkaHttpLocalLink";

	/**
	 * Class names are kept as strings and resolved at run time against the application's class
	 * loader, so the agent never links against the Akka or Scala types directly.
	 */
	private static final String AKKA_STREAM_FLOW_SHAPE = "akka.stream.FlowShape";
	private static final String AKKA_STREAM_INLET = "akka.stream.Inlet";
	private static final String AKKA_STREAM_JAVADSL_FLOW = "akka.stream.javadsl.Flow";
	private static final String AKKA_STREAM_OUTLET = "akka.stream.Outlet";
	private static final String AKKA_STREAM_SCALADSL_FLOW = "akka.stream.scaladsl.Flow";
	private static final String JAVA_UTIL_FUNCTION_BI_FUNCTION = "java.util.function.BiFunction";
	private static final String SCALA_CONCURRENT_EXECUTION_CONTEXT = "scala.concurrent.ExecutionContext";
	private static final String SCALA_FUNCTION_1 = "scala.Function1";

	/**
	 * Caches the Field named FIELD_LOCAL_LINK for each class; a null result is treated as meaning
	 * the class has no such field.
	 */
	private static final ClassValue<Field> fieldValueLocalLink = new FieldClassValue(FIELD_LOCAL_LINK);

	/**
	 * Serial numbers from the agent-wide counter; the Java route wrapper takes one per invocation
	 * to pair its own tryToEnter and tryToLeave calls.
	 */
	public int CreateSerialNo() {
		return Agent.getNextSerialNumber();
	}

	/**
	 * One tracker per thread, shared by the flow, function and timeout bind hooks, so a bind hook
	 * reached from inside another bind on the same thread is treated as an inner call and wraps
	 * nothing. The matching exit hook must be called with the same serial number to release it.
	 */
	private static final ThreadLocal<EntryPointTracker> bind = new ThreadLocal<EntryPointTracker>() {
		protected EntryPointTracker initialValue() {
			return new EntryPointTracker();
		}
	};

	/**
	 * Builds a replacement flow in which the application's flow runs next to an identity flow, and
	 * returns it in place of the original. A preprocessing stage reports each request, and a
	 * postprocessing stage receives the response and its request as a pair. Whenever a step cannot
	 * produce a flow of the caller's type, the original flow is returned unchanged.
	 */
	public Object HTTPEnterBindFlow(final int serialNo, final Object flow) throws ClassNotFoundException {
		// An inner call returns the caller's flow untouched; the outer call still owns the tracker
		// until HTTPExitBindFlow.
		if (!bind.get().tryToEnter(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return flow;
		}
		if (flow == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Flow is null");
			}
			return null;
		}
		final StaticReflectiveInvoker staticInvoker = AkkaHTTPSensor.get().getStaticReflectiveInvoker();
		final ReflectiveInvoker virtualInvoker = AkkaHTTPSensor.get().getReflectiveInvoker();
		final ClassLoader loader = flow.getClass().getClassLoader();
		// Loading through the flow's loader gets the application's own copy of Akka, and passing
		// false for initialize avoids running static initializers from the agent.
		final Class<?> flowClass = Class.forName(AKKA_STREAM_JAVADSL_FLOW, false, loader);
		final Class<?> flowShapeClass = Class.forName(AKKA_STREAM_FLOW_SHAPE, false, loader);
		final Class<?> functionClass = Class.forName("akka.japi.function.Function", false, loader);
		final Class<?> graphDslClass = Class.forName("akka.stream.javadsl.GraphDSL", false, loader);
		final Class<?> broadcastClass = Class.forName("akka.stream.javadsl.Broadcast", false, loader);
		final Class<?> zipClass = Class.forName("akka.stream.javadsl.Zip", false, loader);

		// Flow.fromFunction over a proxy implementing Akka's japi Function; its one-argument apply
		// sends each request through HTTPFlowPreprocess, which hands back the same object.
		Object preprocessFlow = staticInvoker.getMethod(Object.class, flowClass, "fromFunction", new Class[] {functionClass})
			.invoke(Proxy.newProxyInstance(
				loader,
				new Class[] {functionClass},
				new NonDefaultInvocationHandler(null) {
					// Only the one-argument apply is intercepted; every other method goes to the
					// base handler, which was given null.
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						if (method.getName().equals("apply") && method.getParameterTypes().length == 1) {
							return HTTPFlowPreprocess(args[0]);
						}
						return super.invoke(proxy, method, args);
					}
				}));
		Object customerFlow;
		// The graph builder is fed javadsl graphs, so a scaladsl flow is converted with asJava
		// before being added.
		if (flow.getClass().getName().equals(AKKA_STREAM_SCALADSL_FLOW)) {
			customerFlow = virtualInvoker.invokeGetter(Object.class, flow, "asJava");
		}
		else {
			customerFlow = flow;
		}
		// Identity stage that carries the request alongside the application's flow, so the zip can
		// pair each response with the request that caused it.
		Object bypassFlow = staticInvoker.getMethod(Object.class, flowClass, "fromFunction", new Class[] {functionClass})
			.invoke(Proxy.newProxyInstance(
				loader,
				new Class[] {functionClass},
				new NonDefaultInvocationHandler(null) {
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						if (method.getName().equals("apply") && method.getParameterTypes().length == 1) {
							return args[0];
						}
						return super.invoke(proxy, method, args);
					}
				}));

		// Final stage; HTTPFlowPostprocess turns each zipped pair back into a single response,
		// possibly with tagging headers added.
		Object postprocessFlow = staticInvoker.getMethod(Object.class, flowClass, "fromFunction", new Class[] {functionClass})
			.invoke(Proxy.newProxyInstance(
				loader,
				new Class[] {functionClass},
				new NonDefaultInvocationHandler(null) {
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						if (method.getName().equals("apply") && method.getParameterTypes().length == 1) {
							return HTTPFlowPostprocess(args[0]);
						}
						return super.invoke(proxy, method, args);
					}
				}));

		// preprocess -> broadcast -> (customer flow | bypass) -> zip -> postprocess
		Object graph = staticInvoker.getMethod(Object.class, graphDslClass, "create", new Class[] {functionClass})
			.invoke(Proxy.newProxyInstance(
				loader,
				new Class[] {functionClass},
				new NonDefaultInvocationHandler(null) {
					// GraphDSL.create hands the builder to apply, and the FlowShape returned here
					// becomes the shape of the whole graph.
					public Object invoke(Object proxy, Method method,
							Object[] args) throws Throwable {
						if (method.getName().equals("apply") && method.getParameterTypes().length == 1) {
							Object builder = args[0];
							// Broadcast with two outputs; the boolean is Broadcast's eagerCancel
							// flag, so cancellation from either branch cancels the broadcast.
							Object broadcast = staticInvoker.getMethod(Object.class, broadcastClass, "create", new Class[] {int.class, boolean.class}).invoke(2, true);
							Object zip = staticInvoker.getMethod(Object.class, zipClass, "create").invoke();
							// builder.add returns the shapes whose ports are wired below; the
							// stages are used only through these returned shapes.
							MethodAccessorInterface<Object> builderAdd = virtualInvoker.getMethod(Object.class, builder, "add", "akka.stream.Graph");
							Object s1 = builderAdd.invoke(preprocessFlow);
							Object sb = builderAdd.invoke(broadcast);
							Object s2 = builderAdd.invoke(customerFlow);
							Object s3 = builderAdd.invoke(bypassFlow);
							Object sz = builderAdd.invoke(zip);
							Object s4 = builderAdd.invoke(postprocessFlow);

							Object sbOutlets = virtualInvoker.getMethod(Object.class, sb, "outlets").invoke();
							// Outlet 0 feeds the application's flow and outlet 1 feeds the bypass.
							Object sbo0 = virtualInvoker.getMethod(Object.class, sbOutlets, "apply", int.class).invoke(0);
							Object sbo1 = virtualInvoker.getMethod(Object.class, sbOutlets, "apply", int.class).invoke(1);
							Object szInlets = virtualInvoker.getMethod(Object.class, sz, "inlets").invoke();
							// Zip puts inlet 0 into the pair's first slot and inlet 1 into the
							// second, which is why HTTPFlowPostprocess reads the response from
							// first and the request from second.
							Object szi0 = virtualInvoker.getMethod(Object.class, szInlets, "apply", int.class).invoke(0);
							Object szi1 = virtualInvoker.getMethod(Object.class, szInlets, "apply", int.class).invoke(1);
							Object szo = virtualInvoker.getMethod(Object.class, sz, "out").invoke();
							// Connects the preprocessing stage to the broadcast; the builder's
							// from and to calls record edges, so the intermediate return values
							// are not needed afterwards.
							Object forward = virtualInvoker.getMethod(Object.class, builder, "from", AKKA_STREAM_FLOW_SHAPE).invoke(s1);
							forward = virtualInvoker.getMethod(Object.class, forward, "toFanOut", "akka.stream.UniformFanOutShape").invoke(sb);
							// Response branch: broadcast outlet 0, through the application's flow,
							// into zip inlet 0.
							forward = virtualInvoker.getMethod(Object.class, builder, "from", AKKA_STREAM_OUTLET).invoke(sbo0);
							forward = virtualInvoker.getMethod(Object.class, forward, "via", AKKA_STREAM_FLOW_SHAPE).invoke(s2);
							forward = virtualInvoker.getMethod(Object.class, forward, "toInlet", AKKA_STREAM_INLET).invoke(szi0);
							// Request branch: broadcast outlet 1, through the bypass, into zip
							// inlet 1.
							forward = virtualInvoker.getMethod(Object.class, builder, "from", AKKA_STREAM_OUTLET).invoke(sbo1);
							forward = virtualInvoker.getMethod(Object.class, forward, "via", AKKA_STREAM_FLOW_SHAPE).invoke(s3);
							forward = virtualInvoker.getMethod(Object.class, forward, "toInlet", AKKA_STREAM_INLET).invoke(szi1);
							// Zip emits the n-th response together with the n-th request, so the
							// pairing holds only when the application's flow emits exactly one
							// response per request, in order.
							forward = virtualInvoker.getMethod(Object.class, builder, "from", AKKA_STREAM_OUTLET).invoke(szo);
							// The postprocessing outlet stays unconnected; it becomes the open
							// outlet of the resulting FlowShape.
							forward = virtualInvoker.getMethod(Object.class, forward, "via", AKKA_STREAM_FLOW_SHAPE).invoke(s4);

							// The graph exposes the preprocessing inlet and the postprocessing
							// outlet, so from outside it looks like a flow from request to
							// response.
							Object in = virtualInvoker.invokeGetter(Object.class, s1, "in");
							Object out = virtualInvoker.invokeGetter(Object.class, s4, "out");
							return staticInvoker.getMethod(Object.class, flowShapeClass, "of", new String[]{AKKA_STREAM_INLET, AKKA_STREAM_OUTLET}).invoke(in, out);
						}
						return super.invoke(proxy, method, args);
					}
				}));

		// Flow.fromGraph may give a javadsl or a scaladsl flow; the checks below convert it to the
		// class the caller passed in.
		Object newFlow = staticInvoker.getMethod(Object.class, flowClass, "fromGraph", new String[] {"akka.stream.Graph"}).invoke(graph);
		if (newFlow == null) {
			Logger.log(Logger.LogLevel.WARNING, "akka-http ", "The new Flow object is null, something went terribly wrong.");
			return flow;
		}
		// For example, a scaladsl input with a javadsl result is converted with asScala; any other
		// mismatch leaves the original flow in place.
		if (!flow.getClass().equals(newFlow.getClass())) {
			if (flow.getClass().getName().equals(AKKA_STREAM_JAVADSL_FLOW) && newFlow.getClass().getName().equals(AKKA_STREAM_SCALADSL_FLOW)) {
				newFlow = virtualInvoker.invokeGetter(Object.class, newFlow, "asJava");
			}
			else if (flow.getClass().getName().equals(AKKA_STREAM_SCALADSL_FLOW) && newFlow.getClass().getName().equals(AKKA_STREAM_JAVADSL_FLOW)) {
				newFlow = virtualInvoker.invokeGetter(Object.class, newFlow, "asScala");
			}
			else {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Resulting flow has an unexpected type " + newFlow.getClass().getName());
				}
				return flow;
			}
		}
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.SUCCESS, "Flow has been wrapped");
		}
		return newFlow;
	}

	/**
	 * Releases the bind tracker taken by HTTPEnterBindFlow so later binds on this thread count as
	 * outer calls again.
	 */
	public void HTTPExitBindFlow(final int serialNo) {
		if (!bind.get().tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return;
		}
	}

	/**
	 * Separate per-thread tracker for Scala route creation, so it does not interfere with the bind
	 * hooks.
	 */
	private static final ThreadLocal<EntryPointTracker> createScalaRoute = new ThreadLocal<EntryPointTracker>() {
		protected EntryPointTracker initialValue() {
			return new EntryPointTracker();
		}
	};

	/**
	 * Only marks entry; wrapping happens in the exit hook because the route function is only
	 * available there, as the return value.
	 */
	public void HTTPEnterCreateScalaRoute(final int serialNo) {
		if (!createScalaRoute.get().tryToEnter(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return;
		}
	}

	/**
	 * Replaces the created Scala route with a scala.Function1 proxy whose apply runs the original
	 * route through HTTPRouteApply, with "apply" as the caller name. Inner calls and a null
	 * function return the value unchanged.
	 */
	public Object HTTPExitCreateScalaRoute(final int serialNo, final Object function) throws ClassNotFoundException {
		if (!createScalaRoute.get().tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return function;
		}
		if (function == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Function is null");
			}
			return null;
		}
		final ClassLoader loader = function.getClass().getClassLoader();
		// Function1 is resolved through the route function's own loader so the proxy type matches
		// what the application expects.
		final Class<?> function1Class = Class.forName(SCALA_FUNCTION_1, false, loader);
		final Object newFunction = Proxy.newProxyInstance(loader, new Class[] {function1Class}, new NonDefaultInvocationHandler(function) {
			public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
				if (method.getName().equals("apply") && method.getParameterTypes().length == 1) {
					// The route argument exposes the HTTP request through its request getter; that
					// request object is the key for the RequestContext stored at flow entry.
					Object request = AkkaHTTPSensor.get().getReflectiveInvoker().invokeGetter(Object.class, args[0], "request");
					return HTTPRouteApply(function, method, args, request, "apply");
				}
				return super.invoke(proxy, method, args);
			}
		});
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.SUCCESS, "Route (Scala) has been wrapped");
		}
		return newFunction;
	}

	/**
	 * Also releases the tracker when route creation throws, so a failed creation does not leave
	 * the thread marked as inside one.
	 */
	public void HTTPExceptionCreateScalaRoute(final int serialNo) {
		if (!createScalaRoute.get().tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return;
		}
	}

	/**
	 * Per-thread tracker for Java route creation, also used around each invocation of the wrapper
	 * so route functions nested inside another wrapped route are not intercepted again.
	 */
	private static final ThreadLocal<EntryPointTracker> createJavaRoute = new ThreadLocal<EntryPointTracker>() {
		protected EntryPointTracker initialValue() {
			return new EntryPointTracker();
		}
	};

	/**
	 * Returns a proxy implementing the interface named by interfaze in place of the route
	 * supplier. When the proxy's get, apply or two-argument apply is called, it does not call the
	 * supplier right away; it returns the route produced by extractRequest with a Function that
	 * later receives the request and only then runs the supplier through HTTPRouteApply. The
	 * directive name travels on as the caller for logging.
	 */
	public Object HTTPEnterCreateJavaRoute(final int serialNo, final Object directives, final Object supplier, String interfaze, final String directive) throws ClassNotFoundException, SecurityException, NoSuchMethodException {
		if (!createJavaRoute.get().tryToEnter(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return supplier;
		}
		if (supplier == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Route supplier is null");
			}
			return null;
		}
		final ClassLoader loader = supplier.getClass().getClassLoader();
		final Class<?> functionClass = Class.forName("java.util.function.Function", false, loader);
		// directives is either a Class, for static directive methods, or an instance;
		// Method.invoke ignores the receiver for a static method, so both cases can pass
		// directives.
		final Class<?> directiveClass = directives.getClass().equals(Class.class) ? (Class<?>) directives : directives.getClass();
		final Method extractRequest = directiveClass.getMethod("extractRequest", new Class[] {functionClass});
		final Object wrapper = Proxy.newProxyInstance(loader, new Class[] {Class.forName(interfaze, false, loader)}, new NonDefaultInvocationHandler(supplier) {
			public Object invoke(Object proxy, final Method outerMethod, final Object[] outerArgs) throws Throwable{
				// A new serial per invocation, because one wrapper may be called many times and
				// each call needs its own enter and leave pair.
				int serialNo = CreateSerialNo();
				// Only Supplier.get, Function.apply with one argument and BiFunction.apply with
				// two arguments are intercepted, and only when no wrapped Java route is already
				// running on this thread; everything else goes straight to the supplier via the
				// base handler.
				if (!((outerMethod.getDeclaringClass().getName().equals("java.util.function.Supplier") && outerMethod.getName().equals("get") && outerMethod.getParameterTypes().length == 0) ||
						(outerMethod.getDeclaringClass().getName().equals("java.util.function.Function") && outerMethod.getName().equals("apply") && outerMethod.getParameterTypes().length == 1) ||
						(outerMethod.getDeclaringClass().getName().equals(JAVA_UTIL_FUNCTION_BI_FUNCTION) && outerMethod.getName().equals("apply") && outerMethod.getParameterTypes().length == 2)) ||
					!createJavaRoute.get().tryToEnter(serialNo))
				{
					return super.invoke(proxy, outerMethod, outerArgs);
				}
				try {
					// This Function receives the extracted request and calls the original method
					// on the supplier with the outer arguments, so the route body runs inside the
					// traced route node.
					final Object sensor = Proxy.newProxyInstance(loader, new Class[] {functionClass},
							new NonDefaultInvocationHandler(null) {
								public Object invoke(Object proxy, Method innerMethod, Object[] innerArgs) throws Throwable {
									if (innerMethod.getName().equals("apply") && innerMethod.getParameterTypes().length == 1) {
										Object request = innerArgs[0];
										return HTTPRouteApply(supplier, outerMethod, outerArgs, request, directive);
									}

									return super.invoke(proxy, innerMethod, innerArgs);
								}
							});
					// The Route returned by extractRequest becomes the wrapper's result.
					return extractRequest.invoke(directives, sensor);
				}
				finally {
					// Released in finally so an exception from extractRequest does not leave the
					// tracker held for the rest of the thread's life.
					createJavaRoute.get().tryToLeave(serialNo);
				}
			}
		});
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.SUCCESS, "Route (Java) has been wrapped");
		}
		return wrapper;
	}

	public void HTTPExitCreateJavaRoute(final int serialNo) {
		if (!createJavaRoute.get().tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return;
		}
	}

	/**
	 * Wraps the request-handler function in a proxy implementing both scala.Function1 and
	 * akka.japi.Function, so it fits binds from either API; each one-argument apply is routed to
	 * HTTPFunctionApply with proxee, the function given to the handler's constructor.
	 */
	public Object HTTPEnterBindFunction(final int serialNo, final Object function) throws IllegalArgumentException, ClassNotFoundException
	{
		if (!bind.get().tryToEnter(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return function;
		}
		if (function == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Function is null");
			}
			return null;
		}
		final ClassLoader loader = function.getClass().getClassLoader();
		final Object newFunction = Proxy.newProxyInstance(loader,
			new Class[] {Class.forName(SCALA_FUNCTION_1, false, loader), Class.forName("akka.japi.Function", false, loader)},
			new NonDefaultInvocationHandler(function) {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("apply") && method.getParameterTypes().length == 1) {
					return HTTPFunctionApply(proxee, args[0]);
				}
				return super.invoke(proxy, method, args);
			}
		});
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.SUCCESS, "Function has been wrapped");
		}
		return newFunction;
	}

	public void HTTPExitBindFunction(final int serialNo) {
		if (!bind.get().tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return;
		}
	}

	/**
	 * Same wrapping as HTTPEnterBindFunction but for the timeout handler; its apply goes to
	 * HTTPTimeoutFunctionApply, which starts no path and only completes the one already recorded
	 * for the request.
	 */
	public Object HTTPEnterBindTimeout(final int serialNo, final Object function) throws IllegalArgumentException, ClassNotFoundException {
		if (!bind.get().tryToEnter(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return function;
		}
		if (function == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Function is null");
			}
			return null;
		}
		final ClassLoader loader = function.getClass().getClassLoader();
		final Object newFunction = Proxy.newProxyInstance(loader,
			new Class[] {Class.forName(SCALA_FUNCTION_1, false, loader), Class.forName("akka.japi.Function", false, loader)},
			new NonDefaultInvocationHandler(function) {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable{
				if (method.getName().equals("apply") && method.getParameterTypes().length == 1) {
					return HTTPTimeoutFunctionApply(proxee, args[0]);
				}
				return super.invoke(proxy, method, args);
			}
		});
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.SUCCESS, "Timeout handler object has been wrapped");
		}
		return newFunction;
	}

	public void HTTPExitBindTimeout(final int serialNo) {
		if (!bind.get().tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return;
		}
	}

	/**
	 * Runs once per request entering the wrapped flow. HTTPEnterFlow starts the path and builds
	 * the attachment, and its result narrows the enabled sensors used for the synthetic "Incoming
	 * web request" node. HTTPEnteredFlow then links the request and marks the path async while
	 * that node is still open, and the node is closed right away. The request is returned
	 * unchanged so the application's flow sees the original object.
	 */
	private static Object HTTPFlowPreprocess(Object request) {
		final AkkaHTTPSensor sensor = AkkaHTTPSensor.get();
		final long sensorsPresent = sensor.getSensorFlag();
		long sensorsEnabled = Introspection.CheckSensors(sensorsPresent);
		final Object tag = Introspection.CheckTag(sensorsEnabled);
		if (tag != null) {
			int serialNo = Introspection.CreateSerialNo(tag);
			sensorsEnabled = AkkaHTTPIntrospectionWrapper.HTTPEnterFlow(sensorsEnabled, tag, serialNo, request);
			sensorsEnabled = DefaultIntrospection.MethodEnter(sensorsEnabled, tag, sensorsPresent, serialNo, FLOW_ENTER_METHOD_ID, 0L, -1);
			AkkaHTTPIntrospectionWrapper.HTTPEnteredFlow(sensorsEnabled, tag, serialNo, request);
			DefaultIntrospection.MethodExit(sensorsEnabled, tag, sensorsPresent, serialNo);
		}
		return request;
	}

	/**
	 * The pair comes from the zip: first holds the response from the application's flow, second
	 * the request carried by the bypass. The returned value, possibly a response with tagging
	 * headers, is what the server receives.
	 */
	private static Object HTTPFlowPostprocess(Object pair) {
		final ReflectiveInvoker invoker = AkkaHTTPSensor.get().getReflectiveInvoker();
		final Object response = invoker.invokeGetter(Object.class, pair, "first");
		final Object request = invoker.invokeGetter(Object.class, pair, "second");
		return AkkaHTTPIntrospectionWrapper.HTTPExitFlow(request, response);
	}

	/**
	 * Registered once when the class is initialised and shared by every flow-entry node.
	 */
	private static final long FLOW_ENTER_METHOD_ID = Agent.registerSyntheticMethod("Akka HTTP", "Incoming web request");

	/**
	 * Runs one route invocation as a method node named after the route function's class. The node
	 * is named get for Supplier.get and apply otherwise; for example a supplier class C yields a
	 * node C.get, registered once through getMethodID. The original method is called reflectively
	 * with the original arguments. On every outcome the route tracker is released, and exceptions
	 * are recorded on the node before being rethrown.
	 */
	private static Object HTTPRouteApply(Object routeFunction, Method m, Object[] args, Object request, String caller) throws Throwable {
		Object routeResult = null;
		final AkkaHTTPSensor sensor = AkkaHTTPSensor.get();
		final long sensorsPresent = sensor.getSensorFlag();
		long sensorsEnabled = Introspection.CheckSensors(sensorsPresent);
		final Object tag = Introspection.CheckTag(sensorsEnabled);
		int serialNo = -1;
		if (tag != null) {
			serialNo = Introspection.CreateSerialNo(tag);
			sensorsEnabled = AkkaHTTPIntrospectionWrapper.HTTPEnterRoute(sensorsEnabled, tag, serialNo, request, caller);
			final long methodID = (m.getName().equals("get") ? getMethodID : applyMethodID).get(routeFunction.getClass()).longValue();
			sensorsEnabled = DefaultIntrospection.MethodEnter(sensorsEnabled, tag, sensorsPresent, serialNo, methodID, 0L, -1);
		}
		try {
			routeResult = m.invoke(routeFunction, args);
			if(tag != null)	{
				AkkaHTTPIntrospectionWrapper.HTTPExitRoute(sensorsEnabled, tag, serialNo);
				DefaultIntrospection.MethodExit(sensorsEnabled, tag, sensorsPresent, serialNo);
			}
			return routeResult;
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (tag != null) {
				AkkaHTTPIntrospectionWrapper.HTTPExitRoute(sensorsEnabled, tag, serialNo);
				DefaultIntrospection.MethodException(sensorsEnabled, tag, sensorsPresent, serialNo, cause);
			}
			throw cause;
		} catch (Throwable e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.SEVERE, "akka-http ", "", e);
			if (tag != null) {
				AkkaHTTPIntrospectionWrapper.HTTPExitRoute(sensorsEnabled, tag, serialNo);
				DefaultIntrospection.MethodException(sensorsEnabled, tag, sensorsPresent, serialNo, e);
			}
			throw e;
		}
	}

	/**
	 * Runs the bind handler function inside a method node. HTTPEnterFunction captures the request,
	 * and HTTPExitFunction may replace the result, for example with a Future that records the
	 * status when it completes. A null tag skips all reporting but still calls the function.
	 */
	private static Object HTTPFunctionApply(Object function, Object request) throws Throwable {
		Object response = null;
		final AkkaHTTPSensor sensor = AkkaHTTPSensor.get();
		final long sensorsPresent = sensor.getSensorFlag();
		long sensorsEnabled = Introspection.CheckSensors(sensorsPresent);
		final Object tag = Introspection.CheckTag(sensorsEnabled);
		int serialNo = -1;
		if (tag != null) {
			serialNo = Introspection.CreateSerialNo(tag);
			sensorsEnabled = AkkaHTTPIntrospectionWrapper.HTTPEnterFunction(sensorsEnabled, tag, serialNo, function, request);
			final long method = applyMethodID.get(function.getClass()).longValue();
			sensorsEnabled = DefaultIntrospection.MethodEnter(sensorsEnabled, tag, sensorsPresent, serialNo, method, 0L, -1);
		}
		try {
			// The original function is called through the cached apply(Object) lookup for its
			// class, not through the proxy, so it is not intercepted a second time.
			response = apply.invoke(function,request);
			if (tag != null) {
				response = AkkaHTTPIntrospectionWrapper.HTTPExitFunction(sensorsEnabled, tag, serialNo, function, request, response);
				DefaultIntrospection.MethodExit(sensorsEnabled, tag, sensorsPresent, serialNo);
			}
			return response;
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (tag != null) {
				AkkaHTTPIntrospectionWrapper.HTTPExceptionFunction(sensorsEnabled, tag, serialNo, function, request, cause);
				DefaultIntrospection.MethodException(sensorsEnabled, tag, sensorsPresent, serialNo, cause);
			}
			throw cause;
		}
		catch (Throwable e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.SEVERE, "akka-http ", "", e);
			if (tag != null) {
				DefaultIntrospection.MethodException(sensorsEnabled, tag, sensorsPresent, serialNo, e);
			}
			throw e;
		}
	}

	/**
	 * Calls the original timeout handler and hands its response to HTTPExitFunctionWithTimeout,
	 * which records the status only if no other completion has claimed the request yet; no tag or
	 * sensor check is made.
	 */
	private static Object HTTPTimeoutFunctionApply(Object function, Object request) throws Throwable {
		try {
			Object response = apply.invoke(function, request);
			return AkkaHTTPIntrospectionWrapper.HTTPExitFunctionWithTimeout(function, request, response);
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
		catch (Throwable e) {
			Logger.logExceptionWithStackTrace(Logger.LogLevel.SEVERE, "akka-http ", "", e);
			throw e;
		}
	}

	/**
	 * Cached lookup of apply with one Object parameter for each class; scala.Function1 and
	 * akka.japi.Function both have that erased signature.
	 */
	private static final MethodClassValue<Object> apply = new MethodClassValue<Object>("apply", Object.class);

	/**
	 * Registers a synthetic apply method once per route or function class and caches its ID, so
	 * repeated invocations reuse the same node identity.
	 */
	private static final ClassValue<Long> applyMethodID = new ClassValue<Long>() {
		protected Long initialize(Class<?> cls) {
			return Agent.registerSyntheticMethod(cls.getName(), "apply");
		}
	};

	/**
	 * Same as applyMethodID, for routes reached through Supplier.get.
	 */
	private static final ClassValue<Long> getMethodID = new ClassValue<Long>() {
		protected Long initialize(Class<?> cls) {
			return Agent.registerSyntheticMethod(cls.getName(), "get");
		}
	};

	/**
	 * Starts a path for a request entering the wrapped flow and fills a web-request attachment
	 * with method, URI, query, client IP, remote address, tracing tag, host, selected headers and
	 * parameters. The attachment is parked in the per-tag state for HTTPEnteredFlow. Every OFF
	 * return that follows a successful tryToEnter calls tryToLeave first, so the tracker stays
	 * balanced.
	 */
	public IntrospectionResult HTTPEnterFlow(TraceTag tag, int serialNo, Object request) {
		if (request == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request is null");
			}
			return IntrospectionResult.OFF;
		}
		if (!ClassUtils.isSubtypeOf(request.getClass(), "akka.http.javadsl.model.HttpRequest")) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request is of wrong type (" + request.getClass().getName() + ")");
			}
			return IntrospectionResult.OFF;
		}
		// Per-tag tracker shared with HTTPEnterFunction, so a handler reached from inside an
		// already traced request on the same tag does not start a second path.
		if (!AkkaHTTPSensor.getState(tag).httpEntryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return IntrospectionResult.OFF;
		}

		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "(request=0x" + Integer.toHexString(System.identityHashCode(request))
				+ ", thread=0x" + Long.toHexString(Thread.currentThread().getId()) + ")");
		}
		final ReflectiveInvoker invoker = AkkaHTTPSensor.get().getReflectiveInvoker();
		final Map<String, Collection<Object>> headers = getHttpRequestHeaders(request, invoker);
		final String method = getHttpRequestMethod(request, invoker);
		final String uri = getHttpRequestUri(request, invoker);
		final Map<String, List<String>> requestParameters = getParameters(request, invoker);
		final String query = createQueryString(requestParameters);
		final String clientIP = getHttpRequestClientIP(headers);
		final String remoteAddress = getHttpRequestRemoteAddress(headers);
		final DistributedTracingHeaders tracingHeaders = getHttpRequestTag(headers);
		final String host = getHttpRequestHostName(headers);

		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Method: " + method);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "URI: " + uri);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Query: " + query);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Client IP: " + clientIP);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Remote address: " + remoteAddress);
			if (tracingHeaders != null) {
				tracingHeaders.logHeaders(AkkaHTTPSensor.get());
			}
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Host: " + host);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Request headers: " + headers);
		}

		// Requests excluded by the URI filter release the tracker and start no path.
		if (!AkkaHTTPSensor.get().getConfig().getURIFilter().isURIIncluded(uri, query, DebugFlags.debugAkkaHTTPIntrospectionJava, "akka-http ")) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebugF("akka-http ", Logger.Padding.ABORT, "did not start path for uri '%s' with queryString '%s' (excluded via config)", uri, query);
			}
			AkkaHTTPSensor.getState(tag).httpEntryPointTracker.tryToLeave(serialNo);
			return IntrospectionResult.OFF;
		}

		// If no new path can be started but one is already running on this tag, the request data
		// is attached to that existing path instead of being dropped.
		if (!tag.startSubPathWithUplink(AkkaHTTPSensor.get(), serialNo, tracingHeaders)) {
			if (tag.subPath == null || !tag.subPath.isStarted()) {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Could not start path and no path is already started");
				}
				AkkaHTTPSensor.getState(tag).httpEntryPointTracker.tryToLeave(serialNo);
				return IntrospectionResult.OFF;
			}
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", "  ! Could not start path, but we are already on a path - proceeding anyway");
			}
		}

		// Maximum length applied to each captured web-request string.
		final int limit = Agent.getConfig().getStringTruncationLimitWebRequest();

		// enableFastAccess and disableFastAccess are paired in try and finally so the builder
		// leaves that mode even when a setter or the parameter capture throws.
		final AttachmentBuilder attachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_WEBREQUEST_ID);
		try {
			attachment.enableFastAccess();
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_REQUEST_METHOD, method, limit);
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_URI, uri, limit);
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_QUERY_STRING, query, limit);
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_CLIENT_IP, clientIP, limit);
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_REMOTE_ADDRESS, remoteAddress, limit);
			if (tracingHeaders != null) {
				// The tracing header value is stored without the truncation limit used for the
				// other strings.
				attachment.setCachedString(AttachmentConstants.WEBREQUEST_HTTP_TAG, tracingHeaders.dynatrace);
			}
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_REQUESTED_HOSTNAME, host, limit);
			attachment.setMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_HEADERS, filterHTTPRequestHeadersToCapture(headers));
			CapturingUtil.captureRequestParameters(requestParameters, AkkaHTTPSensor.get().getConfig().getParameterCapturingSettings(), attachment, limit);
		} finally {
			attachment.disableFastAccess();
		}
		// HTTPEnteredFlow picks this attachment up with getAndResetAttachment, so the two calls
		// must run on the same tag with nothing else taking the attachment in between.
		AkkaHTTPSensor.getState(tag).setAttachment(attachment);


		return IntrospectionResult.ON;
	}

	/**
	 * Second half of flow entry: releases the tracker, inserts a link for later route execution
	 * and binds path reference, attachment and link to the request's context. It then marks the
	 * path async at its entry serial so it stays open until a response arrives. An inner call
	 * returns early and leaves the parked attachment in place.
	 */
	public void HTTPEnteredFlow(TraceTag tag, int serialNo, Object request) {
		final AkkaHTTPSensorState state = AkkaHTTPSensor.getState(tag);
		if (!state.httpEntryPointTracker.tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return;
		}

		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "(request=0x" + Integer.toHexString(System.identityHashCode(request))
				+ ", thread=0x" + Long.toHexString(Thread.currentThread().getId()) + ")");
		}

		final String link = tag.insertLinkAndGetString(AkkaHTTPSensor.get().getSensorId(), false);
		final AttachmentBuilder attachment = state.getAndResetAttachment();
		// The link stored here is what HTTPEnterRoute needs to attach route execution, possibly on
		// another thread, to this request's path.
		final RequestContext context = getOrCreateRequestContext(request).init(tag.subPath.getSubPathRef(), attachment).link(link);
		final int entrySerialNo = tag.subPath.getEntrySerialNo();
		// Every markAsync and finishAsync call in this class locks the path object, so marking and
		// finishing from different threads are serialised.
		synchronized(context.path) {
			context.path.markAsync(entrySerialNo);
		}
	}

	/**
	 * Called from the postprocessing stage with the zipped request and response; records the
	 * status, adds tagging headers when enabled and finishes the async path. A null request
	 * returns the response unchanged.
	 */
	public Object HTTPExitFlow(Object request, Object response) {
		if (request == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request is null");
			}
			return response;
		}
		if (response == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Response is null");
			}
		}
		// From here on a response of another type is handled as absent: no status is recorded and
		// no tagging headers are added.
		if (response != null && !ClassUtils.isSubtypeOf(response.getClass(), "akka.http.javadsl.model.HttpResponse")) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Response has wrong type (" + response.getClass().getName() + ")");
			}
			response = null;
		}
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "(request=0x" + Integer.toHexString(System.identityHashCode(request))
				+ ", thread=0x" + Long.toHexString(Thread.currentThread().getId()) + ", response=0x" + Integer.toHexString(System.identityHashCode(response)) + ")");
		}

		// A request that never passed HTTPEnteredFlow gets a fresh context with null path and
		// attachment, which the check below detects.
		final RequestContext context = getOrCreateRequestContext(request);
		if (context.path == null || context.attachment == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request context uninitialized");
			}
			return response;
		}

		// The flow exit, the CompletionStage handler, the Future handlers and the timeout handler
		// may all reach the same context; only a caller that wins tryClaim records the status and
		// finishes the path, the rest log that they lost the race.
		if (context.tryClaim()) {
			if (response != null) {
				AkkaHTTPIntrospection.fillHTTPAttachmentWithResponse(context.attachment, response);
				if (ResponseTaggingHeaders.isResponseTaggingEnabled(AkkaHTTPSensor.get())) {
					response = addResponseTaggingHeaders(context.path, response);
				}
			}
			synchronized (context.path) {
				// A null response still finishes the path, just without a status recorded.
				context.path.finishAsync(false, null);
			}
		}
		else {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost");
			}
		}
		return response;
	}

	/**
	 * Attaches route execution to the path of the request it serves, using the link stored by
	 * HTTPEnteredFlow. Returns ON only when a sub path is running on the tag after the attempt, so
	 * a failed start reports OFF.
	 */
	public IntrospectionResult HTTPEnterRoute(TraceTag tag, int serialNo, Object request, String directive) {
		if (request == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request is null");
			}
			return IntrospectionResult.OFF;
		}
		// The debug flag disables only the nesting check; HTTPExitRoute still calls tryToLeave
		// unconditionally.
		if (!DebugFlags.debugAkkaHTTPDisableRouteEntryPointTrackerJava &&
			!AkkaHTTPSensor.getState(tag).routeEntryPointTracker.tryToEnter(serialNo))
		{
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return IntrospectionResult.OFF;
		}

		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "(request=0x" + Integer.toHexString(System.identityHashCode(request))
				+ ", thread=0x" + Long.toHexString(Thread.currentThread().getId()) + ")");
		}

		final RequestContext context = getOrCreateRequestContext(request);

		// Without a link there is no path to join, for example when the request did not come
		// through the wrapped flow, so the tracker is released and the route runs untraced.
		if (context.link == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request context doesnt contain link");
			}
			AkkaHTTPSensor.getState(tag).routeEntryPointTracker.tryToLeave(serialNo);
			return IntrospectionResult.OFF;
		}

		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Directive " + directive);
		}
		tag.startSubPathWithUplink(AkkaHTTPSensor.get(), serialNo, context.link);

		return tag.isSubPathStarted() ? IntrospectionResult.ON : IntrospectionResult.OFF;
	}

	/**
	 * Releases the route tracker after each route invocation, whether it returned or threw.
	 */
	public void HTTPExitRoute(TraceTag tag, int serialNo) {
		AkkaHTTPSensor.getState(tag).routeEntryPointTracker.tryToLeave(serialNo);
	}

	/**
	 * Same capture as HTTPEnterFlow, for servers bound with a handler function rather than a flow.
	 * The attachment is parked in the per-tag state for HTTPExitFunction or HTTPExceptionFunction.
	 * No link is inserted here; the async branches of HTTPExitFunction set up the RequestContext
	 * themselves.
	 */
	public IntrospectionResult HTTPEnterFunction(TraceTag tag, int serialNo, Object function, Object request) {
		if (request == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request is null");
			}
			return IntrospectionResult.OFF;
		}
		if (!ClassUtils.isSubtypeOf(request.getClass(), "akka.http.javadsl.model.HttpRequest")) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request is of wrong type (" + request.getClass().getName() + ")");
			}
			return IntrospectionResult.OFF;
		}
		if (!AkkaHTTPSensor.getState(tag).httpEntryPointTracker.tryToEnter(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return IntrospectionResult.OFF;
		}

		final ReflectiveInvoker invoker = AkkaHTTPSensor.get().getReflectiveInvoker();
		final Map<String, Collection<Object>> headers = getHttpRequestHeaders(request, invoker);
		final String method = getHttpRequestMethod(request, invoker);
		final String uri = getHttpRequestUri(request, invoker);
		final Map<String, List<String>> requestParameters = getParameters(request, invoker);
		final String query = createQueryString(requestParameters);
		final String clientIP = getHttpRequestClientIP(headers);
		final String remoteAddress = getHttpRequestRemoteAddress(headers);
		final DistributedTracingHeaders tracingHeaders = getHttpRequestTag(headers);
		final String host = getHttpRequestHostName(headers);

		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Method: " + method);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "URI: " + uri);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Query: " + query);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Client IP: " + clientIP);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Remote address: " + remoteAddress);
			if (tracingHeaders != null) {
				tracingHeaders.logHeaders(AkkaHTTPSensor.get());
			}
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Host: " + host);
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Request headers: " + headers);
		}

		if (!AkkaHTTPSensor.get().getConfig().getURIFilter().isURIIncluded(uri, query, DebugFlags.debugAkkaHTTPIntrospectionJava, "akka-http ")) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebugF("akka-http ", Logger.Padding.ABORT, "did not start path for uri '%s' with queryString '%s' (excluded via config)", uri, query);
			}
			AkkaHTTPSensor.getState(tag).httpEntryPointTracker.tryToLeave(serialNo);
			return IntrospectionResult.OFF;
		}

		if (!tag.startSubPathWithUplink(AkkaHTTPSensor.get(), serialNo, tracingHeaders)) {
			if (tag.subPath == null || !tag.subPath.isStarted()) {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Could not start path and no path is already started");
				}
				AkkaHTTPSensor.getState(tag).httpEntryPointTracker.tryToLeave(serialNo);
				return IntrospectionResult.OFF;
			}
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", "  ! Could not start path, but we are already on a path - proceeding anyway");
			}
		}

		final int limit = Agent.getConfig().getStringTruncationLimitWebRequest();

		final AttachmentBuilder attachment = tag.subPath.createNodeAttachment(serialNo, AttachmentConstants.ATTACHMENT_WEBREQUEST_ID);
		try {
			attachment.enableFastAccess();
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_REQUEST_METHOD, method, limit);
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_URI, uri, limit);
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_QUERY_STRING, query, limit);
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_CLIENT_IP, clientIP, limit);
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_REMOTE_ADDRESS, remoteAddress, limit);
			if (tracingHeaders != null) {
				attachment.setCachedString(AttachmentConstants.WEBREQUEST_HTTP_TAG, tracingHeaders.dynatrace);
			}
			attachment.setCachedString(AttachmentConstants.WEBREQUEST_REQUESTED_HOSTNAME, host, limit);
			attachment.setMultiMap(AttachmentConstants.WEBREQUEST_REQUEST_HEADERS, filterHTTPRequestHeadersToCapture(headers));
			CapturingUtil.captureRequestParameters(requestParameters, AkkaHTTPSensor.get().getConfig().getParameterCapturingSettings(), attachment, limit);
		} finally {
			attachment.disableFastAccess();
		}
		AkkaHTTPSensor.getState(tag).setAttachment(attachment);

		return IntrospectionResult.ON;
	}

	/**
	 * Picks how to finish from the handler's result type. Null records a 500 status, an
	 * HttpResponse records its status at once, and a scala Future or a CompletionStage gets
	 * callbacks that record it when it completes. Any other type is returned without a status. The
	 * result returned may be a different object than the one passed in.
	 */
	public Object HTTPExitFunction(TraceTag tag, int serialNo, Object function, Object request, Object result) throws Exception {
		final AkkaHTTPSensorState state = AkkaHTTPSensor.getState(tag);
		if (!state.httpEntryPointTracker.tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return result;
		}
		// The attachment is taken out of the state here, so HTTPExceptionFunction cannot use it
		// again for the same call.
		final AttachmentBuilder attachment = state.getAndResetAttachment();
		if (attachment == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "No attachment");
			}
			return result;
		}
		if (result == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Result is null");
			}
			fillHTTPAttachmentWithFakeError(attachment);
			return result;
		}
		// HttpResponse is tested first, so a response that also implemented one of the async types
		// would be handled synchronously.
		if (ClassUtils.isSubtypeOf(result.getClass(), "akka.http.javadsl.model.HttpResponse")) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.INFO, "SYNC");
			}
			return HTTPExitFunctionWithResponse(tag, attachment, result);
		}
		if (ClassUtils.isSubtypeOf(result.getClass(), "scala.concurrent.Future")) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.INFO, "ASYNC (Future) " + serialNo);
			}
			return HTTPExitFunctionWithFuture(serialNo, tag, attachment, request, result);
		}
		if (ClassUtils.isSubtypeOf(result.getClass(), "java.util.concurrent.CompletionStage")) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.INFO, "ASYNC (CompletionStage) " + serialNo);
			}
			return HTTPExitFunctionWithCompletionStage(serialNo, tag, attachment, request, result);
		}

		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Result is of wrong type (" + result.getClass().getName() + ")");
		}

		return result;
	}

	/**
	 * Synchronous case: the status goes into the attachment and tagging headers use the tag's
	 * current sub path; unlike the two async cases, the path is not marked async here.
	 */
	private static Object HTTPExitFunctionWithResponse(TraceTag tag, final AttachmentBuilder attachment, Object response) {
		fillHTTPAttachmentWithResponse(attachment, response);
		if (ResponseTaggingHeaders.isResponseTaggingEnabled(AkkaHTTPSensor.get())) {
			response = addResponseTaggingHeaders(tag.subPath.getSubPathRef(), response);
		}
		return response;
	}

	/**
	 * Future case. A PartialFunction proxy built from serialNo, context and attachment is attached
	 * with andThen, and when tagging is enabled the future is first transformed so that tagging
	 * headers can be added on success. The path is marked async before any callback is attached,
	 * so a callback that runs at once cannot finish it before it was marked.
	 */
	private static Object HTTPExitFunctionWithFuture(final int serialNo, TraceTag tag, final AttachmentBuilder attachment, Object request, final Object future) throws Exception {
		final ClassLoader loader = future.getClass().getClassLoader();
		final Class<?> function1Class = Class.forName(SCALA_FUNCTION_1, false, loader);
		final Class<?> partialFunctionClass = Class.forName("scala.PartialFunction", false, loader);
		final Class<?> executionContextClass = Class.forName(SCALA_CONCURRENT_EXECUTION_CONTEXT, false, loader);
		// The request's context takes the path reference and attachment here because, unlike the
		// flow case, no earlier step has filled it in.
		final RequestContext context = getOrCreateRequestContext(request).init(tag.subPath.getSubPathRef(), attachment);
		final int entrySerialNo = tag.subPath.getEntrySerialNo();
		Object proxy = Proxy.newProxyInstance(loader, new Class[] {partialFunctionClass}, new HTTPExitFunctionWithFutureInvocationHandlers.FillAttachmentValuesInvocationHandler(serialNo, context, attachment));
		Object executionContext;
		synchronized (context.path) {
			context.path.markAsync(entrySerialNo);
		}
		try {
			// Callbacks run on an ExecutionContext built over SynchronousExecutor.INSTANCE instead
			// of an application dispatcher.
			executionContext = executionContextClass.getMethod("fromExecutor", new Class[] {Executor.class})
				.invoke(null, SynchronousExecutor.INSTANCE);
		}
		catch (NoSuchMethodException nsme) {
			// When the ExecutionContext interface has no static fromExecutor, the companion
			// object's singleton in the MODULE$ field of ExecutionContext$ provides it.
			final Class<?> executionContextDollarClass = Class.forName(executionContextClass.getName() + "$", false, loader);
			final Object module = executionContextDollarClass.getField("MODULE$").get(null);
			executionContext = module.getClass().getMethod("fromExecutor", new Class[] {Executor.class}).invoke(module, SynchronousExecutor.INSTANCE);
		}

		Object futureWithInjectedHeaders = future;
		if (ResponseTaggingHeaders.isResponseTaggingEnabled(AkkaHTTPSensor.get())) {
			Object proxy2Success = Proxy.newProxyInstance(loader, new Class[] {function1Class},
				new HTTPExitFunctionWithFutureInvocationHandlers.InjectTracingHeadersInvocationHandler(serialNo, context));
			Object proxy2error = Proxy.newProxyInstance(loader, new Class[] {function1Class},
				new HTTPExitFunctionWithFutureInvocationHandlers.InjectTracingHeadersErrorResultInvocationHandler(serialNo));
			// transform gets one function for the success value and one for the failure, and
			// returns a new future carrying their results; that future replaces the original for
			// everything that follows.
			futureWithInjectedHeaders = scalaFutureTransform.invoke(future, proxy2Success, proxy2error, executionContext);
		}

		// andThen returns a future that completes with the same result after the PartialFunction
		// has run, and that future becomes the handler's result.
		return andThen.invoke(futureWithInjectedHeaders, new Object[] {proxy, executionContext});
	}

	/**
	 * Cached per Future class: transform with two Function1 parameters and an ExecutionContext.
	 */
	private static final MethodClassValue<Object> scalaFutureTransform =
		new MethodClassValue<Object>("transform", SCALA_FUNCTION_1, SCALA_FUNCTION_1, SCALA_CONCURRENT_EXECUTION_CONTEXT);

	/**
	 * Cached per Future class: andThen with a PartialFunction and an ExecutionContext.
	 */
	private static final MethodClassValue<Object> andThen =
		new MethodClassValue<Object>("andThen", "scala.PartialFunction", SCALA_CONCURRENT_EXECUTION_CONTEXT);

	/**
	 * CompletionStage case: handle gets a BiFunction proxy whose return value or thrown exception
	 * becomes the new stage's outcome. A response has its status recorded and may get tagging
	 * headers. A throwable records 500, finishes the path as failed and is rethrown. If both are
	 * null, 500 is recorded and null returned.
	 */
	private static Object HTTPExitFunctionWithCompletionStage(final int serialNo, TraceTag tag, final AttachmentBuilder attachment, Object request, Object completion) throws Exception {
		final ClassLoader loader = completion.getClass().getClassLoader();
		// As in the Future case, the context is filled in here because no earlier step did it for
		// function handlers.
		final RequestContext context = getOrCreateRequestContext(request).init(tag.subPath.getSubPathRef(), attachment);
		final int entrySerialNo = tag.subPath.getEntrySerialNo();
		Object proxy = Proxy.newProxyInstance(loader, new Class[] {Class.forName(JAVA_UTIL_FUNCTION_BI_FUNCTION, false, loader)}, new NonDefaultInvocationHandler(null){

			@Override
			public Object invoke(Object proxy, Method method, Object[] args)
					throws Throwable {
				if (!method.getName().equals("apply") || method.getParameterTypes().length != 2) {
					return super.invoke(proxy, method, args);
				}
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", "HTTPExitFunction (Completion Stage) (ASYNC " + serialNo + ") (AkkaHTTPIntrospection)");
				}
				// args[0] is the stage's value and args[1] its throwable; the value is checked
				// first.
				if (args[0] != null) {
					Object response = args[0];

					if (!ClassUtils.isSubtypeOf(response.getClass(), "akka.http.javadsl.model.HttpResponse")) {
						if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
							Logger.logDebug("akka-http ", Logger.Padding.ABORT,
								"Response has wrong type (" + response.getClass().getName() + ")");
						}
						response = null;
					}
					if (context.tryClaim()) {
						if (response != null) {
							fillHTTPAttachmentWithResponse(attachment, response);
							if (ResponseTaggingHeaders.isResponseTaggingEnabled(AkkaHTTPSensor.get())) {
								response = addResponseTaggingHeaders(context.path, response);
							}
						}
						synchronized(context.path) {
							context.path.finishAsync(false, null);
						}
					}
					else {
						if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
							Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost");
						}
					}
					return response;
				}
				if (args[1] != null) {
					if (!(args[1] instanceof Throwable)) {
						if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
							Logger.logDebug("akka-http ", Logger.Padding.ABORT,
								"Throwable has wrong type (" + args[1].getClass().getName() + ")");
						}
						args[1] = null;
					}
					final Throwable error = (Throwable) args[1];
					if (context.tryClaim()) {
						fillHTTPAttachmentWithFakeError(attachment);
						synchronized(context.path) {
							context.path.finishAsync(true, error);
						}
					}
					else {
						if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
							Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost");
						}
					}
					// Rethrowing makes the stage returned by handle complete exceptionally with
					// the same error, so the application still sees the failure.
					throw error;
				}
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Result and throwable are both null");
				}
				// Neither a value nor an error arrived: the request is reported with status 500
				// but the path is finished as not failed.
				if (context.tryClaim()) {
					fillHTTPAttachmentWithFakeError(attachment);
					synchronized(context.path) {
						context.path.finishAsync(false, null);
					}
				}
				else {
					if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
						Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost");
					}
				}
				return null;
			}
		});
		// Marked before handle is registered, because handle on an already completed stage can run
		// the proxy immediately and finish the path.
		synchronized(context.path) {
			context.path.markAsync(entrySerialNo);
		}
		return handle.invoke(completion, proxy);
	}

	/**
	 * Cached per CompletionStage class: handle with one BiFunction parameter.
	 */
	private static final MethodClassValue<Object> handle = new MethodClassValue<Object>(
		"handle",
		JAVA_UTIL_FUNCTION_BI_FUNCTION
	);

	/**
	 * Called when the handler function throws: releases the tracker and records status 500 on the
	 * attachment parked by HTTPEnterFunction.
	 */
	public void HTTPExceptionFunction(TraceTag tag, int serialNo, Object function, Object request, Object exception) {
		final AkkaHTTPSensorState state = AkkaHTTPSensor.getState(tag);
		if (!state.httpEntryPointTracker.tryToLeave(serialNo)) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Inner call");
			}
			return;
		}
		AttachmentBuilder attachment = state.getAndResetAttachment();
		fillHTTPAttachmentWithFakeError(attachment);
	}

	/**
	 * Records the timeout handler's response for a request whose context was set up earlier; if
	 * another completion already claimed the context, the timeout response is passed through
	 * without being recorded.
	 */
	public Object HTTPExitFunctionWithTimeout(Object function, Object request, Object response) {
		final RequestContext context = getOrCreateRequestContext(request);
		if (context.path == null || context.attachment == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Request context uninitialized");
			}
			return response;
		}

		if (context.tryClaim()) {
			fillHTTPAttachmentWithResponse(context.attachment, response);
			if (ResponseTaggingHeaders.isResponseTaggingEnabled(AkkaHTTPSensor.get())) {
				response = addResponseTaggingHeaders(context.path, response);
			}
			synchronized (context.path) {
				context.path.finishAsync(false, null);
			}
		}
		else {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "Race lost, we propably just reported a wrong status code");
			}
		}
		return response;
	}

	/**
	 * The status is read reflectively as response.status().intValue().
	 */
	static void fillHTTPAttachmentWithResponse(final AttachmentBuilder attachment, final Object response) {
		final ReflectiveInvoker invoker = AkkaHTTPSensor.get().getReflectiveInvoker();
		int status = getHttpResponseStatus(response, invoker);
		fillHTTPAttachment(attachment, status);
	}

	/**
	 * Used wherever no real response is available, such as a null result or an exception, so the
	 * request is reported with status 500.
	 */
	static void fillHTTPAttachmentWithFakeError(final AttachmentBuilder attachment) {
		fillHTTPAttachment(attachment, 500);
	}

	/**
	 * Sets only the response status; fast access is scoped to this single write.
	 */
	private static void fillHTTPAttachment(final AttachmentBuilder attachment, final int status) {
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "Response status: " + status);
		}
		try {
			attachment.enableFastAccess();
			attachment.setInt(AttachmentConstants.WEBREQUEST_RESPONSE_STATUS, status);
		} finally {
			attachment.disableFastAccess();
		}
	}

	/**
	 * Reads request.method().name(); a null method gives a null value in the attachment.
	 */
	private static String getHttpRequestMethod(Object request, ReflectiveInvoker invoker) {
		final Object method = invoker.invokeGetter(Object.class, request, "method");
		if (method == null) {
			return null;
		}
		return invoker.invokeGetter(String.class, method, "name");
	}

	/**
	 * Only the path of the URI is kept; the query is captured separately through getParameters and
	 * createQueryString.
	 */
	private static String getHttpRequestUri(Object request, ReflectiveInvoker invoker) {
		final Object uri = invoker.invokeGetter(Object.class, request, "getUri");
		if (uri == null) {
			return null;
		}
		return invoker.invokeGetter(String.class, uri, "path");
	}

	/**
	 * Query parameters as the multimap returned by toMultiMap on the URI's query, or null when the
	 * URI or query is missing.
	 */
	private static Map<String, List<String>> getParameters(Object request, ReflectiveInvoker invoker) {
		final Object uri = invoker.invokeGetter(Object.class, request, "getUri");
		if (uri == null) {
			return null;
		}
		final Object query = invoker.invokeGetter(Object.class, uri, "query");
		if (query == null) {
			return null;
		}
		return invoker.invokeGetter(Map.class, query, "toMultiMap");
	}

	/**
	 * Tries each configured client IP header name in order and returns the first value of the
	 * first one present; names are lowercased to match the keys built in getHttpRequestHeaders.
	 */
	private static String getHttpRequestClientIP(Map<String, Collection<Object>> headers)
	{
		for (String headerName : UemConfigurationManager.instance().getClientIpHeaderNames()) {
			if (!StringUtils.isNullOrEmpty(headerName)) {
				final Collection<Object> values = headers.get(headerName.toLowerCase());
				if ((values != null) && (values.size() >= 1)) {
					return values.iterator().next().toString();
				}
			}
		}
		return null;
	}

	private static String getHttpRequestRemoteAddress(Map<String, Collection<Object>> headers)
	{
		// The remote-address header counts only when it occurs exactly once; with zero or several
		// values the result is null.
		final Collection<Object> values = headers.get("remote-address");
		if ((values != null) && (values.size() == 1)) {
			return values.iterator().next().toString();
		}
		return null;
	}

	/**
	 * Collects headers into a map with lowercased names, skipping headers with an empty name or
	 * value. Repeated names keep all values in arrival order; for example "X-A: 1" and "x-a: 2"
	 * yield x-a mapped to [1, 2].
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Collection<Object>> getHttpRequestHeaders(Object request, ReflectiveInvoker invoker) {
		final Map<String, Collection<Object>> headers = new HashMap<String, Collection<Object>>();
		final Iterable<?> iterable = invoker.invokeGetter(Iterable.class, request, "getHeaders");
		if (iterable != null) {
			for (Object header : iterable) {
				String name = invoker.invokeGetter(String.class, header, "name");
				String value = invoker.invokeGetter(String.class, header, "value");
				if (StringUtils.isNullOrEmpty(name) || StringUtils.isNullOrEmpty(value)) {
					continue;
				}
				name = name.toLowerCase();
				Collection<Object> values = headers.get(name);
				if (values == null) {
					values = new ArrayList<Object>(1);
					headers.put(name, values);
				}
				values.add(value);
			}
		}
		return headers;
	}

	/**
	 * Like the client IP lookup, but returns an empty string rather than null when no configured
	 * host header is present.
	 */
	private static String getHttpRequestHostName(Map<String, Collection<Object>> headers)
	{
		for (String headerName : UemConfigurationManager.instance().getHostDomainHeaderNames()) {
			if (!StringUtils.isNullOrEmpty(headerName)) {
				final Collection<Object> values = headers.get(headerName.toLowerCase());
				if ((values != null) && (values.size() >= 1)) {
					return values.iterator().next().toString();
				}
			}
		}
		return "";
	}

	/**
	 * Lets the tracing-header parser read headers case-insensitively from the lowercased map,
	 * returning the first value when a header occurs several times.
	 */
	private static DistributedTracingHeaders getHttpRequestTag(final Map<String, Collection<Object>> headers) {
		return DistributedTracingHeaders.fromHttpRequest(AkkaHTTPSensor.get(), new HeaderGetter() {
			public String getHeader(String key) throws Exception {
				if (StringUtils.isNullOrEmpty(key)) {
					return null;
				}
				final Collection<Object> values = headers.get(key.toLowerCase());
				if (values == null || values.size() == 0) {
					return null;
				}
				return values.iterator().next().toString();
			}
		});
	}

	/**
	 * Returns -1 when the response has no status object.
	 */
	private static int getHttpResponseStatus(Object response, ReflectiveInvoker invoker) {
		final Object status = invoker.invokeGetter(Object.class, response, "status");
		if (status == null) {
			return -1;
		}
		return invoker.invokeGetter(Integer.TYPE, status, "intValue");
	}

	/**
	 * Keeps one RequestContext shared by a request and its copy, so state recorded for either is
	 * seen through both. If neither has a context, a new one is shared; if the original has one,
	 * the copy is mapped to it, replacing any context of its own; otherwise the original takes the
	 * copy's context.
	 */
	public void HTTPRequestCopied(Object dolly, Object clone) {
		synchronized (requests) {
			RequestContext dollyContext = requests.get(dolly);
			RequestContext cloneContext = requests.get(clone);
			if (dollyContext == null && cloneContext == null) {
				dollyContext = cloneContext = new RequestContext();
				requests.put(clone, cloneContext);
				requests.put(dolly, dollyContext);
			}
			else if (dollyContext != null) {
				requests.put(clone, dollyContext);
			}
			else if (cloneContext != null) {
				requests.put(dolly, cloneContext);
			}
		}
	}

	/**
	 * Request objects to RequestContext; every read and write in this class happens while holding
	 * the map's own lock.
	 */
	private static final WeakIdentityHashMap<Object, RequestContext> requests = new WeakIdentityHashMap<Object, RequestContext>();

	/**
	 * Lookup that creates and stores an empty context on first use; the exit paths detect such an
	 * empty context by its null path and attachment.
	 */
	private static RequestContext getOrCreateRequestContext(final Object request) {
		synchronized (requests) {
			RequestContext existingContext = requests.get(request);
			if (existingContext == null) {
				existingContext = new RequestContext();
				requests.put(request, existingContext);
			}
			return existingContext;
		}
	}

	/**
	 * Applies the header capturing settings in three modes: inactive gives an empty map,
	 * capture-all returns the full map as it is, otherwise only headers whose lowercased name
	 * passes shouldCapture are kept.
	 */
	private static Map<String, Collection<Object>> filterHTTPRequestHeadersToCapture(Map<String, Collection<Object>> allHTTPRequestHeaders) {
		final Map<String, Collection<Object>> httpRequestHeadersToCapture;
		if (!AkkaHTTPSensor.get().getConfig().getRequestHeaderCapturingSettings().isActive()) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.INFO, "no incoming HTTP request headers will be captured");
			}
			httpRequestHeadersToCapture = Collections.emptyMap();
		} else if (AkkaHTTPSensor.get().getConfig().getRequestHeaderCapturingSettings().shouldCaptureAll()) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.INFO, "all incoming HTTP request headers will be captured");
			}
			httpRequestHeadersToCapture = allHTTPRequestHeaders;
		} else {
			httpRequestHeadersToCapture = new HashMap<String, Collection<Object>>();
			for (Map.Entry<String, Collection<Object>> entry : allHTTPRequestHeaders.entrySet()) {
				if (AkkaHTTPSensor.get().getConfig().getRequestHeaderCapturingSettings().shouldCapture(entry.getKey())) {
					httpRequestHeadersToCapture.put(entry.getKey(), entry.getValue());
					if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
						Logger.logDebugF("akka-http ", Logger.Padding.INFO, "incoming HTTP request header '%s' will be captured", entry.getKey());
					}
				}
			}
		}
		return httpRequestHeadersToCapture;
	}

	/**
	 * Joins every parameter value as key=value separated by commas, without encoding. For example
	 * a mapped to [1, 2] and b mapped to [x] gives "a=1,a=2,b=x", in the map's iteration order. A
	 * null or empty map gives null.
	 */
	private static String createQueryString(Map<String, List<String>> parameterMultimap) {
		if (parameterMultimap == null || parameterMultimap.isEmpty()) {
			return null;
		}
		final StringBuilder string = new StringBuilder();
		for (Map.Entry<String, List<String>> entry : parameterMultimap.entrySet()) {
			final String key = entry.getKey();
			for (String value : entry.getValue()) {
				if (string.length() > 0) {
					string.append(',');
				}
				string.append(key);
				string.append('=');
				string.append(value);
			}
		}
		return string.toString();
	}

	static Object addResponseTaggingHeaders(SubPathReference pathReference, final Object response) {
		// A null setter means tagging headers cannot be added to this response, and the original
		// is returned.
		final AkkaHttpHeaderSetter headerSetter = AkkaHttpHeaderSetter.create(response);
		if (headerSetter == null) {
			return response;
		}

		ResponseTaggingHeaders.addResponseTaggingHeaders(pathReference, AkkaHTTPSensor.get(), headerSetter);
		// The headers are applied through the setter, so callers must use the response returned
		// here in place of the one they passed in.
		return headerSetter.getResponse();
	}

	/**
	 * Stores a new local async link in the action's link field.
	 */
	public void JavaActionApplyRequestHeaderInsertLink(TraceTag tag, int serialno, Object action) throws IllegalAccessException {
		// Without the link field on the action's class nothing is stored and no link is inserted
		// into the path.
		Field fieldLocalLink = fieldValueLocalLink.get(action.getClass());
		if (fieldLocalLink == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", "   - field for localLink not found");
			}
			return;
		}
		// The link handle comes from a new local async link inserted on the current tag; the 0 is
		// passed to LocalLink as it stands.
		LocalLink localLink = new LocalLink(tag.insertLocalAsyncLink(AkkaHTTPSensor.get().getSensorId(), serialno), 0);
		fieldLocalLink.set(action, localLink);
	}

	/**
	 * Creates a local async link on the current tag and returns it wrapped in a LocalLink, for
	 * ConversionConvertRequestHeaderExit to store on the converted request header.
	 */
	public Object ConversionConvertRequestHeaderInsertLink(TraceTag tag, int serialno) {
		return new LocalLink(tag.insertLocalAsyncLink(AkkaHTTPSensor.get().getSensorId(), serialno), 0);
	}

	/**
	 * Sets the given local link onto the request header's link field.
	 */
	public void ConversionConvertRequestHeaderExit(TraceTag tag, Object localLink, Object playRequestHeader) throws IllegalAccessException {
		// Classes without the link field are skipped and the link is not stored anywhere.
		final Field fieldLocalLink = fieldValueLocalLink.get(playRequestHeader.getClass());
		if (fieldLocalLink == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.ABORT, "field for localLink not found for class " + playRequestHeader.getClass().getName());
			}
			return;
		}
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebugF("akka-http ", Logger.Padding.INFO,
				"setting localLink=%s onto request=%s",
				localLink,
				Reflection.getObjectId(playRequestHeader)
			);
		}
		fieldLocalLink.set(playRequestHeader, localLink);
	}

	/**
	 * Copies the local link from the old request header onto the new one.
	 */
	public void PlayRequestHeaderCopy(Object oldPlayRequestHeader, Object newPlayRequestHeader) throws IllegalAccessException {
		// Both classes must have the link field; otherwise nothing is copied and the new header
		// carries no link.
		final Field oldFieldLocalLink = fieldValueLocalLink.get(oldPlayRequestHeader.getClass());
		final Field newFieldLocalLink = fieldValueLocalLink.get(newPlayRequestHeader.getClass());
		if (oldFieldLocalLink == null || newFieldLocalLink == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug(
					"akka-http ",
					Logger.Padding.ABORT,
					"field for localLink not found for class " + oldPlayRequestHeader.getClass().getName() + " or " + newPlayRequestHeader.getClass().getName()
				);
			}
			return;
		}
		final Object localLink = oldFieldLocalLink.get(oldPlayRequestHeader);
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebugF("akka-http ", Logger.Padding.INFO,
				"copying localLink=%s from request=%s to request=%s",
				localLink,
				Reflection.getObjectId(oldPlayRequestHeader),
				Reflection.getObjectId(newPlayRequestHeader)
			);
		}
		newFieldLocalLink.set(newPlayRequestHeader, localLink);
	}

	/**
	 * If no sub path is started yet, starts a local path from the local link stored
	 * on the request or, failing that, on the action.
	 */
	public IntrospectionResult JavaActionApplyRequestBodyEnter(TraceTag tag, int serialno, Object action, Object request) throws IllegalAccessException {
		// When a sub path is already running, no link is looked up and the result is ON. Otherwise
		// the link on the request is preferred over the one on the action, and any value that is
		// not a LocalLink, null included, yields OFF.
		if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebugF(
				"akka-http ",
				Logger.Padding.INFO,
				"handling requestbody action=%s with request=%s",
				Reflection.getObjectId(action),
				Reflection.getObjectId(request)
			);
		}
		if (!tag.isSubPathStarted()) {
			// check the request first, then the action, for linking information
			Object oLocalLink = tryGetLocalLinkFrom(request);
			if (oLocalLink == null) {
				oLocalLink = tryGetLocalLinkFrom(action);
			}

			if (!(oLocalLink instanceof LocalLink)) {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "localLink is null");
				}
				return IntrospectionResult.OFF;
			}

			// The local path is resumed from the handle stored in the LocalLink; if it cannot be
			// started the call reports OFF.
			if (!tag.startLocalPath(AkkaHTTPSensor.get(), serialno, ((LocalLink) oLocalLink).localLinkHandle)) {
				if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
					Logger.logDebug("akka-http ", Logger.Padding.ABORT, "could not start local path");
				}
				return IntrospectionResult.OFF;
			}
		}
		return IntrospectionResult.ON;
	}

	/**
	 * @param object the object (e.g request- or action-object), which may contain the localLink information
	 * @return the found LocalLink or <code>null</code> if no localLink information was found
	 * @throws IllegalAccessException if a field is not accessible because reflection is not allowed.
	 */
	private static Object tryGetLocalLinkFrom(final Object object) throws IllegalAccessException {
		// Returns null both when the class lacks the link field and when the field is present but
		// unset; only debug logging tells the two apart.
		final Field fieldLocalLink = fieldValueLocalLink.get(object.getClass());
		if (fieldLocalLink == null) {
			if (DebugFlags.debugAkkaHTTPIntrospectionJava) {
				Logger.logDebug("akka-http ", Logger.Padding.INFO, "field for localLink not found for class " + object.getClass().getName());
			}
			return null;
		}

		final Object oLocalLink = fieldLocalLink.get(object);
		if (oLocalLink == null && DebugFlags.debugAkkaHTTPIntrospectionJava) {
			Logger.logDebug("akka-http ", Logger.Padding.INFO, "field for localLink was null for object " + Reflection.getObjectId(object));
		}
		return oLocalLink;
	}

}
