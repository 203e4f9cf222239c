/*
 * Mirrors what a servlet writes to its response body into a capture context kept per response.
 * SetContentLength and SetContentLengthLong record the declared length. GetOutputStream and
 * GetWriter then run checkResponse to decide whether this response is captured; if so, they set up
 * the context's own stream or writer and attach the context to the returned stream or writer
 * object with setField. Every later write, print, printf or append hook receives that context back
 * as contextObject and replays the same call into the context's capture stream or PrintWriter. A
 * getter hook must therefore run before any write hook, and the isCapturingOutput flag lets only
 * the first getter call on a response start a capture.
 */
package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.reflector.invoker.ReflectiveInvoker;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

public final class ServletCloudEventsResponseBodyIntrospection {
  /**
   * Obtained once, when the class is initialized, from the sensor returned by
   * IncomingHttpCloudEventsSensor.get(), so that sensor must be reachable by the time this class
   * loads.
   */
  private static final ReflectiveInvoker invoker =
      IncomingHttpCloudEventsSensor.get().getReflectiveInvoker();

  /**
   * The int overload widens the value and delegates, so a call with 512 stores 512L exactly as the
   * long overload would.
   */
  public void SetContentLength(Object responseObj, int contentLength) {
    SetContentLengthLong(responseObj, contentLength);
  }

