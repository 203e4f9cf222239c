/*
 * Receives callbacks from instrumented JMX, Jetty and PMI code and turns them into agent
 * bookkeeping. After their guards, the MBean register, create and unregister hooks all do the same
 * thing: they send a change notice to both JMX metrics providers held in MetricsProcessState. The
 * MBean-server hooks instead record the server in the shared mBeanServerRegistry. JettyServerStart
 * attaches a jetty-jmx MBeanContainer bound to the platform MBean server through reflection; only
 * if that succeeds does it add a StatisticsHandler and per-connector statistics beans. Errors in
 * the hook bodies are caught and logged rather than thrown back to the caller.
 */
package com.dynatrace.agent.introspection.metrics;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.MetricsProcessState;
import com.dynatrace.agent.measures.pmi.PmiMetricsProvider;
import com.dynatrace.agent.util.ExceptionHelper;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.ReflectionFacade;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

/**
 * Introspection for metrics collection.
 */
public final class MetricsIntrospection {

  /**
   * Reference to jetty-jmx MBeanContainer that is used as a marker to check if JMX has already been enabled.
   */
  private static final String CLASS_MBEAN_CONTAINER = "org.eclipse.jetty.jmx.MBeanContainer";
  private static final String CLASS_HANDLER = "org.eclipse.jetty.server.Handler";
  private static final String CLASS_STATISTICS_HANDLER = "org.eclipse.jetty.server.handler.StatisticsHandler";
  private static final String CLASS_SERVER_CONNECTOR = "org.eclipse.jetty.server.ServerConnector";
  private static final String CLASS_CONNECTOR_STATISTICS = "org.eclipse.jetty.server.ConnectorStatistics";
  private static final String CLASS_ECLIPSE_JETTY_START_MAIN = "org.eclipse.jetty.start.Main";

