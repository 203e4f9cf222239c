/*
 * Obtains a response's writer or output stream by calling the getWriter or getOutputStream
 * implementation found on a given class non-virtually through Agent. Method ids are looked up per
 * class through ClassValue. A failed lookup yields null, and the public methods then fall back to
 * an ordinary virtual call on the response.
 */
package com.dynatrace.agent.introspection.uem.impl;

import com.dynatrace.agent.Agent;
import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.classvalue.ClassValue;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public final class UemInstrumentationUtils {
  private UemInstrumentationUtils() {}

  /**
   * Tries the javax signature first and then the jakarta one, so both servlet APIs are covered;
   * the result is null if neither exists on the class.
   */
  private static final ClassValue<Agent.MethodId> METHOD_ID_GET_OUTPUTSTREAM = new ClassValue<Agent.MethodId>() {
    @Override
    protected Agent.MethodId initialize(Class<?> source) {
      Agent.MethodId methodId = _doInitialize(source, "()Ljavax/servlet/ServletOutputStream;");
      if (methodId == null) {
        // fall back to the jakarta servlet signature
        methodId = _doInitialize(source, "()Ljakarta/servlet/ServletOutputStream;");
      }

      // The warning is logged only when both signatures failed, not when the javax lookup alone
      // misses.
      if (methodId == null) {
        if (DebugFlags.debugUemIntrospectionJava) {
          Logger.log(Logger.LogLevel.WARNING, "uem       ", "error when fetching methodId for getOutputStream()");
        }
      }

      return methodId;
    }

    private Agent.MethodId _doInitialize(Class<?> source, String signature) {
      try {
        // NoSuchMethodException is logged at INFO and turned into null so initialize can try the
        // next signature.
        return Agent.lookupMethod(source, "getOutputStream", signature);
      } catch (NoSuchMethodException e) {
        if (DebugFlags.debugUemIntrospectionJava) {
          Logger.logException(Logger.LogLevel.INFO, "uem       ",
              "error when fetching methodId for getOutputStream(), signature=" +
                  "\"" + signature + "\"", e);
        }
      }

      return null;
    }
  };

  /**
   * One signature serves both servlet APIs, because getWriter returns java.io.PrintWriter in
   * either.
   */
  private static final ClassValue<Agent.MethodId> METHOD_ID_GET_WRITER = new ClassValue<Agent.MethodId>() {
    @Override
    protected Agent.MethodId initialize(Class<?> source) {
      try {
        return Agent.lookupMethod(source, "getWriter", "()Ljava/io/PrintWriter;");
      } catch (NoSuchMethodException e) {
        if (DebugFlags.debugUemIntrospectionJava) {
          Logger.logException(Logger.LogLevel.WARNING, "uem       ",
              "error when fetching methodId for getWriter()", e);
        }
        // Null makes getWriterNonVirtual fall back to response.getWriter().
        return null;
      }
    }
  };

  /**
   * Gets the writer of the given HttpServletResponse without virtual dispatch.
   * The methodId of getWriter is looked up for the given source class and called
   * non-virtually; without a methodId the method is called directly.
   *
   * @param response the HttpServletResponse to get the writer from
   * @return PrintWriter
   * @throws IOException
   */
  public static PrintWriter getWriterNonVirtual(Class<?> source,
                                                HttpServletResponse response,
                                                boolean logDebug) throws IOException {
    PrintWriter ret;
    // The lookup is keyed by source, so the method that runs is the one found for source rather
    // than the override chosen by the response's runtime class.
    Agent.MethodId method = METHOD_ID_GET_WRITER.get(source);
    if (method != null) {
      ret = (PrintWriter) Agent.callNonVirtualMethod(response, method);
    } else {
      if (logDebug) {
        Logger.log(Logger.LogLevel.WARNING, "uem       ", "unable to find MethodId for getWriter()." +
            " Falling back to direct method call.");
      }
      // Normal virtual dispatch, so an override in the response's own class runs here.
      ret = response.getWriter();
    }

    // Object ids of the response and the result are logged, which shows whether the call returned
    // a different object.
    if (logDebug) {
      Logger.logDebugF("uem       ",
          "UemInstrumentationUtils.getWriterNonVirtual(source: '%s', " +
              "response: %s) ==> %s",
          new Object[]{
              source,
              Reflection.getObjectId(response),
              Reflection.getObjectId(ret)
          }
      );
    }

    return ret;
  }

  /**
   * Gets the output stream of the given HttpServletResponse without virtual dispatch.
   *
   * @param response the HttpServletResponse
   * @return ServletOutputStream
   * @throws IOException
   */
  public static ServletOutputStream getOutputStreamNonVirtual(Class<?> source,
                                                              HttpServletResponse response,
                                                              boolean logDebug) throws IOException {
    ServletOutputStream ret;
    // The id comes from the same ClassValue as above, tried with the javax and then the jakarta
    // signature.
    Agent.MethodId method = METHOD_ID_GET_OUTPUTSTREAM.get(source);
    if (method != null) {
      ret = (ServletOutputStream) Agent.callNonVirtualMethod(response, method);
    } else {
      if (logDebug) {
        Logger.log(Logger.LogLevel.WARNING, "uem       ", "unable to find MethodId for getOutputStream()." +
            " Falling back to direct method call.");
      }
      // Normal virtual dispatch, so an override in the response's own class runs here.
      ret = response.getOutputStream();
    }

    if (logDebug) {
      Logger.logDebugF("uem       ",
          "UemInstrumentationUtils.getOutputStreamNonVirtual(source: '%s', " +
              "response: %s) ==> %s",
          new Object[]{
              source,
              Reflection.getObjectId(response),
              Reflection.getObjectId(ret)
          }
      );
    }
    return ret;
  }

}
