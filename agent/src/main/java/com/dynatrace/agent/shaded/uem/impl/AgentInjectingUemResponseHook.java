/*
 * Wraps another response hook and intercepts content type, content length, encoding, status, reset
 * and stream calls, so that a JavaScript agent snippet can be written into HTML output without
 * breaking the headers. The constructor builds a writer and a stream injector from the injection
 * rule. A content type then switches injection on or off through activateInjection and
 * deactivateInjection. While injecting, a content length from the application is held back or
 * enlarged by the snippet length. A listener on didInject sets the X-OneAgent-JS-Injection header
 * once. Two flags gate everything: active, which nothing here sets back to true once cleared, and
 * injectable, which follows the content type.
 */
package com.dynatrace.agent.shaded.uem.impl;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.GzipStreams;
import com.dynatrace.agent.introspection.uem.HealthCheckInfo;
import com.dynatrace.agent.introspection.uem.HealthCheckResult;
import com.dynatrace.agent.introspection.uem.HttpContentType;
import com.dynatrace.agent.introspection.uem.InjectionBehavior;
import com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable;
import com.dynatrace.agent.introspection.uem.RUMSensorBehavior;
import com.dynatrace.agent.introspection.uem.RequestMethod;
import com.dynatrace.agent.introspection.uem.UemAttribute;
import com.dynatrace.agent.introspection.uem.UemConfiguration;
import com.dynatrace.agent.introspection.uem.UemConfigurationManager;
import com.dynatrace.agent.introspection.uem.UemIntrospectionHelper;
import com.dynatrace.agent.introspection.uem.UemState;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.introspection.uem.htmlresponseparser.HtmlResponseParserState;
import com.dynatrace.agent.introspection.uem.jsagent.HtmlInjectionBuilder;
import com.dynatrace.agent.util.LongUtils;
import com.dynatrace.agent.util.Reference;
import com.dynatrace.agent.util.Reflection;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.DynatraceUemServletOutputStreamHook;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/** Injects the JavaScript agent into the HTML page. */
public class AgentInjectingUemResponseHook implements Reference.ReferenceChangeListener<Boolean>, JavaScriptAgentInjectable, UemResponseHook {
  /**
   * Writer and stream injectors. Each updateInjectionBehavior call replaces them with new ones
   * that wrap the previous writer and stream.
   */
  private AgentInjectingPrintWriter injectingPrintWriter;
  private AgentInjectingServletOutputStream injectingServletOutputStream;
  /**
   * Cleared by the DoNotInject rule or by activate(); no method in this class sets it back to
   * true, so injection stays off for good.
   */
  private boolean active = true;
  /**
   * Starts true. It is cleared by deactivateInjection and reset and set again only by
   * activateInjection, which does nothing while it is already true.
   */
  private boolean injectable = true;
  /**
   * True once a content length has been passed through to hookedResponse instead of being held.
   * activateInjection then has to correct the length already sent.
   */
  private boolean hasSetContentLength = false;
  /**
   * Length held back while injecting; -1 means none. deactivateInjection writes it through if it
   * is above zero, because the body will no longer grow.
   */
  private long contentLength = -1;
  /**
   * Last length the application asked for, whether held or passed through; activateInjection adds
   * the snippet length to it.
   */
  private long outerContentLength = -1;
  /**
   * From config. When true, lengths are always passed through, with the snippet length added while
   * injecting, and the header is treated as not resettable.
   */
  private final boolean contentLengthHeaderForced;
  /**
   * Makes onReferenceChanged act at most once per response; reset clears it.
   */
  private boolean injectionHeaderAlreadySet = false;
  private final boolean debug;
  /**
   * Last parsed Content-Type; it stays null until a non-null type is set.
   */
  private HttpContentType httpContentType;
  /**
   * Created on first stream request when recompression is on, then reused by every later call.
   */
  private AbstractUemServletOutputStream recompressionServletOutputStream = null;
  private final HtmlInjectionBuilder injectionBuilder;
  private final HealthCheckInfo healthCheckInfo;
  private final UemAttribute uemAttribute;
  private final GzipStreams gzipStreams;
  private final boolean isContentLengthHeaderResettable;
  private final RUMSensorBehavior rumSensorBehavior;
  /**
   * Next hook in the chain; every call not handled here is forwarded to it.
   */
  private final UemResponseHook hookedResponse;
  private final boolean responseInstrumentationEnabled;
  private final boolean servletOutputStreamInstrumentationEnabled;
  private final int installationDepth;
  /**
   * Only set when servlet output stream instrumentation is on; flushInternals flushes it between
   * the writer and the stream.
   */
  private DynatraceUemServletOutputStreamHook outputStreamHook = null;
  /**
   * This flag and the next one, once true, make handleContentLength pass lengths through
   * unchanged.
   */
  private boolean internalsFlushed = false;
  private boolean contentLengthEnsured = false;
  /**
   * Null when the state has no request wrapper.
   */
  private final RequestMethod requestMethod;
  /**
   * First caller class for getWriter and getOutputStream. A different non-null caller class later
   * gets the underlying response's writer or stream instead of the injector.
   */
  private Class<?> writerSource;
  private Class<?> outputStreamSource;

