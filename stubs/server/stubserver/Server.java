// Stand-in for the app's web backend, written from the client's calls (JsonParser and its
// callers); it is not the real server.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers the app's form POSTs on /api by their `action` parameter. Each area registers its
 * actions in the constructor; every action runs under the State lock.
 */
public final class Server {
    /** One action: returns a Json object or a List of Json rows (written as the reply). */
    interface Action {
        Object run(Req r);
    }

    volatile State state;
    final Map<String, Action> actions = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);

    private Server(int port, State state) throws IOException {
        this.state = state;
        ShellActions.register(actions);
        AnimeActions.register(actions);
        ListsActions.register(actions);
        PeopleActions.register(actions);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with a fresh state read from the seed. */
    public static Server start(int port) {
        try {
            return new Server(port, Seed.load());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Drops all changes: a fresh state read from the seed again. */
    public void reset() {
        try {
            state = Seed.load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String out;
        try {
            Map<String, String> params = Req.parseForm(read(ex.getRequestBody()));
            Action a = actions.get(params.get("action"));
            if (a == null) {
                System.err.println("stubserver: unknown action " + params.get("action"));
                out = "{\"result\":\"error\"}";
            } else {
                State st = state;
                synchronized (st) {
                    out = Json.write(a.run(new Req(params, st)));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            out = "{\"result\":\"error\"}";
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    /** Usage: java stubserver.Server [port] (default 8686); runs until killed. */
    public static void main(String[] args) throws InterruptedException {
        Server s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
        System.out.println("stub server on http://127.0.0.1:" + s.port() + "/api");
        Thread.currentThread().join();
    }
}
