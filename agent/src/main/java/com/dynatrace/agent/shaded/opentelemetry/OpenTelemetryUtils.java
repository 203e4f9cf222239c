/*
 * Maps OpenTelemetry instrumentation names to the agent sensors that cover the same technology. A
 * fixed table, built once when the class is initialized, pairs each sensor with the
 * instrumentation names it corresponds to. determineCorrespondingOASensors drops the first
 * seventeen characters of a given name and collects every sensor whose set contains the rest. One
 * name can map to several sensors, and a name found in no set yields an empty result.
 */
package com.dynatrace.agent.shaded.opentelemetry;

import com.dynatrace.agent.AgentOptions;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.akka.http.AkkaHTTPSensor;
import com.dynatrace.agent.introspection.cql.CqlSensor;
import com.dynatrace.agent.introspection.externalcalls.redis.RedisSensor;
import com.dynatrace.agent.introspection.grpc.GRPCSensor;
import com.dynatrace.agent.introspection.http.HttpSensor;
import com.dynatrace.agent.introspection.jdbc.bootstrap.JdbcSensor;
import com.dynatrace.agent.introspection.messaging.amqp.AmqpSensor;
import com.dynatrace.agent.introspection.messaging.jms.JmsSensor;
import com.dynatrace.agent.introspection.messaging.kafka.KafkaSensor;
import com.dynatrace.agent.introspection.mongodb.MongoDbSensor;
import com.dynatrace.agent.introspection.netty.NettySensor;
import com.dynatrace.agent.introspection.rmi.bootstrap.RmiSensor;
import com.dynatrace.agent.introspection.servlet.ServletSensor;
import com.dynatrace.agent.introspection.webservice.WebServiceSensor;
import com.dynatrace.agent.util.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

public class OpenTelemetryUtils {

  /**
   * Length of the <B>io.opentelemetry.</B> prefix that precedes the original sensor name in
   * OpenTelemetry instrumentation names.
   */
  private static final int IO_OPENTELEMETRY_LENGTH = 17;

  /**
   * Shared, read-only table; because it is filled during class initialization, options consulted
   * while building it are read only at that moment.
   */
  static final Map<Sensor, Set<String>> SENSOR_MAPPINGS = buildSensorMappings();

  @Nonnull
  public static Set<Sensor> determineCorrespondingOASensors(
      final String instrumentationLibraryName) {
    // Names shorter than the prefix cannot match. Only the prefix's length is skipped; its text is
    // not compared. A name of exactly 17 characters leaves an empty string, which appears in no
    // set, so it also yields an empty result.
    if (instrumentationLibraryName.length() < IO_OPENTELEMETRY_LENGTH) {
      return Collections.emptySet();
    }
    // Use substring to strip io.opentelemetry. prefix.
    final String strippedLibraryName = instrumentationLibraryName.substring(IO_OPENTELEMETRY_LENGTH);
    // A fresh set per call, so callers may modify the result without affecting the table or other
    // callers.
    final Set<Sensor> correspondingOASensors = new HashSet<>();
    // Every sensor is checked, not just the first hit, so akka-http-10.0 returns both HttpSensor
    // and AkkaHTTPSensor.
    for (Map.Entry<Sensor, Set<String>> sensorMapping : SENSOR_MAPPINGS.entrySet()) {
      for (String otelSensorName : sensorMapping.getValue()) {
        if (strippedLibraryName.equals(otelSensorName)) {
          correspondingOASensors.add(sensorMapping.getKey());
        }
      }
    }
    return correspondingOASensors;
  }

