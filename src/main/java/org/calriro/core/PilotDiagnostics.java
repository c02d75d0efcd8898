/*
 * Builds a fixed-shape JSON diagnostics export from build metadata, model and pack identity, and
 * bounded counts kept under prefixed preference keys. The three read methods pull counts from a
 * preferences map, and they reject the whole map if any prefixed key falls outside the fixed key
 * set. The counts then go into a Snapshot, whose constructor checks every field against
 * allow-lists and fills missing counts with zero. toJsonBytes writes the snapshot in a fixed field
 * order, throws on any character outside printable ASCII and enforces a byte limit. boundedNext
 * and elapsedBucket compute the saturating increment and the duration bucket for the stored
 * counts.
 */
package org.calriro.core;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/** Builds the allow-listed pilot diagnostics export. */
final class PilotDiagnostics {

    /**
     * Written first, as the "schema" value, in every export.
     */
    static final String SCHEMA = "sellma-pilot-diagnostics-v2";

    /**
     * Every storage key starts with this. preferenceKey then adds "counter.", "failure." or
     * "elapsed." and the enum key, giving for example "pilot_diagnostics_v1.counter.app_launches".
     */
    static final String PREFERENCE_PREFIX = "pilot_diagnostics_v1.";

    static final String GEMMA_MODEL_ID = "gemma-4-e2b-q4_0-it";

    /**
     * The Snapshot constructor accepts only this hash, compared without regard to case. The export
     * always writes it upper-cased.
     */
    static final String GEMMA_MODEL_SHA256 =
            "FA401B55B07EE70A54C6DAE3903C783A6E65064312529EA57175CB5F8DEC6634";

    /**
     * Upper bound for every count. It is checked on construction and when reading storage, and
     * boundedNext saturates at it.
     */
    static final long MAX_COUNT = 999_999L;

    /**
     * Limit on the UTF-8 export size in bytes. Because quote lets only printable ASCII through,
     * the byte count equals the character count.
     */
    static final int MAX_JSON_BYTES = 8_192;

    /**
     * Each key is both the JSON field name inside its count object and the suffix of its storage
     * key.
     */
    enum Counter {
        APP_LAUNCHES("app_launches"),
        MODEL_IMPORTS("model_imports"),
        PACK_IMPORTS("pack_imports"),
        GENERATION_ATTEMPTS("generation_attempts"),
        GENERATION_SUCCESSES("generation_successes");

        final String key;

        Counter(String key) {
            this.key = key;
        }
    }

    enum FailureCode {
        MODEL_IMPORT_FAILED("model_import_failed"),
        PACK_IMPORT_FAILED("pack_import_failed"),
        GENERATION_FAILED("generation_failed"),
        EXPORT_WRITE_FAILED("export_write_failed");

        final String key;

        FailureCode(String key) {
            this.key = key;
        }
    }

    /**
     * elapsedBucket picks a bucket from whole seconds. Each range includes its lower bound and
     * excludes its upper bound.
     */
    enum ElapsedBucket {
        UNDER_10_SECONDS("under_10_seconds"),
        FROM_10_TO_30_SECONDS("10_to_30_seconds"),
        FROM_30_TO_60_SECONDS("30_to_60_seconds"),
        FROM_60_TO_120_SECONDS("60_to_120_seconds"),
        AT_LEAST_120_SECONDS("at_least_120_seconds");

        final String key;

        ElapsedBucket(String key) {
            this.key = key;
        }
    }

    /**
     * Must start with a letter or digit and be 1 to 64 characters long in total.
     */
    private static final Pattern APP_VERSION =
            Pattern.compile("[A-Za-z0-9][A-Za-z0-9._+-]{0,63}");

    /**
     * Three numeric parts of one to three digits each, such as "1.2.3", with an optional lowercase
     * suffix such as "1.2.3-rc.1".
     */
    private static final Pattern PACK_VERSION =
            Pattern.compile("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}(?:-[a-z0-9][a-z0-9.-]{0,63})?");

    /**
     * Exactly 64 hex digits in either case. The snapshot upper-cases the pack hash after this
     * check.
     */
    private static final Pattern SHA256 = Pattern.compile("[A-Fa-f0-9]{64}");

    /**
     * Holds every full storage key built from the three enums. The static block fills it once, and
     * containsOnlyFixedPreferenceKeys reads it.
     */
    private static final Set<String> PREFERENCE_KEYS = new HashSet<>();

    /**
     * Maps each allowed pack id to itself. Lookups use the lower-cased id.
     */
    private static final Map<String, String> CANONICAL_PACK_IDS;

