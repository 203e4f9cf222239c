/*
 * Holds the single MB sensor instance, created at class load with its key, flag, id and logging
 * prefix. Its debug output is switched by the MB introspection debug flag.
 */
package com.dynatrace.agent.introspection.mb;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.constants.SensorConstants;

public final class MbSensor extends Sensor {

    private static final MbSensor instance = new MbSensor();

    private MbSensor() {
        super(SensorConstants.KEY_JAVA_MB, SensorConstants.FLAG_MB, SensorConstants.SENSOR_ID_MB, "mb        ");
    }

    public static MbSensor get() {
        return instance;
    }

    @Override
    public boolean isDebug() {
        return DebugFlags.debugMbIntrospectionJava;
    }
}
