/*
 * Holds per-request state shared by the akka-http handlers: the sub-path, the attachment, a link,
 * and a one-shot claim flag whose first successful tryClaim decides who finishes the request.
 */
package com.dynatrace.agent.introspection.akka.http;

import com.dynatrace.agent.AttachmentBuilder;
import com.dynatrace.agent.SubPathReference;

import java.util.concurrent.atomic.AtomicBoolean;

class RequestContext {
	SubPathReference path = null;
	AttachmentBuilder attachment = null;
	String link = null;
	private final AtomicBoolean claimed = new AtomicBoolean(false);

	public boolean tryClaim() {
		// compareAndSet returns true for exactly one caller; every later call gets false, because
		// the flag is never reset.
		return claimed.compareAndSet(false, true);
	}

	/**
	 * init and link both return this, so the two calls can be chained.
	 */
	public RequestContext init(final SubPathReference reference, final AttachmentBuilder attachment) {
		this.path = reference;
		this.attachment = attachment;
		return this;
	}

	public RequestContext link(String link) {
		this.link = link;
		return this;
	}
}