    static {
        for (Counter key : Counter.values()) {
            PREFERENCE_KEYS.add(preferenceKey(key));
        }
        for (FailureCode key : FailureCode.values()) {
            PREFERENCE_KEYS.add(preferenceKey(key));
        }
        for (ElapsedBucket key : ElapsedBucket.values()) {
            PREFERENCE_KEYS.add(preferenceKey(key));
        }

        // Wrapped unmodifiable below, so the allow-list cannot change after class initialisation.
        Map<String, String> canonical = new LinkedHashMap<>();
        for (String packId : new String[] {
                "org.sovereign.ceo-executive-operator-preview",
                "org.sovereign.corporate-finance-operator-dev",
                "org.sovereign.coo-operations-operator-dev",
                "org.sovereign.uk-foi-dev",
                "org.sovereign.redoubt-dev",
                "org.sovereign.journalist-research-dev",
                "org.sovereign.uk-sar-dev"}) {
            canonical.put(packId, packId);
        }
        CANONICAL_PACK_IDS = Collections.unmodifiableMap(canonical);
    }

    /**
     * A validated view of one export. Construction throws IllegalArgumentException rather than
     * holding any value outside the allow-lists, so toJsonBytes only has to escape text.
     */
    static final class Snapshot {
        final String appVersion;
        final int appVersionCode;
        final int androidApiLevel;
        final String modelStatus;
        final String modelSha256;
        final String packId;
        final String packVersion;
        final String packSha256;
        private final EnumMap<Counter, Long> counters;
        private final EnumMap<FailureCode, Long> failures;
        private final EnumMap<ElapsedBucket, Long> elapsedBuckets;

        Snapshot(
                String appVersion,
                int appVersionCode,
                int androidApiLevel,
                String modelStatus,
                String modelSha256,
                String packId,
                String packVersion,
                String packSha256,
                Map<Counter, Long> counters,
                Map<FailureCode, Long> failures,
                Map<ElapsedBucket, Long> elapsedBuckets) {
            // appVersionCode must be in 1..1,000,000 and the API level in 1..100.
            if (appVersion == null || !APP_VERSION.matcher(appVersion).matches()
                    || appVersionCode < 1 || appVersionCode > 1_000_000
                    || androidApiLevel < 1 || androidApiLevel > 100) {
                throw new IllegalArgumentException(
                        "Unsupported diagnostics build metadata.");
            }
            if (!("present_expected_size".equals(modelStatus)
                    || "missing".equals(modelStatus)
                    || "unexpected_size".equals(modelStatus))) {
                throw new IllegalArgumentException("Unsupported model status.");
            }
            // A null hash also fails here, because equalsIgnoreCase returns false for null.
            if (!GEMMA_MODEL_SHA256.equalsIgnoreCase(modelSha256)) {
                throw new IllegalArgumentException(
                        "Unsupported approved model hash.");
            }
            // Pack metadata is all-or-nothing. If any of the three is set, all three must be
            // valid; if none is set, the export writes active_pack as null.
            boolean hasAnyPack = packId != null || packVersion != null || packSha256 != null;
            // canonicalPackId lower-cases its input before the lookup, so the equality check is
            // what rejects mixed-case spellings such as "Org.sovereign.uk-sar-dev".
            if (hasAnyPack && (canonicalPackId(packId) == null
                    || !canonicalPackId(packId).equals(packId)
                    || packVersion == null || !PACK_VERSION.matcher(packVersion).matches()
                    || packSha256 == null || !SHA256.matcher(packSha256).matches())) {
                throw new IllegalArgumentException("Unsupported active Pack metadata.");
            }
            this.appVersion = appVersion;
            this.appVersionCode = appVersionCode;
            this.androidApiLevel = androidApiLevel;
            this.modelStatus = modelStatus;
            this.modelSha256 = modelSha256;
            this.packId = packId;
            this.packVersion = packVersion;
            // Stored upper-cased so the exported hash does not depend on the case of the input.
            this.packSha256 = packSha256 == null
                    ? null : packSha256.toUpperCase(Locale.ROOT);
            // The copies keep the snapshot separate from the caller's maps and fill absent keys
            // with zero. A null map yields all zeros.
            this.counters = copyCounts(Counter.class, counters);
            this.failures = copyCounts(FailureCode.class, failures);
            this.elapsedBuckets = copyCounts(ElapsedBucket.class, elapsedBuckets);
        }
    }

    private PilotDiagnostics() {}

    /**
     * Matches packId without regard to case and returns the allow-listed id. Returns null for
     * null, for ids over 128 characters, for ids outside the character set and for unknown ids.
     */
    static String canonicalPackId(String packId) {
        if (packId == null || packId.length() > 128
                || !packId.matches("[a-zA-Z0-9._-]+")) {
            return null;
        }
        return CANONICAL_PACK_IDS.get(packId.toLowerCase(Locale.ROOT));
    }

