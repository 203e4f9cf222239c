/*
 * Implements ConfigInterface by declaring every value read, child lookup, complex-value write and
 * default mapping as a native method, so each call goes straight into native code through JNI.
 * recycle is the only method with a Java body, and that body is empty.
 */
package com.dynatrace.agent.config.nativeapi;

import com.dynatrace.agent.config.core.ConfigInterface;

/**
 * Implementation of the native config interface - it simply forwards to a bunch of native methods.
 */
public class ConfigInterfaceNative implements ConfigInterface {

    @Override
    public native boolean getValueBool(int hiveHandle, int hiveRevision, String valuePath);
    
    @Override
    public native long getValueNumber(int hiveHandle, int hiveRevision, String valuePath);

    @Override
    public native String getValueString(int hiveHandle, int hiveRevision, String valuePath);

    /**
     * Child enumeration pairs with getChildName: a caller reads the count for a path, then asks
     * for names by index, presumably from 0 up to the count.
     */
    @Override
    public native long getChildCount(int hiveHandle, int hiveRevision, String valuePath);

    @Override
    public native String getChildName(int hiveHandle, int hiveRevision, String valuePath, long childIndex);

    /**
     * The class holds no fields, so there is nothing on the Java side to release and recycling has
     * no effect.
     */
    @Override
    public void recycle() {
    }

    /**
     * Unlike the reads above, the writes and mappings take no hive revision, only the hive handle.
     */
    @Override
    public native void setComplex(int hiveHandle, String name, int nodeType, int precedence, String jsonValue);

    @Override
    public native void mapNumberWithDefault(int hiveHandle, String name, String path, long defaultValue);

    @Override
    public native void mapBoolWithDefault(int hiveHandle, String name, String path, boolean defaultValue);

    @Override
    public native void mapStringWithDefault(int hiveHandle, String name, String path, String defaultValue);
}
