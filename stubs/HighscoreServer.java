/*
 * STAND-IN for the game's online high-score server, which is a game's server and is not rebuilt
 * here. It speaks the request and reply format that ChaosEngineCanvas.sendHighscoreRequest and
 * postRequest write and read, keeps the submitted scores in memory while it runs (one table per
 * game code), and listens on this machine only.
 *
 * Start: java stubs/HighscoreServer.java [port]    (the port defaults to 8765, the JAD's URL)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighscoreServer {
    /** The key the game combines the body of each request with, byte by byte. */
    static final byte[] KEY = "YOUR_UPLOAD_KEY".getBytes();
    static final int TABLE_SIZE = 10;
    static final Map<String, List<String[]>> tables = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", HighscoreServer::handle);
        server.start();
        System.out.println("high-score stand-in listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        byte[] reply = answer(request);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * The request: int action, UTF portal code, UTF game code, then UTF key/value pairs combined
     * with KEY from the header's end. Action 1 stores playerName and score and answers with their
     * rank; action 2 answers with the table alone (rank -1).
     */
    static synchronized byte[] answer(byte[] request) throws IOException {
        DataInputStream header = new DataInputStream(new ByteArrayInputStream(request));
        int action = header.readInt();
        header.readUTF();
        String game = header.readUTF();
        int bodyStart = request.length - header.available();
        for (int offset = bodyStart; offset < request.length; offset++) {
            request[offset] ^= KEY[offset % KEY.length];
        }
        DataInputStream body = new DataInputStream(new ByteArrayInputStream(request, bodyStart, request.length - bodyStart));
        Map<String, String> values = new HashMap<>();
        while (body.available() > 0) {
            values.put(body.readUTF(), body.readUTF());
        }

        List<String[]> table = tables.computeIfAbsent(game, key -> new ArrayList<>());
        int rank = -1;
        if (action == 1) {
            int score = Integer.parseInt(values.get("score"));
            int index = 0;
            // A new score ranks below the equal ones already there.
            while (index < table.size() && Integer.parseInt(table.get(index)[1]) >= score) index++;
            table.add(index, new String[] {values.get("playerName"), String.valueOf(score)});
            rank = index + 1;
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(bytes);
        reply.writeLong(System.currentTimeMillis());
        reply.writeInt(1);
        reply.writeInt(rank);
        reply.writeUTF("");
        int count = Math.min(table.size(), TABLE_SIZE);
        reply.writeInt(count);
        for (int index = 0; index < count; index++) {
            reply.writeUTF(table.get(index)[0]);
            reply.writeUTF(table.get(index)[1]);
        }
        return bytes.toByteArray();
    }
}
