/*
 * Stand-in, in this project's stubs/, for the native library libcsc_zta_api.so: ZtnaApi's
 * `external fun ztna_api_*` come here through stubs/native/ztna_jni.c. Every call answers a
 * ZtnaApiResult code; what follows from it goes to the ZtnaApi's on...CB callbacks as JSON.
 * The state is the one Agent's (shared with AgentStandIn).
 */
package ztna.standin;

import com.cisco.secureclient.zta.api.CancelEnrollment;
import com.cisco.secureclient.zta.api.CertificateRenewalStatus;
import com.cisco.secureclient.zta.api.CertificateState;
import com.cisco.secureclient.zta.api.CertificateStatus;
import com.cisco.secureclient.zta.api.CertificateUrns;
import com.cisco.secureclient.zta.api.ConfigSyncStatus;
import com.cisco.secureclient.zta.api.DataplaneAuthReply;
import com.cisco.secureclient.zta.api.Enrollment;
import com.cisco.secureclient.zta.api.EnrollmentAuthReply;
import com.cisco.secureclient.zta.api.EnrollmentAuthRequest;
import com.cisco.secureclient.zta.api.EnrollmentStatus;
import com.cisco.secureclient.zta.api.EnrollmentSubStatus;
import com.cisco.secureclient.zta.api.HwKeyStoreAvailability;
import com.cisco.secureclient.zta.api.InitiateEnrollment;
import com.cisco.secureclient.zta.api.InitiateReEnrollment;
import com.cisco.secureclient.zta.api.InitiateUnenrollment;
import com.cisco.secureclient.zta.api.PerformConfigSync;
import com.cisco.secureclient.zta.api.ServerConnectivity;
import com.cisco.secureclient.zta.api.UnenrollmentStatus;
import com.cisco.secureclient.zta.api.UnenrollmentSubStatus;
import com.cisco.secureclient.zta.api.ZtnaApi;
import com.cisco.secureclient.zta.api.ZtnaApiResult;
import com.cisco.secureclient.zta.crypto.AndroidKeyStore;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.security.auth.x500.X500Principal;

import ztna.standin.keystore.AndroidKeyStoreProvider;

public final class ApiStandIn {
    static final String COOKIE_NAME = "ztna_enrollment";
    private static final long YEAR = 365L * 24 * 3600;
    private static final X500Principal CA_NAME = new X500Principal("CN=ZTA service stand-in CA");
    private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
    private static final String END_CERT = "-----END CERTIFICATE-----";

    /** The service's CA (in memory, made on first use), which issues the enrollments' certificates. */
    private static KeyPair sCaKey;
    private static X509Certificate sCa;

    private interface Call<T> {
        ZtnaApiResult run(Agent agent, T request) throws IOException, GeneralSecurityException;
    }

    private ApiStandIn() {
    }

    public static boolean ztna_api_create(ZtnaApi self) {
        Agent agent = Agent.get();
        synchronized (agent) {
            agent.api = self;
            agent.apiStarted = false;
            agent.pending = null;
            agent.info("API created");
        }
        return true;
    }

    public static void ztna_api_delete(ZtnaApi self) {
        Agent agent = Agent.get();
        synchronized (agent) {
            if (agent.api == self) {
                agent.api = null;
                agent.apiStarted = false;
                agent.pending = null;
                agent.info("API deleted");
            }
        }
    }

    public static int ztna_api_start(ZtnaApi self) {
        Agent agent = Agent.get();
        synchronized (agent) {
            if (agent.api != self) {
                return ZtnaApiResult.NotInitialized.getResult();
            }
            agent.apiStarted = true;
            agent.info("API started");
            agent.sendStatus();
            return ZtnaApiResult.Success.getResult();
        }
    }

