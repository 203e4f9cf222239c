/*
 * Adapts a Netty HTTP/2 headers object to HttpHeaderAccessor by calling its names and getAll
 * methods reflectively; both methods are looked up once in the constructor. Names and values
 * arrive as CharSequence and are converted to String, and null elements are dropped. A missing
 * method or a null result yields an empty list instead of an error.
 */
package com.dynatrace.agent.introspection.netty;

import com.dynatrace.agent.introspection.shared.webrequest.HttpHeaderAccessor;
import com.dynatrace.agent.util.reflector.invoker.MethodAccessorInterface;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class NettyH2RequestHeaderAccessor implements HttpHeaderAccessor {

	private final MethodAccessorInterface<Set> getKeysMethod;
	private final MethodAccessorInterface<List> getEntriesMethod;

	NettyH2RequestHeaderAccessor(Object httpHeaders, ReflectiveInvoker invoker) {
		getKeysMethod = NettyReflectionUtil.findMethod(invoker, Set.class, httpHeaders, "names", true);
		getEntriesMethod = NettyReflectionUtil.findMethod(invoker, List.class, httpHeaders, "getAll", true, Object.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterable<String> getKeys() {
		if (!getKeysMethod.exists()) {
			return Collections.emptyList();
		}
		Set<? extends CharSequence> headerKeyAsciiStrings = getKeysMethod.invoke();
		if (headerKeyAsciiStrings == null) {
			return Collections.emptyList();
		}

		// A HashSet drops names whose text is equal, so two distinct CharSequence objects spelling
		// the same name appear once.
		Set<String> headerKeyStrings = new HashSet<String>();
		for (CharSequence headerKeyAsciiString : headerKeyAsciiStrings) {
			if (headerKeyAsciiString != null) {
				headerKeyStrings.add(headerKeyAsciiString.toString());
			}
		}
		return headerKeyStrings;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Iterable<String> getEntries(String key) {
		if (!getEntriesMethod.exists()) {
			return Collections.emptyList();
		}
		List<? extends CharSequence> headerValueAsciiStrings = getEntriesMethod.invoke(key);
		if (headerValueAsciiStrings == null) {
			return Collections.emptyList();
		}

		// An ArrayList keeps the value order and any repeated values, unlike the key set.
		List<String> headerValueStrings = new ArrayList<String>();
		for (CharSequence headerValueAsciiString : headerValueAsciiStrings) {
			if (headerValueAsciiString != null) {
				headerValueStrings.add(headerValueAsciiString.toString());
			}
		}
		return headerValueStrings;
	}
}
