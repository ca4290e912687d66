// Stand-in for the game's server, which can't be had here: a small HTTP server on 127.0.0.1, on a
// port it picks. GET serves the files of a folder with their quoted MD5 as ETag (or the ETag kept
// beside a file in <name>.etag, as a store does for multipart uploads); POST /api/<project>/store/
// takes Sentry's events, any other POST is answered with its own body. Every request is kept,
// gzip bodies unpacked, for the caller to read.
package gameserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

public final class GameServer {
    public static final class Request {
        public final String method;
        public final String path;
        public final Headers headers;
        public final String body;

        Request(String method, String path, Headers headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final File root;
    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    public GameServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
            }
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                requests.add(new Request(method, path, exchange.getRequestHeaders(), new String(body, StandardCharsets.UTF_8)));
            }
            if (method.equals("GET")) {
                serveFile(exchange, new File(root, path).getCanonicalFile());
            } else if (method.equals("POST") && path.matches("/api/[^/]+/store/")) {
                // The id is a fresh random one, not the event_id of the posted event, which
                // Sentry's store endpoint sends back.
                respond(exchange, 200, ("{\"id\":\"" + UUID.randomUUID().toString().replace("-", "") + "\"}").getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST")) {
                respond(exchange, 200, body);
            } else {
                respond(exchange, 405, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            respond(exchange, 404, new byte[0]);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        File etagFile = new File(file.getPath() + ".etag");
        String etag = etagFile.isFile()
                ? new String(Files.readAllBytes(etagFile.toPath()), StandardCharsets.UTF_8).trim()
                : "\"" + md5(data) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        respond(exchange, 200, data);
    }

    private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String md5(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
