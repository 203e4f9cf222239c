package com.dynatrace.agent.introspection.uem.impl;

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

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.ServletResponse;
import javax.servlet.http.DynatraceUemServletOutputStreamHook;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A UemResponseHook that injects the JavaScript agent into the page.
 * <p>
 * Depending on the injection rule (automatic, before or after a specific HTML pattern, or no injection), the matching writer and stream
 * implementations are installed. It is ensured that subsequent writer / stream accesses return the same object (or one derived from
 * it) and that content-type as well as content-length headers are handled appropriately.
 * </p>
 */
public class AgentInjectingUemResponseHook implements Reference.ReferenceChangeListener<Boolean>, JavaScriptAgentInjectable, UemResponseHook {

	/**
	 * (Hooked) PrintWriter.
	 */
	private AgentInjectingPrintWriter injectingPrintWriter;

	/**
	 * (Hooked) ServletOutputStream.
	 */
	private AgentInjectingServletOutputStream injectingServletOutputStream;

	/**
	 * the hook installed on the original ServletOutputStream (if servlet output stream instrumentation is enabled)
	 */
	private DynatraceUemServletOutputStreamHook outputStreamHook;

	/**
	 * Indicator whether we are active or not.
	 */
	private boolean active = true;

	/**
	 * Indicator whether we are injectable.
	 */
	private boolean injectable = true;

	/**
	 * Indicator whether we <b>set</b> a content length header - not whether we intercepted a content length header injected by our target.
	 */
	private boolean hasSetContentLength = false;

	/**
	 * recorded content length.
	 */
	private long contentLength = -1;
	
	/**
	 * recorded <b>outer</b> content length, as passed in by the application.
	 */
	private long outerContentLength = -1;
	

	/**
	 * forced content length header?
	 */
	private final boolean contentLengthHeaderForced;

	/**
	 * contains information if the injection header has already been set
	 */
	private boolean injectionHeaderAlreadySet = false;

	/**
	 * debug info.
	 */
	private final boolean debug;

	/**
	 * httpContentType.
	 */
	private HttpContentType httpContentType;
	
	/**
	 * The recompression stream (if gzip recompression is enabled).
	 */
	private AbstractUemServletOutputStream recompressionServletOutputStream;

	/**
	 * The builder for the html to inject.
	 */
	private final HtmlInjectionBuilder injectionBuilder;

	/**
	 * The health check info.
	 */
	private final HealthCheckInfo healthCheckInfo;

	/**
	 * The uem attribute.
	 */
	private final UemAttribute uemAttribute;

	/**
	 * the gzip streams (if gzip recompression is enabled).
	 */
	private final GzipStreams gzipStreams;
	
	/**
	 * If this hook can reset the content length header.
	 */
	private final boolean isContentLengthHeaderResettable;

	/**
	 * The behavior of Real User Monitoring sensor.
	 */
	private final RUMSensorBehavior rumSensorBehavior;
	
	// the hooked response
	private final UemResponseHook hookedResponse;
	
	/*
	 * if true, call the UemResponseHook
	 */
	private final boolean responseInstrumentationEnabled;
	
	/*
	 * if true, inject into servletOutputStream
	 */
	private final boolean servletOutputStreamInstrumentationEnabled;
	
	/*
	 * the level of injection
	 */
	private final int installationDepth;
	
	/*
	 * internals flushed
	 */
	private boolean internalsFlushed = false;

	/*
	 * stored value from ensureContentLength()
	 */
	private boolean contentLengthEnsured = false;

	/*
	 * request method or null if unknown
	 */
	private final RequestMethod requestMethod;

	/*
	 * writer instrumentation fix: keep track of which class last asked for the writer
	 * writerSource == null means we did not yet ask for the writer
	 */
	private Class<?> writerSource;

	/*
	 * outputStream instrumentation fix: keep track of which class last asked for the outputStream
	 * outputStreamSource == null means we did not yet ask for the outputStream
	 */
	private Class<?> outputStreamSource;

