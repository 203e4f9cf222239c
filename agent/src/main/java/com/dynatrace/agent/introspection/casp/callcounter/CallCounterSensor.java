/*
 * Eagerly created singleton sensor for call counting. Its constructor registers the call-counter
 * key, flag and logging prefix, then applies the current configuration at once. Debug mode follows
 * the call-counter debug flag rather than any stored setting.
 */
package com.dynatrace.agent.introspection.casp.callcounter;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

final class CallCounterSensor extends Sensor {

    private static final CallCounterSensor instance = new CallCounterSensor();

    public static CallCounterSensor get() {
        return instance;
    }

    private CallCounterSensor() {
        super(SensorConstants.KEY_JAVA_CASP_CALLCOUNTER, SensorConstants.FLAG_CASP_CALLCOUNTER, -1, "caspcllcnt");
        sensorConfigurationChanged();
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugCaspCallCounterIntrospectionJava;
    }

}
