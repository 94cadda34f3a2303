// Stand-in for the places server (not the real service): sessions, search among the made-up places
// of data/places.json, place lookups and each user's recently looked-up places.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Status is the HTTP code; an error body is {"message": ...}. Requests may carry x-rym-session
 * (from POST Session/); GET Place/ without parameters needs it.
 */
final class Places {

    /** Known places within this many metres of a point answer a reverse lookup. */
    private static final double NEAR_METRES = 200;
    private static final int RECENT_MAX = 10;

    private static final class Session {
        String id, token;
        int userId;
    }

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, JsonObject> places = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, List<String>> recentByUser = new HashMap<>();

    Places(StandInServer server) {
        this.server = server;
        for (JsonElement element : server.data.object("places.json").getAsJsonArray("lugares")) {
            places.put(Data.text(element.getAsJsonObject(), "id"), element.getAsJsonObject());
        }
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/places/".length()).replace("/", "");
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Session session = sessions.get(exchange.getRequestHeaders().getFirst("x-rym-session"));
        String method = exchange.getRequestMethod();
        if (path.equals("Available") && method.equals("GET")) {
            if (server.accounts.userById(integer(query.get("userId"))) == null) {
                fail(exchange, 403, "La búsqueda de lugares es solo para usuarios registrados");
            } else {
                JsonObject body = new JsonObject();
                body.addProperty("available", true);
                StandInServer.sendJson(exchange, 200, body);
            }
        } else if (path.equals("Session") && method.equals("POST")) {
            login(exchange);
        } else if (path.equals("Search") && method.equals("GET")) {
            StandInServer.sendJson(exchange, 200, search(query.getOrDefault("term", "")));
        } else if (path.equals("Place") && method.equals("GET")) {
            place(exchange, query, session);
        } else {
            fail(exchange, 404, "Servicio no encontrado: " + method + " " + path);
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        int userId;
        try {
            userId = JsonParser.parseString(StandInServer.readBody(exchange)).getAsJsonObject().get("userId").getAsInt();
        } catch (Exception e) {
            fail(exchange, 400, "Falta el usuario");
            return;
        }
        if (server.accounts.userById(userId) == null) {
            fail(exchange, 401, "El usuario no está registrado");
            return;
        }
        Session session = new Session();
        session.id = "" + (sessions.size() + 1);
        session.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        session.userId = userId;
        sessions.put(session.id, session);
        JsonObject body = new JsonObject();
        body.addProperty("id", session.id);
        body.addProperty("token", session.token);
        StandInServer.sendJson(exchange, 200, body);
    }

    /** One Search whose predictions are the places whose name or address holds the term; [] for no term. */
    private JsonArray search(String term) {
        JsonArray result = new JsonArray();
        String wanted = plain(term);
        if (wanted.isEmpty()) return result;
        JsonArray predictions = new JsonArray();
        for (JsonObject place : places.values()) {
            String name = Data.text(place, "name"), address = Data.text(place, "formattedAddress");
            if (!plain(name).contains(wanted) && !plain(address).contains(wanted)) continue;
            JsonObject prediction = new JsonObject();
            prediction.addProperty("place_id", Data.text(place, "id"));
            prediction.addProperty("description", name + ", " + address);
            predictions.add(prediction);
        }
        JsonObject search = new JsonObject();
        search.add("predictions", predictions);
        result.add(search);
        return result;
    }

    private void place(HttpExchange exchange, Map<String, String> query, Session session) throws IOException {
        JsonArray result = new JsonArray();
        if (query.containsKey("placeId")) {
            JsonObject place = places.get(query.get("placeId"));
            if (place == null) {
                fail(exchange, 404, "No encontramos ese lugar");
                return;
            }
            if (session != null) {
                List<String> recent = recentByUser.computeIfAbsent(session.userId, id -> new ArrayList<>());
                recent.remove(Data.text(place, "id"));
                recent.add(0, Data.text(place, "id"));
                if (recent.size() > RECENT_MAX) recent.remove(RECENT_MAX);
            }
            result.add(place.deepCopy());
        } else if (query.containsKey("latitude") && query.containsKey("longitude")) {
            double latitude, longitude;
            try {
                latitude = Double.parseDouble(query.get("latitude"));
                longitude = Double.parseDouble(query.get("longitude"));
            } catch (NumberFormatException e) {
                fail(exchange, 400, "Coordenadas no válidas");
                return;
            }
            List<JsonObject> near = new ArrayList<>();
            for (JsonObject place : places.values()) {
                if (metres(place, latitude, longitude) <= NEAR_METRES) near.add(place);
            }
            near.sort((a, b) -> Double.compare(metres(a, latitude, longitude), metres(b, latitude, longitude)));
            for (JsonObject place : near) result.add(place.deepCopy());
            if (near.isEmpty()) {
                JsonObject point = new JsonObject();
                String label = String.format(Locale.ROOT, "Ubicación %.5f, %.5f", latitude, longitude);
                point.addProperty("id", String.format(Locale.ROOT, "%.6f,%.6f", latitude, longitude));
                point.addProperty("name", label);
                point.addProperty("formattedAddress", label);
                point.addProperty("latitude", latitude);
                point.addProperty("longitude", longitude);
                result.add(point);
            }
        } else {
            if (session == null) {
                fail(exchange, 401, "Sesión no válida");
                return;
            }
            for (String id : recentByUser.getOrDefault(session.userId, new ArrayList<>())) result.add(places.get(id).deepCopy());
        }
        StandInServer.sendJson(exchange, 200, result);
    }

    //
    // Helpers
    //
    private static double metres(JsonObject place, double latitude, double longitude) {
        return Network.distance(place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble(), latitude, longitude);
    }

    /** Lower case without accents, for matching. */
    private static String plain(String text) {
        return Normalizer.normalize(text.trim().toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    private static void fail(HttpExchange exchange, int code, String message) throws IOException {
        StandInServer.sendJson(exchange, code, StandInServer.error("message", message));
    }
}
