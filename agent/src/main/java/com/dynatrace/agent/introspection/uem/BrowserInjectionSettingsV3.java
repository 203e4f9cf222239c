/*
 * Decides whether to inject for a request by testing it against browser rulesets loaded from JSON.
 * fromJson builds the rulesets, turning each rule object into a BrowserMatcherV3 through
 * BrowserMatcherV3Factory. decideInjection then runs anyRulesetMatches, which stops at the first
 * ruleset whose rules all pass in rulesetMatches. The whitelist flag from the superclass decides
 * which outcome a match produces.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.Logger;
import com.dynatrace.agent.introspection.uem.apiobjects.UemServletRequestWrapperInterface;
import com.dynatrace.agent.util.Reflection;
import com.dynatrace.agent.util.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BrowserInjectionSettingsV3 extends AbstractInjectionSettings<UemServletRequestWrapperInterface> {

    /**
     * Rulesets are combined with OR and the rules inside one ruleset with AND; the list is fixed
     * at construction and never modified afterwards.
     */
    private final List<Set<BrowserMatcherV3>> matchers;

    private BrowserInjectionSettingsV3(boolean whitelist, List<Set<BrowserMatcherV3>> matchers) {
        super(whitelist);
        this.matchers = matchers;
    }

    @Override
    protected boolean decideInjection(boolean isDebug, UemServletRequestWrapperInterface request) {
        // With no request or no rulesets, the result is the same as a request that matched
        // nothing.
        if (request == null || (matchers == null) || (matchers.size() == 0)) {
            return !isWhiteList();
        }

        // A match returns isWhiteList(), so with whitelist true a match gives true and no match
        // gives false; in blacklist mode both results are inverted.
        return anyRulesetMatches(request, isDebug) ? isWhiteList() : !isWhiteList();
    }

    private boolean anyRulesetMatches(UemServletRequestWrapperInterface request, boolean isDebug) {
        if (isDebug) {
            Logger.logDebug("uem       ", "checking browserRestrictionV3 rulesets " +
                    "(any ruleset can match)");
        }

        for (Set<BrowserMatcherV3> ruleset : matchers) {
            if (isDebug) {
                Logger.logDebugF("uem       ", Logger.Padding.INFO, "checking ruleset %s (all " +
                                "rules must match) - '%s'", Reflection.getObjectId(ruleset),
                        ruleset);
            }

            if (rulesetMatches(ruleset, request, isDebug)) {
                if (isDebug) {
                    Logger.logDebugF("uem       ", Logger.Padding.INFO, "ruleset %s matches",
                            Reflection.getObjectId(ruleset));
                }
                return true;
            }
        }

        if (isDebug) {
            Logger.logDebug("uem       ", "no rulesets matching");
        }

        return false;
    }

    private static boolean rulesetMatches(Set<BrowserMatcherV3> ruleset, UemServletRequestWrapperInterface request,
                                          boolean isDebug) {
        for (BrowserMatcherV3 matcher : ruleset) {
            // A rule passes when its match result equals matcherApplies(), so a rule with
            // matcherApplies false passes only for requests it does not match; an empty set would
            // pass every request.
            if (matcher.matches(request, isDebug) != matcher.matcherApplies()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected String getLoggingDescription(UemServletRequestWrapperInterface request) {
        return String.format("BrowserRestrictionV3 for request %s", Reflection.getObjectId(request.getAccessedObject()));
    }

    /**
     * Returns null when "browserMatcherV3" is missing or empty, but can return settings with an
     * empty list when every ruleset is skipped, which decideInjection treats like having no
     * rulesets.
     */
    static BrowserInjectionSettingsV3 fromJson(JSONObject jsonObject) {
        boolean whitelist = jsonObject.queryBoolean("browserWhitelist", false);
        JSONObject.JSONArray jsonRulesets = jsonObject.queryJSONArray("browserMatcherV3");
        if (jsonRulesets == null || jsonRulesets.size() == 0) {
            return null;
        }

        List<Set<BrowserMatcherV3>> rulesets = new ArrayList<>();
        for (Object jsonRulesetObject : jsonRulesets) {
            // Each array element is cast directly, so an element that is not a JSON object throws
            // ClassCastException.
            JSONObject jsonRuleset = (JSONObject)jsonRulesetObject;
            // A ruleset whose rules all fail to parse is skipped rather than added empty, since an
            // empty ruleset would match every request.
            Set<BrowserMatcherV3> ruleset = new HashSet<>();
            if (!jsonRuleset.containsKey("rules")){
                continue;
            }

            JSONObject.JSONArray rulesJson = jsonRuleset.queryJSONArray("rules");
            if (rulesJson == null || rulesJson.isEmpty()) {
                // there must be rules in a ruleset
                continue;
            }

            for (Object jsonRuleObject : rulesJson) {
                BrowserMatcherV3 browserMatcherV3 = BrowserMatcherV3Factory.fromJson((JSONObject)jsonRuleObject);
                if (browserMatcherV3 != null) {
                    ruleset.add(browserMatcherV3);
                }
            }

            if (!ruleset.isEmpty()) {
                rulesets.add(ruleset);
            }
        }

        return new BrowserInjectionSettingsV3(whitelist, rulesets);
    }
}
