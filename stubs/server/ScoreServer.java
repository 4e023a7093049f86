/*
 * Stand-in for the game's score and invite server, which is not rebuilt here: a small HTTP
 * server on this machine's loopback address that keeps the scores it is sent in memory.
 * Start it with: java stubs/server/ScoreServer.java PORT
 *
 * POST /scores with the lines name, score, count: a score above 0 is kept; the reply is
 * "true", then "rank" and the score's place (0 when none was kept), then the top count
 * scores as name and score ("-" and 0 where there are fewer).
 * POST /invite with the lines phone, message: the reply is "true" and a text naming the phone.
 * Each reply line holds two tab-separated fields; a bad request gets "false" and the reason.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

    /**
     * Each entry is {name, score}, kept from highest score down; they live in memory only and are
     * lost when the server stops.
     */
    private final List<String[]> scores = new ArrayList<String[]>();

    public static HttpServer start(int port) throws IOException {
        final ScoreServer scoreServer = new ScoreServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/scores", exchange -> reply(exchange, scoreServer.scores(lines(exchange, 3))));
        server.createContext("/invite", exchange -> reply(exchange, invite(lines(exchange, 2))));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        // The port printed is the one bound, so port 0 shows the free port it was given.
        System.out.println("Score server at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    /**
     * Synchronized because every request shares the one list.
     */
    private synchronized String scores(String[] request) {
        int score;
        int count;
        try {
            score = Integer.parseInt(request[1].trim());
            count = Integer.parseInt(request[2].trim());
        } catch (RuntimeException e) {
            return "false\tBad score request";
        }
        if (request[0].trim().isEmpty() || count < 1) {
            return "false\tBad score request";
        }
        int rank = 0;
        if (score > 0) {
            // Equal scores go after those already kept: with 50, 30, 30 kept, a new 30 goes in at
            // index 3 and gets place 4.
            while (rank < scores.size() && Integer.parseInt(scores.get(rank)[1]) >= score) {
                rank++;
            }
            scores.add(rank, new String[] {request[0].trim(), String.valueOf(score)});
            // Turns the index into a 1-based place; it stays 0 when no score was kept.
            rank++;
        }
        // The empty second field keeps two fields on the first line.
        StringBuilder reply = new StringBuilder("true\t\nrank\t" + rank);
        for (int i = 0; i < count; i++) {
            String[] entry = i < scores.size() ? scores.get(i) : new String[] {"-", "0"};
            reply.append('\n').append(entry[0]).append('\t').append(entry[1]);
        }
        return reply.toString();
    }

    private static String invite(String[] request) {
        if (request.length < 2 || request[0].trim().isEmpty()) {
            return "false\tNo phone number";
        }
        return "true\tInvite sent to " + request[0].trim();
    }

    private static String[] lines(HttpExchange exchange, int count) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
        }
        // The split limit leaves any further newlines inside the last field.
        String[] lines = new String(body.toByteArray(), "UTF-8").split("\n", count);
        // Too few lines give three blanks, which both handlers turn down as a bad request.
        return lines.length == count ? lines : new String[] {"", "", ""};
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        // The length is known up front, so the reply is sent with a fixed length.
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        // Closing the body ends the exchange.
        out.close();
    }
}
