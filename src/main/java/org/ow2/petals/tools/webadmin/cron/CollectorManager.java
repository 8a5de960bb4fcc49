package org.ow2.petals.tools.webadmin.cron;

import javax.servlet.http.HttpServlet;

import org.hsqldb.DatabaseManager;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;

/**
 * DataCollector Manager
 *
 */
public final class CollectorManager extends HttpServlet {

    private static final long serialVersionUID = 6616831543123182042L;

    private static CollectorServer collector;

    private static String host = "localhost";

    private static String port = "7700";

    private static String user = "petals";

    private static String pwd = "petals";

    /**
     * Store the connection settings used when the collector is created
     * @param petalsHost petalsHost
     * @param petalsPort petalsPort
     * @param petalsUser petalsUser
     * @param petalsPwd petalsPwd
     */
    public static synchronized void initCollector(String petalsHost, String petalsPort, String petalsUser, String petalsPwd) {
        host = petalsHost;
        port = petalsPort;
        user = petalsUser;
        pwd = petalsPwd;
    }

    /**
     * Tell whether the collector has been created
     * @return true if the collector exists
     */
    public static boolean isCollectorInitialized() {
        return collector != null;
    }

    public static void resetCollector() {
        collector = null;
    }

    public static synchronized CollectorServer getCollector() throws DataCollectorServerException {
        if (collector == null) {
            collector = new CollectorServer(host, port, user, pwd);
        }
        return collector;
    }

    /**
     * Stop the collector listeners and the HSQL server
     */
    public void destroy() {
        if (collector != null) {
            collector.stopQueuesListening();
            collector.stopMessagesListening();
            CollectorServer.stopHSQLServer();
            DatabaseManager.getTimer().shutDown();
            destroyCollector();
        }
    }

    public static void destroyCollector() {
        collector = null;
    }

}
