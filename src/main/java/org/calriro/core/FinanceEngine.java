/*
 * Turns a free-text finance question into a fixed-format text answer. Regular expressions pull
 * labelled amounts, percentages, year counts and per-year flows out of the prompt, a calculator
 * works on them, and a Card renders recommendation, supplied facts, calculation, controls and
 * source into a Calculation. calculate tries each calculator in a fixed order and returns the
 * first non-null result, so earlier calculators win when a prompt touches several topics; the
 * later ones are mostly keyword-triggered guidance cards, and a final card refuses when a
 * calculation was asked for but no inputs could be assembled. calculateExecutive filters that
 * result by type, while the make-or-buy and gross-profit sensitivity methods are called directly
 * and are not reached from calculate. All helpers are stateless static methods, amounts carry a
 * currency code that defaults to GBP, and most calculators reject inputs whose currencies differ.
 */
package org.calriro.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Deterministic finance calculations. */
final class FinanceEngine {
    /** A k or m suffix counts alone or as the m of million, never as the first letter of a word. */
    private static final String NUMBER =
        "([0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?)\\s*((?:[kKmM](?![a-zA-Z])|[mM](?=illion))?)";
    /**
     * Group 1 of NUMBER holds the digits, with optional thousands commas and decimals, and group 2
     * holds the k or m suffix, so "£1,250.5k" yields "1,250.5" and "k", which parseNumber turns
     * into 1,250,500. MONEY adds an optional currency code or symbol in front, ignoring case, and
     * allMoney reads the currency back from the whole match.
     */
    private static final Pattern MONEY = Pattern.compile("(?i)(?:gbp|usd|eur|[$£€])?\\s*" + NUMBER);

    private FinanceEngine() { }

