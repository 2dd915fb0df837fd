/*
 * Stand-in, in this project's stubs/, for the native library libandroid-test.so (the test
 * datapath client): DatapathClient's `external fun main` comes here through
 * stubs/native/ztna_jni.c. main("tcp HOST PORT") or main("udp HOST PORT") is one flow through the
 * agent (see Dataplane); anything else is logged and ignored.
 */
package ztna.standin;

import com.cisco.secureclient.zta.DatapathClient;
import com.cisco.secureclient.zta.api.L4Protocol;

import java.io.IOException;

public final class DatapathStandIn {
    private DatapathStandIn() {
    }

    public static void main(DatapathClient self, String cmd) {
        Agent agent = Agent.get();
        String[] words = cmd == null ? new String[0] : cmd.trim().split("\\s+");
        L4Protocol proto = words.length != 3 ? null
                : words[0].equalsIgnoreCase("tcp") ? L4Protocol.TCP
                : words[0].equalsIgnoreCase("udp") ? L4Protocol.UDP : null;
        int port = words.length == 3 ? port(words[2]) : -1;
        if (proto == null || port < 0) {
            agent.warn("datapath client: ignoring malformed command \"" + cmd + "\" (use: tcp|udp HOST PORT)");
            return;
        }
        synchronized (agent) {
            if (!agent.running) {
                agent.warn("datapath client: the agent is not running, no flow to " + words[1]);
                return;
            }
            try {
                agent.dataplane.flow(proto, words[1], port);
            } catch (IOException e) {
                agent.error("datapath client: flow to " + words[1] + " failed", e);
            }
        }
    }

    private static int port(String word) {
        try {
            int port = Integer.parseInt(word);
            return port > 0 && port <= 65535 ? port : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
