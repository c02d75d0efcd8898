/*
 * Answers a handful of fixed-phrase calculations (profit, percentage change, margin, three-number
 * totals, runway and payback) with BigDecimal, and returns null whenever the request does not
 * match one form exactly. calculate tries each whole-string pattern in a fixed order and wraps the
 * first result in a standard caveat. calculateFollowUp reuses a previous profit request only after
 * recomputing its answer and confirming that it equals the earlier reply. amount multiplies out
 * scale suffixes, and show prints results without exponents or trailing zeros.
 */
package org.calriro.core;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Answers a few fixed-form arithmetic questions directly from the figures in the request. */
final class CoreRoughCalculator {
    /**
     * Accepts unsigned numbers with up to 12 integer and 6 decimal digits, so no pattern takes a
     * negative input.
     */
    private static final String N = "([0-9]{1,12}(?:\\.[0-9]{1,6})?)";
    private static final int FLAGS = Pattern.CASE_INSENSITIVE;
    private static final String END = "\\s*[?.!]?\\s*$";
    /**
     * A currency symbol, directly or after spaces, before a digit counts as one marked amount.
     */
    private static final Pattern MARKED_AMOUNT = Pattern.compile("([£$€¥])\\s*([0-9])");
    private static final Pattern PROFIT = Pattern.compile("^\\s*revenue\\s+(?:is|of|=)\\s*" + N + "\\s*(m|million)?\\s*[,;]?\\s*(?:and\\s+)?costs?\\s+(?:are|is|of|=)\\s*" +
            N + "\\s*(m|million)?\\s*[.,;]?\\s*(?:what(?:'s|\\s+is)\\s+the\\s+profit|calculate\\s+(?:the\\s+)?profit)" + END, FLAGS);
    private static final Pattern PERCENT_CHANGE = Pattern.compile("^\\s*(increase|decrease)\\s+" + N + "\\s+by\\s+" + N + "\\s*%" + END, FLAGS);
    private static final Pattern MARGIN = Pattern.compile("^\\s*(?:revenue\\s+(?:is|of|=)\\s*" + N + "\\s*[,;]?\\s*(?:and\\s+)?costs?\\s+(?:are|is|of|=)\\s*" +
            N + "\\s*[.,;]?\\s*(?:what(?:'s|\\s+is)\\s+the\\s+margin|calculate\\s+(?:the\\s+)?margin))" + END, FLAGS);
    private static final Pattern TOTAL = Pattern.compile("^\\s*(?:total|add|sum)\\s+" + N + "\\s*(?:\\+|,|and)\\s*" + N + "\\s*(?:\\+|,|and)\\s*" + N + END, FLAGS);
    private static final Pattern RUNWAY = Pattern.compile("^\\s*" + N + "\\s*(k|m|million)?\\s+cash\\s*[,;]?\\s*(?:and\\s+)?" +
            N + "\\s*(k|m|million)?\\s*(?:/\\s*month|per\\s+month|a\\s+month)\\s*[.,;]?\\s*" +
            "(?:what(?:'s|\\s+is)\\s+(?:the\\s+)?runway|calculate\\s+(?:the\\s+)?runway)" + END, FLAGS);
    private static final Pattern PAYBACK = Pattern.compile("^\\s*" + N + "\\s*(k|m|million)?\\s+cost\\s*[,;]?\\s*(?:and\\s+)?" +
            N + "\\s*(k|m|million)?\\s*(?:/\\s*year|per\\s+year|a\\s+year)\\s*[.,;]?\\s*" +
            "(?:what(?:'s|\\s+is)\\s+(?:the\\s+)?payback|calculate\\s+(?:the\\s+)?payback)" + END, FLAGS);
    private static final Pattern COST_FOLLOW_UP = Pattern.compile("^\\s*what\\s+if\\s+costs?\\s+(?:were|are|was|is)\\s+" + N + "\\s*(m|million)?\\s+instead" + END, FLAGS);

    private CoreRoughCalculator() {}

