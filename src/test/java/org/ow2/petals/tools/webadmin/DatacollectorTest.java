/*
 * Drives the web application at localhost:18080 over HTTP against the ESB stub. The stub runs in a
 * separate JVM on a free port with user and password petals, and a second free port is used for
 * HSQLDB. post returns a redirect's Location or else the page body, so assertions look for
 * expected paths or text in either. count reads numbers out of pages. Each test starts the
 * collector through startStopDatacollector.do, and the @After stop resets it. Tests that expect
 * ConnectException pass only if the final socket to the HSQLDB port is refused, and a failed
 * assertion before that still fails them.
 */
package org.ow2.petals.tools.webadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.ow2.petals.tools.webadmin.cron.CollectorManager;
import org.ow2.petals.tools.webadmin.datacollector.server.CollectorServer;

/**
 * The jobs, over HTTP.
 */
public class DatacollectorTest {

    private static final String ADMIN = "/showDatacollectorAdmin.do";

    private static final String STATUS = "/showDatacollectorStatus.do";

    private static int esbPort;

    private static int dbPort;

    private static Process esb;

    @BeforeClass
    public static void startEsb() throws IOException {
        esbPort = freePort();
        dbPort = freePort();
        // The java launcher runs the single source file directly. The arguments are the port, then
        // the user and password the stub accepts.
        esb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/EsbServer.java", "" + esbPort,
                "petals", "petals").start();
        // Blocks until the stub writes the first byte of its "listening on" line, which it prints
        // only after its JMX connector server has started.
        esb.getInputStream().read();
    }

    @AfterClass
    public static void stopEsb() {
        esb.destroy();
    }

    @After
    public void stopCollector() throws IOException {
        // Stops the collector after every test so the next one starts from a stopped collector.
        post("/startStopDatacollector.do", "action=stop");
    }

    @Test
    public void logon() throws IOException {
        final String logon = "host=localhost&port=" + esbPort + "&login=petals&password=";
        // Before any start, no HSQLDB server is online, so logon must report the error message.
        assertTrue(post("/logon.do", logon + "petals").contains("Error : The HSQLDB server is not running"));
        start("petals");
        // Whatever the logon decides with this password, the response must point to the STATUS
        // page given as nextUrl.
        assertTrue(post("/logon.do", logon + "wrong&nextUrl=" + STATUS).contains(STATUS));
        // An empty nextUrl, or one starting with "//" or "/\", must lead to the admin page instead
        // of the given value.
        for (String nextUrl : new String[] {"", "//other/x", "/\\other/x"}) {
            assertTrue(post("/logon.do", logon + "wrong&nextUrl=" + nextUrl).contains(ADMIN));
        }
    }

    @Test(expected = ConnectException.class)
    public void start() throws IOException {
        assertTrue(start("petals").contains(ADMIN));
        stopCollector();
        // A wrong password must come back as the refused-logon message, and the admin page must
        // then no longer show the ESB port.
        assertTrue(start("wrong").contains("Error : Logon to the ESB refused"));
        assertFalse(get(ADMIN).contains(">" + esbPort + "<"));
        // Passes only if nothing listens on dbPort any more after the failed start.
        new Socket("localhost", dbPort);
    }

    @Test
    public void settings() throws IOException {
        start("petals");
        // (?s) lets . cross line breaks. The settings must appear in this order: host, ESB port,
        // user, a path ending in datacollector, HSQLDB port, then 2000, 1000 and 3, the values of
        // the queue interval, reconnection interval and reconnection attempts.
        assertTrue(get(ADMIN).matches("(?s).*>localhost<.*>" + esbPort + "<.*>petals<.*datacollector<.*>" + dbPort
                + "<.*>2000<.*>1000<.*>3<.*"));
    }

    @Test
    public void status() throws Exception {
        start("petals");
        final String before = get(STATUS);
        // The nanoTime suffix keeps the ids new in a database that keeps rows between runs.
        final String id = "exchange" + System.nanoTime();
        // Three notifications for two ids. COUNT(DISTINCT) therefore rises by 2, and the id ending
        // in a stays queued, so later timer ticks add snapshot rows for it.
        esb.getOutputStream().write((id + "a ACTIVE\n" + id + "b ACTIVE\n" + id + "b DONE\n").getBytes());
        esb.getOutputStream().flush();
        // 4500 ms covers at least one 2000 ms timer tick after the start above.
        Thread.sleep(4500);
        final String after = get(STATUS);
        assertEquals(count(before, "messagesCount") + 2, count(after, "messagesCount"));
        assertTrue(count(after, "messagesSnapshotCount") > count(before, "messagesSnapshotCount"));
        assertTrue(after.contains(">2.7.4<"));
    }

    @Test(expected = ConnectException.class)
    public void stop() throws IOException {
        start("petals");
        assertTrue(post("/startStopDatacollector.do", "action=stop").contains(ADMIN));
        assertFalse(get(ADMIN).contains(">" + esbPort + "<"));
        new Socket("localhost", dbPort);
    }

    @Test(expected = ConnectException.class)
    public void shutdown() throws Exception {
        // Takes effect only if CollectorServer has not yet been initialized in this JVM, because
        // HSQLDB_PATH is read once.
        System.setProperty("java.io.tmpdir", "target");
        CollectorServer.startHSQLServer(dbPort);
        CollectorManager.initCollector("localhost", "" + esbPort, "petals", "petals");
        CollectorManager.getCollector();
        new CollectorManager().destroy();
        assertFalse(CollectorManager.isCollectorInitialized());
        // Leaves time for the database server to stop before its port is probed.
        Thread.sleep(500);
        new Socket("localhost", dbPort);
    }

    private static String start(String iPassword) throws IOException {
        return post("/startStopDatacollector.do", "action=start&host=localhost&port=" + esbPort
                + "&login=petals&password=" + iPassword + "&dbPort=" + dbPort);
    }

    private static String post(String iPath, String iBody) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18080" + iPath)
                .openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(iBody.getBytes());
        // Redirects are not followed, so a 302 yields its Location header. An error status makes
        // getInputStream throw an IOException.
        return connection.getResponseCode() == 302 ? connection.getHeaderField("Location")
                : new String(connection.getInputStream().readAllBytes());
    }

    private static String get(String iPath) throws IOException {
        return new String(new URL("http://localhost:18080" + iPath).openStream().readAllBytes());
    }

    private static long count(String iPage, String iId) {
        // Takes the text between id="X"> and the next "<". For example, <td
        // id="messagesCount">12</td> gives 12. A missing id makes the index 1 lookup throw.
        return Long.parseLong(iPage.split("id=\"" + iId + "\">")[1].split("<")[0]);
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed on return, so the ESB stub
        // or HSQLDB can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
