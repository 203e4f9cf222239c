/*
 * The two kinds of client request: synchronous or asynchronous.
 */
package com.dynatrace.agent.introspection.awslambda;

public enum RequestType {
	SYNC, ASYNC;
}
