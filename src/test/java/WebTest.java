/*
 * Starts ContentServer once for the class on a free loopback port and builds a seven-frame episode
 * whose menu buttons send requests to it. Each test checks the request lines the server prints and
 * the player's state after the reply. The server's output is one shared reader, so lines one test
 * leaves unread are seen by the next. start builds and opens the episode, run focuses and fires a
 * button, and request adds the checks that the player settled once on the done frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 and 9: web requests and the episode download, against the stand-in server. */
public class WebTest {

    /**
     * These are shared by all tests: the server process, its merged output, and the port it
     * listens on.
     */
    static Process server;
    static BufferedReader requests;
    static int port;
    /**
     * These are served as ep1.kar, and the download test expects them back unchanged as record 1
     * of store ep1.
     */
    static final byte[] EPISODE = {1, 2, 0, 3, 4};
    Host host;

    @BeforeClass
    public static void serve() throws Exception {
        File dir = Files.createTempDirectory("www").toFile();
        Files.write(new File(dir, "score.txt").toPath(), "thanks".getBytes());
        Files.write(new File(dir, "ep1.kar").toPath(), EPISODE);
        // Binding port 0 picks a free port, and closing the socket leaves that number for the
        // server to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // Runs the server as a source-file program with this JVM, and redirectErrorStream merges
        // stderr so every output line arrives through requests.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ContentServer.java",
                String.valueOf(port), dir.getPath()).redirectErrorStream(true).start();
        requests = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server prints its startup line, which it does after starting, so it is
        // listening before any test runs.
        requests.readLine();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Frame 1 gets token 0, frames 2 and 4 are menus of buttons 0..4: Send score to score.txt,
     * Download episode ep1, Get page of a missing file, Get page of url, Save data to score.txt; 3 is
     * the waiting frame, 4 the done frame and home, 5 counts token 1, 6 rests after home.
     */
    void start(String url) throws Exception {
        String site = "http://127.0.0.1:" + port + "/";
        Episode e = new Episode("web");
        // String 1 starts empty and receives the reply text, and strings 2 and 3 give the download
        // name and extension.
        e.strings = new String[] {site + "score.txt", "", "ep1", ".kar", site + "missing.txt", url};
        e.frames = new int[][] {{-1}, {-1}, {-1}, {-1}, {-1}, {-1}, {-1}};
        e.scripts = new int[][] {{0, 24, 0, 0, 0, 0}, {1, 4, 1, 0, 1, 0}, {2, 24, 1, 1, 0, 0}};
        e.frameScripts = new int[] {0, 1, 2, 0, 2, 3, 2};
        e.buttons = new int[][] {{0, 0, 0, 0, 0, 0, 0, 0, 41, 1, 3, 4, 0, 0}, {1, 0, 0, 0, 0, 0, 0, 0, 9, 2, 3, 4, 0, 0},
            {2, 0, 0, 0, 0, 0, 0, 0, 27, 1, 3, 4, 4, 0}, {3, 0, 0, 0, 0, 0, 0, 0, 27, 1, 3, 4, 5, 0},
            {4, 0, 0, 0, 0, 0, 0, 0, 42, 1, 3, 4, 0, 0}};
        e.buttonFrames = new int[][] {{2, 0, 1, 2, 3, 4}, {4, 0, 1, 2, 3, 4}};
        e.flags[107] = 3;
        e.flags[108] = 1;
        e.flags[109] = 1;
        e.flags[147] = 1;
        e.flags[148] = 4;
        // V1 shows up as desc=V1 in the queries, and the site root is the base for the ep1.kar
        // download.
        host = Host.start(e.write().name, "Vendor-Code: V1", "Episode-URL: " + site);
        host.waitFor("the menu", () -> host.player.mode == 4);
    }

    /** Focuses button i of the menu and runs it. */
    void run(int i) {
        Kallisto p = host.player;
        // Presses DOWN i+1 times and waits each time for cBtn to equal n, so focus ends on button
        // i.
        for (int n = 0; n <= i; n++) {
            int c = n;
            host.press(Host.DOWN, "button " + c, () -> p.cBtn == c);
        }
        host.key(Host.FIRE);
    }

    /** Runs button i and checks that the player rests on the done frame, its script run once. */
    void request(int i) throws Exception {
        Kallisto p = host.player;
        run(i);
        // After the wait, the sleep gives any extra script run time to show up as a frame other
        // than 4 or a nonzero token 1.
        host.waitFor("a menu after the reply", () -> !p.ad.check && p.k >= 4 && p.mode == 4);
        Thread.sleep(300);
        assertEquals(4, p.k);
        assertEquals(0, p.tokens[1]);
        assertEquals("[2, 4]", p.screens.toString());
    }

    @Test
    public void sendScoreSendsLogAndScoreAndShowsTheReplyThenSaveDataSendsNoLog() throws Exception {
        start("");
        Kallisto p = host.player;
        request(0);
        // The server prints the path and raw query, so the whole query the player built can be
        // compared.
        assertEquals("GET /score.txt?log=3&score=1&desc=V1", requests.readLine());
        assertEquals("thanks", p.allStrings[1]);
        run(4);
        // Button 4 uses the same string 0, yet its request carries no query at all.
        assertEquals("Save data with no text saved", "GET /score.txt", requests.readLine());
    }

    @Test
    public void downloadEpisodeKeepsItInARecordStore() throws Exception {
        start("");
        request(1);
        assertEquals("GET /ep1.kar", requests.readLine());
        // Passing false opens without creating, so if the download was not stored under ep1 the
        // test fails here.
        RecordStore rs = RecordStore.openRecordStore("ep1", false);
        assertArrayEquals(EPISODE, rs.getRecord(1));
        rs.closeRecordStore();
    }

    @Test
    public void missingPageSetsTheErrorAndStillGoesOn() throws Exception {
        start("");
        Kallisto p = host.player;
        request(2);
        assertEquals("GET /missing.txt?desc=V1", requests.readLine());
        // The 404 is kept in ad.error and shown in message1, while request has already seen the
        // player reach the done frame.
        assertEquals(404, p.ad.error);
        assertEquals("Network Error 404", p.message1.toString());
    }

    @Test
    public void nineCancelsAPendingRequestAndItsLateReplyIsDropped() throws Exception {
        // This socket accepts the connection but answers only when the test writes, so the request
        // stays pending.
        try (ServerSocket slow = new ServerSocket(0)) {
            start("http://127.0.0.1:" + slow.getLocalPort() + "/late");
            Kallisto p = host.player;
            run(3);
            try (Socket s = slow.accept()) {
                host.press(Canvas.KEY_NUM9, "the frame after home", () -> p.k == 6 && p.mode == 4);
                // The reply arrives after key 9, and the sleep gives it time to land, so error
                // 5555, an empty string 1 and frame 6 show it was dropped.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nlate".getBytes());
            }
            Thread.sleep(500);
            assertEquals(5555, p.ad.error);
            assertEquals("", p.allStrings[1]);
            assertEquals(6, p.k);
        }
    }
}
