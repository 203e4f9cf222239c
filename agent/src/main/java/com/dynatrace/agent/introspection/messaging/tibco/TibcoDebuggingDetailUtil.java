/*
 * Debug-only helpers that dump Tibco jobs, job events, process variables and error reports to the
 * debug log. Every value is read by calling getters, methods or fields reflectively through the
 * sensor's ReflectiveInvoker. debugPrintJob and debugPrintJobVariableList both end in
 * debugPrintVariableList, which also lists the attributes of a variable named "_error".
 * debugPrintJobEventDetailed dumps event fields and process data, then walks the child nodes of
 * the error report document. Only debugPrintJobEventDetailed catches exceptions; in the other
 * methods a failing reflective call reaches the caller.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.Logger.Padding;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

/**
 * This class contains expensive Tibco debug methods which heavily use the Reflection API
 */
class TibcoDebuggingDetailUtil {
	private static final String TAG = "tibco     ";

	/**
	 * Private so the class is used only through its static methods.
	 */
	private TibcoDebuggingDetailUtil() {
		
	}

	// == debugging stuff below ==
	
	private static final String GET_ATTRIBUTES = "getAttributes";
	private static final String GET_NAME = "getName";
	
	/**
	 * A null job logs nothing. Each value comes from a getter looked up by name on the job's
	 * runtime class, and all of them are logged in one pass.
	 */
	static void debugPrintJob(Object job) {
		if (job == null) return;

		ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();
		Logger.logDebugF(TAG, Padding.INFO, "tibco job: %s", Reflection.getObjectId(job));
		Logger.logDebug(TAG, Padding.INFO, "    toString()=" + job);
		Logger.logDebugF(TAG, Padding.INFO, "    id=%d", invoker.invokeGetter(long.class, job, "getId"));
		Logger.logDebugF(TAG, Padding.INFO, "    name=%s", invoker.invokeGetter(String.class, job, GET_NAME));
		Logger.logDebugF(TAG, Padding.INFO, "    service=%s", invoker.invokeGetter(String.class, job, "getService"));
		Logger.logDebugF(TAG, Padding.INFO, "    finalTransitionName=%s", invoker.invokeGetter(String.class, job, "getFinalTransitionName"));
		Logger.logDebugF(TAG, Padding.INFO, "    group=%s", invoker.invokeGetter(String.class, job, "getGroup"));
		Logger.logDebugF(TAG, Padding.INFO, "    state=%s", invoker.invokeGetter(String.class, job, "stateString"));
		Logger.logDebugF(TAG, Padding.INFO, "    fullCallName=%s", invoker.invokeGetter(String.class, job, "getFullCallName"));
		Logger.logDebugF(TAG, Padding.INFO, "    invocationName=%s", invoker.invokeGetter(String.class, job, "getInvocationName"));
		Logger.logDebugF(TAG, Padding.INFO, "    trackingInfo=%s", Reflection.getObjectId(invoker.invokeGetter(Object.class, job, "getTrackingInfo")));

		Logger.logDebugF(TAG, Padding.INFO, "    nextTaskName=%s", invoker.invokeGetter(String.class, job, "getNextTaskName"));
		Logger.logDebugF(TAG, Padding.INFO, "    o().transitionName=%s", invoker.invokeGetter(String.class, job, "o"));

		// list writes to a PrintWriter; wrapping a StringWriter captures that output so it can be
		// logged as a single entry.
		StringWriter strWriter = new StringWriter(); 
		PrintWriter wr = new PrintWriter(strWriter); 
		invoker.getVoidMethod(job, "list", PrintWriter.class).invoke(wr);
		Logger.logDebugF(TAG, Padding.INFO, "    job.list()=%s", strWriter.toString());

		Object workflow = invoker.invokeGetter(Object.class, job, "getWorkflow");
		Logger.logDebugF(TAG, Padding.INFO, "    job.workflow: %s", Reflection.getObjectId(workflow));
		// Workflow details are logged only when the job returns a workflow.
		if (workflow != null) {
			Logger.logDebugF(TAG, Padding.INFO, "        name=%s", invoker.invokeGetter(String.class, workflow, "getName"));
			Logger.logDebugF(TAG, Padding.INFO, "        taskSize=%d", invoker.invokeGetter(int.class, workflow, "getTaskSize"));
			Object startTransition = invoker.invokeGetter(Object.class, workflow, "getStartTransition");
			Object startTask = invoker.invokeGetter(Object.class, workflow, "getStartTask");
			Logger.logDebugF(TAG, Padding.INFO, "        startTransition=%s, %s", startTransition, Reflection.getObjectId(startTransition));
			Logger.logDebugF(TAG, Padding.INFO, "        startTask=%s, %s", startTask, Reflection.getObjectId(startTask));
		}
		
		Object track = invoker.invokeGetter(Object.class, job, "getCurrentTrack");
		Logger.logDebugF(TAG, Padding.INFO, "    job.currentTrack: %s, %s", Reflection.getObjectId(track), track);
		Logger.logDebugF(TAG, Padding.INFO, "    job.trackId: %d", invoker.invokeGetter(int.class, job, "getTrackId"));
		
		Logger.logDebugF(TAG, Padding.INFO, "    job.spawnCount: %d", invoker.invokeGetter(int.class, job, "getSpawnCount"));
		Logger.logDebugF(TAG, Padding.INFO, "    job.isActive: %b", invoker.invokeGetter(boolean.class, job, "isActive"));
		Logger.logDebugF(TAG, Padding.INFO, "    job.isDead: %b", invoker.invokeGetter(boolean.class, job, "isDead"));
		Logger.logDebugF(TAG, Padding.INFO, "    job.isPaged: %b", invoker.invokeGetter(boolean.class, job, "isPaged"));
		Logger.logDebugF(TAG, Padding.INFO, "    job.group: %s", invoker.invokeGetter(String.class, job, "getGroup"));

		Object trackingInfo = invoker.invokeGetter(Object.class, job, "getTrackingInfo");
		Logger.logDebugF(TAG, Padding.INFO, "    job.trackingInfo: %s, %s", Reflection.getObjectId(trackingInfo), trackingInfo);

		// getAttributes on a job yields the variable list, which the shared method below prints.
		Object variableList = invoker.invokeGetter(Object.class, job, GET_ATTRIBUTES);
		debugPrintVariableList(invoker, variableList);
	}
	
