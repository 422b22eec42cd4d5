/*
 * A small working replacement of the app's server for runs and tests here: it computes every
 * answer from the request and its in-memory state (State, seeded from seed.txt).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
    public interface Handler { Object handle(Req r) throws Exception; }

    public static final String XML = "text/xml; charset=utf-8";
    public final State state = new State();
    private final Map<String, Handler> handlers = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::serve);
        http.setExecutor(pool);
        Accounts.register(this);
        Updates.register(this);
        Walkin.register(this);
        Treasures.register(this);
        Tabs.register(this);
        District.register(this);
        Search.register(this);
    }

    public static StubServer start() {
        try {
            StubServer s = new StubServer();
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    public void on(String endpoint, Handler h) { handlers.put(endpoint, h); }

    public Handler handler(String endpoint) { return handlers.get(endpoint); }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
        Req r = new Req(this, ex.getRequestMethod(), ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        int status = 200;
        Object out;
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            String name = path.substring(5, path.length() - 4);
            byte[] up = state.images.get(name);
            out = up != null ? up : png(name);
            r.type = "image/png";
        } else {
            Handler h = handlers.get(path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.do$", ""));
            if (h == null) {
                out = null;
                status = 404;
            } else {
                try {
                    synchronized (state) { out = h.handle(r); }
                } catch (Req.Expired e) {
                    out = Xml.reply(1);
                } catch (Exception e) {
                    e.printStackTrace();
                    out = Xml.reply(3);
                    status = 500;
                }
            }
        }
        byte[] b = out instanceof byte[] ? (byte[]) out
                : out == null ? new byte[0] : out.toString().getBytes(StandardCharsets.UTF_8);
        if (out != null) ex.getResponseHeaders().set("Content-Type",
                r.type != null ? r.type : out instanceof byte[] ? "application/octet-stream" : XML);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    /** A solid square whose colour derives from the name. */
    static byte[] png(String name) throws IOException {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int c = name.hashCode() | 0x404040;
        for (int y = 0; y < 48; y++) for (int x = 0; x < 48; x++) img.setRGB(x, y, c);
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bo);
        return bo.toByteArray();
    }
}
