// Stand-in for the app's two servers (run/compute and places) for tests and local runs: not the
// real services. It answers /work/shared/api.md from its own in-memory state and the data files in
// stubs/server/data, and serves the files the app downloads (transit tar, images, PDFs, pages).
package stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * The stand-in server: start(port), the three base URLs the app is pointed at, stop(), and the
 * local SMS gateway's last code for tests. Requests are handled one at a time.
 */
public final class StandInServer {

    /** One service of the run or compute server; returns the fields added next to "status":"ok". */
    interface Service {
        JsonObject handle(Call call) throws Exception;
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final Object lock = new Object();
    private final Map<String, Service> runServices = new HashMap<>();
    private final Map<String, Service> computeServices = new HashMap<>();
    private final Map<String, Supplier<byte[]>> fileSuppliers = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();

    /** Base URL ending in "/", e.g. http://127.0.0.1:8080/ */
    final String base;
    final Data data;
    final Files files;
    final Accounts accounts;
    final Network network;
    final Wallet wallet;
    final Procedures procedures;
    final Tickets tickets;
    final Content content;
    final Places places;

    private StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        data = new Data(base);
        files = new Files(this);
        accounts = new Accounts(this);
        network = new Network(this);
        wallet = new Wallet(this);
        procedures = new Procedures(this);
        tickets = new Tickets(this);
        content = new Content(this);
        places = new Places(this);

        http.createContext("/run/", exchange -> serveApi(exchange, "/run/", runServices));
        http.createContext("/compute/", exchange -> serveApi(exchange, "/compute/", computeServices));
        http.createContext("/places/", exchange -> guarded(exchange, () -> places.serve(exchange)));
        http.createContext("/files/", exchange -> guarded(exchange, () -> serveFile(exchange)));
        http.createContext("/pages/", exchange -> guarded(exchange, () -> servePage(exchange)));
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static StandInServer start(int port) throws IOException {
        return new StandInServer(port);
    }

    /** Base URL of the run server (Connector.URL_RUN). */
    public String urlRun() {
        return base + "run/";
    }

    /** Base URL of the compute server (Connector.URL_COMPUTE). */
    public String urlCompute() {
        return base + "compute/";
    }

    /** Base URL of the places server (places.Connector.URL). */
    public String urlPlaces() {
        return base + "places/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last code the local SMS gateway sent to this phone, or null. */
    public String lastCode(String phone) {
        synchronized (lock) {
            return accounts.lastCode(phone);
        }
    }

    /** The push token the device uploaded through sesion/tokenPush, or null. */
    public String pushToken(String deviceId) {
        synchronized (lock) {
            return accounts.pushToken(deviceId);
        }
    }

    /** Starts on the port given (default 8080) and waits. */
    public static void main(String[] args) throws Exception {
        StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server: run " + server.urlRun() + " compute " + server.urlCompute()
                + " places " + server.urlPlaces());
        Thread.currentThread().join();
    }

    //
    // Registration by the areas
    //
    void run(String path, Service service) {
        runServices.put(path, service);
    }

    void compute(String path, Service service) {
        computeServices.put(path, service);
    }

    /** A plain GET file under files/. */
    void file(String path, String contentType, Supplier<byte[]> supplier) {
        fileSuppliers.put(path, supplier);
        fileTypes.put(path, contentType);
    }

    //
    // HTTP
    //
    private interface Handler {
        void handle() throws Exception;
    }

    private void guarded(HttpExchange exchange, Handler handler) throws IOException {
        try {
            synchronized (lock) {
                handler.handle();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // places reads "message", the other servers "error"
            JsonObject body = error("error", "Error interno: " + e);
            body.addProperty("message", "Error interno: " + e);
            sendJson(exchange, 500, body);
        } finally {
            exchange.close();
        }
    }

    private void serveApi(HttpExchange exchange, String context, Map<String, Service> services) throws IOException {
        guarded(exchange, () -> {
            String path = trimSlashes(exchange.getRequestURI().getPath().substring(context.length()));
            Service service = services.get(path);
            if (service == null) {
                sendJson(exchange, 404, error("error", "Servicio no encontrado: " + context + path));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendJson(exchange, 405, error("error", "Usa POST"));
                return;
            }
            JsonObject body;
            try {
                String text = readBody(exchange);
                JsonElement element = text.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(text);
                body = element.getAsJsonObject();
            } catch (Exception e) {
                sendJson(exchange, 400, error("error", "El cuerpo no es un objeto JSON"));
                return;
            }
            String deviceId = exchange.getRequestHeaders().getFirst("token-app");
            if (deviceId == null || deviceId.isEmpty()) deviceId = Data.text(body, "uid");
            Call call = new Call(body, deviceId, accounts.userOf(deviceId));
            JsonObject response = new JsonObject();
            try {
                JsonObject result = service.handle(call);
                response.addProperty("status", "ok");
                if (result != null) {
                    for (Map.Entry<String, JsonElement> entry : result.entrySet()) {
                        response.add(entry.getKey(), entry.getValue());
                    }
                }
            } catch (Call.Failure failure) {
                response.addProperty("status", "error");
                response.addProperty("error", failure.getMessage());
            }
            sendJson(exchange, 200, response);
        });
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String path = trimSlashes(exchange.getRequestURI().getPath().substring("/files/".length()));
        byte[] body = null;
        String type = null;
        if (fileSuppliers.containsKey(path)) {
            body = fileSuppliers.get(path).get();
            type = fileTypes.get(path);
        } else if (path.startsWith("img/") && path.endsWith(".png")) {
            body = Files.png(path.substring(4, path.length() - 4));
            type = "image/png";
        } else if (path.startsWith("pdf/") && path.endsWith(".pdf")) {
            body = Files.pdf(path.substring(4, path.length() - 4));
            type = "application/pdf";
        } else if (path.startsWith("subidos/")) {
            String name = path.substring("subidos/".length());
            body = files.upload(name);
            type = Files.contentType(name);
        }
        if (body == null) {
            send(exchange, 404, "text/plain; charset=utf-8", ("No encontrado: " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, type, body);
        }
    }

    private void servePage(HttpExchange exchange) throws IOException {
        String path = trimSlashes(exchange.getRequestURI().getPath().substring("/pages/".length()));
        String html = path.startsWith("pago/") ? wallet.paymentPage(path.substring("pago/".length())) : files.page(path);
        if (html == null) {
            send(exchange, 404, "text/html; charset=utf-8", Files.html("Página no encontrada", "<p>" + path + "</p>").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static JsonObject error(String field, String message) {
        JsonObject object = new JsonObject();
        object.addProperty(field, message);
        return object;
    }

    static void sendJson(HttpExchange exchange, int code, JsonElement body) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", Data.GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String trimSlashes(String path) {
        int start = 0;
        int end = path.length();
        while (start < end && path.charAt(start) == '/') start++;
        while (end > start && path.charAt(end - 1) == '/') end--;
        return path.substring(start, end);
    }
}
