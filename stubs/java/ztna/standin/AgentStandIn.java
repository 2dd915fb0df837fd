/*
 * Stand-in, in this project's stubs/, for the native library libcsc_zta_agent.so: ZtnaAgent's
 * `native` methods come here through stubs/native/ztna_jni.c. The state is the one Agent's
 * (shared with ApiStandIn). None of these block: interception runs on a thread of its own.
 */
package ztna.standin;

import com.cisco.secureclient.zta.agent.ZtnaAgent;
import com.cisco.secureclient.zta.knox.ZtnaKnoxConfigurator;
import com.cisco.secureclient.zta.vpn.ZtnaVpnConfigurator;

public final class AgentStandIn {
    private AgentStandIn() {
    }

    public static boolean startAgentNative(ZtnaAgent self, ZtnaKnoxConfigurator knox, ZtnaVpnConfigurator vpn) {
        Agent agent = Agent.get();
        synchronized (agent) {
            if (agent.running) {
                agent.info("agent already running");
            } else {
                agent.start(knox, vpn);
            }
        }
        return true;
    }

    public static void stopAgentNative(ZtnaAgent self) {
        Agent agent = Agent.get();
        synchronized (agent) {
            agent.stop();
        }
    }

    /** ZtnaAgent.Event ordinals: 0 KnoxInterceptorEnabled, 1 KnoxInterceptorDisabled, 2 VpnInterceptorEnabled. */
    public static void notifyAgentEvent(ZtnaAgent self, int eventId) {
        Agent agent = Agent.get();
        synchronized (agent) {
            switch (eventId) {
                case 0:
                    agent.requestIntercept("Knox interceptor enabled");
                    break;
                case 1:
                    agent.info("Knox interceptor disabled");
                    agent.interceptorDisconnected();
                    break;
                case 2:
                    agent.requestIntercept("VPN interceptor enabled");
                    break;
                default:
                    agent.warn("unknown agent event " + eventId);
                    break;
            }
        }
    }

    public static void notifyNetworkChangeEvent(ZtnaAgent self, boolean isWifiOrCellularConnected) {
        Agent agent = Agent.get();
        synchronized (agent) {
            agent.info("network " + (isWifiOrCellularConnected ? "up" : "down"));
            agent.networkUp = isWifiOrCellularConnected;
            agent.dataplane.networkChanged(isWifiOrCellularConnected);
        }
    }

    public static void refreshAcidexData(ZtnaAgent self) {
        Agent agent = Agent.get();
        synchronized (agent) {
            agent.refreshAcidex();
        }
    }

    public static void setVerboseLogging(ZtnaAgent self, boolean isVerboseLogging) {
        Agent agent = Agent.get();
        agent.setVerbose(isVerboseLogging);
        agent.info("verbose logging " + (isVerboseLogging ? "on" : "off"));
    }

    /** The stand-in holds no API keys (so the Knox licence stays refused). */
    public static String getApiKey(ZtnaAgent self, String apiKeyName) {
        Agent.get().info("no API key for " + apiKeyName);
        return "";
    }
}
