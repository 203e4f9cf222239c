package com.dynatrace.agent.introspection.uem.configdetection;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.util.Reflection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The runner performs a lookup of all configuration files from {@link AppServerConfigDetection}
 * and analyzes the found web.xml files.
 */
public final class AppServerConfigDetectionRunner implements Runnable {
	private final Object servletOrFilter;
	private final boolean isDebug;
	private final AppServerConfigDetection appServerConfigDetection;
	private final UemConfiguration uemConfiguration;
	private final String contextPath;

	/**
	 * C'Tor.
	 * 
	 * @param servletOrFilter Servlet or filter instance to grab the servlet context from. 
	 * @param isDebug Debug flag.
	 * @param appServerConfigDetection {@link AppServerConfigDetection} object. Stores the information about the configuration 
	 *   file to search. 
	 * @param uemConfiguration The {@link UemConfiguration} that receives the detected secure paths.
	 * @param contextPath The servlet context path.
	 * 
	 */
	public AppServerConfigDetectionRunner(Object servletOrFilter, boolean isDebug,
			AppServerConfigDetection appServerConfigDetection, UemConfiguration uemConfiguration,
			String contextPath) {
		this.servletOrFilter = servletOrFilter;
		this.isDebug = isDebug;
		this.appServerConfigDetection = appServerConfigDetection;
		this.uemConfiguration = uemConfiguration;
		this.contextPath = contextPath;
	}

	/**
	 * Runnable main method.
	 */
	@Override
	public void run() {
		
		if (isDebug) {
			Logger.logDebug("uem cnfdet", "waiting for AppServerConfigDetectionRunner to finish");
		}
		
		//check for all objects whether they are valid
		if (servletOrFilter == null || appServerConfigDetection == null || uemConfiguration == null) {
			if (isDebug) {
				Logger.logDebugF("uem cnfdet",
						 "config detection skipped. null parameter found. servletOrFilter: %b, appServerConfigDetection: %b, uemConfiguration: %b",
						 servletOrFilter != null, appServerConfigDetection != null, uemConfiguration != null);
			}
			return;
		}

		//get the servlet context for the given servlet / filter
		Object servletContext = getServletContext();
		if (servletContext == null) {
			if (isDebug) {
				Logger.logDebugF("uem cnfdet", "config detection skipped. did not find servletContext for class %s", servletOrFilter.getClass().getName());
			}
			return;
		}
		
		if (isDebug) {
			Logger.logDebugF("uem cnfdet", "starting AppServerConfigDetection for contextPath '%s' (fillAppServerConfigAttachment)", contextPath);
		}
		
		// add configuration file from servlet context
		Map<String, Object> files = new HashMap<String, Object>();
		// Every search path is tried. Content found for a later path can overwrite secure paths
		// set from an earlier one.
		for (String pattern : appServerConfigDetection.getSearchPaths()) {
			String fileContent = getResourceAsString(servletContext, pattern);
			if (fileContent != null) {
				files.put(pattern, fileContent);

				if (isDebug) {
					Logger.logDebugF("uem cnfdet",
							"added configuration file to AppServerConfigAttachment for pattern '%s'", pattern);
				}

				//analyze the web.xml files
				try {
					analyzeWebXMLFile(pattern, fileContent);
				} catch (Exception ex) {
					if (isDebug) {
						Logger.logDebug("uem cnfdet", "error when parsing web.xml file: "
								+ ex.getMessage());
					}
				} finally {
					//configuration file found; later detection requests are skipped
					appServerConfigDetection.disableAppServerConfigDetection(isDebug);
				}
			} else {
				if (isDebug) {
					Logger.logDebugF("uem cnfdet",
							"did not find valid configuration file to AppServerConfigAttachment for pattern '%s'. will be skipped", pattern);
				}
			}
		}
		
		// Recorded even when no file was found, so this context path is not scanned again until
		// the next configuration update.
		appServerConfigDetection.addAnalyzedContextPath(contextPath);		
	}

