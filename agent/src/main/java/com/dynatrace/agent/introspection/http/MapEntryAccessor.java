/*
 * Adapts a header map to the HttpEntryAccessor interface by returning the map's key set and value
 * lists directly. The map is stored by reference, so later changes to it show through.
 */
package com.dynatrace.agent.introspection.http;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An implementation of {@link HttpIntrospection.HttpEntryAccessor} that wraps a {@link Map}.
 */
public class MapEntryAccessor implements HttpIntrospection.HttpEntryAccessor {
   /**
    * A shared accessor with no keys, for callers that have no headers.
    */
   static final HttpIntrospection.HttpEntryAccessor EMPTY = new MapEntryAccessor(Collections.<String, List<String>>emptyMap());


   private final Map<String, List<String>> headers;

   public MapEntryAccessor(Map<String, List<String>> headers) {
      this.headers = headers;
   }

   @Override
   public Set<String> getKeys() {
      return headers.keySet();
   }

   @Override
   public List<String> getValues(String key) {
      // Returns null for a key that is absent, as Map.get does.
      return headers.get(key);
   }


}