  /**
   * Each put keys one sensor; a name may appear under more than one key, which is what lets a
   * lookup return several sensors.
   */
  private static Map<Sensor, Set<String>> buildSensorMappings() {
    final Map<Sensor, Set<String>> sensorMapping = new HashMap<>();

    sensorMapping.put(
        ServletSensor.get(),
        CollectionUtils.newHashSet(
            "jetty-8.0",
            "jetty-11.0",
            "jsp-2.3",
            "liberty",
            "liberty-20.0",
            "servlet-2.2",
            "servlet-3.0",
            "servlet-5.0",
            "servlet-javax-common",
            "tomcat-7.0",
            "tomcat-10.0",
            "undertow-1.4"));
    sensorMapping.put(
        HttpSensor.get(),
        CollectionUtils.newHashSet(
            "akka-http-10.0",
            "apache-httpasyncclient-4.1",
            "apache-httpclient-2.0",
            "apache-httpclient-4.0",
            "apache-httpclient-4.3",
            "apache-httpclient-5.0",
            "async-http-client-1.9",
            "async-http-client-2.0",
            "google-http-client-1.19",
            "http-url-connection",
            "java-http-client",
            "jaxrs-client-1.1",
            "jaxrs-client-2.0",
            "jaxrs-client-2.0-resteasy-3.0",
            "jetty-httpclient-9.2",
            "okhttp-2.2",
            "okhttp-3.0",
            "reactor-netty-1.0",
            "spring-webflux-5.0",
            "spring-webflux-5.3"));
    sensorMapping.put(
        WebServiceSensor.get(),
        CollectionUtils.newHashSet(
            "cxf-jaxrs-3.2",
            "jaxrs-1.0",
            "jaxrs-1.0-common",
            "jaxrs-2.0-annotations",
            "jaxrs-2.0-common",
            "jaxrs-2.0-cxf-3.2",
            "jaxrs-2.0-jersey-2.0",
            "jaxrs-2.0-resteasy-3.0",
            "jaxrs-2.0-resteasy-3.1",
            "jaxrs-3.0-annotations",
            "jaxrs-3.0-jersey-3.0",
            "jaxrs-3.0-resteasy-6.0",
            "jaxrs-annotations-2.0",
            "jaxrs-annotations-3.0",
            "jaxws-2.0",
            "jaxws-2.0-axis2-1.6",
            "jaxws-2.0-cxf-3.0",
            "jaxws-2.0-metro-2.2",
            "jaxws-common",
            "jaxws-jws-api-1.1",
            "jersey-2.0",
            "resteasy-3.0",
            "resteasy-3.1",
            "resteasy-6.0",
            "spring-ws-2.0"));
    sensorMapping.put(
        AkkaHTTPSensor.get(),
        CollectionUtils.newHashSet("akka-http-10.0"));
    sensorMapping.put(
        CqlSensor.get(),
        CollectionUtils.newHashSet("cassandra-3.0", "cassandra-4.0", "cassandra-4.4"));
    sensorMapping.put(
        KafkaSensor.get(),
        CollectionUtils.newHashSet(
            "kafka-clients",
            "kafka-clients-0.11",
            "kafka-clients-2.6",
            "kafka-streams-0.11",
            "reactor-kafka-1.0",
            "spring-kafka-2.7"));
    sensorMapping.put(
        GRPCSensor.get(),
        CollectionUtils.newHashSet("grpc-1.6"));
    sensorMapping.put(
        JdbcSensor.get(),
        CollectionUtils.newHashSet(
            "apache-dbcp-2.0",
            "c3p0-0.9",
            "jdbc",
            "orcale-ucp-11.2",
            "tomcat-jdbc",
            "vibur-dbcp-11.0"));
    sensorMapping.put(
            RmiSensor.get(),
            CollectionUtils.newHashSet(
                    "rmi",
                    "spring-rmi-4.0"));
    final Set<String> mappingsJmsSensor = CollectionUtils.newHashSet("jms-1.1", "spring-jms-2.0");
    // The Jakarta JMS names are added only while Jakarta JMS native introspection is enabled. This
    // runs once during class initialization, so changing the option later does not alter the
    // mapping.
    if (!AgentOptions.optionDisableJakartaJmsIntrospectionNative) {
      mappingsJmsSensor.add("jms-3.0");
      mappingsJmsSensor.add("spring-jms-6.0");
    }
    sensorMapping.put(JmsSensor.get(), mappingsJmsSensor);
    sensorMapping.put(
        MongoDbSensor.get(),
        CollectionUtils.newHashSet("mongo-3.1"));
    sensorMapping.put(
        NettySensor.get(),
        CollectionUtils.newHashSet("netty-3.8", "netty-4.0", "netty-4.1"));
    sensorMapping.put(
        AmqpSensor.get(),
        CollectionUtils.newHashSet("rabbitmq-2.7", "spring-rabbit-1.0"));
    sensorMapping.put(
        RedisSensor.get(),
        CollectionUtils.newHashSet("jedis-1.4", "jedis-3.0", "jedis-4.0", "lettuce-5.1"));

    // Wrapped so the table cannot be changed through SENSOR_MAPPINGS.
    return Collections.unmodifiableMap(sensorMapping);
  }
}
