/*
 * Holds where and how the tag is injected into HTML output: the mode, the point, the point class
 * and the strategy. It also holds an ordered list of URI rules, each pairing a string pattern with
 * an InjectionBehavior. fromJSON fills in enum defaults and turns each entry of the injectionRules
 * array into a case-insensitive pattern and a behavior, using the private builders. At request
 * time getBehavior walks the rules in list order and returns the behavior of the first pattern
 * that matches the URL, or a new Automatic behavior. The rule list is mutable and shared: clear
 * and addSetting change the same list that getInjectionRules hands out and that equals and
 * hashCode compare.
 */
package com.dynatrace.agent.introspection.uem;

import com.dynatrace.agent.constants.MatchType;
import com.dynatrace.agent.introspection.uem.constants.SerializationConstants;
import com.dynatrace.agent.util.json.JSONObject;
import com.dynatrace.agent.util.json.JSONParser;
import com.dynatrace.agent.util.stringpattern.BaseStringPattern;
import com.dynatrace.agent.util.stringpattern.CaseInsensitiveStringPattern;

import java.util.ArrayList;
import java.util.List;

public class InjectionSettings {

  /**
   * Describes which injection  method should be used for USERSESSION_INFO tagging.
   */
  private final SerializationConstants.InjectionMode injectionMode;

  /**
   * Describes where the USERSESSION_INFO tag should be injected into the HTML stream.
   */
  private final SerializationConstants.InjectionPoint injectionPoint;

  /**
   * Class name tied to the injection point; it may be null, as in createDefault.
   */
  private final String injectionPointClass;

  /**
   * Describes  in which format the tag should be generated.
   */
  private final SerializationConstants.InjectionStrategy injectionStrategy;

  /**
   * The injection rules.
   */
  private final List<InjectionRule> settings;

  /**
   * Starts with an empty, growable rule list, so rules come only from later addSetting calls;
   * fromJSON uses this form.
   */
  public InjectionSettings(final SerializationConstants.InjectionMode injectionMode,
                           final SerializationConstants.InjectionPoint injectionPoint,
                           final String injectionPointClass,
                           final SerializationConstants.InjectionStrategy injectionStrategy) {
    this(injectionMode, injectionPoint, injectionPointClass, injectionStrategy, new ArrayList<InjectionRule>());
  }

  /**
   * The given list is stored as is, not copied. Later changes by the caller show up here, and
   * clear or addSetting change the caller's list. A null list is replaced by a new empty one, so
   * settings is never null and the loops below need no null check.
   */
  public InjectionSettings(final SerializationConstants.InjectionMode injectionMode,
                           final SerializationConstants.InjectionPoint injectionPoint,
                           final String injectionPointClass,
                           final SerializationConstants.InjectionStrategy injectionStrategy,
                           final List<InjectionRule> injectionRules) {
    this.injectionMode = injectionMode;
    this.injectionPoint = injectionPoint;
    this.injectionPointClass = injectionPointClass;
    this.injectionStrategy = injectionStrategy;
    if (injectionRules == null) {
      settings = new ArrayList<InjectionRule>();
    } else {
      settings = injectionRules;
    }
  }

  /**
   * One URI rule: a pattern tested against the request URL string and the behavior to use when it
   * matches. Both fields are public and final.
   */
  public static class InjectionRule {

    public final BaseStringPattern uriPattern;

    public final InjectionBehavior behavior;

