/*
 * Forwards header, status, content-length, buffer and stream calls to a wrapped
 * HttpServletResponse, logging each call first when verbose UEM debugging is on. The wrapped
 * response can be swapped through setResponse, and every forwarding method reads the field at call
 * time, so later calls reach the new response. Content lengths take one of three routes: the int
 * setter, a setContentLengthLong method found by reflection, or a plain Content-Length header.
 * ensureContentLength is also reached by name through the sensor's reflective invoker, not by a
 * typed call.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.UemSensor;
import com.dynatrace.agent.introspection.uem.UemSupportAlertHandler;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

/**
 * A base hook implementation that forwards all calls to the wrapped
 * {@link HttpServletResponse}.
 */
public class BaseUemResponseHook implements UemResponseHook {

  /**
   * Not final: replaced by setResponse, and read fresh by each forwarding method and by
   * getResponse.
   */
  private HttpServletResponse response;

  /**
   * Together with the Method field this forms a one-time lookup cache: true with a null Method
   * means not yet looked up, and false means the lookup failed and is never retried.
   */
  private boolean hasSetContentLengthLongMethod = true;
  private Method setContentLengthLongMethod = null;

  public BaseUemResponseHook(HttpServletResponse response) {
    this.response = response;
  }

  public void setResponse(HttpServletResponse response) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.setResponse('%s')", new Object[] {response});
    }

    this.response = response;
  }

  public void addHeader(String name, String value) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.addHeader('%s', '%s')", new Object[] {name, value});
    }

    response.addHeader(name, value);
  }

  public void addIntHeader(String name, int value) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.addIntHeader('%s', %d)", new Object[] {name, value});
    }

    response.addIntHeader(name, value);
  }

  public void addDateHeader(String name, long date) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.addDateHeader('%s', %d)", new Object[] {name, date});
    }

    response.addDateHeader(name, date);
  }

  public void setHeader(String name, String value) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.setHeader('%s', '%s')", new Object[] {name, value});
    }

    response.setHeader(name, value);
  }

  public void setIntHeader(String name, int value) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.setIntHeader('%s', %d)", new Object[] {name, value});
    }

    response.setIntHeader(name, value);
  }

  public void setDateHeader(String name, long date) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.setDateHeader('%s', %d)", new Object[] {name, date});
    }

    response.setDateHeader(name, date);
  }

  public void setContentType(String contentType) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.setContentType('%s')", new Object[] {contentType});
    }

    response.setContentType(contentType);
  }

  public void setContentLength(int contentLength) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.setContentLength('%d')", new Object[] {contentLength});
    }

    response.setContentLength(contentLength);
  }

  public void setContentLengthLong(long contentLength) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.setContentLengthLong('%d')", new Object[] {contentLength});
    }

    // The comparison is strict, so only values up to Integer.MAX_VALUE - 1 take the int path. For
    // example, 1000 becomes setContentLength(1000), while 2147483647 itself takes the reflective
    // path.
    if (contentLength < Integer.MAX_VALUE) {
      // Calls this class's own setContentLength, so under verbose debugging the call is logged
      // again as an int content length.
      setContentLength((int) contentLength);
    } else {
      // If setContentLengthLong(long) is available, use it,
      // set the Content-Length header directly otherwise.
      setContentLengthLongReflective(contentLength);
    }
  }

  public void setStatus(int status) {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF("uem       ", "BaseUemResponseHook.setStatus('%d')", new Object[] {status});
    }

    response.setStatus(status);
  }

  public void reset() {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebug("uem       ", "BaseUemResponseHook.reset()");
    }

    response.reset();
  }

  public void resetBuffer() {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebug("uem       ", "BaseUemResponseHook.resetBuffer()");
    }

    response.resetBuffer();
  }

  public void flushBuffer() throws IOException {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebug("uem       ", "BaseUemResponseHook.flushBuffer()");
    }

    response.flushBuffer();
  }

  /**
   * source is used only in the debug message; the stream always comes from the wrapped response.
   */
  public ServletOutputStream getOutputStream(Class<?> source) throws IOException {
    // Fetched before logging so the message can show the stream actually returned.
    ServletOutputStream ret = response.getOutputStream();

    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.getOutputStream('%s') ==> %s", new Object[] {source, ret});
    }

    return ret;
  }

  public PrintWriter getWriter(Class<?> source) throws IOException {
    PrintWriter ret = response.getWriter();

    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF(
          "uem       ", "BaseUemResponseHook.getPrintWriter('%s') ==> %s", new Object[] {source, ret});
    }

    return ret;
  }

  public boolean isCommitted() {
    boolean ret = response.isCommitted();

    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebugF("uem       ", "BaseUemResponseHook.isCommitted() ==> %s", new Object[] {ret});
    }

    return ret;
  }

  public HttpServletResponse getResponse() {
    return response;
  }

  /**
   * This is roughly equivalent to
   *
   * <pre>
   * getResponse().setContentLengthLong(contentLength);
   * </pre>
   *
   * but it is not assumed that the response class does know this method.
   *
   * @param contentLength the content length
   */
  private void setContentLengthLongReflective(long contentLength) {
    // The lookup runs only on the first long-length call. A found Method keeps the second
    // condition false afterwards, and a failed lookup clears the flag, so the search by name
    // happens at most once.
    if (hasSetContentLengthLongMethod && setContentLengthLongMethod == null) {
      setContentLengthLongMethod =
          Reflection.findMethod(
              getResponse().getClass(), "setContentLengthLong", new Class[] {long.class});
      // Records whether a method was found, so a class without setContentLengthLong is not
      // searched again on later calls.
      hasSetContentLengthLongMethod = (setContentLengthLongMethod != null);
    }

    if (setContentLengthLongMethod != null) {
      try {
        // The long argument is autoboxed for Method.invoke. Any exception, including a failure
        // inside the invoked method, is reported rather than thrown, and no header fallback is
        // tried in that case.
        setContentLengthLongMethod.invoke(getResponse(), contentLength);
      } catch (Exception e) {
        UemSupportAlertHandler.reportInstrumentationProblem(
            "exception calling 'setContentLengthLong(...) :" + e.getMessage(),
            5,
            DebugFlags.debugUemIntrospectionJava);
      }
    } else {
      // Goes through this class's setHeader, so it is logged like a caller's header. For example,
      // 3000000000 becomes the decimal string "3000000000".
      this.setHeader("Content-Length", String.valueOf(contentLength));
    }
  }

  /**
   * Invokes ensureContentLength() on the wrapped response.
   */
  public void ensureContentLength() throws IOException {
    if (DebugFlags.debugUemIntrospectionVerboseJava) {
      Logger.logDebug("uem       ", "BaseUemResponseHook.ensureContentLength()");
    }

    // called reflectively, the response class is not known to declare this method
    UemSensor.get()
        .getReflectiveInvoker()
        .getVoidMethod(response, "ensureContentLength")
        .invoke();
  }
}
