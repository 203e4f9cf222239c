/*
 * Maps OpenTelemetry instrumentation library names to the agent's own sensors. A fixed table,
 * built once at class load, lists for each sensor the library names it covers, without the
 * "io.opentelemetry." prefix. determineCorrespondingOASensors cuts that prefix off and collects
 * every sensor whose set contains the rest. One name can map to several sensors. For example,
 * "akka-http-10.0" is listed under both HttpSensor and AkkaHTTPSensor.
 */
package com.dynatrace.agent.introspection.span.opentelemetry;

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
   * The prefix "io.opentelemetry." is 17 characters long.
   */
  private static final int IO_OPENTELEMETRY_LENGTH = "io.opentelemetry.".length();
  /**
   * Built during class initialization, so the agent option read inside buildSensorMappings takes
   * effect only with the value it has at that moment.
   */
  static final Map<Sensor, Set<String>> SENSOR_MAPPINGS = buildSensorMappings();

  @Nonnull
  public static Set<Sensor> determineCorrespondingOASensors(String instrumentationLibraryName) {
    // Names shorter than 17 characters give an empty set. For longer names the first 17 characters
    // are dropped whatever they are. A null name throws NullPointerException at length().
    if (instrumentationLibraryName.length() < IO_OPENTELEMETRY_LENGTH) {
      return Collections.emptySet();
    }

    // "io.opentelemetry.jdbc" becomes "jdbc", which matches only the JdbcSensor set. A name of
    // exactly "io.opentelemetry." becomes the empty string and matches nothing.
    String strippedLibraryName = instrumentationLibraryName.substring(IO_OPENTELEMETRY_LENGTH);

    // A fresh mutable set per call. Being a set, it holds each sensor once even if several of its
    // names could match.
    Set<Sensor> correspondingOASensors = new HashSet<>();

    // A linear scan over every sensor and every name, comparing exact strings, so a name matches
    // only if its spelling and version suffix are identical.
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
   * Keys are the sensor singletons returned by each get(). Each sensor is put once, so no entry
   * overwrites another.
   */
  private static Map<Sensor, Set<String>> buildSensorMappings() {
    Map<Sensor, Set<String>> sensorMapping = new HashMap<>();

    sensorMapping.put(
        ServletSensor.get(),
        CollectionUtils.newHashSet(new String[] {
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
            "undertow-1.4"}));

    sensorMapping.put(
        HttpSensor.get(),
        CollectionUtils.newHashSet(new String[] {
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
            "spring-webflux-5.3"}));

    sensorMapping.put(
        WebServiceSensor.get(),
        CollectionUtils.newHashSet(new String[] {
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
            "spring-ws-2.0"}));

    // "akka-http-10.0" also appears in the HttpSensor set, so that library name yields both
    // sensors.
    sensorMapping.put(AkkaHTTPSensor.get(), CollectionUtils.newHashSet(new String[] {"akka-http-10.0"}));

    sensorMapping.put(CqlSensor.get(), CollectionUtils.newHashSet(new String[] {"cassandra-3.0", "cassandra-4.0", "cassandra-4.4"}));

    sensorMapping.put(
        KafkaSensor.get(),
        CollectionUtils.newHashSet(new String[] {
            "kafka-clients",
            "kafka-clients-0.11",
            "kafka-clients-2.6",
            "kafka-streams-0.11",
            "reactor-kafka-1.0",
            "spring-kafka-2.7"}));

    sensorMapping.put(GRPCSensor.get(), CollectionUtils.newHashSet(new String[] {"grpc-1.6"}));

    sensorMapping.put(
        JdbcSensor.get(),
        CollectionUtils.newHashSet(new String[] {
            "apache-dbcp-2.0", "c3p0-0.9", "jdbc", "orcale-ucp-11.2", "tomcat-jdbc", "vibur-dbcp-11.0"}));

    sensorMapping.put(
        RmiSensor.get(),
        CollectionUtils.newHashSet(new String[] {"rmi", "spring-rmi-4.0"}));

    // The JMS set always holds the two javax-era names. The Jakarta-era names "jms-3.0" and
    // "spring-jms-6.0" are added only when the option disabling Jakarta JMS introspection is off.
    Set<String> mappingsJmsSensor = CollectionUtils.newHashSet(new String[] {"jms-1.1", "spring-jms-2.0"});
    if (!AgentOptions.optionDisableJakartaJmsIntrospectionNative) {
        mappingsJmsSensor.add("jms-3.0");
        mappingsJmsSensor.add("spring-jms-6.0");
    }
    sensorMapping.put(
            JmsSensor.get(),
            mappingsJmsSensor);

    sensorMapping.put(MongoDbSensor.get(),
            CollectionUtils.newHashSet(new String[] {"mongo-3.1"}));

    sensorMapping.put(NettySensor.get(),
            CollectionUtils.newHashSet(new String[] {"netty-3.8", "netty-4.0", "netty-4.1"}));

    sensorMapping.put(
            AmqpSensor.get(),
            CollectionUtils.newHashSet(new String[] {"rabbitmq-2.7", "spring-rabbit-1.0"}));

    sensorMapping.put(
            RedisSensor.get(),
            CollectionUtils.newHashSet(new String[] {"jedis-1.4", "jedis-3.0", "jedis-4.0", "lettuce-5.1"}));

    // The map is wrapped read-only, so put or remove on SENSOR_MAPPINGS throws
    // UnsupportedOperationException.
    return Collections.unmodifiableMap(sensorMapping);
  }
}
