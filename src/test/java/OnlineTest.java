/*
 * Checks the online high-score flow against a local HTTP server process started once for the
 * class. The game is loaded from a descriptor rewritten to point at that server. Tests run in name
 * order and share the canvas. The first submits a score after a game. The second reads the table
 * before and after another submission posted here. The last two replace the server, first with a
 * socket that drops each connection and then with one that returns a failure status, and expect
 * the error page both times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online table and the score submitted after name entry, against the high-score stand-in
 * started here, and its error paths.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest
{
    private static Process server;
    private static String url;
    private static ChaosEngineCanvas canvas;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port. The socket is closed at once so the server
        // process can bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }

        // Runs the server source through the java launcher with its error output merged. The first
        // line it prints must say it is listening before the game starts.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighscoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line.contains("listening"));
        url = "http://127.0.0.1:" + port + "/highscore";
        File jad = new File("target/online.jad");
        // Copies the game's descriptor with its high-score URL line replaced by the local address.
        Files.writeString(jad.toPath(), Files.readString(new File("game.jad").toPath()).replaceAll("ProvisionX-Highscore-Url: .*", "ProvisionX-Highscore-Url: " + url));
        canvas = GameDriver.toMenu(GameDriver.start(jad.getPath(), false));
    }

    @AfterClass
    public static void stop()
    {
        server.destroy();
    }

    /** Waits for the answer and returns the page it shows. */
    private static String answer()
    {
        // The answer is ready once the empty page titled text 25 is up and the info overlay, given
        // up to 15 seconds, is gone.
        GameDriver.waitFor(() -> canvas.currentMenu == canvas.emptyItems && GameDriver.text(25).equals(canvas.titleText), 5000);
        GameDriver.waitFor(() -> !canvas.infoOverlayShown, 15000);
        // The page then fades in; a key pressed before the fade ends only hurries it.
        GameDriver.waitFor(() -> !canvas.transitioning, 5000);
        return GameDriver.page();
    }

    @Test
    public void test1AScoreSubmittedAfterNameEntryComesBackRanked()
    {
        GameScreen2 game = GameDriver.newGame(0);
        // Waits up to 20 seconds for B to score so the submitted final score is above 0.
        GameDriver.waitFor(() -> game.playerB.score > 0, 20000);
        game.playerA.lives = 0;
        assertTrue(GameDriver.walkTo(368, 250));
        GameDriver.walkTo(368, 150);
        GameDriver.untilStage(7);
        // The keys after the results reach name entry, change the first letter with one press down
        // and confirm, so the name becomes BAAAA, as the table shows.
        GameDriver.tap(GameDriver.LEFT_SOFT);
        GameDriver.waitFor(() -> canvas.state == 7 && !canvas.transitioning, 10000);
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.waitFor(() -> canvas.currentMenu == canvas.highscoreItems && !canvas.transitioning, 5000);
        GameDriver.tap(GameDriver.FIRE);
        String page = answer();
        int score = game.finalScore;
        // A submitted score's page starts with text 32 followed by the rank, here 1.
        assertTrue(page, page.startsWith(GameDriver.text(32) + "1"));
        assertTrue(page, page.contains("1. BAAAA " + score));
    }

    @Test
    public void test2TheOnlineTableShowsEachRequestsOwnAnswer() throws Exception
    {
        while (canvas.menuDepth > 0) GameDriver.back();
        GameDriver.choose(GameDriver.text(3));
        GameDriver.choose(GameDriver.text(25));
        String first = answer();
        assertTrue(first, first.startsWith("1. BAAAA"));
        assertFalse("no rank for the table alone", first.contains(GameDriver.text(32)));

        // Another player submits a better score meanwhile.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream request = new DataOutputStream(bytes);
        request.writeInt(1);
        request.writeUTF("local");
        request.writeUTF("nodebreakers");
        int header = bytes.size();
        for (String text : new String[] {"playerName", "OTHER", "scoreGroup", "score", "score", "99999"}) request.writeUTF(text);
        byte[] body = bytes.toByteArray();
        byte[] key = "YOUR_UPLOAD_KEY".getBytes();
        for (int i = header; i < body.length; i++) body[i] ^= key[i % key.length];
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(body);
        }

        // The server accepts it with 200. Reopening the table then shows OTHER with 99999 first
        // and BAAAA second.
        assertEquals(200, connection.getResponseCode());
        GameDriver.back();
        GameDriver.choose(GameDriver.text(25));
        String second = answer();
        assertTrue(second, second.startsWith("1. OTHER 99999\n2. BAAAA"));
    }

    @Test
    public void test3WithNoServerAnsweringTheGameSaysSo() throws Exception
    {
        // The server process is stopped and its port is rebound here, so the request connects but
        // gets no reply. The page must be text 31 with the overlay gone.
        server.destroy();
        GameDriver.waitFor(() -> !server.isAlive(), 5000);
        // In its place, a socket that takes the request and hangs up half a second later.
        ServerSocket silent = new ServerSocket(new URL(url).getPort());
        // Accepts connections until closed and holds each for 500 ms before closing it. Exceptions
        // are swallowed, including the one accept throws once the socket is closed.
        new Thread(() -> {
            while (!silent.isClosed())
            {
                try (java.net.Socket socket = silent.accept())
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                }
            }
        }).start();
        GameDriver.back();
        GameDriver.select(GameDriver.text(25));
        assertEquals(GameDriver.text(31), answer().replace('\n', ' '));
        assertFalse(canvas.infoOverlayShown);
        silent.close();
    }

    @Test
    public void test4AServerThatAnswersWithAnErrorStatusGetsTheErrorPage() throws Exception
    {
        // An HTTP 200 whose body carries status 0 instead of 1.
        com.sun.net.httpserver.HttpServer refusing = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", new URL(url).getPort()), 0);
        refusing.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            // Twelve zero bytes with status 200; the game must still show the error page, text 31.
            byte[] reply = new byte[12];
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        refusing.start();
        try
        {
            GameDriver.back();
            GameDriver.select(GameDriver.text(25));
            assertEquals(GameDriver.text(31), answer().replace('\n', ' '));
            assertFalse(canvas.infoOverlayShown);
        }
        finally
        {
            // Stopped in finally so the port is released even when an assertion fails.
            refusing.stop(0);
        }
    }
}