  /**
   * Stores the declared length on the response's context, where checkResponse later compares it to
   * getMaxSize. It only changes the capture decision if it runs before GetOutputStream or
   * GetWriter, because the check reads the value at that point. A response without a context is
   * left untouched.
   */
  public void SetContentLengthLong(Object responseObj, long contentLength) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "response = " + Reflection.getSimpleObjectId(responseObj));
      Logger.logDebug("cloudevent", Logger.Padding.INFO, "contentLength = " + contentLength);
    }
    // Wraps the raw response object on each call; nothing is cached between hooks.
    Response response = new Response(responseObj);
    ResponseBodyContext responseBodyContext = response.getResponseBodyContext();
    if (responseBodyContext == null) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.INFO, "Not capturing this response");
      }
      return;
    }
    responseBodyContext.contentLength = contentLength;
  }

  /**
   * Runs with the stream object the response handed out. Capture is set up only if that object is
   * non-null and checkResponse accepts the response.
   */
  public void GetOutputStream(Object responseObj, Object outputStream) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "response = " + Reflection.getSimpleObjectId(responseObj));
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    // With no stream object there is nothing to attach the context to, so capture is skipped for
    // this call.
    if (outputStream == null) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.ABORT, "outputStream is null");
      }
      return;
    }
    ResponseBodyContext responseBodyContext = checkResponse(responseObj);
    if (responseBodyContext == null) {
      return;
    }
    // The capture stream is created before the context is attached, so the first write hook on
    // this stream finds a stream to replay into.
    responseBodyContext.initOutputStream();
    // Setting this flag makes any later checkResponse on the same response return null. A second
    // getOutputStream or getWriter call therefore neither restarts the capture nor switches it
    // from stream to writer.
    responseBodyContext.isCapturingOutput = true;
    // Links the context to the stream object; the OutputStream hooks below receive this context
    // back as their contextObject argument.
    ResponseBodyContext.setField(outputStream, responseBodyContext);
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.SUCCESS, "Will capture response body on this object");
    }
  }

  /**
   * Same sequence as GetOutputStream, but it prepares the writer side. The PrintWriter hooks then
   * replay into getWriter() instead of getOutputStream().
   */
  public void GetWriter(TraceTag tag, Object responseObj, Object printWriter) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "response = " + Reflection.getSimpleObjectId(responseObj));
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    if (printWriter == null) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.ABORT, "printWriter is null");
      }
      return;
    }
    ResponseBodyContext responseBodyContext = checkResponse(responseObj);
    if (responseBodyContext == null) {
      return;
    }
    // Creates the context's writer before the context is attached, so the PrintWriter hooks can
    // call getWriter() on it.
    responseBodyContext.initWriter();
    responseBodyContext.isCapturingOutput = true;
    ResponseBodyContext.setField(printWriter, responseBodyContext);
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.SUCCESS,
          "Will capture response body on this object");
    }
  }

  /**
   * Single-value write hook: the same int the application wrote goes to the capture stream
   * unchanged.
   */
  public void OutputStreamWriteByte(Object outputStream, Object contextObject, int value) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    // A null result means the context has stopped capturing, for example after its size limit was
    // hit, so the value is dropped from the copy.
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getOutputStream().write(value);
    logState(responseBodyContext);
  }

  /**
   * Unlike the other hooks, this one declares IOException, so a failure in the capture stream's
   * write(byte[]) reaches whoever invoked this hook.
   */
  public void OutputStreamWriteByteArray(Object outputStream, Object contextObject, byte[] value)
      throws IOException {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getOutputStream().write(value);
    logState(responseBodyContext);
  }

  /**
   * Offset and length pass through unchanged; for a 10-byte array with offset 2 and length 3,
   * bytes 2, 3 and 4 are captured.
   */
  public void OutputStreamWriteByteArrayOffsetLength(
      Object outputStream, Object contextObject, byte[] value, int offset, int length) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getOutputStream().write(value, offset, length);
    logState(responseBodyContext);
  }

  /**
   * Print hooks for the servlet output stream turn each value into text before writing it. When
   * addNewLine is set they add "\r\n" explicitly, so the captured newline is CR LF on every
   * platform.
   */
  public void OutputStreamPrintString(
      Object outputStream, Object contextObject, String value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    // The string goes through the capture stream's own print method; the same stream instance is
    // reused for the optional newline.
    LengthLimitingOutputStream out = responseBodyContext.getOutputStream();
    out.print(value);
    if (addNewLine) {
      out.print("\r\n");
    }
    logState(responseBodyContext);
  }

  public void OutputStreamPrintBoolean(
      Object outputStream, Object contextObject, boolean value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    LengthLimitingOutputStream out = responseBodyContext.getOutputStream();
    // The boolean is captured as its text form, "true" or "false", not as a single byte.
    out.print(Boolean.toString(value));
    if (addNewLine) {
      out.print("\r\n");
    }
    logState(responseBodyContext);
  }

  public void OutputStreamPrintChar(
      Object outputStream, Object contextObject, char value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    LengthLimitingOutputStream out = responseBodyContext.getOutputStream();
    // The char is passed to write as an int rather than printed as text, so 'A' reaches the
    // capture stream as the value 65.
    out.write(value);
    if (addNewLine) {
      out.print("\r\n");
    }
    logState(responseBodyContext);
  }

  public void OutputStreamPrintInt(
      Object outputStream, Object contextObject, int value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    LengthLimitingOutputStream out = responseBodyContext.getOutputStream();
    // Captured as decimal text; -42 becomes the three characters "-42".
    out.print(Integer.toString(value));
    if (addNewLine) {
      out.print("\r\n");
    }
    logState(responseBodyContext);
  }

  public void OutputStreamPrintLong(
      Object outputStream, Object contextObject, long value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    LengthLimitingOutputStream out = responseBodyContext.getOutputStream();
    // Long.toString gives the decimal form, so 10000000000L is captured as "10000000000".
    out.print(Long.toString(value));
    if (addNewLine) {
      out.print("\r\n");
    }
    logState(responseBodyContext);
  }

  public void OutputStreamPrintFloat(
      Object outputStream, Object contextObject, float value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    LengthLimitingOutputStream out = responseBodyContext.getOutputStream();
    // Float.toString decides the text, so 1.5f is captured as "1.5" and 1.0E10f as "1.0E10".
    out.print(Float.toString(value));
    if (addNewLine) {
      out.print("\r\n");
    }
    logState(responseBodyContext);
  }

  public void OutputStreamPrintDouble(
      Object outputStream, Object contextObject, double value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    LengthLimitingOutputStream out = responseBodyContext.getOutputStream();
    // Double.toString text, for example 0.1 is captured as "0.1".
    out.print(Double.toString(value));
    if (addNewLine) {
      out.print("\r\n");
    }
    logState(responseBodyContext);
  }

  /**
   * The no-argument println adds only the CR LF pair to the copy.
   */
  public void OutputStreamPrintln(Object outputStream, Object contextObject) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "outputStream = " + Reflection.getSimpleObjectId(outputStream));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    LengthLimitingOutputStream out = responseBodyContext.getOutputStream();
    out.print("\r\n");
    logState(responseBodyContext);
  }

  /**
   * PrintWriter hooks replay into the context's writer. Here offset and length select a substring;
   * "hello" with offset 1 and length 3 captures "ell".
   */
  public void PrintWriterWriteString(
      Object printWriter, Object contextObject, String value, int offset, int length) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getWriter().write(value, offset, length);
    logState(responseBodyContext);
  }

  /**
   * For a char array the same slice rule applies: offset 0 and length 2 on {'a','b','c'} captures
   * "ab".
   */
  public void PrintWriterWriteCharArray(
      Object printWriter, Object contextObject, char[] value, int offset, int length) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getWriter().write(value, offset, length);
    logState(responseBodyContext);
  }

  /**
   * The int argument is cast to char before printing, so 65 is captured as "A". With addNewLine,
   * PrintWriter.println adds the platform line separator, not the fixed CR LF the OutputStream
   * hooks use.
   */
  public void PrintWriterPrintChar(
      Object printWriter, Object contextObject, int value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println((char)value);
    } else {
      writer.print((char)value);
    }
    logState(responseBodyContext);
  }

  /**
   * Boolean values pass to print or println on the capture writer, which writes "true" or "false".
   */
  public void PrintWriterPrintBoolean(
      Object printWriter, Object contextObject, boolean value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println(value);
    } else {
      writer.print(value);
    }
    logState(responseBodyContext);
  }

  /**
   * PrintWriter prints the int in decimal text, so 7 with addNewLine is captured as "7" followed
   * by the line separator.
   */
  public void PrintWriterPrintInt(
      Object printWriter, Object contextObject, int value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println(value);
    } else {
      writer.print(value);
    }
    logState(responseBodyContext);
  }

  /**
   * Same pattern as the int hook; println appends the writer's line separator after the digits.
   */
  public void PrintWriterPrintLong(
      Object printWriter, Object contextObject, long value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println(value);
    } else {
      writer.print(value);
    }
    logState(responseBodyContext);
  }

  /**
   * PrintWriter prints floats via String.valueOf, which matches Float.toString output such as
   * "2.5".
   */
  public void PrintWriterPrintFloat(
      Object printWriter, Object contextObject, float value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println(value);
    } else {
      writer.print(value);
    }
    logState(responseBodyContext);
  }

  /**
   * Double values are printed in the same text form the OutputStream double hook uses.
   */
  public void PrintWriterPrintDouble(
      Object printWriter, Object contextObject, double value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println(value);
    } else {
      writer.print(value);
    }
    logState(responseBodyContext);
  }

  /**
   * PrintWriter.print(String) writes "null" for a null string, so a null argument is captured as
   * those four characters.
   */
  public void PrintWriterPrintString(
      Object printWriter, Object contextObject, String value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println(value);
    } else {
      writer.print(value);
    }
    logState(responseBodyContext);
  }

  /**
   * The whole array is printed; with addNewLine the line separator follows its last char.
   */
  public void PrintWriterPrintCharArray(
      Object printWriter, Object contextObject, char[] value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println(value);
    } else {
      writer.print(value);
    }
    logState(responseBodyContext);
  }

  /**
   * PrintWriter prints objects via String.valueOf, so toString() is called again for the copy, and
   * a null value is captured as "null".
   */
  public void PrintWriterPrintObject(
      Object printWriter, Object contextObject, Object value, boolean addNewLine) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    PrintWriter writer = responseBodyContext.getWriter();
    if (addNewLine) {
      writer.println(value);
    } else {
      writer.print(value);
    }
    logState(responseBodyContext);
  }

  /**
   * Adds only the writer's line separator to the copy.
   */
  public void PrintWriterPrintln(Object printWriter, Object contextObject) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getWriter().println();
    logState(responseBodyContext);
  }

  /**
   * The format string is applied again on the capture writer, so every argument is formatted a
   * second time, using the writer's default locale.
   */
  public void PrintWriterPrintf(Object printWriter, Object contextObject, String format, Object[] args) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getWriter().printf(format, args);
    logState(responseBodyContext);
  }

  /**
   * The explicit locale passes through, so the copy uses the same number and date formatting as
   * the original call.
   */
  public void PrintWriterPrintfLocale(
      Object printWriter, Object contextObject, Locale locale, String format, Object[] args) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getWriter().printf(locale, format, args);
    logState(responseBodyContext);
  }

  /**
   * A single char is appended directly to the capture writer.
   */
  public void PrintWriterAppendChar(Object printWriter, Object contextObject, char value) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getWriter().append(value);
    logState(responseBodyContext);
  }

  /**
   * PrintWriter.append writes "null" for a null sequence, so that text also appears in the copy.
   */
  public void PrintWriterAppendCharSequence(Object printWriter, Object contextObject, CharSequence value) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getWriter().append(value);
    logState(responseBodyContext);
  }

  /**
   * The end index is exclusive: "hello" with start 1 and end 3 captures "el".
   */
  public void PrintWriterAppendCharSequence(Object printWriter, Object contextObject, CharSequence value, int start, int end) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
              "cloudevent", Logger.Padding.INFO, "printWriter = " + Reflection.getSimpleObjectId(printWriter));
    }
    ResponseBodyContext responseBodyContext = checkContext(contextObject);
    if (responseBodyContext == null) {
      return;
    }
    responseBodyContext.getWriter().append(value, start, end);
    logState(responseBodyContext);
  }

  /**
   * Decides whether a response that just handed out its stream or writer should be captured. A
   * response is rejected when it has no context, when a capture is already running, when its
   * content type is set but unsupported, or when its declared length exceeds the context's
   * maximum. A null return means "do not capture", and the caller then attaches nothing.
   */
  private static ResponseBodyContext checkResponse(Object responseObj) {
    Response response = new Response(responseObj);
    ResponseBodyContext responseBodyContext = response.getResponseBodyContext();
    if (responseBodyContext == null) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "cloudevent",
            Logger.Padding.ABORT,
            "Not capturing this response");
      }
      return null;
    } else if (responseBodyContext.isCapturingOutput) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "cloudevent",
            Logger.Padding.ABORT,
            "Already capturing output");
      }
      return null;
    }
    // A content type that is not yet set does not block capture; only a known unsupported one
    // does.
    String contentType = response.getContentType();
    if (contentType != null && !ServletCloudEvents.isSupportedContentType(contentType)) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "cloudevent",
            Logger.Padding.ABORT,
            "Will not capture response body with content-type " + contentType);
      }
      return null;
    }
    // The comparison is strictly greater, so with a maximum of 1024 a declared length of 1024 is
    // still captured and 1025 is rejected.
    if (responseBodyContext.contentLength > responseBodyContext.getMaxSize()) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebugF(
            "cloudevent",
            Logger.Padding.ABORT,
            "Will not capture response body with content-length %d (max %d)",
                    responseBodyContext.contentLength,
                    responseBodyContext.getMaxSize());
      }
      return null;
    }
    return responseBodyContext;
  }

  /**
   * Expects contextObject to be the ResponseBodyContext that a getter hook attached with setField;
   * any other type fails the cast with ClassCastException. Once isCapturing reports false, every
   * later write on that stream or writer is skipped.
   */
  private ResponseBodyContext checkContext(Object contextObject) {
    ResponseBodyContext responseBodyContext = (ResponseBodyContext) contextObject;
    if (!responseBodyContext.isCapturing()) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug(
            "cloudevent",
            Logger.Padding.ABORT,
            "Not capturing anymore (size limit exceeded)");
      }
      return null;
    }
    return responseBodyContext;
  }

  /**
   * Runs only when debug logging is enabled and reports the captured length after each replayed
   * write. With the intermediate-content flag also set, it logs the body so far: the string form
   * if the context has one, otherwise the raw bytes decoded with the context's charset.
   */
  private static void logState(ResponseBodyContext context) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug(
          "cloudevent",
          Logger.Padding.INFO,
          "Already captured " + context.getBodyLength() + " characters");
      if (DebugFlags.debugCloudEventsIncomingHttpIntermediateBodyContentJava) {
        if (context.hasBodyAsString()) {
          String body = context.getBodyAsString();
          Logger.logDebug(
              "cloudevent", Logger.Padding.INFO, "Current content:\n" + body);
        } else {
          String body = ServletCloudEvents.toString(context.getBody(), context.getCharset());
          // Nothing is logged when decoding yields null, so an undecodable body does not produce
          // an empty "Current content" entry.
          if (body != null) {
            Logger.logDebug(
                "cloudevent", Logger.Padding.INFO, "Current content:\n" + body);
          }
        }
      }
    }
  }
}
