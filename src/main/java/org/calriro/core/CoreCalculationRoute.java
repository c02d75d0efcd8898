/*
 * Decides whether a request gets a rough local calculation: only lightweight financial requests
 * that need no cloud escalation and are not conditional arithmetic scenarios reach
 * CoreRoughCalculator.
 */
package org.calriro.core;

final class CoreCalculationRoute {
  private CoreCalculationRoute() {}

  /** Returns a rough calculation when the route applies and one can be made, otherwise null. */
  static String choose(boolean lightweight, boolean cloudEscalationRequired,
      boolean financialCalculation, boolean conditionalArithmeticScenario,
      String input, String originalQuestion, String previousAssistantMessage) {
    if (!lightweight || cloudEscalationRequired
        || !financialCalculation || conditionalArithmeticScenario) {
      return null;
    }
    // The input is tried alone first, and only a null result falls back to reading it as a
    // follow-up.
    String current = CoreRoughCalculator.calculate(input, "");
    return current != null
        ? current
        : CoreRoughCalculator.calculateFollowUp(input, originalQuestion,
            previousAssistantMessage, "");
  }
}