    static ElapsedBucket elapsedBucket(long elapsedNanos) {
        if (elapsedNanos < 0L) {
            throw new IllegalArgumentException("Negative elapsed time.");
        }
        // Integer division truncates. 29.9 s (29_900_000_000 ns) gives 29 and lands in the 10–30
        // bucket, while exactly 30 s lands in 30–60.
        long seconds = elapsedNanos / 1_000_000_000L;
        if (seconds < 10L) {
            return ElapsedBucket.UNDER_10_SECONDS;
        }
        if (seconds < 30L) {
            return ElapsedBucket.FROM_10_TO_30_SECONDS;
        }
        if (seconds < 60L) {
            return ElapsedBucket.FROM_30_TO_60_SECONDS;
        }
        if (seconds < 120L) {
            return ElapsedBucket.FROM_60_TO_120_SECONDS;
        }
        return ElapsedBucket.AT_LEAST_120_SECONDS;
    }

    /**
     * Saturating increment: 5 gives 6, 999_999 stays 999_999, and any larger value is clamped down
     * to MAX_COUNT.
     */
    static long boundedNext(long value) {
        if (value < 0L) {
            throw new IllegalArgumentException("Negative diagnostics counter.");
        }
        return value >= MAX_COUNT ? MAX_COUNT : value + 1L;
    }

    static String preferenceKey(Counter key) {
        return PREFERENCE_PREFIX + "counter." + key.key;
    }

    static String preferenceKey(FailureCode key) {
        return PREFERENCE_PREFIX + "failure." + key.key;
    }

    static String preferenceKey(ElapsedBucket key) {
        return PREFERENCE_PREFIX + "elapsed." + key.key;
    }

    /**
     * Fails if the preferences hold any unknown prefixed key. Entries that are absent read as
     * zero.
     */
    static EnumMap<Counter, Long> readCounters(Map<String, ?> preferences) {
        return readStoredCounts(preferences, Counter.class);
    }

    static EnumMap<FailureCode, Long> readFailures(Map<String, ?> preferences) {
        return readStoredCounts(preferences, FailureCode.class);
    }

    static EnumMap<ElapsedBucket, Long> readElapsedBuckets(Map<String, ?> preferences) {
        return readStoredCounts(preferences, ElapsedBucket.class);
    }