	/**
	 * Lighter variant of debugPrintJob: it logs only the job id and its variables.
	 */
	static void debugPrintJobVariableList(Object job) {
		if (job == null) return;

		ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();
		Logger.logDebugF(TAG, Padding.INFO, "tibco job: %s", Reflection.getObjectId(job));

		Object attributes = invoker.invokeGetter(Object.class, job, GET_ATTRIBUTES);
		debugPrintVariableList(invoker, attributes);
	}	
	
	/**
	 * Lists names through getVariableNames, then fetches each variable by name with getVariable. A
	 * null list logs nothing.
	 */
	static void debugPrintVariableList(ReflectiveInvoker invoker, Object attributes) {
		if (attributes == null) return;

		Logger.logDebugF(TAG, Padding.INFO, "attributes= %s, %s", Reflection.getObjectId(attributes), attributes);

		List<String> variableNames = invoker.getMethod(List.class, attributes, "getVariableNames").invoke();
		Logger.logDebugF(TAG, Padding.INFO, "attributes#VariableNames=  %s", variableNames);
		for (String name : variableNames) {
			Object varObj = invoker.getMethod(Object.class, attributes, "getVariable", String.class).invoke(name);
			Logger.logDebugF(TAG, Padding.INFO, "processData#%s       %s, %s", name, Reflection.getObjectId(varObj), varObj);

			// The "_error" variable gets an extra dump of the attributes of its value.
			if (name.equals("_error")) {
				debugPrintErrorDetails(invoker, varObj);
			}
		}
	}
	
	/**
	 * Here getAttributes is called on the variable's value and returns an Iterator, unlike
	 * getAttributes on a job, which returns the variable list.
	 */
	private static void debugPrintErrorDetails(ReflectiveInvoker invoker, Object variableObj) {
		final Object xiNodeObj = invoker.invokeGetter(Object.class, variableObj, "getValue");
		Logger.logDebugF(TAG, Padding.INFO, "_error#getValue() = %s", Reflection.getObjectId(xiNodeObj));
		// attributes of the XiNode held by the _error variable
		Iterator<?> attributes = invoker.getMethod(Iterator.class, xiNodeObj, GET_ATTRIBUTES).invoke();
		while (attributes.hasNext()) {
			Object attribute = attributes.next();
			Logger.logDebugF(TAG, "        attr = %s, name = %s, toString = %s", Reflection.getObjectId(attribute), invoker.invokeGetter(Object.class, attribute, GET_NAME), attribute);
		}
	}
	
	/**
	 * Logs each argument with its index, object id and toString, e.g. "0: <id>=<value>" for the
	 * first one.
	 */
	static void debugTransitionEvaluated(Object[] args) {
		for (int i = 0; i < args.length; i++) {
			Object o = args[i];
			Logger.logDebugF(TAG, Padding.INFO, "%d: %s=%s", i, Reflection.getObjectId(o), o);
		}
	}
	
