/*
 * Stand-in for the ESB server: a JMX connector on loopback at PORT for USER and PASSWORD alone, and a monitoring MBean
 * that broadcasts each exchange "<id> <status>" read from standard input and lists the ids last seen ACTIVE.
 */
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

public class EsbServer {

    public interface MonitoringMBean {
        String[] getQueuedExchangeIds();
    }

    public static class Monitoring extends NotificationBroadcasterSupport implements MonitoringMBean {

        private final Set<String> active = new LinkedHashSet<>();

        public synchronized String[] getQueuedExchangeIds() {
            return active.toArray(new String[0]);
        }

        synchronized void route(String iId, String iStatus) {
            if ("ACTIVE".equals(iStatus)) {
                active.add(iId);
            } else {
                active.remove(iId);
            }
            final Notification notification = new Notification("esb.exchange", this, 0, iStatus);
            notification.setUserData(iId);
            sendNotification(notification);
        }
    }

    public static void main(String[] iArgs) throws Exception {
        final String port = iArgs[0];
        System.setProperty("java.rmi.server.hostname", "localhost");
        final RMIServerSocketFactory loopback = iPort -> new ServerSocket(iPort, 50, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(Integer.parseInt(port), null, loopback);
        final Monitoring monitoring = new Monitoring();
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        server.registerMBean(monitoring, new ObjectName("esb:type=Monitoring"));
        final Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) iCredentials -> {
            if (Arrays.equals(Arrays.copyOfRange(iArgs, 1, 3), (Object[]) iCredentials)) {
                return new Subject();
            }
            throw new SecurityException("Invalid user or password");
        });
        JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi://localhost:" + port
                + "/jndi/rmi://localhost:" + port + "/jmxrmi"), env, server).start();
        System.out.println("listening on " + port);
        final Scanner input = new Scanner(System.in);
        while (input.hasNext()) {
            monitoring.route(input.next(), input.next());
        }
    }
}
