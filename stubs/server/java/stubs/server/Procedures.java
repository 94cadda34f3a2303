// Stand-in server (not the real service): preferential-card procedures (tramites_rep/*), their
// requirements (data/procedure_requirements.json) and catalogs (data/catalogs.json). No one reviews
// a procedure: the server checks the answers itself and marks those it rejects as observations.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Procedures {

    private static final String CURP = "[A-Z]{4}\\d{6}[HM][A-Z]{5}[A-Z0-9]\\d";
    private static final int AGE_MINOR = 1, AGE_ADULT = 2, AGE_ALL = 3;
    private static final String[] TYPE_NAMES = {"", "Archivo", "Texto", "Encabezado", "Número entero", "Número decimal",
            "Video", "", "Lista", "Opción múltiple", "Audio", "CURP", "Catálogo", "Correo electrónico", "Fecha"};

    /** The last requirements a user asked for, which guardar files. */
    private static final class Pending {
        int cardType, age;
        String curp;
    }

    private static final class Procedure {
        int id, cardType, age;
        String curp, created;
        Map<Integer, String> answers = new LinkedHashMap<>();
        Map<Integer, String> errors = new LinkedHashMap<>();
    }

    private final StandInServer server;
    private final JsonObject definitions;
    private final JsonObject catalogs;
    private final Map<String, JsonObject> people = new HashMap<>();
    private final byte[] catalogTar;
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final Map<Integer, List<Procedure>> proceduresByUser = new HashMap<>();
    private int lastId;

    Procedures(StandInServer server) {
        this.server = server;
        definitions = server.data.object("procedure_requirements.json");
        catalogs = server.data.object("catalogs.json");
        catalogs.remove("_comment");
        for (JsonElement person : server.data.object("people.json").getAsJsonArray("personas")) {
            people.put(Data.text(person.getAsJsonObject(), "curp"), person.getAsJsonObject());
        }
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("catalogos.json", Data.GSON.toJson(catalogs).getBytes(StandardCharsets.UTF_8));
        catalogTar = Files.tarGz(entries);
        String md5 = Files.md5Hex(catalogTar);
        server.file("catalogos.tar.gz", "application/gzip", () -> catalogTar);
        server.file("catalogos.md5", "text/plain; charset=utf-8", () -> md5.getBytes(StandardCharsets.UTF_8));

        server.run("tramites_rep/requisitos", this::requirements);
        server.run("tramites_rep/guardar", this::save);
        server.run("tramites_rep/actualizar", this::update);
        server.run("tramites_rep/listado", this::list);
        server.run("tramites_rep/consultar", this::get);
        server.run("tramites_rep/cargarArchivo", this::upload);
        server.run("tramites_rep/validaCurp", this::validateCurp);
    }

    //
    // Services
    //
    private JsonObject requirements(Call call) {
        Accounts.User user = call.user();
        int cardType = call.integer("tarjeta_tipo");
        JsonObject type = server.wallet.cardType(cardType);
        if (type == null || !type.get("tramite_unidos").getAsBoolean()) {
            throw new Call.Failure("Ese tipo de tarjeta no se solicita con un trámite");
        }
        String curp = checkedCurp(call.text("curp"));
        Pending request = new Pending();
        request.cardType = cardType;
        request.curp = curp;
        request.age = Period.between(birthDate(curp), LocalDate.now()).getYears() < 18 ? AGE_MINOR : AGE_ADULT;
        pending.put(user.id, request);

        JsonArray requirements = new JsonArray();
        for (JsonObject definition : definitions(cardType, request.age).values()) requirements.add(requirement(definition));
        JsonObject result = new JsonObject();
        result.add("requisitos", requirements);
        result.add("catalogos", catalogLinks());
        result.addProperty("tipo", request.age);
        result.addProperty("curp_valido", people.containsKey(curp));
        return result;
    }

    private JsonObject save(Call call) {
        Accounts.User user = call.user();
        Pending request = pending.get(user.id);
        if (request == null || !request.curp.equals(call.text("curp").toUpperCase())) {
            throw new Call.Failure("Primero consulta los requisitos del trámite con la CURP");
        }
        Procedure procedure = new Procedure();
        procedure.cardType = request.cardType;
        procedure.age = request.age;
        procedure.curp = request.curp;
        procedure.created = Data.now();
        Map<Integer, JsonObject> definitions = definitions(procedure.cardType, procedure.age);
        readAnswers(call, definitions, procedure.answers);
        procedure.errors = check(definitions, procedure.answers);
        procedure.id = ++lastId;
        pending.remove(user.id);
        proceduresByUser.computeIfAbsent(user.id, id -> new ArrayList<>()).add(procedure);
        JsonObject result = new JsonObject();
        result.addProperty("id", procedure.id);
        return result;
    }

    private JsonObject update(Call call) {
        Procedure procedure = procedure(call);
        if (procedure.errors.isEmpty()) throw new Call.Failure("El trámite no tiene observaciones por corregir");
        Map<Integer, JsonObject> definitions = definitions(procedure.cardType, procedure.age);
        Map<Integer, String> answers = new LinkedHashMap<>(procedure.answers);
        readAnswers(call, definitions, answers);
        procedure.errors = check(definitions, answers);
        procedure.answers = answers;
        return null;
    }

    private JsonObject list(Call call) {
        List<Procedure> procedures = proceduresByUser.getOrDefault(call.user().id, new ArrayList<>());
        JsonArray array = new JsonArray();
        for (int i = procedures.size() - 1; i >= 0; i--) {
            Procedure procedure = procedures.get(i);
            JsonObject json = new JsonObject();
            json.addProperty("id", procedure.id);
            json.addProperty("clave_sit", String.format("TP-%05d", procedure.id));
            json.addProperty("estatus_nombre", procedure.errors.isEmpty() ? "En revisión" : "Con observaciones");
            json.addProperty("estatus_color", procedure.errors.isEmpty() ? "#1E88E5" : "#F57C00");
            json.addProperty("fecha_creado", procedure.created);
            array.add(json);
        }
        return Content.single("tramites", array);
    }

    private JsonObject get(Call call) {
        Procedure procedure = procedure(call);
        JsonArray requirements = new JsonArray();
        for (JsonObject definition : definitions(procedure.cardType, procedure.age).values()) {
            JsonObject requirement = requirement(definition);
            int number = definition.get("consecutivo").getAsInt();
            String answer = procedure.answers.get(number);
            if (answer != null) requirement.addProperty("respuesta", answer);
            boolean error = procedure.errors.containsKey(number);
            requirement.addProperty("error", error);
            requirement.addProperty("error_texto", error ? procedure.errors.get(number) : "");
            requirement.addProperty("editable", error);
            requirements.add(requirement);
        }
        JsonObject result = new JsonObject();
        result.add("requisitos", requirements);
        result.add("catalogos", catalogLinks());
        return result;
    }

    private JsonObject upload(Call call) {
        call.user();
        JsonObject result = new JsonObject();
        result.addProperty("file_name", server.files.store(call.text("archivo"), "documento"));
        return result;
    }

    /** Fills the rows tagged with the CURP row's autocompletar prefix. */
    private JsonObject validateCurp(Call call) {
        call.user();
        JsonObject row = null;
        for (JsonObject definition : allDefinitions()) {
            if (definition.get("consecutivo").getAsInt() == call.integer("id_requisito")) row = definition;
        }
        if (row == null || row.get("tipo_id").getAsInt() != 11) throw new Call.Failure("Ese dato no es una CURP");
        String curp = checkedCurp(call.text("curp"));
        String prefix = Data.text(row, "autocompletar");
        JsonArray items = new JsonArray();
        JsonObject person = people.get(curp);
        if (person != null) {
            for (String field : new String[]{"nombre", "paterno", "materno"}) items.add(item(prefix + field, Data.text(person, field)));
        }
        items.add(item(prefix + "fecha_nacimiento", birthDate(curp).atStartOfDay().format(Data.TIMESTAMP)));
        items.add(item(prefix + "sexo", curp.charAt(10) == 'H' ? "1" : "2"));
        return Content.single("autocompletar_tutor", items);
    }

    //
    // Requirements
    //
    private List<JsonObject> allDefinitions() {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement element : definitions.getAsJsonArray("comunes")) all.add(element.getAsJsonObject());
        for (Map.Entry<String, JsonElement> entry : definitions.getAsJsonObject("por_tipo").entrySet()) {
            for (JsonElement element : entry.getValue().getAsJsonArray()) all.add(element.getAsJsonObject());
        }
        return all;
    }

    /** The requirements of a card type for an age group, by consecutivo, in order. */
    private Map<Integer, JsonObject> definitions(int cardType, int age) {
        List<JsonElement> list = new ArrayList<>();
        definitions.getAsJsonArray("comunes").forEach(list::add);
        JsonObject byType = definitions.getAsJsonObject("por_tipo");
        if (byType.has("" + cardType)) byType.getAsJsonArray("" + cardType).forEach(list::add);
        Map<Integer, JsonObject> result = new LinkedHashMap<>();
        for (JsonElement element : list) {
            JsonObject definition = element.getAsJsonObject();
            int ageGroup = definition.has("tipo_edad") ? definition.get("tipo_edad").getAsInt() : AGE_ALL;
            if (ageGroup == AGE_ALL || ageGroup == age) result.put(definition.get("consecutivo").getAsInt(), definition);
        }
        return result;
    }

    /** A requirement as the app reads it, with every field (defaults for those the file leaves out). */
    private static JsonObject requirement(JsonObject d) {
        int kind = d.get("tipo_id").getAsInt();
        JsonObject r = new JsonObject();
        r.addProperty("consecutivo", d.get("consecutivo").getAsInt());
        r.addProperty("tipo_id", kind);
        r.addProperty("tipo_nombre", kind < TYPE_NAMES.length ? TYPE_NAMES[kind] : "");
        r.addProperty("orden", d.get("consecutivo").getAsInt());
        r.addProperty("requisito", Data.text(d, "requisito"));
        r.addProperty("descripcion", Data.text(d, "descripcion"));
        r.addProperty("obligatorio", flag(d, "obligatorio", false));
        r.addProperty("longitud_minima", number(d, "longitud_minima"));
        r.addProperty("longitud_maxima", number(d, "longitud_maxima"));
        r.addProperty("valida_longitud", flag(d, "valida_longitud", false));
        r.addProperty("tipo_edad", d.has("tipo_edad") ? d.get("tipo_edad").getAsInt() : AGE_ALL);
        r.addProperty("nombre_catalogo", Data.text(d, "nombre_catalogo"));
        r.addProperty("mostrar", flag(d, "mostrar", true));
        JsonArray options = new JsonArray();
        int order = 0;
        for (JsonElement element : options(d)) {
            JsonObject o = element.getAsJsonObject();
            JsonObject option = new JsonObject();
            option.addProperty("consecutivo", o.get("consecutivo").getAsInt());
            option.addProperty("opcion", Data.text(o, "opcion"));
            option.addProperty("imagen", Data.text(o, "imagen"));
            option.addProperty("orden", ++order);
            option.add("relacion_requisitos", o.has("relacion_requisitos") ? o.get("relacion_requisitos").deepCopy() : new JsonArray());
            options.add(option);
        }
        r.add("opciones", options);
        r.addProperty("tag", Data.text(d, "tag"));
        r.add("respuesta", JsonNull.INSTANCE);
        r.addProperty("error", false);
        r.addProperty("error_texto", "");
        r.addProperty("editable", true);
        return r;
    }

    private static void readAnswers(Call call, Map<Integer, JsonObject> definitions, Map<Integer, String> answers) {
        for (JsonElement element : call.list("requisitos")) {
            JsonObject answer = element.getAsJsonObject();
            int number = answer.has("consecutivo") ? answer.get("consecutivo").getAsInt() : 0;
            if (!definitions.containsKey(number)) throw new Call.Failure("El dato " + number + " no pertenece a este trámite");
            String value = Data.text(answer, "valor").trim();
            if (value.isEmpty()) answers.remove(number);
            else answers.put(number, value);
        }
    }

    /**
     * Checks the answers of the rows in force (rows no option points to, and those a chosen
     * option shows): a missing mandatory answer fails the request; a wrong one becomes an
     * observation (consecutivo -> text). Answers of rows not in force are dropped.
     */
    private Map<Integer, String> check(Map<Integer, JsonObject> definitions, Map<Integer, String> answers) {
        Set<Integer> children = new HashSet<>();
        for (JsonObject definition : definitions.values()) {
            for (JsonElement option : options(definition)) {
                for (JsonElement child : relations(option)) children.add(child.getAsInt());
            }
        }
        Set<Integer> active = new HashSet<>();
        for (int number : definitions.keySet()) if (!children.contains(number)) active.add(number);
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int number : new ArrayList<>(active)) {
                for (JsonElement option : options(definitions.get(number))) {
                    if (!Data.text(option.getAsJsonObject(), "consecutivo").equals(answers.get(number))) continue;
                    for (JsonElement child : relations(option)) changed |= active.add(child.getAsInt());
                }
            }
        }
        answers.keySet().retainAll(active);

        Map<Integer, String> errors = new LinkedHashMap<>();
        for (JsonObject definition : definitions.values()) {
            int number = definition.get("consecutivo").getAsInt();
            int kind = definition.get("tipo_id").getAsInt();
            if (!active.contains(number) || kind == 3 || kind == 6 || kind == 9 || kind == 10) continue;
            String value = answers.get(number);
            if (value == null) {
                if (flag(definition, "obligatorio", false)) {
                    throw new Call.Failure("Falta información: " + Data.text(definition, "requisito"));
                }
                continue;
            }
            String problem = problem(definition, value, definitions, answers);
            if (problem != null) errors.put(number, problem);
        }
        return errors;
    }

    /** What is wrong with an answer, or null. */
    private String problem(JsonObject definition, String value, Map<Integer, JsonObject> definitions, Map<Integer, String> answers) {
        int kind = definition.get("tipo_id").getAsInt();
        int min = number(definition, "longitud_minima"), max = number(definition, "longitud_maxima");
        boolean length = flag(definition, "valida_longitud", false) && (value.length() < min || value.length() > max);
        switch (kind) {
            case 1:
                return server.files.isUpload(value) ? null : "No recibimos este archivo, adjúntalo de nuevo";
            case 4:
                if (!value.matches("-?\\d+")) return "Escribe solo números enteros";
                return length ? String.format("Debe tener entre %d y %d dígitos", min, max) : null;
            case 5:
                return value.matches("-?\\d+(\\.\\d+)?") ? null : "Escribe un número";
            case 2:
                return length ? String.format("Debe tener entre %d y %d caracteres", min, max) : null;
            case 8:
                return optionExists(definition, value) ? null : "Elige una de las opciones";
            case 11:
                return value.toUpperCase().matches(CURP) ? null : "La CURP no es válida";
            case 12:
                return catalogProblem(definition, value, definitions, answers);
            case 13:
                return value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? null : "El correo electrónico no es válido";
            case 14:
                return date(value) ? null : "La fecha no es válida";
            default:
                return null;
        }
    }

    /** The answer must be an element of the catalog (or an own option) under the chosen parent. */
    private String catalogProblem(JsonObject definition, String value, Map<Integer, JsonObject> definitions, Map<Integer, String> answers) {
        if (optionExists(definition, value)) return null;
        JsonObject catalog = catalogs.has(Data.text(definition, "nombre_catalogo")) ? catalogs.getAsJsonObject(Data.text(definition, "nombre_catalogo")) : null;
        JsonObject element = null;
        if (catalog != null) {
            for (JsonElement e : catalog.getAsJsonArray("elementos")) {
                if (Data.text(e.getAsJsonObject(), "id").equals(value)) element = e.getAsJsonObject();
            }
        }
        if (element == null) return "Elige un elemento de la lista";
        for (int level = 1; level <= 3; level++) {
            String parentCatalog = Data.text(catalog, "catalogo_padre_" + level);
            if (parentCatalog.isEmpty()) continue;
            for (JsonObject other : definitions.values()) {
                if (other.get("tipo_id").getAsInt() == 12 && Data.text(other, "nombre_catalogo").equals(parentCatalog)
                        && !Data.text(element, "padre_" + level).equals(answers.get(other.get("consecutivo").getAsInt()))) {
                    return "No corresponde a lo elegido en " + Data.text(other, "requisito");
                }
            }
        }
        return null;
    }

    //
    // Helpers
    //
    private Procedure procedure(Call call) {
        int id = call.integer("id");
        for (Procedure procedure : proceduresByUser.getOrDefault(call.user().id, new ArrayList<>())) {
            if (procedure.id == id) return procedure;
        }
        throw new Call.Failure("No encontramos el trámite " + id);
    }

    private JsonObject catalogLinks() {
        JsonObject links = new JsonObject();
        links.addProperty("url_md5", server.base + "files/catalogos.md5");
        links.addProperty("url_tar", server.base + "files/catalogos.tar.gz");
        return links;
    }

    private static String checkedCurp(String text) {
        String curp = text.toUpperCase();
        if (!curp.matches(CURP)) throw new Call.Failure("La CURP " + text + " no es válida");
        try {
            birthDate(curp);
        } catch (Exception e) {
            throw new Call.Failure("La CURP " + text + " no tiene una fecha de nacimiento válida");
        }
        return curp;
    }

    /** Characters 5-10 are yyMMdd; the 17th is a digit for births before 2000 and a letter after. */
    private static LocalDate birthDate(String curp) {
        int century = Character.isDigit(curp.charAt(16)) ? 1900 : 2000;
        return LocalDate.of(century + Integer.parseInt(curp.substring(4, 6)),
                Integer.parseInt(curp.substring(6, 8)), Integer.parseInt(curp.substring(8, 10)));
    }

    private static boolean date(String value) {
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd HH:mm:ss"}) {
            try {
                LocalDateTime.parse(value, DateTimeFormatter.ofPattern(pattern));
                return true;
            } catch (Exception ignored) {
                // tries the next pattern
            }
        }
        return false;
    }

    private static boolean optionExists(JsonObject definition, String value) {
        for (JsonElement option : options(definition)) {
            if (Data.text(option.getAsJsonObject(), "consecutivo").equals(value)) return true;
        }
        return false;
    }

    private static JsonArray options(JsonObject definition) {
        return definition.has("opciones") ? definition.getAsJsonArray("opciones") : new JsonArray();
    }

    private static JsonArray relations(JsonElement option) {
        JsonObject o = option.getAsJsonObject();
        return o.has("relacion_requisitos") ? o.getAsJsonArray("relacion_requisitos") : new JsonArray();
    }

    private static JsonObject item(String id, String value) {
        JsonObject item = new JsonObject();
        item.addProperty("id", id);
        item.addProperty("valor", value);
        return item;
    }

    private static boolean flag(JsonObject object, String name, boolean fallback) {
        return object.has(name) ? object.get(name).getAsBoolean() : fallback;
    }

    private static int number(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsInt() : 0;
    }
}
