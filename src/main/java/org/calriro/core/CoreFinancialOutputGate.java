/*
 * Decides whether a draft answer states financial figures that cannot be traced to the question or
 * the supplied context. When it does, the whole draft is replaced with a fixed message. Gating
 * applies only when the evidence mentions a finance topic. figuresIn pulls currency-tagged and
 * percent figures out of the draft and the evidence, and Intent reads keyword cues from the
 * question alone. isGrounded accepts a draft figure that equals an evidence figure or can be
 * rebuilt from the evidence by a sum, difference, percentage or rate rule; one figure that fails
 * is enough to withhold the draft.
 */
package org.calriro.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deterministic, conservative release gate for model-authored financial
 * calculations and forecasts. It either recognises a simple derivation from the
 * user's/evidence provided numbers or withholds unsupported financial values
 * before display.
 */
final class CoreFinancialOutputGate {
  /**
   * The trailing \w* lets stems match longer words: "liabilit" matches "liabilities" and "profit"
   * matches "profitable". break.even accepts any single separator.
   */
  private static final Pattern FINANCE_TOPIC = Pattern.compile(
      "(?i)\\b(?:working capital|cash flow|cashflow|finance|financial|accounting|profit|margin|revenue|sales|income|earnings|loss|cost|expense|budget|balance sheet|asset|liabilit|runway|ebitda|break.even|ratio|interest|tax|price|payable|receivable|funding|investment|valuation|debt|liquidity|cash|money|wage|salary|payroll|invoice|credit|loan|mortgage|dividend|capital)\\w*\\b");
  /**
   * The intent patterns are tested only against the question, and one question can set several
   * flags. SCALE_INTENT includes "of", so most phrased questions turn on the rate rules.
   */
  private static final Pattern SUM_INTENT = Pattern.compile(
      "(?i)\\b(?:total|totals|sum|combined|altogether|add|budget)\\b");
  private static final Pattern DIFF_INTENT = Pattern.compile(
      "(?i)\\b(?:difference|compare|compared|versus|vs|remaining|left|net|profit|minus|shortfall)\\b");
  private static final Pattern SCALE_INTENT = Pattern.compile(
      "(?i)\\b(?:of|increase|decrease|rise|rises|fall|falls|growth|discount|uplift|apply|rate)\\b");
  private static final Pattern PERCENT_INTENT = Pattern.compile(
      "(?i)\\b(?:margin|percent|percentage|ratio|share|change|growth)\\b");
  /**
   * When a question has both directions or neither, isGrounded tries both increase and decrease.
   */
  private static final Pattern DIRECTION_UP = Pattern.compile(
      "(?i)\\b(?:increase|increases|rise|rises|grow|growth|uplift|appreciate)\\b");
  private static final Pattern DIRECTION_DOWN = Pattern.compile(
      "(?i)\\b(?:decrease|decreases|fall|falls|drop|discount|reduce|reduction|depreciate)\\b");
  /**
   * Group 1 is an optional leading symbol, group 2 the digits and group 3 an optional unit. The
   * lookahead rejects a unit joined to more letters, so "5 months" leaves group 3 empty instead of
   * reading "m".
   */
  private static final Pattern NUMBER = Pattern.compile(
      "([$\\u00A3\\u20AC\\u00A5])?\\s*(\\d[\\d,]*(?:\\.\\d+)?)"
          + "(?:\\s*(k|m|bn|million|billion|thousand|percent|%|pounds?|dollars?|euros?|yuan|gbp|usd|eur|cny|rmb)(?![a-z]))?",
      Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
  private static final Pattern CURRENCY_WORD = Pattern.compile(
      "(?i)\\b(?:pounds?|dollars?|euros?|yuan|gbp|usd|eur|cny|rmb)\\b");
  private static final Pattern NUMBER_WORD = Pattern.compile(
      "(?i)\\b(?:zero|one|two|three|four|five|six|seven|eight|nine|ten|eleven|"
          + "twelve|thirteen|fourteen|fifteen|sixteen|seventeen|eighteen|nineteen|"
          + "twenty|thirty|forty|fifty|sixty|seventy|eighty|ninety|hundred|"
          + "thousand|million|billion)\\b");

  private CoreFinancialOutputGate() {
  }

  /**
   * A parsed figure already multiplied by its magnitude. Percent figures have currency "" and hold
   * percent points, so "12%" is 12.0.
   */
  private static final class Money {
    final double value;
    final String currency; // ISO or "" for unitless
    final boolean percent;

    Money(double value, String currency, boolean percent) {
      this.value = value;
      this.currency = currency;
      this.percent = percent;
    }
  }

  private static final class Intent {
    final boolean sum;
    final boolean difference;
    final boolean scale;
    final boolean percentage;
    final boolean up;
    final boolean down;

    Intent(String question) {
      sum = SUM_INTENT.matcher(question).find();
      difference = DIFF_INTENT.matcher(question).find();
      scale = SCALE_INTENT.matcher(question).find();
      percentage = PERCENT_INTENT.matcher(question).find();
      up = DIRECTION_UP.matcher(question).find();
      down = DIRECTION_DOWN.matcher(question).find();
    }
  }

  /**
   * True when the draft presents an unsupported financial-looking result. Normal
   * non-financial work is unaffected.
   */
  static boolean shouldWithhold(String question, String draft) {
    return shouldWithhold(question, null, draft);
  }

  /**
   * True when the draft presents an unsupported financial-looking result.
   * The question and the private context together form the evidence; figures
   * quoted in the draft itself are not accepted as their own evidence.
   */
  static boolean shouldWithhold(String question, String privateContext, String draft) {
    // Blank drafts, and evidence with no finance topic, always pass.
    if (draft == null || draft.trim().isEmpty()) return false;
    if (question == null) question = "";
    String authorisedEvidence = question + "\n"
        + (privateContext == null ? "" : privateContext);
    if (!FINANCE_TOPIC.matcher(authorisedEvidence).find()) return false;

    List<Money> draftFigures = figuresIn(draft);
    if (draftFigures.isEmpty()) {
      // A draft naming a currency and number words is withheld unless the
      // evidence itself names a currency; otherwise ordinary prose remains.
      return CURRENCY_WORD.matcher(draft).find() && NUMBER_WORD.matcher(draft).find()
          && !CURRENCY_WORD.matcher(authorisedEvidence).find();
    }
    List<Money> referenceFigures = figuresIn(authorisedEvidence);
    Intent intent = new Intent(question);
    for (Money figure : draftFigures) {
      // A single ungrounded figure withholds the whole draft.
      if (!isGrounded(figure, referenceFigures, intent)) return true;
    }
    return false;
  }

  /** Returns the draft unless its unsupported financial result must be withheld. */
  static String enforce(String question, String draft) {
    return enforce(question, null, draft);
  }

  static String enforce(String question, String privateContext, String draft) {
    if (!shouldWithhold(question, privateContext, draft)) return draft;
    return "That figure is not available from the current evidence. I can work from "
        + "figures you supply, or from attached evidence, but I cannot verify an external "
        + "financial figure that has not been provided. Supply the inputs and I will calculate "
        + "from them.";
  }

  /**
   * Rules are tried in order and the first that holds wins. A direct match needs the same percent
   * flag and currency and a value within tolerance.
   */
  private static boolean isGrounded(Money value, List<Money> evidence, Intent intent) {
    for (Money item : evidence) {
      if (item.percent == value.percent && item.currency.equals(value.currency)
          && close(item.value, value.value)) {
        return true;
      }
    }
    if (value.percent) {
      if (!intent.percentage) return false;
      // Percentages are measured only against the first non-percent evidence figure. With evidence
      // £200 then £150, 25% passes as (200−150)/200×100 and 75% passes as 150/200×100. The zero
      // checks guard the division.
      Money base = firstAmount(evidence);
      if (base == null) return false;
      for (Money other : evidence) {
        if (other.percent || !base.currency.equals(other.currency) || same(base, other)) continue;
        if (base.value != 0 && close((base.value - other.value) / base.value * 100.0, value.value)) {
          return true;
        }
        if (base.value != 0 && close(other.value / base.value * 100.0, value.value)) {
          return true;
        }
      }
      return false;
    }

    List<Money> amounts = amountsIn(evidence, value.currency);
    // A sum counts only when there are at least two amounts and every non-percent evidence figure
    // is in the draft's currency. £300 and £450 support £750, but a stray $10 in the evidence
    // blocks the sum.
    if (intent.sum && amounts.size() >= 2 && amounts.size() == countAmounts(evidence)) {
      double sum = 0;
      for (Money item : amounts) sum += item.value;
      if (close(sum, value.value)) return true;
    }
    if (intent.difference) {
      // Every ordered pair is tried, so both a−b and b−a are accepted. Pairs equal in value and
      // currency are skipped, including an amount paired with itself.
      for (Money first : amounts) {
        for (Money second : amounts) {
          if (same(first, second)) continue;
          if (close(first.value - second.value, value.value)) return true;
        }
      }
    }
    boolean hasPercentEvidence = false;
    for (Money item : evidence) {
      if (item.percent) {
        hasPercentEvidence = true;
        break;
      }
    }
    // For £200 and 10%, the values 20, 220 and 180 are accepted. The increase is skipped for a
    // down-only question and the decrease for an up-only one.
    if (intent.scale || hasPercentEvidence) {
      for (Money amount : amounts) {
        for (Money rate : evidence) {
          if (!rate.percent) continue;
          boolean onlyUp = intent.up && !intent.down;
          boolean onlyDown = intent.down && !intent.up;
          if (close(amount.value * rate.value / 100.0, value.value)) return true;
          if (!onlyDown && close(amount.value * (1.0 + rate.value / 100.0), value.value)) return true;
          if (!onlyUp && close(amount.value * (1.0 - rate.value / 100.0), value.value)) return true;
        }
      }
    }
    return false;
  }

  /**
   * Returns the first non-percent figure, whatever its currency.
   */
  private static Money firstAmount(List<Money> figures) {
    for (Money item : figures) if (!item.percent) return item;
    return null;
  }

  private static List<Money> amountsIn(List<Money> figures, String currency) {
    List<Money> amounts = new ArrayList<>();
    for (Money item : figures) {
      if (!item.percent && item.currency.equals(currency)) amounts.add(item);
    }
    return amounts;
  }

  private static int countAmounts(List<Money> figures) {
    int count = 0;
    for (Money item : figures) if (!item.percent) count++;
    return count;
  }

  /**
   * Compares value and currency but not the percent flag; every caller has already removed percent
   * figures.
   */
  private static boolean same(Money first, Money second) {
    return first.value == second.value && first.currency.equals(second.currency);
  }

  /**
   * The tolerance is the larger of 0.01 and 0.5% of the expected value. For an expected 1,000 it
   * is 5, so 996 passes; for an expected 1 it is 0.01.
   */
  private static boolean close(double actual, double expected) {
    double tolerance = Math.max(0.01, Math.abs(expected) * 0.005);
    return Math.abs(actual - expected) <= tolerance;
  }

  private static List<Money> figuresIn(String text) {
    List<Money> figures = new ArrayList<>();
    Matcher matcher = NUMBER.matcher(text);
    while (matcher.find()) {
      String symbol = matcher.group(1);
      String suffix = matcher.group(3) == null ? "" : matcher.group(3).toLowerCase(Locale.ROOT);
      boolean scopedCurrency = CURRENCY_WORD.matcher(following(text, matcher.end())).find()
          || CURRENCY_WORD.matcher(preceding(text, matcher.start())).find();
      boolean percent = suffix.equals("%") || suffix.equals("percent");
      // Digits with no symbol, no suffix and no currency word nearby are skipped, so years and
      // counts are never figures.
      if (symbol == null && suffix.isEmpty() && !scopedCurrency) continue;
      double value = parseValue(matcher.group(2), suffix);
      String currency = percent ? "" : currencyOf(symbol, suffix);
      // When no symbol or suffix gives a currency, only a currency word in the 10 characters
      // before the number sets one. A word found only after the number keeps the figure, but with
      // currency "". Magnitude-only figures such as "5m" with no currency word nearby are dropped.
      if (!percent && currency.isEmpty()) {
        currency = currencyWordIn(preceding(text, matcher.start()));
        if (currency.isEmpty() && !scopedCurrency) continue;
      }
      figures.add(new Money(value, currency, percent));
    }
    return figures;
  }

  /**
   * k or thousand multiplies by 1,000, m or million by 1e6, and bn or billion by 1e9, so "1.5bn"
   * gives 1.5e9. Percent and currency suffixes leave the value as it is.
   */
  private static double parseValue(String number, String suffix) {
    double value = Double.parseDouble(number.replace(",", ""));
    double multiplier = 1.0;
    if (suffix.equals("k") || suffix.startsWith("thousand")) multiplier = 1_000.0;
    else if (suffix.equals("m") || suffix.equals("million")) multiplier = 1_000_000.0;
    else if (suffix.equals("bn") || suffix.equals("billion")) multiplier = 1_000_000_000.0;
    return value * multiplier;
  }

  /**
   * A symbol takes precedence over the suffix. Magnitude and percent suffixes give "".
   */
  private static String currencyOf(String symbol, String suffix) {
    if (symbol != null) {
      if (symbol.equals("\u00A3")) return "GBP";
      if (symbol.equals("$")) return "USD";
      if (symbol.equals("\u20AC")) return "EUR";
      if (symbol.equals("\u00A5")) return "CNY";
    }
    if (suffix.startsWith("pound") || suffix.equals("gbp")) return "GBP";
    if (suffix.startsWith("dollar") || suffix.equals("usd")) return "USD";
    if (suffix.startsWith("euro") || suffix.equals("eur")) return "EUR";
    if (suffix.equals("yuan") || suffix.equals("cny") || suffix.equals("rmb")) return "CNY";
    return "";
  }

  private static String currencyWordIn(String text) {
    Matcher matcher = CURRENCY_WORD.matcher(text);
    if (!matcher.find()) return "";
    return currencyOf(null, matcher.group().toLowerCase(Locale.ROOT));
  }

  /**
   * These windows cover up to 10 characters before a match and 24 after it, clamped to the text
   * bounds.
   */
  private static String preceding(String text, int start) {
    return text.substring(Math.max(0, start - 10), start);
  }

  private static String following(String text, int end) {
    return text.substring(end, Math.min(text.length(), end + 24));
  }
}