    static String calculate(String request, String attachment) {
        if (request == null || request.length() > 500 || attachment != null && !attachment.trim().isEmpty()) return null;
        Matcher marked = MARKED_AMOUNT.matcher(request); int marks = 0; String currency = null;
        // Mixed symbols return null; for "$5m" and "$3m", currency is "$" and marks is 2.
        while (marked.find()) { if (currency != null && !currency.equals(marked.group(1))) return null; currency = marked.group(1); marks++; }
        if (marks > 0) {
            // Marked amounts are accepted only for profit, with exactly two marks, and the symbol
            // is stripped so that PROFIT can match; "revenue is $5m and costs are $3m, what's the
            // profit" gives "$2000000".
            if (marks != 2) return null;
            Matcher profit = PROFIT.matcher(request.replace(currency, ""));
            if (!profit.matches()) return null;
            BigDecimal revenue = amount(profit.group(1), profit.group(2));
            BigDecimal costs = amount(profit.group(3), profit.group(4));
            return reply("Profit = revenue minus costs = " + currency + show(revenue.subtract(costs)) + ".");
        }
        Matcher profit = PROFIT.matcher(request);
        if (profit.matches()) {
            BigDecimal revenue = amount(profit.group(1), profit.group(2)); BigDecimal costs = amount(profit.group(3), profit.group(4));
            return reply("Profit = revenue minus costs = " + show(revenue.subtract(costs)) + ". No currency was specified.");
        }
        Matcher change = PERCENT_CHANGE.matcher(request);
        if (change.matches()) {
            BigDecimal base = new BigDecimal(change.group(2));
            // movePointLeft(2) turns the percentage into a rate: "increase 80 by 15%" gives factor
            // 1.15 and result 92.
            BigDecimal rate = new BigDecimal(change.group(3)).movePointLeft(2);
            BigDecimal factor = change.group(1).equalsIgnoreCase("increase") ? BigDecimal.ONE.add(rate) : BigDecimal.ONE.subtract(rate);
            return reply("Result = " + show(base.multiply(factor)) + ".");
        }
        Matcher margin = MARGIN.matcher(request);
        if (margin.matches()) {
            BigDecimal revenue = new BigDecimal(margin.group(1)); BigDecimal costs = new BigDecimal(margin.group(2));
            // Zero revenue would divide by zero, so it returns null.
            if (revenue.signum() == 0) return null;
            // Scale 6 with HALF_UP keeps the division finite; revenue 200 and costs 150 give
            // 25.000000, which is shown as 25.
            BigDecimal percentage = revenue.subtract(costs).multiply(new BigDecimal("100")).divide(revenue, 6, RoundingMode.HALF_UP);
            return reply("Margin = (revenue minus costs) / revenue = about " + show(percentage) + "%. This assumes the supplied costs are the relevant costs for the margin you want.");
        }
        Matcher total = TOTAL.matcher(request);
        if (total.matches()) {
            BigDecimal sum = new BigDecimal(total.group(1)).add(new BigDecimal(total.group(2))).add(new BigDecimal(total.group(3)));
            return reply("Total = " + show(sum) + ".");
        }
        Matcher runway = RUNWAY.matcher(request);
        if (runway.matches()) {
            BigDecimal cash = amount(runway.group(1), runway.group(2)); BigDecimal monthly = amount(runway.group(3), runway.group(4));
            // Zero monthly spend returns null before the division.
            if (monthly.signum() <= 0) return null;
            // For "120k cash and 30k per month, what's the runway", 120000 / 30000 gives 4.
            BigDecimal months = cash.divide(monthly, 6, RoundingMode.HALF_UP);
            return reply("Simple runway = cash / monthly spend = about " + show(months) + " months, assuming that spend stays constant and there are no other cash flows.");
        }
        Matcher payback = PAYBACK.matcher(request);
        if (payback.matches()) {
            BigDecimal cost = amount(payback.group(1), payback.group(2)); BigDecimal savings = amount(payback.group(3), payback.group(4));
            // Zero annual savings returns null before the division, as with runway.
            if (savings.signum() <= 0) return null;
            BigDecimal years = cost.divide(savings, 6, RoundingMode.HALF_UP);
            return reply("Simple payback = cost / annual savings = about " + show(years) + " years, assuming savings remain constant and ignoring financing and timing.");
        }
        return null;
    }

    static String calculateFollowUp(String request, String priorRequest, String priorReply, String attachment) {
        if (request == null || priorRequest == null || priorReply == null || attachment != null && !attachment.trim().isEmpty()) return null;
        Matcher revised = COST_FOLLOW_UP.matcher(request); Matcher prior = PROFIT.matcher(priorRequest);
        if (!prior.matches() || !revised.matches()) return null;
        // Recomputing with an empty attachment confirms the earlier reply was this calculator's
        // own currency-free profit answer; a prior request with currency symbols never matches
        // PROFIT on its raw text, so it is not continued.
        String priorAnswer = calculate(priorRequest, "");
        if (priorAnswer == null || !priorAnswer.equals(priorReply)) return null;
        BigDecimal revenue = amount(prior.group(1), prior.group(2));
        // Revenue comes from the earlier request and costs from the new one; the earlier costs are
        // discarded.
        BigDecimal costs = amount(revised.group(1), revised.group(2));
        return reply("Keeping the previously supplied revenue of " + show(revenue) + ", profit with the revised costs of " + show(costs) + " = " + show(revenue.subtract(costs)) + ". No currency was specified.");
    }

    private static BigDecimal amount(String value, String scale) {
        BigDecimal number = new BigDecimal(value); if (scale == null) return number;
        // Any suffix other than k is m or million, both meaning 1,000,000; case is ignored because
        // the patterns are case-insensitive.
        return number.multiply(new BigDecimal(scale.equalsIgnoreCase("k") ? "1000" : "1000000"));
    }
    /**
     * stripTrailingZeros alone renders 2000000 as 2E+6, so toPlainString restores the full digits.
     */
    private static String show(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }
    private static String reply(String answer) {
        return answer + "\n\nThis uses the figures you supplied. Check the inputs, assumptions and result before relying on it. No specialist Mission Pack is active.";
    }
}
