/*
 * Creates a heap dump by looking up dumpHeap(String, boolean) on the given MBean's runtime class
 * and invoking it with the path and live flag.
 */
package com.dynatrace.agent.util.memorydump;

import java.lang.reflect.Method;

public class SunHeapDumpHandler extends HeapDumpHandler {

	private static final String HOTSPOT_BEAN_HEAP_DUMP_METHOD = "dumpHeap";

	private final Object hotspotMBean;

	public SunHeapDumpHandler(Object hotspotMBean) {
		this.hotspotMBean = hotspotMBean;
	}

	@Override
	public void dumpHeap(String targetFilePath, boolean live) throws MemoryDumpException {
		try {

			Class<?> clazz = hotspotMBean.getClass();
			// The lookup happens on each call, so a missing method surfaces as a
			// MemoryDumpException after the file cleanup.
			Method method = clazz.getMethod(HOTSPOT_BEAN_HEAP_DUMP_METHOD, String.class, boolean.class);

			method.invoke(hotspotMBean, targetFilePath, live);

		} catch (Exception e) {
			// remove any incomplete dump file
			silentlyDeleteFile(targetFilePath);

			throw new MemoryDumpException(e);
		}
	}

}