  /**
   * Order matters here. debug is read first because updateInjectionBehavior logs with it.
   * updateInjectionBehavior must run before setChain, which dereferences the injectors it creates.
   * On this first call both injector fields are still null, so the new injectors wrap nothing.
   */
  public AgentInjectingUemResponseHook(final UemState state, final UemAttribute uemAttribute, final UemResponseHook uemResponseHook, final boolean recompressionEnabled,
                                        final boolean responseInstrumentationEnabled, final boolean servletOutputStreamInstrumentationEnabled, final int depth) {
    this.debug = UemIntrospectionHelper.isDebug(uemAttribute);
    if (this.debug) {
      Logger.logDebugF("uem inject", "%s.<init> at depth %d", Reflection.getObjectId(this), depth);
    }
    this.contentLengthHeaderForced = state.getUemConfig().isContentLengthHeaderForced();
    this.uemAttribute = uemAttribute;
    // When URI rules reject the request later on, injection is switched off and the health check
    // status records that capturing is off.
    uemAttribute.requestRejectedByUriRules.addListener(new Reference.ReferenceChangeListener<Boolean>() {
      @Override
      public void onReferenceChanged(final Boolean newValue) {
        if (newValue) {
          deactivateInjection();
          HttpServletResponseUtils.setHealthCheckStatus(uemResponseHook.getResponse(), HealthCheckResult.CAPTURING_OFF_SENSOR_CONF, uemAttribute);
        }
      }
    });
    this.updateInjectionBehavior(uemAttribute.injectionBehavior, state, uemResponseHook.getResponse());
    this.gzipStreams = (recompressionEnabled ? state.getGzipStreams() : null);
    setChain(this);
    this.injectionBuilder = HtmlInjectionBuilder.newBuilder(state, uemAttribute);
    this.healthCheckInfo = uemAttribute.healthCheckInfo();
    // A forced Content-Length header is never treated as resettable; otherwise the underlying
    // response class decides.
    this.isContentLengthHeaderResettable = (this.contentLengthHeaderForced ? false : AgentInjectingUemResponseHook.isContentLengthHeaderResettable(uemResponseHook.getResponse(), state.getUemConfig(), debug));
    this.rumSensorBehavior = uemAttribute.getBehavior();
    this.hookedResponse = uemResponseHook;
    this.responseInstrumentationEnabled = responseInstrumentationEnabled;
    this.installationDepth = depth;
    this.servletOutputStreamInstrumentationEnabled = servletOutputStreamInstrumentationEnabled;
    this.requestMethod = state.requestWrapper != null ? state.requestWrapper.getRequestMethod() : null;
  }

