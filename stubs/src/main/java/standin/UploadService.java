// Stand-in for the upload service that Packer sends its merged pack to (https://uppy.sh/ by default; stubs/),
// on loopback: PUT /NAME stores the body and answers http://HOST/ID/NAME; GET /get/ID/NAME answers those bytes.
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UploadService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer http;

    // port 0 takes any free port
    public UploadService(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] answer = null;
        if (exchange.getRequestMethod().equals("PUT") && path.matches("[^/]+")) {
            String key = ids.incrementAndGet() + "/" + path;
            files.put(key, body);
            answer = ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + key + "\n").getBytes(StandardCharsets.UTF_8);
        } else if (exchange.getRequestMethod().equals("GET") && path.startsWith("get/")) {
            answer = files.get(path.substring(4));
        }
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
        if (answer != null) exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