	/**
	 * Reads a resource from the given servlet context.
	 * @param servletContext The servlet context of the servlet or filter instance.
	 * @param path The path of the resource within the servlet context. 
	 * @return The resource content.
	 */
	private String getResourceAsString(Object servletContext, String path) {
		try {
			// The call goes through reflection because the servlet context type is only known at
			// runtime.
			Method getResourceAsStream = Reflection.findPublicMethod(servletContext.getClass(),
					"getResourceAsStream", new Class[] { String.class });

			// servlet context does not provide a "getResourceAsStream(String)" method - no need to continue
			if (getResourceAsStream == null) {
				return null;
			}

			// we found getResourceAsStream(String) - we can receive the web.xml file using ServletContext.getResourceAsStream
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			InputStream is = (InputStream) getResourceAsStream.invoke(servletContext, new Object[] { path });
			if (is == null) {
				if (isDebug) {
					Logger.logDebugF("uem cnfdet", "no inputStream available in servletContext %s on path %s",
							Reflection.getObjectId(servletContext), path);
				}
				return null;
			}
			
			// 16 KiB read chunks. The content is decoded with the platform default charset.
			byte[] data = new byte[16384];

			try{
				int nRead;
	
				while ((nRead = is.read(data, 0, data.length)) != -1) {
					buffer.write(data, 0, nRead);
				}
	
				buffer.flush();
	
				return new String(buffer.toByteArray());
			}finally{
				if(is != null){
					is.close();
				}
				if(buffer != null){
					buffer.close();
				}
			}
		} catch (Exception e) {
			if (isDebug) {
				Logger.logDebug("uem cnfdet", "error when reading web.xml via getResourceAsString: "
						+ e.getMessage());
			}
			return null;
		}
	}

	/**
	 * Resolves the servlet context via the given servlet or filter object.
	 * @return The servlet context object
	 */
	private Object getServletContext() {
		try {
			// try to grab the servlet context from the servlet/filter
			Object servletContext = Reflection.getPropertyValue(servletOrFilter, "getServletContext");
			if (isDebug && servletContext != null) {
				Logger.logDebugF("uem cnfdet", "found servletContext of class '%s' via servletOrFilter.getServletContext()", servletOrFilter.getClass().getSimpleName());
			}

			// if we did not find the servlet context, try to use servlet.getServletConfig().getServletContext()
			if (servletContext == null) {
				Object servletConfig = Reflection.getPropertyValue(servletOrFilter, "getServletConfig");
				if (servletConfig != null) {
					servletContext = Reflection.getPropertyValue(servletConfig, "getServletContext");
					if (isDebug && servletContext != null) {
						Logger.logDebugF("uem cnfdet", "found servletContext of class '%s' via serveltOrFilter.getServletConfig().getServletContext()", servletOrFilter.getClass().getSimpleName());
					}
				}
			}
			if (isDebug && servletContext == null) {
				Logger.logDebugF("uem cnfdet", "did not find servletContext for servletOrFilter '%s'", servletOrFilter);
			}
			return servletContext;
		} catch (Throwable t) {
			if (isDebug) {
				Logger.logException(Logger.LogLevel.DEBUG, "uem cnfdet", "error during configDetection - getServletContext()", t, false);
			}
			return null;
		}
	}
	
	/**
	 * Analyzes the {@link WebXML} file passed as string {@code fileContent}.
	 * @param pattern The search pattern the {@code fileContent} was found with.
	 * @param fileContent The string containing the web.xml file.
	 * @throws Exception Error during activity.
	 */
	private void analyzeWebXMLFile(String pattern, String fileContent) throws Exception{
			WebXML webXML = WebXML.parse(pattern, fileContent);

			// Secure paths are set only when some constraint carries an auth-constraint. The
			// values stored are the allowed patterns, which come from the constraints without one.
			if (webXML.getSecurityConstraintPatterns().size() > 0) {
				Set<String> allowedPatterns = webXML.getAllowedPatterns();
				uemConfiguration.setSecurePaths(contextPath, allowedPatterns, isDebug);
				if (isDebug) {
					StringBuilder b = new StringBuilder();
					for (String allowedPattern : allowedPatterns) {
						b.append(allowedPattern).append(", ");
					}
					Logger.logDebugF("uem cnfdet", "set whitelisted filepaths for contextPath '%s': %s", contextPath, b.toString());
				}
			} else {
				// Without protected patterns, any secure paths left over from an earlier detection
				// for this context are removed.
				uemConfiguration.removeSecurePaths(contextPath, isDebug);
				if (isDebug) {
					Logger.logDebugF("uem cnfdet", "removed security constraint paths for contextPath '%s'", contextPath);
				}
			}
	}
}
