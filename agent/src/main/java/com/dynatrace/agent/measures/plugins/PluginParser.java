/*
 * Parses plugin definition strings as JSON and wraps each valid one in a RawPlugin tagged JMX or
 * PMI, returning them sorted by name. Each string is handled on its own: a null entry, unparsable
 * JSON, a missing name or type, or an unsupported type drops only that entry, with a warning for
 * all but the null entry. Any other exception is logged and likewise skips just that entry.
 */
package com.dynatrace.agent.measures.plugins;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.measures.plugins.RawPlugin.PluginType;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONParser;
import com.dynatrace.agent.util.json.JSONParser.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class PluginParser {

	private static final String pluginLogPrefix = "metrics   ";
	
	public static List<RawPlugin> parsePlugins(String[] plugins) {

		// A null array yields an empty list from Collections.emptyList, which cannot be modified.
		if(plugins == null) {
			return Collections.emptyList();
		}
		
		List<RawPlugin> res = new ArrayList<RawPlugin>();

		for (String plugin : plugins) {
			try {
				if(plugin == null) {
					continue;
				}

				JSONParser parser = new JSONParser();
				final JSONObject pluginContent;
	
				try {
					// Valid JSON whose root is not an object fails this cast and is caught by the
					// outer handler.
					pluginContent = (JSONObject) parser.parse(plugin);
				} catch (ParseException e) {
					Logger.log(Logger.LogLevel.WARNING, pluginLogPrefix, "Failed to parse plugin: " + e.getMessage() + "\n<<<\n" + plugin + "\n>>>");
					continue;
				}
				
				String pluginName = (String) pluginContent.get("name");
				if (pluginName == null) {
					Logger.log(Logger.LogLevel.WARNING, pluginLogPrefix, "Plugin name is missing:\n<<<\n" + plugin + "\n>>>");
				} else {
					String pluginType = (String) pluginContent.get("type");
					if (pluginType == null) {
						Logger.log(Logger.LogLevel.WARNING, pluginLogPrefix, "Plugin type is missing:\n<<<\n" + plugin + "\n>>>");
					} else if ("JMX".equals(pluginType)) {
						res.add(new RawPlugin(PluginType.JMX, pluginName, pluginContent));
					} else if ("PMI".equals(pluginType)) {
						res.add(new RawPlugin(PluginType.PMI, pluginName, pluginContent));
					} else {
						Logger.log(Logger.LogLevel.WARNING, pluginLogPrefix, "Plugin '" + pluginName + "' has unsupported type '" + pluginType + "'");
					}
				}
			} catch (Exception e) {
				Logger.logExceptionWithStackTrace(Logger.LogLevel.WARNING, pluginLogPrefix, "Internal error while parsing plugin", e);
			}
		}
		
		// Names are never null here because unnamed plugins were skipped; Collections.sort is
		// stable, so plugins with the same name keep their input order.
		Collections.sort(res, new Comparator<RawPlugin>() {
			@Override
			public int compare(RawPlugin o1, RawPlugin o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});

		return res;
	}
}
