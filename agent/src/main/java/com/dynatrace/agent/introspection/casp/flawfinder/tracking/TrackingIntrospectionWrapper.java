/*
 * Exposes the tracking operations of one shared TrackingIntrospection instance as static methods,
 * passing each call's arguments on unchanged and returning the delegate's result. All methods
 * except the two join methods put the delegate call inside a catch of Throwable. That catch logs
 * the failure under a "TrackingIntrospection.<method>" label, then lets
 * IntrospectionUtils.rethrowIfNecessary decide whether it propagates. If it does not propagate,
 * void methods return normally and value-returning methods return a fixed default. The static
 * fields are built once, in order, at class initialisation: the sensor supplies the logging
 * prefix, both feed the utils helper, and the delegate is shared by every caller and thread.
 */
package com.dynatrace.agent.introspection.casp.flawfinder.tracking;

import com.dynatrace.agent.Sensor;
import com.dynatrace.agent.introspection.IntrospectionCall;
import com.dynatrace.agent.introspection.IntrospectionUtils;
import com.dynatrace.agent.introspection.casp.flawfinder.FlawFinderSensor;
import com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo;

/**
 * Being final with a throwing private constructor, the class never has instances; all state lives
 * in the static fields below.
 */
public final class TrackingIntrospectionWrapper {

    /**
     * Static initialisers run in textual order, so this must stay first: the next two fields read
     * sensor. If it were moved below them, they would see null, class initialisation would fail
     * with an ExceptionInInitializerError, and every later use of the class would raise
     * NoClassDefFoundError.
     */
    private static final Sensor sensor = FlawFinderSensor.get();
    /**
     * The prefix is read once, when the class initialises. The field keeps that String even if the
     * sensor later reports a different prefix.
     */
    private static final String LOGGING_PREFIX = sensor.getLoggingPrefix();
    /**
     * One helper serves every method, both for logging and for the rethrow decision. It is built
     * from the two fields above, so it depends on their order.
     */
    private static final IntrospectionUtils utils = new IntrospectionUtils(sensor, LOGGING_PREFIX);
    /**
     * Every method routes to this single instance, so any state it keeps is shared across all call
     * sites and threads; this class adds no synchronisation around it.
     */
    private static final TrackingIntrospection originalIntrospection = new TrackingIntrospection();

    /**
     * The constructor throws even when reached through reflection, which guarantees the class is
     * only used through its static members.
     */
    private TrackingIntrospectionWrapper() {
        throw new RuntimeException("The constructor of generated Introspection Wrapper classes should never be called.");
    }

