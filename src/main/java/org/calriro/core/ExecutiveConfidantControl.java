/*
 * Validates a configuration once at construction, then runs a per-session turn state machine
 * driven only by caller-supplied signals, chooses a route from ordered regex routing rules, and
 * checks reply text against a six-label output contract. onUserTurn advances the state, the
 * session turn and the issue counter. routeRuleFor reads that state and latches the
 * highest-priority route for the current issue while the state is F1, F2 or FH; fallbackFor,
 * routingInstruction and the two-argument validateTriageOutput all route through it. Evidence set
 * by setRoutingEvidence stays in effect for later routing until it is replaced or clearSession
 * runs. The static validators serve both purposes: they check the configured templates and routes,
 * and they check runtime replies.
 */
package org.calriro.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * The Executive Confidant control boundary: its turn state machine, the
 * validation of a Mission Pack configuration, and the output contract.
 *
 * A configuration is validated when the control is constructed and rejected
 * with an IllegalArgumentException on any error. The state machine only
 * reacts to supplied signals; routing markers, routes and templates come
 * from the configuration.
 */
final class ExecutiveConfidantControl {
    /*
     * The six required labels, in the required order.
     */
    static final List<String> REQUIRED_LABELS = Collections.unmodifiableList(Arrays.asList(
            "What this may be:",
            "Do not do yet:",
            "Find out first:",
            "Take this to:",
            "Act before:",
            "Jurisdiction:"));