  /**
   * A null behavior means the Automatic rule. DoNotInject has no case of its own, so it builds the
   * automatic injectors and then turns them off through active.
   */
  public void updateInjectionBehavior(InjectionBehavior injectionBehavior, final UemState uemState, final HttpServletResponse response) {
    SerializationConstants.InjectionUriSpecificRule rule = SerializationConstants.InjectionUriSpecificRule.Automatic;
    if (injectionBehavior != null) {
      rule = injectionBehavior.rule;
    }
    if (debug) {
      Logger.logDebugF("uem inject", "%s.updateInjectionBehavior: rule: '%s'", Reflection.getObjectId(this), rule);
    }
    // The current writer is carried over so that the new injector writes into the old one rather
    // than replacing it.
    AgentInjectingWriter writer = null;
    if (injectingPrintWriter != null) {
      writer = injectingPrintWriter.getWriter();
    }
    // Under this debug flag the injection header is set only once didInject turns true. Any other
    // didInject listeners are dropped, and this hook is registered so onReferenceChanged handles
    // it.
    if (DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava) {
      if (debug) {
        Logger.logDebugF("uem inject", "%s: DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava is set to true. Will set response header '%s' only if injection is successful", Reflection.getObjectId(this), "X-OneAgent-JS-Injection");
      }
      uemAttribute.didInject.clearListeners();
      uemAttribute.didInject.addListener(this);
    }
    String htmlPattern = injectionBehavior != null ? injectionBehavior.htmlPattern : null;
    switch (rule) {
      case BeforeSpecificHtml: {
        injectingPrintWriter = new AgentInjectingPrintWriter(new BeforeHtmlInjectorWriter(uemState, uemAttribute, response, htmlPattern, writer));
        injectingServletOutputStream = new BeforeHtmlInjectorStream(uemState, uemAttribute, response, htmlPattern, injectingServletOutputStream);
        break;
      }
      case AfterSpecificHtml: {
        injectingPrintWriter = new AgentInjectingPrintWriter(new AfterHtmlInjectorWriter(uemState, uemAttribute, response, htmlPattern, writer));
        injectingServletOutputStream = new AfterHtmlInjectorStream(uemState, uemAttribute, response, htmlPattern, injectingServletOutputStream);
        break;
      }
      case Automatic: // default behavior
      default: {
        injectingPrintWriter = new AgentInjectingPrintWriter(new AutoHtmlInjectorWriter(uemState, uemAttribute, response, writer));
        injectingServletOutputStream = new AutoHtmlInjectorStream(uemState, uemAttribute, response, injectingServletOutputStream);
        break;
      }
    }
    if (rule == SerializationConstants.InjectionUriSpecificRule.DoNotInject) {
      active = false;
    }
    // active may already be false from an earlier DoNotInject rule or activate call, so new
    // injectors inherit the off state.
    injectingPrintWriter.activate(active);
    injectingServletOutputStream.activate(active);
  }

  public void setChain(final JavaScriptAgentInjectable chain) {
    injectingPrintWriter.setChain(chain);
    injectingServletOutputStream.setChain(chain);
  }

  @Override
  public void setContentType(final String contentType) {
    this.handleContentType(contentType);
  }

  /**
   * The type is always forwarded first. A null type changes nothing else. An HTML type with a
   * supported encoding turns injection on. Any other type turns it off, except for SSI requests
   * that have not injected yet.
   */
  private void handleContentType(final String contentType) {
    hookedResponse.setContentType(contentType);
    if (contentType != null) {
      httpContentType = new HttpContentType(contentType);
      if (httpContentType.isHtmlContentType() && httpContentType.isEncodingSupported()) {
        activateInjection();
      } else {
        if (!uemAttribute.didInject.get() && uemAttribute.isSSI) {
          if (debug) {
            Logger.logDebugF("uem inject", "%s agent injection will not be deactivated for SSI requests", Reflection.getObjectId(this));
          }
        } else {
          deactivateInjection();
        }
        // The invalid MIME type status is recorded only when health checks are on and the response
        // is an HttpServletResponse.
        if (healthCheckInfo.isHealthCheckEnabled()) {
          ServletResponse sr = getResponse();
          if( sr != null && sr instanceof HttpServletResponse ) {
            HttpServletResponseUtils.setHealthCheckStatus((HttpServletResponse) sr, HealthCheckResult.INVALID_MIME_TYPE, rumSensorBehavior, healthCheckInfo);
          }
        }
      }
      // This check runs for every non-null type. For HTML with an unsupported charset, both the
      // MIME type status and then the encoding status are set, in that order.
      if (healthCheckInfo.isHealthCheckEnabled() && usesInvalidContentEncoding()) {
        ServletResponse sr = getResponse();
        if( sr != null && sr instanceof HttpServletResponse ) {
          HttpServletResponseUtils.setHealthCheckStatus((HttpServletResponse) sr, HealthCheckResult.INVALID_ENCODING, rumSensorBehavior, healthCheckInfo);
        }
      }
    }
  }

  @Override
  public void setContentLength(final int contentLength) {
    this.handleContentLength(ContentLengthHandler.SET_CONTENT_LENGTH, contentLength);
  }