    public static int ztna_api_stop(ZtnaApi self) {
        Agent agent = Agent.get();
        synchronized (agent) {
            if (agent.api != self) {
                return ZtnaApiResult.NotInitialized.getResult();
            }
            if (!agent.apiStarted) {
                return ZtnaApiResult.InvalidState.getResult();
            }
            agent.apiStarted = false;
            agent.pending = null;
            agent.info("API stopped");
            return ZtnaApiResult.Success.getResult();
        }
    }

    public static int ztna_api_initiate_enrollment(ZtnaApi self, String json) {
        return call(self, "initiate_enrollment", json, InitiateEnrollment.class, ApiStandIn::initiateEnrollment);
    }

    public static int ztna_api_initiate_reenrollment(ZtnaApi self, String json) {
        return call(self, "initiate_reenrollment", json, InitiateReEnrollment.class, ApiStandIn::initiateReenrollment);
    }

    public static int ztna_api_cancel_enrollment(ZtnaApi self, String json) {
        return call(self, "cancel_enrollment", json, CancelEnrollment.class, ApiStandIn::cancelEnrollment);
    }

    public static int ztna_api_enrollment_auth_reply(ZtnaApi self, String json) {
        return call(self, "enrollment_auth_reply", json, EnrollmentAuthReply.class, ApiStandIn::enrollmentAuthReply);
    }

    public static int ztna_api_perform_config_sync(ZtnaApi self, String json) {
        return call(self, "perform_config_sync", json, PerformConfigSync.class, ApiStandIn::performConfigSync);
    }

    public static int ztna_api_initiate_unenrollment(ZtnaApi self, String json) {
        return call(self, "initiate_unenrollment", json, InitiateUnenrollment.class, ApiStandIn::initiateUnenrollment);
    }

    public static int ztna_api_dataplane_auth_reply(ZtnaApi self, String json) {
        return call(self, "dataplane_auth_reply", json, DataplaneAuthReply.class,
                (agent, reply) -> agent.dataplane.authReply(reply));
    }

    /** A request of the started API: its JSON parsed, then run under the agent's lock. */
    private static <T> int call(ZtnaApi self, String name, String json, Class<T> type, Call<T> body) {
        Agent agent = Agent.get();
        synchronized (agent) {
            agent.verbose(name + " " + json);
            T request = parse(json, type);
            ZtnaApiResult result;
            if (agent.api != self || !agent.apiStarted) {
                result = ZtnaApiResult.NotInitialized;
            } else if (request == null) {
                result = ZtnaApiResult.BadParameter;
            } else {
                try {
                    result = body.run(agent, request);
                } catch (IOException | GeneralSecurityException e) {
                    agent.error(name + " failed", e);
                    result = ZtnaApiResult.Unexpected;
                }
            }
            agent.info(name + ": " + result);
            return result.getResult();
        }
    }

