/*
 * Indexes attribute rules by source type and then by source name, so that a captured name maps to
 * every attribute id configured for it. The builder in ServletSensorConfig fills the index through
 * addAttributeId while parsing. ServletState queries it through lookupAttributeIds once for each
 * captured header, parameter or session attribute.
 */
package com.dynatrace.agent.introspection.servlet;

import com.dynatrace.agent.introspection.shared.webrequest.WebRequestAttributeSourceType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

final class ServletScaLookup {
	/**
	 * The outer map is fixed to three source types and cannot be changed. The inner name maps stay
	 * mutable and grow as rules are added.
	 */
	private final Map<WebRequestAttributeSourceType, Map<String, ArrayList<ServletSca>>> lookupTable;
	
	public ServletScaLookup() {
		Map<WebRequestAttributeSourceType, Map<String, ArrayList<ServletSca>>> map = new EnumMap<WebRequestAttributeSourceType, Map<String,ArrayList<ServletSca>>>(WebRequestAttributeSourceType.class);
		map.put(WebRequestAttributeSourceType.PARAMETER, new HashMap<String, ArrayList<ServletSca>>());
		map.put(WebRequestAttributeSourceType.SESSIONATTRIBUTE, new HashMap<String, ArrayList<ServletSca>>());
		map.put(WebRequestAttributeSourceType.REQUESTHEADER, new HashMap<String, ArrayList<ServletSca>>());
		lookupTable = Collections.unmodifiableMap(map);
	}
  
	public void addAttributeId(ServletSca sca) {
		WebRequestAttributeSourceType sourceType = sca.getSourceType();
		// Rejects null and any type that isScaType refuses before the table is accessed, because
		// only the three pre-populated types have an inner map.
		if (sourceType == null || !sourceType.isScaType()) {
			throw new IllegalArgumentException("only request parameters, request headers, and session attributes can be SCAs; got source type " + sourceType + " for attributeId " + sca.getAttributeId());
		}
		
		String sourceName = sca.getSourceName();
		
		ArrayList<ServletSca> al = lookupTable.get(sourceType).get(sourceName);
		if (al == null) {
			al = new ArrayList<ServletSca>();
			lookupTable.get(sourceType).put(sourceName, al);
		}
		// Duplicates are kept: two rules with the same type and name both go into the list, and
		// both are returned by a lookup.
		al.add(sca);
	}
	
	public ArrayList<ServletSca> lookupAttributeIds(WebRequestAttributeSourceType sourceType, String sourceName) {
		if (sourceType == null || !sourceType.isScaType()) {
			throw new IllegalArgumentException("only request parameters, request headers, and session attributes can be SCAs; got source type " + sourceType);
		}
		
		ArrayList<ServletSca> ss = lookupTable.get(sourceType).get(sourceName);
		
		// A hit returns the stored list itself, not a copy. A miss returns a fresh empty list, so
		// callers can iterate without a null check.
		return ss == null ? new ArrayList<ServletSca>() : ss;
	}
	
}
