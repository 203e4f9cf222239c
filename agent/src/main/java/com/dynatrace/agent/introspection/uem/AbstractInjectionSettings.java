/*
 * Decides whether the JavaScript agent is injected, with subclasses supplying the actual test for
 * a parameter of type T and a log description of it. Every public entry point funnels into the
 * four-argument shouldInject. It first honours the application's injection switch, then asks
 * decideInjection. Only on a refusal does it check whether the UEM attribute's behavior ignores
 * restrictions, which turns the refusal into NOK_BUT_IGNORING_RESTRICTIONS instead of NOK.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.DebugFlags;
import com.dynatrace.agent.Logger;
import com.dynatrace.agent.util.Reflection;

public abstract class AbstractInjectionSettings<T> {

	private final boolean whitelist;

	protected AbstractInjectionSettings(boolean whitelist) {
		this.whitelist = whitelist;
	}

	protected abstract boolean decideInjection(boolean debugLogEnabled, T param);

	protected abstract String getLoggingDescription(T param);
	
	public final InjectionResult shouldInject(ApplicationConfiguration app, UemAttribute uemAttribute, T param) {
		return shouldInject(app, uemAttribute, param, DebugFlags.debugUemIntrospectionJava);
	}
	
	public final InjectionResult shouldInject(UemAttribute uemAttribute, T param) {
		// With no application passed, the check of the application's injection switch is skipped
		// entirely.
		return shouldInject(null, uemAttribute, param, DebugFlags.debugUemIntrospectionJava);
	}
	
	public final InjectionResult shouldInject(ApplicationConfiguration app, UemAttribute uemAttribute, T param, boolean isDebug) {
		// A null app only skips this check. An app whose switch is off blocks injection before the
		// subclass's decideInjection is ever consulted.
		if(null != app && !app.injectJavaScriptAgent) {
			if (isDebug) {
				Logger.logDebug("uem       ", "Injection blocked because UEM is not enabled");
			}
			return InjectionResult.NOK;
		}

		if (isDebug) {
			Logger.logDebugF("uem       ", "Checking whether agent should be injected (%s)", getLoggingDescription(param));
		}
		
		boolean inject = decideInjection(isDebug, param);
		if(inject) {
			return InjectionResult.OK;
		}

		if(uemAttribute.getBehavior().ignoresRestrictions()) {
			if (isDebug) {
				Logger.logDebugF("uem       ", "%s.shouldInject(...) - overriding settings because user agent is ignoring restrictions",
						Reflection.getObjectId(this));
			}
			return InjectionResult.NOK_BUT_IGNORING_RESTRICTIONS;
		}

		if (isDebug) {
			Logger.logDebugF("uem inject", "Agent will not be injected (%s)", getLoggingDescription(param));
		}

		return InjectionResult.NOK;
	}

	public final boolean isWhiteList() {
		return whitelist;
	}

}
