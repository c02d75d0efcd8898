/*
 * Rewrites the currency and magnitude markers on figures in a draft so they match the markers the
 * source text attaches to the same number. collectSupplied scans the source once with the shared
 * FIGURE pattern and builds a map from each normalized number to the markers seen with it. correct
 * then scans the draft with the same pattern and looks each figure up by its normalized number. It
 * records a Replacement only when the source's markers for that number agree. Replacements are
 * sorted and applied to a copy of the draft, and each one yields a note.
 */
package org.calriro.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministically corrects the currency and magnitude markers of figures in a
 * draft so that they agree with the markers the source text gives for the same
 * number. Only figures present in the source are used; the draft text is never
 * accepted as its own source.
 */
final class CoreFigureUnitGuard {
  /**
   * The lookbehind stops a match inside a word, so the 2 in "Q2" is not a figure. The magnitude
   * must end at a word boundary, so "5 million" gets no magnitude. A trailing % is captured on its
   * own so both scans can skip percentages.
   */
  private static final Pattern FIGURE = Pattern.compile(
      "(?<![\\p{L}\\p{N}_])(?:(?<currency>£|\\$|€|¥|GBP|USD|EUR|CNY|RMB)\\s*)?"
          + "(?<number>\\d+(?:,\\d{3})*(?:\\.\\d+)?)"
          + "(?:\\s*(?<magnitude>bn|m|k)\\b)?"
          + "(?<percent>\\s*%)?", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

  private CoreFigureUnitGuard() {}

  /**
   * Holds the possibly rewritten text and one note per applied replacement. The list is copied
   * before wrapping, so later changes to the caller's list do not show here.
   */
  static final class Result {
    private final String answer;
    private final List<String> corrections;

    Result(String answer, List<String> corrections) {
      this.answer = answer;
      this.corrections = Collections.unmodifiableList(new ArrayList<>(corrections));
    }

    String answer() { return answer; }
    List<String> corrections() { return corrections; }
  }

  static Result correct(String source, String draft) {
    if (source == null || draft == null || source.length() == 0 || draft.length() == 0) {
      // Null or empty input gives back the draft unchanged, with null turned into "", and no
      // notes.
      return new Result(draft == null ? "" : draft, Collections.<String>emptyList());
    }
    Map<String, SourceMarkers> sourceMarkers = collectSupplied(source);
    List<Replacement> corrections = new ArrayList<>();
    Matcher matcher = FIGURE.matcher(draft);
    while (matcher.find()) {
      if (matcher.group("percent") != null) {
        continue;
      }
      // The lookup is by normalized number, so "1,500.0" in the draft finds "1500" in the source.
      // A draft figure whose number never carries a marker in the source is left alone.
      SourceMarkers markers = sourceMarkers.get(normalizeNumber(matcher.group("number")));
      if (markers == null) {
        continue;
      }
      String draftCurrency = matcher.group("currency");
      String draftMagnitude = matcher.group("magnitude");
      // Each of these is null when the source gives conflicting markers for this number, which
      // turns off correction of that kind.
      String supportedCurrency = markers.onlyCurrency();
      String supportedMagnitude = markers.onlyMagnitude();
      boolean currencyMatches = draftCurrency != null && supportedCurrency != null
          && sameCurrency(draftCurrency, supportedCurrency);
      boolean magnitudeMatches = draftMagnitude != null && supportedMagnitude != null
          && sameMarker(draftMagnitude, supportedMagnitude);
      boolean neitherHasMagnitude = draftMagnitude == null && supportedMagnitude == null;
      // The currency is replaced only when the magnitudes agree or both are absent. For example,
      // source "£5m" and draft "$5m" have equal magnitudes and USD is not GBP, so "$" becomes "£".
      // "GBP 5m" would count as a match and stay as written.
      if (draftCurrency != null && supportedCurrency != null && !currencyMatches
          && (magnitudeMatches || neitherHasMagnitude)) {
        corrections.add(new Replacement(
            matcher.start("currency"), matcher.end("currency"), supportedCurrency,
            "currency", draftCurrency));
      }
      // The magnitude changes only when the currencies already match. For example, source "$5m"
      // and draft "$5k" turn k into m. A draft "£5k" is left as it is because both of its markers
      // differ.
      if (draftMagnitude != null && supportedMagnitude != null && !magnitudeMatches
          && currencyMatches) {
        corrections.add(new Replacement(
            matcher.start("magnitude"), matcher.end("magnitude"), supportedMagnitude,
            "magnitude", draftMagnitude));
      }
    }
    if (corrections.isEmpty()) {
      return new Result(draft, Collections.<String>emptyList());
    }
    // Apply from the end of the text backwards so earlier offsets stay valid.
    Collections.sort(corrections);
    StringBuilder corrected = new StringBuilder(draft);
    List<String> notes = new ArrayList<>();
    for (Replacement correction : corrections) {
      corrected.replace(correction.start, correction.end, correction.value);
      // Notes follow the sorted order, from the last position back to the first. Each start offset
      // refers to the uncorrected draft, because later spans are edited before earlier ones.
      notes.add(correction.kind + "@" + correction.start + ":" + correction.original
          + "->" + correction.value);
    }
    return new Result(corrected.toString(), notes);
  }

  /**
   * Percentages and figures with neither a currency nor a magnitude add nothing, so a bare number
   * in the source never supports a correction. Markers are kept as written: "£5m … GBP 5m" stores
   * currencies {£, GBP} under key "5".
   */
  private static Map<String, SourceMarkers> collectSupplied(String source) {
    Map<String, SourceMarkers> markers = new HashMap<>();
    Matcher matcher = FIGURE.matcher(source);
    while (matcher.find()) {
      if (matcher.group("percent") != null) {
        continue;
      }
      String currency = matcher.group("currency");
      String magnitude = matcher.group("magnitude");
      if (currency == null && magnitude == null) {
        continue;
      }
      String key = normalizeNumber(matcher.group("number"));
      SourceMarkers current = markers.get(key);
      if (current == null) {
        current = new SourceMarkers();
        markers.put(key, current);
      }
      if (currency != null) {
        current.currencies.add(currency);
      }
      if (magnitude != null) {
        current.magnitudes.add(magnitude);
      }
    }
    return markers;
  }

  private static String normalizeNumber(String text) {
    try {
      // Removing commas and trailing zeros gives equal values the same key: "1,200.50" becomes
      // "1200.5" and "3.00" becomes "3". toPlainString keeps "100" from printing as 1E+2. Text
      // that BigDecimal rejects is returned raw.
      return new BigDecimal(text.replace(",", "")).stripTrailingZeros().toPlainString();
    } catch (NumberFormatException error) {
      return text;
    }
  }

  private static boolean sameMarker(String first, String second) {
    return first.toLowerCase(Locale.ROOT).equals(second.toLowerCase(Locale.ROOT));
  }

  private static boolean sameCurrency(String first, String second) {
    return canonicalCurrency(first).equals(canonicalCurrency(second));
  }

  /**
   * Symbol and code spellings map to one code, and ¥, CNY and RMB all count as CNY. Any other
   * marker is compared in its upper-case form.
   */
  private static String canonicalCurrency(String marker) {
    String upper = marker.toUpperCase(Locale.ROOT);
    if ("£".equals(upper) || "GBP".equals(upper)) return "GBP";
    if ("$".equals(upper) || "USD".equals(upper)) return "USD";
    if ("€".equals(upper) || "EUR".equals(upper)) return "EUR";
    if ("¥".equals(upper) || "CNY".equals(upper) || "RMB".equals(upper)) return "CNY";
    return upper;
  }

  /**
   * Collects every marker the source used for one number. The LinkedHashSet drops exact duplicates
   * but keeps spelling variants such as "£" and "GBP" as separate entries.
   */
  private static final class SourceMarkers {
    final Set<String> currencies = new LinkedHashSet<>();
    final Set<String> magnitudes = new LinkedHashSet<>();

    String onlyCurrency() { return only(currencies); }
    String onlyMagnitude() { return only(magnitudes); }

    /** Returns a marker when all markers agree, otherwise null. */
    private String only(Set<String> values) {
      if (values.isEmpty()) {
        return null;
      }
      Iterator<String> iterator = values.iterator();
      String last = null;
      String lastKey = null;
      while (iterator.hasNext()) {
        String value = iterator.next();
        // The identity check chooses the rule: currencies compare by canonical code and magnitudes
        // ignore case. The last spelling seen is returned, so {£, GBP} yields "GBP".
        String key = values == currencies
            ? canonicalCurrency(value) : value.toLowerCase(Locale.ROOT);
        if (lastKey != null && !lastKey.equals(key)) {
          return null;
        }
        last = value;
        lastKey = key;
      }
      return last;
    }
  }

  /**
   * A pending edit of the draft span from start up to end. compareTo orders by descending start,
   * so the sort in correct applies the later spans first.
   */
  private static final class Replacement implements Comparable<Replacement> {
    final int start;
    final int end;
    final String value;
    final String kind;
    final String original;

    Replacement(int start, int end, String value, String kind, String original) {
      this.start = start;
      this.end = end;
      this.value = value;
      this.kind = kind;
      this.original = original;
    }

    @Override public int compareTo(Replacement other) {
      return other.start - start;
    }
  }
}
