/*
 * Reports the Kafka client version as a consumer or producer edition by calling the static
 * AppInfoParser.getVersion through the client class's loader. Each edition has its own detector,
 * created on its first call and reused for every later call. Both detectors take the tech type,
 * the null check and the version lookup from a common base and differ only in the edition string.
 */
package com.dynatrace.agent.introspection.agentcore;

import com.dynatrace.agent.util.Reflection;

public class KafkaVersionDetection {
	private static KafkaConsumerVersionDetector consumerDetector;
	private static KafkaProducerVersionDetector producerDetector;

	/**
	 * The consumer and producer detectors are independent, so detecting one edition does not
	 * affect detection of the other.
	 */
	public static void detectKafkaConsumerClient(Class<?> kafkaClientClass) {
		if (consumerDetector == null) {
			consumerDetector = new KafkaConsumerVersionDetector();
		}
		consumerDetector.performDetection(kafkaClientClass);
	}

	public static void detectKafkaProducerClient(Class<?> kafkaClientClass) {
		if (producerDetector == null) {
			producerDetector = new KafkaProducerVersionDetector();
		}
		producerDetector.performDetection(kafkaClientClass);
	}

	private abstract static class KafkaBaseVersionDetector extends BaseVersionDetector<Class<?>> {
		@Override
		protected ProcessGroupTechType getProcessGroupTechType() {
			return ProcessGroupTechType.KAFKA;
		}

		@Override
		boolean matches(Class<?> kafkaClientClass) {
			return kafkaClientClass != null;
		}

		protected static String readKafkaClientVersion(Class<?> kafkaClientClass) throws ClassNotFoundException {
			// Loading through the client class's loader finds the AppInfoParser bundled with that
			// client; if it is absent, ClassNotFoundException propagates out to the base detector.
			Class<?> appInfoParserClass = kafkaClientClass.getClassLoader().loadClass("org.apache.kafka.common.utils.AppInfoParser");
			Object versionValue = Reflection.invokePublicMethod(appInfoParserClass, "getVersion");
			// A non-String result becomes a null version.
			return versionValue instanceof String ? (String)versionValue : null;
		}
	}

	private static final class KafkaConsumerVersionDetector extends KafkaBaseVersionDetector {
		private KafkaConsumerVersionDetector() {}

		@Override
		protected void performDetectionInternal(Class<?> kafkaClientClass) throws Throwable {
			String kafkaClientVersion = readKafkaClientVersion(kafkaClientClass);
			reportVersion(kafkaClientVersion);
		}

		@Override
		protected String getEdition() {
			return TechTypeEdition.CONSUMER.getEditionString();
		}
	}

	private static final class KafkaProducerVersionDetector extends KafkaBaseVersionDetector {
		private KafkaProducerVersionDetector() {}

		@Override
		protected void performDetectionInternal(Class<?> kafkaClientClass) throws Throwable {
			String kafkaClientVersion = readKafkaClientVersion(kafkaClientClass);
			reportVersion(kafkaClientVersion);
		}

		@Override
		protected String getEdition() {
			return TechTypeEdition.PRODUCER.getEditionString();
		}
	}
}
