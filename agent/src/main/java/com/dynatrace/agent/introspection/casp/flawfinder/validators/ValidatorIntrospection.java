/*
 * Records that a tainted value went through a validation method. It does nothing unless
 * vulnerability detection is on and the tracker already holds taint info for the validated
 * sequence. In that case it passes the value, its taint info, the sanitization type mapped from
 * the numeric id and the method id to the tracker.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.validators;

import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.TaintedObjectsTracker;
import com.dynatrace.agent.introspection.casp.flawfinder.attacks.protocol.ProtobufEnums;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;

public class ValidatorIntrospection {
    private static TaintedObjectsTracker taintedObjectsTracker = TaintedObjectsTracker.get();
    public void ValidateCharSequence(long methodId, CharSequence validated, CharSequence original, int validationTypeId) {
        if (!FlawFinderSensor.get().isVulnerabilityDetectionEnabled()) {
            return;
        }
        TaintInfo taintInfo = taintedObjectsTracker.getTaintInfo(validated);
        if (taintInfo == null) {
            return;
        }
        taintedObjectsTracker.trackValidation(validated, taintInfo, ProtobufEnums.SANITIZATION_TYPE.fromNumericValue(validationTypeId), methodId);
    }

    /**
     * Replaces the static tracker that every instance shares, so it affects all later calls.
     */
    public static void setTaintedObjectsTracker(TaintedObjectsTracker tracker) {
        taintedObjectsTracker = tracker;
    }
}