    private static <T> T parse(String json, Class<T> type) {
        try {
            return json == null || json.isEmpty() ? null : AgentFiles.GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    private static ZtnaApiResult initiateEnrollment(Agent agent, InitiateEnrollment request) {
        AgentFiles.Choice choice = agent.files().choice(request.getEnrollmentChoiceId());
        if (choice == null) {
            agent.sendEnrollmentStatus(EnrollmentStatus.Error, EnrollmentSubStatus.InvalidChoiceId, "",
                    request.getEnrollmentContext());
            return ZtnaApiResult.NotFound;
        }
        return startAuth(agent, UUID.randomUUID().toString(), choice.choice.getId(), false,
                request.getEnrollmentContext());
    }

    private static ZtnaApiResult initiateReenrollment(Agent agent, InitiateReEnrollment request) {
        AgentFiles.Record record = agent.files().enrollment(request.getEnrollmentId());
        if (record == null) {
            agent.sendEnrollmentStatus(EnrollmentStatus.Error, EnrollmentSubStatus.InvalidEnrollmentId,
                    request.getEnrollmentId(), request.getEnrollmentContext());
            return ZtnaApiResult.NotFound;
        }
        return startAuth(agent, record.enrollment.getId(), record.choiceId, true, request.getEnrollmentContext());
    }

    /** Status started, then the sign-in the user has to go through. */
    private static ZtnaApiResult startAuth(Agent agent, String id, String choiceId, boolean renew, String context) {
        Agent.Pending pending = new Agent.Pending();
        pending.enrollmentId = id;
        pending.choiceId = choiceId;
        pending.renew = renew;
        pending.context = context;
        agent.pending = pending;
        agent.sendEnrollmentStatus(EnrollmentStatus.Started, EnrollmentSubStatus.None, id, context);

        String query = "?enrollment_id=" + encode(id);
        EnrollmentAuthRequest request = new EnrollmentAuthRequest();
        request.setVersion(Agent.VERSION);
        request.setEnrollmentId(id);
        request.setStartUrl(Agent.signInUrl() + "/enroll" + query + "&choice_id=" + encode(choiceId));
        request.setEndUrl(Agent.signInUrl() + "/enroll/complete" + query);
        request.setCookieName(COOKIE_NAME);
        request.setEnrollmentContext(context);
        agent.sendEnrollmentAuthRequest(request);
        return ZtnaApiResult.Success;
    }

    private static ZtnaApiResult cancelEnrollment(Agent agent, CancelEnrollment request) {
        Agent.Pending pending = agent.pending;
        if (pending == null || !pending.enrollmentId.equals(request.getEnrollmentId())) {
            agent.sendEnrollmentStatus(EnrollmentStatus.Error, EnrollmentSubStatus.InvalidEnrollmentId,
                    request.getEnrollmentId(), "");
            return ZtnaApiResult.NotFound;
        }
        agent.pending = null;
        agent.sendEnrollmentStatus(EnrollmentStatus.Complete, EnrollmentSubStatus.Cancelled,
                pending.enrollmentId, pending.context);
        return ZtnaApiResult.Success;
    }

    /** The sign-in's cookie names the user; none means the user did not authenticate. */
    private static ZtnaApiResult enrollmentAuthReply(Agent agent, EnrollmentAuthReply reply)
            throws IOException, GeneralSecurityException {
        Agent.Pending pending = agent.pending;
        if (pending == null || !pending.enrollmentId.equals(reply.getEnrollmentId())) {
            agent.sendEnrollmentStatus(EnrollmentStatus.Error, EnrollmentSubStatus.InvalidEnrollmentId,
                    reply.getEnrollmentId(), "");
            return ZtnaApiResult.NotFound;
        }
        agent.pending = null;
        String id = pending.enrollmentId;
        String user = reply.getEnrollmentCookie();
        AgentFiles files = agent.files();
        AgentFiles.Record record = pending.renew ? files.enrollment(id) : new AgentFiles.Record();

        if (user == null || user.isEmpty()) {
            agent.sendEnrollmentStatus(EnrollmentStatus.Error, EnrollmentSubStatus.UserAuthenticationError,
                    id, pending.context);
            if (pending.renew && record != null) {
                CertificateStatus cert = record.enrollment.getCertificateStatus();
                cert.setLastRenewalAttemptTime(Agent.now());
                cert.setFailedRenewalAttemptCnt(cert.getFailedRenewalAttemptCnt() + 1);
                files.writeEnrollment(record);
                agent.sendStatus();
            }
            return ZtnaApiResult.Success;
        }

        if (pending.renew) {
            if (record == null) {
                agent.sendEnrollmentStatus(EnrollmentStatus.Error, EnrollmentSubStatus.InvalidEnrollmentId,
                        id, pending.context);
                return ZtnaApiResult.NotFound;
            }
            record.enrollment.getCertificateStatus().setLastRenewalAttemptTime(Agent.now());
            if (!issueCertificate(agent, pending, record.enrollment.getCertificateStatus(), user)) {
                return ZtnaApiResult.Success;
            }
            files.writeEnrollment(record);
        } else {
            AgentFiles.Choice choice = files.choice(pending.choiceId);
            if (choice == null) {
                agent.sendEnrollmentStatus(EnrollmentStatus.Error, EnrollmentSubStatus.InvalidChoiceId,
                        id, pending.context);
                return ZtnaApiResult.NotFound;
            }
            Enrollment enrollment = new Enrollment();
            enrollment.setState("enrolled");
            enrollment.setId(id);
            enrollment.setType(String.valueOf(choice.choice.getType()));
            enrollment.setLabel(String.valueOf(choice.choice.getLabel()));
            ConfigSyncStatus sync = enrollment.getConfigSyncStatus();
            sync.setLastConfigSyncSuccess(Agent.now());
            sync.setServerConnectivity(ServerConnectivity.Ok);
            if (!issueCertificate(agent, pending, enrollment.getCertificateStatus(), user)) {
                return ZtnaApiResult.Success;
            }
            record.enrollment = enrollment;
            record.choiceId = pending.choiceId;
            files.writeEnrollment(record);
            files.writeCachedConfig(id, choice.ztnaConfig);
        }
        agent.sendEnrollmentStatus(EnrollmentStatus.Complete, EnrollmentSubStatus.Success, id, pending.context);
        agent.sendStatus();
        agent.enrollmentsChanged();
        return ZtnaApiResult.Success;
    }

    /**
     * A certificate for the user on this device, good for a year. The agent makes the enrollment's
     * key pair (anew on re-enrollment) and signs a SHA-256 hash of its request (id, user, public
     * key); the service checks the signature and issues the key's certificate from its CA; the agent
     * imports it and reads the expiry back from the keystore. With no AndroidKeyStore the helpers
     * answer null and enrollment goes on without a key. False: a bad signature or no certificate
     * (certificate enrollment error, already sent).
     */
    private static boolean issueCertificate(Agent agent, Agent.Pending pending, CertificateStatus cert, String user)
            throws GeneralSecurityException {
        String id = pending.enrollmentId;
        long expiry = Agent.now() + YEAR;
        byte[] key = AndroidKeyStore.GenerateKeyPair(id) != null ? AndroidKeyStore.GetPublicKey(id) : null;
        agent.hwKeyStore = key != null ? HwKeyStoreAvailability.Ok : HwKeyStoreAvailability.NotSupported;
        agent.info("key pair for " + id + ": " + (key != null ? "made" : "not made"));
        if (key != null) {
            byte[] request = (id + "\n" + user + "\n" + Base64.getEncoder().encodeToString(key))
                    .getBytes(StandardCharsets.UTF_8);
            byte[] signature = AndroidKeyStore.SignHash(id, MessageDigest.getInstance("SHA-256").digest(request));
            byte[] issued = serviceIssues(id, key, request, signature, expiry);
            String chain = issued != null && AndroidKeyStore.ImportCertChainForIdentity(id, issued)
                    ? AndroidKeyStore.GetCertChain(id) : null;
            if (chain == null) {
                agent.sendEnrollmentStatus(EnrollmentStatus.Error, EnrollmentSubStatus.CertificateEnrollmentError,
                        id, pending.context);
                return false;
            }
            int start = chain.indexOf(BEGIN_CERT) + BEGIN_CERT.length();
            byte[] leaf = Base64.getDecoder().decode(chain.substring(start, chain.indexOf(END_CERT, start)));
            expiry = ((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(leaf))).getNotAfter().getTime() / 1000;
        }
        cert.setCertificateExpirationTime(expiry);
        cert.setCertificateState(CertificateState.Ok);
        cert.setCertificateRenewalStatus(CertificateRenewalStatus.Ok);
        cert.setFailedRenewalAttemptCnt(0);
        CertificateUrns urns = cert.getCertificateUrns();
        urns.setUserName(user);
        urns.setUserId(UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString());
        urns.setZtnaDeviceId(agent.deviceId());
        return true;
    }

    /**
     * The service's side: the request's signature checked against its public key, then the key's
     * certificate for the enrollment (expiring at expiry) and the CA's, DER one after the other;
     * null for a bad signature.
     */
    private static byte[] serviceIssues(String id, byte[] key, byte[] request, byte[] signature, long expiry)
            throws GeneralSecurityException {
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
        Signature check = Signature.getInstance("SHA256withECDSA");
        check.initVerify(publicKey);
        check.update(request);
        try {
            if (signature == null || !check.verify(signature)) {
                return null;
            }
        } catch (SignatureException e) {
            return null;
        }
        if (sCa == null) {
            sCaKey = AndroidKeyStoreProvider.p256();
            sCa = AndroidKeyStoreProvider.certificate(CA_NAME, sCaKey.getPrivate(), BigInteger.ONE, new Date(),
                    new Date((Agent.now() + 10 * YEAR) * 1000), CA_NAME, sCaKey.getPublic());
        }
        X509Certificate issued = AndroidKeyStoreProvider.certificate(CA_NAME, sCaKey.getPrivate(),
                new BigInteger(63, new SecureRandom()), new Date(), new Date(expiry * 1000),
                new X500Principal("CN=" + id), publicKey);
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.writeBytes(issued.getEncoded());
        der.writeBytes(sCa.getEncoded());
        return der.toByteArray();
    }

    /** Fetches the choice's rules again; fails while the agent was told there is no network. */
    private static ZtnaApiResult performConfigSync(Agent agent, PerformConfigSync request) throws IOException {
        AgentFiles files = agent.files();
        AgentFiles.Record record = files.enrollment(request.getEnrollmentId());
        if (record == null) {
            return ZtnaApiResult.NotFound;
        }
        ConfigSyncStatus sync = record.enrollment.getConfigSyncStatus();
        AgentFiles.Choice choice = files.choice(record.choiceId);
        if (!agent.networkUp || choice == null) {
            sync.setFailCntSinceLastSyncSuccess(sync.getFailCntSinceLastSyncSuccess() + 1);
            // No choice to sync from: the service no longer offers what this enrollment came from.
            sync.setServerConnectivity(agent.networkUp ? ServerConnectivity.BadResponse
                    : ServerConnectivity.Unreachable);
        } else {
            files.writeCachedConfig(record.enrollment.getId(), choice.ztnaConfig);
            sync.setLastConfigSyncSuccess(Agent.now());
            sync.setFailCntSinceLastSyncSuccess(0);
            sync.setServerConnectivity(ServerConnectivity.Ok);
        }
        files.writeEnrollment(record);
        agent.sendStatus();
        agent.enrollmentsChanged();
        return ZtnaApiResult.Success;
    }

    private static ZtnaApiResult initiateUnenrollment(Agent agent, InitiateUnenrollment request) {
        AgentFiles files = agent.files();
        String id = request.getEnrollmentId();
        String context = request.getEnrollmentContext();
        if (files.enrollment(id) == null) {
            agent.sendUnenrollmentStatus(UnenrollmentStatus.Error, UnenrollmentSubStatus.InvalidEnrollmentId,
                    id, context);
            return ZtnaApiResult.NotFound;
        }
        agent.sendUnenrollmentStatus(UnenrollmentStatus.Started, UnenrollmentSubStatus.Success, id, context);
        files.deleteEnrollment(id);
        AndroidKeyStore.DeleteAlias(id);
        if (agent.pending != null && agent.pending.enrollmentId.equals(id)) {
            agent.pending = null;
        }
        agent.dataplane.enrollmentRemoved(id, files.enrollments().isEmpty());
        agent.sendUnenrollmentStatus(UnenrollmentStatus.Complete, UnenrollmentSubStatus.Success, id, context);
        agent.sendStatus();
        agent.enrollmentsChanged();
        return ZtnaApiResult.Success;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}
