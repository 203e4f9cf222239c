package com.dynatrace.agent.introspection.cloudevents.servlet;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.TraceTag;
import com.dynatrace.agent.util.Reflection;

import java.nio.CharBuffer;

/**
 * Mirrors what the application reads from a servlet request's body into its RequestBodyContext,
 * either through the input stream or through the reader. Capture is set up when the stream or
 * reader is handed out; the read hooks then find the context through the field set on it. A skip
 * or reset makes the copy incomplete, so capture stops.
 */
public final class ServletCloudEventsRequestBodyIntrospection {

  public void GetInputStream(TraceTag tag, Object requestObj, Object inputStream) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug("cloudevent", Logger.Padding.INFO, "request = " + Reflection.getSimpleObjectId(requestObj)
          + ", inputStream = " + Reflection.getSimpleObjectId(inputStream));
    }
    RequestBodyContext context = checkRequest(requestObj, inputStream);
    if (context == null) {
      return;
    }
    // The sink is set up and the context filled before setField, so a read hook that finds the
    // context always has somewhere to write.
    context.initOutputStream();
    context.inputStream = inputStream;
    // Setting this also makes checkRequest refuse any further stream or reader of the same
    // request.
    context.isCapturing = true;
    RequestBodyContext.setField(inputStream, context);
  }

  public void GetReader(TraceTag tag, Object requestObj, Object reader) {
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug("cloudevent", Logger.Padding.INFO, "request = " + Reflection.getSimpleObjectId(requestObj)
          + ", reader = " + Reflection.getSimpleObjectId(reader));
    }
    RequestBodyContext context = checkRequest(requestObj, reader);
    if (context == null) {
      return;
    }
    context.initWriter();
    context.reader = reader;
    context.isCapturing = true;
    RequestBodyContext.setField(reader, context);
  }

  public void InputStreamReadByte(Object inputStream, Object contextObject, int value) {
    RequestBodyContext context = checkContext(contextObject);
    if (context == null) {
      return;
    }
    // -1 from read() marks EOF; from then on checkContext makes every hook ignore this context.
    if (value == -1) {
      context.hasReachedEof = true;
    } else {
      context.getOutputStream().write(value);
    }
  }

  public void InputStreamReadByteArray(Object inputStream, Object contextObject, byte[] value, int numBytesRead) {
    // read(byte[]) fills the array from index 0.
    InputStreamReadByteArrayOffsetLength(inputStream, contextObject, value, 0, numBytesRead);
  }

  public void InputStreamReadByteArrayOffsetLength(Object inputStream, Object contextObject, byte[] value, int offset, int numBytesRead) {
    RequestBodyContext context = checkContext(contextObject);
    if (context == null) {
      return;
    }
    // A read of 0 bytes writes nothing and is not EOF.
    if (numBytesRead == -1) {
      context.hasReachedEof = true;
    } else if (numBytesRead > 0) {
      context.getOutputStream().write(value, offset, numBytesRead);
    }
  }

  public void InputStreamSkip(Object inputStream, Object contextObject) {
    stopCapturing(contextObject, "skip");
  }

  public void InputStreamReset(Object inputStream, Object contextObject) {
    stopCapturing(contextObject, "reset");
  }

  public void ReaderRead(Object reader, Object contextObject, int value) {
    RequestBodyContext context = checkContext(contextObject);
    if (context == null) {
      return;
    }
    if (value == -1) {
      context.hasReachedEof = true;
    } else {
      context.getWriter().write(value);
    }
  }

  public void ReaderReadCharArrayOffsetLength(Object reader, Object contextObject, char[] value, int offset, int numCharsRead) {
    RequestBodyContext context = checkContext(contextObject);
    if (context == null) {
      return;
    }
    if (numCharsRead == -1) {
      context.hasReachedEof = true;
    } else if (numCharsRead > 0) {
      context.getWriter().write(value, offset, numCharsRead);
    }
  }

  /**
   * read(CharBuffer) has put the characters just before the buffer's position.
   */
  public void ReaderReadCharBuffer(Object reader, Object contextObject, CharBuffer buffer, int numCharsRead) {
    RequestBodyContext context = checkContext(contextObject);
    if (context == null) {
      return;
    }
    if (numCharsRead == -1) {
      context.hasReachedEof = true;
      return;
    }
    int end = buffer.position();
    // The get(i) calls are absolute and leave the position alone. For example, position 10 after 4
    // chars copies indexes 6 to 9.
    for (int i = end - numCharsRead; i < end; i++) {
      context.getWriter().write(buffer.get(i));
    }
  }

  /**
   * readLine drops the line terminator; the copy gets "\n" in its place.
   */
  public void ReaderReadLine(Object reader, Object contextObject, String line) {
    RequestBodyContext context = checkContext(contextObject);
    if (context == null) {
      return;
    }
    if (line == null) {
      context.hasReachedEof = true;
      return;
    }
    // The copy can differ from the raw body: "a\r\nb" read as two lines is stored as "a\nb\n".
    context.hasReadLine = true;
    context.getWriter().write(line);
    context.getWriter().write('\n');
  }

  public void ReaderSkip(Object reader, Object contextObject) {
    stopCapturing(contextObject, "skip");
  }

  public void ReaderReset(Object reader, Object contextObject) {
    stopCapturing(contextObject, "reset");
  }

  /**
   * Capture starts once per request and only on a request marked for capture at entry; a second
   * stream or reader is not captured.
   */
  private static RequestBodyContext checkRequest(Object requestObj, Object streamOrReader) {
    // A null stream or reader from the getter means there is nothing to capture.
    if (streamOrReader == null) {
      return null;
    }
    RequestBodyContext context = new Request(requestObj).getRequestBodyContext();
    if (context == null) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.ABORT, "Not capturing this request");
      }
      return null;
    }
    if (context.isCapturing) {
      if (DebugFlags.debugCloudEventsIncomingHttpJava) {
        Logger.logDebug("cloudevent", Logger.Padding.ABORT, "Already capturing input");
      }
      return null;
    }
    return context;
  }

  /**
   * Returns null once the context has stopped capturing (limit exceeded, skip or reset) or the
   * end of the body was reached.
   */
  private static RequestBodyContext checkContext(Object contextObject) {
    if (!(contextObject instanceof RequestBodyContext)) {
      return null;
    }
    RequestBodyContext context = (RequestBodyContext) contextObject;
    // After EOF, a later skip or reset no longer stops capture, so a body that was read to its end
    // stays usable.
    if (!context.isCapturing() || context.hasReachedEof) {
      return null;
    }
    return context;
  }

  private static void stopCapturing(Object contextObject, String reason) {
    RequestBodyContext context = checkContext(contextObject);
    if (context == null) {
      return;
    }
    if (DebugFlags.debugCloudEventsIncomingHttpJava) {
      Logger.logDebug("cloudevent", Logger.Padding.ABORT, "Stop capturing of request body (" + reason + ")");
    }
    // Either sink may be absent, so each is checked before it is stopped.
    if (context.getOutputStream() != null) {
      context.getOutputStream().stopCapturing();
    }
    if (context.getWriter() != null) {
      context.getWriter().stopCapturing();
    }
  }
}
