/*
 * Routes instrumentation hooks into one shared TechnologyDetectionIntrospection instance, catching
 * and logging anything that instance throws. Every public static method has the same shape: it
 * passes its arguments unchanged to the same-named method on originalIntrospection. On any
 * Throwable, it logs the failure through utils under a "TechnologyDetectionIntrospection.<method>"
 * label and then leaves the decision to propagate to utils.rethrowIfNecessary. Three hooks,
 * PlayStartEnter, OpenTracingImplConstructor and OpenTelemetryConstructorExit, first reject a null
 * argument: they log the parameter name and return without delegating. The static fields form a
 * chain built once at class initialization, where the sensor supplies the logging prefix and both
 * feed the IntrospectionUtils instance.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

/**
 * Holds no instance state and is reached only through static methods, so every hook shares the
 * same sensor, utils and delegate.
 */
public final class TechnologyDetectionIntrospectionWrapper {
  /**
   * Must stay first because the two fields below read from it. Static initializers run in textual
   * order, so moving this line below them would call getLoggingPrefix on a null sensor and make
   * class initialization fail.
   */
  private static final Sensor sensor = AgentCoreSensor.get();
  private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
  /**
   * Built from the sensor and prefix above; every catch block in this class logs through this one
   * instance and asks it whether to rethrow.
   */
  private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);

  /**
   * Single delegate created at class initialization; all hooks call into it, so whatever state it
   * keeps is shared by every thread that triggers any hook.
   */
  private static final TechnologyDetectionIntrospection originalIntrospection = new TechnologyDetectionIntrospection();

  /**
   * Throws unconditionally, so even a reflective construction attempt fails; nothing in this class
   * needs an instance.
   */
  private TechnologyDetectionIntrospectionWrapper() {
    throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
  }

  /**
   * Forwards the instrumented object as is; no null check is made here, so a null thisObject
   * reaches the delegate and any exception it causes lands in the catch below.
   */
  @IntrospectionCall
  public static void ProductConfigConstructorExit(Object thisObject) {
    try {
      originalIntrospection.ProductConfigConstructorExit(thisObject);
    } catch (Throwable ex) {
      // The label names the delegate method and is the only thing in the log tying a failure to
      // this hook, so it has to change together with the method name; the second argument is null
      // throughout this class.
      utils.logException("TechnologyDetectionIntrospection.ProductConfigConstructorExit", null, ex);
      // Whether the throwable escapes to the instrumented code is decided by rethrowIfNecessary;
      // if that call returns normally, this hook also returns normally and the host method carries
      // on.
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void ASVersionConstructorExit(Object thisObject) {
    try {
      originalIntrospection.ASVersionConstructorExit(thisObject);
    } catch (Throwable ex) {
      // Same logging pattern as above; because this hook has no null guard, an exception caused by
      // a null argument is reported here rather than through logFailedNullCheck.
      utils.logException("TechnologyDetectionIntrospection.ASVersionConstructorExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void JettyServerDoStartExit(Object thisObject) {
    try {
      originalIntrospection.JettyServerDoStartExit(thisObject);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.JettyServerDoStartExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * The class object and the availability flag are passed through untouched; this wrapper reads
   * neither value.
   */
  @IntrospectionCall
  public static void JettyHttpClientSend(Class<?> jettyHttpClientClass, boolean jettyVersionClassAvailable) {
    try {
      originalIntrospection.JettyHttpClientSend(jettyHttpClientClass, jettyVersionClassAvailable);
    } catch (Throwable ex) {
      // Catching Throwable rather than Exception means Errors raised by the delegate, such as a
      // NoClassDefFoundError, also go through logging before rethrowIfNecessary sees them.
      utils.logException("TechnologyDetectionIntrospection.JettyHttpClientSend", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void TomcatStartEnter(Object thisObject) {
    try {
      originalIntrospection.TomcatStartEnter(thisObject);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.TomcatStartEnter", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void NettyServerBootstrapDoBindEnter(Object thisObject) {
    try {
      originalIntrospection.NettyServerBootstrapDoBindEnter(thisObject);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.NettyServerBootstrapDoBindEnter", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void NettyHttpRequestDecoderConstructorEnter(Object thisObject) {
    try {
      originalIntrospection.NettyHttpRequestDecoderConstructorEnter(thisObject);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.NettyHttpRequestDecoderConstructorEnter", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void NettyHttpClientOperationsExit(Object httpClientHandler) {
    try {
      originalIntrospection.NettyHttpClientOperationsExit(httpClientHandler);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.NettyHttpClientOperationsExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Takes no arguments, so there is nothing to check; the try block exists only to catch failures
   * inside the delegate.
   */
  @IntrospectionCall
  public static void WebLogicServerInitializeClassloaderExit() {
    try {
      originalIntrospection.WebLogicServerInitializeClassloaderExit();
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.WebLogicServerInitializeClassloaderExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void GlassfishStartEnter(Object thisObject) {
    try {
      originalIntrospection.GlassfishStartEnter(thisObject);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.GlassfishStartEnter", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * One of the three hooks here that guard against a null argument before delegating.
   */
  @IntrospectionCall
  public static void PlayStartEnter(Object application) {
    try {
      // A null application skips the delegate entirely: the parameter name is logged and the hook
      // returns normally, so the instrumented code sees no exception. The check sits inside the
      // try, so a failure in logFailedNullCheck is itself caught and logged below.
      if (application == null) {
        utils.logFailedNullCheck("application");
        return;
      }
      originalIntrospection.PlayStartEnter(application);
    } catch (Throwable ex) {
      // Reached when the delegate throws for a non-null application, or when the null-check
      // logging above throws.
      utils.logException("TechnologyDetectionIntrospection.PlayStartEnter", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void MongoConstructorEnter(Object mongo) {
    try {
      originalIntrospection.MongoConstructorEnter(mongo);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.MongoConstructorEnter", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void MongoBufferProviderConstructorEnter(Object bufferProvider) {
    try {
      originalIntrospection.MongoBufferProviderConstructorEnter(bufferProvider);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.MongoBufferProviderConstructorEnter", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Both strings are forwarded with no null or empty check, so the delegate receives them exactly
   * as the hook site supplied them.
   */
  @IntrospectionCall
  public static void TibcoPeVersionConstructorExit(String component, String version) {
    try {
      originalIntrospection.TibcoPeVersionConstructorExit(component, version);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.TibcoPeVersionConstructorExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void TibcoStartCommandConfigureExit(Object configurationObj) {
    try {
      originalIntrospection.TibcoStartCommandConfigureExit(configurationObj);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.TibcoStartCommandConfigureExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void AkkaStaticConstructorExit(String version) {
    try {
      originalIntrospection.AkkaStaticConstructorExit(version);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.AkkaStaticConstructorExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void ApacheSolrStaticConstructorExit(Class<?> apacheSolrCoreClass) {
    try {
      originalIntrospection.ApacheSolrStaticConstructorExit(apacheSolrCoreClass);
    } catch (Throwable ex) {
      // The class argument is not inspected here; a null or unexpected class only surfaces if the
      // delegate throws on it.
      utils.logException("TechnologyDetectionIntrospection.ApacheSolrStaticConstructorExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void MuleEsbStaticConstructorExit(Class<?> muleContainerClass) {
    try {
      originalIntrospection.MuleEsbStaticConstructorExit(muleContainerClass);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.MuleEsbStaticConstructorExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Receives a Throwable as ordinary data and hands it to the delegate; t itself is never rethrown
   * here.
   */
  @IntrospectionCall
  public static void logAkkaException(Throwable t) {
    try {
      originalIntrospection.logAkkaException(t);
    } catch (Throwable ex) {
      // Logged under this method's own label, so a failure while reporting t is distinguishable in
      // the log from t itself.
      utils.logException("TechnologyDetectionIntrospection.logAkkaException", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectAkkaHttpClient(Class<?> httpClass) {
    try {
      originalIntrospection.DetectAkkaHttpClient(httpClass);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectAkkaHttpClient", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectAkkaHttpServer(Class<?> connectHttpClass) {
    try {
      originalIntrospection.DetectAkkaHttpServer(connectHttpClass);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectAkkaHttpServer", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void WebmethodsServerSetRunning(boolean flag) {
    try {
      originalIntrospection.WebmethodsServerSetRunning(flag);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.WebmethodsServerSetRunning", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void LinkerdMainEnter() {
    try {
      originalIntrospection.LinkerdMainEnter();
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.LinkerdMainEnter", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Guards against null like PlayStartEnter, so a null tracerImpl never reaches the delegate.
   */
  @IntrospectionCall
  public static void OpenTracingImplConstructor(Object tracerImpl) {
    try {
      if (tracerImpl == null) {
        utils.logFailedNullCheck("tracerImpl");
        return;
      }
      originalIntrospection.OpenTracingImplConstructor(tracerImpl);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.OpenTracingImplConstructor", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void OpenCensusGetTracer(Class<?> tracingClass) {
    try {
      originalIntrospection.OpenCensusGetTracer(tracingClass);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.OpenCensusGetTracer", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void OpenTelemetryConstructorExit(Object thisObject) {
    try {
      // Unlike ProductConfigConstructorExit and ASVersionConstructorExit, which pass thisObject
      // straight through, this hook stops on null. The literal "thisObject" handed to
      // logFailedNullCheck matches the parameter name, so renaming the parameter means updating
      // the string.
      if (thisObject == null) {
        utils.logFailedNullCheck("thisObject");
        return;
      }
      originalIntrospection.OpenTelemetryConstructorExit(thisObject);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.OpenTelemetryConstructorExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectApacheSynapse(Class<?> clazz) {
    try {
      originalIntrospection.DetectApacheSynapse(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectApacheSynapse", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectGRPC(Class<?> clazz) {
    try {
      originalIntrospection.DetectGRPC(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectGRPC", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void ApacheCamelStaticCtorExit(Class<?> apacheCamelClass) {
    try {
      originalIntrospection.ApacheCamelStaticCtorExit(apacheCamelClass);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.ApacheCamelStaticCtorExit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void JdkHttpServerStart() {
    try {
      originalIntrospection.JdkHttpServerStart();
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.JdkHttpServerStart", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * async and majorVersion are forwarded with no range or consistency check, so a majorVersion of
   * 0 or a negative value reaches the delegate unchanged.
   */
  @IntrospectionCall
  public static void DetectApacheHttpClientVersion(Class<?> clazz, boolean async, int majorVersion) {
    try {
      originalIntrospection.DetectApacheHttpClientVersion(clazz, async, majorVersion);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectApacheHttpClientVersion", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Mirrors logAkkaException: t is passed on as data, and only a throwable raised by the delegate
   * is logged and offered to rethrowIfNecessary.
   */
  @IntrospectionCall
  public static void logApacheHttpClientDetectionException(Throwable t) {
    try {
      originalIntrospection.logApacheHttpClientDetectionException(t);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.logApacheHttpClientDetectionException", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectCTGClientVersion(Object request) {
    try {
      originalIntrospection.DetectCTGClientVersion(request);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectCTGClientVersion", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Same shape as the other throwable-reporting hooks; if the delegate throws while handling t,
   * the label below identifies this method, not the source of t.
   */
  @IntrospectionCall
  public static void LogCTGVersionDetectionException(Throwable t) {
    try {
      originalIntrospection.LogCTGVersionDetectionException(t);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.LogCTGVersionDetectionException", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectCTGServerVersion(Class<?> clazz) {
    try {
      originalIntrospection.DetectCTGServerVersion(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectCTGServerVersion", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * The request object is forwarded without a null check, so any null handling happens in the
   * delegate.
   */
  @IntrospectionCall
  public static void DetectOkHttpClientVersion(Object request) {
    try {
      originalIntrospection.DetectOkHttpClientVersion(request);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectOkHttpClientVersion", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectTruffleVersion(Object context) {
    try {
      originalIntrospection.DetectTruffleVersion(context);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectTruffleVersion", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectSpringWebFluxHttpClient(Class<?> exchangeFunctionClazz) {
    try {
      originalIntrospection.DetectSpringWebFluxHttpClient(exchangeFunctionClazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectSpringWebFluxHttpClient", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Takes the version first and the client object second, and passes both to the delegate in that
   * same order.
   */
  @IntrospectionCall
  public static void DetectNingAsyncHttpClient(int majorVersion, Object httpClient) {
    try {
      originalIntrospection.DetectNingAsyncHttpClient(majorVersion, httpClient);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectNingAsyncHttpClient", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectUndertowIO(Object undertow) {
    try {
      originalIntrospection.DetectUndertowIO(undertow);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectUndertowIO", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectReactorCore(Class<?> clazz) {
    try {
      originalIntrospection.DetectReactorCore(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectReactorCore", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectIbmMqClient(Class<?> clazz) {
    try {
      originalIntrospection.DetectIbmMqClient(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectIbmMqClient", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectKafkaProducerClient(Class<?> kafkaClientClass) {
    try {
      originalIntrospection.DetectKafkaProducerClient(kafkaClientClass);
    } catch (Throwable ex) {
      // The producer and consumer hooks log under separate labels, so a failure in one can be told
      // apart from a failure in the other even though both take a class argument.
      utils.logException("TechnologyDetectionIntrospection.DetectKafkaProducerClient", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectKafkaConsumerClient(Class<?> kafkaClientClass) {
    try {
      originalIntrospection.DetectKafkaConsumerClient(kafkaClientClass);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectKafkaConsumerClient", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectRabbitMqConnectionFactoryStaticCtor(Class<?> connectionFactoryClazz) {
    try {
      originalIntrospection.DetectRabbitMqConnectionFactoryStaticCtor(connectionFactoryClazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectRabbitMqConnectionFactoryStaticCtor", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectJedisClientStaticCtor(Class<?> protocolClazz) {
    try {
      originalIntrospection.DetectJedisClientStaticCtor(protocolClazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectJedisClientStaticCtor", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectLettuceClientStaticCtor(Class<?> clientClass) {
    try {
      originalIntrospection.DetectLettuceClientStaticCtor(clientClass);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectLettuceClientStaticCtor", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectCassandraSessionStaticCtor(Class<?> sessionClass) {
    try {
      originalIntrospection.DetectCassandraSessionStaticCtor(sessionClass);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectCassandraSessionStaticCtor", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectElasticSearch(Object bootstrap) {
    try {
      originalIntrospection.DetectElasticSearch(bootstrap);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectElasticSearch", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectCassandraDaemonStaticCtor(Class<?> clazz) {
    try {
      originalIntrospection.DetectCassandraDaemonStaticCtor(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectCassandraDaemonStaticCtor", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * majorVersion is forwarded as a raw int with no validation, for example 3 or -1 both reach the
   * delegate as given.
   */
  @IntrospectionCall
  public static void DetectAWSSDKClientBuilderStaticCtor(Class<?> clazz, int majorVersion) {
    try {
      originalIntrospection.DetectAWSSDKClientBuilderStaticCtor(clazz, majorVersion);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectAWSSDKClientBuilderStaticCtor", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectApacheLog4j(Class<?> clazz) {
    try {
      originalIntrospection.DetectApacheLog4j(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectApacheLog4j", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectQuarkusStaticRun(Class<?> clazz) {
    try {
      originalIntrospection.DetectQuarkusStaticRun(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectQuarkusStaticRun", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectQOSLogback(Class<?> clazz) {
    try {
      originalIntrospection.DetectQOSLogback(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectQOSLogback", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectVertxHttpClient(Object httpClient) {
    try {
      originalIntrospection.DetectVertxHttpClient(httpClient);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectVertxHttpClient", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectRxJava(Class<?> clazz) {
    try {
      originalIntrospection.DetectRxJava(clazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectRxJava", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * The delegate receives nothing but the fact that this hook ran, so the only way this wrapper
   * can fail is through an exception inside the delegate.
   */
  @IntrospectionCall
  public static void DetectRSocketClient() {
    try {
      originalIntrospection.DetectRSocketClient();
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectRSocketClient", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Identical in shape to DetectRSocketClient; the two log under separate labels, so a failure in
   * one can be told apart from a failure in the other.
   */
  @IntrospectionCall
  public static void DetectRSocketServer() {
    try {
      originalIntrospection.DetectRSocketServer();
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectRSocketServer", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  @IntrospectionCall
  public static void DetectSpringBootApplication(Class<?> bootSpringApplicationClazz) {
    try {
      originalIntrospection.DetectSpringBootApplication(bootSpringApplicationClazz);
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.DetectSpringBootApplication", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * No arguments and no null guard; the wrapper adds only the catch, log and rethrow decision
   * around the delegate call.
   */
  @IntrospectionCall
  public static void JdkHttpClientStaticInit() {
    try {
      originalIntrospection.JdkHttpClientStaticInit();
    } catch (Throwable ex) {
      utils.logException("TechnologyDetectionIntrospection.JdkHttpClientStaticInit", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }

  /**
   * Follows the same delegate, log and rethrow pattern as every hook above, including a label
   * string that matches the delegate method name.
   */
  @IntrospectionCall
  public static void JBossLogManagerStaticCtor(Class<?> loggerClass) {
    try {
      originalIntrospection.JBossLogManagerStaticCtor(loggerClass);
    } catch (Throwable ex) {
      // The label ends with the delegate's method name exactly, and that name is what identifies
      // this hook when reading the log.
      utils.logException("TechnologyDetectionIntrospection.JBossLogManagerStaticCtor", null, ex);
      utils.rethrowIfNecessary(ex);
    }
  }
}
