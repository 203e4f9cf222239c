/*
 * Exposes the request headers of the Ning async HTTP client, or of the Netty header objects it
 * uses, through the HttpEntryAccessor interface by reading them reflectively. newAccessor inspects
 * the source object's runtime class and picks one of several strategies in a fixed order. Plain
 * maps and Ning header maps go to MapEntryAccessor. Netty headers, or whatever a getHeaders getter
 * returns, are wrapped in this class, which calls names() and getAll(String) reflectively.
 */
package com.dynatrace.agent.introspection.http;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

class NingRequestHeaderAccessor implements HttpIntrospection.HttpEntryAccessor {

  private static final ReflectiveInvoker invoker = HttpSensor.get().getReflectiveInvoker();
  private final Object httpHeaders;

  private NingRequestHeaderAccessor(Object httpHeaders) {
    this.httpHeaders = httpHeaders;
  }

  @Override
  public Set<String> getKeys() {
    // Calls names() reflectively on the wrapped header object; a null result becomes an empty set,
    // so callers never receive null.
    Set<?> names = invoker.getMethod(Set.class, httpHeaders, "names").invoke();
    if (names != null) {
      return (Set<String>) names;
    }
    return Collections.emptySet();
  }

  @Override
  public List<String> getValues(String key) {
    if (httpHeaders != null) {
      // Calls getAll(String) reflectively with the key and returns its list as is, which may
      // itself be null.
      return invoker.getMethod(List.class, httpHeaders, "getAll", String.class).invoke(key);
    }
    return Collections.emptyList();
  }

  public static HttpIntrospection.HttpEntryAccessor newAccessor(Object source) {
    // source must be non-null, since getClass() on null throws NullPointerException before any
    // check runs.
    String className = source.getClass().getName();
    if (DebugFlags.debugHttpTaggingJava) {
      Logger.logDebug(
          "httpclient",
          Logger.Padding.INFO,
          "NingRequestHeaderAccessor#newAccessor - " + className);
    }

    // Checked first, so a Map is wrapped directly even when its class name would match a later
    // rule.
    if (source instanceof Map) {
      return new MapEntryAccessor((Map) source);
    }
    if (className.startsWith("com.ning.http.client") && className.endsWith("Headers")) {
      Map<?, ?> headerMap = invoker.invokeGetter(Map.class, source, "getHeaders");
      // A null map falls through to the later rules instead of returning an empty accessor.
      if (headerMap != null) {
        return new MapEntryAccessor((Map) headerMap);
      }
    }
    // contains rather than startsWith, so the Netty package may appear after a prefix in the class
    // name.
    if (className.contains("io.netty.handler.codec.http")
        && className.endsWith("Headers")) {
      return new NingRequestHeaderAccessor(source);
    }
    // Last resort: any object with a getHeaders getter has its result wrapped reflectively.
    Object httpHeaders = invoker.invokeGetter(Object.class, source, "getHeaders");
    if (httpHeaders != null) {
      return new NingRequestHeaderAccessor(httpHeaders);
    }
    // Used when no rule yields headers.
    return MapEntryAccessor.EMPTY;
  }
}
