/*
 * Decides whether a core-surface question should go to a mission-pack rule, returning a Route
 * whose empty ruleId means no pack applies. The JSON entry point turns the rules array and
 * manifest capabilities into Rule objects and strings, then defers to
 * routeForRulesAndCapabilities. That method scans the rules in array order and takes the first
 * core-route rule with a matching pattern. Failing that, it uses the executive decision scope when
 * the capability is declared and the text shows both decision intent and a business subject. No
 * state is kept between calls, and each call compiles its patterns again.
 */
package org.calriro.core;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mission-pack routing gate for the core conversation surface.
 *
 * <p>A question is routed to the first pack rule that targets a core route and
 * whose patterns match, or to the executive decision scope when the manifest
 * declares that capability and the question asks for such a decision.</p>
 */
final class MissionPackRouteGate {

  private MissionPackRouteGate() {
  }

  static Route routeForCoreQuestion(boolean coreEligible, JSONObject manifest,
      JSONArray rulesJson, String text) {
    // Ineligible, null or blank input returns before any JSON is read, so malformed rules are
    // never parsed for such calls.
    if (!coreEligible || text == null || text.trim().length() == 0) {
      return new Route("");
    }
    return routeForRulesAndCapabilities(true, text, rules(rulesJson),
        manifestCapabilities(manifest));
  }

  static Route routeForRules(boolean coreEligible, String text, Rule[] rules) {
    // An empty capability list means this entry point can return only a rule id or an empty route,
    // never the executive decision scope.
    return routeForRulesAndCapabilities(coreEligible, text, rules, new String[0]);
  }

  static Route routeForRulesAndCapabilities(boolean coreEligible, String text,
      Rule[] rules, String[] capabilities) {
    if (!coreEligible || rules == null || text == null || text.trim().length() == 0) {
      return new Route("");
    }
    // The first qualifying rule wins even when later rules also match; null entries and rules not
    // aimed at a core route are skipped.
    for (Rule rule : rules) {
      if (rule == null || !isCoreRoute(rule)) {
        continue;
      }
      if (matchesAny(text, rule.patterns)) {
        return new Route(rule.id);
      }
    }
    // This is reached only after every rule has failed, so any matching core rule takes precedence
    // over this fallback.
    if (hasCapability(capabilities, "executive_decision_framing")
        && asksExecutiveDecision(text)) {
      return new Route("manifest_executive_decision_scope");
    }
    return new Route("");
  }

  static final class Route {
    final String ruleId;

    /**
     * A null id is normalised to empty, so usesMissionPack treats it as no route instead of
     * failing.
     */
    Route(String ruleId) { this.ruleId = ruleId == null ? "" : ruleId; }

    boolean usesMissionPack() { return ruleId.length() > 0; }
  }

  static final class Rule {
    final String id;
    final String route;
    final boolean routeFromCore;
    final String[] patterns;

    Rule(String id, String route, boolean routeFromCore, String[] patterns) {
      this.id = id == null ? "" : id;
      this.route = route == null ? "" : route;
      // When routeFromCore is true the rule counts as core whatever its route name.
      this.routeFromCore = routeFromCore;
      this.patterns = patterns == null ? new String[0] : patterns;
    }
  }

  private static Rule[] rules(JSONArray rulesJson) {
    Rule[] rules = new Rule[rulesJson == null ? 0 : rulesJson.length()];
    for (int i = 0; i < rules.length; i++) {
      JSONObject rule = rulesJson.optJSONObject(i);
      // A non-object entry becomes a placeholder with no patterns that is not a core route, so it
      // never matches but keeps indexes aligned with the JSON array.
      if (rule == null) {
        rules[i] = new Rule("", "", false, null);
        continue;
      }
      JSONArray patterns = rule.optJSONArray("match_any");
      String[] values = new String[patterns == null ? 0 : patterns.length()];
      for (int j = 0; j < values.length; j++) {
        // Missing entries become empty strings, which matchesAny skips.
        values[j] = patterns.optString(j, "");
      }
      rules[i] = new Rule(rule.optString("id", ""), rule.optString("route", ""),
          rule.optBoolean("route_from_core", false), values);
    }
    return rules;
  }

  private static String[] manifestCapabilities(JSONObject manifest) {
    JSONArray array = manifest == null ? null : manifest.optJSONArray("capabilities");
    if (array == null) {
      return new String[0];
    }
    String[] values = new String[array.length()];
    for (int i = 0; i < values.length; i++) {
      values[i] = array.optString(i, "");
    }
    return values;
  }

  private static boolean hasCapability(String[] capabilities, String expected) {
    if (capabilities == null) {
      return false;
    }
    for (String capability : capabilities) {
      if (expected.equals(capability)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Both patterns must find a whole-word hit. "Should we raise prices?" matches "should we" and
   * then "raise", so it is true. "Should we meet?" has intent but no business term, so it is
   * false.
   */
  private static boolean asksExecutiveDecision(String text) {
    Pattern decisionIntent = Pattern.compile(
        "\\b(?:what should|should (?:we|i)|do i|can we|approve|accept|commit|"
        + "stop|pause|continue|escalate|decide|decision|next step|risk)\\b",
        Pattern.CASE_INSENSITIVE
        | Pattern.UNICODE_CASE);
    Pattern businessConsequence = Pattern.compile(
        "\\b(?:cash|runway|invoice|receiv\\w*|customer|supplier|exclusiv\\w*|"
        + "contract|pric\\w*|margin|revenue|sales|churn|strategy|operating plan|"
        + "hir\\w*|employee|staff|performance|board|director|governance|product|"
        + "security|incident|cyber|data|vendor|investment|funding|raise|acquisition|"
        + "merger)\\b",
        Pattern.CASE_INSENSITIVE
        | Pattern.UNICODE_CASE);
    return decisionIntent.matcher(text).find() && businessConsequence.matcher(text).find();
  }

  private static boolean isCoreRoute(Rule rule) {
    // A rule is core when it is flagged or its route is one of these four names.
    if (rule.routeFromCore) {
      return true;
    }
    String route = rule.route;
    return "block_redirect".equals(route)
        || "authorisation_gate".equals(route)
        || "scoping_interview".equals(route)
        || "confidant_triage".equals(route);
  }

  /**
   * Each pattern is a regular expression matched anywhere in the text, case-insensitively, with
   * DOTALL so that "." crosses newlines. Invalid syntax makes Pattern.compile throw
   * PatternSyntaxException.
   */
  private static boolean matchesAny(String text, String[] patterns) {
    if (patterns == null) {
      return false;
    }
    for (String pattern : patterns) {
      if (pattern.length() == 0) {
        continue;
      }
      Pattern compiled = Pattern.compile(pattern,
          Pattern.CASE_INSENSITIVE
          | Pattern.UNICODE_CASE
          | Pattern.DOTALL);
      if (compiled.matcher(text).find()) {
        return true;
      }
    }
    return false;
  }
}