	/**
	 * A null event logs nothing. Values are read straight from named fields rather than getters.
	 * Any Exception thrown on the way is logged as a warning instead of reaching the caller.
	 */
	static void debugPrintJobEventDetailed(Object jobEvent) {
		if (jobEvent == null) return;

		try {
			ReflectiveInvoker invoker = TibcoSensor.get().getReflectiveInvoker();
			Logger.logDebugF(TAG, Padding.INFO, "tibco jobEvent: %s", Reflection.getObjectId(jobEvent));
			Logger.logDebug(TAG, Padding.INFO, "    toString()=" + jobEvent);

			Logger.logDebugF(TAG, Padding.INFO, "    trackId=%d", invoker.getField(int.class, jobEvent, "trackId").get());
			Logger.logDebugF(TAG, Padding.INFO, "    processName=%s", invoker.getField(String.class, jobEvent, "processName").get());
			Logger.logDebugF(TAG, Padding.INFO, "    calledProcessName=%s", invoker.getField(String.class, jobEvent, "calledProcessName").get());

			Logger.logDebugF(TAG, Padding.INFO, "    activityName=%s", invoker.getField(String.class, jobEvent, "activityName").get());
			Logger.logDebugF(TAG, Padding.INFO, "    transitionName=%s", invoker.getField(String.class, jobEvent, "transitionName").get());

			Logger.logDebugF(TAG, Padding.INFO, "    recall=%b", invoker.getField(boolean.class, jobEvent, "recall").get());
			Logger.logDebugF(TAG, Padding.INFO, "    rc=%s", invoker.getField(String.class, jobEvent, "rc").get());

			Object errorReport = invoker.getField(Object.class, jobEvent, "errorReport").get();
			Logger.logDebugF(TAG, Padding.INFO, "    errorReportObjectId=%s", Reflection.getObjectId(errorReport));
			Logger.logDebugF(TAG, Padding.INFO, "    errorReport=%s", errorReport);

			Logger.logDebugF(TAG, Padding.INFO, "    activityData=%s", invoker.getField(Object.class, jobEvent, "activityData").get());

			// The processData field holds the same kind of variable list as a job's getAttributes.
			final Object variableList = invoker.getField(Object.class, jobEvent, "processData").get();
			debugPrintVariableList(invoker, variableList);

			// The error report read above is parsed last, after the process variables have been
			// printed.
			debugPrintTibcoXmlDocument(invoker, errorReport);
		} catch (Exception e) {
			Logger.logException(Logger.LogLevel.WARNING, TAG, "TibcoDebuggingDetailUtil#debugPrintJobEventDetailed", e);
		}
	}

	/**
	 * Parses XML document, extracts all error details.
	 * 
	 * @param xmlNode the error report XML document
	 */
	private static void debugPrintTibcoXmlDocument(ReflectiveInvoker invoker, Object xmlNode) {
		Logger.logDebugF(TAG, Padding.INFO, "errorReport=%s", Reflection.getObjectId(xmlNode));

		String baseURI = invoker.getMethod(String.class, xmlNode, "getBaseURI").invoke();
		Logger.logDebugF(TAG, Padding.INFO, "    baseURI=%s", baseURI);

		Object docElement = invoker.getMethod(Object.class, xmlNode, "getDocumentElement").invoke();
		// Empty defaults mean that an element missing from the report is logged as a blank value.
		String msg = "";
		String msgCode = "";
		String className = "";
		String fullClassName = "";
		String processStack = "";
		String stackTrace = "";
		// Only the direct children of the document element are visited, moving from the first
		// child through getNextSibling until it returns null.
		Object xiNode = invoker.getMethod(Object.class, docElement, "getFirstChild").invoke();
		while (xiNode != null) {

			Object name = invoker.getMethod(Object.class, xiNode, GET_NAME).invoke();
			// Nodes whose getName returns null are skipped, but the walk still moves on to their
			// next sibling.
			if (name != null) {
				Logger.logDebugF(TAG, Padding.INFO, "    xiNode#getName=%s %s", name, Reflection.getObjectId(name));
				String toStrOfName = name.toString();
				String value = getStringValue(invoker, xiNode);
				Logger.logDebugF(TAG, Padding.INFO, "        %s", value);

				// Names are compared through toString. If an element name occurs twice, the later
				// value overwrites the earlier one.
				if ("Msg".equals(toStrOfName)) {
					msg = value;
				} else if ("MsgCode".equals(toStrOfName)) {
					msgCode = value;
				} else if ("Class".equals(toStrOfName)) {
					className = value;
				} else if ("FullClass".equals(toStrOfName)) {
					fullClassName = value;
				} else if ("StackTrace".equals(toStrOfName)) {
					stackTrace = value;
				} else if ("ProcessStack".equals(toStrOfName)) {
					processStack = value;
				}
			}
			xiNode = invoker.getMethod(Object.class, xiNode, "getNextSibling").invoke();
		}
		// The collected values are logged together after the walk, in a fixed order.
		Logger.logDebugF(TAG, Padding.INFO, "    msg=          %s", msg);
		Logger.logDebugF(TAG, Padding.INFO, "    msgCode=      %s", msgCode);
		Logger.logDebugF(TAG, Padding.INFO, "    Class=        %s", className);
		Logger.logDebugF(TAG, Padding.INFO, "    FullClass=    %s", fullClassName);
		Logger.logDebugF(TAG, Padding.INFO, "    processStack= %s", processStack);
		Logger.logDebugF(TAG, Padding.INFO, "    stackTrace=   %s", stackTrace);
	}

	/**
	 * @param  node the XiNode to read
	 * @return Value as text
	 */
	private static String getStringValue(ReflectiveInvoker invoker, Object node) {
		// Reads the node's text through its own getStringValue method.
		return invoker.getMethod(String.class, node, "getStringValue").invoke();
	}	
	
}
