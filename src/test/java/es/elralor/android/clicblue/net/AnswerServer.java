/*
 * Loopback HTTP server that answers every path with whatever status and body answer last set. It
 * binds a free port, drains each request's body, then writes the UTF-8 body with the status. The
 * fields are volatile because the server's handler thread reads them while the test thread writes
 * them.
 */
package es.elralor.android.clicblue.net;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Test fixture: a loopback HTTP server that answers every request with the status and body set. */
public class AnswerServer {
    private final HttpServer mServer;
    private volatile int mStatus = 200;
    private volatile String mBody = "";

    public AnswerServer() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = mBody.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count; with an empty body, 0 asks HttpServer for a
            // chunked reply that closing the stream ends.
            exchange.sendResponseHeaders(mStatus, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        mServer.start();
    }

    public String answer(int status, String body) {
        mStatus = status;
        mBody = body;
        // Any path works since the context "/" matches all; the returned URL has the port actually
        // bound.
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/index.php/x";
    }

    public void stop() {
        mServer.stop(0);
    }
}