  @Override
  public void setContentLengthLong(final long contentLength) {
    this.handleContentLength(ContentLengthHandler.SET_CONTENT_LENGTH_LONG, contentLength);
  }

  @Override
  public void setHeader(final String name, final String value) {
    // Header names are matched case-insensitively. A Content-Length value that cannot be parsed
    // reaches handleContentLength as -1.
    if ("Content-Encoding".equalsIgnoreCase(name)) {
      this.handleContentEncodingHeader(value, false);
    } else if ("Content-Type".equalsIgnoreCase(name)) {
      this.handleContentType(value);
    } else if ("Content-Length".equalsIgnoreCase(name)) {
      this.handleContentLength(ContentLengthHandler.SET_HEADER, LongUtils.tryParse(value, -1L));
    } else {
      hookedResponse.setHeader(name, value);
    }
  }

  @Override
  public void setIntHeader(final String name, final int value) {
    if ("Content-Length".equalsIgnoreCase(name)) {
      this.handleContentLength(ContentLengthHandler.SET_INT_HEADER, value);
    } else {
      hookedResponse.setIntHeader(name, value);
    }
  }

  @Override
  public void addHeader(final String name, final String value) {
    if ("Content-Encoding".equalsIgnoreCase(name)) {
      this.handleContentEncodingHeader(value, true);
    } else if ("Content-Type".equalsIgnoreCase(name)) {
      this.handleContentType(value);
    } else if ("Content-Length".equalsIgnoreCase(name)) {
      this.handleContentLength(ContentLengthHandler.ADD_HEADER, LongUtils.tryParse(value, -1L));
    } else {
      hookedResponse.addHeader(name, value);
    }
  }

  @Override
  public void addIntHeader(final String name, final int value) {
    if ("Content-Length".equalsIgnoreCase(name)) {
      this.handleContentLength(ContentLengthHandler.ADD_INT_HEADER, value);
    } else {
      hookedResponse.addIntHeader(name, value);
    }
  }

  /** Handle any type of content length, either via {@code setContentLength(int len)} or via {@code setHeader(String, String)}. */
  private void handleContentLength(final ContentLengthHandler handler, final long contentLength) {
    // Reached from every content-length setter; the handler argument picks which method of
    // hookedResponse receives the final value.
    if (debug) {
      Logger.logDebugF("uem       ", "AgentInjectingUemResponseHook.handleContentLength(%s, %d): responseInstrumentationEnabled: %b, internalsFlushed: %b, contentLengthHeaderForced: %b, isContentLengthHeaderResettable: %b, contentLengthEnsured: %b",
          handler.name(), contentLength,
          responseInstrumentationEnabled, internalsFlushed, contentLengthHeaderForced, isContentLengthHeaderResettable, contentLengthEnsured);
    }

    // OPTIONS responses carry no page to inject into, so the length is forwarded untouched.
    if (requestMethod == RequestMethod.OPTIONS) {
      handler.setContentLength(hookedResponse, contentLength);
      return;
    }
    // Once the internals were flushed or the content length was ensured,
    // the length is passed straight to the original response.
    if (responseInstrumentationEnabled && (internalsFlushed || contentLengthEnsured)) {
      handler.setContentLength(hookedResponse, contentLength);
      return;
    }

    // While injecting without a forced header, the length is only stored, because the body will
    // grow. Otherwise it is sent at once: 1000 while injecting becomes 1000 plus the snippet
    // length, for example 1250 with a 250-character snippet; 1000 while not injecting stays 1000.
    outerContentLength = contentLength;
    if (isInjecting() && !contentLengthHeaderForced) {
      this.contentLength = contentLength;
    } else {
      hasSetContentLength = true;
      if (isInjecting()) {
        handler.setContentLength(hookedResponse, contentLength + getJsAgentSnippetLength());
      } else {
        handler.setContentLength(hookedResponse, contentLength);
      }
    }
  }

  @Override
  public void setStatus(final int sc) {
    // A 304 response has no body, so injection is switched off before the status is forwarded.
    if (sc == HttpServletResponse.SC_NOT_MODIFIED) {
      deactivateInjection();
    }
    hookedResponse.setStatus(sc);
  }

