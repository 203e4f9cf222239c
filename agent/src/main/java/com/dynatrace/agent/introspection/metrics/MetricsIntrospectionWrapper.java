/*
 * Exposes static entry points annotated @IntrospectionCall, each delegating to one shared
 * MetricsIntrospection instance created when the class initializes. Every method follows the same
 * pattern: trace the call when the sensor is in debug mode, then forward the arguments unchanged.
 * On any Throwable, it logs the throwable under the qualified method name and lets
 * IntrospectionUtils decide whether to rethrow it. The static fields initialize in declaration
 * order, so sensor must be set before LOGGING_PREFIX and utils read it.
 */
package com.dynatrace.agent.introspection.metrics;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

public final class MetricsIntrospectionWrapper {
    /**
     * Fetched once when the class loads; every method here uses this sensor for its debug check
     * and for logging.
     */
    private static final Sensor sensor = MetricsSensor.get();
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * A single instance serves all calls. MetricsIntrospection declares only static constants as
     * fields, so sharing it adds no instance state.
     */
    private static final MetricsIntrospection originalIntrospection = new MetricsIntrospection();

    /**
     * Throwing here keeps the class purely static; even reflective construction fails.
     */
    private MetricsIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * Tracing here is in addition to any tracing inside the delegate. The hook's own guards still
     * decide whether it does any work.
     */
    @IntrospectionCall
    public static void RegisterSpecialMBeanServer(final MBeanServer server) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "RegisterSpecialMBeanServer", null);
            }
            originalIntrospection.RegisterSpecialMBeanServer(server);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.RegisterSpecialMBeanServer", null, ex);
            // The throwable is always logged first; rethrowIfNecessary then decides whether it
            // escapes to the instrumented caller.
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void RegisterUnmonitoredMBeanServer(final MBeanServer server) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "RegisterUnmonitoredMBeanServer", null);
            }
            originalIntrospection.RegisterUnmonitoredMBeanServer(server);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.RegisterUnmonitoredMBeanServer", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The arguments are passed through untouched; null checks, if any, happen only in the
     * delegate.
     */
    @IntrospectionCall
    public static void RegisterMBean(final MBeanServer mBeanServer, final ObjectInstance objectInstance) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "RegisterMBean", null);
            }
            originalIntrospection.RegisterMBean(mBeanServer, objectInstance);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.RegisterMBean", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void CreateMBean(final MBeanServer mBeanServer, final ObjectInstance objectInstance) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "CreateMBean", null);
            }
            originalIntrospection.CreateMBean(mBeanServer, objectInstance);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.CreateMBean", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * A null objectName reaches the delegate as-is, whose debug log path is the only place that
     * reads it.
     */
    @IntrospectionCall
    public static void UnregisterMBean(final MBeanServer mBeanServer, final ObjectName objectName) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "UnregisterMBean", null);
            }
            originalIntrospection.UnregisterMBean(mBeanServer, objectName);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.UnregisterMBean", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void RegisterMBeanJBoss(final ObjectInstance objectInstance) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "RegisterMBeanJBoss", null);
            }
            originalIntrospection.RegisterMBeanJBoss(objectInstance);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.RegisterMBeanJBoss", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void UnregisterMBeanJBoss(final ObjectName objectName) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "UnregisterMBeanJBoss", null);
            }
            originalIntrospection.UnregisterMBeanJBoss(objectName);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.UnregisterMBeanJBoss", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * In debug mode, JettyServerStart is traced twice: once here and again by the unconditional
     * traceMethodCall at the start of the delegate.
     */
    @IntrospectionCall
    public static void JettyServerStart(final Object server) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "JettyServerStart", null);
            }
            originalIntrospection.JettyServerStart(server);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.JettyServerStart", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Forwards to the delegate, which consults only debugDisablePmiJava, not agent initialization
     * or capture.
     */
    @IntrospectionCall
    public static void RegisterPmiRegistry(final Class<?> pmiRegistry) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "RegisterPmiRegistry", null);
            }
            originalIntrospection.RegisterPmiRegistry(pmiRegistry);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.RegisterPmiRegistry", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void RegisterPmiModule(final Object pmiModuleObject) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "RegisterPmiModule", null);
            }
            originalIntrospection.RegisterPmiModule(pmiModuleObject);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.RegisterPmiModule", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The delegate's own catch already logs its failures, so this catch sees mainly errors from
     * the tracing call.
     */
    @IntrospectionCall
    public static void UnregisterPmiModule(final Object pmiModuleObject) {
        try {
            if (sensor.isDebug()) {
                Logger.traceMethodCall(sensor, MetricsIntrospection.class, "UnregisterPmiModule", null);
            }
            originalIntrospection.UnregisterPmiModule(pmiModuleObject);
        } catch (final Throwable ex) {
            utils.logException("MetricsIntrospection.UnregisterPmiModule", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }
}
