/*
 * Collects ESB monitoring data into a file-backed HSQLDB database. The static startHSQLServer must
 * run first: it starts the one shared server, points the shared DATA_SOURCE at it and creates both
 * tables. Each instance then logs on over JMX with retries and inserts a MESSAGE_EXCHANGE row for
 * each exchange notification from the monitoring MBean. A daemon timer inserts an
 * EXCHANGE_SNAPSHOT row for each queued exchange id every two seconds, and insert failures are
 * only logged. The stop methods end each feed and the database separately, and
 * getDefaultCollectorClient returns a reader over the same DATA_SOURCE.
 */
package org.ow2.petals.tools.webadmin.datacollector.server;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.LockSupport;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;
import org.hsqldb.jdbc.JDBCDataSource;
import org.hsqldb.server.Server;
import org.hsqldb.server.ServerConstants;
import org.ow2.petals.tools.webadmin.datacollector.client.CollectorClient;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerException;
import org.ow2.petals.tools.webadmin.datacollector.server.exception.DataCollectorServerNotInitializedException;

/**
 * Data collector: stores the ESB's exchanges and snapshots of its queues in HSQLDB.
 */
public class CollectorServer {

    public static final String JMX_URL = "service:jmx:rmi:///jndi/rmi://%s:%d/jmxrmi";

    public static final String MONITORING_MBEAN = "esb:type=Monitoring";

    /** Exchange notification: message is the status, user data the id. */
    public static final String EXCHANGE_NOTIFICATION = "esb.exchange";

    public static final String QUEUED_EXCHANGES_ATTRIBUTE = "QueuedExchangeIds";

    /**
     * Read once, when the class is initialized, so changing java.io.tmpdir afterwards does not
     * move the database. For example, "/tmp" gives /tmp/datacollector, and the database files are
     * named collector inside it.
     */
    private static final String HSQLDB_PATH = System.getProperty("java.io.tmpdir") + "/datacollector";

    private static final Logger LOG = Logger.getLogger(CollectorServer.class);

    /**
     * Static and shared by every collector and every client. Its URL is set only by a successful
     * startHSQLServer, so connections through it fail before that.
     */
    private static final JDBCDataSource DATA_SOURCE = new JDBCDataSource();

    /**
     * Null until the first start, and kept after shutdown, which is why isHSQLDBServerRunning
     * checks the state and not only null.
     */
    private static Server hsqlServer;

    private final String host;

    private final String port;

    private final String user;

    private final long queuesCollectingInterval = 2000;

    private final long reconnectionInterval = 1000;

    /**
     * connect makes up to reconnectionAttempts + 1 tries: 4 tries with three 1000 ms pauses
     * between them.
     */
    private final int reconnectionAttempts = 3;

    private final long startTime = System.currentTimeMillis();

    private final JMXConnector connector;

    private final Timer queuesTimer;