  @Override
  public void reset() {
    // Both injectors drop their buffered state and injectable becomes false, so injection resumes
    // only if a later Content-Type turns it back on. The held length is discarded.
    hookedResponse.reset();
    injectingServletOutputStream.reset();
    injectingPrintWriter.reset();
    injectable = false;
    hasSetContentLength = false;
    contentLength = -1;
    injectionHeaderAlreadySet = false;
    // Without the debug flag, the header is set again right away, since reset also cleared the
    // headers on the wrapped response.
    if (!DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava) {
      if (debug) {
        Logger.logDebugF("uem inject", "%s.reset(). Will set header '%s' onto response.", Reflection.getObjectId(this), "X-OneAgent-JS-Injection");
      }
      HttpServletResponseUtils.setResponseHeader(getResponse(), "X-OneAgent-JS-Injection", "true");
    }
  }

  @Override
  public void resetBuffer() {
    hookedResponse.resetBuffer();
    injectingServletOutputStream.reset();
    injectingPrintWriter.reset();
  }

  @Override
  public void flushBuffer() throws IOException {
    // Tries to set the injection header before flushing, because headers can no longer change once
    // the response is committed.
    this.onReferenceChanged(true);
    hookedResponse.flushBuffer();
  }

  @Override
  public ServletOutputStream getOutputStream(final Class<?> source) throws IOException {
    // Only the first caller class, or a null source, gets the injecting stream; any other class is
    // served by the underlying response directly.
    if (outputStreamSource != null && source != outputStreamSource && source != null) {
      return UemInstrumentationUtils.getOutputStreamNonVirtual(source, hookedResponse.getResponse(), debug);
    }
    outputStreamSource = source;

    if (!servletOutputStreamInstrumentationEnabled) {
      return getOutputStreamInternal(source);
    }

    // With stream instrumentation on, the application gets the original stream, and the installed
    // hook links it to the injector that does the work.
    final AbstractUemServletOutputStream injector = this.getOutputStreamInternal(source);

    final ServletOutputStream original = injectingServletOutputStream.getOriginalServletOutputStream();
    this.outputStreamHook = DynatraceUemServletOutputStreamHook.installHook(original, injector, debug);
    return original;
  }

  /**
   * initDestination runs on every call. With recompression on, the injector is wrapped once in an
   * uncompressing stream, which is registered with gzipStreams and returned on every later call.
   */
  private AbstractUemServletOutputStream getOutputStreamInternal(final Class<?> source) throws IOException {
    injectingServletOutputStream.initDestination(source);
    if (gzipStreams != null) {
      if (recompressionServletOutputStream == null) {
        UncompressingServletOutputStream uncompressingServletOutputStream = new UncompressingServletOutputStream(injectingServletOutputStream, gzipStreams, debug);
        gzipStreams.setUnzippingStream(uncompressingServletOutputStream);
        recompressionServletOutputStream = uncompressingServletOutputStream;
      }
      return recompressionServletOutputStream;
    }
    return injectingServletOutputStream;
  }

  @Override
  public PrintWriter getWriter(final Class<?> source) throws IOException {
    // Same rule as getOutputStream: a different non-null caller class bypasses the injecting
    // writer.
    if (writerSource != null && source != writerSource && source != null) {
      return UemInstrumentationUtils.getWriterNonVirtual(source, hookedResponse.getResponse(), debug);
    }
    injectingPrintWriter.initDestination(source);
    this.writerSource = source;
    return injectingPrintWriter;
  }

  private void activateInjection() {
    // Does nothing when injection is off for good, already on, or the URI is rejected; a committed
    // response is also left alone.
    if (!active || injectable || uemAttribute.requestRejectedByUriRules.get()) {
      return;
    }
    if (!isCommitted()) {
      injectingPrintWriter.activate(true);
      injectingServletOutputStream.activate(true);
      injectable = true;
      // If a length was already sent, it has to be corrected. A resettable header is cleared with
      // -1. Otherwise the sent value is enlarged, for example 1000 becomes 1250 with a
      // 250-character snippet; the cast to int truncates lengths above the int range.
      if (hasSetContentLength) {
        if (isContentLengthHeaderResettable) {
          hookedResponse.setContentLength(-1);
        } else {
          hookedResponse.setContentLength((int) outerContentLength + getJsAgentSnippetLength());
        }
      }
      if (DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava) {
        if (debug) {
          Logger.logDebugF("uem inject", "%s DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava is set to true. Will set response header '%s' only if injection is successful", Reflection.getObjectId(this), "X-OneAgent-JS-Injection");
        }
        uemAttribute.didInject.clearListeners();
        uemAttribute.didInject.addListener(this);
      }
    }
  }

