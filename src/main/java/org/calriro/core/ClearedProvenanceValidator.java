/*
 * Matches cleared corpus records one-to-one with provenance entries and returns the scope each
 * entry grants, keyed by corpus record id. A first pass validates statuses and indexes cleared
 * records by provenance record id. A second pass checks every entry against that index and against
 * the record's content hash. Any breach throws, so a caller gets either a complete grant map or no
 * result.
 */
package org.calriro.core;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ClearedProvenanceValidator {
  private ClearedProvenanceValidator() {}

  /**
   * Runs the same checks with no sealed record ids.
   */
  static Map<String, ScopeGrant>
      validate(List<CorpusRecord> corpusRecords, List<ProvenanceEntry> provenanceEntries)
          throws Exception {
    return validate(corpusRecords, provenanceEntries,
        Collections.<String>emptySet());
  }

  static Map<String, ScopeGrant>
      validate(List<CorpusRecord> corpusRecords,
          List<ProvenanceEntry> provenanceEntries, Set<String> sealedIds)
          throws Exception {
    Map<String, CorpusRecord> cleared = new HashMap<>();
    Set<String> clearedIds = new HashSet<>();
    // A null set is treated like an empty one, so no record is held to the sealed-scope rule.
    if (sealedIds == null) {
      sealedIds = Collections.emptySet();
    }
    for (CorpusRecord record : corpusRecords) {
      // Statuses were trimmed by CorpusRecord but are compared case-sensitively. Any value other
      // than these three rejects the whole batch, not only that record.
      if (!"cleared".equals(record.provenanceStatus)
          && !"quarantined".equals(record.provenanceStatus)
          && !"unreviewed".equals(record.provenanceStatus)) {
        throw new Exception(
            "Mission Pack record has no valid provenance status: " + record.id);
      }
      if (!"cleared".equals(record.provenanceStatus)) {
        continue;
      }
      // The constructor trims, so a blank id counts as missing.
      if (record.provenanceRecordId.length() == 0) {
        throw new Exception(
            "Cleared Mission Pack record has no provenance record: " + record.id);
      }
      if (clearedIds.contains(record.id)) {
        throw new Exception(
            "Cleared Mission Pack record id is duplicated: " + record.id);
      }
      // The map is keyed by provenance id. If two cleared records name the same provenance id, put
      // returns the earlier one and the call fails.
      if (cleared.put(record.provenanceRecordId, record) != null) {
        throw new Exception("A provenance record is reused by multiple cleared records: "
            + record.provenanceRecordId);
      }
      clearedIds.add(record.id);
    }
    // With no cleared records, any entry is orphaned, while a null or empty entry list yields an
    // empty map.
    if (cleared.isEmpty()) {
      if (provenanceEntries != null && !provenanceEntries.isEmpty()) {
        throw new Exception("provenance.json contains an orphaned record.");
      }
      return Collections.emptyMap();
    }
    if (provenanceEntries == null) {
      throw new Exception("Cleared records require provenance.json.");
    }

    Set<String> provenanceIds = new HashSet<>();
    Set<String> recordIds = new HashSet<>();
    Map<String, ScopeGrant> grants = new HashMap<>();
    for (ProvenanceEntry entry : provenanceEntries) {
      String provenanceId = entry.provenanceRecordId;
      String recordId = entry.corpusRecordId;
      String contentSha256 = entry.reviewedContentSha256;
      CorpusRecord record = cleared.get(provenanceId);
      // Order matters here: record == null is tested before record.id is read and before
      // record.finalJsonlLine is hashed, so neither runs on a missing record. The two sets reject
      // a second entry with the same provenance id or corpus id. A sealed record id may be granted
      // only F1F2 scope, never Fd, and every entry must grant at least one scope.
      if (provenanceId.length() == 0
          || recordId.length() == 0
          || !contentSha256.matches("(?i)[0-9a-f]{64}")
          || (!entry.permitsF1F2 && !entry.permitsFd)
          || !provenanceIds.add(provenanceId)
          || record == null
          || !recordId.equals(record.id)
          || !recordIds.add(recordId)
          || (sealedIds.contains(recordId)
              && (!entry.permitsF1F2 || entry.permitsFd))
          || !contentSha256.equalsIgnoreCase(
              sha256(record.finalJsonlLine))) {
        throw new Exception(
            "provenance.json contains an invalid, duplicate or out-of-scope record.");
      }
      // recordIds.add above keeps recordId unique, so no grant is overwritten.
      grants.put(recordId,
          new ScopeGrant(recordId, provenanceId, entry.permitsF1F2, entry.permitsFd));
    }
    // Every entry already names a cleared record, and this check covers the converse. Example:
    // cleared records A and B with an entry only for A throws here.
    if (!recordIds.containsAll(clearedIds)) {
      throw new Exception("A cleared Mission Pack record has unresolved provenance.");
    }
    return Collections.unmodifiableMap(new HashMap<String, ScopeGrant>(grants));
  }

  /**
   * Hashes the trimmed line as UTF-8 and returns 64 lowercase hex digits, zero-padding bytes below
   * 16, so 0x0a becomes "0a". The caller compares ignoring case.
   */
  private static String sha256(String value) throws Exception {
    byte[] bytes = value.trim().getBytes("UTF-8");
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
    StringBuilder out = new StringBuilder(digest.length * 2);
    for (byte one : digest) {
      int item = one & 0xff;
      if (item < 16) {
        out.append('0');
      }
      out.append(Integer.toHexString(item));
    }
    return out.toString();
  }

  /**
   * Maps null to the empty string, so the length and equals calls on these fields never see null.
   */
  private static String trim(String value) {
    return value == null ? "" : value.trim();
  }

  static final class CorpusRecord {
    final String id;
    final String provenanceStatus;
    final String provenanceRecordId;
    final String finalJsonlLine;

    CorpusRecord(String id, String provenanceStatus, String provenanceRecordId,
        String finalJsonlLine) {
      this.id = trim(id);
      this.provenanceStatus = trim(provenanceStatus);
      this.provenanceRecordId = trim(provenanceRecordId);
      // The line is not trimmed here; sha256 trims it when hashing.
      this.finalJsonlLine = finalJsonlLine == null ? "" : finalJsonlLine;
    }
  }

  static final class ProvenanceEntry {
    final String provenanceRecordId;
    final String corpusRecordId;
    final String reviewedContentSha256;
    final boolean permitsF1F2;
    final boolean permitsFd;

    /**
     * Entries built this way never grant F1F2 scope.
     */
    ProvenanceEntry(String provenanceRecordId, String corpusRecordId,
        String reviewedContentSha256, boolean permitsFd) {
      this(provenanceRecordId, corpusRecordId, reviewedContentSha256, false, permitsFd);
    }

    ProvenanceEntry(String provenanceRecordId, String corpusRecordId,
        String reviewedContentSha256, boolean permitsF1F2, boolean permitsFd) {
      this.provenanceRecordId = trim(provenanceRecordId);
      this.corpusRecordId = trim(corpusRecordId);
      this.reviewedContentSha256 = trim(reviewedContentSha256);
      this.permitsF1F2 = permitsF1F2;
      this.permitsFd = permitsFd;
    }
  }

  static final class ScopeGrant {
    final String corpusRecordId;
    final String provenanceRecordId;
    final boolean permitsF1F2;
    final boolean permitsFd;

    ScopeGrant(String corpusRecordId, String provenanceRecordId,
        boolean permitsF1F2, boolean permitsFd) {
      this.corpusRecordId = trim(corpusRecordId);
      this.provenanceRecordId = trim(provenanceRecordId);
      this.permitsF1F2 = permitsF1F2;
      this.permitsFd = permitsFd;
    }
  }
}
