/*
 * Works out how to read a JMS destination class's name. The class is checked first for a queue
 * interface that has getQueueName, then for a topic interface that has getTopicName. The found
 * method is stored together with the type Queue or Topic and a flag telling whether the class also
 * implements the matching temporary interface.
 */
package com.dynatrace.agent.introspection.messaging.jms.support;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.messaging.jms.MessagingJmsConstants;
import com.dynatrace.agent.util.ClassUtils;
import com.dynatrace.agent.util.Reflection;

import java.lang.reflect.Method;

/**
 * Value classes for destination name in JMS sensors.
 */
class JmsDestinationNameClassValue extends com.dynatrace.agent.util.classvalue.ClassValue<JmsDestinationNameTypeData> {

    @Override
    protected JmsDestinationNameTypeData initialize(Class<?> cls) {

        // check if it's a Queue
        Class<?> queueInterface = ClassUtils.findFirstImplementedInterface(cls, MessagingJmsConstants.QUEUE_CLASS_NAMES);
        if (queueInterface != null) {
            Method getQueueNameMethod = Reflection.findMethod(cls, "getQueueName");
            // A queue class without getQueueName is not rejected here; it falls through to the
            // topic check.
            if (getQueueNameMethod != null) {
                Class<?> temporaryQueueInterface = ClassUtils.findFirstImplementedInterface(cls, MessagingJmsConstants.TEMPORARY_QUEUE_CLASS_NAMES);
                return new JmsDestinationNameTypeData(getQueueNameMethod, "Queue", temporaryQueueInterface != null);
            }
        }

        // check if it's a Topic
        Class<?> topicInterface = ClassUtils.findFirstImplementedInterface(cls, MessagingJmsConstants.TOPIC_CLASS_NAMES);
        if (topicInterface != null) {
            Method getTopicNameMethod = Reflection.findMethod(cls, "getTopicName");
            if (getTopicNameMethod != null) {
                Class<?> temporaryTopicInterface = ClassUtils.findFirstImplementedInterface(cls, MessagingJmsConstants.TEMPORARY_TOPIC_CLASS_NAMES);
                return new JmsDestinationNameTypeData(getTopicNameMethod, "Topic", temporaryTopicInterface != null);
            }
        }

        // A class matching neither check is logged and gets null, so callers must handle a missing
        // entry.
        Logger.log(Logger.LogLevel.INFO, "jms       ", "    JmsDestinationNameClassValue#initialize empty for class \"" + cls.getName() + "\"");

        // give up
        return null;
    }
}
