/*
 * Drives the ApacheServer plug-in end to end through Host.run. Host.run loads the plug-in, builds
 * one managed object from the plug-in's default parameters and the command-line options, runs one
 * named job and returns the printed lines. A JDK HttpServer on a free loopback port plays the web
 * server, answering from test resources with the status held in the shared static statusCode,
 * which answerOk resets before every test. The run helper points each job at that server. The
 * execute and activity helpers reach the core database, directly and through the properties job,
 * so the tests that touch OSS_MODULE_APACHE_ACTIVITY need that database to be reachable.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brireria.eNetworkManagementSystem.core.Host;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Runs each job through the host's start, against a server that answers with a status page
 * captured from Apache 2.4 (prefork) and against the core database that services.sh starts.
 */
public class ApacheServerTest {

    /**
     * Created once for the whole class and read by run for its port, so it must be started before
     * any test calls run.
     */
    private static HttpServer server;
    /**
     * Read by the handler on every request, so a test that changes it affects each later fetch in
     * that test, not only the next one.
     */
    private static int statusCode;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default,
        // so parallel builds never clash on a fixed port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path /server-status with the exact query "auto" gets the plain-text page.
            // For example, "/server-status?auto" gives server-status-auto.txt, "/server-status" or
            // "/server-status?auto&x" gives the HTML page, and every other path, such as the HTTP
            // sensor's "/", gives root.html.
            String page = exchange.getRequestURI().getPath().equals("/server-status")
                    ? ("auto".equals(exchange.getRequestURI().getQuery()) ? "/server-status-auto.txt" : "/server-status.html") : "/root.html";
            byte[] body;
            try {
                // A leading slash makes the lookup start at the classpath root. The checked
                // exceptions are wrapped because the handler may only throw IOException, and a
                // missing resource ends in a NullPointerException that is wrapped the same way.
                body = Files.readAllBytes(Paths.get(ApacheServerTest.class.getResource(page).toURI()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // The headers must go out before the body is written. Sending the exact body length
            // makes the response fixed-length, so the client knows where it ends.
            exchange.sendResponseHeaders(statusCode, body.length);
            exchange.getResponseBody().write(body);
            // Without closing the exchange the response is never completed and the client would
            // wait until its time-out.
            exchange.close();
        });
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    @Before
    public void answerOk() {
        // The status is static and some tests set 401 or 404, and JUnit fixes no test order, so
        // each test must start from a good answer.
        statusCode = 200;
    }

    private static List<String> run(String... args) throws Throwable {
        List<String> all = new ArrayList<String>(Arrays.asList(args));
        all.addAll(Arrays.asList("-port", String.valueOf(server.getAddress().getPort())));
        return Host.run(all.toArray(new String[0]));
    }

    /**
     * Parameters are bound 1-based in the order given. For example, execute("... WHERE MO_ID = ?",
     * 9005) binds 9005 to parameter 1. The connection is closed in finally because Host hands out
     * a new one on each call.
     */
    private static void execute(String sql, Object... values) throws Exception {
        Connection connection = new Host().getCoreDatabaseConnection();
        try {
            PreparedStatement statement = connection.prepareStatement(sql);
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        } finally {
            connection.close();
        }
    }

    /**
     * Takes the first output line of the properties job whose rendered property array is the
     * server's activity. Failing with an AssertionError rather than returning null makes the test
     * report the cause plainly.
     */
    private static String activity(String id) throws Throwable {
        for (String line : run("properties", "-id", id)) {
            if (line.startsWith("[server, , activity, ")) {
                return line;
            }
        }
        throw new AssertionError("no activity");
    }

    @Test
    public void loadingRegistersTheModulesAndCreatesTheActivityTable() throws Throwable {
        // The table is dropped first so that the SELECT below, which throws an SQLException if the
        // table is missing, proves that loading the plug-in recreated it.
        execute("DROP TABLE IF EXISTS OSS_MODULE_APACHE_ACTIVITY");
        run("discover");
        execute("SELECT COUNT(*) FROM OSS_MODULE_APACHE_ACTIVITY");

        // Once the host has its core, the no-argument constructor loads the plug-in as well.
        ApacheServer plugin = new ApacheServer();
        // ModuleManager keeps insertion order, so this string also checks that the Apache sensor
        // was added before the HTTP sensor.
        assertEquals("[Apache, HTTP]", plugin.getSensorManager().getModules().get("MODULE_SPECIFIC_SENSORS").keySet().toString());
        assertEquals("[Apache]", plugin.getCounterManager().getModules().get("APPLICATION_COUNTERS").keySet().toString());
    }

    @Test
    public void paramsDescribeTheDeviceAndItsModules() throws Throwable {
        List<String> out = run("params", "-address", "web.test", "-password", "secret");
        assertTrue(out.contains("jar file: apacheserver-module.jar"));
        assertTrue(out.contains("parameter 1 host = web.test"));
        // The user has no value here, and the parenthesised part is the parameter's config,
        // printed only when it is not null.
        assertTrue(out.contains("parameter 6 user =  (EMPTY)"));
        // Host prints eight asterisks for any password parameter, so the "secret" given on the
        // command line never shows, and the expected line does not depend on it.
        assertTrue(out.contains("parameter 7 password = ******** (EMPTY)"));
        // The statistic's value is its choices joined by ";". The counter job turns a name into
        // its index in this list, so reordering it changes which index each name maps to.
        assertTrue(out.contains("  parameter statistic (Collection, required): Total Accesses;Total kBytes;CPULoad;Uptime;ReqPerSec;BytesPerSec;BytesPerReq;"
                + "BusyWorkers;IdleWorkers;ConnsTotal;ConnsAsyncWriting;ConnsAsyncKeepAlive;ConnsAsyncClosing"));
    }

    @Test
    public void testConnectionVerifiesOrSaysWhy() throws Throwable {
        // Index 0 of every job's output is the pluginInitialize line, so the job's own result is
        // at index 1.
        assertEquals("Connection was successfully verified.", run("test").get(1));
        statusCode = 401;
        // The message ends with the HTTP status text, which for 401 is "Unauthorized".
        assertEquals("Connection verification failed for Apache Server. HTTP GET method returned: Unauthorized", run("test").get(1));

        // Opening and then closing a socket on port 0 yields a port where nothing listens, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Host.run is called directly because the run helper would append the live server's port
        // after this one, and the last -port wins.
        assertEquals("Connection verification failed for Apache Server: Connection refused", Host.run("test", "-port", String.valueOf(closed.getLocalPort())).get(1));
    }

    @Test
    public void propertiesGiveTheServerValuesScoreboardAndRequests() throws Throwable {
        List<String> out = run("properties", "-id", "9004");
        assertTrue(out.contains("[server, , version, Apache/2.4.72 (Debian)]"));
        assertTrue(out.contains("[server, , total_accesses, 6]"));
        assertTrue(out.contains("[server, , requests_time, 6 requests/sec]"));
        assertTrue(out.contains("[server, , requests, 1]"));
        assertTrue(out.contains("[server, , idles, 4]"));
        assertTrue(out.contains("[server, , scoreboard, [251, 4, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0]]"));
        assertTrue(out.contains("[server, , request_list, [4-1, 3734, 0/1/1, _, 0.00, 0, 5, 11, 0.0, 2.86, 2.86, 127.0.0.1, http/1.1, 127.0.0.1:80, GET /big.bin HTTP/1.1]]"));
        // This id holds no stored activity, so the property is an empty list.
        assertTrue(out.contains("[server, , activity, []]"));

        statusCode = 404;
        // With a 404 the properties job returns a single error entry carrying the status text, and
        // none of the server values.
        assertEquals(Arrays.asList("pluginInitialize: true", "[error, , http, Not Found]", "pluginFinalize: true"), run("properties"));
    }

    @Test
    public void sensorsTimeThePagesAndStoreTheRequestActivity() throws Throwable {
        // Earlier runs may have stored rows under this id, so they are cleared to make the
        // empty-activity check below hold.
        execute("DELETE FROM OSS_MODULE_APACHE_ACTIVITY WHERE MO_ID = ?", 9005);
        // With -single, Host passes true as acquireSingleSample, and this run stores nothing.
        List<String> out = run("sensor", "-id", "9005", "-single");
        // Passing the line as the message shows what came back when the match fails. The pattern
        // needs a whole, non-zero number of milliseconds, and the HTTP sensor never returns less
        // than 1.
        assertTrue(out.get(1), out.get(1).matches("Apache: [1-9][0-9]*\\.0 ms"));
        assertTrue(out.get(2), out.get(2).matches("HTTP: [1-9][0-9]*\\.0 ms"));
        assertEquals("[server, , activity, []]", activity("9005"));

        // The page holds each of two requests twice (2 and 5 ms, 0 and 1 ms), and the sensor's
        // own fetch of the status page, which is not stored.
        run("sensor", "-id", "9005");
        run("sensor", "-id", "9005");
        String activity = activity("9005");
        // The trailing ", " lets the fields after these vary between runs while the URL, the
        // request and the leading numbers must match.
        assertTrue(activity, activity.contains("[127.0.0.1:80, GET /big.bin HTTP/1.1, 14, 2, 5, 0, 4, "));
        assertTrue(activity, activity.contains("[127.0.0.1:80, GET / HTTP/1.1, 2, 0, 1, 0, 4, "));
        // The status page that the sensor itself fetches must never appear among the stored
        // requests.
        assertFalse(activity, activity.contains("server-status"));
    }

    @Test
    public void counterGivesTheNamedStatistic() throws Throwable {
        // Host hands the counter the index of the name in the statistic's choices. Here "Total
        // kBytes" is the second choice, so the counter receives "1".
        assertEquals("Apache Total kBytes: 8826", run("counter", "Total kBytes").get(1));
        // ConnsTotal maps to index 9, and the counter gives an empty value for it.
        assertEquals("Apache ConnsTotal: ", run("counter", "ConnsTotal").get(1));
        try {
            // "Load1" is not among the choices, so Host passes it on unchanged, and the counter
            // fails to read it as an index.
            run("counter", "Load1");
            fail("a statistic that is no number must fail");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void discoverGivesANewPlugin() throws Throwable {
        assertEquals("discovered: Apache Server (com.brireria.eNetworkManagementSystem.core.discovery.ApacheServer)", run("discover").get(1));
    }
}
