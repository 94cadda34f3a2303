// Stand-in server (not the real service): news, notifications, PDF maps and the photos of stops
// and charge centres, from the data files.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

final class Content {

    private final StandInServer server;

    Content(StandInServer server) {
        this.server = server;
        server.run("noticias/listado", call -> single("noticias", server.data.object("news.json").get("noticias")));
        server.run("notificaciones/listado", this::notifications);
        server.run("documentos/mapas", this::maps);
        server.compute("paradas/informacion", this::stopImages);
        server.compute("paradas/centros", this::chargeCenterImages);
    }

    /** The notifications, newest first (by notificacion_fecha, whose format sorts as text). */
    private JsonObject notifications(Call call) {
        List<JsonElement> notifications = new ArrayList<>();
        server.data.object("notifications.json").getAsJsonArray("notificaciones").forEach(notifications::add);
        notifications.sort(Comparator.comparing((JsonElement n) -> Data.text(n.getAsJsonObject(), "notificacion_fecha")).reversed());
        JsonArray newestFirst = new JsonArray();
        notifications.forEach(newestFirst::add);
        return single("notificaciones", newestFirst);
    }

    private JsonObject maps(Call call) {
        JsonArray documents = new JsonArray();
        for (JsonElement element : server.data.object("documents.json").getAsJsonArray("documentos")) {
            JsonObject document = new JsonObject();
            document.addProperty("nombre", Data.text(element.getAsJsonObject(), "nombre"));
            document.addProperty("url", server.base + "files/pdf/" + Data.text(element.getAsJsonObject(), "archivo"));
            documents.add(document);
        }
        return single("documentos", documents);
    }

    private JsonObject stopImages(Call call) {
        String id = call.text("codigo");
        if (!server.network.hasStop(id)) throw new Call.Failure("No encontramos la parada " + id);
        return single("parada", photos("parada_" + id));
    }

    private JsonObject chargeCenterImages(Call call) {
        String id = call.text("codigo");
        if (!server.network.hasChargeCenter(id)) throw new Call.Failure("No encontramos el centro de recarga " + id);
        return single("centro", photos("centro_" + id));
    }

    /** The two photos (0 and 180 degrees) of a place. */
    private JsonObject photos(String prefix) {
        JsonObject photos = new JsonObject();
        photos.addProperty("imagen_0", server.base + "files/img/" + prefix + "_0.png");
        photos.addProperty("imagen_180", server.base + "files/img/" + prefix + "_180.png");
        return photos;
    }

    static JsonObject single(String name, JsonElement value) {
        JsonObject result = new JsonObject();
        result.add(name, value);
        return result;
    }
}
