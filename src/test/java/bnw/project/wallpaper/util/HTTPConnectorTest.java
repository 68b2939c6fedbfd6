/*
 * Tests HTTPConnector against a loopback HTTP server started before each test and stopped after
 * it: /echo answers with the request method and body inside an html body, /file answers with four
 * bytes, and any other path gets the server's 404.
 */
package bnw.project.wallpaper.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class HTTPConnectorTest {

    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", ex -> {
            byte[] body = ("<html><body> " + ex.getRequestMethod() + " "
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " </body></html>").getBytes();
            // Giving the exact length makes the response fixed-length, not chunked.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.createContext("/file", ex -> {
            ex.getResponseHeaders().add("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, 4);
            ex.getResponseBody().write(new byte[] { 1, 2, 3, 4 });
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void postsParamsAndGetsWithoutThemKeepingTheBody() {
        RequestParams params = new RequestParams();
        params.put("id", "a b");
        // The space in the value arrives form-encoded as a plus, and the echo's padding spaces are
        // trimmed away.
        assertEquals("POST id=a+b", HTTPConnector.send(base + "/echo", params));
        // Null params send a GET with no body, which leaves only the method after trimming.
        assertEquals("GET", HTTPConnector.send(base + "/echo", null));
    }

    @Test
    public void failureGivesEmptyAnswerAndNoFile() {
        assertEquals("", HTTPConnector.send(base + "/none", new RequestParams()));
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "d.bin");
        // A 404 must leave no file behind.
        assertFalse(HTTPConnector.download(base + "/none", out.getPath()));
        assertFalse(out.exists());
    }

    @Test
    public void downloadsToAFile() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "d.bin");
        assertTrue(HTTPConnector.download(base + "/file", out.getPath()));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void convertToStringTakesTheTrimmedBodyOrTheWhole() {
        // The text between the body tags is taken and trimmed; without both tags the whole string
        // is trimmed, and null gives an empty string.
        assertEquals("1", HTTPConnector.convertToString("<html><body>\n1\n</body></html>"));
        assertEquals("0", HTTPConnector.convertToString("  0 \n"));
        assertEquals("<body>x", HTTPConnector.convertToString("<body>x"));
        assertEquals("", HTTPConnector.convertToString(null));
    }
}
