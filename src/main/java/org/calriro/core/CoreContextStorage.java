/*
 * Stores the context profile as an AES-GCM envelope through a Backend and migrates a legacy
 * profile into that form. An envelope is a four-byte header, the 12-byte IV, then the ciphertext
 * with its 16-byte tag, authenticated with a fixed AAD string. load, save and clear share the
 * pendingMigration and blocked state under the object lock. Every failure sets failed and returns
 * EMPTY or false instead of throwing.
 */
package org.calriro.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class CoreContextStorage {
  interface Backend {
    boolean hasLegacy() throws Exception;

    CoreContextProfile legacy() throws Exception;

    byte[] encrypted() throws Exception;

    boolean save(byte[] envelope) throws Exception;

    boolean clear() throws Exception;
  }

  interface Keys {
    SecretKey key(boolean create) throws Exception;
  }

  /**
   * 4-byte header + 12-byte IV + 12,020 plaintext bytes + 16-byte tag = 12,052.
   */
  static final int MAX_ENVELOPE = 12_052;
  /**
   * Five fields, each a 4-byte length plus at most 600 × 4 UTF-8 bytes: 5 × 2,404 = 12,020.
   */
  static final int MAX_PLAIN = 12_020;
  static final CoreContextProfile EMPTY =
      new CoreContextProfile("", "", "", "", "");

  private static final byte[] HEADER =
      new byte[] {(byte) 'S', (byte) 'C', (byte) 'X', 1};
  private static final byte[] AAD =
      "Sellma/MyContext/storage/v1".getBytes(StandardCharsets.UTF_8);

  private final Backend backend;
  private final Keys keys;
  /**
   * Holds an envelope whose save failed. The next load retries that save before reading anything
   * else.
   */
  private byte[] pendingMigration;
  /**
   * Set after a failed save and during clear. While it is set, load returns EMPTY rather than
   * reading the backend.
   */
  private boolean blocked;
  volatile boolean failed;

  CoreContextStorage(Backend backend, Keys keys) {
    this.backend = backend;
    this.keys = keys;
  }

  synchronized CoreContextProfile load() {
    failed = false;
    try {
      if (pendingMigration != null) {
        if (!backend.save(pendingMigration)) {
          throw new IOException();
        }
        byte[] saved = pendingMigration;
        pendingMigration = null;
        blocked = false;
        return decrypt(saved, keys.key(false));
      }
      if (blocked) {
        throw new IOException();
      }
      byte[] envelope = backend.encrypted();
      if (envelope != null) {
        CoreContextProfile profile = decrypt(envelope, keys.key(false));
        // When a legacy profile is still present alongside the envelope, the envelope is written
        // again. If that write fails, the envelope waits in pendingMigration and this load reports
        // failure.
        if (backend.hasLegacy() && !backend.save(envelope)) {
          pendingMigration = envelope;
          throw new IOException();
        }
        return profile;
      }
      if (!backend.hasLegacy()) {
        return EMPTY;
      }
      // Migration may create the key. The saved envelope is then decrypted with the existing key,
      // so the returned profile is what storage now holds. If the save fails, pendingMigration
      // keeps the envelope for the next load.
      pendingMigration = encrypt(backend.legacy(), keys.key(true));
      if (!backend.save(pendingMigration)) {
        throw new IOException();
      }
      CoreContextProfile migrated =
          decrypt(pendingMigration, keys.key(false));
      pendingMigration = null;
      return migrated;
    } catch (Exception e) {
      failed = true;
      return EMPTY;
    }
  }

  synchronized boolean save(CoreContextProfile profile) {
    try {
      byte[] envelope = encrypt(profile, keys.key(true));
      if (!backend.save(envelope)) {
        throw new IOException();
      }
      pendingMigration = null;
      blocked = false;
      failed = false;
      return true;
    } catch (Exception e) {
      // Blocking stops later loads from returning the profile stored before this failed save.
      blocked = true;
      pendingMigration = null;
      failed = true;
      return false;
    }
  }

  synchronized boolean clear() {
    // Blocked before the backend call, so a failed clear also keeps load from returning the old
    // profile.
    blocked = true;
    pendingMigration = null;
    try {
      if (!backend.clear()) {
        throw new IOException();
      }
      blocked = false;
      failed = false;
      return true;
    } catch (Exception e) {
      failed = true;
      return false;
    }
  }

  static byte[] encrypt(CoreContextProfile profile, SecretKey key) throws Exception {
    byte[] plain = encode(profile);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is passed, so the cipher generates one. Anything but 12 bytes is rejected to keep
      // decrypt's fixed offsets valid.
      cipher.init(Cipher.ENCRYPT_MODE, key);
      byte[] iv = cipher.getIV();
      if (iv == null || iv.length != 12) {
        throw new IOException();
      }
      cipher.updateAAD(AAD);
      byte[] encrypted = cipher.doFinal(plain);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(HEADER);
      out.write(iv);
      out.write(encrypted);
      return out.toByteArray();
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  static CoreContextProfile decrypt(byte[] envelope, SecretKey key) throws Exception {
    // The 32-byte minimum is the header, IV and tag with no ciphertext.
    if (envelope == null || envelope.length < HEADER.length + 12 + 16
        || envelope.length > MAX_ENVELOPE) {
      throw new IOException();
    }
    for (int i = 0; i < HEADER.length; i++) {
      if (envelope[i] != HEADER[i]) {
        throw new IOException();
      }
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key,
        new GCMParameterSpec(128, Arrays.copyOfRange(envelope, 4, 16)));
    cipher.updateAAD(AAD);
    // A wrong key, a changed byte or a different AAD makes doFinal throw instead of returning
    // plaintext.
    byte[] plain = cipher.doFinal(envelope, 16, envelope.length - 16);
    try {
      return decode(plain);
    } finally {
      Arrays.fill(plain, (byte) 0);
    }
  }

  static byte[] encode(CoreContextProfile profile) throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(body);
    String[] values = {
        profile.role, profile.organisation, profile.responsibilities,
        profile.priorities, profile.answerStyle
    };
    for (String value : values) {
      ByteBuffer bytes = StandardCharsets.UTF_8.newEncoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .encode(CharBuffer.wrap(value));
      byte[] data = new byte[bytes.remaining()];
      bytes.get(data);
      out.writeInt(data.length);
      out.write(data);
    }
    return body.toByteArray();
  }

  static CoreContextProfile decode(byte[] plain) throws Exception {
    if (plain.length > MAX_PLAIN) {
      throw new IOException();
    }
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
    String[] values = new String[5];
    for (int i = 0; i < values.length; i++) {
      int length = in.readInt();
      // Checked before allocating, so a corrupt length cannot request more bytes than remain.
      if (length < 0 || length > 600 * 4 || length > in.available()) {
        throw new IOException();
      }
      byte[] bytes = new byte[length];
      in.readFully(bytes);
      values[i] = StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(ByteBuffer.wrap(bytes))
          .toString();
      // Only text that CoreContextProfile could have produced is accepted: trimmed and at most 600
      // characters.
      if (values[i].length() > 600 || !values[i].equals(values[i].trim())) {
        throw new IOException();
      }
    }
    // Trailing bytes after the fifth field reject the whole envelope.
    if (in.available() != 0) {
      throw new IOException();
    }
    return new CoreContextProfile(
        values[0], values[1], values[2], values[3], values[4]);
  }
}
