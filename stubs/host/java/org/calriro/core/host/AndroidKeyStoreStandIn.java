/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider on the Robolectric host, where it is
 * absent. It offers KeyStore "AndroidKeyStore" (load(null), containsAlias, getKey) and KeyGenerator
 * "AES", which makes a real random AES key from a KeyGenParameterSpec and keeps it under its alias
 * for the life of the process. Keys are ordinary in-memory keys, not hardware-backed ones.
 */
package org.calriro.core.host;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Host stand-in for the Android keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new AesGenerator();
            }
        });
    }

    /**
     * Adds the provider at the end of the list, as the platform does. Security is JVM-wide while
     * Robolectric loads this class once per sandbox, so the first sandbox's provider serves them
     * all; addProvider refuses a second provider of the same name, which makes this idempotent.
     */
    public static void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private static final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            if (stream != null) throw new IllegalArgumentException("AndroidKeyStore loads from null only");
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
            throws KeyStoreException {
            throw new KeyStoreException("Not offered by the stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
            throws KeyStoreException {
            throw new KeyStoreException("Not offered by the stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate)
            throws KeyStoreException {
            throw new KeyStoreException("Not offered by the stand-in");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("Not offered by the stand-in");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }
    }

    private static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits;
        private SecureRandom random;

        /**
         * The spec may be a KeyGenParameterSpec of another sandbox's class loader than this
         * provider's, so its alias and key size are read by name instead of by a cast.
         */
        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException {
            if (spec == null) throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            try {
                Object name = spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (!(name instanceof String) || ((String) name).isEmpty()) {
                    throw new InvalidAlgorithmParameterException("Key alias required");
                }
                // The platform's default AES size when the spec names none (-1).
                if (size < 0) size = 128;
                if (size != 128 && size != 192 && size != 256) {
                    throw new InvalidAlgorithmParameterException("Unsupported AES key size: " + size);
                }
                alias = (String) name;
                bits = size;
                random = secureRandom != null ? secureRandom : new SecureRandom();
            } catch (ReflectiveOperationException | ClassCastException error) {
                throw new InvalidAlgorithmParameterException("Not a KeyGenParameterSpec: " + spec, error);
            }
        }

        @Override
        protected void engineInit(SecureRandom secureRandom) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom secureRandom) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("Not initialised");
            byte[] material = new byte[bits / 8];
            random.nextBytes(material);
            SecretKey key = new SecretKeySpec(material, "AES");
            KEYS.put(alias, key);
            return key;
        }
    }
}
