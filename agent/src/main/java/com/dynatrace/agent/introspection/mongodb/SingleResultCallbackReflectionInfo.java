package com.dynatrace.agent.introspection.mongodb;

/**
 * Value of {@link SingleResultCallbackClassValue}.
 */
final class SingleResultCallbackReflectionInfo {

	/**
	 * The interface to proxy.
	 */
    final Class<?> singleResultCallBackInfoInterface;

    /**
     * Holds the interface resolved from the callback's own loader, so the proxy implements the
     * type the driver expects.
     */
    protected SingleResultCallbackReflectionInfo(Class<?> singleResultCallBackInfoInterface) {
        this.singleResultCallBackInfoInterface = singleResultCallBackInfoInterface;
    }

}
