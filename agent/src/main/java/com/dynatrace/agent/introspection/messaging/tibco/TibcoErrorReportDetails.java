/*
 * Mutable holder for the seven text fields of a job error report, each filled through its own
 * setter. Only msg, msgCode and processStack have getters. The class name, full class name, stack
 * trace and data are only visible through toString.
 */
package com.dynatrace.agent.introspection.messaging.tibco;

/**
 * The fields of a job's error report (the direct children of the report document's root element),
 * read by node name in {@link Tibco5JobListener}.
 */
class TibcoErrorReportDetails {
	/**
	 * Every field starts as null and stays null until its setter runs, so toString prints "null"
	 * for any field that was never set.
	 */
	private String msg;
	private String msgCode;
	private String className;
	private String fullClassName;
	private String stackTrace;
	private String processStack;
	private String data;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsgCode() {
		return msgCode;
	}

	public void setMsgCode(String msgCode) {
		this.msgCode = msgCode;
	}


	public void setClassName(String className) {
		this.className = className;
	}


	public void setFullClassName(String fullClassName) {
		this.fullClassName = fullClassName;
	}


	public void setStackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
	}

	public String getProcessStack() {
		return processStack;
	}

	public void setProcessStack(String processStack) {
		this.processStack = processStack;
	}


	public void setData(String data) {
		this.data = data;
	}

	@Override
	public String toString() {
		// toString reads the fields directly, so it includes the four values that have no getter.
		return "TibcoErrorReportDetails [msgCode=" + msgCode + ", msg=" + msg + ", className=" + className
				+ ", fullClassName=" + fullClassName + ", processStack=" + processStack + ", stackTrace="
				+ stackTrace + ", data=" + data + "]";
	}
}
