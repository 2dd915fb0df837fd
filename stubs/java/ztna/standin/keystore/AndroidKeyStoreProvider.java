/*
 * Stand-in, in this project's stubs/, for Android's keystore provider "AndroidKeyStore" (which
 * Robolectric lacks), as com.cisco.secureclient.zta.crypto.AndroidKeyStore uses it:
 *   KeyStore "AndroidKeyStore"   the device's keys, in memory and fresh for each run (one store
 *                                per Application, as Agent keeps one agent per Application)
 *   KeyPairGenerator "EC"        a P-256 key pair under a KeyGenParameterSpec's alias with a
 *                                self-signed certificate, as Android makes; no StrongBox here
 *   KeyStore "AndroidCAStore"    the system CAs: the JVM's trusted certificates
 * The host installs it for every run (Host.startServices). Certificates are made with BouncyCastle.
 */
package ztna.standin.keystore;

import android.app.ActivityThread;
import android.app.Application;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.StrongBoxUnavailableException;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * Registers two key stores and an EC key pair generator under one provider. Both stores share a
 * map-backed base class that serves lookups and writes. The key store keeps one map for each
 * current Application. The CA store fills its own map when loaded. The generator self-signs a
 * fresh P-256 pair and puts it into the key store under the spec's alias.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    public AndroidKeyStoreProvider() {
        super(NAME, "1", "stand-in for Android's keystore provider");
        put("KeyStore.AndroidKeyStore", Keys.class.getName());
        put("KeyStore.AndroidCAStore", CaStore.class.getName());
        put("KeyPairGenerator.EC", EcGenerator.class.getName());
    }

    /** A new P-256 key pair, from the providers ahead of this one (also the service stand-in's CA key). */
    public static KeyPair p256() throws GeneralSecurityException {
        KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
        ec.initialize(new ECGenParameterSpec("secp256r1"));
        return ec.generateKeyPair();
    }

    /** An X.509 certificate of subject's key, signed (SHA256withECDSA) with the issuer's key. */
    public static X509Certificate certificate(X500Principal issuer, PrivateKey issuerKey, BigInteger serial,
            Date notBefore, Date notAfter, X500Principal subject, PublicKey key) throws GeneralSecurityException {
        try {
            return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(issuer, serial,
                    notBefore, notAfter, subject, key).build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
        } catch (OperatorCreationException e) {
            throw new GeneralSecurityException(e);
        }
    }

    /** An entry: a key and its certificate chain, or (no key) a trusted certificate. */
    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Date created = new Date();

        Entry(Key key, Certificate... chain) {
            this.key = key;
            this.chain = chain.clone();
        }
    }

    /** A store over its entries. */
    private abstract static class Store extends KeyStoreSpi {
        abstract Map<String, Entry> entries();

        private Entry entry(String alias) {
            return alias == null ? null : entries().get(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry e = entry(alias);
            // Returns the stored software key itself, so its encoded bytes can be read, unlike
            // Android, where getEncoded of a keystore private key gives null.
            return e == null ? null : e.key;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry e = entry(alias);
            return e == null || e.key == null ? null : e.chain.clone();
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry e = entry(alias);
            return e == null || e.chain.length == 0 ? null : e.chain[0];
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry e = entry(alias);
            return e == null ? null : e.created;
        }

        /** Android's setKeyEntry with the entry's own key replaces the chain and keeps the key. */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            entries().put(alias, new Entry(key, chain == null ? new Certificate[0] : chain));
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded keys are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            entries().put(alias, new Entry(null, cert));
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries().remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(new ArrayList<>(entries().keySet()));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entry(alias) != null;
        }

        @Override
        public int engineSize() {
            return entries().size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            Entry e = entry(alias);
            return e != null && e.key != null;
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            Entry e = entry(alias);
            return e != null && e.key == null;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            for (Map.Entry<String, Entry> e : entries().entrySet()) {
                if (e.getValue().chain.length > 0 && e.getValue().chain[0].equals(cert)) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the store lives in memory");
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
        }
    }

    /** "AndroidKeyStore": the run's keys (a new Application, a new store). */
    public static final class Keys extends Store {
        private static Application sApp;
        private static Map<String, Entry> sEntries;

        @Override
        Map<String, Entry> entries() {
            synchronized (Keys.class) {
                Application app = ActivityThread.currentApplication();
                if (sEntries == null || sApp != app) {
                    sApp = app;
                    sEntries = new ConcurrentHashMap<>();
                }
                return sEntries;
            }
        }
    }

    /** "AndroidCAStore": the JVM's trusted CAs as certificate entries, read on load. */
    public static final class CaStore extends Store {
        private final Map<String, Entry> mEntries = new ConcurrentHashMap<>();

        @Override
        Map<String, Entry> entries() {
            return mEntries;
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        for (X509Certificate ca : ((X509TrustManager) tm).getAcceptedIssuers()) {
                            mEntries.put("system:" + mEntries.size(), new Entry(null, ca));
                        }
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IOException("no system CAs", e);
            }
        }
    }

    /** KeyPairGenerator "EC" of this provider, initialised with a KeyGenParameterSpec. */
    public static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec mSpec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new InvalidParameterException("a KeyGenParameterSpec is needed");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");
            }
            mSpec = (KeyGenParameterSpec) params;
        }

        /** The pair goes into the store under the spec's alias with its self-signed certificate. */
        @Override
        public KeyPair generateKeyPair() {
            if (mSpec == null) {
                throw new IllegalStateException("not initialised");
            }
            if (mSpec.isStrongBoxBacked()) {
                throw new StrongBoxUnavailableException("this device has no StrongBox");
            }
            try {
                // Only the spec's alias, certificate subject, serial and validity are used. Its
                // key size, curve, purposes, digests and user-authentication rules are ignored, so
                // the key works for any operation, unlike Android, which enforces them.
                KeyPair pair = p256();
                X500Principal subject = mSpec.getCertificateSubject();
                X509Certificate cert = certificate(subject, pair.getPrivate(), mSpec.getCertificateSerialNumber(),
                        mSpec.getCertificateNotBefore(), mSpec.getCertificateNotAfter(), subject, pair.getPublic());
                new Keys().entries().put(mSpec.getKeystoreAlias(), new Entry(pair.getPrivate(), cert));
                return pair;
            } catch (GeneralSecurityException e) {
                throw new ProviderException("key pair generation failed", e);
            }
        }
    }
}
