package standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts every server-side stand-in on this machine's loopback: the support server (KmsServer),
 * the session relay it sends the app to (Relay), the agent's console joined to that relay
 * (AgentConsole, reading typed commands from stdin) and the web server. Prints their ports so the
 * app's settings can point at them.
 *
 * java standin.StandIns [kmsPort] [accessCode,accessCode,...] [relayPort] [webPort]   (port 0 = any free)
 */
public class StandIns {
    public static void main(String[] args) throws Exception {
        int kmsPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        List<Integer> codes = new ArrayList<>();
        if (args.length > 1) {
            for (String s : args[1].split(",")) codes.add(Integer.parseInt(s.trim()));
        }
        int relayPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        int webPort = args.length > 3 ? Integer.parseInt(args[3]) : 0;
        int[] c = new int[codes.size()];
        for (int i = 0; i < c.length; i++) c[i] = codes.get(i);

        Relay relay = new Relay(relayPort).start();
        KmsServer kms = new KmsServer(kmsPort, c).setRelay("127.0.0.1", relay.getPort()).start();
        WebServer web = new WebServer(webPort).start();
        AgentConsole agent = new AgentConsole(relay.getPort(), System.out);
        relay.awaitAgent(5000);

        System.out.println("KMS     127.0.0.1:" + kms.getPort() + " (access codes " + codes + ")");
        System.out.println("relay   127.0.0.1:" + relay.getPort());
        System.out.println("web     " + web.getUrl());
        System.out.println("agent console: send CODE [KEY=VALUE ...] | to AGENT CODE [...] | json {...} | wait CODE [S] | codes | quit");
        agent.runConsole(System.in);
        agent.close();
        kms.stop();
        web.stop();
        relay.stop();
    }
}
