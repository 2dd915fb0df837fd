/*
 * Part of the stand-ins, in this project's stubs/, for the native libraries libandroid-test.so
 * (the datapath client's flows) and libcsc_zta_api.so (dataplane_auth_reply): the agent's
 * dataplane. A destination an enrolled rule covers needs step-up auth until a cookie was given
 * for it; the flows count in the enrollment's dataplane status. Guarded by the Agent's monitor.
 */
package ztna.standin;

import com.cisco.secureclient.zta.api.DataplaneAlert;
import com.cisco.secureclient.zta.api.DataplaneAlertCategory;
import com.cisco.secureclient.zta.api.DataplaneAuthReply;
import com.cisco.secureclient.zta.api.DataplaneAuthRequest;
import com.cisco.secureclient.zta.api.DataplaneNotification;
import com.cisco.secureclient.zta.api.DataplaneStatus;
import com.cisco.secureclient.zta.api.FlowDest;
import com.cisco.secureclient.zta.api.L4Protocol;
import com.cisco.secureclient.zta.api.ServerConnectivity;
import com.cisco.secureclient.zta.api.ZtnaApiResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Dataplane {
    static final String COOKIE_NAME = "ztna_stepup";

    /** A step-up auth request and the flows held until its reply. */
    private static final class Held {
        DataplaneAuthRequest request;
        String enrollmentId;
        int flows;
    }

    private final Agent mAgent;
    private final Map<String, Held> mRequests = new LinkedHashMap<>();   // by context id
    private final Set<String> mAuthenticated = new HashSet<>();          // destination keys
    private final List<DataplaneAlert> mAlerts = new ArrayList<>();

    Dataplane(Agent agent) {
        mAgent = agent;
    }

    /** One flow of the datapath client. */
    void flow(L4Protocol proto, String host, int port) throws IOException {
        FlowDest dest = new FlowDest();
        dest.setHost(host);
        dest.setPort(port);
        dest.setProto(proto);
        dest.setTimestamp(Agent.now());
        String key = key(dest);

        AgentFiles files = mAgent.files();
        List<AgentFiles.Record> enrollments = files.enrollments();
        if (enrollments.isEmpty()) {
            mAgent.info("flow " + key + ": no enrollment, the flow does not go through the agent");
            return;
        }
        AgentFiles.Record covering = null;
        for (AgentFiles.Record r : enrollments) {
            if (Rules.covers(files.cachedConfig(r.enrollment.getId()), host)) {
                covering = r;
                break;
            }
        }
        AgentFiles.Record record = covering != null ? covering : enrollments.get(0);
        DataplaneStatus status = record.enrollment.getDataplaneStatus();
        boolean udp = proto == L4Protocol.UDP;
        boolean changed = false;
        count(status, udp, 1, 0, 0, 0, 0);

        if (covering == null) {
            mAgent.info("flow " + key + ": no rule covers it, allowed");
            count(status, udp, 0, 0, 1, 0, 0);
        } else if (!mAgent.networkUp) {
            mAgent.info("flow " + key + ": no network, blocked");
            status.setServerConnectivity(ServerConnectivity.Unreachable);
            count(status, udp, 0, 0, 0, 1, 0);
            addAlert(DataplaneAlertCategory.ConnectivityError, dest, "No connection",
                    "The secure access service could not be reached for " + key + ": the device has no network.");
            changed = true;
        } else if (mAuthenticated.contains(key)) {
            mAgent.info("flow " + key + ": authenticated, allowed");
            status.setServerConnectivity(ServerConnectivity.Ok);
            count(status, udp, 0, 0, 1, 0, 1);
        } else {
            status.setServerConnectivity(ServerConnectivity.Ok);
            Held held = heldFor(key);
            if (held == null) {
                held = new Held();
                held.request = authRequest(dest);
                held.enrollmentId = record.enrollment.getId();
                mRequests.put(held.request.getContextId(), held);
                removeAlerts(key);
                changed = true;
            }
            held.flows++;
            mAgent.info("flow " + key + ": held for step-up auth " + held.request.getContextId());
            count(status, udp, 0, 1, 0, 0, 0);
        }
        files.writeEnrollment(record);
        mAgent.sendStatus();
        if (changed) {
            mAgent.sendDataplane(notification());
        }
    }

    /** The sign-in's answer for a held destination: a cookie authenticates it, none blocks it. */
    ZtnaApiResult authReply(DataplaneAuthReply reply) throws IOException {
        Held held = mRequests.remove(reply.getContextId());
        if (held == null) {
            mAgent.warn("dataplane auth reply for unknown context " + reply.getContextId());
            return ZtnaApiResult.NotFound;
        }
        FlowDest dest = held.request.getDestination();
        String key = key(dest);
        boolean udp = dest.getProto() == L4Protocol.UDP;
        boolean allowed = reply.getAuthorizationCookie() != null && !reply.getAuthorizationCookie().isEmpty();
        if (allowed) {
            mAgent.info("destination " + key + " authenticated");
            mAuthenticated.add(key);
        } else {
            mAgent.info("destination " + key + " not authenticated, its flows are blocked");
            addAlert(DataplaneAlertCategory.PolicyError, dest, "Access blocked",
                    "Access to " + key + " was blocked: the sign-in was not completed.");
        }
        AgentFiles files = mAgent.files();
        AgentFiles.Record record = files.enrollment(held.enrollmentId);
        if (record != null) {
            int n = held.flows;
            DataplaneStatus status = record.enrollment.getDataplaneStatus();
            count(status, udp, 0, -n, allowed ? n : 0, allowed ? 0 : n, allowed ? n : 0);
            files.writeEnrollment(record);
            mAgent.sendStatus();
        }
        mAgent.sendDataplane(notification());
        return ZtnaApiResult.Success;
    }

    void networkChanged(boolean up) {
        if (up && mAlerts.removeIf(a -> a.getCategory() == DataplaneAlertCategory.ConnectivityError)) {
            mAgent.sendDataplane(notification());
        }
    }

    /** An enrollment went: its held flows go, and with the last enrollment all dataplane state. */
    void enrollmentRemoved(String id, boolean lastOne) {
        boolean changed = mRequests.values().removeIf(h -> h.enrollmentId.equals(id));
        if (lastOne) {
            changed |= !mAlerts.isEmpty();
            mAlerts.clear();
            mAuthenticated.clear();
        }
        if (changed) {
            mAgent.sendDataplane(notification());
        }
    }

    private DataplaneNotification notification() {
        DataplaneNotification n = new DataplaneNotification();
        n.setVersion(Agent.VERSION);
        n.getDataplaneAlerts().addAll(mAlerts);
        for (Held held : mRequests.values()) {
            n.getDataplaneAuthRequests().add(held.request);
        }
        return n;
    }

    private DataplaneAuthRequest authRequest(FlowDest dest) {
        String context = UUID.randomUUID().toString();
        String query = "?context_id=" + context;
        DataplaneAuthRequest request = new DataplaneAuthRequest();
        request.setTimestamp(Agent.now());
        request.setContextId(context);
        request.setStartUrl(Agent.signInUrl() + "/stepup" + query + "&destination="
                + URLEncoder.encode(key(dest), StandardCharsets.UTF_8));
        request.setEndUrl(Agent.signInUrl() + "/stepup/complete" + query);
        request.setCookieName(COOKIE_NAME);
        request.setDestination(dest);
        return request;
    }

    private Held heldFor(String key) {
        for (Held held : mRequests.values()) {
            if (key(held.request.getDestination()).equals(key)) {
                return held;
            }
        }
        return null;
    }

    private void addAlert(DataplaneAlertCategory category, FlowDest dest, String title, String message) {
        String key = key(dest);
        mAlerts.removeIf(a -> a.getCategory() == category && key(a.getDestinations().get(0)).equals(key));
        DataplaneAlert alert = new DataplaneAlert();
        alert.setCategory(category);
        alert.setTimestamp(Agent.now());
        alert.setTitle(title);
        alert.setShortMessage(title + ": " + key);
        alert.setLongMessage(message);
        alert.setTileMessage(title);
        alert.setToastMessage(message);
        alert.getDestinations().add(dest);
        mAlerts.add(alert);
    }

    private void removeAlerts(String key) {
        mAlerts.removeIf(a -> key(a.getDestinations().get(0)).equals(key));
    }

    /** "tcp host:port", the destination a cookie or an alert is for. */
    private static String key(FlowDest dest) {
        String proto = dest.getProto() == L4Protocol.UDP ? "udp" : "tcp";
        return proto + " " + dest.getHost().toLowerCase(Locale.ROOT) + ":" + dest.getPort();
    }

    private static void count(DataplaneStatus s, boolean udp, int flows, int active, int allowed, int blocked,
            int authenticated) {
        if (udp) {
            s.setFlowCntUdp(s.getFlowCntUdp() + flows);
            s.setActiveFlowCntUdp(s.getActiveFlowCntUdp() + active);
            s.setAllowedFlowCntUdp(s.getAllowedFlowCntUdp() + allowed);
            s.setBlockedFlowCntUdp(s.getBlockedFlowCntUdp() + blocked);
            s.setAuthenticatedFlowCntUdp(s.getAuthenticatedFlowCntUdp() + authenticated);
        } else {
            s.setFlowCntTcp(s.getFlowCntTcp() + flows);
            s.setActiveFlowCntTcp(s.getActiveFlowCntTcp() + active);
            s.setAllowedFlowCntTcp(s.getAllowedFlowCntTcp() + allowed);
            s.setBlockedFlowCntTcp(s.getBlockedFlowCntTcp() + blocked);
            s.setAuthenticatedFlowCntTcp(s.getAuthenticatedFlowCntTcp() + authenticated);
        }
    }
}