    /**
     * Log on to the ESB and listen to its exchanges and queues if the HSQLDB server runs.
     */
    public CollectorServer(String iHost, String iPort, String iUser, String iPwd) throws DataCollectorServerException {
        host = iHost;
        port = iPort;
        user = iUser;
        // The logon happens before the HSQLDB check, so a missing database is reported only after
        // the ESB accepts the credentials. A failure here propagates directly, because no
        // connector exists yet to close.
        connector = connect(iPwd);
        final MBeanServerConnection connection;
        final ObjectName monitoring;
        try {
            checkHSQLDBServerIsRunning();
            connection = connector.getMBeanServerConnection();
            monitoring = new ObjectName(MONITORING_MBEAN);
            // With a null filter, every notification from the MBean reaches this listener, and the
            // type test keeps only exchanges. The user data becomes EXCHANGE_ID, the message
            // becomes STATUS, and the notification's own timestamp becomes TIME.
            connection.addNotificationListener(monitoring, (iNotification, iHandback) -> {
                if (EXCHANGE_NOTIFICATION.equals(iNotification.getType())) {
                    store("INSERT INTO MESSAGE_EXCHANGE VALUES (?, ?, ?)", iNotification.getUserData(),
                            iNotification.getMessage(), new Timestamp(iNotification.getTimeStamp()));
                }
            }, null, null);
        } catch (final Exception e) {
            // Closes the connector opened above, so a failed construction does not keep the JMX
            // connection open.
            stopMessagesListening();
            throw new DataCollectorServerException(e.getMessage(), e);
        }
        // A daemon timer does not keep the JVM alive. schedule uses fixed delay: the first run
        // comes 2000 ms after construction, then one run 2000 ms after each previous run.
        queuesTimer = new Timer(true);
        queuesTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    // One timestamp for all rows of a tick, so the rows of a snapshot share the
                    // same TIME.
                    final Timestamp now = new Timestamp(System.currentTimeMillis());
                    // An empty array inserts nothing. A failed read, for example while the ESB is
                    // unreachable, is caught below, so the timer thread survives and tries again
                    // on the next tick.
                    for (String id : (String[]) connection.getAttribute(monitoring, QUEUED_EXCHANGES_ATTRIBUTE)) {
                        store("INSERT INTO EXCHANGE_SNAPSHOT VALUES (?, ?)", id, now);
                    }
                } catch (final Exception e) {
                    LOG.error("Error : can't collect the queues", e);
                }
            }
        }, queuesCollectingInterval, queuesCollectingInterval);
    }

    private JMXConnector connect(String iPwd) throws DataCollectorServerException {
        // The loop ends only by returning or throwing. At attempt 3 the IOException is rethrown,
        // so with reconnectionAttempts 3 there are at most 4 tries.
        for (int attempt = 0;; attempt++) {
            try {
                // The port is parsed on each try. A non-numeric port raises NumberFormatException,
                // which is reported below as a refused logon and is not retried.
                final JMXServiceURL url = new JMXServiceURL(String.format(JMX_URL, host, Integer.parseInt(port)));
                return JMXConnectorFactory.connect(url,
                        Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] {user, iPwd}));
            } catch (final IOException e) {
                if (attempt == reconnectionAttempts) {
                    throw new DataCollectorServerException("Can't connect to the ESB : " + e.getMessage(), e);
                }
                // 1000 ms times 1,000,000 gives 1,000,000,000 ns, a pause of about one second.
                // parkNanos may return early.
                LockSupport.parkNanos(reconnectionInterval * 1000000);
            } catch (final SecurityException | NumberFormatException e) {
                // A rejected credential or a bad port fails at once, without further tries.
                throw new DataCollectorServerException("Logon to the ESB refused : " + e.getMessage(), e);
            }
        }
    }

    /**
     * Static, so the listener and the timer task can call it without the instance. It opens a
     * connection per insert and binds the values to parameters 1 to n in the order given. An SQL
     * failure is logged with the first value, the exchange id for both inserts, and the row is
     * dropped.
     */
    private static void store(String iSql, Object... iValues) {
        try (Connection connection = DATA_SOURCE.getConnection();
                PreparedStatement statement = connection.prepareStatement(iSql)) {
            for (int i = 0; i < iValues.length; i++) {
                statement.setObject(i + 1, iValues[i]);
            }
            statement.executeUpdate();
        } catch (final SQLException e) {
            LOG.error("Error : can't store " + iValues[0], e);
        }
    }

    /**
     * Start the HSQLDB server, unless the one started before still runs, and create the missing tables.
     */
    public static synchronized void startHSQLServer(int iPort) throws DataCollectorServerException {
        // Calls are serialized with stopHSQLServer on the class. A call while a server is online
        // returns at once, even if iPort differs, so the earlier port stays in use.
        if (isHSQLDBServerRunning()) {
            return;
        }
        hsqlServer = new Server();
        hsqlServer.setDatabaseName(0, "collector");
        hsqlServer.setDatabasePath(0, "file:" + HSQLDB_PATH + "/collector");
        hsqlServer.setPort(iPort);
        hsqlServer.start();
        // The server must report ONLINE right after start(); otherwise the exception carries the
        // server's own error.
        if (!isHSQLDBServerRunning()) {
            throw new DataCollectorServerException("Can't start the HSQLDB server : " + hsqlServer.getServerError(),
                    null);
        }
        // The URL is set only once the server is online, so DATA_SOURCE never points at a server
        // that failed to start.
        DATA_SOURCE.setUrl("jdbc:hsqldb:hsql://localhost:" + iPort + "/collector");
        try (Connection connection = DATA_SOURCE.getConnection(); Statement statement = connection.createStatement()) {
            // IF NOT EXISTS keeps the rows of earlier runs, because the database lives in files
            // under HSQLDB_PATH.
            statement.execute("CREATE TABLE IF NOT EXISTS MESSAGE_EXCHANGE "
                    + "(EXCHANGE_ID VARCHAR(255), STATUS VARCHAR(32), TIME TIMESTAMP)");
            statement.execute("CREATE TABLE IF NOT EXISTS EXCHANGE_SNAPSHOT (EXCHANGE_ID VARCHAR(255), TIME TIMESTAMP)");
        } catch (final SQLException e) {
            // Stops the server so that a failed table creation does not leave it online.
            stopHSQLServer();
            throw new DataCollectorServerException("Can't create the tables : " + e.getMessage(), e);
        }
    }

    /**
     * Does nothing if no server was ever started. hsqlServer is kept, so getHSQLDBPort still
     * returns the last port afterwards.
     */
    public static synchronized void stopHSQLServer() {
        if (hsqlServer != null) {
            hsqlServer.shutdown();
        }
    }

    private static boolean isHSQLDBServerRunning() {
        // Only ONLINE counts; a server that is still starting or is shutting down is treated as
        // not running.
        return hsqlServer != null && hsqlServer.getState() == ServerConstants.SERVER_STATE_ONLINE;
    }

    /**
     * Throw a DataCollectorServerException unless the HSQLDB server runs.
     */
    public void checkHSQLDBServerIsRunning() throws DataCollectorServerException {
        if (!isHSQLDBServerRunning()) {
            throw new DataCollectorServerException("The HSQLDB server is not running", null);
        }
    }

    public void stopQueuesListening() {
        // Stops all future ticks; a tick already running finishes.
        queuesTimer.cancel();
    }

    /**
     * Close the ESB connection, and the exchanges listener with it.
     */
    public void stopMessagesListening() {
        try {
            connector.close();
        } catch (final IOException e) {
            LOG.error("Error : can't close the ESB connection", e);
        }
    }

    /**
     * Checks only the database, not the ESB connection. The client reads through the shared
     * DATA_SOURCE.
     */
    public CollectorClient getDefaultCollectorClient() throws DataCollectorServerNotInitializedException {
        if (!isHSQLDBServerRunning()) {
            throw new DataCollectorServerNotInitializedException("The HSQLDB server is not running", null);
        }
        return new CollectorClient(DATA_SOURCE);
    }

    public String getHSQLDBServerVersion() throws DataCollectorServerException {
        // Fails with an SQLException, wrapped here, if DATA_SOURCE has no URL yet or the server is
        // down.
        try (Connection connection = DATA_SOURCE.getConnection()) {
            return connection.getMetaData().getDatabaseProductVersion();
        } catch (final SQLException e) {
            throw new DataCollectorServerException(e.getMessage(), e);
        }
    }

    public String getHost() {
        return host;
    }

    public String getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getHSQLDBPath() {
        return HSQLDB_PATH;
    }

    public int getHSQLDBPort() {
        // Requires a prior startHSQLServer, because hsqlServer is null before the first start.
        return hsqlServer.getPort();
    }

    public long getQueuesCollectingInterval() {
        return queuesCollectingInterval;
    }

    public long getReconnectionInterval() {
        return reconnectionInterval;
    }

    public int getReconnectionAttempts() {
        return reconnectionAttempts;
    }

    public long getStartTime() {
        return startTime;
    }
}
