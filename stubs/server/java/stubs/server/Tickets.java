// Stand-in server (not the real service): report types (data/ticket_types.json) and the reports
// each user sends (tickets/*).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Tickets {

    private static final String[] LISTS = {"tipos", "aclaracion", "bloqueo"};

    private final StandInServer server;
    private final Map<String, JsonArray> lists = new HashMap<>();
    private final Map<Integer, JsonObject> typesById = new HashMap<>();
    private final Map<Integer, String> listOfType = new HashMap<>();
    private final Map<Integer, List<JsonObject>> ticketsByUser = new HashMap<>();
    private int lastId;

    Tickets(StandInServer server) {
        this.server = server;
        JsonObject all = server.data.object("ticket_types.json");
        for (String list : LISTS) {
            JsonArray types = all.getAsJsonArray(list);
            for (JsonElement element : types) {
                JsonObject type = element.getAsJsonObject();
                int typeId = type.get("id").getAsInt();
                // The keys the app's requirement and option models carry
                for (JsonElement requirement : type.getAsJsonArray("requisitos")) {
                    JsonObject r = requirement.getAsJsonObject();
                    r.addProperty("ticketTypeId", typeId);
                    for (JsonElement option : r.getAsJsonArray("opciones")) {
                        option.getAsJsonObject().addProperty("ticketTypeId", typeId);
                        option.getAsJsonObject().addProperty("ticketTypeRequirementId", r.get("consecutivo").getAsInt());
                    }
                }
                typesById.put(typeId, type);
                listOfType.put(typeId, list);
            }
            lists.put(list, types);
        }
        server.run("tickets/tipos", call -> Content.single("tipos", lists.get("tipos").deepCopy()));
        server.run("tickets/aclaracion", call -> Content.single("tipos", lists.get("aclaracion").deepCopy()));
        server.run("tickets/bloqueo", call -> Content.single("tipos", lists.get("bloqueo").deepCopy()));
        server.compute("tickets/guarda", call -> save(call, "tipos"));
        server.compute("tickets/guardaAclaracion", call -> save(call, "aclaracion"));
        server.compute("tickets/guardaBloqueado", call -> save(call, "bloqueo"));
        server.run("tickets/listado", this::list);
    }

    private JsonObject list(Call call) {
        List<JsonObject> tickets = ticketsByUser.getOrDefault(call.user().id, new ArrayList<>());
        JsonArray array = new JsonArray();
        for (int i = tickets.size() - 1; i >= 0; i--) array.add(tickets.get(i).deepCopy());
        return Content.single("tickets", array);
    }

    private JsonObject save(Call call, String list) {
        Accounts.User user = call.user();
        JsonObject type = typesById.get(call.integer("tipo"));
        if (type == null || !list.equals(listOfType.get(type.get("id").getAsInt()))) {
            throw new Call.Failure("El tipo de reporte no es válido");
        }
        String reference = reference(call, user, list);

        // Answers by requirement, in the order sent (types 8 and 9 send one entry per option)
        Map<Integer, JsonObject> requirements = new LinkedHashMap<>();
        for (JsonElement element : type.getAsJsonArray("requisitos")) {
            requirements.put(element.getAsJsonObject().get("consecutivo").getAsInt(), element.getAsJsonObject());
        }
        Map<Integer, List<String>> answers = new LinkedHashMap<>();
        for (JsonElement element : call.list("requisitos")) {
            JsonObject answer = element.getAsJsonObject();
            int number = answer.has("consecutivo") ? answer.get("consecutivo").getAsInt() : 0;
            if (!requirements.containsKey(number)) throw new Call.Failure("El dato " + number + " no pertenece a este tipo de reporte");
            String value = Data.text(answer, "valor").trim();
            if (!value.isEmpty()) answers.computeIfAbsent(number, n -> new ArrayList<>()).add(value);
        }

        Set<Integer> active = activeRequirements(requirements, answers);
        int id = lastId + 1;
        String now = Data.now();
        JsonArray answered = new JsonArray();
        for (JsonObject requirement : requirements.values()) {
            int number = requirement.get("consecutivo").getAsInt();
            int kind = requirement.get("tipo_id").getAsInt();
            List<String> values = answers.get(number);
            if (!active.contains(number) || kind == 3) continue;
            if (values == null) {
                if (requirement.get("obligatorio").getAsBoolean()) {
                    throw new Call.Failure("Falta información: " + Data.text(requirement, "requisito"));
                }
                continue;
            }
            answered.add(answer(requirement, values, id));
        }

        JsonObject ticket = new JsonObject();
        ticket.addProperty("id", id);
        ticket.addProperty("comentarios", "");
        ticket.addProperty("referencia", reference);
        ticket.addProperty("tipo_id", type.get("id").getAsInt());
        ticket.addProperty("tipo_nombre", Data.text(type, "nombre"));
        ticket.addProperty("tipo_imagen", Data.text(type, "imagen"));
        ticket.addProperty("estructura", list);
        ticket.addProperty("colonia_id", 0);
        ticket.addProperty("colonia", "");
        ticket.addProperty("cp", "");
        ticket.addProperty("calle", "");
        ticket.addProperty("num_exterior", "");
        ticket.addProperty("num_interior", "");
        ticket.addProperty("estatus_id", 1);
        ticket.addProperty("estatus_nombre", "Recibido");
        ticket.addProperty("estatus_color", "#1E88E5");
        ticket.addProperty("estatus_comentarios", "");
        ticket.addProperty("estatus_fecha", now);
        ticket.addProperty("estatus_usuario_id", 0);
        ticket.addProperty("estatus_usuario_nombre", "Sistema");
        ticket.addProperty("latitud", call.number("latitud"));
        ticket.addProperty("longitud", call.number("longitud"));
        ticket.addProperty("creador_id", user.id);
        ticket.addProperty("creador_nombre", user.nombre);
        ticket.addProperty("creador_paterno", user.paterno);
        ticket.addProperty("creador_materno", user.materno);
        ticket.addProperty("creador_correo", user.correo);
        ticket.addProperty("creador_telefono", user.telefono);
        ticket.addProperty("fecha_creacion", now);
        JsonObject update = new JsonObject();
        update.addProperty("ticket_id", id);
        update.addProperty("ticket_co", 1);
        update.addProperty("estatus_id", 1);
        update.addProperty("estatus_nombre", "Recibido");
        update.addProperty("estatus_comentarios", "Recibimos tu reporte y lo atenderemos a la brevedad.");
        update.addProperty("estatus_fecha", now);
        update.addProperty("estatus_usuario_id", 0);
        update.addProperty("estatus_usuario_nombre", "Sistema");
        JsonArray updates = new JsonArray();
        updates.add(update);
        ticket.add("seguimiento", updates);
        ticket.add("requisitos", answered);
        ticketsByUser.computeIfAbsent(user.id, key -> new ArrayList<>()).add(ticket);
        lastId = id;

        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        return result;
    }

    /** What the report is about: the bus unit, the card movement or the card. */
    private String reference(Call call, Accounts.User user, String list) {
        if (list.equals("tipos")) {
            String unit = call.text("economico");
            if (!server.network.hasUnit(unit)) throw new Call.Failure("La unidad " + unit + " no está registrada");
            return "Unidad " + unit;
        }
        Wallet.Account account = server.wallet.card(user, call.text("tarjeta")).account;
        if (list.equals("bloqueo")) return "Tarjeta " + account.number;
        String date = call.text("fecha");
        double amount = call.number("monto");
        boolean found = false;
        for (JsonArray movements : new JsonArray[]{account.uses, account.recharges}) {
            for (JsonElement movement : movements) {
                JsonObject m = movement.getAsJsonObject();
                if (Data.text(m, "fecha").equals(date) && Math.abs(m.get("monto").getAsDouble() - amount) < 0.005) found = true;
            }
        }
        if (!found) throw new Call.Failure("No encontramos ese movimiento en la tarjeta " + account.number);
        return String.format("Tarjeta %s, movimiento del %s por $%.2f", account.number, date, amount);
    }

    /**
     * Requirements in force: those no option points to, plus those pointed to by a chosen option
     * of a requirement in force.
     */
    private static Set<Integer> activeRequirements(Map<Integer, JsonObject> requirements, Map<Integer, List<String>> answers) {
        Set<Integer> children = new HashSet<>();
        for (JsonObject requirement : requirements.values()) {
            for (JsonElement option : requirement.getAsJsonArray("opciones")) {
                for (JsonElement child : option.getAsJsonObject().getAsJsonArray("relacion_requisitos")) children.add(child.getAsInt());
            }
        }
        Set<Integer> active = new HashSet<>();
        for (int number : requirements.keySet()) if (!children.contains(number)) active.add(number);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int number : new ArrayList<>(active)) {
                List<String> chosen = answers.getOrDefault(number, new ArrayList<>());
                for (JsonElement option : requirements.get(number).getAsJsonArray("opciones")) {
                    if (!chosen.contains(Data.text(option.getAsJsonObject(), "consecutivo"))) continue;
                    for (JsonElement child : option.getAsJsonObject().getAsJsonArray("relacion_requisitos")) {
                        changed |= active.add(child.getAsInt());
                    }
                }
            }
        }
        return active;
    }

    /** One answered requirement as the ticket list returns it; checks the values by type. */
    private JsonObject answer(JsonObject requirement, List<String> values, int ticketId) {
        int kind = requirement.get("tipo_id").getAsInt();
        String name = Data.text(requirement, "requisito");
        String value = values.get(0);
        String thumb = "";
        JsonArray options = new JsonArray();
        if (kind == 1 || kind == 6) {
            String file = server.files.store(value, kind == 1 ? "foto" : "video");
            value = server.files.uploadUrl(file);
            if (kind == 6) thumb = server.base + "files/img/miniatura_" + file.replace('.', '_') + ".png";
        } else if (kind == 4 && !value.matches("-?\\d+")) {
            throw new Call.Failure(name + ": escribe un número entero");
        } else if (kind == 5 && !value.matches("-?\\d+(\\.\\d+)?")) {
            throw new Call.Failure(name + ": escribe un número");
        } else if (kind == 8 || kind == 9) {
            if (kind == 8 && values.size() > 1) throw new Call.Failure(name + ": elige solo una opción");
            List<String> labels = new ArrayList<>();
            for (String chosen : values) {
                JsonObject match = null;
                for (JsonElement option : requirement.getAsJsonArray("opciones")) {
                    if (Data.text(option.getAsJsonObject(), "consecutivo").equals(chosen)) match = option.getAsJsonObject();
                }
                if (match == null) throw new Call.Failure(name + ": la opción elegida no es válida");
                JsonObject option = new JsonObject();
                option.addProperty("ticketRequirementId", requirement.get("consecutivo").getAsInt());
                option.addProperty("ticketId", ticketId);
                option.addProperty("consecutivo", match.get("consecutivo").getAsInt());
                option.addProperty("opcion", Data.text(match, "opcion"));
                option.addProperty("imagen", Data.text(match, "imagen"));
                option.addProperty("orden", match.get("orden").getAsInt());
                options.add(option);
                labels.add(Data.text(match, "opcion"));
            }
            value = String.join(", ", labels);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("consecutivo", requirement.get("consecutivo").getAsInt());
        answer.addProperty("ticket_id", ticketId);
        answer.addProperty("tipo_id", kind);
        answer.addProperty("requisito", name);
        answer.addProperty("obligatorio", requirement.get("obligatorio").getAsBoolean());
        answer.addProperty("valor", value);
        answer.addProperty("video_thumb", thumb);
        answer.addProperty("orden", requirement.get("orden").getAsInt());
        answer.add("opciones", options);
        return answer;
    }
}