	/**
	 * Constructor.
	 * 
	 * @param state
	 *            The uemState.
	 * @param uemAttribute
	 *            The uemAttribute.
	 * @param uemResponseHook
	 *            the hook to customize and delegate to.
	 * @param recompressionEnabled
	 *            if true, re-compress output stream.
	 * @param responseInstrumentationEnabled
	 *            if true, call hookedResponse (NOTE: we are always called! responseInstrumentationEnabled just specifies, if we actually let hookedResponse do it's bidding - potentially prohibiting stuff if we do.)
	 * @param servletOutputStreamInstrumentationEnabled
	 *            if true, inject into servletOutputStream
	 * @param depth
	 *            the current depth
	 */
	public AgentInjectingUemResponseHook(UemState state, UemAttribute uemAttribute, UemResponseHook uemResponseHook, boolean recompressionEnabled, boolean responseInstrumentationEnabled, boolean servletOutputStreamInstrumentationEnabled, int depth) {
		// The debug flag is read first because updateInjectionBehavior, called below, already logs
		// with it.
		this.debug = UemIntrospectionHelper.isDebug(uemAttribute);
		if (debug) {
			Logger.logDebugF("uem inject", "%s.<init> at depth %d", Reflection.getObjectId(this), depth);
		}
		this.contentLengthHeaderForced = state.getUemConfig().isContentLengthHeaderForced();
		// The attribute must be assigned before updateInjectionBehavior runs, because that method
		// builds the writer and stream from it and registers listeners on it.
		this.uemAttribute = uemAttribute;
		// The listener reads the constructor argument rather than hookedResponse, because that
		// field is not assigned until further down. Once URI rules reject the request, injection
		// stops and the health-check status records that capturing is off.
		uemAttribute.requestRejectedByUriRules.addListener(new Reference.ReferenceChangeListener<Boolean>() {
			@Override
			public void onReferenceChanged(Boolean newValue) {
				if(newValue) {
					deactivateInjection();
					HttpServletResponseUtils.setHealthCheckStatus(uemResponseHook.getResponse(), HealthCheckResult.CAPTURING_OFF_SENSOR_CONF, uemAttribute);
				}
			}
		});
		// This creates injectingPrintWriter and injectingServletOutputStream. setChain, two lines
		// below, dereferences both, so this call must come first.
		updateInjectionBehavior(uemAttribute.injectionBehavior, state, uemResponseHook.getResponse());
		this.gzipStreams = recompressionEnabled ? state.getGzipStreams() : null;
		this.setChain(this);
		this.injectionBuilder = HtmlInjectionBuilder.newBuilder(state, uemAttribute);
		this.healthCheckInfo = uemAttribute.healthCheckInfo();
		// When the header is forced, resetting it is never allowed and the configuration lookup is
		// skipped.
		this.isContentLengthHeaderResettable = contentLengthHeaderForced ? false : isContentLengthHeaderResettable(uemResponseHook.getResponse(), state.getUemConfig(), debug);
		this.rumSensorBehavior = uemAttribute.getBehavior();
		this.hookedResponse = uemResponseHook;
		this.responseInstrumentationEnabled = responseInstrumentationEnabled;
		this.installationDepth = depth;
		this.servletOutputStreamInstrumentationEnabled = servletOutputStreamInstrumentationEnabled;
		// If no request wrapper is present, requestMethod stays null, so the OPTIONS shortcut in
		// handleContentLength never applies.
		this.requestMethod = state.requestWrapper != null ? state.requestWrapper.getRequestMethod() : null;
	}