  /**
   * Skipped before agent initialization and for a null server. Unlike the MBean hooks, this is not
   * gated on isCapture, so servers are still recorded in the registry while capture is off.
   */
  public void RegisterSpecialMBeanServer(final MBeanServer server) {
    if (!Agent.isInitialized()) return;
    if (server == null) return;
    try {
      if (MetricsSensor.get().isDebug()) {
        Logger.logDebug("metrics   ", "Register special MBean server " + server);
      }

      MetricsProcessState.mBeanServerRegistry.registerSpecialMBeanServerInstance(server);
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "internal error in RegisterSpecialMBeanServer", t);
    }
  }

  /**
   * Uses the same guards as RegisterSpecialMBeanServer, but registers the server through the
   * registry's unmonitored-instance call.
   */
  public void RegisterUnmonitoredMBeanServer(final MBeanServer server) {
    if (!Agent.isInitialized()) return;
    if (server == null) return;
    try {
      if (MetricsSensor.get().isDebug()) {
        Logger.logDebug("metrics   ", "Register unmonitored MBean server " + server);
      }

      MetricsProcessState.mBeanServerRegistry.registerUnmonitoredMBeanServerInstance(server);
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "internal error in RegisterUnmonitoredMBeanServer", t);
    }
  }

  /**
   * Only a change notice leaves this method; neither provider receives the bean or the server.
   * mBeanServer is dereferenced only inside the debug branch, where a null value ends in the catch
   * below.
   */
  public void RegisterMBean(final MBeanServer mBeanServer, final ObjectInstance objectInstance) {
    if (!Agent.isInitialized()) return;
    if (!MetricsSensor.get().isCapture()) return;
    if (objectInstance == null) return;
    try {
      if (DebugFlags.debugMetricsJava) {
        final ObjectName objectName = objectInstance.getObjectName();
        final String serverName = mBeanServer.getClass().getName();
        final String beanName = objectName.getCanonicalName();
        Logger.logDebug("metrics   ", "Register MBean " + beanName + " VIA " + serverName);
      }

      // Both provider versions get the notice. Dropping either call would leave that provider
      // without it.
      MetricsProcessState.jmxMetricsProviderV1.notifyMBeansChanged();
      MetricsProcessState.jmxMetricsProviderV2.notifyMBeansChanged();
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in RegisterMBean", t);
    }
  }

  public void CreateMBean(final MBeanServer mBeanServer, final ObjectInstance objectInstance) {
    if (!Agent.isInitialized()) return;
    if (!MetricsSensor.get().isCapture()) return;
    if (objectInstance == null) return;
    try {
      if (DebugFlags.debugMetricsJava) {
        final ObjectName objectName = objectInstance.getObjectName();
        final String serverName = mBeanServer.getClass().getName();
        final String beanName = objectName.getCanonicalName();
        Logger.logDebug("metrics   ", "Create MBean " + beanName + " VIA " + serverName);
      }

      MetricsProcessState.jmxMetricsProviderV1.notifyMBeansChanged();
      MetricsProcessState.jmxMetricsProviderV2.notifyMBeansChanged();
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in CreateMBean", t);
    }
  }

  /**
   * There is no null check on objectName. It is read only in the debug log, where a null value
   * ends in the catch; with debug off, the notices still go out.
   */
  public void UnregisterMBean(final MBeanServer mBeanServer, final ObjectName objectName) {
    if (!Agent.isInitialized()) return;
    if (!MetricsSensor.get().isCapture()) return;
    try {
      if (DebugFlags.debugMetricsJava) {
        final String serverName = mBeanServer.getClass().getName();
        final String beanName = objectName.getCanonicalName();
        Logger.logDebug("metrics   ", "Unregister MBean " + beanName + " VIA " + serverName);
      }

      MetricsProcessState.jmxMetricsProviderV1.notifyMBeansChanged();
      MetricsProcessState.jmxMetricsProviderV2.notifyMBeansChanged();
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in UnregisterMBean", t);
    }
  }

  /**
   * Variant without an MBeanServer argument, with the same guards and the same two notices as
   * RegisterMBean.
   */
  public void RegisterMBeanJBoss(final ObjectInstance objectInstance) {
    if (!Agent.isInitialized()) return;
    if (!MetricsSensor.get().isCapture()) return;
    if (objectInstance == null) return;
    try {
      if (DebugFlags.debugMetricsJava) {
        final ObjectName objectName = objectInstance.getObjectName();
        final String beanName = objectName.getCanonicalName();
        Logger.logDebug("metrics   ", "Register " + beanName + " VIA JBoss");
      }

      MetricsProcessState.jmxMetricsProviderV1.notifyMBeansChanged();
      MetricsProcessState.jmxMetricsProviderV2.notifyMBeansChanged();
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in RegisterMBeanJBoss", t);
    }
  }

  public void UnregisterMBeanJBoss(final ObjectName objectName) {
    if (!Agent.isInitialized()) return;
    if (!MetricsSensor.get().isCapture()) return;
    try {
      if (DebugFlags.debugMetricsJava) {
        final String beanName = objectName.getCanonicalName();
        Logger.logDebug("metrics   ", "Unregister " + beanName + " VIA JBoss");
      }

      MetricsProcessState.jmxMetricsProviderV1.notifyMBeansChanged();
      MetricsProcessState.jmxMetricsProviderV2.notifyMBeansChanged();
    } catch (Throwable t) {
      // The replace turns the text into "Internal error in UnregisterMBeanJBoss".
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in UnregisterMBean".replace("UnregisterMBean", "UnregisterMBeanJBoss"), t);
    }
  }

  /**
   * Unlike the MBean hooks, this is not gated on Agent.isInitialized or isCapture, and the trace
   * call sits outside any try.
   */
  public void JettyServerStart(final Object server) {
    Logger.traceMethodCall(MetricsSensor.get(), MetricsIntrospection.class, "JettyServerStart");

    try {
      // make sure that jetty-jmx.jar is in classpath
      server.getClass().getClassLoader().loadClass(CLASS_MBEAN_CONTAINER);
    } catch (final Throwable t) {
      // This branch is reached when the class is not visible to the server's loader. It is also
      // reached when server is null, because getClass then throws inside the try. Both cases end
      // quietly with an info line.
      Logger.log(Logger.LogLevel.INFO, "metrics   ", "Cannot find class MBeanContainer. jetty-jmx.jar is probably not in classpath");
      return;
    }

    final boolean isJmxEnabled = enableJmx(server);

    // if JMX has been enabled we also enable the StatisticsHandler and connector statistics
    if (isJmxEnabled) {
      enableStatisticsHandler(server);
      enableConnectorStatistics(server);
    }
  }

  /**
   * Returns true when a container was already attached or has just been attached. Returns false
   * when embedded detection vetoes it, the constructor is missing, or any reflective step throws.
   */
  private static boolean enableJmx(final Object server) {
    try {
      // check whether we are running jetty embedded
      if (!DebugFlags.debugEnableJettyJmxEmbeddedJava && isEmbeddedJetty()) {
        // Embedded servers are left alone unless debugEnableJettyJmxEmbeddedJava is set; the flag
        // also skips the stack walk entirely.
        return false;
      }

      // if JMX is already enabled do nothing
      final Object beansObject = Reflection.getPropertyValue(server, "getBeans");
      // getBeans is read reflectively. A result that is not a List, including null, skips this
      // check, and a new container is created.
      if (beansObject instanceof List) {
        final List beans = (List) beansObject;
        for (final Object bean : beans) {
          // The match is on the exact class name, so a subclass of MBeanContainer is not treated
          // as already present.
          if (bean != null && bean.getClass().getName().equals(CLASS_MBEAN_CONTAINER)) {
            // JMX for Jetty is already enabled
            return true;
          }
        }
      }

      // Create an MBeanContainer for the platform MBean server and attach it to the Jetty server
      final Class<?> classServer = server.getClass();
      // Loaded through the server's own class loader so that the container class and the server
      // share the same Jetty classes.
      final Class<?> classMBeanContainer = classServer.getClassLoader().loadClass(CLASS_MBEAN_CONTAINER);

      final Constructor<?> constructor;
      try {
        // Only a public constructor taking one MBeanServer is supported. If it is missing, the
        // method logs a warning and returns false.
        constructor = classMBeanContainer.getConstructor(MBeanServer.class);
      } catch (final NoSuchMethodException e) {
        Logger
            .log(
                Logger.LogLevel.WARNING,
                "metrics   ",
                "Abort auto enablement of JMX for Jetty: Could not find constructor of MBeanContainer.");
        return false;
      }

      final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
      final Object mBeanContainer = constructor.newInstance(mbs);

      // Without a start method the container is simply added as a bean; otherwise it is started
      // and registered as a listener on the server's container.
      final Method start = Reflection.findMethod(classMBeanContainer, "start");
      if (start == null) {
        final Method addBean = ReflectionFacade.getMethod(classServer, "addBean", Object.class);
        addBean.invoke(server, mBeanContainer);
      } else {
        // The order is: start, then listener registration, then addBean(Object, boolean) with
        // true. A null container skips all three steps.
        final Object container = Reflection.getPropertyValue(server, "getContainer");
        if (container != null) {
          start.invoke(mBeanContainer);

          // The listener interface comes from the container's own loader, because getMethod needs
          // the exact parameter type that class declares.
          final Class<?> classListener = container
              .getClass()
              .getClassLoader()
              .loadClass("org.eclipse.jetty.util.component.Container$Listener");

          final Method addEventListener = ReflectionFacade.getMethod(
              container.getClass(),
              "addEventListener",
              classListener);
          addEventListener.invoke(container, mBeanContainer);

          final Method addBean = ReflectionFacade.getMethod(classServer, "addBean", Object.class, boolean.class);
          addBean.invoke(server, mBeanContainer, true);
        }
      }
    } catch (final Throwable t) {
      // Any reflective failure lands here and yields false, including exceptions thrown by the
      // invoked Jetty methods. With false, no statistics are enabled.
      Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Caught while trying to enable JMX", t);
      return false;
    }

    return true;
  }

  /**
   * Checks whether we are running Jetty embedded or not.
   *
   * @return {@code true} if we are running jetty embedded, {@code false} otherwise.
   */
  private static boolean isEmbeddedJetty() {
    // The bottom frame of a fresh exception's stack is the current thread's entry point; if it is
    // not Jetty's start Main, the server counts as embedded. Example: a server started from an
    // application's own main method has that main at the bottom, so the result is true. An empty
    // stack array makes the index throw, and enableJmx's catch then returns false.
    final Exception e = new Exception();
    final StackTraceElement[] stackTraceElements = e.getStackTrace();
    final boolean result = !CLASS_ECLIPSE_JETTY_START_MAIN.equals(stackTraceElements[stackTraceElements.length - 1]
        .getClassName());

    if (DebugFlags.debugMetricsJava) {
      final String traceToString = ExceptionHelper.stackTraceToString(e);
      Logger.logDebugF("metrics   ", "isEmbeddedJetty: %b, stacktrace: %s", result, traceToString);
    }

    return result;
  }

  private static void enableStatisticsHandler(final Object server) {
    try {
      final Class<?> classServer = server.getClass();

      // Get hold of the original Handler
      final Object handler = Reflection.getPropertyValue(server, "getHandler");
      // A null handler leaves the server unchanged. The exact-name check means a StatisticsHandler
      // subclass already in place is not recognised.
      if (handler != null && !handler.getClass().getName().equals(CLASS_STATISTICS_HANDLER)) {
        final Class<?> classHander = classServer.getClassLoader().loadClass(CLASS_HANDLER);
        final Class<?> classStatisticsHandler = classServer.getClassLoader().loadClass(CLASS_STATISTICS_HANDLER);
        // newInstance needs an accessible no-argument constructor; otherwise it throws into the
        // catch below.
        final Object statisticsHandler = classStatisticsHandler.newInstance();

        // Try to call public void addHandler (Handler handler) first - if the original handler represented a HandlerCollection

        final Method addHandler = Reflection.findPublicMethod(handler.getClass(),
            "addHandler",
            classHander);

        if (addHandler != null) {
          addHandler.invoke(handler, statisticsHandler);
        } else {
          // Found no HandlerCollection - wrap the server's handler in the statistics handler

          final Method statisticsSetHandler = Reflection.findPublicMethod(classStatisticsHandler, "setHandler",
              classHander);

          final Method serverSetHandler = Reflection.findPublicMethod(classServer, "setHandler", classHander);

          // If either setHandler method is missing, nothing is changed and no error is logged.
          if (statisticsSetHandler != null && serverSetHandler != null) {
            // The old handler is set on the wrapper before the wrapper replaces it on the server.
            // This way the server never holds a StatisticsHandler without a child.
            statisticsSetHandler.invoke(statisticsHandler, handler);
            serverSetHandler.invoke(server, statisticsHandler);
          }
        }
      }
    } catch (final Throwable t) {
      Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Caught while trying to enable StatisticsHandler", t);
    }
  }

  /**
   * getConnectors must return an array and getBeans a Collection; otherwise the connector is
   * passed over. Only connectors named exactly ServerConnector are touched. A ConnectorStatistics
   * is added only when none is present, so running this twice still leaves one per connector. An
   * exception on one connector stops the loop for all later ones.
   */
  private static void enableConnectorStatistics(final Object server) {
    try {
      // Add a ConnectorStatistics bean to each ServerConnector that does not have one yet

      final Object connectorsObject = Reflection.getPropertyValue(server, "getConnectors");
      if (connectorsObject != null && connectorsObject.getClass().isArray()) {
        final Object[] connectors = (Object[]) connectorsObject;

        for (final Object connector : connectors) {
          if (connector != null && connector.getClass().getName().equals(CLASS_SERVER_CONNECTOR)) {
            final Object beansObject = Reflection.getPropertyValue(connector, "getBeans");
            if (beansObject instanceof Collection) {
              final Collection beans = (Collection) beansObject;

              boolean hasConnectorStatistics = false;
              for (final Object bean : beans) {
                if (bean != null && bean.getClass().getName().equals(CLASS_CONNECTOR_STATISTICS)) {
                  hasConnectorStatistics = true;
                  break;
                }
              }

              if (!hasConnectorStatistics) {
                final Class<?> classConnectorStatistics = server.getClass().getClassLoader()
                    .loadClass(CLASS_CONNECTOR_STATISTICS);
                final Object connectorStatistics = classConnectorStatistics.newInstance();

                final Method addBean = ReflectionFacade.getMethod(connector.getClass(), "addBean", Object.class);
                addBean.invoke(connector, connectorStatistics);
              }
            }
          }
        }
      }
    } catch (final Throwable t) {
      Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, "metrics   ", "Caught while trying to enable ConnectorStatistics", t);
    }
  }

  /**
   * Unlike the MBean hooks, this does not check Agent initialization or capture; only
   * debugDisablePmiJava turns it off.
   */
  public void RegisterPmiRegistry(Class<?> pmiRegistry) {
    if (DebugFlags.debugDisablePmiJava)
      return;

    if (DebugFlags.debugPmiJava)
      Logger.logDebug("pmi       ", "Register PmiRegistry");

    try {
      PmiMetricsProvider.registerPmiRegistry(pmiRegistry);
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in RegisterPmiRegistry", t);
    }
  }

  /**
   * Has the same flag gate as RegisterPmiRegistry but writes no debug line.
   */
  public void RegisterPmiModule(Object pmiModuleObject) {
    if (DebugFlags.debugDisablePmiJava)
      return;

    try {
      PmiMetricsProvider.registerPmiModule(pmiModuleObject);
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in RegisterPmiModule", t);
    }
  }

  /**
   * Counterpart of RegisterPmiModule, with the same flag gate and error handling.
   */
  public void UnregisterPmiModule(Object pmiModuleObject) {
    if (DebugFlags.debugDisablePmiJava)
      return;

    try {
      PmiMetricsProvider.unregisterPmiModule(pmiModuleObject);
    } catch (Throwable t) {
      MetricsSensor.get().logException(Logger.LogLevel.WARNING, "Internal error in UnregisterPmiModule", t);
    }
  }
}