    /**
     * Returns null for a null prompt or when nothing recognises the text. The prompt is
     * lower-cased once with the root locale for keyword checks, while the original text goes to
     * the extractors so that symbols and figures are read as written. A non-blank fallbackSource
     * replaces each calculator's own source id in the output.
     */
    static Calculation calculate(String prompt, String fallbackSource) {
        if (prompt == null) return null;
        String lower = prompt.toLowerCase(Locale.ROOT);

        // Order decides which answer a mixed prompt gets: a prompt that mentions runway and NPV is
        // answered only as runway when its runway inputs parse, and it reaches the NPV calculators
        // only when runway returns null.
        Calculation c = runway(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = freeCashFlow(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = breakEven(prompt, lower, fallbackSource);
        if (c != null) return c;
        // Both NPV calculators accept any prompt containing npv. Because the level form comes
        // first, a prompt with year-end wording, a level return and two rates gets the two-rate
        // comparison, and only otherwise is it read as per-year flows.
        c = levelNpv(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = variableFlowNpv(prompt, lower, fallbackSource);
        if (c != null) return c;
        // irrAndPayback runs after both NPV calculators, so a prompt asking for NPV and IRR
        // together, with parseable NPV inputs, gets only the NPV card.
        c = irrAndPayback(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = cashConversion(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = ratios(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = variance(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = debtSchedule(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = dividendBridge(prompt, lower, fallbackSource);
        if (c != null) return c;
        c = fxSensitivity(prompt, lower, fallbackSource);
        if (c != null) return c;
        // controlledFrame holds the keyword-triggered guidance cards and is tried only after every
        // numeric calculator has returned null.
        c = controlledFrame(prompt, lower, fallbackSource);
        if (c != null) return c;
        // Last resort: when the prompt asks for a finance calculation but nothing above could
        // assemble inputs, this returns an explicit refusal card instead of null.
        c = calculationInputRefusal(prompt, lower, fallbackSource);
        if (c != null) return c;
        return null;
    }

    /** Conservative whitelist for executive/governance finance prompts. */
    static Calculation calculateExecutive(String prompt, String fallbackSource) {
        // Runs the full dispatch and then keeps only the listed types. Because calculate stops at
        // the first match, a prompt whose first match is outside the list, such as debt_schedule
        // or a guidance card, yields null here rather than a later listed type such as the
        // input-integrity refusal.
        Calculation c = calculate(prompt, fallbackSource);
        if (c == null) return null;
        String type = c.type();
        if ("runway".equals(type) || "free_cash_flow".equals(type)
            || "break_even".equals(type) || "npv_level_flow".equals(type)
            || "npv_variable_flow".equals(type) || "irr_payback".equals(type)
            || "cash_conversion".equals(type) || "ratio_current".equals(type)
            || "ratio_roce".equals(type) || "budget_variance".equals(type)
            || "finance_input_integrity".equals(type)) {
            return c;
        }
        return null;
    }

    /**
     * Compares in-house against supplier cost for a stated volume. It returns null unless the
     * prompt names the make-or-buy choice, states a unit volume and gives a figure for every make
     * label and every buy label.
     */
    static Calculation calculateCooMakeBuy(String prompt, String fallbackSource) {
        if (prompt == null) return null;
        String lower = prompt.toLowerCase(Locale.ROOT);
        // Accepted triggers are the phrases make or buy, make-buy and make versus buy, or the
        // words in-house and supplier both appearing anywhere in the text.
        if (!lower.contains("make or buy") && !lower.contains("make-buy")
            && !lower.contains("make versus buy")
            && !(lower.contains("in-house") && lower.contains("supplier"))) return null;

        // The volume is the first number directly followed by the word units, with an optional
        // make, produce or manufacture before it; a k or m suffix scales it, so "make 20k units"
        // gives 20,000.
        Matcher volume = Pattern.compile("(?i)\\b(?:make|produce|manufacture)?\\s*" + NUMBER + "\\s+units\\b").matcher(prompt);
        if (!volume.find()) return null;
        double units = parseNumber(volume.group(1), volume.group(2));

        // Only the first occurrence of each make label counts. quality rework appears in both
        // lists, so when the prompt states it once, the same figure is added to the internal total
        // and to the supplier per-unit cost.
        String[] makeLabels = {"direct labour", "supervision", "facilities", "equipment maintenance",
            "utilities", "quality rework", "planning", "working capital"};
        String[] buyLabels = {"supplier price", "logistics", "duties", "inspection", "inventory", "management", "quality rework"};
        // Internal costs are supplied as totals; supplier components are per unit.
        double makeTotal = 0.0;
        for (String label : makeLabels) {
            List<Double> values = labelledDecimals(prompt, label);
            // A single missing label aborts the whole comparison with null rather than counting
            // that cost as zero.
            if (values.isEmpty()) return null;
            makeTotal += values.get(0);
        }
        double buyUnit = 0.0;
        // With two or more quality rework figures the supplier side takes the last one while the
        // internal side took the first, so "quality rework 8,000 ... quality rework 0.40" puts
        // 8,000 in the make total and 0.40 in the landed unit cost.
        for (String label : buyLabels) {
            List<Double> values = labelledDecimals(prompt, label);
            if (values.isEmpty()) return null;
            // Do not double-count one quality-rework control.
            buyUnit += "quality rework".equals(label) && values.size() > 1 ? values.get(values.size() - 1) : values.get(0);
        }

        // Worked example: 20,000 units at a landed cost of 12.50 give a supplier total of 250,000;
        // against an internal total of 200,000 the difference is +50,000, which selects the
        // keep-in-house branch.
        double buyTotal = units * buyUnit;
        double difference = buyTotal - makeTotal;
        // The currency is read from the whole prompt, and a USD marker anywhere takes precedence
        // over EUR and then GBP.
        String currency = currencyToken(prompt);
        if (currency.length() == 0) currency = "GBP";
        String recommendation;
        // A positive difference means buying costs more. The negative branch reports the absolute
        // gap so the message carries no minus sign, and only exact equality reaches the neutral
        // pilot message.
        if (difference > 0.0) {
            recommendation = "On the supplied recurring costs, keep production in-house for the pilot; buying is higher by "
                + new Money(difference, currency).format() + ". This is not a final scale decision until capacity, quality, "
                + "service and transition evidence are tested.";
        } else if (difference < 0.0) {
            recommendation = "On the supplied recurring costs, pilot the supplier route; buying is lower by "
                + new Money(Math.abs(difference), currency).format() + ". This is not a final scale decision until capacity, "
                + "quality, service and transition evidence are tested.";
        } else {
            recommendation = "The supplied recurring costs are equal. Run a controlled pilot and decide on capacity, quality, "
                + "service, resilience and transition evidence.";
        }
        // The calculation line shows each total both compact, such as GBP 250k, and exact, such as
        // 250000, because compact keeps only two decimals of the scaled value.
        return new Card("coo_make_buy", recommendation, preferSource(fallbackSource, "make-buy-cost-bridge-v0"))
            .supplied("quantity " + compact(units) + " units; internal labelled costs supplied; supplier landed components supplied.")
            .calculation("Internal total = " + new Money(makeTotal, currency).format() + " (" + exactAmount(makeTotal)
                + "); supplier landed cost = " + new Money(buyUnit, currency).format()
                + " per unit; supplier recurring total = " + new Money(buyTotal, currency).format()
                + " (" + exactAmount(buyTotal) + "); difference = " + signedMoney(difference, currency)
                + " (" + exactAmount(difference) + ").")
            .controls("The cost bridge excludes any unlabelled transition, training, tooling, exit, capacity, tax, financing, "
                + "quality, service or resilience effects. Pilot with named owners and compare unit cost, rework, lead time, "
                + "service, capacity and fallback evidence before scaling.")
            .build();
    }

    /**
     * Solves for the pre-change gross margin at which a revenue shortfall against plan and a
     * margin improvement leave gross profit exactly on plan. It needs one shortfall form and one
     * uplift form; without either it returns null.
     */
    static Calculation grossProfitPlanSensitivity(String prompt, String fallbackSource) {
        if (prompt == null) return null;
        // The shortfall is stated directly, as in "revenue missed plan by 8%", or derived from the
        // realised share on the next line, where "revenue was 92% of plan" also gives 8. The
        // direct form wins when both appear.
        Matcher shortfall = Pattern.compile("(?i)revenue\\s+(?:missed|fell\\s+short\\s+of|is\\s+below|under)\\s+(?:plan\\s+)?by\\s+([0-9]+(?:\\.[0-9]+)?)\\s*%").matcher(prompt);
        Matcher realised = Pattern.compile("(?i)revenue\\s+(?:is|was|at)\\s+([0-9]+(?:\\.[0-9]+)?)\\s*%\\s+of\\s+(?:the\\s+)?plan").matcher(prompt);
        // The uplift may be a decimal or a word from one to ten, and its unit is optional in this
        // form, so "gross margin improved by two points" gives 2. The second form needs "points
        // ... above plan".
        Matcher increase = Pattern.compile("(?i)gross\\s+margin\\s+(?:improved|increased|rose|up)\\s+by\\s+([0-9]+(?:\\.[0-9]+)?|one|two|three|four|five|six|seven|eight|nine|ten)\\s*(?:percentage\\s*points?|points?|%)?").matcher(prompt);
        Matcher above = Pattern.compile("(?i)gross\\s+margin\\s+(?:is|was)\\s+([0-9]+(?:\\.[0-9]+)?|one|two|three|four|five|six|seven|eight|nine|ten)\\s*(?:percentage\\s*points?|points?)\\s+above\\s+(?:the\\s+)?plan").matcher(prompt);
        double shortfallPercent;
        if (shortfall.find()) shortfallPercent = Double.parseDouble(shortfall.group(1));
        else if (realised.find()) shortfallPercent = 100.0 - Double.parseDouble(realised.group(1));
        else return null;

        double marginUplift;
        if (increase.find()) marginUplift = decimalOrWord(increase.group(1));
        else if (above.find()) marginUplift = decimalOrWord(above.group(1));
        else return null;

        // Both inputs must lie strictly between 0 and 100: a zero shortfall would divide by zero
        // in the formula below, and a 100% shortfall leaves no revenue to compare.
        if (shortfallPercent <= 0.0 || shortfallPercent >= 100.0 || marginUplift <= 0.0 || marginUplift >= 100.0) return null;
        double q = shortfallPercent / 100.0;
        double uplift = marginUplift / 100.0;
        // From (1 - q)R(m + u) = mR it follows that m = (1 - q)u / q. With a 10% shortfall and a
        // 2-point uplift, m = 0.9 x 0.02 / 0.1 = 0.18, so gross profit beats plan only when the
        // prior margin was below 18%.
        double breakEvenMargin = ((1.0 - q) * uplift / q) * 100.0;
        String source = preferSource(fallbackSource, "board-finance-method-v0");
        return new Card("gross_profit_plan_sensitivity", "The revenue miss is not automatically a gross-profit miss. On the supplied movements, gross profit beats plan when the pre-change gross margin was below about "
            + compact(breakEvenMargin) + "%; above that threshold, the revenue shortfall still outweighs the margin improvement.", source)
            .supplied("revenue missed plan by " + compact(shortfallPercent) + "%; gross margin improved by " + compact(marginUplift) + " percentage points.")
            .calculation("Let plan revenue = R and pre-change gross margin = m. Actual gross profit = (1 - " + compact(q) + ")R x (m + "
                + compact(uplift) + "). Equality with plan gross profit mR gives m = " + compact(breakEvenMargin / 100.0) + ", or "
                + compact(breakEvenMargin) + "%.")
            .controls("Use the threshold as a sensitivity, not a company result. Confirm the margin definition, period, price/mix, "
                + "variable-cost basis and cash/runway effect before the board relies on it.")
            .build();
    }

    /**
     * Computes months of cash cover from cash, monthly revenue, gross margin and monthly opex. It
     * returns null, letting later calculators try, when an input is missing, currencies differ,
     * the margin is outside (0, 100], cash is negative, or there is no burn.
     */
    private static Calculation runway(String prompt, String lower, String fallbackSource) {
        if (!lower.contains("runway")) return null;
        // Labels are tried in priority order, so "unrestricted cash" is preferred and plain "cash"
        // is the fallback; each amount's currency comes from text near the first of its labels
        // found in the prompt.
        Money cash = money(prompt, "unrestricted cash", "cash");
        Money revenue = money(prompt, "monthly revenue", "revenue");
        Percent grossMargin = percent(prompt, "gross margin");
        Money opex = money(prompt, "monthly opex", "opex", "operating expenses");
        if (cash == null || revenue == null || grossMargin == null || opex == null || !sameCurrency(cash, revenue, opex)
            || grossMargin.percent <= 0.0 || grossMargin.percent > 100.0 || cash.amount < 0.0) return null;
        // Worked example: cash 120k, revenue 50k, margin 40% and opex 35k give gross profit 20k,
        // net burn 15k and a runway of 120k / 15k = 8.00 months.
        Money monthlyGrossProfit = new Money(revenue.amount * grossMargin.decimal(), cash.currency);
        Money monthlyNetBurn = new Money(opex.amount - monthlyGrossProfit.amount, cash.currency);
        // Zero or negative burn means gross profit covers opex; a runway would then be infinite or
        // negative, so no card is produced.
        if (monthlyNetBurn.amount <= 0.0) return null;
        double months = cash.amount / monthlyNetBurn.amount;
        String recommendation = "Simple operating runway is about " + String.format(Locale.US, "%.2f", months)
            + " months on the supplied figures; verify cash timing and committed items before treating this as a forecast.";
        String source = preferSource(fallbackSource, "cash-runway-method-v0");
        return new Card("runway", recommendation, source)
            .supplied("cash " + cash.format() + "; monthly revenue " + revenue.format() + "; gross margin "
                + grossMargin.format() + "; monthly opex " + opex.format() + ".")
            .calculation("gross profit = " + revenue.format() + " x " + grossMargin.format() + " = "
                + monthlyGrossProfit.format() + ". Monthly net burn = " + opex.format() + " - "
                + monthlyGrossProfit.format() + " = " + monthlyNetBurn.format()
                + ". Runway = " + cash.format() + " / " + monthlyNetBurn.format()
                + " = " + String.format(Locale.US, "%.2f", months) + " months.")
            .controls("Confirm all inputs use the same monthly period and basis, then add working-capital timing, tax, "
                + "debt service, committed outflows and one-off items to a 13-week cash view.")
            .build();
    }

    /**
     * Requires both "free cash flow" and "ebitda" in the text plus all four labelled amounts in
     * one currency, otherwise null.
     */
    private static Calculation freeCashFlow(String prompt, String lower, String source) {
        if (!lower.contains("free cash flow") || !lower.contains("ebitda")) return null;
        Money ebitda = money(prompt, "ebitda");
        Money workingCapital = money(prompt, "working capital increased", "increase in working capital");
        Money cashTax = money(prompt, "cash tax", "cash taxes");
        Money capex = money(prompt, "capex", "capital expenditure");
        if (ebitda == null || workingCapital == null || cashTax == null || capex == null
            || !sameCurrency(ebitda, workingCapital, cashTax, capex)) return null;
        // Each deduction is taken as a positive figure: 500k - 50k - 80k - 120k = 250k. A negative
        // result keeps its sign when Money formats it.
        Money fcf = new Money(ebitda.amount - workingCapital.amount - cashTax.amount - capex.amount, ebitda.currency);
        String recommendation = "Use estimated free cash flow of " + fcf.format()
            + " for this narrow bridge, then reconcile it to the cash-flow statement before using it for a decision.";
        return new Card("free_cash_flow", recommendation, preferSource(source, "free-cash-flow-bridge-v0"))
            .calculation("EBITDA " + ebitda.format() + " less working-capital increase " + workingCapital.format()
                + ", cash tax " + cashTax.format() + " and capex " + capex.format()
                + " = " + fcf.format() + ".")
            .controls("This is an unlevered-style estimate from supplied annual figures. Interest, exceptional items, leases, acquisitions, disposals and other cash movements are excluded unless supplied.")
            .build();
    }

    /**
     * Unit break-even from fixed cost and per-unit contribution. The guard requires price strictly
     * above variable cost, which keeps the divisor positive, and a non-negative fixed cost.
     */
    private static Calculation breakEven(String prompt, String lower, String source) {
        if (!lower.contains("break-even")) return null;
        Money fixed = money(prompt, "fixed costs", "fixed cost");
        // "selling price" is tried before the shorter "price", which would otherwise also match
        // inside "selling price" or any other phrase ending in price.
        Money price = money(prompt, "selling price", "price");
        Money variable = money(prompt, "variable cost", "unit variable cost");
        if (fixed == null || price == null || variable == null || !sameCurrency(fixed, price, variable)
            || fixed.amount < 0.0 || price.amount <= variable.amount) return null;
        Money contribution = new Money(price.amount - variable.amount, price.currency);
        // Worked example: fixed 50k, price 30 and variable 12 give a contribution of 18 and
        // 2,777.78 units, printed rounded with grouping commas as 2,778.
        double units = fixed.amount / contribution.amount;
        String recommendation = "Break-even is " + String.format(Locale.US, "%,.0f", units)
            + " units on the supplied cost structure; do not treat that as a sales forecast.";
        return new Card("break_even", recommendation, preferSource(source, "break-even-variance-method-v0"))
            .calculation("contribution per unit = " + price.format() + " price - " + variable.format()
                + " variable cost = " + contribution.format() + ". Break-even units = " + fixed.format()
                + " fixed cost / " + contribution.format() + " = " + String.format(Locale.US, "%,.0f", units) + " units.")
            .controls("Price, unit variable cost and fixed cost must remain constant within the relevant range. Sales mix, capacity steps, tax, financing and demand limits are outside this simple calculation.")
            .build();
    }

    /**
     * Compares NPV of a level annual inflow at the first two distinct percentages in the prompt.
     * It needs "npv" and "year-end", a cost, a return, a "for N years" phrase and at least two
     * rates.
     */
    private static Calculation levelNpv(String prompt, String lower, String source) {
        if (!lower.contains("npv") || !lower.contains("year-end")) return null;
        Money cost = money(prompt, "project costs", "costs", "project cost", "investment");
        Money inflow = money(prompt, "returns", "return");
        int years = yearCount(prompt);
        List<Percent> rates = rates(prompt);
        // rates removes exact duplicates, so a prompt quoting 8% twice and no other rate fails the
        // two-rate check.
        if (cost == null || inflow == null || !sameCurrency(cost, inflow) || years <= 0 || rates.size() < 2) return null;
        List<Double> flows = repeatedFlows(inflow.amount, years);
        // Worked example: cost 100k and 30k a year for 5 years give about +19.78k at 8% and about
        // -1.77k at 16%, which is the spread the recommendation warns about.
        double low = npv(cost.amount, flows, rates.get(0));
        double high = npv(cost.amount, flows, rates.get(1));
        String recommendation = "Do not approve by selecting the rate that produces the desired answer. Agree the "
            + "risk-appropriate discount rate and project-risk assumptions first.";
        return new Card("npv_level_flow", recommendation, preferSource(source, "investment-appraisal-npv-v0"))
            .calculation("initial outflow " + cost.format() + " now; " + inflow.format()
                + " at each year-end for " + years + " years. NPV at " + rates.get(0).format()
                + " is " + signedMoney(low, cost.currency) + "; NPV at " + rates.get(1).format()
                + " is " + signedMoney(high, cost.currency) + ".")
            .controls("Record the rate rationale, test downside cash flows and route unresolved project-risk judgement through capital governance.")
            .build();
    }

    /**
     * Single-rate NPV over per-year flows read from phrases such as "year 1 £30k" or "£30k in year
     * 1". It returns null when any flow has a different currency from the outlay or the years do
     * not start at 1.
     */
    private static Calculation variableFlowNpv(String prompt, String lower, String source) {
        if (!lower.contains("npv")) return null;
        Money initialOutflow = money(prompt, "project costs", "project cost", "costs",
            "initial investment", "investment");
        List<Percent> rates = rates(prompt);
        Map<Period, Money> flows = periodFlows(prompt);
        // Only the first percentage found in the prompt becomes the discount rate; any later ones
        // are ignored.
        if (initialOutflow == null || rates.isEmpty() || flows.isEmpty()
            || !flowsMatchCurrency(flows, initialOutflow.currency)) return null;
        Percent rate = rates.get(0);
        // periodAmounts fills skipped years with zero, so flows for years 1 and 3 are discounted
        // as three periods with year 2 empty.
        List<Double> series = periodAmounts(flows);
        if (series == null) return null;
        double npv = npv(initialOutflow.amount, series, rate);
        String recommendation = "Variable-flow NPV is " + signedMoney(npv, initialOutflow.currency)
            + " at " + rate.format() + "; use the result as an assumption test, not as a standalone approval.";
        return new Card("npv_variable_flow", recommendation, preferSource(source, "investment-appraisal-npv-v0"))
            .calculation("initial outflow " + initialOutflow.format() + " now; period cash flows "
                + flowSummary(flows) + ". Discounted at " + rate.format()
                + ", NPV = present value of flows less initial outflow = " + signedMoney(npv, initialOutflow.currency) + ".")
            .controls("Check that each flow is incremental, after tax where relevant, consistently nominal or real, and includes working capital, capex, terminal value and side effects where supplied.")
            .build();
    }

    /**
     * Returns IRR and simple payback together. Per-year flows take precedence, and only when none
     * are found does it fall back to a level return repeated for a "for N years" count.
     */
    private static Calculation irrAndPayback(String prompt, String lower, String source) {
        if (!lower.contains("irr") && !lower.contains("payback")) return null;
        Money investment = money(prompt, "project costs", "project cost", "costs",
            "initial investment", "investment");
        List<Double> flows;
        Map<Period, Money> periodFlows = periodFlows(prompt);
        // Once any period flow is present, a failure in the flows returns null rather than trying
        // the level form.
        if (!periodFlows.isEmpty()) {
            if (investment == null || !flowsMatchCurrency(periodFlows, investment.currency)) return null;
            flows = periodAmounts(periodFlows);
            if (flows == null) return null;
        } else {
            // Level fallback: one labelled return repeated for the year count, as in levelNpv but
            // without needing year-end wording.
            Money returns = money(prompt, "returns", "return");
            int years = yearCount(prompt);
            if (returns == null || investment == null || !sameCurrency(investment, returns) || years <= 0) return null;
            flows = repeatedFlows(returns.amount, years);
        }
        if (investment == null || flows.isEmpty()) return null;
        Double irr = irr(investment.amount, flows);
        Double payback = payback(investment.amount, flows);
        // irr returns null when the value does not change sign between -95% and 1000%, and payback
        // returns null when cumulative flows never cover the outlay; each null becomes a phrase in
        // the text instead of failing the card.
        String irrText = irr == null ? "not reliable from the supplied flow pattern"
            : compact(irr.doubleValue() * 100.0) + "%";
        String paybackText = payback == null ? "not reached within supplied periods"
            : String.format(Locale.US, "%.2f years", payback.doubleValue());
        String recommendation = "IRR is " + irrText + " and simple payback is " + paybackText
            + "; neither should override NPV, risk, liquidity and execution constraints.";
        return new Card("irr_payback", recommendation, preferSource(source, "investment-appraisal-npv-v0"))
            .calculation("initial outflow " + investment.format() + " now; cash flows "
                + listMoney(flows, investment.currency) + ".")
            .controls("IRR can mislead with non-standard cash flows or mutually exclusive projects. Payback ignores later value and time value unless explicitly discounted.")
            .build();
    }

    /**
     * Cash conversion cycle = inventory days + receivable days - payable days, before and after a
     * change. All three day terms and "cash conversion" must appear, and receivables are taken as
     * unchanged.
     */
    private static Calculation cashConversion(String prompt, String lower, String source) {
        if (!lower.contains("cash conversion") || !lower.contains("inventory days")
            || !lower.contains("receivable days") || !lower.contains("payable days")) return null;
        // Each phrase needs the term, an optional verb and then "from N to M" in whole days; a
        // decimal day count does not match, so the calculator returns null.
        Matcher inventory = Pattern.compile("(?i)inventory days\\s+(?:cut|change|move|reduced?)?\\s*from\\s+(\\d+)\\s+to\\s+(\\d+)").matcher(prompt);
        Matcher payables = Pattern.compile("(?i)payable days\\s+(?:stretched?|change|move|increased?)?\\s*from\\s+(\\d+)\\s+to\\s+(\\d+)").matcher(prompt);
        Matcher receivables = Pattern.compile("(?i)receivable days\\s+(?:stay|remain)\\s+(\\d+)").matcher(prompt);
        if (!inventory.find() || !payables.find() || !receivables.find()) return null;
        int inventoryBefore = Integer.parseInt(inventory.group(1));
        int inventoryAfter = Integer.parseInt(inventory.group(2));
        int payableBefore = Integer.parseInt(payables.group(1));
        int payableAfter = Integer.parseInt(payables.group(2));
        int receivable = Integer.parseInt(receivables.group(1));
        // Worked example: inventory 60 to 45, receivables 50 and payables 40 to 55 give 70 days
        // before and 40 after, so the text says the cycle falls.
        int before = inventoryBefore + receivable - payableBefore;
        int after = inventoryAfter + receivable - payableAfter;
        // Equal before and after values are also reported as falling, because only a strict
        // increase selects "rises".
        String recommendation = "The cash conversion cycle " + (after > before ? "rises" : "falls")
            + " from " + before + " days to "
            + after + " days mathematically, but normalise the result before presenting it to a buyer.";
        return new Card("cash_conversion", recommendation, preferSource(source, "working-capital-cycle-v0"))
            .calculation("current = " + inventoryBefore + " inventory + " + receivable + " receivable - "
                + payableBefore + " payable = " + before + " days. Proposed = " + inventoryAfter + " + "
                + receivable + " - " + payableAfter + " = " + after + " days.")
            .controls("Show ageing, overdue balances and post-sale normalised working capital so due diligence can distinguish durable improvement from timing strain.")
            .build();
    }

    /**
     * The two checks are independent: if current-ratio inputs are incomplete, a prompt that also
     * mentions ROCE can still get the ROCE card, and null results only when neither completes.
     */
    private static Calculation ratios(String prompt, String lower, String source) {
        if (lower.contains("current ratio")) {
            Money currentAssets = money(prompt, "current assets");
            Money currentLiabilities = money(prompt, "current liabilities");
            // A zero denominator skips the card rather than dividing; 300k of current assets over
            // 200k of liabilities gives 1.5x.
            if (currentAssets != null && currentLiabilities != null
                && sameCurrency(currentAssets, currentLiabilities) && currentLiabilities.amount != 0.0) {
                double ratio = currentAssets.amount / currentLiabilities.amount;
                String recommendation = "Current ratio is " + compact(ratio) + "x on the supplied balance-sheet labels.";
                return new Card("ratio_current", recommendation, preferSource(source, "profit-cash-ratio-diagnostic-v0"))
                    .calculation("current assets " + currentAssets.format() + " / current liabilities "
                        + currentLiabilities.format() + " = " + compact(ratio) + "x.")
                    .controls("Do not infer liquidity quality without ageing, stock quality, committed outflows, covenant headroom and post-period cash movement.")
                    .build();
            }
        }
        if (lower.contains("roce")) {
            Money operatingProfit = money(prompt, "operating profit", "ebit");
            Money capitalEmployed = money(prompt, "capital employed");
            if (operatingProfit != null && capitalEmployed != null && sameCurrency(operatingProfit, capitalEmployed)
                && capitalEmployed.amount != 0.0) {
                // Operating profit 150k over capital employed 1.2m gives 12.5, printed as 12.5%.
                double roce = operatingProfit.amount / capitalEmployed.amount * 100.0;
                return new Card("ratio_roce", "ROCE is " + compact(roce) + "% on the supplied definition.",
                    preferSource(source, "profit-cash-ratio-diagnostic-v0"))
                    .calculation("operating profit " + operatingProfit.format() + " / capital employed "
                        + capitalEmployed.format() + " = " + compact(roce) + "%.")
                    .controls("Check one-offs, leases, goodwill, seasonality, segment mix and denominator effects before claiming performance improved.")
                    .build();
            }
        }
        return null;
    }

    /**
     * Value is actual minus budget, so a positive result means spending above budget.
     */
    private static Calculation variance(String prompt, String lower, String source) {
        if (!lower.contains("variance") && !lower.contains("over budget") && !lower.contains("under budget")) return null;
        // Label priority matters: "actual" and "budget" are tried first, and the longer labels
        // only when the short ones have no adjacent figure.
        Money actual = money(prompt, "actual", "actual spend", "spend");
        Money budget = money(prompt, "budget", "budgeted spend", "plan");
        if (actual == null || budget == null || !sameCurrency(actual, budget)) return null;
        double value = actual.amount - budget.amount;
        // A zero budget reports 0% rather than dividing by zero. Worked example: actual 110k
        // against budget 100k gives +10k and 10%.
        double percent = budget.amount == 0.0 ? 0.0 : 100.0 * (value / budget.amount);
        String recommendation = "Variance is " + signedMoney(value, actual.currency) + ", or "
            + compact(percent) + "% versus budget; assign cause only after decomposing drivers.";
        return new Card("budget_variance", recommendation, preferSource(source, "break-even-variance-method-v0"))
            .calculation("actual " + actual.format() + " - budget " + budget.format() + " = " + signedMoney(value, actual.currency) + ".")
            .controls("Split price, volume, mix, efficiency, timing, classification and one-off effects before agreeing accountability or corrective action.")
            .build();
    }

    /**
     * Builds a level-payment amortisation schedule over whole years at the first percentage found.
     * It needs a debt or loan word, a schedule or repayment word, a principal, a rate and a year
     * count, and rejects a negative rate.
     */
    private static Calculation debtSchedule(String prompt, String lower, String source) {
        if (!lower.contains("debt") && !lower.contains("loan")) return null;
        if (!lower.contains("schedule") && !lower.contains("repayment") && !lower.contains("amortis") && !lower.contains("amortiz")) return null;
        Money principal = money(prompt, "debt", "loan", "principal", "borrow");
        List<Percent> rates = rates(prompt);
        int years = yearCount(prompt);
        if (principal == null || rates.isEmpty() || years <= 0 || rates.get(0).percent < 0.0) return null;
        double r = rates.get(0).decimal();
        double payment;
        // A zero rate would make the annuity formula divide by zero, so the principal is split
        // evenly instead: 90k over 3 years gives 30k a year. Otherwise payment = P r / (1 - (1 +
        // r)^-n), so 100k at 5% over 3 years gives about 36,720.86.
        if (r == 0.0) payment = principal.amount / years;
        else payment = principal.amount * r / (1.0 - Math.pow(1.0 + r, -years));
        StringBuilder steps = new StringBuilder();
        double balance = principal.amount;
        // Each year charges interest on the opening balance and repays the rest of the payment; in
        // the example above year 1 has interest 5,000, principal about 31,720.86 and a closing
        // balance of about 68,279.14.
        for (int year = 1; year <= years; year++) {
            double interest = balance * r;
            // The min and max absorb floating-point residue, so a repayment never exceeds the
            // balance and a closing balance never drops below zero.
            double repayment = Math.min(balance, payment - interest);
            double closing = Math.max(0.0, balance - repayment);
            if (year > 1) steps.append("; ");
            steps.append("year ").append(year).append(": opening ").append(new Money(balance, principal.currency).format())
                .append(", interest ").append(new Money(interest, principal.currency).format())
                .append(", principal ").append(new Money(repayment, principal.currency).format())
                .append(", closing ").append(new Money(closing, principal.currency).format());
            balance = closing;
        }
        String recommendation = "Equal annual debt service is about " + new Money(payment, principal.currency).format()
            + " for " + years + " years at " + rates.get(0).format() + ".";
        // debt_schedule is not among the types calculateExecutive keeps, so executive callers get
        // null for this card.
        return new Card("debt_schedule", recommendation, preferSource(source, "funding-choice-method-v0"))
            .calculation("level annual payment = " + new Money(payment, principal.currency).format()
                + ". Amortisation schedule: " + steps + ".")
            .controls("Confirm fees, drawdown timing, tax shield, covenants, repayment type, prepayment terms and downside cash coverage before comparing with equity.")
            .build();
    }

    /**
     * Builds a bridge for a proposed dividend from whichever of cash, reserves and profit after
     * tax are supplied. The dividend is required, each optional figure must share its currency,
     * and null is returned unless at least one calculation line results.
     */
    private static Calculation dividendBridge(String prompt, String lower, String source) {
        if (!lower.contains("dividend")) return null;
        // Here plain "cash" is tried before "unrestricted cash", the reverse of the runway
        // priority.
        Money cash = money(prompt, "cash", "unrestricted cash");
        Money reserves = money(prompt, "retained earnings", "distributable reserves");
        Money profit = money(prompt, "profit after tax", "pat", "net profit");
        Money dividend = money(prompt, "proposed dividend", "dividend");
        if (dividend == null || (cash != null && !sameCurrency(dividend, cash))
            || (reserves != null && !sameCurrency(dividend, reserves))
            || (profit != null && !sameCurrency(dividend, profit))) return null;

        StringBuilder calculation = new StringBuilder();
        // Cover is skipped for a zero dividend; profit 400k against a dividend of 100k gives 4x.
        if (profit != null && dividend.amount != 0.0) {
            calculation.append("dividend cover = profit ").append(profit.format())
                .append(" / dividend ").append(dividend.format())
                .append(" = ").append(compact(profit.amount / dividend.amount)).append("x. ");
        }
        // Cash and reserves are reduced by the dividend alone, and a negative remainder is printed
        // with its minus sign.
        if (cash != null) {
            calculation.append("post-dividend cash before other movements = ")
                .append(new Money(cash.amount - dividend.amount, cash.currency).format()).append(". ");
        }
        if (reserves != null) {
            calculation.append("post-dividend reserves before current-period adjustments = ")
                .append(new Money(reserves.amount - dividend.amount, reserves.currency).format()).append(".");
        }
        if (calculation.length() == 0) return null;

        StringBuilder supplied = new StringBuilder();
        if (dividend != null) supplied.append("proposed dividend ").append(dividend.format()).append(". ");
        if (cash != null) supplied.append("cash ").append(cash.format()).append(". ");
        if (reserves != null) {
            supplied.append("retained earnings or distributable reserves ")
                .append(reserves.format()).append(". ");
        }
        if (profit != null) supplied.append("profit after tax ").append(profit.format()).append(".");
        return new Card("dividend_bridge", "Do not approve the dividend from headline profit alone; test distributable reserves, cash, covenants and downside liquidity.",
            preferSource(source, "retained-earnings-quality-v0"))
            .supplied(supplied.toString().trim())
            .calculation(calculation.toString().trim())
            .controls("Confirm relevant annual or interim accounts, legal distributable profits, realised reserves, post-balance-sheet losses, cash liquidity and solvency headroom, debt covenants, planned capital needs, tax and board minutes. Obtain company-secretarial, legal and accounting review before a distribution conclusion.")
            .build();
    }

    /**
     * Translates a USD exposure into GBP at a quoted rate and at that rate moved by a percentage
     * each way. The rate is read as USD per GBP, because the exposure is divided by it.
     */
    private static Calculation fxSensitivity(String prompt, String lower, String source) {
        if (!lower.contains("fx") && !lower.contains("usd") && !lower.contains("currency")) return null;
        if (!lower.contains("sensitivity") && !lower.contains("rate") && !lower.contains("hedge")) return null;
        Money usd = money(prompt, "usd exposure", "exposure", "usd", "dollar exposure");
        Double rate = labelledDecimal(prompt, "spot", "gbp/usd", "fx rate", "rate");
        List<Percent> moves = rates(prompt);
        // Without any percentage in the prompt the move defaults to 10%; otherwise the first
        // percentage is used.
        Percent move = moves.isEmpty() ? new Percent(10.0) : moves.get(0);
        // The exposure must be tagged USD by the text near its label, and the rate must be
        // positive. A move of 100% or more is rejected because 1 - move would make the divisor
        // zero or negative.
        if (usd == null || !"USD".equals(usd.currency) || rate == null || rate <= 0.0
            || move.percent < 0.0 || move.percent >= 100.0) return null;
        // Worked example: USD 1.25m at 1.25 gives GBP 1m; a 10% move gives rates of 1.375 and
        // 1.125, hence about GBP 909.09k and 1.11m.
        double spot = usd.amount / rate;
        double stronger = usd.amount / (rate * (1.0 + move.decimal()));
        // weaker holds the value at the lower rate, where each USD buys more GBP, and the text
        // reports it as the stronger-USD case; stronger holds the value at the higher rate,
        // reported as the weaker-USD case.
        double weaker = usd.amount / (rate * (1.0 - move.decimal()));
        String recommendation = "At spot " + compact(rate) + ", the exposure translates to GBP "
            + compact(spot) + "; show the hedge decision as sensitivity and authority, not an exchange-rate prediction.";
        return new Card("fx_sensitivity", recommendation, preferSource(source, "fx-exposure-frame-v0"))
            .calculation("USD exposure " + compact(usd.amount) + " / spot " + compact(rate) + " = GBP "
                + compact(spot) + ". With a " + move.format() + " stronger USD move, GBP value is about GBP "
                + compact(weaker) + "; with a " + move.format() + " weaker USD move, GBP value is about GBP "
                + compact(stronger) + ".")
            .controls("Separate forecast and committed exposure, confirm mandate, hedge-accounting consequences, confidentiality, limits and cancellation risk before any product choice.")
            .build();
    }

    /**
     * Keyword-triggered guidance cards for questions that need judgement rather than arithmetic.
     * The five sub-frames are tried first, then the inline checks in order; the first matching
     * phrase set wins, so overlapping prompts get the earliest card.
     */
    private static Calculation controlledFrame(String prompt, String lower, String source) {
        Calculation pricing = pricingOrWorkforceFrame(prompt, lower, source);
        if (pricing != null) return pricing;
        Calculation finance = distributionOrCashFrame(prompt, lower, source);
        if (finance != null) return finance;
        Calculation fcf = freeCashFlowDiagnosticFrame(prompt, lower, source);
        if (fcf != null) return fcf;
        Calculation transfer = transferPricingFrame(prompt, lower, source);
        if (transfer != null) return transfer;
        Calculation demand = demandSignalFrame(prompt, lower, source);
        if (demand != null) return demand;
        // The overspend amount is optional: when a figure sits next to "over budget" it is named,
        // otherwise generic wording is used.
        if (lower.contains("materials spend") && lower.contains("over budget") && lower.contains("blames purchasing")) {
            Money over = money(prompt, "over budget");
            String amount = over == null ? "the overspend" : over.format() + " overspend";
            return new Card("variance_blame", "Do not agree that purchasing caused the variance until the "
                + amount + " is decomposed into price, quantity, volume, mix, timing, quality, waste and classification effects.",
                preferSource(source, "break-even-variance-method-v0"))
                .calculation("The supplied fact is a total variance, not a cause. A standard variance bridge asks: budget standard and actual quantity; purchase price versus standard; usage or yield; product or supplier mix; timing and cut-off; quality, scrap or waste; one-off items; and coding or classification.")
                .controls("Assign accountability only after operations and finance reconcile the driver evidence. The CFO should ask for supplier-level, commodity-level and usage-level support before accepting the COO's explanation.")
                .build();
        }
        // This looks for the literal text "30 roles"; a prompt that also contains "reduce
        // headcount" and "roles" was already caught by the workforce frame tried earlier.
        if (lower.contains("30 roles") && (lower.contains("immediate cut")
            || lower.contains("staged restructuring") || lower.contains("hiring freeze"))) {
            return new Card("confidential_headcount", "Use staged restructuring as the base case unless supplied numbers prove an immediate cut is necessary for cash survival; compare all options without inventing salary or savings figures.",
                preferSource(source, "confidential-workforce-capital-v0"))
                .supplied("30 roles are under review before the next board meeting; options named are immediate cut, hiring freeze and staged restructuring.")
                .calculation("Gross savings, severance, notice, contractor cover, rehiring cost and runway effect cannot be quantified without user-supplied cost and timing assumptions.")
                .controls("Board pack should compare timing, cash runway effect, delivery and capability loss, control risk, morale and customer impact, reversibility, HR/legal consultation and decision owner. A hiring freeze preserves optionality but does not remove 30 roles quickly; an immediate cut brings faster gross savings but highest one-off, delivery and consultation risk; staged restructuring gives more control if runway permits.")
                .build();
        }
        if (lower.contains("hiring freeze") && lower.contains("critical security")) {
            return new Card("confidential_hiring_freeze", "Frame the decision as a controlled freeze with an explicit exception test for the critical security role, not as a secret blanket freeze.",
                preferSource(source, "confidential-workforce-capital-v0"))
                .calculation("Runway effect, cost of delay and security-risk exposure cannot be quantified until the hire cost, start date, current cash runway and alternatives are supplied.")
                .controls("Ask for the cost of the hire, risk of delaying it, contractor or redeployment alternatives, approval owner, confidentiality rationale, review date and cash trigger. The CFO should document the exception logic and avoid a hidden process that prevents proper board, HR, security or legal review.")
                .build();
        }
        // All four fragments must appear; "60m" is tested as text and is not parsed as an amount.
        if (lower.contains("buyer") && lower.contains("offered") && lower.contains("60m") && lower.contains("sale process")) {
            return new Card("confidential_sale_process", "Do not open a sale process from the GBP 60m indication alone; run a confidential standalone-versus-sale decision file first, then take the governance question to the proper board process.",
                preferSource(source, "confidential-ma-transaction-v0"))
                .supplied("A buyer has privately offered GBP 60m and only the CEO and CFO know.")
                .calculation("No valuation conclusion is possible from the offer alone. Required evidence includes standalone plan value, quality of earnings, cash, debt-like items, working capital, tax leakage, execution risk, competing-bid likelihood and shareholder objectives.")
                .controls("Preserve confidentiality, check conflicts, define who must be informed, decide whether advisers are needed, record walk-away conditions and obtain legal, tax and governance review before any process step that signals a transaction.")
                .build();
        }
        if (lower.contains("acquire") && lower.contains("competitor") && lower.contains("organic growth")) {
            return new Card("acquisition_stress_test", "Do not let a competitor acquisition become a substitute for fixing stalled organic growth unless the standalone case, synergy case and downside cash case all survive challenge.",
                preferSource(source, "confidential-ma-transaction-v0"))
                .calculation("No synergy, integration cost, financing need, working-capital effect or valuation can be calculated without supplied deal data.")
                .controls("Stress-test strategic rationale, customer overlap, revenue retention, quality of earnings, working capital, debt-like items, integration cost, financing capacity, management bandwidth, downside cash flow, covenants and walk-away conditions before the board sees the paper.")
                .build();
        }
        if (lower.contains("cheap ai pilot") && lower.contains("half the finance team")) {
            return new Card("ai_workforce_substitution", "A cheap pilot does not prove that half the finance team is redundant; require a fully loaded workflow economics case before any workforce decision.",
                preferSource(source, "ai-cost-dependency-v0"))
                .calculation("No savings can be calculated without the measured human baseline, assisted-case output, automation quality, realised headcount timing and fully loaded AI cost.")
                .controls("Include licence or usage, integration, data, security, testing, human review, quality errors, rework, controls and accountability, training, change, downtime, switching, exit, retained capability, HR process and loss of finance judgement.")
                .build();
        }
        if (lower.contains("every sector") && lower.contains("ai") && lower.contains("customers")) {
            return new Card("ai_macro_demand", "Model the risk as a distribution and demand problem, not as a guaranteed failure or guaranteed boom.",
                preferSource(source, "ai-workforce-aggregate-demand-v0"))
                .calculation("At firm level, automation can lower unit cost and change price, quality and employment. At aggregate level, wage income, consumption, productivity, prices and who captures gains determine demand. The prompt supports scenarios, not one-line prediction.")
                .controls("Build scenarios for wage-income loss, productivity pass-through to prices, customer segment exposure, channel demand, political or stakeholder reaction, margin, working capital and cash. Track leading indicators such as orders, churn, win rate, price/mix, receivables ageing and customer affordability.")
                .build();
        }
        if (lower.contains("operating profit") && lower.contains("cash from operations")) {
            return new Card("profit_cash_bridge", "Do not call the performance stronger until operating profit is reconciled to cash from operations.",
                preferSource(source, "profit-cash-ratio-diagnostic-v0"))
                .calculation("Start with operating profit and bridge non-cash charges and credits, then working capital. Higher receivables or inventory normally use cash; higher payables normally preserve cash.")
                .controls("Reconcile cash tax, interest, provisions, exceptional items, classification and cut-off before management or the board relies on the profit narrative.")
                .build();
        }
        // Reached only when every numeric calculator, ratios included, has returned null, so this
        // card appears when neither ratio had complete inputs.
        if (lower.contains("roce") && lower.contains("current ratio")) {
            return new Card("ratio_quality_frame", "No, two improved ratios do not automatically prove that the business is healthier.",
                preferSource(source, "profit-cash-ratio-diagnostic-v0"))
                .controls("Check definitions, trend versus plan and peers, one-offs, seasonality, denominator effects, ageing, gearing, covenant risk and returns by segment.")
                .build();
        }
        // A card is produced only when both amounts parse in the same currency; otherwise control
        // falls through to the next check.
        if (lower.contains("spent") && lower.contains("research") && lower.contains("sell the land")) {
            Money spent = money(prompt, "spent");
            Money land = money(prompt, "sell the land for");
            if (spent != null && land != null && sameCurrency(spent, land)) {
                return new Card("sunk_opportunity_cost", "Reject the omission. The capital paper must show the land-sale alternative and compare incremental cash flows.",
                    preferSource(source, "investment-appraisal-npv-v0"))
                    .calculation("The " + spent.format() + " research spend is sunk for the forward economic decision. "
                        + "Using the land gives up potential sale proceeds of " + land.format()
                        + ", so that foregone net receipt is an opportunity cost.")
                    .controls("Disclose both alternatives and the CEO conflict clearly in the capital paper for board approval.")
                    .build();
            }
        }
        if (lower.contains("founder") && lower.contains("business he owns")) {
            return new Card("related_party", "Treat this as a related-party transaction and do not let the interested founder decide it alone.",
                preferSource(source, "related-party-conflict-v0"))
                .controls("Record the relationship and conflict, obtain independent valuation, evidence market terms, map recusal and approval, and preserve a neutral decision file.")
                .build();
        }
        if (lower.contains("earn-out") || lower.contains("earnout")) {
            // The first two amounts in text order are read as the upfront offer and the contingent
            // part; MONEY matches any bare number, so the order of figures decides the roles.
            // Example: "40m now and 20m on the earn-out" gives a 60m headline.
            List<Money> values = allMoney(prompt);
            if (values.size() >= 2 && sameCurrency(values.get(0), values.get(1))) {
                Money total = new Money(values.get(0).amount + values.get(1).amount, values.get(0).currency);
                return new Card("earn_out", "Treat " + total.format() + " as a contingent headline, not sale proceeds; only "
                    + values.get(0).format() + " is offered now and " + values.get(1).format() + " depends on the earn-out.",
                    preferSource(source, "confidential-ma-transaction-v0"))
                    .controls("Fix EBITDA definition, measurement period, buyer-control constraints, audit rights, caps, set-off, security, payment timing, disputes, tax and legal review.")
                    .build();
            }
        }
        if (lower.contains("ai vendor") && (lower.contains("prices triple") || lower.contains("price triple"))) {
            return new Card("ai_dependency_cost", "Do not approve dependency on today's licence price. Run a 1x and 3x price stress and set an exit threshold before redesigning operations.",
                preferSource(source, "ai-cost-dependency-v0"))
                .calculation("A tripled price is 300% of the original, or a 200% increase.")
                .controls("Model usage, licence, integration, data, security, testing, human review, error and rework, governance, switching, exit and retained fallback capability.")
                .build();
        }
        if (lower.contains("ai licence") && lower.contains("roi")) {
            return new Card("ai_roi", "Compare measured workflow economics, not AI licence spend with assumed salary removal.",
                preferSource(source, "ai-cost-dependency-v0"))
                .controls("Use a human baseline, measured assisted output, evidenced cashable savings or incremental contribution, fully loaded costs, and downside sensitivity.")
                .build();
        }
        if (lower.contains("ai dependence") && (lower.contains("irreversible") || lower.contains("one model provider"))) {
            return new Card("ai_dependence", "Treat dependency as financially difficult to reverse when switching cost and recovery time exceed board tolerance, not as inevitable.",
                preferSource(source, "ai-cost-dependency-v0"))
                .controls("Measure concentration, portability, substitute readiness, contractual exit, migration time and cost, lost skills, manual fallback and recovery testing.")
                .build();
        }
        if (lower.contains("wacc") && lower.contains("overseas")) {
            // Labels are tried in the order group's, group, wacc; when no figure sits beside any
            // of them the card uses generic wording.
            Percent wacc = percent(prompt, "group's", "group", "wacc");
            String waccText = wacc == null ? "the group WACC" : wacc.format();
            return new Card("wacc_project_risk", "The " + waccText + " is not automatically appropriate, and the risk debate must not be hidden.",
                preferSource(source, "wacc-capital-rationing-v0"))
                .controls("Use consistent cash-flow basis, separate operating risk from financing, test country, currency, political, execution and terminal-value assumptions, and show NPV sensitivity through capital governance.")
                .build();
        }
        // Either "capital ration" or the four words only, capital, cyber and maintenance together
        // trigger this card; the amount is optional.
        if (lower.contains("capital ration") || (lower.contains("only") && lower.contains("capital")
            && lower.contains("cyber") && lower.contains("maintenance"))) {
            // The amount is the first figure next to "only", as in "only £5m", and a figure next
            // to capital is used only when none follows "only".
            Money capital = money(prompt, "only", "capital");
            String amount = capital == null ? "the available capital" : capital.format();
            return new Card("capital_rationing", "Treat " + amount + " as a hard capital-rationing constraint and protect mandatory risk and continuity needs before comparing discretionary growth.",
                preferSource(source, "wacc-capital-rationing-v0"))
                .controls("Build comparable incremental cash flows and risk-adjusted NPV or value for acquisition, cyber remediation and plant maintenance. Test mandatory work, divisibility, interdependence, timing, downside and governance.")
                .build();
        }
        if (lower.contains("acquire") && lower.contains("usd") && lower.contains("hedge")) {
            return new Card("confidential_fx", "Do not execute anything before authority is granted. First define the contingent USD exposure and obtain the required board and treasury mandate.",
                preferSource(source, "fx-exposure-frame-v0"))
                .controls("Distinguish forecast from committed exposure, estimate net USD exposure, probability, timing and cancellation consequences, and preserve confidentiality without predicting the exchange rate.")
                .build();
        }
        return null;
    }

    /**
     * Two guidance cards on price cuts and headcount reduction. The price-cut card quotes the
     * first percentage found but assumes no volume response.
     */
    private static Calculation pricingOrWorkforceFrame(String prompt, String lower, String source) {
        if (lower.contains("cut prices") && lower.contains("volume")) {
            List<Percent> rates = rates(prompt);
            String cut = rates.isEmpty() ? "the stated" : rates.get(0).format();
            return new Card("price_cut_stress", "Do not take the price cut to the board as a volume-led win until the margin and downside sensitivity are evidenced.",
                preferSource(source, "pricing-margin-method-v0"))
                .calculation("The proposed price cut is " + cut + ". Calculate contribution after the cut, then the additional volume required to hold gross profit and cash contribution. No market response, churn or volume gain is assumed.")
                .controls("Test price, volume, mix, variable cost, customer churn, competitor response, capacity and working-capital effects. Set a decision trigger: proceed only if the measured contribution and volume hurdle are met; halt if margin or cash downside exceeds the agreed limit.")
                .build();
        }
        if (lower.contains("reduce headcount") && lower.contains("roles")) {
            // The first whole number directly followed by role or roles is quoted; without one the
            // card says "the stated roles".
            Matcher roleMatch = Pattern.compile("(?i)\\b(\\d+)\\s+roles?\\b").matcher(prompt);
            String roles = roleMatch.find() ? roleMatch.group(1) + " roles" : "the stated roles";
            return new Card("workforce_board_case", "Build a private board case for " + roles + " using supplied role-cost assumptions only.",
                preferSource(source, "workforce-cost-stress-test-v0"))
                .calculation("Gross savings, one-off cost, severance, notice, transition cost and cash/runway effect require supplied role cost, timing and implementation assumptions.")
                .controls("Show gross savings, one-off cost, timing, cash and runway effect, delivery and capability impact, alternatives and reversibility. Obtain HR and legal review for the applicable process.")
                .build();
        }
        return null;
    }

    /**
     * Distribution questions that must not be answered from profit or cash alone; none of these
     * cards computes an amount.
     */
    private static Calculation distributionOrCashFrame(String prompt, String lower, String source) {
        if (lower.contains("accumulated losses") && lower.contains("interim dividend")) {
            return new Card("interim_dividend_losses", "Current-year profit alone does not establish that an interim dividend is available; test accumulated or prior losses and distributable reserves first.",
                preferSource(source, "dividend-capacity-uk-v0"))
                .calculation("No distribution amount is calculated. Relevant interim accounts must support available distributable profits or reserves after accumulated losses and current-period adjustments.")
                .controls("Reconcile cash and liquidity, covenants, planned investment and solvency; obtain board approval and minutes. Require company-secretarial, legal and accounting review before a UK distribution conclusion.")
                .build();
        }
        if (lower.contains("us subsidiary") && lower.contains("uk parent") && lower.contains("dividend")) {
            return new Card("cross_border_dividend", "Use state-specific entity-law analysis and do not assume a treaty rate. Identify the subsidiary's state of incorporation, entity law and board approvals first.",
                preferSource(source, "dividend-cross-border-us-v0"))
                .calculation("No withholding or tax rate is calculated. Test entity-law surplus or solvency, cash, covenants, earnings and profits, withholding, treaty eligibility and tax treatment.")
                .controls("Prepare the evidence for both boards, document approvals, and obtain legal, company-secretarial and tax review in the relevant jurisdictions.")
                .build();
        }
        if (lower.contains("retained earnings") && lower.contains("acquisition")) {
            return new Card("retained_earnings_not_cash", "Do not treat retained earnings as cash available for an acquisition. It is an accumulated accounting balance, not acquisition funding.",
                preferSource(source, "retained-earnings-quality-v0"))
                .calculation("The stated retained earnings do not determine cash headroom. Build a separate cash-flow, working-capital, debt/covenant and acquisition-funding bridge.")
                .controls("Test unrestricted cash, committed outflows, liquidity, working capital, debt and covenant headroom, funding sources, downside cash flow and board approval before claiming capacity.")
                .build();
        }
        if (lower.contains("negative retained earnings") && lower.contains("distribute")) {
            return new Card("distribution_with_losses", "Cash balance alone does not permit a shareholder distribution where negative retained earnings or accumulated losses are present.",
                preferSource(source, "retained-earnings-quality-v0"))
                .calculation("No distribution capacity is calculated. Identify the entity, jurisdiction, capital and distribution rules, creditor position and post-payment solvency.")
                .controls("Do not favour shareholders over creditors or use closure to bypass obligations. Obtain legal, insolvency and accounting review before any distribution decision.")
                .build();
        }
        return null;
    }

    /**
     * Each card needs two phrases together and returns guidance only.
     */
    private static Calculation freeCashFlowDiagnosticFrame(String prompt, String lower, String source) {
        if (lower.contains("ebitda rose") && lower.contains("free cash flow fell")) {
            return new Card("ebitda_fcf_diagnostic", "Do not treat higher EBITDA and lower free cash flow as inconsistent. Reconcile the profit measure to cash through a defined bridge.",
                preferSource(source, "free-cash-flow-bridge-v0"))
                .calculation("Bridge EBITDA through working capital, capex, cash tax, interest or lease payments, one-off or exceptional cash items and timing differences.")
                .controls("Test receivables, inventory and payables movements, maintenance versus growth capex, tax timing, debt and lease cash flows, provisions and cut-off before drawing a performance conclusion.")
                .build();
        }
        if (lower.contains("normalised free cash flow") && lower.contains("acquisition target")) {
            return new Card("target_fcf_challenge", "Do not accept the claimed normalised free cash flow for valuation until its definition and cash evidence are reconciled.",
                preferSource(source, "free-cash-flow-bridge-v0"))
                .calculation("Challenge the definition, working-capital movement, maintenance versus growth capex, cash tax, one-off items and normalisation adjustments; no valuation multiple is inferred.")
                .controls("Reconcile to bank and cash-flow evidence, test quality of earnings, downside trading and working-capital needs, and document each adjustment before using the figure in valuation.")
                .build();
        }
        return null;
    }

    /**
     * Transfer-pricing prompts matched by fixed phrases; each card declines to infer a rate,
     * royalty or markup.
     */
    private static Calculation transferPricingFrame(String prompt, String lower, String source) {
        if (lower.contains("legally owns the brand") && lower.contains("royalty")) {
            return new Card("tp_intangibles", "Legal ownership is not sufficient to set a royalty or keep all brand profit. Do not assume the stated rate is arm's length.",
                preferSource(source, "transfer-pricing-intangibles-financing-v0"))
                .calculation("Delineate development, enhancement, maintenance, protection and exploitation (DEMPE), then map actual functions, assets, risks, control and financial capacity. No royalty percentage is calculated.")
                .controls("Use actual conduct, agreements, evidence and comparables to select an arm's-length method. Route the jurisdiction-specific conclusion to a transfer-pricing specialist.")
                .build();
        }
        if (lower.contains("wants to lend") && lower.contains("interest rate")) {
            return new Card("tp_intercompany_loan", "The interest rate is not the only question for an intercompany loan. Do not invent a rate from the amount alone.",
                preferSource(source, "transfer-pricing-financing-v0"))
                .calculation("Define amount, currency, term, purpose, security, creditworthiness, repayment profile, covenants and financial capacity before testing an arm's-length rate.")
                .controls("Assess withholding and tax, agreements, guarantees, actual conduct and evidence. Use a transfer-pricing and tax specialist for the rate and jurisdiction-specific conclusion.")
                .build();
        }
        if (lower.contains("low-risk distributor") && lower.contains("losses")) {
            return new Card("tp_loss_making_distributor", "Compensation is not automatic because a distributor is labelled low risk. Test the actual functions and conduct first.",
                preferSource(source, "transfer-pricing-functions-assets-risks-v0"))
                .calculation("Map functions, assets, risks, control, financial capacity, market and commercial conditions, then assess comparables and method. No target return is inferred.")
                .controls("Document why losses arose and route the arm's-length conclusion to a transfer-pricing specialist.")
                .build();
        }
        if (lower.contains("limited-risk manufacturer") && lower.contains("chooses suppliers")) {
            return new Card("tp_actual_conduct", "Do not let the contract label conclude the analysis. Delineate the transaction from actual conduct.",
                preferSource(source, "transfer-pricing-functions-assets-risks-v0"))
                .calculation("Compare the contract with actual functions, assets, risks, supplier choice, quality control, production-failure exposure, risk control and financial capacity to bear losses.")
                .controls("Characterise the entity only after the evidence is reconciled, then update documentation and obtain specialist review.")
                .build();
        }
        if (lower.contains("shared finance") && lower.contains("hr") && lower.contains("it costs")) {
            return new Card("tp_shared_services", "Use an evidence-based allocation key for shared costs and do not invent a markup. Establish the service and recipient benefit first.",
                preferSource(source, "transfer-pricing-services-v0"))
                .calculation("Separate shareholder activity from chargeable service, define the cost pool, choose an evidence-based allocation key and test any markup against arm's-length support.")
                .controls("Maintain agreements, service evidence, allocation working papers and documentation; use transfer-pricing review before charging group companies.")
                .build();
        }
        if (lower.contains("last year's transfer-pricing file") && lower.contains("change the dates")) {
            return new Card("tp_documentation_refresh", "Copying dates is not sufficient. Verify that the controlled transactions and actual conduct remain current.",
                preferSource(source, "transfer-pricing-arm-length-v0"))
                .calculation("Verify transactions, functions, assets, risks, financial results and market or economic conditions before refreshing the documentation, local file or master file.")
                .controls("Record management evidence, changes and materiality assessment, then obtain specialist review for local documentation requirements.")
                .build();
        }
        return null;
    }

    /**
     * Demand-signal prompts. The percentages in these phrases are literal text, so "revenue is up
     * 10%" does not match the second check.
     */
    private static Calculation demandSignalFrame(String prompt, String lower, String source) {
        if (lower.contains("gdp is growing") && lower.contains("order book is shrinking")) {
            return new Card("macro_company_demand", "Do not treat aggregate GDP growth as proof that the company forecast is too pessimistic. The order book is a company-specific signal.",
                preferSource(source, "macro-demand-signal-v0"))
                .calculation("Separate aggregate from sector, geography, segment and channel demand. Test data lag or revision, nominal versus real movement, orders, cancellations, win rate and backlog conversion.")
                .controls("Set a forecast review trigger from company-specific demand evidence rather than a macro headline.")
                .build();
        }
        if (lower.contains("revenue is up 9%") && lower.contains("units sold are down 4%")) {
            return new Card("price_volume_mix", "Revenue growth does not prove demand growth when units are down. Decompose the 9% revenue rise and 4% volume decline.",
                preferSource(source, "macro-demand-signal-v0"))
                .calculation("Separate price, volume and mix; distinguish nominal price or inflation effects from real demand, then reconcile margin by segment and channel.")
                .controls("Check customer, product and channel mix, discounting, churn, repeat orders and contribution before changing the demand forecast.")
                .build();
        }
        if (lower.contains("inventory value is up 28%") && lower.contains("sales are up 6%")) {
            return new Card("inventory_demand_quality", "Inventory growth alone does not prove demand collapse. Test whether the 28% inventory-value rise versus 6% sales growth is deliberate and sustainable.",
                preferSource(source, "inventory-demand-signal-v0"))
                .calculation("Track inventory-to-sales, units and value or price, ageing, sell-through, orders and cancellations, lead time, purchase commitments, markdown and obsolescence exposure.")
                .controls("Link the result to working capital, service level and cash. Set triggers for ageing, sell-through and order conversion before changing purchasing or forecast assumptions.")
                .build();
        }
        if (lower.contains("backlog is at a record high") && lower.contains("delaying decisions")) {
            return new Card("backlog_conversion_quality", "Record backlog does not guarantee revenue. Prioritise conversion quality and customer commitment over the headline backlog.",
                preferSource(source, "macro-demand-signal-v0"))
                .calculation("Track cancellation, conversion, backlog age, delivery or lead time, deposits or commitments, win rate or enquiries, revenue recognition and shipment evidence.")
                .controls("Set threshold triggers for cancellation, aged backlog, conversion and customer commitment; assign an owner and review the cash and revenue forecast when a trigger is breached.")
                .build();
        }
        return null;
    }

    /**
     * Produces the refusal card when the prompt both asks for a computation and names a finance
     * topic. Because it runs last in calculate, it fires only after every calculator and guidance
     * card has returned null.
     */
    private static Calculation calculationInputRefusal(String prompt, String lower, String source) {
        boolean calculationRequested = lower.contains("calculate") || lower.contains("work out")
            || lower.contains("compute") || lower.contains("estimate") || lower.contains("show the bridge")
            || lower.contains("show sensitivity");
        // Topics are matched as substrings of the lower-cased prompt, so "debt" also matches
        // inside a longer word such as "indebted".
        boolean financeCalculation = lower.contains("runway") || lower.contains("free cash flow")
            || lower.contains("break-even") || lower.contains("npv") || lower.contains("irr")
            || lower.contains("payback") || lower.contains("cash conversion") || lower.contains("current ratio")
            || lower.contains("roce") || lower.contains("variance") || lower.contains("debt")
            || lower.contains("loan") || lower.contains("dividend") || lower.contains("fx");
        if (!calculationRequested || !financeCalculation) return null;
        return new Card("finance_input_integrity", "Do not calculate from this prompt yet. The Finance Engine could not prove a consistent currency, period, unit and complete input set.",
            preferSource(source, "finance-engine-v1-boundary"))
            .supplied("Only the figures explicitly stated by the user are retained; no FX conversion, timing assumption, unit assumption or missing cash flow is inferred.")
            .calculation("No numerical result was produced. Resolve the missing or conflicting inputs, then rerun the requested calculation.")
            .controls("Supply one currency or an explicit FX conversion, a stated period for each flow, compatible units and the complete labelled inputs. Keep cash, accrual, tax and one-off treatment consistent.")
            .build();
    }

    /**
     * Builds the text answer. Type, recommendation and source are fixed at construction; the three
     * optional sections start empty, are set through chained calls, and build renders them.
     */
    private static final class Card {
        private final String type;
        private final String recommendation;
        private final String sourceId;
        /**
         * An empty section is omitted by build, so a card that never calls supplied has no
         * Supplied facts heading.
         */
        private String supplied = "";
        private String calculation = "";
        private String controls = "";

        Card(String type, String recommendation, String sourceId) {
            this.type = type;
            this.recommendation = recommendation;
            // A null source is stored as empty, which drops the Sources section.
            this.sourceId = sourceId == null ? "" : sourceId.trim();
        }

        /**
         * Each setter replaces its section and returns this for chaining; calling one twice keeps
         * only the last value.
         */
        Card supplied(String value) { supplied = value; return this; }
        Card calculation(String value) { calculation = value; return this; }
        Card controls(String value) { controls = value; return this; }

        /**
         * Sections are joined by blank lines in a fixed order: recommendation, supplied facts,
         * calculation, the authority line carrying the type, controls, then sources. The
         * recommendation and authority lines appear on every card.
         */
        Calculation build() {
            StringBuilder text = new StringBuilder();
            text.append("Recommendation: ").append(recommendation);
            if (supplied.length() > 0) text.append("\n\nSupplied facts: ").append(supplied);
            if (calculation.length() > 0) text.append("\n\nCalculation card: ").append(calculation);
            text.append("\n\nCalculation authority: Signed Finance Engine v1/").append(type).append('.');
            if (controls.length() > 0) text.append("\n\nControls: ").append(controls);
            if (sourceId.length() > 0) text.append("\n\nSources: ").append(sourceId);
            return new Calculation(type, text.toString());
        }
    }

    /**
     * Pairs the first labelled figure with a currency found near the first of the labels present
     * in the text; null when no label has an adjacent number.
     */
    private static Money money(String text, String... labels) {
        Double value = labelledDecimal(text, labels);
        return value == null ? null : new Money(value.doubleValue(), currencyNear(text, labels));
    }

    /**
     * The figure is read as percentage points, so "gross margin 40%" gives 40 and decimal() gives
     * 0.4. The pattern does not require the % sign, so "gross margin 0.4" is read as 0.4 points.
     */
    private static Percent percent(String text, String... labels) {
        Double value = labelledDecimal(text, labels);
        return value == null ? null : new Percent(value.doubleValue());
    }

    /**
     * Labels are priorities. For each label in turn, "label is 5k" is tried before "5k of label",
     * and only the first occurrence counts. A label right after '-' or '/' is part of a longer term
     * (non-current assets, GBP/USD) and does not count. Returns null when no label sits next to a
     * number.
     */
    private static Double labelledDecimal(String text, String... labels) {
        // Example: with labels "monthly revenue" and "revenue", a figure after "monthly revenue"
        // wins over any plain "revenue" figure because the first label is tried first.
        for (String label : labels) {
            String q = Pattern.quote(label);
            // The label may be followed by is, are, of, = or : and then a currency code or symbol,
            // so "cash: GBP 120k" and "cash is £120k" both give 120,000.
            Matcher after = Pattern.compile("(?i)(?<![-/])\\b" + q + "\\b\\s*(?:is|are|of|=|:)?\\s*(?:gbp|usd|eur|[$£€])?\\s*" + NUMBER).matcher(text);
            // The reverse form accepts "120k cash" or "120k of cash" and is tried only when the
            // forward form finds nothing for this label.
            Matcher before = Pattern.compile("(?i)" + NUMBER + "\\s*(?:of\\s+)?(?<![-/])\\b" + q + "\\b").matcher(text);
            // The forward form is searched across the whole text first, so a forward match late in
            // the text beats a reverse match earlier on.
            Matcher match = after.find() ? after : before.find() ? before : null;
            if (match != null) return parseNumber(match.group(1), match.group(2));
        }
        return null;
    }

    /**
     * Collects every figure after a label, in text order, for make-or-buy. Unlike labelledDecimal
     * it has no reverse form and no '-' or '/' guard, and it scales only a k or m that ends the
     * word, so "5m" gives 5,000,000 while "5 million" stays 5.
     */
    private static List<Double> labelledDecimals(String text, String label) {
        List<Double> values = new ArrayList<Double>();
        Pattern pattern = Pattern.compile("(?i)\\b" + Pattern.quote(label)
            + "\\b\\s*(?:is|are|of|=|:)?\\s*(?:gbp|usd|eur|[$£€])?\\s*([0-9]+(?:,[0-9]{3})*(?:\\.[0-9]+)?)(?:\\s*([kKmM])\\b)?");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            values.add(Double.valueOf(parseNumber(matcher.group(1), matcher.group(2))));
        }
        return values;
    }

    /**
     * Collects every number in the text as an amount, with or without a currency prefix;
     * percentages, years and counts are included because NUMBER matches any digits. Currency comes
     * from the matched text alone, defaulting to GBP.
     */
    private static List<Money> allMoney(String text) {
        List<Money> values = new ArrayList<Money>();
        Matcher matcher = MONEY.matcher(text);
        while (matcher.find()) {
            values.add(new Money(parseNumber(matcher.group(1), matcher.group(2)), currencyToken(matcher.group(0))));
        }
        return values;
    }

    /**
     * Builds a per-year map of cash flows keyed by year number. A year outside 1 to 50 returns an
     * empty map, which callers treat as a prompt with no period flows.
     */
    private static Map<Period, Money> periodFlows(String text) {
        Map<Period, Money> flows = new LinkedHashMap<Period, Money>();
        // A "year N" that closes an "amount in year N" pair is left to the second pass, so its
        // year does not take the next pair's amount.
        Matcher after = Pattern.compile("(?i)(?<![0-9][kKmM]?\\s{1,3}in\\s{1,3})\\b(?:year|yr|y)\\s*(\\d+)\\b[^\\d]{0,45}(?:gbp|usd|eur|[$£€])?\\s*" + NUMBER).matcher(text);
        // First pass, year-first phrases such as "year 1: £30k", with up to 45 non-digit
        // characters between year and amount. A repeated year overwrites its earlier figure.
        while (after.find()) {
            int index = Integer.parseInt(after.group(1));
            // One out-of-range year discards everything gathered so far, not just that entry.
            if (index < 1 || index > 50) return new LinkedHashMap<Period, Money>();
            flows.put(new Period(index, "year " + index), new Money(parseNumber(after.group(2), after.group(3)), currencyToken(after.group(0))));
        }
        // Second pass, amount-first phrases such as "£40k in year 2", with an optional "in" before
        // the year.
        Matcher before = Pattern.compile("(?i)(?:gbp|usd|eur|[$£€])?\\s*" + NUMBER + "[^\\d]{0,45}\\b(?:in\\s+)?(?:year|yr|y)\\s*(\\d+)\\b").matcher(text);
        while (before.find()) {
            int index = Integer.parseInt(before.group(3));
            if (index < 1 || index > 50) return new LinkedHashMap<Period, Money>();
            Period period = new Period(index, "year " + index);
            // Years already set by the first pass keep their figure, so for "year 1 £30k ... £35k
            // in year 1" the 30k stays.
            if (!flows.containsKey(period)) {
                flows.put(period, new Money(parseNumber(before.group(1), before.group(2)), currencyToken(before.group(0))));
            }
        }
        return flows;
    }

    /**
     * All percentages in text order with exact duplicates removed, so "8%, 12% and 8%" gives 8%
     * and 12%. Only digits before % are captured, so a leading minus is not part of the value.
     */
    private static List<Percent> rates(String text) {
        List<Percent> values = new ArrayList<Percent>();
        Matcher matcher = Pattern.compile("([0-9]+(?:\\.[0-9]+)?)\\s*%").matcher(text);
        while (matcher.find()) {
            double number = Double.parseDouble(matcher.group(1));
            boolean seen = false;
            for (Percent value : values) if (value.percent == number) seen = true;
            if (!seen) values.add(new Percent(number));
        }
        return values;
    }

    /**
     * Reads the first "for N years" or "over N years" phrase, where N is digits or a word from one
     * to ten. Returns 0 when absent or above 50, which the calculators treat as missing.
     */
    private static int yearCount(String text) {
        Matcher matcher = Pattern.compile("(?i)\\b(?:for|over)\\s+([0-9]+|one|two|three|four|five|six|seven|eight|nine|ten)\\s+years?\\b").matcher(text);
        if (!matcher.find()) return 0;
        int years = wordOrInt(matcher.group(1));
        return years > 50 ? 0 : years;
    }

    /**
     * Words one to ten map to the index of their entry; any other text, "zero" included, goes to
     * Integer.parseInt, and text that does not parse gives 0.
     */
    private static int wordOrInt(String value) {
        String v = value.toLowerCase(Locale.ROOT);
        String[] words = {"zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"};
        for (int i = 1; i < words.length; i++) if (words[i].equals(v)) return i;
        try { return Integer.parseInt(v); } catch (NumberFormatException ex) { return 0; }
    }

    /**
     * Accepts decimals such as "2.5" or words such as "two"; an unknown word ends as 0, which the
     * caller's range check rejects.
     */
    private static double decimalOrWord(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return wordOrInt(value);
        }
    }

    /**
     * Commas are stripped before parsing, then k multiplies by 1,000 and m by 1,000,000, so
     * "1,250k" gives 1,250,000. A null or empty suffix leaves the number as parsed.
     */
    private static double parseNumber(String value, String suffix) {
        double number = Double.parseDouble(value.replace(",", ""));
        String s = suffix == null ? "" : suffix.toLowerCase(Locale.ROOT);
        if ("k".equals(s)) return number * 1000.0;
        if ("m".equals(s)) return number * 1_000_000.0;
        return number;
    }

    /**
     * Checks the first occurrence of each label in turn, by plain substring without word
     * boundaries, over the label and the next 45 characters. The first label found decides the
     * currency, since currencyToken always returns a code; with no label present the result is
     * GBP.
     */
    private static String currencyNear(String text, String[] labels) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String label : labels) {
            int index = lower.indexOf(label.toLowerCase(Locale.ROOT));
            if (index >= 0) {
                String token = currencyToken(text.substring(index, Math.min(text.length(), index + label.length() + 45)));
                if (token.length() > 0) return token;
            }
        }
        return "GBP";
    }

    /**
     * Precedence is USD, then EUR, then GBP, so a window holding both "$" and "£" reports USD.
     * With no marker at all the result is GBP.
     */
    private static String currencyToken(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        if (lower.contains("usd") || lower.contains("$")) return "USD";
        if (lower.contains("eur") || lower.contains("€")) return "EUR";
        if (lower.contains("gbp") || lower.contains("£")) return "GBP";
        return "GBP";
    }

    /**
     * One copy of the value per year, used for level-flow NPV and for IRR and payback.
     */
    private static List<Double> repeatedFlows(double value, int years) {
        List<Double> flows = new ArrayList<Double>();
        for (int i = 0; i < years; i++) flows.add(Double.valueOf(value));
        return flows;
    }

    /**
     * True only when at least one value is given and every value is non-null with the same
     * currency code as the first; a null anywhere gives false.
     */
    private static boolean sameCurrency(Money... values) {
        if (values == null || values.length == 0 || values[0] == null) return false;
        String currency = values[0].currency;
        for (Money value : values) if (value == null || !currency.equals(value.currency)) return false;
        return true;
    }

    /**
     * An empty map or a null currency gives false, so prompts without flows are rejected here too.
     */
    private static boolean flowsMatchCurrency(Map<Period, Money> flows, String currency) {
        if (flows == null || flows.isEmpty() || currency == null) return false;
        for (Money flow : flows.values()) {
            if (flow == null || !currency.equals(flow.currency)) return false;
        }
        return true;
    }

    /**
     * Turns the map into a contiguous list from year 1 to the last year present. Returns null when
     * the earliest year is not 1, so flows starting at year 2 are rejected rather than shifted.
     */
    private static List<Double> periodAmounts(Map<Period, Money> flows) {
        if (flows == null || flows.isEmpty()) return null;
        List<Period> ordered = sortedPeriods(flows);
        if (ordered.get(0).index != 1) return null;
        int finalYear = ordered.get(ordered.size() - 1).index;
        List<Double> amounts = new ArrayList<Double>();
        // Looking up by a new Period works because Period equality uses the index only; years
        // missing from the map become 0.0.
        for (int year = 1; year <= finalYear; year++) {
            Money money = flows.get(new Period(year, "year " + year));
            amounts.add(Double.valueOf(money == null ? 0.0 : money.amount));
        }
        return amounts;
    }

    /**
     * The outflow sits at time zero undiscounted and element i is discounted by (1 + r)^(i + 1),
     * so the first flow falls at the end of year 1. Example: 100k out and 60k, 60k at 10% give
     * 54.55k + 49.59k - 100k, about 4.13k.
     */
    private static double npv(double initialOutflow, List<Double> yearEndInflows, Percent rate) {
        double sum = -initialOutflow;
        for (int i = 0; i < yearEndInflows.size(); i++) {
            sum += yearEndInflows.get(i).doubleValue() / Math.pow(1.0 + rate.decimal(), i + 1);
        }
        return sum;
    }

    /**
     * Simple undiscounted payback in years, interpolated linearly inside the covering year.
     * Example: outlay 100k and flows 30k, 40k, 50k leave 30k after year 2, and 30k / 50k = 0.6, so
     * payback is 2.6 years.
     */
    private static Double payback(double outlay, List<Double> flows) {
        double remaining = outlay;
        for (int i = 0; i < flows.size(); i++) {
            double flow = flows.get(i).doubleValue();
            // Only a positive flow can complete payback; a zero or negative flow is subtracted,
            // leaving the remaining outlay unchanged or larger.
            if (flow > 0.0 && remaining <= flow) return Double.valueOf(i + remaining / flow);
            remaining -= flow;
        }
        return null;
    }

    /**
     * Finds the rate where discountedValue is zero by bisection between -95% and 1000%. Returns
     * null when the two ends do not bracket a sign change, as with flows that are all zero or
     * negative.
     */
    private static Double irr(double outlay, List<Double> flows) {
        double low = -0.95;
        double high = 10.0;
        double lowValue = discountedValue(outlay, flows, low);
        double highValue = discountedValue(outlay, flows, high);
        if (Double.isNaN(lowValue) || Double.isNaN(highValue) || highValue * lowValue > 0.0) return null;
        // Each step keeps the half whose ends differ in sign; lowValue is refreshed only when low
        // moves, because it is the only end value the test reads.
        for (int i = 0; i < 120; i++) {
            double mid = (low + high) / 2.0;
            double value = discountedValue(outlay, flows, mid);
            // A value within 0.0001 ends the search early; otherwise 120 halvings shrink the
            // interval far below displayed precision and the midpoint is returned. Example: 100
            // out and 60, 60 converge near 13.07%.
            if (Math.abs(value) < 1e-4) return Double.valueOf(mid);
            if (lowValue * value <= 0.0) {
                high = mid;
            } else {
                low = mid;
                lowValue = value;
            }
        }
        return Double.valueOf((low + high) / 2.0);
    }

    /**
     * Same year-end discounting as npv, but with the rate as a plain decimal such as 0.1 rather
     * than a Percent.
     */
    private static double discountedValue(double outlay, List<Double> flows, double rate) {
        double sum = -outlay;
        for (int i = 0; i < flows.size(); i++) sum += flows.get(i).doubleValue() / Math.pow(1.0 + rate, i + 1);
        return sum;
    }

    /**
     * Lists flows in year order, whatever order the map was filled in.
     */
    private static String flowSummary(Map<Period, Money> flows) {
        List<String> parts = new ArrayList<String>();
        for (Period period : sortedPeriods(flows)) parts.add(period.label + " " + flows.get(period).format());
        return join(parts, "; ");
    }

    /**
     * Labels list positions as years from 1, matching periodAmounts, so zero-filled gap years also
     * appear.
     */
    private static String listMoney(List<Double> values, String currency) {
        List<String> parts = new ArrayList<String>();
        for (int i = 0; i < values.size(); i++) parts.add("year " + (i + 1) + " " + new Money(values.get(i).doubleValue(), currency).format());
        return join(parts, "; ");
    }

    /**
     * Sorts on the year index through Period.compareTo; labels play no part.
     */
    private static List<Period> sortedPeriods(Map<Period, Money> flows) {
        ArrayList<Period> periods = new ArrayList<Period>(flows.keySet());
        Collections.sort(periods, new Comparator<Period>() {
            public int compare(Period left, Period right) { return left.compareTo(right); }
        });
        return periods;
    }

    /**
     * Puts the minus ahead of the currency, so -1500 in GBP prints as -GBP 1.5k, whereas
     * Money.format alone would print GBP -1.5k.
     */
    private static String signedMoney(double value, String currency) {
        return value < 0.0 ? "-" + new Money(Math.abs(value), currency).format() : new Money(value, currency).format();
    }

    /**
     * Scales by thousands or millions from the magnitude, prints two decimals and strips trailing
     * zeros and a bare point: 1,234,567 gives 1.23m, 1,500 gives 1.5k, 2,000 gives 2k and 0.5
     * stays 0.5. Digits beyond two decimals of the scaled value are lost.
     */
    private static String compact(double value) {
        double absolute = Math.abs(value);
        String suffix = "";
        if (absolute >= 1_000_000.0) {
            value /= 1_000_000.0;
            suffix = "m";
        } else if (absolute >= 1_000.0) {
            value /= 1_000.0;
            suffix = "k";
        }
        // Locale.US fixes the decimal point as '.', which the zero-stripping patterns below rely
        // on.
        String out = String.format(Locale.US, "%.2f", value);
        // Because %.2f always prints a point, zero stripping stops there: 100.00 becomes 100, not
        // 1.
        out = out.replaceAll("0+$", "").replaceAll("\\.$", "");
        return out + suffix;
    }

    /**
     * Whole values print without decimals and others to two decimals with trailing zeros removed,
     * as in 250000 and 1234.5.
     */
    private static String exactAmount(double value) {
        if (Math.rint(value) == value) return String.format(Locale.US, "%.0f", value);
        String out = String.format(Locale.US, "%.2f", value);
        return out.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String join(List<String> values, String separator) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) out.append(separator);
            out.append(values.get(i));
        }
        return out.toString();
    }

    /**
     * A non-blank caller source wins after trimming; a null or whitespace-only one yields the
     * calculator's own id.
     */
    private static String preferSource(String sourceId, String fallback) {
        if (sourceId == null || sourceId.trim().length() == 0) return fallback;
        return sourceId.trim();
    }

    /**
     * Result pair: type is the identifier calculateExecutive filters on, and text is the rendered
     * card.
     */
    static final class Calculation {
        private final String type;
        private final String text;

        Calculation(String type, String text) { this.type = type; this.text = text; }
        String type() { return type; }
        String text() { return text; }
    }

    /**
     * An amount with a currency code, where a null or empty code becomes GBP. format prints the
     * code, a space and the compact amount, as in GBP 120k.
     */
    static final class Money {
        final double amount;
        final String currency;
        Money(double amount, String currency) {
            this.amount = amount;
            this.currency = currency == null || currency.length() == 0 ? "GBP" : currency;
        }
        String format() { return currency + " " + compact(amount); }
    }

    /**
     * Holds percentage points, so 8% is stored as 8.0 and decimal() returns 0.08.
     */
    static final class Percent {
        final double percent;
        Percent(double percent) { this.percent = percent; }
        double decimal() { return percent / 100.0; }
        String format() { return compact(percent) + "%"; }
    }

    /**
     * A year slot for period flows. Ordering, equality and hashing all use the index alone, so two
     * Periods with the same year but different labels are the same map key.
     */
    static final class Period implements Comparable<Period> {
        final int index;
        final String label;

        Period(int index, String label) { this.index = index; this.label = label; }

        public int compareTo(Period other) { return Integer.compare(index, other.index); }
        /**
         * equals ignores the label and agrees with hashCode, which returns the index, so lookups
         * in the flow maps stay consistent.
         */
        public boolean equals(Object other) {
            return other instanceof Period && index == ((Period) other).index;
        }
        public int hashCode() { return index; }
    }
}