	/**
	 * Updates the injection rule destinations.
	 * 
	 * @param injectionBehavior
	 *            The injection behavior (can be null).
	 * @param uemState
	 *            The uemState.
	 * @param response
	 *            The response to adapter.
	 */
	public void updateInjectionBehavior(InjectionBehavior injectionBehavior, UemState uemState, HttpServletResponse response) {

		// Automatic is the default rule when no behavior is given.
		SerializationConstants.InjectionUriSpecificRule rule = SerializationConstants.InjectionUriSpecificRule.Automatic;//autoinjection

		if (injectionBehavior != null) {
			rule = injectionBehavior.rule;
		}
		
		if (debug) {
			Logger.logDebugF("uem inject", "%s.updateInjectionBehavior: rule: '%s'", Reflection.getObjectId(this), rule);
		}
		
		// The inner writer of any previous writer is carried into the new one, and the previous
		// stream is passed into the new stream. Output already routed through them is therefore
		// not lost when the rule changes.
		AgentInjectingWriter origWriter = null;
		
		if (injectingPrintWriter != null) {
			origWriter = injectingPrintWriter.getWriter();
		}

		// Listeners are cleared before this one is added, so repeated calls register the hook only
		// once.
		if (DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava) {
			if (debug) {
				Logger.logDebugF("uem inject", "%s: DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava is set to true. Will set response header '%s' only if injection is successful", Reflection.getObjectId(this),
						"X-OneAgent-JS-Injection");
			}
			uemAttribute.didInject.clearListeners();
			uemAttribute.didInject.addListener(this);
		}

		String htmlPattern = injectionBehavior != null ? injectionBehavior.htmlPattern : null;
		switch (rule) {
		case BeforeSpecificHtml:
			injectingPrintWriter = new AgentInjectingPrintWriter(new BeforeHtmlInjectorWriter(uemState, uemAttribute, response, htmlPattern, origWriter));
			injectingServletOutputStream = new BeforeHtmlInjectorStream(uemState, uemAttribute, response, htmlPattern, injectingServletOutputStream);
			
			break;
		case AfterSpecificHtml:
			injectingPrintWriter = new AgentInjectingPrintWriter(new AfterHtmlInjectorWriter(uemState, uemAttribute, response, htmlPattern, origWriter));
			injectingServletOutputStream = new AfterHtmlInjectorStream(uemState, uemAttribute, response, htmlPattern, injectingServletOutputStream);
			
			break;
		case Automatic:
		// DoNotInject also lands here and gets the automatic writer and stream. Injection is then
		// switched off through the active flag below.
		default:
			injectingPrintWriter = new AgentInjectingPrintWriter(new AutoHtmlInjectorWriter(uemState, uemAttribute, response, origWriter));
			
			injectingServletOutputStream = new AutoHtmlInjectorStream(uemState, uemAttribute, response, injectingServletOutputStream);
			break;
		}
		// The active flag is only ever cleared, never set back to true. A hook that has once been
		// told DoNotInject stays inactive even if the rule later changes.
		if (rule == SerializationConstants.InjectionUriSpecificRule.DoNotInject) {
			active = false;
		}
		injectingPrintWriter.activate(active);
		injectingServletOutputStream.activate(active);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable#setChain(com.dynatrace.agent.introspection.uem.JavaScriptAgentInjectable)
	 */
	public void setChain(JavaScriptAgentInjectable hook) {
		injectingPrintWriter.setChain(hook);
		injectingServletOutputStream.setChain(hook);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#setContentType(java.lang.String)
	 */
	public void setContentType(String type) {
		handleContentType(type);
	}

	/**
	 * Handles content type and perform agent injection if necessary.
	 * 
	 * @param contentType
	 *            The content type.
	 */
	private void handleContentType(String contentType) {
		hookedResponse.setContentType(contentType);

		// A null content type changes nothing about injection; only the delegate sees the call.
		if (contentType != null) {
			/*
			 * injection only applies to HTML content with a supported encoding
			 */
			httpContentType = new HttpContentType(contentType);

			if (httpContentType.isHtmlContentType() && httpContentType.isEncodingSupported()) {
				activateInjection();
			} else {
				// For SSI requests that have not yet injected, injection stays on even when the
				// content type is not HTML.
				if (!uemAttribute.didInject.get() && uemAttribute.isSSI) {
					if (debug) {
						Logger.logDebugF("uem inject", "%s agent injection will not be deactivated for SSI requests", Reflection.getObjectId(this));
					}
				} else {
					deactivateInjection();
				}

				if (healthCheckInfo.isHealthCheckEnabled()) {
					ServletResponse sr = getResponse();
					if (sr != null && sr instanceof HttpServletResponse) {
						HttpServletResponseUtils.setHealthCheckStatus((HttpServletResponse) sr, HealthCheckResult.INVALID_MIME_TYPE, rumSensorBehavior, healthCheckInfo);
					}
				}
			}

			// This check runs for HTML and non-HTML types alike. An unsupported charset can
			// therefore overwrite the INVALID_MIME_TYPE status set just above.
			if (healthCheckInfo.isHealthCheckEnabled()) {
				if (usesInvalidContentEncoding()) {
					ServletResponse sr = getResponse();
					if (sr != null && sr instanceof HttpServletResponse) {
						HttpServletResponseUtils.setHealthCheckStatus((HttpServletResponse) sr, HealthCheckResult.INVALID_ENCODING, rumSensorBehavior, healthCheckInfo);
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#setContentLength(int)
	 */
	public void setContentLength(int contentLength) {
		handleContentLength(ContentLengthHandler.SET_CONTENT_LENGTH, contentLength);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#setContentLengthLong(long)
	 */
	public void setContentLengthLong(long contentLength) {
		handleContentLength(ContentLengthHandler.SET_CONTENT_LENGTH_LONG, contentLength);
	}

	/**
	 * Handles Content Encoding and Content type headers.
	 * 
	 * @param name
	 *            The name of the header.
	 * @param value
	 *            The value of the header.
	 */
	public void setHeader(String name, String value) {
		if ("Content-Encoding".equalsIgnoreCase(name)) {
			handleContentEncodingHeader(value, false);
		} else if ("Content-Type".equalsIgnoreCase(name)) {
			handleContentType(value);
		} else if ("Content-Length".equalsIgnoreCase(name)) {
			// A value that cannot be parsed becomes -1.
			handleContentLength(ContentLengthHandler.SET_HEADER, LongUtils.tryParse(value, -1));
		} else {
			hookedResponse.setHeader(name, value);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#setIntHeader(java.lang.String, int)
	 */
	public void setIntHeader(String name, int value) {
		if ("Content-Length".equalsIgnoreCase(name)) {
			handleContentLength(ContentLengthHandler.SET_INT_HEADER, value);
		} else {
			hookedResponse.setIntHeader(name, value);
		}
	}

	/**
	 * Handles Content Encoding, Content type and Content length headers when a header is added.
	 * 
	 * @param name
	 *            The name of the header.
	 * @param value
	 *            The value of the header.
	 */
	public void addHeader(String name, String value) {
		if ("Content-Encoding".equalsIgnoreCase(name)) {
			handleContentEncodingHeader(value, true);
		} else if ("Content-Type".equalsIgnoreCase(name)) {
			handleContentType(value);
		} else if ("Content-Length".equalsIgnoreCase(name)) {
			handleContentLength(ContentLengthHandler.ADD_HEADER, LongUtils.tryParse(value, -1));
		} else {
			hookedResponse.addHeader(name, value);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#addIntHeader(java.lang.String, int)
	 */
	public void addIntHeader(String name, int value) {
		if ("Content-Length".equalsIgnoreCase(name)) {
			handleContentLength(ContentLengthHandler.ADD_INT_HEADER, value);
		} else {
			hookedResponse.addIntHeader(name, value);
		}

	}

	/**
	 * Content-Length calls from all six setters funnel here. Depending on state, the value is
	 * passed on unchanged, enlarged by the snippet length, or held back until injection is known
	 * to be on or off.
	 */
	private void handleContentLength(ContentLengthHandler handler, long contentLength) {
		if(debug) {
			Logger.logDebugF("uem       ", "AgentInjectingUemResponseHook.handleContentLength(%s, %d): responseInstrumentationEnabled: %b, internalsFlushed: %b, contentLengthHeaderForced: %b, isContentLengthHeaderResettable: %b, contentLengthEnsured: %b", handler.name(), contentLength, responseInstrumentationEnabled, internalsFlushed, contentLengthHeaderForced, isContentLengthHeaderResettable, contentLengthEnsured);
		}
		/*
		 * OPTIONS may not contain a body
		 * their content-length header is called before they start writing.
		 * SPECIFICALLY - this leads to weird behavior when OPTIONS is called before injection has been deactivated due to non-html content type
		 * and we can confirm the veracity of the content length call, we MUST ALWAYS deliver it to the response
		 */
		if(requestMethod == RequestMethod.OPTIONS) {
			handler.setContentLength(hookedResponse, contentLength);
			return;
		}
		
		/*
		 * NOTE: we also need to handle the case in which we have flushed our internals and reached the application server's response proper already (we have been fully chained out)
		 * OR in which we are otherwise notHookingAppserverResponse, i.e., the application server does not call our response in it's hooked methods, but rather through it's own implementations.
		 * In this case, we must mimic the app server's provided response.
		 */
		if (responseInstrumentationEnabled && (internalsFlushed || contentLengthEnsured)) {
			handler.setContentLength(hookedResponse, contentLength);
		} else {

			outerContentLength = contentLength;
			// While injecting and the header is not forced, the length is only recorded. The
			// header is written later, by deactivateInjection if injection is turned off, or by
			// whatever ensures the content length. Writing it here as well would emit it twice.
			if (isInjecting() && !contentLengthHeaderForced) { // Saving the contentLength value
				// outside of this block would set the header twice in case of deactivated injection
				this.contentLength = contentLength;
			} else {
				hasSetContentLength = true;
				if (isInjecting()) {
					// The snippet is added to the length: for example, an application length of
					// 1000 and a snippet of 120 characters give a header value of 1120. The
					// snippet length counts characters, not encoded bytes.
					handler.setContentLength(hookedResponse, contentLength + getJsAgentSnippetLength());
				} else {
					handler.setContentLength(hookedResponse, contentLength);
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#setStatus(int)
	 */
	public void setStatus(int sc) {
		// 304 Not Modified carries no body, so there is nothing to inject into.
		if (sc == 304) { // Deactivate Injection
			deactivateInjection();
		}
		hookedResponse.setStatus(sc);
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#reset()
	 */
	public void reset() {
		hookedResponse.reset();
		injectingServletOutputStream.reset();
		injectingPrintWriter.reset();
		// After a reset, injection stays off until a later HTML content type re-activates it
		// through activateInjection.
		injectable = false; // We restore this to a state where injection won't take place
		hasSetContentLength = false;
		contentLength = -1; // When the reset method is called, all resources are deleted with it
		injectionHeaderAlreadySet = false;
		// reset clears all headers on the underlying response, so the injection header is written
		// again here unless it is meant to appear only after a successful injection.
		if (!DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava) {
			/*
			 * Header should be set again
			 */
			if (debug) {
				Logger.logDebugF("uem inject", "%s.reset(). Will set header '%s' onto response.", Reflection.getObjectId(this), "X-OneAgent-JS-Injection");
			}
			HttpServletResponseUtils.setResponseHeader(getResponse(), "X-OneAgent-JS-Injection", "true");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#resetBuffer()
	 */
	public void resetBuffer() {
		hookedResponse.resetBuffer();
		injectingServletOutputStream.reset();
		injectingPrintWriter.reset();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#flushBuffer()
	 */
	public void flushBuffer() throws IOException {
		// Flushing commits the response, so the injection header is attempted now, while headers
		// can still be changed.
		onReferenceChanged(true);
		hookedResponse.flushBuffer();
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#getOutputStream On the servlet output stream are not prohibited to be created multiple times. Every call to this method first must check if
	 * an output stream has been previously created and save this reference to the same output stream.
	 */
	public ServletOutputStream getOutputStream(Class<?> caller) throws IOException {
		/*
		 * servletOutputStream instrumentation fix: base class may return some entirely other streams, maybe decide to do the same thing twice
		 * subclass calls shall be forwarded to super
		 */
		if(outputStreamSource != null && caller != outputStreamSource && caller != null) {
			return UemInstrumentationUtils.getOutputStreamNonVirtual(caller, hookedResponse.getResponse(), debug);
		}
		
		// A null caller leaves the recorded source as null, so a later caller will still be
		// treated as the first one.
		outputStreamSource = caller;
		/*
		 * if the servletOutputStream is instrumented, getOutputStream should return the original (unwrapped, unhooked) servletOutputStream
		 * we can get a callback whenever the subclass-check method ServletOutputStream.init or getOutputStream are called. In this case we inject stuff through there.
		 * In all other cases, we instead return OUR servlet output stream hook directly, but make sure that it is unwrapped (gzip'd) as necessary,
		 * as well as equipped with any special output streams.
		 */
		if(!servletOutputStreamInstrumentationEnabled) {
			return getOutputStreamInternal(caller);
		}
		
		// 0. Create the - possibly gzip-wrapped (de-compressed), and cached - injected output stream. 
		AbstractUemServletOutputStream injectedOutputStream = getOutputStreamInternal(caller);
		
		// 1. if servletOutputStream is interceptable, get the original stream
		ServletOutputStream originalOutputStream = injectingServletOutputStream.getOriginalServletOutputStream();
		
		// 2. give the hook a cachedOutputStream
		outputStreamHook = DynatraceUemServletOutputStreamHook.installHook(originalOutputStream, injectedOutputStream, debug);
		
		// 3. return the original output stream
		return originalOutputStream;
	}

	private AbstractUemServletOutputStream getOutputStreamInternal(Class<?> caller) throws IOException {
		/*
		 * give injecting stream it's destination
		 */
		injectingServletOutputStream.initDestination(caller);

		if (gzipStreams != null) { // Deflate Entity and use an UncompressingServletOutputStream
			// The decompressing wrapper is created once and reused, so repeated getOutputStream
			// calls share one gzip state.
			if (recompressionServletOutputStream == null) {
				UncompressingServletOutputStream uncompressingServletOutputStream = new UncompressingServletOutputStream(injectingServletOutputStream, gzipStreams, debug);
				gzipStreams.setUnzippingStream(uncompressingServletOutputStream);
				recompressionServletOutputStream = uncompressingServletOutputStream;
			}

			return recompressionServletOutputStream;
		}

		// 2. return the stream directly
		return injectingServletOutputStream;
	}

	/*
	 * (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#getWriter(java.lang.Class)
	 * On the servlet output stream are not prohibited to be created multiple times. Every call to this method first must check if an print writer has been previously created and save this reference to the same writer.
	 */
	public PrintWriter getWriter(Class<?> caller) throws IOException {
		/*
		 * writer instrumentation fix: base class may return some entirely other stream, maybe decide to do the same thing twice
		 * subclass calls shall be forwarded to super
		 */
		if(writerSource != null && caller != writerSource && caller != null) {
			return UemInstrumentationUtils.getWriterNonVirtual(caller, hookedResponse.getResponse(), debug);
		}
		/*
		 * give injecting writer it's destination
		 */
		injectingPrintWriter.initDestination(caller);
		writerSource = caller;
		
		return injectingPrintWriter;
	}

	/**
	 * Activates Injection . 1. the stream and the writer gets reactivated 2. Content-Length header gets adjusted
	 */
	private void activateInjection() {
		// Activation is skipped when the hook has been switched off, when it is already
		// injectable, or when URI rules rejected the request.
		if (!active || injectable || uemAttribute.requestRejectedByUriRules.get()) {
			return;
		}
		// Once the response is committed, headers are fixed, so the writer and stream are left as
		// they are.
		if (!isCommitted()) {
			injectingPrintWriter.activate(true);
			injectingServletOutputStream.activate(true);
			injectable = true;

			/*
			 * Set data length to this config if we overwrite it
			 */
			if (hasSetContentLength) {
				if (isContentLengthHeaderResettable) {
					hookedResponse.setContentLength(-1);
				} else {
					hookedResponse.setContentLength((int) outerContentLength + getJsAgentSnippetLength());
				}
			}
			if (DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava) {
				if (debug) {
					Logger.logDebugF("uem inject", "%s DebugFlags.debugUemInjectionHeaderSetOnlyIfInjectedJava is set to true. Will set response header '%s' only if injection is successful",
							Reflection.getObjectId(this), "X-OneAgent-JS-Injection");
				}
				uemAttribute.didInject.clearListeners();
				uemAttribute.didInject.addListener(this);
			}

		}
	}

	/**
	 * Returns the length of the build injection snippet.
	 * 
	 * @return The length of the build injection snippet.
	 */
	private int getJsAgentSnippetLength() {
		return injectionBuilder.build(healthCheckInfo, HtmlResponseParserState.PLAIN_INJECTION).length();
	}

	/**
	 * Deactivates injection and restores the recorded content length when not already committed.
	 * 
	 */
	private void deactivateInjection() {
		// An inactive hook has already turned its writer and stream off.
		if (!active) {
			return;
		}

		if (!isCommitted()) {
			injectable = false;
			injectingPrintWriter.activate(false);
			injectingServletOutputStream.activate(false);
			
			// The held-back application length is written now, because without injection the body
			// keeps its original size. A length of 0 or -1, meaning none was recorded, writes
			// nothing.
			if (contentLength > 0) {
				hookedResponse.setContentLengthLong(contentLength);
			}
			// Clearing the listeners stops the injection header from being set for content that
			// will not be injected.
			uemAttribute.didInject.clearListeners();
		}
	}

	/**
	 * Deactivates this hook together with its writer and stream; the argument is ignored.
	 * Both hooks are always deactivated together, so that neither keeps injecting on its own.
	 */
	public void activate(boolean activated) {
		active = false;
		injectingPrintWriter.activate(false);
		injectingServletOutputStream.activate(false);
	}

	/**
	 * Indicates injecting or not.
	 * 
	 * @return true if active and injectable are both true.
	 */
	private boolean isInjecting() {
		return active && injectable;
	}

	public void setSpecialOutputStream(OutputStream specialOutputStream) {
		if (specialOutputStream instanceof ServletOutputStream) {
			injectingServletOutputStream.setSpecialOutputStream((ServletOutputStream) specialOutputStream);
		}

	}
	
	/**
	 * Fresh, if the stream as well as the writer are both fresh.
	 * @return isFresh(stream) && isFresh(writer)
	 */
	public boolean isFresh() {
	    return (injectingServletOutputStream.isFresh() && injectingPrintWriter.isFresh());
	}

	@Override
	public void flushInternals() throws IOException {
		injectingPrintWriter.flushInternals();
		if(outputStreamHook != null) {
			outputStreamHook.flushInternals();	
		}
		/*
		 * NOTE: the above should NOT be necessary, as the hook output stream is (wrapped with) UncompressingServletOutputStream stored within injectingServletOutputStream
		 * BUT for some reason we get errors otherwise.
		 */
		injectingServletOutputStream.flushInternals();
		internalsFlushed = true;
	}
	
	/**
	 * Handles "Content-Encoding" header for "gzip" header and determines whether to modify the response only.
	 * 
	 * @param headerValue
	 *            The Content-Encoding value of the response.
	 * @param shouldAdd
	 *            Whether the header should be added to the response (true) or modify an existing header (false).
	 */
	private void handleContentEncodingHeader(String headerValue, boolean shouldAdd) {
		// Only outside a known gzip filter (depth -1) is the current servlet or filter recorded as
		// one that gzips. The header itself is always forwarded.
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
	public void onReferenceChanged(Boolean didInject) {
		// The header is written at most once per reset cycle, and never by an inactive hook.
		if (injectionHeaderAlreadySet || !active) {
			return;
		}
		if (debug) {
			Logger.logDebugF("uem inject", "%s state.didInject value changed to %b. attempt to set header '%s': true onto response", Reflection.getObjectId(this), didInject,
					"X-OneAgent-JS-Injection");
		}
		// The header needs an uncommitted response and an active injection rule. It is only
		// written for HTML, an unknown content type, or SSI, yet it is marked as handled in all of
		// these cases.
		if (didInject && !HttpServletResponseUtils.isResponseCommitted(getResponse())&&uemAttribute.getInjectionRule().isInjectionActive()) {
			if(httpContentType==null||httpContentType.isHtmlContentType( )||uemAttribute.isSSI){
			HttpServletResponseUtils.setResponseHeader(getResponse(), "X-OneAgent-JS-Injection", "true");
			}
			injectionHeaderAlreadySet = true;
		} else {
			if (debug) {
				Logger.logDebugF("uem inject", "%s did not set response header '%s': true onto response. newValue: %b, response.isCommitted(): %b", Reflection.getObjectId(this),
						"X-OneAgent-JS-Injection", didInject, HttpServletResponseUtils.isResponseCommitted(getResponse()));
			}
		}
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void disableAgentInjection() {
		if (debug) {
			Logger.logDebugF("uem inject", "%s.disableInjection()", Reflection.getObjectId(this));
		}
		// The walk goes from the outermost wrapper inward and stops at the first hook already
		// inactive, treating the rest of the chain as already disabled.
		for (JavaScriptAgentInjectable chain : getJavaScriptAgentInjectables(getResponse(),responseInstrumentationEnabled)) {
			if (!chain.isActive()) {
				if (debug) {
					Logger.logDebugF("uem inject", "%s.disableInjection - chain '%s' is no longer active; aborting.", Reflection.getObjectId(this), chain);
				}
				return;
			}
			chain.activate(false);
			if (debug) {
				Logger.logDebugF("uem inject", "%s.disableInjection - disabled injection for chain '%s'", Reflection.getObjectId(this), chain);
			}
		}
	}

	private List<JavaScriptAgentInjectable> getJavaScriptAgentInjectables(ServletResponse response, boolean appServerResponseCalled) {
		List<JavaScriptAgentInjectable> ret = new ArrayList<JavaScriptAgentInjectable>();
		ServletResponse resp = response;
		while (resp instanceof HttpServletResponseWrapper) {
			fillJavaScriptAgentInjectables(resp, appServerResponseCalled, ret);
			resp = ((HttpServletResponseWrapper) resp).getResponse();
		}
		fillJavaScriptAgentInjectables(resp, appServerResponseCalled, ret);
		return ret;
	}

	private void fillJavaScriptAgentInjectables(ServletResponse response, boolean appServerResponseCalled, List<JavaScriptAgentInjectable> injectables) {
		// When the application-server response is instrumented, hooks are looked up through it,
		// and this hook is skipped. Otherwise only responses that are themselves injectables
		// count.
		if (appServerResponseCalled) {
			JavaScriptAgentInjectable javaScriptAgentInjectable = HttpServletResponseUtils.getJavaScriptAgentInjectable(response, false);
			if (javaScriptAgentInjectable != null && javaScriptAgentInjectable != this) {
				injectables.add(javaScriptAgentInjectable);
			}
		} else if (response instanceof JavaScriptAgentInjectable) {
			injectables.add((JavaScriptAgentInjectable) response);
		}
	}

	private boolean usesInvalidContentEncoding() {
		if (httpContentType != null && !httpContentType.isEncodingSupported()) {
			if (debug) {
				Logger.logDebugF("uem inject", "%s charset '%s' is unknown or not supported", Reflection.getObjectId(this), httpContentType.getEncoding());
			}
			return true;
		}
		return false;
		
	}




	/**
	 * Unwraps agent-created response wrappers and checks whether the configuration lists the class of the underlying
	 * response as one requiring a Content-Length header.
	 * 
	 * @return the result of the configuration lookup for the unwrapped response class
	 */
	private static boolean isContentLengthHeaderResettable(ServletResponse response, UemConfiguration uemConfig, boolean debug) {
		/*
		 * unwrap all agent glue code wrapped responses, they do not care about content length
		 */
		while (response instanceof AgentInjectingResponseWrapper || response instanceof CacheHookingResponseWrapper) {
			response = ((HttpServletResponseWrapper) response).getResponse();
		}

		return uemConfig.isServletResponseFQNRequiringContentLengthHeader(response.getClass().getName(), debug);
	}
	

	//UemResponseHook delegate methods
	/* (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#setResponse(javax.servlet.http.HttpServletResponse)
	 */
	public void setResponse(HttpServletResponse response){
		hookedResponse.setResponse(response);
	}

	/* (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#addDateHeader(java.lang.String, long)
	 */
	public void addDateHeader(String name, long date){
		hookedResponse.addDateHeader(name, date);
	}

	/* (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#setDateHeader(java.lang.String, long)
	 */
	public void setDateHeader(String name, long date){
		hookedResponse.setDateHeader(name, date);
	}

	/* (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#isCommitted()
	 */
	public boolean isCommitted(){
		return hookedResponse.isCommitted();
	}

	/* (non-Javadoc)
	 * @see com.dynatrace.agent.introspection.uem.impl.UemResponseHook#getResponse()
	 */
	public HttpServletResponse getResponse(){
		return hookedResponse.getResponse();
	}
	

	@Override
	public void updateInjectionBehavior(InjectionBehavior injectionBehavior, UemState uemState) {
		updateInjectionBehavior(injectionBehavior, uemState, getResponse());
	}

	@Override
	public int getInstallationDepth() {
		return installationDepth;
	}
	

	@Override
	public void ensureContentLength() throws IOException {
		// From now on, Content-Length values pass straight through to the response, as for flushed
		// internals.
		contentLengthEnsured = true;
		hookedResponse.ensureContentLength();
	}
}
