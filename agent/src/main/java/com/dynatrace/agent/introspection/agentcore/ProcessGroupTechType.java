/*
 * Lists the technologies the agent can report, each with the display name used when reporting.
 * TechnologyDetectionIntrospectionUtils reads typeString to build its info and warning messages
 * and passes it to Agent.addProcessGroupTech. Changing a display string therefore changes both
 * what is logged and what is recorded for that technology.
 */
package com.dynatrace.agent.introspection.agentcore;

public enum ProcessGroupTechType {
	AKKA("Akka"),
	APACHE_CAMEL("Apache Camel"),
	APACHE_HTTP_CLIENT_SYNC("Apache HTTP Client sync"),
	APACHE_HTTP_CLIENT_ASYNC("Apache HTTP Client async"),
	APACHE_SOLR("Apache Solr"),
	APACHE_SYNAPSE("Apache Synapse"),
	CTG("CTG"),
	GLASSFISH("GlassFish"),
	GRPC("GRPC"),
	JAVA("Java"),
	JBOSS("JBoss"),
	JBOSS_EAP("JBoss EAP"),
	JDK_HTTP_SERVER("JDK HTTP Server"),
	JETTY("Jetty"),
	LINKERD("Linkerd"),
	MONGODB_CLIENT("MongoDB-client"),
	MULE_ESB("Mule ESB"),
	NETTY("Netty"),
	OKHTTP("OkHttp Http Client"),
	OPEN_CENSUS("OpenCensus"),
	OPEN_LIBERTY("Open Liberty"),
	OPEN_TELEMETRY("OpenTelemetry"),
	OPEN_TRACING("OpenTracing"),
	PLAY("Play Framework"),
	RSOCKET("RSocket"),
	TIBCO("Tibco BW"),
	TOMCAT("Tomcat"),
	WEBLOGIC("WebLogic"),
	WEBMETHODS_IS("WEBMETHODS IS"),
	WEBSPHERE("WebSphere"),
	WEBSPHERE_LIBERTY("WebSphere Liberty"),
	WILDFLY("WildFly"),
	GRAAL_TRUFFLE("Graal Truffle"),
	SPRING("Spring"),
	SCALA("Scala"),
	ASYNC_HTTP_CLIENT("AsyncHttpClient"),
	UNDERTOW_IO("undertow.io"),
	REACTOR_CORE("reactor-core"),
	IBM_MQ("IBM MQ"),
	KAFKA("Kafka"),
	RABBITMQ("RabbitMQ"),
	REDIS("Redis"),
	CASSANDRA("Cassandra"),
	ELASTICSEARCH("Elasticsearch"),
	AWSLAMBDA("AWSLambda"),
	APACHE_LOG4J("Apache Log4j"),
	QOS_LOGBACK("QOS Logback"),
	VERTX("Vertx"),
	RXJAVA("RxJava"),
	JDK_HTTP_CLIENT("JDK HTTP Client"),
	QUARKUS("Quarkus"),
	JBOSS_LOGMANAGER("JBoss LogManager");

	/**
	 * Package-private so the reporting helpers in this package can read it directly. In the shown
	 * code this string, not the constant name, is what reaches the logs and
	 * Agent.addProcessGroupTech.
	 */
	final String typeString;

	ProcessGroupTechType(String typeString) {
		this.typeString = typeString;
	}
}
