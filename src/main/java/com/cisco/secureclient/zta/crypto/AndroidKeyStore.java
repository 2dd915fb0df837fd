/*
 * Wraps the Android Keystore and the system CA store behind static methods. They create EC key
 * pairs, export public keys, sign digests the caller supplies, attach a certificate chain to a key
 * and read it back, and check server certificate chains. Each keystore method checks its arguments
 * and then calls loadKeystore, which loads the shared mKeyStore once and reuses it after that.
 * VerifyServerCertificate instead builds a shared system trust manager on first use. The usual key
 * lifecycle is GenerateKeyPair, then GetPublicKey, then ImportCertChainForIdentity with the issued
 * chain, and then GetCertChain and SignHash on the same alias. Errors come back as null, false or
 * an empty array rather than as exceptions.
 */
package com.cisco.secureclient.zta.crypto;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import com.cisco.common.logging.AppLog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class AndroidKeyStore {

    /**
     * Null until loadKeystore succeeds. After that it is the single store through which every key
     * method reads and writes entries.
     */
    private static KeyStore mKeyStore = null;
    /**
     * Used only after the chain is trusted. It matches the server name against the leaf
     * certificate and throws SSLException on a mismatch.
     */
    private static final StrictHostnameVerifier mHostnameVerifier = new StrictHostnameVerifier();
    /**
     * Built once from the system CA store by initSystemTrustManager and reused by every later
     * VerifyServerCertificate call.
     */
    private static X509TrustManager mSystemTrustMgr = null;

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";

    /**
     * Synchronized on the class, so concurrent first calls load one store, not two. A store that
     * has already loaded is returned at once.
     */
    private static synchronized boolean loadKeystore() {
        if (mKeyStore != null) {
            return true;
        }

        try {
            mKeyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
            mKeyStore.load(null);

            return true;
        } catch (Exception ex) {
            // Reset so that a later call retries the load instead of keeping a store that failed
            // to load.
            mKeyStore = null;
            AppLog.error(AndroidKeyStore.class, "Android Keystore failed to load", ex);
        }

        return false;
    }

    /**
     * Returns false and leaves mSystemTrustMgr null when building fails, so the next verification
     * tries again.
     */
    private static boolean initSystemTrustManager() {
        if (mSystemTrustMgr != null)
            return true;

        try {
            // Load our system certificate trust store
            KeyStore rootStore = KeyStore.getInstance("AndroidCAStore");
            rootStore.load(null, null);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            tmf.init(rootStore);

            // Initialize our system trust manager from the trust manager factory
            TrustManager[] trustMgrs = tmf.getTrustManagers();
            // Only the first trust manager from the factory is used, and only when it is an
            // X509TrustManager.
            if ((trustMgrs == null) || (trustMgrs.length == 0) || !(trustMgrs[0] instanceof X509TrustManager)) {
                AppLog.error(AndroidKeyStore.class, "Unable to get X509TrustManager");
                return false;
            }

            mSystemTrustMgr = (X509TrustManager) trustMgrs[0];
            return true;
        } catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "Error initializing system trust manager", ex);
        }

        return false;
    }

    //return the alias if success, otherwise return null
    public static String GenerateKeyPair(String alias) {
        // The store is loaded before the alias is chosen because the uniqueness loop below queries
        // it.
        if (!loadKeystore()) {
            return null;
        }

        try {
            //check alias is null or empty, and generate a unique one
            if(alias == null || alias.isEmpty()) {
                // Build a unique alias not already in the store
                do {
                    // An empty or null alias is replaced by a random UUID, redrawn until no
                    // existing entry uses it.
                    alias = UUID.randomUUID().toString();
                }
                while (mKeyStore.containsAlias(alias));
            }

            // We are generating ECC keys and storing in Keystore
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC",
                    KEYSTORE_PROVIDER);

            // The key has no digest and no padding, so SignHash can sign a hash the caller
            // computed beforehand. StrongBox backing is requested first.
            KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(
                    alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_SIGN)
                    .setDigests(KeyProperties.DIGEST_NONE)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(false)
                    .setIsStrongBoxBacked(true);

            KeyGenParameterSpec spec = specBuilder.build();

            try {
                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();
            } catch (StrongBoxUnavailableException ex) {

                AppLog.info(AndroidKeyStore.class, "StrongBox unavailable, using TEE instead");

                // Reuses the same builder with only StrongBox turned off, so the fallback key
                // keeps every other parameter. A second failure reaches the outer catch and
                // returns null.
                specBuilder.setIsStrongBoxBacked(false);
                spec = specBuilder.build();
                keyPairGenerator.initialize(spec);
                keyPairGenerator.generateKeyPair();
            }

            return alias;
        } catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "GenerateKeyPair exception", ex);
        }

        return null;
    }

    public static byte[] GetPublicKey(String alias) {
        if ((alias == null) || alias.isEmpty()) {
            AppLog.error(AndroidKeyStore.class, "GetPublicKey: Invalid alias");
            return null;
        }

        if (!loadKeystore()) {
            return null;
        }

        try {
            // The public key is taken from the certificate stored with the entry, so an unknown
            // alias gives null here.
            Certificate cert = mKeyStore.getCertificate(alias);
            if (cert == null) {
                AppLog.error(AndroidKeyStore.class, "GetPublicKey: Null certificate");
                return null;
            }

            return cert.getPublicKey().getEncoded();
        } catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "GetPublicKey exception", ex);
        }

        return null;
    }

    public static byte[] SignHash(String alias, byte[] hash) {
        if ((alias == null) || alias.isEmpty()) {
            AppLog.error(AndroidKeyStore.class, "SignHash: Invalid alias");
            return null;
        }

        if (hash == null) {
            AppLog.error(AndroidKeyStore.class, "SignHash: Null hash");
            return null;
        }

        if (!loadKeystore()) {
            return null;
        }

        try {
            // Keystore keys have no password, hence null. An alias that holds a non-private key
            // fails the cast, and the catch handles it.
            PrivateKey privateKey = (PrivateKey) mKeyStore.getKey(alias, null);
            if (privateKey == null) {
                AppLog.error(AndroidKeyStore.class, "SignHash: Null key");
                return null;
            }

            // Only EC keys are signed. Any other algorithm falls through to return null without a
            // log entry.
            if (privateKey.getAlgorithm().equals("EC") || privateKey.getAlgorithm().equals("ECDSA")) {
                // NONEwithECDSA signs the given bytes as they are, which matches the DIGEST_NONE
                // key spec. The result is a DER-encoded ECDSA signature.
                Signature signature = Signature.getInstance("NONEwithECDSA");
                signature.initSign(privateKey);
                signature.update(hash);
                return signature.sign();
            }
        } catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "SignHash exception", ex);
        }

        return null;
    }

    public static boolean ImportCertChainForIdentity(String alias, byte[] certChain) {
        if ((alias == null) || alias.isEmpty()) {
            AppLog.error(AndroidKeyStore.class, "ImportCertChainForIdentity: Invalid alias");
            return false;
        }

        if ((certChain == null) || (certChain.length == 0)) {
            AppLog.error(AndroidKeyStore.class, "ImportCertChainForIdentity: no blob to import");
            return false;
        }

        if (!loadKeystore()) {
            return false;
        }

        try {
            // The existing key is fetched so it can be stored again together with the chain.
            // Without a key from GenerateKeyPair the import returns false.
            PrivateKey privateKey = (PrivateKey) mKeyStore.getKey(alias, null);
            if (privateKey == null) {
                AppLog.error(AndroidKeyStore.class, "ImportCertChainForIdentity: no private key");
                return false;
            }

            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(certChain);

            // Parses every certificate in the blob in order. setKeyEntry treats the first one as
            // the key's own certificate.
            Certificate[] certs = certFactory.generateCertificates(in).toArray(new Certificate[0]);
            mKeyStore.setKeyEntry(alias, privateKey, null, certs);

            return true;
        } catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "ImportCertChainForIdentity exception", ex);
        }

        return false;
    }

    public static String[] EnumerateAliases() {

        // A store that fails to load gives null, while an error after loading gives an empty
        // array.
        if (!loadKeystore()) {
            return null;
        }

        try {
            return Collections.list(mKeyStore.aliases()).toArray(new String[0]);
        } catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "EnumerateAliases exception", ex);
        }

        return new String[0];
    }

    public static String GetCertChain(String alias) {
        if ((alias == null) || alias.isEmpty()) {
            AppLog.error(AndroidKeyStore.class, "GetCertChain: Invalid alias");
            return null;
        }

        if (!loadKeystore()) {
            return null;
        }

        Base64.Encoder encoder = Base64.getEncoder();
        StringBuilder sb = new StringBuilder();

        try {
            // An unknown alias gives a null chain. The loop then throws, and the catch returns
            // null.
            Certificate[] certs = mKeyStore.getCertificateChain(alias);
            for (Certificate cert : certs) {
                // Markers and Base64 are joined with no line breaks, so two certificates become
                // BEGIN…data…END followed at once by BEGIN…data…END.
                sb.append(BEGIN_CERT);
                sb.append(encoder.encodeToString(cert.getEncoded()));
                sb.append(END_CERT);
            }
        } catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "GetCertChain exception", ex);

            return null;
        }

        return sb.toString();
    }

    public static boolean DeleteAlias(String alias) {
        if ((alias == null) || alias.isEmpty()) {
            AppLog.error(AndroidKeyStore.class, "DeleteAlias: Invalid alias");
            return false;
        }

        if (!loadKeystore()) {
            return false;
        }

        try {
            mKeyStore.deleteEntry(alias);
            return true;
        } catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "DeleteAlias exception", ex);
        }

        return false;
    }

    public static boolean VerifyServerCertificate(String serverName, byte[] certChain) {
        if ((serverName == null) || serverName.isEmpty()) {
            AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate: Invalid server name");
            return false;
        }

        if ((certChain == null) || (certChain.length == 0)) {
            AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate: no cert chain");
            return false;
        }

        // This check uses only the system trust manager, so loadKeystore is not called here.
        if (!initSystemTrustManager()) {
            return false;
        }

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(certChain);

            // The chain keeps its order from the blob, so certs[0] must be the server's leaf
            // certificate for the hostname check.
            X509Certificate[] certs = certFactory.generateCertificates(in).toArray(new X509Certificate[0]);

            // The auth type is fixed to RSA. A chain that does not lead to a system CA throws
            // CertificateException.
            mSystemTrustMgr.checkServerTrusted(certs, "RSA");

            // Runs only after the chain is trusted, so a hostname mismatch is reported only for
            // chains that are otherwise valid.
            mHostnameVerifier.verify(serverName, certs[0]);

            return true;
        }
        catch (IllegalArgumentException ex) {
            // checkServerTrusted() may return this exception if null is passed as a parameter
            AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate: Illegal argument passed into checkServerTrusted", ex);
        }
        catch (CertificateException ex) {

            Throwable cause;
            // Logs the first cause it recognises, starting from the outside. For example, a
            // CertPathValidatorException that wraps CertificateExpiredException is logged as an
            // invalid chain.
            for (cause = ex.getCause(); cause != null; cause = cause.getCause()) {
                if (cause instanceof CertificateExpiredException) {
                    AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate: Certificate has expired. " + cause);
                    break;
                }
                else if (cause instanceof CertificateNotYetValidException) {
                    AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate: Certificate is not valid yet. " + cause);
                    break;
                }
                else if (cause instanceof CertPathValidatorException) {
                    AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate: Certificate chain could not be validated. " + cause);
                    break;
                }
            }

            // cause is null only when no match was found, and only then is the generic message
            // logged.
            if (cause == null) {
                AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate: Certificate exception", ex);
            }
        }
        catch (SSLException ex) {
            AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate: Certificate hostname did not match server name. " + ex);
        }
        catch (Exception ex) {
            AppLog.error(AndroidKeyStore.class, "VerifyServerCertificate Unexpected exception", ex);
        }

        return false;
    }
}
