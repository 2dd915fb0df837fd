/*
 * Part of the stand-ins, in this project's stubs/, for the native libraries libcsc_zta_api.so and
 * libcsc_zta_agent.so: the one agent both of them stand in for. Its state is in memory (one agent
 * per process, that is per Application: a new Application, as each Robolectric test has, gets a
 * new agent) and in the app's files (AgentFiles). Every field is guarded by the Agent's monitor.
 *
 * Settings (Java system properties):
 *   ztna.standin.signin.url   base URL of the sign-in pages (default http://127.0.0.1:8080/signin)
 *   ztna.standin.vpn.address  the VPN interface address, ADDRESS or ADDRESS/PREFIX (default 100.64.0.1)
 */
package ztna.standin;

import android.app.ActivityThread;
import android.app.Application;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Log;

import com.cisco.common.network.AndroidNetworkEnv;
import com.cisco.common.network.NetInterface;
import com.cisco.common.utility.DeviceInfoManager;
import com.cisco.secureclient.zta.api.CertificateState;
import com.cisco.secureclient.zta.api.CertificateStatus;
import com.cisco.secureclient.zta.api.DataplaneNotification;
import com.cisco.secureclient.zta.api.EnrollmentAuthRequest;
import com.cisco.secureclient.zta.api.EnrollmentStatus;
import com.cisco.secureclient.zta.api.EnrollmentStatusNotification;
import com.cisco.secureclient.zta.api.EnrollmentSubStatus;
import com.cisco.secureclient.zta.api.HwKeyStoreAvailability;
import com.cisco.secureclient.zta.api.InterceptorConnectivity;
import com.cisco.secureclient.zta.api.StatusNotification;
import com.cisco.secureclient.zta.api.UnenrollmentStatus;
import com.cisco.secureclient.zta.api.UnenrollmentStatusNotification;
import com.cisco.secureclient.zta.api.UnenrollmentSubStatus;
import com.cisco.secureclient.zta.api.ZtnaApi;
import com.cisco.secureclient.zta.crypto.AndroidKeyStore;
import com.cisco.secureclient.zta.knox.ZtnaKnoxConfigurator;
import com.cisco.secureclient.zta.ui.configuration.CidrRule;
import com.cisco.secureclient.zta.ui.configuration.DomainRule;
import com.cisco.secureclient.zta.ui.configuration.Proxy;
import com.cisco.secureclient.zta.ui.configuration.ZtnaConfig;
import com.cisco.secureclient.zta.vpn.VpnInterceptorConfig;
import com.cisco.secureclient.zta.vpn.VpnSubnet;
import com.cisco.secureclient.zta.vpn.ZtnaVpnConfigurator;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Agent {
    static final String TAG = "csc_zta_agent";
    static final String VERSION = "1";
    static final String SIGNIN_URL_PROPERTY = "ztna.standin.signin.url";
    static final String VPN_ADDRESS_PROPERTY = "ztna.standin.vpn.address";

    private static Agent sAgent;

    /** An enrollment (or re-enrollment of an existing one) waiting for its auth reply. */
    static final class Pending {
        String enrollmentId;
        String choiceId;
        String context;
        boolean renew;
    }

    private final Application mApp;
    final Dataplane dataplane = new Dataplane(this);

    // The API's side: the ZtnaApi whose callbacks get the notifications.
    ZtnaApi api;
    boolean apiStarted;
    Pending pending;
    HwKeyStoreAvailability hwKeyStore = HwKeyStoreAvailability.Unknown;

    // The agent's side.
    boolean running;
    boolean networkUp = true;
    private volatile boolean mVerbose;
    private ZtnaKnoxConfigurator mKnox;
    private ZtnaVpnConfigurator mVpn;
    private InterceptorConnectivity mInterceptor = InterceptorConnectivity.Unknown;
    private boolean mIntercepting;
    private boolean mInterceptAgain;
    private String mInterceptedRules;
    private int mTunFd = -1;
    private final Map<String, String> mAcidex = new LinkedHashMap<>();

    private Agent(Application app) {
        mApp = app;
    }

    static synchronized Agent get() {
        Application app = ActivityThread.currentApplication();
        if (sAgent == null || sAgent.mApp != app) {
            sAgent = new Agent(app);
        }
        return sAgent;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** A variable of the agent's environment (what ZtnaApp sets with Os.setenv). */
    static String env(String name) {
        String value = Os.getenv(name);
        return value != null ? value : System.getenv(name);
    }

    /** The program data folder: ZTNA_PROG_DATA_PATH, else the app's files dir (ZtnaFiles' root). */
    AgentFiles files() {
        String path = env("ZTNA_PROG_DATA_PATH");
        File root = path != null && !path.isEmpty() ? new File(path)
                : mApp != null ? mApp.getFilesDir() : null;
        if (root == null) {
            throw new IllegalStateException("no program data folder: ZTNA_PROG_DATA_PATH unset, no application");
        }
        return new AgentFiles(this, root);
    }

    static String signInUrl() {
        String url = System.getProperty(SIGNIN_URL_PROPERTY, "http://127.0.0.1:8080/signin");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    // Logging: the agent's own lines, verbose ones only while verbose logging is on.

    void setVerbose(boolean verbose) {
        mVerbose = verbose;
    }

    void info(String message) {
        Log.i(TAG, message);
    }

    void verbose(String message) {
        if (mVerbose) {
            Log.v(TAG, message);
        }
    }

    void warn(String message) {
        Log.w(TAG, message);
    }

    void error(String message, Throwable t) {
        Log.e(TAG, message, t);
    }

    // Acidex data: what the agent reports about the device.

    void refreshAcidex() {
        mAcidex.clear();
        String id = env("ZTNA_DEVICE_ID");
        if (id == null || id.isEmpty()) {
            id = new DeviceInfoManager(mApp).GetDeviceID();
        }
        mAcidex.put("ZTNA_DEVICE_ID", id != null ? id : "");
        for (String name : new String[] {"ZTNA_DEVICE_NAME", "ZTNA_FRAMEWORK", "ZTNA_IS_CHROMEBOOK",
                "ZTNA_CHROMEOS_VERSION"}) {
            mAcidex.put(name, env(name));
        }
        NetInterface[] interfaces = AndroidNetworkEnv.enumerateNetworkInterfaces();
        mAcidex.put("interfaces", interfaces == null ? "" : Arrays.toString(interfaces));
        info("acidex data refreshed: " + mAcidex);
    }

    String deviceId() {
        if (mAcidex.isEmpty()) {
            refreshAcidex();
        }
        return mAcidex.get("ZTNA_DEVICE_ID");
    }

    // Notifications to the ZtnaApi (only once the API was started).

    StatusNotification status() {
        StatusNotification status = new StatusNotification();
        status.setVersion(VERSION);
        AgentFiles files = files();
        for (AgentFiles.Choice c : files.choices()) {
            status.getEnrollmentChoices().add(c.choice);
        }
        long now = now();
        for (AgentFiles.Record r : files.enrollments()) {
            CertificateStatus cert = r.enrollment.getCertificateStatus();
            CertificateState state = cert.getCertificateState();
            long expiry = cert.getCertificateExpirationTime();
            boolean revoked = state == CertificateState.Revoked || state == CertificateState.Rejected;
            if (!revoked && expiry != 0 && expiry <= now) {
                cert.setCertificateState(CertificateState.Expired);
            }
            status.getEnrollments().add(r.enrollment);
        }
        if (!running) {
            status.setState("error");
            status.setSubstate("ipc_failure");
        } else if (status.getEnrollmentChoices().isEmpty() && status.getEnrollments().isEmpty()) {
            status.setState("error");
            status.setSubstate("no_choice");
        } else {
            status.setState("active");
        }
        status.setInterceptorConnectivity(mInterceptor);
        status.setHwKeyStoreAvailability(hwKeyStore);
        return status;
    }

    void sendStatus() {
        if (api != null && apiStarted) {
            String json = AgentFiles.GSON.toJson(status());
            verbose("status notification: " + json);
            api.onStatusNotificationCB(json);
        }
    }

    void sendEnrollmentStatus(EnrollmentStatus status, EnrollmentSubStatus substatus, String id, String context) {
        EnrollmentStatusNotification n = new EnrollmentStatusNotification();
        n.setVersion(VERSION);
        n.setStatus(status);
        n.setSubstatus(substatus);
        n.setEnrollmentId(id);
        n.setEnrollmentContext(context);
        send("enrollment status notification", n, json -> api.onEnrollmentStatusNotificationCB(json));
    }

    void sendEnrollmentAuthRequest(EnrollmentAuthRequest request) {
        send("enrollment auth request", request, json -> api.onEnrollmentAuthRequestCB(json));
    }

    void sendUnenrollmentStatus(UnenrollmentStatus status, UnenrollmentSubStatus substatus, String id, String context) {
        UnenrollmentStatusNotification n = new UnenrollmentStatusNotification();
        n.setVersion(VERSION);
        n.setStatus(status);
        n.setSubstatus(substatus);
        n.setEnrollmentId(id);
        n.setEnrollmentContext(context);
        send("unenrollment status notification", n, json -> api.onUnenrollmentStatusNotificationCB(json));
    }

    void sendDataplane(DataplaneNotification notification) {
        send("dataplane notification", notification, json -> api.onDataplaneNotificationCB(json));
    }

    /** Logs the notification as JSON and hands it to the API's callback, once the API was started. */
    private void send(String what, Object notification, java.util.function.Consumer<String> callback) {
        String json = AgentFiles.GSON.toJson(notification);
        info(what + ": " + json);
        if (api != null && apiStarted) {
            callback.accept(json);
        }
    }

    // The agent's life and its interception.

    void start(ZtnaKnoxConfigurator knox, ZtnaVpnConfigurator vpn) {
        running = true;
        mKnox = knox;
        mVpn = vpn;
        dropOrphanKeys();
        info("agent started on the " + (vpn != null ? "VPN" : knox != null ? "Knox" : "no") + " interceptor path");
        sendStatus();
        requestIntercept("agent start");
    }

    /** The keystore's keys that no enrollment in the files owns go (with no keystore: NotSupported). */
    private void dropOrphanKeys() {
        String[] aliases = AndroidKeyStore.EnumerateAliases();
        hwKeyStore = aliases != null ? HwKeyStoreAvailability.Ok : HwKeyStoreAvailability.NotSupported;
        AgentFiles files = files();
        for (String alias : aliases != null ? aliases : new String[0]) {
            if (files.enrollment(alias) == null) {
                info("dropping key " + alias + ": no enrollment owns it");
                AndroidKeyStore.DeleteAlias(alias);
            }
        }
    }

    void stop() {
        running = false;
        closeTun();
        info("agent stopped");
        sendStatus();
    }

    void interceptorDisconnected() {
        mInterceptor = InterceptorConnectivity.Disconnected;
        sendStatus();
    }

    /** The agent is told the enrollments changed: it intercepts again if their rules changed. */
    void enrollmentsChanged() {
        if (running && !AgentFiles.GSON.toJson(enrolledRules()).equals(mInterceptedRules)) {
            requestIntercept("enrolled rules changed");
        }
    }

    /**
     * Interception runs on a thread of its own (startIntercept waits for the user's consent), one
     * attempt at a time: a request made during an attempt is served by one more attempt after it.
     */
    void requestIntercept(String reason) {
        if (!running) {
            info("no interception (" + reason + "): the agent is not running");
        } else if (mIntercepting) {
            mInterceptAgain = true;
            info("interception (" + reason + ") will follow the one in progress");
        } else {
            mIntercepting = true;
            info("starting interception (" + reason + ")");
            Thread thread = new Thread(this::interceptLoop, "csc_zta_intercept");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void interceptLoop() {
        boolean again = true;
        while (again) {
            try {
                ZtnaVpnConfigurator vpn;
                ZtnaKnoxConfigurator knox;
                ZtnaConfig rules;
                synchronized (this) {
                    vpn = mVpn;
                    knox = mKnox;
                    rules = enrolledRules();
                    mInterceptedRules = AgentFiles.GSON.toJson(rules);
                }
                InterceptorConnectivity result = intercept(vpn, knox, rules);
                synchronized (this) {
                    mInterceptor = result;
                    info("interceptor connectivity: " + result);
                    sendStatus();
                }
            } catch (Throwable t) {
                error("interception failed", t);
            }
            synchronized (this) {
                again = mInterceptAgain && running;
                mInterceptAgain = false;
                mIntercepting = again;
            }
        }
    }

    private InterceptorConnectivity intercept(ZtnaVpnConfigurator vpn, ZtnaKnoxConfigurator knox, ZtnaConfig rules) {
        try {
            if (vpn != null) {
                String json = AgentFiles.GSON.toJson(vpnConfig(rules));
                info("VpnConfigurator.startIntercept " + json);
                int fd = vpn.startIntercept(json);
                info("startIntercept answered fd " + fd);
                if (fd < 0) {
                    return InterceptorConnectivity.Disconnected;
                }
                synchronized (this) {
                    closeTun();
                    mTunFd = fd;
                    if (!running) {
                        closeTun();
                    }
                }
                return InterceptorConnectivity.Ok;
            }
            if (knox != null) {
                JsonObject listener = new JsonObject();
                listener.addProperty("package", mApp.getPackageName());
                String flows = AgentFiles.GSON.toJson(rules);
                info("KnoxConfigurator.StartIntercept " + flows);
                boolean ok = knox.StartIntercept(ZtnaKnoxConfigurator.DEFAULT_PROFILE_NAME, listener.toString(), flows);
                info("StartIntercept answered " + ok);
                return ok ? InterceptorConnectivity.Ok : InterceptorConnectivity.Disconnected;
            }
            warn("no interceptor was given to the agent");
            return InterceptorConnectivity.LoadFailed;
        } catch (Throwable t) {
            // an Error included: the agent's thread goes on
            error("interception failed", t);
            return InterceptorConnectivity.Disconnected;
        }
    }

    private void closeTun() {
        if (mTunFd >= 0) {
            try {
                ParcelFileDescriptor.adoptFd(mTunFd).close();
            } catch (IOException e) {
                warn("closing the tunnel: " + e);
            }
            mTunFd = -1;
        }
    }

    /** The rules of every enrollment's cached config, together. */
    ZtnaConfig enrolledRules() {
        List<CidrRule> cidrs = new ArrayList<>();
        List<DomainRule> domains = new ArrayList<>();
        List<Proxy> proxies = new ArrayList<>();
        AgentFiles files = files();
        for (AgentFiles.Record r : files.enrollments()) {
            ZtnaConfig config = files.cachedConfig(r.enrollment.getId());
            cidrs.addAll(Rules.orEmpty(config.getCidrRules()));
            domains.addAll(Rules.orEmpty(config.getDomainRules()));
            proxies.addAll(Rules.orEmpty(config.getProxies()));
        }
        ZtnaConfig all = new ZtnaConfig();
        all.setCidrRules(cidrs);
        all.setDomainRules(domains);
        all.setProxies(proxies);
        return all;
    }

    private VpnInterceptorConfig vpnConfig(ZtnaConfig rules) {
        VpnInterceptorConfig config = new VpnInterceptorConfig();
        String address = System.getProperty(VPN_ADDRESS_PROPERTY, "100.64.0.1");
        VpnSubnet subnet = Rules.subnet(address);
        if (subnet != null) {
            config.getAddresses().add(subnet);
        } else {
            warn("bad " + VPN_ADDRESS_PROPERTY + ": " + address);
        }
        List<VpnSubnet> routes = new ArrayList<>();
        for (CidrRule rule : Rules.orEmpty(rules.getCidrRules())) {
            VpnSubnet route = Rules.route(rule.getCidr());
            if (route != null) {
                routes.add(route);
            } else {
                warn("skipping bad CIDR rule " + rule.getCidr());
            }
        }
        config.setRoutes(routes);
        config.getDnsServers().addAll(dnsServers());
        return config;
    }

    /** The DNS servers of the device's (non-VPN) networks. */
    private List<String> dnsServers() {
        List<String> servers = new ArrayList<>();
        NetInterface[] interfaces = AndroidNetworkEnv.enumerateNetworkInterfaces();
        if (interfaces == null) {
            return servers;
        }
        try {
            // NetInterface keeps its fields package-private (NetInterfaceManager fills them in).
            Field field = NetInterface.class.getDeclaredField("dnsServers");
            field.setAccessible(true);
            for (NetInterface netInterface : interfaces) {
                InetAddress[] dns = (InetAddress[]) field.get(netInterface);
                for (InetAddress server : dns == null ? new InetAddress[0] : dns) {
                    if (!servers.contains(server.getHostAddress())) {
                        servers.add(server.getHostAddress());
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            warn("no DNS servers: " + e);
        }
        return servers;
    }
}