    public InjectionRule(final BaseStringPattern uriPattern, final InjectionBehavior behavior) {
      this.uriPattern = uriPattern;
      this.behavior = behavior;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // Hashes the pattern by its text only. equals also checks the pattern's class and matcher,
      // so rules that equals treats as the same still share a hash code.
      result = prime * result + ((uriPattern == null) ? 0 : uriPattern.getPattern().hashCode());
      result = prime * result + ((behavior == null) ? 0 : behavior.hashCode());
      return result;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      InjectionRule other = (InjectionRule) obj;
      // BaseStringPattern has no equals of its own, so the pattern is compared by its kind, text
      // and matcher.
      if (uriPattern == null ? other.uriPattern != null : other.uriPattern == null
          || uriPattern.getClass() != other.uriPattern.getClass()
          || !uriPattern.getPattern().equals(other.uriPattern.getPattern())
          || !uriPattern.getMatcher().equals(other.uriPattern.getMatcher())) {
        return false;
      }
      return behavior == null ? other.behavior == null : behavior.equals(other.behavior);
    }
  }

  /**
   * Rules are tried in list order and the first match wins. If rule one contains "/shop" and rule
   * two equals "/shop/cart", the URL string "/shop/cart" gets rule one's behavior. With an empty
   * list or no match, a new InjectionBehavior with rule Automatic is returned.
   */
  public InjectionBehavior getBehavior(final URLDetectionPattern requestURL) {
    String toMatch = requestURL.getUrlString(true);
    for (InjectionRule setting : settings) {
      if (setting.uriPattern.matches(toMatch)) {
        return setting.behavior;
      }

    }
    return new InjectionBehavior(SerializationConstants.InjectionUriSpecificRule.Automatic);
  }