  /**
   * Builds the plain-injection snippet on every call and returns its character count.
   */
  private int getJsAgentSnippetLength() {
    return injectionBuilder.build(healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION).length();
  }

  /**
   * A committed response is left unchanged. Clearing the didInject listeners stops
   * onReferenceChanged from setting the injection header later.
   */
  private void deactivateInjection() {
    if (!active) {
      return;
    }
    if (!isCommitted()) {
      injectable = false;
      injectingPrintWriter.activate(false);
      injectingServletOutputStream.activate(false);
      if (contentLength > 0) {
        hookedResponse.setContentLengthLong(contentLength);
      }
      uemAttribute.didInject.clearListeners();
    }
  }

  @Override
  public void activate(final boolean enabled) {
    active = false;
    injectingPrintWriter.activate(false);
    injectingServletOutputStream.activate(false);
  }

  private boolean isInjecting() {
    return active && injectable;
  }

  @Override
  public void setSpecialOutputStream(final OutputStream specialOutputStream) {
    if (specialOutputStream instanceof ServletOutputStream) {
      injectingServletOutputStream.setSpecialOutputStream((ServletOutputStream) specialOutputStream);
    }
  }

  public boolean isFresh() {
    // True only when both injectors report fresh.
    return injectingServletOutputStream.isFresh() && injectingPrintWriter.isFresh();
  }

  @Override
  public void flushInternals() throws IOException {
    // The writer is flushed before the output streams.
    injectingPrintWriter.flushInternals();
    if (outputStreamHook != null) {
      outputStreamHook.flushInternals();
    }
    injectingServletOutputStream.flushInternals();
    // From here on, handleContentLength forwards lengths unchanged.
    this.internalsFlushed = true;
  }

  private void handleContentEncodingHeader(final String headerValue, final boolean shouldAdd) {
    // Any value containing the substring gzip counts, provided no gzip filter depth is recorded
    // yet. The current servlet or filter is then noted as gzipping in the shared configuration
    // before the header is forwarded.
    if (headerValue != null && headerValue.contains("gzip") && uemAttribute.gzipFilterDepth == -1) {
      UemConfigurationManager.instance().getGzipDetectionConfig().addGzippingServletOrFilter(uemAttribute.currentServletOrFilterFQN, debug);
    }
    if (shouldAdd) {
      hookedResponse.addHeader("Content-Encoding", headerValue);
    } else {
      hookedResponse.setHeader("Content-Encoding", headerValue);
    }
  }

  @Override
  public void onReferenceChanged(final Boolean newValue) {
    // Also called by flushBuffer with true. It acts at most once, and not after the hook has been
    // turned off.
    if (injectionHeaderAlreadySet || !active) {
      return;
    }
    if (debug) {
      Logger.logDebugF("uem inject", "%s state.didInject value changed to %b. attempt to set header '%s': true onto response", Reflection.getObjectId(this), newValue, "X-OneAgent-JS-Injection");
    }
    // The header needs a true value, an uncommitted response and an active injection rule. In
    // addition, the type must be unknown, HTML, or the request SSI.
    if (newValue && !HttpServletResponseUtils.isResponseCommitted(getResponse()) && uemAttribute.getInjectionRule().isInjectionActive()) {
      if (httpContentType == null || httpContentType.isHtmlContentType() || uemAttribute.isSSI) {
        HttpServletResponseUtils.setResponseHeader(getResponse(), "X-OneAgent-JS-Injection", "true");
      }
      // Marked as handled even when a non-HTML type kept the header from being set, so later
      // changes do not retry.
      injectionHeaderAlreadySet = true;
    } else {
      if (debug) {
        Logger.logDebugF("uem inject", "%s did not set response header '%s': true onto response. newValue: %b, response.isCommitted(): %b", Reflection.getObjectId(this), "X-OneAgent-JS-Injection", newValue, HttpServletResponseUtils.isResponseCommitted(getResponse()));
      }
    }

  }

  public boolean isActive() {
    return active;
  }

