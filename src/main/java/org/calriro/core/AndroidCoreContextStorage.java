/*
 * Builds a CoreContextStorage backed by SharedPreferences and an AES key in the Android Keystore.
 * The backend stores one Base64 envelope under a single preference and can still read five older
 * plaintext fields; every save or clear removes those fields in the same commit. The key provider
 * returns the existing key and creates one only when asked for a first save.
 */
package org.calriro.core;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;

final class AndroidCoreContextStorage {
    private static final String[] LEGACY = {
        "core-context-role", "core-context-organisation",
        "core-context-responsibilities", "core-context-priorities",
        "core-context-answer-style"
    };
    /**
     * Keystore alias of the AES key; ENCRYPTED names the preference that holds the envelope.
     */
    private static final String ALIAS = "sellma-my-context-aes-gcm-v1";
    private static final String ENCRYPTED = "core-context-encrypted-v1";

    static CoreContextStorage create(final SharedPreferences prefs) {
        return new CoreContextStorage(
            new CoreContextStorage.Backend() {
                @Override
                public byte[] encrypted() throws Exception {
                    // An absent preference returns null, meaning nothing is saved yet. A present
                    // value that is null, too long or not canonical throws, because the decoded
                    // bytes must re-encode to exactly the stored string.
                    if (!prefs.contains(ENCRYPTED)) return null;
                    String stored = prefs.getString(ENCRYPTED, null);
                    if (stored == null || stored.length() > 16_072) throw new IOException();
                    byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
                    if (!Base64.encodeToString(bytes, Base64.NO_WRAP).equals(stored)) {
                        throw new IOException();
                    }
                    return bytes;
                }

                @Override
                public boolean hasLegacy() {
                    for (String key : LEGACY) if (prefs.contains(key)) return true;
                    return false;
                }

                @Override
                public CoreContextProfile legacy() {
                    // Missing legacy keys read as empty strings.
                    return new CoreContextProfile(prefs.getString(LEGACY[0], ""),
                        prefs.getString(LEGACY[1], ""), prefs.getString(LEGACY[2], ""),
                        prefs.getString(LEGACY[3], ""), prefs.getString(LEGACY[4], ""));
                }

                private SharedPreferences.Editor removeLegacy(
                    SharedPreferences.Editor editor) {
                    for (String key : LEGACY) editor.remove(key);
                    return editor;
                }

                @Override
                public boolean save(byte[] envelope) {
                    // Removing the legacy fields and writing the envelope share one editor. commit
                    // writes synchronously and returns whether it succeeded, so both changes land
                    // in one commit.
                    return removeLegacy(prefs.edit())
                        .putString(ENCRYPTED, Base64.encodeToString(envelope, Base64.NO_WRAP))
                        .commit();
                }

                @Override
                public boolean clear() {
                    return removeLegacy(prefs.edit()).remove(ENCRYPTED).commit();
                }
            },
            new CoreContextStorage.Keys() {
                @Override
                public javax.crypto.SecretKey key(boolean createFirstSave) throws Exception {
                    java.security.KeyStore store = java.security.KeyStore.getInstance("AndroidKeyStore");
                    store.load(null);
                    if (store.containsAlias(ALIAS)) {
                        javax.crypto.SecretKey existing = (javax.crypto.SecretKey) store.getKey(ALIAS, null);
                        if (existing == null) throw new IOException();
                        return existing;
                    }
                    if (!createFirstSave) throw new IOException();
                    javax.crypto.KeyGenerator generator = javax.crypto.KeyGenerator.getInstance(
                        android.security.keystore.KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore");
                    // The key is 256-bit AES limited to GCM without padding. Randomized encryption
                    // makes the keystore refuse caller-supplied IVs when encrypting, and using the
                    // key needs no user authentication.
                    generator.init(new android.security.keystore.KeyGenParameterSpec.Builder(
                        ALIAS,
                        android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
                            | android.security.keystore.KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .setRandomizedEncryptionRequired(true)
                        .setUserAuthenticationRequired(false)
                        .build());
                    return generator.generateKey();
                }
            });
    }
}