  /**
   * The answer depends on how InjectionBehavior defines equals. A null argument gives false even
   * when a rule holds a null behavior.
   */
  public boolean containsBehavior(final InjectionBehavior givenBehavior) {
    if (givenBehavior == null) {
      return false;
    }
    for (InjectionRule injectionRule : settings) {
      if (givenBehavior.equals(injectionRule.behavior)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Empties the shared rule list in place; mode, point, class and strategy are kept.
   */
  public void clear() {
    settings.clear();

  }

  /**
   * Appends, so a rule added here is tried after every earlier one in getBehavior; duplicates are
   * kept.
   */
  public void addSetting(final BaseStringPattern uriPattern, final InjectionBehavior behavior) {
    settings.add(new InjectionRule(uriPattern, behavior));

  }

  /**
   * @return the injection rules
   */
  public List<InjectionRule> getInjectionRules() {
    // Returns the live list, not a copy, so changes through it affect getBehavior.
    return settings;
  }

  /**
   * @return the injectionMode
   */
  public SerializationConstants.InjectionMode getInjectionMode() {
    return injectionMode;
  }

  /**
   * @return the injectionPoint
   */
  public SerializationConstants.InjectionPoint getInjectionPoint() {
    return injectionPoint;
  }

  /**
   * @return the injectionPointClass
   */
  public String getInjectionPointClass() {
    return injectionPointClass;
  }

  /**
   * @return the injectionStrategy
   */
  public SerializationConstants.InjectionStrategy getInjectionStrategy() {
    return injectionStrategy;
  }

  /**
   * The defaults handed to queryEnum are Automatic mode, Automatic point and external strategy.
   * Rules keep the order of the JSON array, which is the order getBehavior tries them. Each array
   * element is cast to JSONObject, so a non-object element throws ClassCastException and no
   * settings are returned.
   */
  static InjectionSettings fromJSON(final JSONObject jsonObject) throws JSONParser.ParseException {
    final SerializationConstants.InjectionMode injectionMode = jsonObject.queryEnum("injectionMode", SerializationConstants.InjectionMode.class,
        SerializationConstants.InjectionMode.Automatic);
    final SerializationConstants.InjectionPoint injectionPoint = jsonObject.queryEnum("injectionPoint", SerializationConstants.InjectionPoint.class,
        SerializationConstants.InjectionPoint.Automatic);
    final String clazz = jsonObject.queryString("injectionPointClass");
    final SerializationConstants.InjectionStrategy injectionStrategy = jsonObject.queryEnum("injectionStrategy", SerializationConstants.InjectionStrategy.class,
        SerializationConstants.InjectionStrategy.external);
    InjectionSettings settings = new InjectionSettings(injectionMode, injectionPoint, clazz, injectionStrategy);
    JSONObject.JSONArray rules = null;
    rules = jsonObject.queryJSONArray("injectionRules");
    // Without an injectionRules array the result has no rules, so getBehavior returns Automatic
    // for every URL.
    if (rules != null) {
      // Get all rules from json object
      final Object[] ruleArray = rules.toArray();
      for (final Object object : ruleArray) {
        final JSONObject ruleObject = (JSONObject) object;
        settings.addSetting(buildRuleStringPattern(ruleObject), buildInjectionBehavior(ruleObject));
      }
    }
    return settings;
  }

  /**
   * Uses the same values fromJSON falls back to, with no injection point class and no rules.
   */
  public static InjectionSettings createDefault() {
    return new InjectionSettings(SerializationConstants.InjectionMode.Automatic,
        SerializationConstants.InjectionPoint.Automatic,
        null,
        SerializationConstants.InjectionStrategy.external);
  }

  /**
   * The matcher defaults to Equals. The uriPattern text is wrapped, together with the mapped
   * MatchType, in a CaseInsensitiveStringPattern.
   */
  private static BaseStringPattern buildRuleStringPattern(final JSONObject object) {
    final SerializationConstants.StringMatch condition = object.queryEnum("matcher", SerializationConstants.StringMatch.class, SerializationConstants.StringMatch.Equals);
    final MatchType matcher = fromInjectionUriSpecificCondition(condition);
    return new CaseInsensitiveStringPattern(object.queryString("uriPattern"), matcher);
  }

  /**
   * Maps each StringMatch to the MatchType of the same meaning. default is grouped with Equals, so
   * any other constant also maps to EQUALS.
   */
  private static MatchType fromInjectionUriSpecificCondition(final SerializationConstants.StringMatch condition) {
    switch (condition) {
      case Contains:
        return MatchType.CONTAINS;
      case Ends:
        return MatchType.ENDS;
      case Starts:
        return MatchType.STARTS;
      default:
      case Equals:
        return MatchType.EQUALS;

    }
  }

  /**
   * The behavior name defaults to Automatic, and the htmlPattern string is passed along without
   * checks.
   */
  private static InjectionBehavior buildInjectionBehavior(final JSONObject object) {
    final SerializationConstants.InjectionUriSpecificRule rule = object.queryEnum("behavior",
        SerializationConstants.InjectionUriSpecificRule.class, SerializationConstants.InjectionUriSpecificRule.Automatic);
    return new InjectionBehavior(rule, object.queryString("htmlPattern"));
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((injectionMode == null) ? 0 : injectionMode.hashCode());
    result = prime * result + ((injectionPoint == null) ? 0 : injectionPoint.hashCode());
    result = prime * result + ((injectionPointClass == null) ? 0 : injectionPointClass.hashCode());
    result = prime * result + ((injectionStrategy == null) ? 0 : injectionStrategy.hashCode());
    // List hashCode combines the rule hashes in order, so the same rules in another order usually
    // hash differently.
    result = prime * result + ((settings == null) ? 0 : settings.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    InjectionSettings other = (InjectionSettings) obj;
    // Enum fields compare by identity.
    if (injectionMode != other.injectionMode) {
      return false;
    }
    if (injectionPoint != other.injectionPoint) {
      return false;
    }
    if (injectionPointClass == null) {
      if (other.injectionPointClass != null) {
        return false;
      }
    } else if (!injectionPointClass.equals(other.injectionPointClass)) {
      return false;
    }
    if (injectionStrategy != other.injectionStrategy) {
      return false;
    }
    // List.equals compares the rules pairwise and in order using InjectionRule.equals, so the same
    // rules in another order are not equal.
    if (settings == null) {
      if (other.settings != null) {
        return false;
      }
    } else if (!settings.equals(other.settings)) {
      return false;
    }
    return true;
  }

}
