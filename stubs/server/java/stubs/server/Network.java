// Stand-in server (not the real service): the made-up transit network of data/network.json, the
// lines/stops tar the app downloads, and buses that move along their lines (rutas/posicion).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Network {

    /** Bus speed along its line, in metres per second (about 22 km/h). */
    private static final double SPEED = 6.0;
    /** Buses report their position every this many seconds. */
    private static final int REPORT_SECONDS = 10;

    static final class Stop {
        String id, name;
        double latitude, longitude;
    }

    static final class Line {
        String id, forthName, backName, forthColor, backColor;
        List<Stop> forth = new ArrayList<>(), back = new ArrayList<>();
        List<String> units = new ArrayList<>();
    }

    private final Map<String, Stop> stops = new LinkedHashMap<>();
    private final Map<String, Line> lines = new LinkedHashMap<>();
    private final Map<String, JsonObject> chargeCenters = new LinkedHashMap<>();
    private final byte[] tar;
    private final String md5;

    Network(StandInServer server) {
        JsonObject network = server.data.object("network.json");
        for (JsonElement element : network.getAsJsonArray("stops")) {
            Stop stop = Data.GSON.fromJson(element, Stop.class);
            stops.put(stop.id, stop);
        }
        for (JsonElement element : network.getAsJsonArray("lines")) {
            JsonObject json = element.getAsJsonObject();
            Line line = new Line();
            line.id = Data.text(json, "id");
            line.forthName = Data.text(json, "forthName");
            line.backName = Data.text(json, "backName");
            line.forthColor = Data.text(json, "forthColor");
            line.backColor = Data.text(json, "backColor");
            for (JsonElement id : json.getAsJsonArray("forthStops")) line.forth.add(stop(id.getAsString()));
            for (JsonElement id : json.getAsJsonArray("backStops")) line.back.add(stop(id.getAsString()));
            for (JsonElement unit : json.getAsJsonArray("units")) line.units.add(unit.getAsString());
            lines.put(line.id, line);
        }
        for (JsonElement element : network.getAsJsonArray("charge_centers")) {
            chargeCenters.put(Data.text(element.getAsJsonObject(), "id"), element.getAsJsonObject());
        }

        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("lines.json", bytes(linesJson()));
        entries.put("stops.json", bytes(Data.GSON.toJsonTree(stops.values())));
        entries.put("line_stops.json", bytes(lineStopsJson()));
        entries.put("charge_centers.json", bytes(Data.GSON.toJsonTree(chargeCenters.values())));
        tar = Files.tarGz(entries);
        md5 = Files.md5Hex(tar);

        server.file("rutas_paradas.tar.gz", "application/gzip", () -> tar);
        server.file("rutas_paradas.md5", "text/plain; charset=utf-8", () -> bytes(md5));
        server.file("ultima_posicion.json", "application/json; charset=utf-8", () -> {
            JsonObject json = new JsonObject();
            json.add("economicos", buses(new ArrayList<>(lines.values()), System.currentTimeMillis()));
            return bytes(json);
        });
        server.run("rutas/posicion", this::positions);
    }

    Stop stop(String id) {
        Stop stop = stops.get(id);
        if (stop == null) throw new IllegalStateException("network.json names an unknown stop " + id);
        return stop;
    }

    boolean hasStop(String id) {
        return stops.containsKey(id);
    }

    boolean hasChargeCenter(String id) {
        return chargeCenters.containsKey(id);
    }

    boolean hasUnit(String unit) {
        for (Line line : lines.values()) {
            if (line.units.contains(unit)) return true;
        }
        return false;
    }

    //
    // Transit data files
    //
    private JsonArray linesJson() {
        JsonArray array = new JsonArray();
        for (Line line : lines.values()) {
            JsonObject json = new JsonObject();
            json.addProperty("id", line.id);
            json.addProperty("forthName", line.forthName);
            json.addProperty("forthDistance", Math.round(length(line.forth, false) * 10) / 10.0);
            json.addProperty("forthEncodedPolyline", encodePolyline(line.forth));
            json.addProperty("backName", line.backName);
            json.addProperty("backDistance", Math.round(length(line.back, false) * 10) / 10.0);
            json.addProperty("backEncodedPolyline", encodePolyline(line.back));
            json.addProperty("forthColor", line.forthColor);
            json.addProperty("backColor", line.backColor);
            array.add(json);
        }
        return array;
    }

    private JsonArray lineStopsJson() {
        JsonArray array = new JsonArray();
        for (Line line : lines.values()) {
            for (int direction = 1; direction <= 2; direction++) {
                List<Stop> list = direction == 1 ? line.forth : line.back;
                for (int i = 0; i < list.size(); i++) {
                    JsonObject json = new JsonObject();
                    json.addProperty("lineId", line.id);
                    json.addProperty("direction", direction);
                    json.addProperty("stopId", list.get(i).id);
                    json.addProperty("index", i + 1);
                    array.add(json);
                }
            }
        }
        return array;
    }

    /** Google's encoded polyline format, at 1e-5 degree precision. */
    static String encodePolyline(List<Stop> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (Stop point : points) {
            long lat = Math.round(point.latitude * 1e5);
            long lng = Math.round(point.longitude * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double length(List<Stop> path, boolean closed) {
        double total = 0;
        int segments = closed ? path.size() : path.size() - 1;
        for (int i = 0; i < segments; i++) {
            Stop a = path.get(i), b = path.get((i + 1) % path.size());
            total += distance(a.latitude, a.longitude, b.latitude, b.longitude);
        }
        return total;
    }

    //
    // Buses
    //
    private JsonObject positions(Call call) {
        List<Line> selected = new ArrayList<>();
        for (JsonElement ruta : call.list("rutas")) {
            Line line = lines.get(ruta.getAsString().trim());
            if (line != null && !selected.contains(line)) selected.add(line);
        }
        JsonObject result = new JsonObject();
        result.add("economicos", buses(selected, System.currentTimeMillis()));
        return result;
    }

    /**
     * Each line's units share its round trip (forth stops, then back stops, then back to the
     * start), evenly spaced, at SPEED; a position is the last report, the previous one REPORT_SECONDS
     * before.
     */
    private JsonArray buses(List<Line> selected, long nowMillis) {
        long reportSeconds = nowMillis / 1000 / REPORT_SECONDS * REPORT_SECONDS;
        JsonArray array = new JsonArray();
        for (Line line : selected) {
            List<Stop> loop = new ArrayList<>(line.forth);
            loop.addAll(line.back);
            double loopLength = length(loop, true);
            for (int i = 0; i < line.units.size(); i++) {
                double offset = loopLength * i / line.units.size();
                double[] now = pointAt(loop, (reportSeconds * SPEED + offset) % loopLength);
                double[] before = pointAt(loop, ((reportSeconds - REPORT_SECONDS) * SPEED + offset) % loopLength);
                JsonObject bus = new JsonObject();
                bus.addProperty("economico", line.units.get(i));
                bus.addProperty("ruta", line.id);
                bus.addProperty("latitud", now[0]);
                bus.addProperty("longitud", now[1]);
                bus.addProperty("latitud_anterior", before[0]);
                bus.addProperty("longitud_anterior", before[1]);
                bus.addProperty("fecha", Data.timestamp(reportSeconds * 1000));
                array.add(bus);
            }
        }
        return array;
    }

    /** The point at this distance along the closed path. */
    private static double[] pointAt(List<Stop> loop, double along) {
        for (int i = 0; i < loop.size(); i++) {
            Stop a = loop.get(i), b = loop.get((i + 1) % loop.size());
            double segment = distance(a.latitude, a.longitude, b.latitude, b.longitude);
            if (along <= segment || i == loop.size() - 1) {
                double f = segment == 0 ? 0 : Math.min(1, along / segment);
                return new double[]{
                        Math.round((a.latitude + (b.latitude - a.latitude) * f) * 1e6) / 1e6,
                        Math.round((a.longitude + (b.longitude - a.longitude) * f) * 1e6) / 1e6};
            }
            along -= segment;
        }
        return new double[]{loop.get(0).latitude, loop.get(0).longitude};
    }

    private static byte[] bytes(JsonElement json) {
        return bytes(Data.GSON.toJson(json));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
