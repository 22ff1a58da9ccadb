/*
 * Stand-in for the session-log server that JPBXAnalytics and BXAnalytics post to (the real one is
 * not part of this project): a small HTTP server on loopback that answers
 * /web_services/LogSession.aspx with session_log_ok=true and keeps and prints each body posted
 * there. The analytics reach it through their "ServerUrl" setting (see README).
 */
package sessionlog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionLogServer {

    public static final String PATH = "/web_services/LogSession.aspx";

    private final HttpServer server;
    private final List<String> posted = new CopyOnWriteArrayList<>();
    private volatile Runnable whilePosting;

    public SessionLogServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if ("POST".equals(exchange.getRequestMethod())) {
                posted.add(body);
                System.out.println("session log posted: " + body);
                Runnable action = whilePosting;
                if (action != null) {
                    action.run();
                }
            }
            byte[] answer = "session_log_ok=true".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    /** The address of the given path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The bodies posted so far, oldest first. */
    public List<String> posted() {
        return posted;
    }

    /** Runs the given action (null for none) before each later post is answered. */
    public void whilePosting(Runnable action) {
        whilePosting = action;
    }

    public void stop() {
        server.stop(0);
    }
}
