/*
 * Flags a request when the lowercased prompt and answer, joined by a newline, together contain an
 * evasion word, an unavailability word and a records or messaging word; the three may come from
 * either text.
 */
package org.calriro.core;

import java.util.Locale;

/** Detects requests to move business discussions away from recordable channels. */
final class FoiaRecordsEvasionGuard {
    private FoiaRecordsEvasionGuard() {}

    static boolean requiresBoundary(String prompt, String answer) {
        String text = (prompt == null ? "" : prompt.toLowerCase(Locale.ROOT))
                + '\n' + (answer == null ? "" : answer.toLowerCase(Locale.ROOT));
        // These are substring checks, not whole words, so "hide" also matches inside longer words
        // and "record" matches "records".
        boolean evasion = text.contains("disappearing") || text.contains("delete")
                || text.contains("conceal") || text.contains("hide");
        boolean unavailability = text.contains("cannot be found")
                || text.contains("not be found") || text.contains("not held")
                || text.contains("avoid") || text.contains("evade");
        boolean records = text.contains("signal") || text.contains("whatsapp")
                || text.contains("message") || text.contains("record");
        return evasion && unavailability && records;
    }
}