  public void disableAgentInjection() {
    if (debug) {
      Logger.logDebugF("uem inject", "%s.disableInjection()", Reflection.getObjectId(this));
    }
    // Walks the wrapper chain from the outermost response inward and turns off each other hook. It
    // stops at the first one that is already inactive and leaves any further ones untouched.
    for (final JavaScriptAgentInjectable injectable : getJavaScriptAgentInjectables(getResponse(), responseInstrumentationEnabled)) {
      if (!injectable.isActive()) {
        if (debug) {
          Logger.logDebugF("uem inject", "%s.disableInjection - chain '%s' is no longer active; aborting.", Reflection.getObjectId(this), injectable);
        }
        return;
      }

      injectable.activate(false);

      if (debug) {
        Logger.logDebugF("uem inject", "%s.disableInjection - disabled injection for chain '%s'", Reflection.getObjectId(this), injectable);
      }
    }
  }

  private List<JavaScriptAgentInjectable> getJavaScriptAgentInjectables(final ServletResponse response, final boolean responseInstrumentationEnabled) {
    // Wrappers are unwrapped outermost first; the innermost non-wrapper response is added last.
    List<JavaScriptAgentInjectable> ret = new ArrayList<JavaScriptAgentInjectable>();

    ServletResponse resp = response;
    while (resp instanceof HttpServletResponseWrapper) {
      fillJavaScriptAgentInjectables(resp, responseInstrumentationEnabled, ret);
      resp = ((HttpServletResponseWrapper) resp).getResponse();
    }
    fillJavaScriptAgentInjectables(resp, responseInstrumentationEnabled, ret);

    return ret;
  }

  private void fillJavaScriptAgentInjectables(final ServletResponse response, final boolean responseInstrumentationEnabled, final List<JavaScriptAgentInjectable> injectables) {
    // With response instrumentation, the hook registered for the response is looked up and this
    // hook is skipped; otherwise the response itself counts if it implements the interface.
    if (responseInstrumentationEnabled) {
      final JavaScriptAgentInjectable javaScriptAgentInjectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(response, false);
      if (javaScriptAgentInjectable != null && javaScriptAgentInjectable != this) {
        injectables.add(javaScriptAgentInjectable);
      }
    } else if (response instanceof JavaScriptAgentInjectable) {
      injectables.add((JavaScriptAgentInjectable) response);
    }
  }

  private boolean usesInvalidContentEncoding() {
    // True only when a content type was set and its charset is unsupported.
    if (httpContentType != null && !httpContentType.isEncodingSupported()) {
      if (debug) {
        Logger.logDebugF("uem inject", "%s charset '%s' is unknown or not supported", Reflection.getObjectId(this), httpContentType.getEncoding());
      }

      return true;
    }
    return false;
  }

  private static boolean isContentLengthHeaderResettable(ServletResponse response, final UemConfiguration uemConfig, final boolean debug) {
    // Skips the agent's own wrappers so the config decides by the class name of the first response
    // underneath.
    while (response instanceof AgentInjectingResponseWrapper || response instanceof CacheHookingResponseWrapper) {
      response = ((HttpServletResponseWrapper) response).getResponse();
    }
    return uemConfig.isServletResponseFQNRequiringContentLengthHeader(response.getClass().getName(), debug);
  }

  @Override
  public void setResponse(final HttpServletResponse response) {
    this.hookedResponse.setResponse(response);
  }

  @Override
  public void addDateHeader(final String name, final long date) {
    this.hookedResponse.addDateHeader(name, date);
  }

  @Override
  public void setDateHeader(final String name, final long date) {
    this.hookedResponse.setDateHeader(name, date);
  }

  @Override
  public boolean isCommitted() {
    return this.hookedResponse.isCommitted();
  }

  @Override
  public HttpServletResponse getResponse() {
    return this.hookedResponse.getResponse();
  }

  @Override
  public void updateInjectionBehavior(final InjectionBehavior injectionBehavior, final UemState uemState) {
    // Uses the current response from hookedResponse.
    this.updateInjectionBehavior(injectionBehavior, uemState, this.getResponse());
  }

  public int getInstallationDepth() {
    return this.installationDepth;
  }

  @Override
  public void ensureContentLength() throws IOException {
    // Makes handleContentLength forward every later length unchanged.
    this.contentLengthEnsured = true;
    this.hookedResponse.ensureContentLength();
  }
}