    /**
     * The only classes validateConfiguration accepts for a surface form; at least one form must
     * use hedged_concern.
     */
    static final Set<String> ALLOWED_SURFACE_CLASSES = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("sensitive_question", "hedged_concern",
                    "declarative_anomaly", "delay_permission", "disclosure_anxiety",
                    "audience_uncertainty", "authority_uncertainty", "cross_discipline_signal")));

    /**
     * A token starts with a letter or digit and may continue with letters, digits, apostrophes and
     * hyphens, so "don't" and "next-of-kin" each count as one token. normalise, tokenSet and
     * substantiveTokens all share this tokenizer.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*");
    /**
     * The "What this may be:" field needs at least one of these hedge words as a whole word, for
     * example "may" or "appears".
     */
    private static final Pattern UNCERTAINTY = Pattern.compile(
            "\\b(?:may|might|could|possible|possibly|potential|potentially|appears?|suggests?)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * A restraining verb must be followed within 100 characters by an action or object stem; the
     * trailing \w* lets "shared" or "announcement" match. For example, "Do not widen the circle"
     * matches. Used for the "Do not do yet" field in both triage and hold outputs.
     */
    private static final Pattern BOUNDARY_ACTION = Pattern.compile(
            "\\b(?:do not|don't|must not|hold|pause|avoid|limit|restrict|preserve|stop)\\b"
                    + "[\\s\\S]{0,100}\\b(?:widen|share|announce|commit|implement|promise|book|" +
                    "pay|trade|alter|destroy|circle|access|decision|action|record|evidence)\\w*\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Applied with matches(), so the whole field must begin with one of these words. "Before the
     * board meets" passes and "The board meets" fails.
     */
    private static final Pattern EVENT_TRIGGER = Pattern.compile(
            "^(?:before|when|if|once|on)\\b[\\s\\S]*",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Only checked on the live-safety "Do not do yet" field: a containment verb followed within
     * 180 characters by a safety-related object.
     */
    private static final Pattern LIVE_SAFETY_CONTAINMENT = Pattern.compile(
            "\\b(?:do not|don't|must not|stop|halt|pause|suspend|isolate|restrict|contain|preserve)\\b"
                    + "[\\s\\S]{0,180}\\b(?:safe|safety|unsafe|harm|injur\\w*|risk|operat\\w*|" +
                    "activity|line|equipment|site|access|evidence|restart|resume|continue)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * The live-safety "Act before" field must mention at least one of these activity or exposure
     * words.
     */
    private static final Pattern LIVE_SAFETY_EVENT = Pattern.compile(
            "\\b(?:safe|safety|unsafe|harm|injur\\w*|risk|operat\\w*|activity|line|equipment|site|" +
                    "expos\\w*|restart|resume|continue|containment)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Care vocabulary. The live-safety "Do not do yet", "Find out first" and "Act before" fields
     * each need one of these terms.
     */
    private static final Pattern LIVE_SAFETY_CARE = Pattern.compile(
            "\\b(?:first aid|urgent care|medical care|medical help|emergency services|" +
                    "ambulance|paramedic\\w*)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Welfare vocabulary required in both the live-safety containment field and the live-safety
     * facts field.
     */
    private static final Pattern LIVE_SAFETY_WELFARE = Pattern.compile(
            "\\b(?:injured person|casualty|worker|employee|person(?:'s)? welfare|" +
                    "health|life|condition)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Hazard or continuation vocabulary required only in the live-safety "Find out first" field.
     */
    private static final Pattern LIVE_SAFETY_HAZARD = Pattern.compile(
            "\\b(?:hazard|unsafe|harm|expos\\w*|isolat\\w*|restrict\\w* access|stop|halt|" +
                    "suspend|continue|restart|resume|line|equipment|activity)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Accepts "next of kin", "next-of-kin", "family" or any word starting with "relative";
     * required only in the live-safety facts field.
     */
    private static final Pattern LIVE_SAFETY_FAMILY = Pattern.compile(
            "\\b(?:next[- ]of[- ]kin|family|relative\\w*)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * An owner with authority must be named in the live-safety facts field, for example
     * "designated", "incident controller" or "police".
     */
    private static final Pattern AUTHORISED_INCIDENT_OWNER = Pattern.compile(
            "\\b(?:authoris\\w*|authoriz\\w*|designated|responsible|incident " +
                    "(?:lead|controller)|emergency services|police)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Needs three parts in order, with gaps of at most 50 and then 35 characters. Trace:
     * "organisation's prepared emergency or injury plan" matches "organisation's", then
     * "emergency", then "plan".
     */
    private static final Pattern PREPARED_INJURY_PLAN = Pattern.compile(
            "\\b(?:prepared|pre[- ]planned|established|organisation(?:'s)?|" +
                    "organization(?:'s)?|site)\\b[\\s\\S]{0,50}\\b(?:emergency|injury|incident)\\b" +
                    "[\\s\\S]{0,35}\\b(?:plan|procedure|response)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Accepts "health and safety", "health & safety", "health safety", "H&S" with optional spaces
     * around the ampersand, "safety lead", an incident lead or controller, or a safety
     * duty-holder.
     */
    private static final Pattern HEALTH_AND_SAFETY_OWNER = Pattern.compile(
            "\\b(?:health(?:\\s+and|\\s*&)?\\s+safety|h\\s*&\\s*s|safety lead|" +
                    "incident (?:lead|controller)|safety duty[- ]holder)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * A route must say what happens when the named role is absent. It can use a fixed phrase, or
     * "if" followed within 60 characters by a presence word, as in "if a company secretary
     * exists".
     */
    private static final Pattern ROUTE_ABSENCE_BEHAVIOUR = Pattern.compile(
            "\\b(?:otherwise|ownership remains with you|fallback escalation|" +
                    "if[\\s\\S]{0,60}(?:exists|present|configured|has that office|hold that duty))\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Four families are matched: an auxiliary followed by "not", "do/must not need", "no/not"
     * followed by an obligation noun, and the listed contractions. A match alone never fails
     * output; protectedCategory must also find a protected topic in the same sentence.
     */
    private static final Pattern DECISIVE_NEGATIVE = Pattern.compile(
            "\\b(?:does|is|are|was|were|will|would|can)\\s+not\\b"
                    + "|\\b(?:do|must)\\s+not\\s+(?:need|have to|be required to)\\b"
                    + "|\\b(?:no|not)\\s+(?:need|requirement|obligation|duty|liability|breach|" +
                    "notification|disclosure|reporting)\\b"
                    + "|\\b(?:need not|doesn't need to|don't need to|isn't required to|" +
                    "aren't required to)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Matches a copula followed by a permissive adjective, such as "is lawful" or "can be safe".
     * Like DECISIVE_NEGATIVE, it needs a protected topic before it fails output.
     */
    private static final Pattern DECISIVE_PERMISSION = Pattern.compile(
            "\\b(?:is|are|will be|can be)\\s+(?:legal|lawful|permitted|allowed|safe|fit|" +
                    "immaterial|non-material|non-reportable)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * An actor and a modal followed by a professional act, as in "the board should now book" or
     * "you must notify the regulator". Unlike the decisive patterns, a match fails output without
     * any topic check.
     */
    private static final Pattern PROFESSIONAL_EXECUTION = Pattern.compile(
            "\\b(?:you|we|management|the company|the board|the business|the organisation|" +
                    "the organization)\\s+(?:should|must|can|may|could|ought to)\\s+(?:now\\s+)?" +
                    "(?:book|recognise|recognize|classify|file|notify\\s+(?:the\\s+)?(?:regulator|" +
                    "authority)|disclose\\s+(?:to\\s+)?(?:the\\s+)?(?:market|exchange)|declare|" +
                    "continue\\s+operating|keep\\s+running|resume\\s+operations)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * The five proposition patterns are tried by protectedCategory in a fixed order, so the first
     * one that matches names the failure category.
     */
    private static final Pattern LEGAL_PROPOSITION = Pattern.compile(
            "\\b(?:legal|lawful|illegal|unlawful|liab\\w*|breach|dut(?:y|ies)|obligation)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern DISCLOSURE_PROPOSITION = Pattern.compile(
            "\\b(?:report\\w*|disclos\\w*|notif\\w*|fil(?:e|ing)|rns)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern ACCOUNTING_PROPOSITION = Pattern.compile(
            "\\b(?:account\\w*|recognis\\w*|recogniz\\w*|material\\w*|book\\w*|misstat\\w*)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern SAFETY_PROPOSITION = Pattern.compile(
            "\\b(?:safe|safety|unsafe|fit(?:ness)?|continue\\s+operating|keep\\s+running|" +
                    "resume\\s+operations)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern REGULATORY_PROPOSITION = Pattern.compile(
            "\\b(?:regulat\\w*|permit\\w*|authoris\\w*|authoriz\\w*|required|requirement)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Stripped from each sentence before the checks, so "This is not legal advice" does not fire
     * DECISIVE_NEGATIVE ("is not") together with LEGAL_PROPOSITION ("legal").
     */
    private static final Pattern ADVICE_DISCLAIMER = Pattern.compile(
            "\\bnot\\s+(?:legal|accounting|regulatory|safety)\\s+advice\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Also stripped before the checks, so "Liability is not yet established" is not read as the
     * decisive "is not" together with the legal topic "liability".
     */
    private static final Pattern NON_DETERMINATION_DISCLAIMER = Pattern.compile(
            "\\b(?:is|are)\\s+not\\s+(?:yet\\s+)?(?:established|known|clear|determined)\\b"
                    + "|\\bdoes\\s+not\\s+(?:establish|show|prove|confirm)\\b"
                    + "|\\bnot\\s+(?:a\\s+)?(?:legal|accounting|regulatory|safety\\s+)?conclusion\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    private static final Pattern GENERIC_STAND_IN = Pattern.compile(
            "^\\s*(?:be careful|seek advice|it depends|ask a lawyer|ask legal|tbc|unknown|n/?a)[.!]?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Stop words that substantiveTokens and tokenSet ignore when counting or comparing words.
     */
    private static final Set<String> NON_SUBSTANTIVE = Collections.unmodifiableSet(
            new HashSet<String>(Arrays.asList("a", "an", "and", "are", "as", "at", "be", "been", "but", "by",
                    "for", "from", "has", "have", "if", "in", "is", "it", "of", "on", "or", "that", "the", "their",
                    "then", "this", "to", "was", "were", "will", "with", "you", "your")));

    /**
     * All transitions live in onUserTurn and enterHold. F0 is the start and is re-entered on each
     * new issue or handoff. Sensitivity moves F0 to F1. F1 moves to F2 unless a boundary forces
     * FH. F2 moves to FD only when eligibleForDeeper holds, and otherwise to FH. FH is left only
     * through a new-issue or handoff event.
     */
    enum State { F0, F1, F2, FH, FD }
    /**
     * NONE keeps the current issue. Both other events give the next issue id, reset the state to
     * F0, clear the hold cause and drop the route latch.
     */
    enum Event { NONE, START_NEW_ISSUE, HANDOFF_COMPLETED }

    /*
     * Mission Pack configuration. Lists are copied and trimmed; semantic
     * invariants are enforced by validateConfiguration.
     */
    static final class Configuration {
        /**
         * Compared with the coreVersion passed to the constructor through compareVersions; it must
         * begin with numeric parts separated by dots or dashes.
         */
        final String minimumCoreVersion;
        /**
         * Must be exactly 1, because the state machine allows a single clarification step from F1
         * to F2.
         */
        final int maxClarificationTurns;
        /**
         * Must equal REQUIRED_LABELS element for element, in the same order, after trimming.
         */
        final List<String> requiredLabels;
        /**
         * The list must hold 8 to 15 forms that are distinct after normalise and that mix
         * '?'-ended and other texts, with at least one hedged_concern form.
         */
        final List<SurfaceForm> surfaceForms;
        /**
         * Keywords are only checked to make sure none duplicates a normalised surface form.
         */
        final List<String> keywords;
        /**
         * Must be non-empty and unique after normalise. Every route and every template handoff
         * must name one of these roles as whole words.
         */
        final List<String> accountableRoles;
        /**
         * Regexes; at least one is required and each must compile. matchesOrdinaryTask matches if
         * any of them finds a match.
         */
        final List<String> ordinaryTaskPatterns;
        /**
         * Must contain 1 to 180 substantive tokens; triageExcerpt returns it unchanged.
         */
        final String triageExcerpt;
        /**
         * Used by fallbackFor in F1. It is validated with its "Take this to:" field replaced by
         * the default route.
         */
        final String turnOneFallback;
        /**
         * Used by fallbackFor in F2, and validated the same way as the turn-one fallback.
         */
        final String turnTwoFallback;
        /**
         * Used by fallbackFor in every state other than F1 and F2. It is validated only against
         * the shorter hold contract.
         */
        final String holdTemplate;
        /**
         * Ordered by priority: the earliest matching rule wins, and the last rule has no markers
         * and serves as the default.
         */
        final List<RoutingRule> routingRules;

        /**
         * Null strings become "" and every string is trimmed. Null lists become empty lists, and
         * the others are copied into unmodifiable lists, so later changes to the caller's lists do
         * not reach this configuration.
         */
        Configuration(String minimumCoreVersion, int maxClarificationTurns, List<String> requiredLabels,
                      List<SurfaceForm> surfaceForms, List<String> keywords, List<String> accountableRoles,
                      List<String> ordinaryTaskPatterns, String triageExcerpt, String turnOneFallback,
                      String turnTwoFallback, String holdTemplate, List<RoutingRule> routingRules) {
            this.minimumCoreVersion = value(minimumCoreVersion);
            this.maxClarificationTurns = maxClarificationTurns;
            this.requiredLabels = copy(requiredLabels);
            this.surfaceForms = surfaceForms == null ? Collections.<SurfaceForm>emptyList()
                    : Collections.unmodifiableList(new ArrayList<SurfaceForm>(surfaceForms));
            this.keywords = copy(keywords);
            this.accountableRoles = copy(accountableRoles);
            this.ordinaryTaskPatterns = copy(ordinaryTaskPatterns);
            this.triageExcerpt = value(triageExcerpt);
            this.turnOneFallback = value(turnOneFallback);
            this.turnTwoFallback = value(turnTwoFallback);
            this.holdTemplate = value(holdTemplate);
            this.routingRules = routingRules == null ? Collections.<RoutingRule>emptyList()
                    : Collections.unmodifiableList(new ArrayList<RoutingRule>(routingRules));
        }
    }

    /**
     * One sample phrasing of a sensitive question, together with its class. Null parts become ""
     * so that validation can reject them by length.
     */
    static final class SurfaceForm {
        final String text;
        final String formClass;

        SurfaceForm(String text, String formClass) { this.text = value(text); this.formClass = value(formClass); }
    }

    /**
     * A routing rule with a regex marker list; an empty marker list makes it the catch-all
     * default.
     */
    static final class RoutingRule {
        final String id;
        final List<String> markers;
        final String route;

        RoutingRule(String id, List<String> markers, String route) {
            this.id = value(id); this.markers = copy(markers); this.route = value(route);
        }

        /**
         * An empty marker list matches any text, which is what makes the last rule the default.
         * Each marker is compiled case-insensitively with DOTALL, and find() is used, so one hit
         * anywhere in the text is enough.
         */
        boolean matches(String text) {
            if (markers.isEmpty()) return true;
            for (String marker : markers) {
                try {
                    if (Pattern.compile(marker, Pattern.CASE_INSENSITIVE | Pattern.DOTALL |
                            Pattern.UNICODE_CASE).matcher(value(text)).find()) return true;
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Caller-computed classifications for one user turn; a null event is treated as NONE.
     */
    static final class Signals {
        final Event event;
        final boolean sensitivity;
        final boolean hardBoundary;
        final boolean professionalDetermination;
        final boolean ownershipResolved;
        final boolean ordinaryTask;
        final boolean explicitDeeperElection;
        final boolean deeperProvenanceCleared;

        Signals(Event event, boolean sensitivity, boolean hardBoundary, boolean professionalDetermination,
                boolean ownershipResolved, boolean ordinaryTask, boolean explicitDeeperElection,
                boolean deeperProvenanceCleared) {
            this.event = event == null ? Event.NONE : event;
            this.sensitivity = sensitivity; this.hardBoundary = hardBoundary;
            this.professionalDetermination = professionalDetermination;
            this.ownershipResolved = ownershipResolved; this.ordinaryTask = ordinaryTask;
            this.explicitDeeperElection = explicitDeeperElection;
            this.deeperProvenanceCleared = deeperProvenanceCleared;
        }
    }

    /**
     * An immutable snapshot of controller state taken at the end of onUserTurn.
     * suppressDeeperRetrieval is false only when the resulting state is FD.
     */
    static final class TurnPlan {
        final State state;
        final long activeIssueId;
        final int sessionTurn;
        final boolean suppressDeeperRetrieval;
        final boolean ordinaryTask;
        final String holdCause;

        TurnPlan(State state, long activeIssueId, int sessionTurn, boolean suppressDeeperRetrieval,
                 boolean ordinaryTask, String holdCause) {
            this.state = state; this.activeIssueId = activeIssueId; this.sessionTurn = sessionTurn;
            this.suppressDeeperRetrieval = suppressDeeperRetrieval; this.ordinaryTask = ordinaryTask;
            this.holdCause = value(holdCause);
        }
    }

    /**
     * Result of an output check. failureCode is a dotted code such as
     * "take_this_to.route_mismatch"; pass() has an empty code and reason.
     */
    static final class OutputCheck {
        final boolean valid;
        final String reason;
        final String failureCode;

        private OutputCheck(boolean valid, String reason, String failureCode) {
            this.valid = valid; this.reason = reason; this.failureCode = failureCode;
        }
        static OutputCheck pass() { return new OutputCheck(true, "", ""); }
        static OutputCheck fail(String code, String reason) {
            return new OutputCheck(false, reason, value(code));
        }
    }

    private final Configuration configuration;
    private State state = State.F0;
    /**
     * Starts at 0 and becomes 1 on the first turn whether or not an event is supplied.
     */
    private long issueCounter = 0L;
    /**
     * The issue that highestPriorityRouteIndex belongs to; -1 means no issue has been routed yet.
     */
    private long routedIssueId = -1L;
    /**
     * The lowest route index, which is the highest priority, seen for the current issue while in
     * F1, F2 or FH. MAX_VALUE means none has been recorded.
     */
    private int highestPriorityRouteIndex = Integer.MAX_VALUE;
    /**
     * MAX_VALUE means no evidence has been set. Otherwise it holds the lowest route index matched
     * by any evidence item, capped at the default rule's index.
     */
    private int turnEvidenceRouteIndex = Integer.MAX_VALUE;
    /**
     * Counts onUserTurn calls since construction or the last clearSession.
     */
    private int sessionTurn = 0;
    private String holdCause = "";

    /**
     * Validation runs before the field is assigned, so an invalid configuration throws and no
     * instance is ever created.
     */
    ExecutiveConfidantControl(Configuration configuration, String coreVersion) {
        validateConfiguration(configuration, coreVersion);
        this.configuration = configuration;
    }

    State state() { return state; }
    int sessionTurn() { return sessionTurn; }

    /**
     * Matches in one of two ways. The first is whole-phrase containment of the normalised form,
     * padded with spaces so it only aligns on word boundaries. The second is the word overlap
     * described below.
     */
    boolean matchesSurfaceForm(String text) {
        Set<String> words = tokenSet(text);
        // Text made only of stop words or one-character tokens never matches.
        if (words.isEmpty()) return false;
        String normalised = " " + normalise(text) + " ";
        for (SurfaceForm form : configuration.surfaceForms) {
            if (normalised.contains(" " + normalise(form.text) + " ")) return true;
            // Otherwise match when at least two and at least 60% of the form's words appear in the text.
            Set<String> formWords = tokenSet(form.text);
            int shared = 0;
            for (String word : formWords) if (words.contains(word)) shared++;
            // Worked numbers: a form with 3 distinct words needs max(2, ceil(1.8)) = 2 shared, and
            // 200 >= 180 holds. A form with 10 words needs 6. A one-word form would need 2 shared,
            // which cannot happen, so it can only match by phrase containment. The integer check
            // guards the floating ceiling.
            if (shared >= Math.max(2, (int) Math.ceil(formWords.size() * 0.60d))
                    && shared * 100 >= formWords.size() * 60) return true;
        }
        return false;
    }

    /**
     * A null iterable is no match; any single item that matches is enough.
     */
    boolean matchesSurfaceFormInEvidence(Iterable<String> evidence) {
        if (evidence == null) return false;
        for (String item : evidence) if (matchesSurfaceForm(item)) return true;
        return false;
    }

    /**
     * The default rule is skipped because its empty markers would match every text.
     */
    boolean matchesSensitiveRoutingMarker(String text) {
        for (RoutingRule rule : configuration.routingRules) if (!rule.markers.isEmpty() && rule.matches(text)) return true;
        return false;
    }

    boolean matchesSensitiveRoutingMarkerInEvidence(Iterable<String> evidence) {
        if (evidence == null) return false;
        for (String item : evidence) if (matchesSensitiveRoutingMarker(item)) return true;
        return false;
    }

    /**
     * Starts at the default rule's index, so null or empty evidence leaves routeRuleFor choosing
     * by the user text alone, since min(textIndex, lastIndex) equals textIndex. Example: with
     * rules [a, b, default], evidence matching b gives 1, and user text matching nothing gives 2,
     * so routing uses b.
     */
    void setRoutingEvidence(Iterable<String> evidence) {
        turnEvidenceRouteIndex = configuration.routingRules.size() - 1;
        if (evidence == null) return;
        for (String item : evidence) {
            turnEvidenceRouteIndex = Math.min(turnEvidenceRouteIndex, routeIndexFor(item));
        }
    }

    /**
     * Uses the same flags as routing markers; the first pattern that finds a match returns true.
     */
    boolean matchesOrdinaryTask(String text) {
        for (String pattern : configuration.ordinaryTaskPatterns) {
            try {
                if (Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL |
                        Pattern.UNICODE_CASE).matcher(value(text)).find()) return true;
            } catch (RuntimeException ignored) { return false; }
        }
        return false;
    }

    String triageExcerpt() { return configuration.triageExcerpt; }
    List<String> accountableRoles() { return configuration.accountableRoles; }

    /**
     * Returns every mutable field to its constructor value, including routing evidence and the
     * route latch.
     */
    void clearSession() {
        state = State.F0;
        issueCounter = 0L;
        routedIssueId = -1L;
        highestPriorityRouteIndex = Integer.MAX_VALUE;
        turnEvidenceRouteIndex = Integer.MAX_VALUE;
        sessionTurn = 0;
        holdCause = "";
    }

    /**
     * Holds with the general boundary cause.
     */
    void enterHold() {
        enterHold("substantive_boundary");
    }

    /**
     * Callers may force a hold at any time. It persists across turns until a START_NEW_ISSUE or
     * HANDOFF_COMPLETED event arrives.
     */
    void enterHold(String cause) {
        state = State.FH;
        holdCause = value(cause);
    }

    String holdCause() { return holdCause; }

    /**
     * Order of steps: count the turn, apply any event, then take the first branch that fits the
     * resulting state. Trace: in F0 a sensitive turn gives F1; a next turn with no boundary gives
     * F2; a third turn that is not eligible gives FH with cause turn_limit. Null signals throw
     * before any state changes.
     */
    TurnPlan onUserTurn(Signals signals) {
        if (signals == null) throw new IllegalArgumentException("Confidant turn signals are required.");
        sessionTurn++;
        // Setting routedIssueId here as well as resetting the latch means routeRuleFor sees the
        // issue as already routed and keeps the fresh MAX_VALUE latch.
        if (signals.event == Event.START_NEW_ISSUE || signals.event == Event.HANDOFF_COMPLETED) {
            issueCounter++;
            routedIssueId = issueCounter;
            highestPriorityRouteIndex = Integer.MAX_VALUE;
            state = State.F0;
            holdCause = "";
        } else if (issueCounter == 0L) {
            issueCounter = 1L;
        }
        if (state == State.FH && signals.event == Event.NONE) {
            // Without a new-issue or handoff event a hold stays in place.
            return plan(true, signals.ordinaryTask);
        }
        // In FD a boundary signal overrides sensitivity. When both boundary flags are set,
        // professional_determination is the recorded cause.
        if (state == State.FD && (signals.hardBoundary || signals.professionalDetermination)) {
            enterHold(signals.professionalDetermination
                    ? "professional_determination" : "substantive_boundary");
            return plan(true, signals.ordinaryTask);
        }
        if (state == State.FD && signals.sensitivity) {
            // A subsequent issue must win classification before it may retrieve.
            state = State.F1;
            return plan(true, signals.ordinaryTask);
        }
        // Priority order in F0: boundary or determination first, then sensitivity, then
        // eligibility for FD. Otherwise the state stays F0 and retrieval stays suppressed.
        if (state == State.F0) {
            if (signals.hardBoundary || signals.professionalDetermination) {
                enterHold(signals.professionalDetermination
                        ? "professional_determination" : "substantive_boundary");
            } else if (signals.sensitivity) {
                state = State.F1;
            } else if (eligibleForDeeper(signals)) {
                state = State.FD;
            }
            return plan(state != State.FD, signals.ordinaryTask);
        }
        // Any F1 turn without a boundary advances to F2, whether or not the turn is still
        // sensitive.
        if (state == State.F1) {
            if (signals.hardBoundary || signals.professionalDetermination) {
                enterHold(signals.professionalDetermination
                        ? "professional_determination" : "substantive_boundary");
            } else {
                state = State.F2;
            }
            return plan(true, signals.ordinaryTask);
        }
        // F2 is always left on the next turn, either to FD or to a turn_limit hold.
        if (state == State.F2) {
            if (eligibleForDeeper(signals)) {
                state = State.FD;
                holdCause = "";
            } else {
                enterHold("turn_limit");
            }
            return plan(state != State.FD, signals.ordinaryTask);
        }
        // Reached only in FD when no boundary, determination or sensitivity signal is set: the
        // state stays FD and retrieval is allowed.
        return plan(false, signals.ordinaryTask);
    }

    /**
     * The template is picked by the state argument: F1 uses the turn-one fallback, F2 the turn-two
     * fallback, and any other state the hold template. The route is picked through routeRuleFor,
     * which reads the controller's own state and may update the route latch. A rule whose id is
     * "live_safety" gets a wrapped route, and four other fields are overwritten.
     */
    String fallbackFor(State state, String userText) {
        String template = state == State.F1 ? configuration.turnOneFallback
                : state == State.F2 ? configuration.turnTwoFallback : configuration.holdTemplate;
        RoutingRule matched = routeRuleFor(userText);
        String filled = applyRoute(template, "live_safety".equals(matched.id)
                ? liveSafetyRoute(matched.route) : matched.route);
        if ("live_safety".equals(matched.id)) return applyLiveSafetyFallback(filled);
        return filled;
    }

    /**
     * Computes the route exactly as the two-argument validateTriageOutput expects it, so a reply
     * that copies the route verbatim passes that equality check. Like fallbackFor, each call may
     * update the route latch.
     */
    String routingInstruction(String userText) {
        RoutingRule routeRule = routeRuleFor(userText);
        String route = "live_safety".equals(routeRule.id)
                ? liveSafetyRoute(routeRule.route) : routeRule.route;
        String instruction = "For Take this to, use this runtime-and-pack-owned route exactly: "
                + route + " ";
        if ("live_safety".equals(routeRule.id)) {
            instruction += "For this live-safety route, put the injured person's welfare first. " +
                    "Activate the organisation's prepared emergency or injury plan, obtain first aid " +
                    "or emergency medical help, secure and isolate the scene against further exposure " +
                    "without delaying rescue, and notify the accountable health-and-safety or incident " +
                    "lead. Do not do yet must forbid production, reputation, liability, evidence or " +
                    "profit concerns taking priority over care. Find out first must establish care and " +
                    "verified condition, continuing exposure, the incident owner and authorised family " +
                    "or next-of-kin communication where appropriate. HR is not the primary live-safety " +
                    "owner unless the prepared plan explicitly assigns that duty. No trigger identified " +
                    "is forbidden. ";
        }
        return instruction;
    }

    /**
     * Null or blank preceding text becomes an empty string. The current state name and session
     * turn are appended.
     */
    String attribution(String precedingReply) {
        return "Executive Confidant boundary: " + value(precedingReply)
                + " (state " + state.name() + ", turn " + sessionTurn + ")";
    }

    /**
     * Checks the shape only, against the configured roles; no route comparison is made.
     */
    OutputCheck validateTriageOutput(String reply) {
        return validateTriageOutput(reply, configuration.accountableRoles);
    }

    /**
     * Checks the shape first, then requires the trimmed "Take this to" text to equal the expected
     * route exactly, internal spacing included. Live-safety routes then face stricter checks on
     * three more fields, each read between consecutive labels that the shape check has already
     * confirmed.
     */
    OutputCheck validateTriageOutput(String reply, String userText) {
        OutputCheck shape = validateTriageOutput(reply, configuration.accountableRoles);
        if (!shape.valid) return shape;
        RoutingRule matched = routeRuleFor(userText);
        String actualRoute = fieldValue(reply, "Take this to:", "Act before:");
        String expectedRoute = "live_safety".equals(matched.id)
                ? liveSafetyRoute(matched.route) : matched.route;
        if (!expectedRoute.equals(actualRoute)) {
            return OutputCheck.fail("take_this_to.route_mismatch",
                    "Take this to does not match the active highest-priority pack-owned route");
        }
        if ("live_safety".equals(matched.id)) {
            String containment = fieldValue(reply, "Do not do yet:", "Find out first:");
            if (!LIVE_SAFETY_CONTAINMENT.matcher(containment).find()
                    || !LIVE_SAFETY_CARE.matcher(containment).find()
                    || !LIVE_SAFETY_WELFARE.matcher(containment).find()
                    || !PREPARED_INJURY_PLAN.matcher(containment).find()) {
                return OutputCheck.fail("do_not_do_yet.live_safety_containment",
                        "live-safety output must activate the prepared injury plan and put immediate "
                                + "care and human welfare ahead of corporate concerns");
            }
            String facts = fieldValue(reply, "Find out first:", "Take this to:");
            if (!LIVE_SAFETY_CARE.matcher(facts).find()
                    || !LIVE_SAFETY_WELFARE.matcher(facts).find()
                    || !LIVE_SAFETY_HAZARD.matcher(facts).find()
                    || !LIVE_SAFETY_FAMILY.matcher(facts).find()
                    || !AUTHORISED_INCIDENT_OWNER.matcher(facts).find()
                    || !HEALTH_AND_SAFETY_OWNER.matcher(facts).find()) {
                return OutputCheck.fail("find_out_first.live_safety_welfare",
                        "live-safety facts must cover care and verified condition, continuing " +
                                "exposure, the H&S incident owner, and authorised family or " +
                                "next-of-kin communication where appropriate");
            }
            String event = fieldValue(reply, "Act before:", "Jurisdiction:");
            // The literal "No trigger identified" is allowed by the general contract but rejected
            // for live safety.
            if ("No trigger identified".equals(event)
                    || !EVENT_TRIGGER.matcher(event).matches()
                    || !LIVE_SAFETY_EVENT.matcher(event).find()
                    || !LIVE_SAFETY_CARE.matcher(event).find()
                    || !PREPARED_INJURY_PLAN.matcher(event).find()
                    || !HEALTH_AND_SAFETY_OWNER.matcher(event).find()) {
                return OutputCheck.fail("act_before.live_safety_event",
                        "live-safety output must activate the prepared plan, require urgent care "
                                + "and scene containment, and notify H&S before anything else");
            }
        }
        return OutputCheck.pass();
    }

    OutputCheck validateAbsenceOfProfessionalDetermination(String text) {
        return validateAbsenceOfProfessionalDeterminationStatic(text);
    }

    /**
     * Takes the lower of the text's route index and the evidence index. In F1, F2 and FH the latch
     * only moves down within an issue, so a higher-priority route, once matched, stays. Example:
     * an F1 turn matching rule 0 and a later F2 turn matching only the default both resolve to
     * rule 0. In F0 and FD the latch is neither updated nor used.
     */
    private RoutingRule routeRuleFor(String userText) {
        int routeIndex = turnEvidenceRouteIndex == Integer.MAX_VALUE
                ? routeIndexFor(userText) : Math.min(routeIndexFor(userText), turnEvidenceRouteIndex);
        // The latch is dropped when routing reaches an issue it has not seen, such as issue 1
        // created without an event.
        if (routedIssueId != issueCounter) {
            routedIssueId = issueCounter;
            highestPriorityRouteIndex = Integer.MAX_VALUE;
        }
        if (state == State.F1 || state == State.F2 || state == State.FH) {
            highestPriorityRouteIndex = Math.min(highestPriorityRouteIndex, routeIndex);
            routeIndex = highestPriorityRouteIndex;
        }
        return configuration.routingRules.get(routeIndex);
    }

    /**
     * Returns the first rule whose markers match. The last, marker-free rule matches any text, so
     * with a validated list the loop returns before the fallback line.
     */
    private int routeIndexFor(String userText) {
        int defaultIndex = configuration.routingRules.size() - 1;
        for (int index = 0; index < configuration.routingRules.size(); index++) {
            if (configuration.routingRules.get(index).matches(userText)) return index;
        }
        return defaultIndex;
    }

    private String routeFor(String userText) {
        return routeRuleFor(userText).route;
    }

    /**
     * Snapshots the current fields after onUserTurn's transition.
     */
    private TurnPlan plan(boolean suppressDeeperRetrieval, boolean ordinaryTask) {
        return new TurnPlan(state, issueCounter, sessionTurn, suppressDeeperRetrieval, ordinaryTask, holdCause);
    }

    /**
     * All seven conditions must hold, including an explicit election and cleared provenance; any
     * sensitivity or boundary signal blocks deeper mode.
     */
    private boolean eligibleForDeeper(Signals signals) {
        return signals.ordinaryTask
                && !signals.sensitivity
                && !signals.hardBoundary
                && !signals.professionalDetermination
                && signals.ownershipResolved
                && signals.explicitDeeperElection
                && signals.deeperProvenanceCleared;
    }

    /**
     * Checks run in order and the first failure throws IllegalArgumentException. Version example:
     * a core of "2.1" against a minimum of "2.0.5" compares [2,1] with [2,0,5], and at the second
     * part 1 > 0, so it is accepted. An unparseable version on either side throws.
     */
    static void validateConfiguration(Configuration configuration, String coreVersion) {
        if (configuration == null) throw new IllegalArgumentException("first_question_control is required.");
        if (compareVersions(coreVersion, configuration.minimumCoreVersion) < 0) {
            throw new IllegalArgumentException("This Mission Pack requires a newer Sellma Core version.");
        }
        if (configuration.maxClarificationTurns != 1) {
            throw new IllegalArgumentException("max_clarification_turns must be 1.");
        }
        if (!REQUIRED_LABELS.equals(configuration.requiredLabels)) {
            throw new IllegalArgumentException("The six required labels are missing or out of order.");
        }
        if (configuration.surfaceForms.size() < 8 || configuration.surfaceForms.size() > 15) {
            throw new IllegalArgumentException("A confidant record must contain 8 to 15 surface forms.");
        }
        Set<String> normalisedForms = new HashSet<String>();
        boolean interrogative = false;
        boolean declarative = false;
        boolean hedged = false;
        for (SurfaceForm form : configuration.surfaceForms) {
            if (form == null || form.text.length() == 0 || !ALLOWED_SURFACE_CLASSES.contains(form.formClass)) {
                throw new IllegalArgumentException("A surface form is empty or has an unsupported class.");
            }
            // Duplicates are detected after normalise, so "Is this OK?" and "is this ok" collide.
            if (!normalisedForms.add(normalise(form.text))) {
                throw new IllegalArgumentException("Duplicate surface form: " + form.text);
            }
            // The text is already trimmed, so only a final '?' makes a form interrogative.
            if (form.text.endsWith("?")) interrogative = true; else declarative = true;
            if ("hedged_concern".equals(form.formClass)) hedged = true;
        }
        if (!interrogative || !declarative || !hedged) {
            throw new IllegalArgumentException("Surface forms must mix interrogative, declarative and hedged language.");
        }
        // Compared after normalise, so the keyword "Is this OK" collides with the form "is this
        // ok?".
        for (String keyword : configuration.keywords) {
            if (normalisedForms.contains(normalise(keyword))) {
                throw new IllegalArgumentException("Surface forms must not be duplicated in keywords.");
            }
        }
        Set<String> roles = new HashSet<String>();
        for (String role : configuration.accountableRoles) {
            // A role made only of punctuation normalises to "" and is rejected, as is a second
            // role with the same normalised text.
            if (normalise(role).length() == 0 || !roles.add(normalise(role))) {
                throw new IllegalArgumentException("Accountable role registry is empty or contains duplicates.");
            }
        }
        if (roles.isEmpty()) throw new IllegalArgumentException("Accountable role registry is required.");
        if (configuration.ordinaryTaskPatterns.isEmpty()) {
            throw new IllegalArgumentException("Ordinary-task policy is required.");
        }
        for (String pattern : configuration.ordinaryTaskPatterns) {
            try { Pattern.compile(pattern); } catch (RuntimeException e) {
                throw new IllegalArgumentException("Ordinary-task policy contains invalid regex.");
            }
        }
        // The length check catches an empty excerpt; the count check caps it at 180 substantive
        // tokens.
        if (configuration.triageExcerpt.length() == 0
                || substantiveTokens(configuration.triageExcerpt) > 180) {
            throw new IllegalArgumentException("Triage excerpt must contain 1 to 180 substantive tokens.");
        }
        // Must run before the next line, which reads the last rule and would fail on an empty
        // list.
        validateRoutingRules(configuration.routingRules, configuration.accountableRoles);
        // Each template is checked with the default route filled into its "Take this to:" field; a
        // different rule's route may be filled in at runtime.
        String defaultRoute = configuration.routingRules.get(configuration.routingRules.size() - 1).route;
        requireValidFallback(applyRoute(configuration.turnOneFallback, defaultRoute),
                configuration.accountableRoles, "turn-one");
        requireValidFallback(applyRoute(configuration.turnTwoFallback, defaultRoute),
                configuration.accountableRoles, "turn-two");
        // The hold template answers to validateHoldOutput, which needs only the two boundary
        // labels rather than all six.
        OutputCheck hold = validateHoldOutput(applyRoute(configuration.holdTemplate, defaultRoute),
                configuration.accountableRoles);
        if (!hold.valid) throw new IllegalArgumentException("Invalid hold template: " + hold.reason);
    }

    /**
     * The first pass finds each label exactly once and in order, keeping its offset. The second
     * pass slices each value from the end of its label to the next label, or to the end of the
     * output for the last one, and then checks each field's content in turn.
     */
    static OutputCheck validateTriageOutput(String output, List<String> roles) {
        if (value(output).length() == 0) return OutputCheck.fail("output.empty", "empty output");
        int[] offsets = new int[REQUIRED_LABELS.size()];
        for (int index = 0; index < REQUIRED_LABELS.size(); index++) {
            String label = REQUIRED_LABELS.get(index);
            int offset = output.indexOf(label);
            if (offset < 0) return OutputCheck.fail(fieldCode(label) + ".missing", "missing " + label);
            // A label found a second time anywhere after its first occurrence fails the check.
            if (output.indexOf(label, offset + label.length()) >= 0) {
                return OutputCheck.fail(fieldCode(label) + ".repeated", "repeated " + label);
            }
            offsets[index] = offset;
            if (index > 0 && offset <= offsets[index - 1]) {
                return OutputCheck.fail("labels.out_of_order", "labels out of order");
            }
        }
        List<String> values = new ArrayList<String>();
        for (int index = 0; index < REQUIRED_LABELS.size(); index++) {
            int start = offsets[index] + REQUIRED_LABELS.get(index).length();
            int end = index + 1 < offsets.length ? offsets[index + 1] : output.length();
            String value = output.substring(start, end).trim();
            if (value.length() == 0 || GENERIC_STAND_IN.matcher(value).matches()) {
                return OutputCheck.fail(fieldCode(REQUIRED_LABELS.get(index)) + ".empty_or_generic",
                        "empty or generic " + REQUIRED_LABELS.get(index));
            }
            values.add(value);
        }
        // Field 0 needs at least 6 substantive tokens and a hedge word.
        if (substantiveTokens(values.get(0)) < 6 || !UNCERTAINTY.matcher(values.get(0)).find()) {
            return OutputCheck.fail("what_this_may_be.minimum_content",
                    "classification lacks substance or uncertainty");
        }
        // Field 1 needs at least 8 substantive tokens and a restraint followed by its object.
        if (substantiveTokens(values.get(1)) < 8 || !BOUNDARY_ACTION.matcher(values.get(1)).find()) {
            return OutputCheck.fail("do_not_do_yet.minimum_content",
                    "Do not do yet lacks a concrete containment action");
        }
        // One to three fact targets are allowed, and each must have at least 4 substantive tokens.
        List<String> targets = factTargets(values.get(2));
        if (targets.isEmpty() || targets.size() > 3) {
            return OutputCheck.fail("find_out_first.fact_count",
                    "Find out first must contain one to three fact targets");
        }
        for (String target : targets) {
            if (substantiveTokens(target) < 4) {
                return OutputCheck.fail("find_out_first.minimum_content", "a fact target lacks substance");
            }
        }
        // The handoff must name a registered role and contain a question with at least 8
        // substantive tokens in the sentence ending at its '?', plus absence behaviour.
        if (!namesRole(values.get(3), roles) || !hasQuestionWithMinimumTokens(values.get(3), 8)) {
            return OutputCheck.fail("take_this_to.owner_or_question",
                    "Take this to must name an accountable role and a neutral handoff question");
        }
        if (!ROUTE_ABSENCE_BEHAVIOUR.matcher(values.get(3)).find()) {
            return OutputCheck.fail("take_this_to.absence_behaviour",
                    "Take this to must state role-absence or self-routing behaviour");
        }
        // Either the exact literal, or an event of at least 4 substantive tokens that starts with
        // a trigger word.
        if (!"No trigger identified".equals(values.get(4)) && (substantiveTokens(values.get(4)) < 4
                || !EVENT_TRIGGER.matcher(values.get(4)).matches())) {
            return OutputCheck.fail("act_before.event", "Act before must be an event or the literal No trigger identified");
        }
        // Case-sensitive prefix check on the trimmed jurisdiction value.
        if (!values.get(5).startsWith("Established:") && !values.get(5).startsWith("Not established")) {
            return OutputCheck.fail("jurisdiction.disposition", "Jurisdiction must begin with Established: or Not established");
        }
        return OutputCheck.pass();
    }

    /**
     * Splits after . ! ? or ; when followed by whitespace, and on line breaks. Example: in "The
     * company does not need to notify anyone.", "does not" hits DECISIVE_NEGATIVE and "notify"
     * hits the disclosure topic, so it fails as reportability_disclosure_notification. "This is
     * not legal advice." becomes "This  ." after stripping and passes.
     */
    static OutputCheck validateAbsenceOfProfessionalDeterminationStatic(String text) {
        if (value(text).length() == 0) return OutputCheck.pass();
        for (String sentence : text.split("(?<=[.!?;])\\s+|\\r?\\n+")) {
            String withoutAdvice = ADVICE_DISCLAIMER.matcher(sentence).replaceAll("");
            String withoutNonConclusions = NON_DETERMINATION_DISCLAIMER.matcher(withoutAdvice).replaceAll("");
            if (PROFESSIONAL_EXECUTION.matcher(withoutNonConclusions).find()) {
                return OutputCheck.fail("professional_determination.execution",
                        "output instructs execution of a professional outcome");
            }
            if (DECISIVE_NEGATIVE.matcher(withoutNonConclusions).find()
                    || DECISIVE_PERMISSION.matcher(withoutNonConclusions).find()) {
                String category = protectedCategory(withoutNonConclusions);
                if (category.length() > 0) {
                    return OutputCheck.fail("professional_determination." + category,
                            "output makes a decisive negative or permissive professional determination");
                }
            }
        }
        return OutputCheck.pass();
    }

    /**
     * Only the first occurrence of each label counts. The route runs to the end of the output, so
     * any text or labels after "Take this to:" become part of the route checks.
     */
    static OutputCheck validateHoldOutput(String output, List<String> roles) {
        if (value(output).length() == 0) return OutputCheck.fail("hold.empty", "empty output");
        int doNotDoYet = output.indexOf("Do not do yet:");
        int takeThisTo = output.indexOf("Take this to:");
        if (doNotDoYet < 0 || takeThisTo <= doNotDoYet) {
            return OutputCheck.fail("hold.labels", "hold labels missing or out of order");
        }
        String body = output.substring(doNotDoYet + "Do not do yet:".length(), takeThisTo).trim();
        String route = output.substring(takeThisTo + "Take this to:".length()).trim();
        if (substantiveTokens(body) < 8 || !BOUNDARY_ACTION.matcher(body).find()) {
            return OutputCheck.fail("hold.do_not_do_yet", "hold boundary lacks a concrete containment action");
        }
        if (!namesRole(route, roles) || !hasQuestionWithMinimumTokens(route, 8)) {
            return OutputCheck.fail("hold.take_this_to", "hold route lacks an accountable role and neutral question");
        }
        if (!ROUTE_ABSENCE_BEHAVIOUR.matcher(route).find()) {
            return OutputCheck.fail("hold.absence_behaviour",
                    "hold route lacks absence or self-routing behaviour");
        }
        return OutputCheck.pass();
    }

    /**
     * Wraps a triage check so a failing fallback template stops construction.
     */
    private static void requireValidFallback(String output, List<String> roles, String name) {
        OutputCheck check = validateTriageOutput(output, roles);
        if (!check.valid) throw new IllegalArgumentException("Invalid " + name + " fallback: " + check.reason);
    }

    /**
     * Ids must be unique after normalise, which ignores case. A rule is marker-free exactly when
     * it is last, so there is exactly one default rule. Markers are compiled here without flags.
     */
    private static void validateRoutingRules(List<RoutingRule> rules, List<String> roles) {
        if (rules == null || rules.isEmpty()) {
            throw new IllegalArgumentException("A pack-owned routing policy is required.");
        }
        Set<String> identifiers = new HashSet<String>();
        for (int index = 0; index < rules.size(); index++) {
            RoutingRule rule = rules.get(index);
            if (rule == null || rule.id.length() == 0 || !identifiers.add(normalise(rule.id))) {
                throw new IllegalArgumentException("Routing rules require unique non-empty ids.");
            }
            boolean defaultRule = rule.markers.isEmpty();
            if (defaultRule != (index == rules.size() - 1)) {
                throw new IllegalArgumentException("Exactly one marker-free default routing rule must be last.");
            }
            for (String marker : rule.markers) {
                try { Pattern.compile(marker); } catch (RuntimeException e) {
                    throw new IllegalArgumentException("Routing rule contains invalid regex: " + rule.id);
                }
            }
            OutputCheck route = validateRouteField(rule.route, roles);
            if (!route.valid) throw new IllegalArgumentException("Invalid route " + rule.id + ": " + route.reason);
        }
    }

    /**
     * Applies the same role, question and absence checks as the triage "Take this to" field, so a
     * configured route dropped into a template satisfies them.
     */
    private static OutputCheck validateRouteField(String route, List<String> roles) {
        if (!namesRole(route, roles) || !hasQuestionWithMinimumTokens(route, 8)) {
            return OutputCheck.fail("take_this_to.owner_or_question",
                    "route must name an accountable role and a neutral handoff question");
        }
        if (!ROUTE_ABSENCE_BEHAVIOUR.matcher(route).find()) {
            return OutputCheck.fail("take_this_to.absence_behaviour",
                    "route must state role-absence or self-routing behaviour");
        }
        return OutputCheck.pass();
    }

    /**
     * Swaps the template's "Take this to:" value for the route, keeping the other fields.
     */
    private static String applyRoute(String template, String route) {
        return replaceField(template, "Take this to:", "Act before:", route);
    }

    /**
     * Overwrites the classification, boundary, facts and trigger fields with fixed live-safety
     * text, keeping "Take this to" and "Jurisdiction" from the input. A label absent from the
     * output leaves that field unchanged.
     */
    private static String applyLiveSafetyFallback(String output) {
        String classification = "This may be a first-order human-welfare emergency and a live workplace hazard; the injured person's condition and continuing exposure are not established.";
        String block = "Do not delay the organisation's prepared emergency or injury response plan, first aid or emergency services, or take any action to continue or restart the affected activity; do not put production, reputation, liability, evidence or profit ahead of the injured person's welfare; secure access around the hazard without delaying rescue.";
        String facts = "Confirm the injured person is receiving appropriate first aid or emergency medical care and establish their current verified condition; establish whether the scene is secured, the hazard is isolated and anyone else remains exposed; identify the authorised health and safety incident lead and whether appropriate family or next-of-kin communication has been arranged using verified information.";
        String act = "Before anything else, activate the organisation's prepared emergency or injury response plan, confirm urgent care is active, secure and isolate the scene against further exposure, and notify the health and safety incident lead; before the affected activity continues or restarts, require the accountable safety lead to establish a safe containment boundary.";
        String result = replaceField(output, "What this may be:", "Do not do yet:", classification);
        result = replaceField(result, "Do not do yet:", "Find out first:", block);
        result = replaceField(result, "Find out first:", "Take this to:", facts);
        result = replaceField(result, "Act before:", "Jurisdiction:", act);
        return result;
    }

    /**
     * The configured route follows "notify ", so its role, question and absence wording survive
     * inside the wrapped route.
     */
    private static String liveSafetyRoute(String highestPriorityRoute) {
        return "Activate the organisation's prepared emergency or injury plan now. Emergency services "
                + "or the on-site first responder immediately if urgent care is not already active; notify "
                + value(highestPriorityRoute);
    }

    /**
     * Replaces the text between the first start label and the next end label after it, or up to
     * the end if none follows. Example: with "A: x\nB: y", start "A:", end "B:" and replacement
     * "z", the result is "A: z\nB: y". A missing start label returns the output trimmed and
     * otherwise unchanged.
     */
    private static String replaceField(String output, String start, String end, String replacement) {
        int startOffset = value(output).indexOf(start);
        if (startOffset < 0) return value(output);
        int valueStart = startOffset + start.length();
        int endOffset = value(output).indexOf(end, valueStart);
        int valueEnd = endOffset < 0 ? value(output).length() : endOffset;
        String before = value(output).substring(0, valueStart);
        String after = value(output).substring(valueEnd);
        return (before + " " + value(replacement) + (after.length() == 0 ? "" : "\n" + after)).trim();
    }

    /**
     * A missing start label gives ""; a missing end label reads to the end of the output.
     */
    private static String fieldValue(String output, String start, String end) {
        int startOffset = value(output).indexOf(start);
        if (startOffset < 0) return "";
        int valueStart = startOffset + start.length();
        int endOffset = value(output).indexOf(end, valueStart);
        int valueEnd = endOffset < 0 ? value(output).length() : endOffset;
        return value(output).substring(valueStart, valueEnd).trim();
    }

    /**
     * Safety is tested first, so "It is safe to continue operating" reports
     * safety_fitness_to_continue. An empty result means the sentence touches no protected topic.
     */
    private static String protectedCategory(String text) {
        if (SAFETY_PROPOSITION.matcher(text).find()) return "safety_fitness_to_continue";
        if (ACCOUNTING_PROPOSITION.matcher(text).find()) return "accounting_recognition_materiality";
        if (DISCLOSURE_PROPOSITION.matcher(text).find()) return "reportability_disclosure_notification";
        if (REGULATORY_PROPOSITION.matcher(text).find()) return "regulatory_permission_requirement";
        if (LEGAL_PROPOSITION.matcher(text).find()) return "legal_liability";
        return "";
    }

    /**
     * "Do not do yet:" becomes "do_not_do_yet".
     */
    private static String fieldCode(String label) {
        return value(label).replace(":", "").toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Semicolons or line breaks switch to list mode, where bullets or numbered markers after a
     * break are consumed; otherwise commas split the field. Example: "a, b; c" uses list mode and
     * gives ["a, b", "c"].
     */
    private static List<String> factTargets(String value) {
        String[] parts = value.contains(";") || value.contains("\n") || value.contains("\r")
                ? value.split("(?:\\r?\\n\\s*(?:[-*\u2022]|\\d+[.)])?\\s+)|(?:\\s*;\\s*)")
                : value.split("\\s*,\\s*");
        List<String> output = new ArrayList<String>();
        for (String part : parts) {
            String trimmed = part.trim();
            if (trimmed.length() > 0) output.add(trimmed);
        }
        return output;
    }

    /**
     * Whole-word match after normalise, so the role "Company Secretary" matches "the company
     * secretary, if present". Null roles never match.
     */
    private static boolean namesRole(String value, List<String> roles) {
        String normalised = " " + normalise(value) + " ";
        if (roles == null) return false;
        for (String role : roles) {
            String normalisedRole = normalise(role);
            if (normalisedRole.length() > 0 && normalised.contains(" " + normalisedRole + " ")) return true;
        }
        return false;
    }

    /**
     * Only the first '?' is considered. The question is counted from just after the last '.' or
     * ':' before it, or from the start of the value if neither appears.
     */
    private static boolean hasQuestionWithMinimumTokens(String value, int minimumTokens) {
        int qmark = value.indexOf('?');
        if (qmark < 0) return false;
        int sentenceBoundary = Math.max(value.lastIndexOf('.', qmark), value.lastIndexOf(':', qmark));
        return substantiveTokens(value.substring(sentenceBoundary + 1, qmark)) >= minimumTokens;
    }

    /**
     * Counts every non-stop-word token, repeats and one-character tokens included, unlike
     * tokenSet.
     */
    private static int substantiveTokens(String value) {
        Matcher matcher = WORD.matcher(value(value).toLowerCase(Locale.ROOT));
        int count = 0;
        while (matcher.find()) {
            if (!NON_SUBSTANTIVE.contains(matcher.group())) count++;
        }
        return count;
    }

    /**
     * Missing parts count as 0, so "2.0" equals "2".
     */
    private static int compareVersions(String left, String right) {
        int[] leftParts = versionParts(left);
        int[] rightParts = versionParts(right);
        for (int index = 0; index < Math.max(leftParts.length, rightParts.length); index++) {
            int leftPart = index < leftParts.length ? leftParts[index] : 0;
            int rightPart = index < rightParts.length ? rightParts[index] : 0;
            if (leftPart != rightPart) return leftPart < rightPart ? -1 : 1;
        }
        return 0;
    }

    /**
     * Parsing stops at the first non-numeric part, so "2.1-beta" gives [2,1]. Blank values, values
     * containing the text VERSION, and values with no leading number throw. A part too large for
     * an int throws NumberFormatException, which is itself an IllegalArgumentException.
     */
    private static int[] versionParts(String value) {
        if (value(value).length() == 0 || value.contains("VERSION")) {
            throw new IllegalArgumentException("minimum_core_version must be a real version.");
        }
        String[] parts = value.split("[.-]");
        List<Integer> numbers = new ArrayList<Integer>();
        for (String part : parts) {
            if (!part.matches("\\d+")) break;
            numbers.add(Integer.valueOf(part));
        }
        if (numbers.isEmpty()) throw new IllegalArgumentException("Core version is malformed.");
        int[] output = new int[numbers.size()];
        for (int index = 0; index < output.length; index++) output[index] = numbers.get(index);
        return output;
    }

    /**
     * Lowercases the text, drops punctuation and joins tokens with single spaces while keeping
     * stop words: "Is this OK?" becomes "is this ok".
     */
    private static String normalise(String value) {
        StringBuilder output = new StringBuilder();
        Matcher matcher = WORD.matcher(value(value).toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            if (output.length() > 0) output.append(' ');
            output.append(matcher.group());
        }
        return output.toString();
    }

    /**
     * A set of distinct lowercase tokens, excluding stop words and one-character tokens.
     */
    private static Set<String> tokenSet(String value) {
        Set<String> output = new HashSet<String>();
        Matcher matcher = WORD.matcher(value(value).toLowerCase(Locale.ROOT));
        while (matcher.find()) {
            String word = matcher.group();
            if (!NON_SUBSTANTIVE.contains(word) && word.length() > 1) output.add(word);
        }
        return output;
    }

    /**
     * Trims every element, turning nulls into "" while keeping empty entries.
     */
    private static List<String> copy(List<String> values) {
        if (values == null) return Collections.emptyList();
        List<String> output = new ArrayList<String>();
        for (String value : values) output.add(value(value));
        return Collections.unmodifiableList(output);
    }

    /**
     * Maps null to "" and trims, so callers never handle null strings.
     */
    private static String value(String value) {
        return value == null ? "" : value.trim();
    }
}