    /**
     * Writes fields in a fixed order: schema, app_version, android_api_level, approved_model,
     * active_pack, then the three count objects. Each count object lists every enum constant in
     * declaration order.
     */
    static byte[] toJsonBytes(Snapshot snapshot) {
        if (snapshot == null) {
            throw new IllegalArgumentException("Missing diagnostics snapshot.");
        }
        StringBuilder output = new StringBuilder(1_024);
        output.append('{');
        field(output, "schema", SCHEMA).append(',');
        output.append("\"app_version\":{");
        field(output, "name", snapshot.appVersion).append(',');
        numberField(output, "code", snapshot.appVersionCode).append("},");
        numberField(output, "android_api_level", snapshot.androidApiLevel).append(',');
        output.append("\"approved_model\":{");
        field(output, "id", GEMMA_MODEL_ID).append(',');
        field(output, "status", snapshot.modelStatus).append(',');
        field(output, "sha256",
                snapshot.modelSha256.toUpperCase(Locale.ROOT)).append("},");
        output.append("\"active_pack\":");
        // The constructor ensures packVersion and packSha256 are non-null whenever packId is.
        if (snapshot.packId == null) {
            output.append("null,");
        } else {
            output.append('{');
            field(output, "id", snapshot.packId).append(',');
            field(output, "version", snapshot.packVersion).append(',');
            field(output, "archive_sha256", snapshot.packSha256).append("},");
        }
        appendCounts(output, "counters", snapshot.counters, Counter.values());
        output.append(',');
        appendCounts(output, "failure_code_counts", snapshot.failures,
                FailureCode.values());
        output.append(',');
        appendCounts(output, "generation_elapsed_buckets",
                snapshot.elapsedBuckets, ElapsedBucket.values());
        output.append('}');
        // Throws instead of truncating, so the caller gets either the whole export or nothing.
        return enforceSizeLimit(output.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] enforceSizeLimit(byte[] bytes) {
        if (bytes == null || bytes.length > MAX_JSON_BYTES) {
            throw new IllegalArgumentException("Diagnostics export exceeds size limit.");
        }
        return bytes;
    }

    /**
     * Returns false for a null map, or when any key under PREFERENCE_PREFIX is not one of the
     * fixed keys. Null keys and keys without the prefix are ignored, so a map shared with other
     * settings can still pass.
     */
    static boolean containsOnlyFixedPreferenceKeys(Map<String, ?> values) {
        if (values == null) {
            return false;
        }
        for (String key : values.keySet()) {
            if (key != null && key.startsWith(PREFERENCE_PREFIX)
                    && !PREFERENCE_KEYS.contains(key)) {
                return false;
            }
        }
        return true;
    }

    private static <E extends Enum<E>> EnumMap<E, Long> copyCounts(
            Class<E> enumType, Map<E, Long> values) {
        EnumMap<E, Long> copy = new EnumMap<>(enumType);
        if (values != null) {
            for (Map.Entry<E, Long> entry : values.entrySet()) {
                // Guards against maps with other key types or null values. A null value fails the
                // instanceof check and is rejected instead of being unboxed.
                if (!enumType.isInstance(entry.getKey())
                        || !(entry.getValue() instanceof Long)) {
                    throw new IllegalArgumentException(
                            "Unexpected diagnostics counter data.");
                }
                long count = entry.getValue();
                if (count < 0L || count > MAX_COUNT) {
                    throw new IllegalArgumentException(
                            "Counter outside allowed range.");
                }
                copy.put(enumType.cast(entry.getKey()), count);
            }
        }
        // Fills each missing constant with zero so appendCounts can unbox every value without
        // meeting a null.
        for (E key : enumType.getEnumConstants()) {
            if (!copy.containsKey(key)) {
                copy.put(key, 0L);
            }
        }
        return copy;
    }

    private static <E extends Enum<E>> EnumMap<E, Long> readStoredCounts(
            Map<String, ?> preferences, Class<E> enumType) {
        // One bad stored value fails the whole read rather than being skipped. Any value that is
        // not a Long in 0..MAX_COUNT counts as bad, so an Integer 5 is rejected.
        if (preferences == null || !containsOnlyFixedPreferenceKeys(preferences)) {
            throw new IllegalArgumentException(
                    "Unexpected diagnostics storage data.");
        }
        EnumMap<E, Long> counts = new EnumMap<>(enumType);
        for (E key : enumType.getEnumConstants()) {
            // This method is private and called only with the three enums, so the final cast to
            // ElapsedBucket holds.
            String storageKey = key instanceof Counter
                    ? preferenceKey((Counter) key)
                    : key instanceof FailureCode
                    ? preferenceKey((FailureCode) key)
                    : preferenceKey((ElapsedBucket) key);
            Object value = preferences.get(storageKey);
            if (value == null) {
                counts.put(key, 0L);
            } else if (value instanceof Long
                    && ((Long) value) >= 0L && ((Long) value) <= MAX_COUNT) {
                counts.put(key, (Long) value);
            } else {
                throw new IllegalArgumentException(
                        "Invalid diagnostics counter storage.");
            }
        }
        return counts;
    }

    /**
     * Emits "field":{"key":n,...} with entries in the order of keys, not in map order.
     */
    private static <E extends Enum<E>> void appendCounts(
            StringBuilder output, String field, Map<E, Long> values, E[] keys) {
        quote(output, field).append(":{");
        for (int index = 0; index < keys.length; index++) {
            if (index > 0) {
                output.append(',');
            }
            E key = keys[index];
            String name = key instanceof Counter ? ((Counter) key).key
                    : key instanceof FailureCode ? ((FailureCode) key).key
                    : ((ElapsedBucket) key).key;
            // Unboxing needs a value for every key, which copyCounts guarantees for Snapshot maps.
            numberField(output, name, values.get(keys[index]));
        }
        output.append('}');
    }

    private static StringBuilder field(StringBuilder output, String name,
            String value) {
        quote(output, name).append(':');
        return quote(output, value);
    }

    private static StringBuilder numberField(StringBuilder output, String name,
            long value) {
        quote(output, name).append(':').append(value);
        return output;
    }

    /**
     * Escapes double quote and backslash. Any other character outside 0x20–0x7e, including newline
     * and non-ASCII letters, throws, so no value can break the JSON structure.
     */
    private static StringBuilder quote(StringBuilder output, String value) {
        output.append('"');
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '"' || character == '\\') {
                output.append('\\').append(character);
            } else if (character < 0x20 || character > 0x7e) {
                throw new IllegalArgumentException(
                        "Non-allow-listed diagnostics value.");
            } else {
                output.append(character);
            }
        }
        return output.append('"');
    }

    /**
     * True only when a destination was both selected and granted.
     */
    static boolean hasApprovedDestination(boolean selected, boolean granted) {
        return selected && granted;
    }
}