    /**
     * Returns the delegate's answer. If the delegate throws and the exception is not rethrown, the
     * result is false, so a failure looks to the caller like "may not capture" rather than an
     * error.
     */
    @IntrospectionCall
    public static boolean MayCapture() {
        try {
            // The result is stored and returned inside the try, so only exceptions raised by the
            // delegate call reach the catch.
            boolean retVal = originalIntrospection.MayCapture();

            return retVal;
        } catch (Throwable ex) {
            // The label is a hard-coded string and must be renamed along with the method so log
            // entries name the failing operation. Every method here passes null as the second
            // argument.
            utils.logException("TrackingIntrospection.MayCapture", null, ex);
            // If this returns without throwing, control falls through to the default return below;
            // whether it throws is decided by utils from ex alone.
            utils.rethrowIfNecessary(ex);
            // Fallback used only when the exception was swallowed.
            return false;
        }
    }
    /**
     * Forwards an Object source together with a caller-supplied TaintInfo. TrackCopyNoField below
     * is the same call without that argument.
     */
    @IntrospectionCall
    public static void TrackCopy(java.lang.Object source, com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo sourceTaintInfo, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackCopy(source, sourceTaintInfo, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackCopy", null, ex);
            // The method is void, so a swallowed failure returns normally and the caller cannot
            // tell it apart from success.
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void TrackCopyNoField(java.lang.Object source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackCopyNoField(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackCopyNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Here the source is typed CharSequence, whereas TrackAppendNoField below accepts any Object,
     * so only the field-less form takes sources that are not CharSequences.
     */
    @IntrospectionCall
    public static void TrackAppend(java.lang.CharSequence source, com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo sourceTaintInfo, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackAppend(source, sourceTaintInfo, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackAppend", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    @IntrospectionCall
    public static void TrackAppendNoField(java.lang.Object sourceObject, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackAppendNoField(sourceObject, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackAppendNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The char[] is handed over by reference; no copy is made here, so later changes to the array
     * are visible to the delegate if it keeps it.
     */
    @IntrospectionCall
    public static void TrackAppendCharArray(char[] source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackAppendCharArray(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackAppendCharArray", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The range arrives as a fromIndex/toIndex pair, while TrackAppendCharArrayWithRange below
     * takes a start and a length. Both are forwarded without any bounds check.
     */
    @IntrospectionCall
    public static void TrackAppendSubSequenceNoField(java.lang.Object source, int fromIndex, int toIndex, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackAppendSubSequenceNoField(source, fromIndex, toIndex, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackAppendSubSequenceNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Out-of-range indices are not caught before the call. Any exception the delegate raises over
     * them goes through the usual log-then-rethrowIfNecessary path.
     */
    @IntrospectionCall
    public static void TrackAppendCharArrayWithRange(char[] source, int fromIndex, int lengthOfRange, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackAppendCharArrayWithRange(source, fromIndex, lengthOfRange, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackAppendCharArrayWithRange", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * sourceA may be any CharSequence, but sourceB and target must be String. Concatenation has
     * only this field-less form.
     */
    @IntrospectionCall
    public static void TrackConcatNoField(java.lang.CharSequence sourceA, java.lang.String sourceB, java.lang.String target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackConcatNoField(sourceA, sourceB, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackConcatNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Returns the int the delegate computes from offset and the other arguments.
     */
    @IntrospectionCall
    public static int TrackStringConcatFactoryNoField(java.lang.CharSequence sourceString, java.lang.CharSequence target, int offset, long methodId, java.lang.String methodTag) {
        try {
            int retVal = originalIntrospection.TrackStringConcatFactoryNoField(sourceString, target, offset, methodId, methodTag);

            return retVal;
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackStringConcatFactoryNoField", null, ex);
            utils.rethrowIfNecessary(ex);
            // When the exception is swallowed the caller receives 0, which cannot be told apart
            // from a genuine result of 0.
            return 0;
        }
    }

    /**
     * optionalToIndex is a plain int, so how an absent end index is encoded is left to callers and
     * the delegate. This method adds only the TaintInfo argument to TrackSubStringNoField.
     */
    @IntrospectionCall
    public static void TrackSubString(java.lang.CharSequence source, com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo sourceTaintInfo, java.lang.CharSequence target, int fromIndex, int optionalToIndex, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackSubString(source, sourceTaintInfo, target, fromIndex, optionalToIndex, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackSubString", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Same arguments as TrackSubString minus the TaintInfo, forwarded in the same order.
     */
    @IntrospectionCall
    public static void TrackSubStringNoField(java.lang.CharSequence source, java.lang.CharSequence target, int fromIndex, int optionalToIndex, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackSubStringNoField(source, target, fromIndex, optionalToIndex, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackSubStringNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Has no TaintInfo variant; source and target are both forwarded as CharSequence.
     */
    @IntrospectionCall
    public static void ChangeCase(java.lang.CharSequence source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ChangeCase(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ChangeCase", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Paired with TrackTrimNoField below; the only difference is the caller-supplied TaintInfo.
     */
    @IntrospectionCall
    public static void TrackTrim(java.lang.CharSequence source, com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo sourceTaintInfo, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackTrim(source, sourceTaintInfo, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackTrim", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Exceptions take the same log-then-rethrowIfNecessary path as in the other void methods.
     */
    @IntrospectionCall
    public static void TrackTrimNoField(java.lang.CharSequence source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackTrimNoField(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackTrimNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Unlike the other methods, there is no try/catch here. Any Throwable from the delegate
     * reaches the caller directly, is not logged, and bypasses rethrowIfNecessary. The returned
     * String comes from the delegate, not from this class.
     */
    @IntrospectionCall
    public static java.lang.String TrackJoinArrayNoField(java.lang.CharSequence delimiter, java.lang.CharSequence[] elements, long methodId, java.lang.String methodTag) {
        // The delegate call sits outside any try block.
        String retVal = originalIntrospection.TrackJoinArrayNoField(delimiter, elements, methodId, methodTag);

        return retVal;
    }

    /**
     * The wildcard type accepts an Iterable of any CharSequence subtype, such as a List of String.
     * As with the array form, exceptions propagate unlogged.
     */
    @IntrospectionCall
    public static java.lang.String TrackJoinIterableNoField(java.lang.CharSequence delimiter, java.lang.Iterable<? extends java.lang.CharSequence> elements, long methodId, java.lang.String methodTag) {
        String retVal = originalIntrospection.TrackJoinIterableNoField(delimiter, elements, methodId, methodTag);

        return retVal;
    }

    /**
     * The byte array and the target are forwarded by reference.
     */
    @IntrospectionCall
    public static void ConvertByteArrayToString(byte[] source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ConvertByteArrayToString(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ConvertByteArrayToString", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * offset and length are forwarded unchecked, so an IndexOutOfBoundsException raised by the
     * delegate goes through the catch below.
     */
    @IntrospectionCall
    public static void ConvertByteArrayToStringWithOffset(byte[] source, int offset, int length, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ConvertByteArrayToStringWithOffset(source, offset, length, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ConvertByteArrayToStringWithOffset", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Both sides are CharSequence; nothing in this method checks whether source and target are the
     * same object.
     */
    @IntrospectionCall
    public static void ConvertStringToString(java.lang.CharSequence source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ConvertStringToString(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ConvertStringToString", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Byte-array to byte-array form; both arrays are passed by reference.
     */
    @IntrospectionCall
    public static void ConvertByteArrayToByteArray(byte[] source, byte[] target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ConvertByteArrayToByteArray(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ConvertByteArrayToByteArray", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The target is the byte array the caller already holds; this method returns nothing.
     */
    @IntrospectionCall
    public static void ConvertStringToByteArray(java.lang.CharSequence source, byte[] target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ConvertStringToByteArray(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ConvertStringToByteArray", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Whole-array form; the offset variant follows.
     */
    @IntrospectionCall
    public static void ConvertCharArrayToString(char[] source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ConvertCharArrayToString(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ConvertCharArrayToString", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * offset and count are forwarded unchecked, in the same order as received.
     */
    @IntrospectionCall
    public static void ConvertCharArrayToStringWithOffset(char[] source, int offset, int count, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ConvertCharArrayToStringWithOffset(source, offset, count, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ConvertCharArrayToStringWithOffset", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The target char[] is forwarded by reference, like the other array targets here.
     */
    @IntrospectionCall
    public static void ConvertStringToCharArray(java.lang.CharSequence source, char[] target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.ConvertStringToCharArray(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.ConvertStringToCharArray", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * target is typed String rather than CharSequence, and only oldChar is passed; the replacement
     * character never reaches the delegate.
     */
    @IntrospectionCall
    public static void TrackReplaceChar(java.lang.CharSequence source, com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo sourceTaintInfo, java.lang.String target, char oldChar, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackReplaceChar(source, sourceTaintInfo, target, oldChar, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackReplaceChar", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Same as TrackReplaceChar but without the TaintInfo argument.
     */
    @IntrospectionCall
    public static void TrackReplaceCharNoField(java.lang.CharSequence source, java.lang.String target, char oldChar, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackReplaceCharNoField(source, target, oldChar, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackReplaceCharNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The buffer is typed only as CharSequence, so this signature accepts any CharSequence
     * implementation, not just StringBuffer or StringBuilder.
     */
    @IntrospectionCall
    public static void TrackAppendReplacement(java.lang.String replacement, com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo replacementTaintInfo, java.lang.CharSequence stringBufferOrBuilder, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackAppendReplacement(replacement, replacementTaintInfo, stringBufferOrBuilder, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackAppendReplacement", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Field-less form of the call above; the replacement must be a String.
     */
    @IntrospectionCall
    public static void TrackAppendReplacementNoField(java.lang.String replacement, java.lang.CharSequence stringBufferOrBuilder, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackAppendReplacementNoField(replacement, stringBufferOrBuilder, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackAppendReplacementNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The source range (srcBegin, srcEnd) and the destination start (dstBegin) are not checked
     * against the lengths of source or target here.
     */
    @IntrospectionCall
    public static void TrackCharSequenceToCharArrayWithOffset(java.lang.CharSequence source, int srcBegin, int srcEnd, char[] target, int dstBegin, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackCharSequenceToCharArrayWithOffset(source, srcBegin, srcEnd, target, dstBegin, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackCharSequenceToCharArrayWithOffset", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The caller must supply both lengths; this method derives neither from source.
     */
    @IntrospectionCall
    public static void TrackCharSequenceSetLength(java.lang.CharSequence source, int oldLength, int newLength, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackCharSequenceSetLength(source, oldLength, newLength, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackCharSequenceSetLength", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Accepts any Object source with an explicit TaintInfo; paired with the NoField form below.
     */
    @IntrospectionCall
    public static void TrackUnclearTargetFromSource(java.lang.Object source, com.dynatrace.agent.introspection.casp.flawfinder.store.TaintInfo sourceTaintInfo, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackUnclearTargetFromSource(source, sourceTaintInfo, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackUnclearTargetFromSource", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The source is an Object, so non-CharSequence sources can be passed.
     */
    @IntrospectionCall
    public static void TrackUnclearTargetFromSourceNoField(java.lang.Object source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackUnclearTargetFromSourceNoField(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackUnclearTargetFromSourceNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The parameter is exactly Iterable<Object>, not a wildcard, so a List<String> does not
     * compile here without a cast, unlike the join method.
     */
    @IntrospectionCall
    public static void TrackUnclearTargetFromIterableSourceNoField(java.lang.Iterable<java.lang.Object> sources, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackUnclearTargetFromIterableSourceNoField(sources, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackUnclearTargetFromIterableSourceNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Java arrays are covariant, so a String[] is accepted as Object[] here, unlike the Iterable
     * form above.
     */
    @IntrospectionCall
    public static void TrackUnclearTargetFromArraySourceNoField(java.lang.Object[] sources, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackUnclearTargetFromArraySourceNoField(sources, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackUnclearTargetFromArraySourceNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * The direction is reversed compared with the methods above: one source feeds an array of
     * targets, and the array is passed by reference.
     */
    @IntrospectionCall
    public static void TrackUnclearArrayTargetFromSourceNoField(java.lang.Object source, java.lang.CharSequence[] targets, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackUnclearArrayTargetFromSourceNoField(source, targets, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackUnclearArrayTargetFromSourceNoField", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Only the target is forwarded; no source object is given to the delegate.
     */
    @IntrospectionCall
    public static void TrackUnclearModification(java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            originalIntrospection.TrackUnclearModification(target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackUnclearModification", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

    /**
     * Same as TrackUnclearModification, with a source object added in front of the target.
     */
    @IntrospectionCall
    public static void TrackUnclearModificationWithSource(java.lang.Object source, java.lang.CharSequence target, long methodId, java.lang.String methodTag) {
        try {
            // Arguments are passed through in the order received; a failure ends in the same catch
            // as the other void methods.
            originalIntrospection.TrackUnclearModificationWithSource(source, target, methodId, methodTag);
        } catch (Throwable ex) {
            utils.logException("TrackingIntrospection.TrackUnclearModificationWithSource", null, ex);
            utils.rethrowIfNecessary(ex);
        }
    }

}
