// Stand-in for the app's one server (its action.php operations and its pictures): a JDK
// HttpServer on 127.0.0.1:80 and an HttpsServer on 127.0.0.1:443 (key target/stub-server.p12,
// made by build-r.sh). The app reaches it through the hosts file target/hosts
// (-Djdk.net.hosts.file), never a fixed address. POSTs to
// .../inc/action.php go to Backend by their "operation"; GETs under /1httpsd/ get a generated
// image; GETs under /pages/ get a page from stubs/server/pages.
// Run alone: mvn -q test-compile && java -cp target/test-classes stubserver.StubServer
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {

    private static StubServer running;

    public final Backend backend;
    /** Requests being answered, and when the last one began or ended (System.nanoTime). */
    public final AtomicInteger active = new AtomicInteger();
    public volatile long lastActivity = System.nanoTime();
    private final Path pages;
    private final HttpServer http;
    private final HttpsServer https;

    /** Starts the server once per JVM; later calls return the running one. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer(Paths.get("stubs/server"), Paths.get("target/stub-server.p12"));
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub server on 127.0.0.1:80 and :443; map the app's hosts with target/hosts");
    }

    private StubServer(Path home, Path keyStore) throws Exception {
        backend = new Backend(new Data(home.resolve("data")));
        pages = home.resolve("pages");
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, 80), 50);
        https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this);
            server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stub-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
        }
    }

    private static SSLContext tls(Path keyStore) throws Exception {
        char[] password = "stubserver".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        active.incrementAndGet();
        lastActivity = System.nanoTime();
        try {
            answer(exchange);
        } finally {
            lastActivity = System.nanoTime();
            active.decrementAndGet();
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if ("POST".equals(exchange.getRequestMethod()) && path.endsWith("/inc/action.php")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reply(exchange, 200, "application/json; charset=UTF-8", backend.handle(form(body)).getBytes(StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/1httpsd/")) {
                boolean png = path.endsWith(".png");
                reply(exchange, 200, png ? "image/png" : "image/jpeg", image(path, png));
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/pages/") && page(path) != null) {
                reply(exchange, 200, "text/html; charset=UTF-8", Files.readAllBytes(page(path)));
            } else {
                reply(exchange, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Backend.Refusal refusal) {
            reply(exchange, refusal.status, "text/plain; charset=UTF-8", refusal.getMessage().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 400, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Path page(String path) {
        Path file = pages.resolve(path.substring("/pages/".length())).normalize();
        return file.startsWith(pages) && Files.isRegularFile(file) ? file : null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A 400x300 picture in a colour of its own per path, with a grain seeded by the path so that
     * it keeps more than 1 KB when the app encodes it again, and never white at (1,1).
     */
    static byte[] image(String path, boolean png) throws IOException {
        Random random = new Random(path.hashCode());
        int base = 0x404040 + random.nextInt(0x9F9F9F);
        BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 400; x++) {
                int grain = random.nextInt(24);
                int r = Math.min(255, ((base >> 16) & 0xFF) * (300 - y / 2) / 300 + grain);
                int g = Math.min(255, ((base >> 8) & 0xFF) + grain);
                int b = Math.min(255, (base & 0xFF) * (400 - x / 2) / 400 + grain);
                picture.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, png ? "png" : "jpg", out);
        return out.toByteArray();
    }
}
