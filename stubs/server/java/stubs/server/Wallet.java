// Stand-in server (not the real service): card types, the fare system's cards (data/cards.json plus
// any new number), each user's wallet, recharges and bonuses. Payments go to a billing stand-in
// page that always answers unpaid: nothing is ever marked paid.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Wallet {

    /** Minutes a bonus QR code stays valid. */
    private static final int QR_MINUTES = 10;
    private static final double MIN_RECHARGE = 20, MAX_RECHARGE = 250;

    /** A card of the fare system. */
    static final class Account {
        String number;
        int type;
        double balance, pendingValidation;
        boolean pendingCredit;
        JsonArray uses = new JsonArray(), recharges = new JsonArray();
        /** Each {fecha_creacion, fecha_limite}. */
        List<String[]> bonuses = new ArrayList<>();
        String selfie;
        int ownerId;
    }

    /** A card in a user's wallet. */
    static final class Linked {
        Account account;
        String alias, curp, added, front, back;
    }

    /** A payment the billing stand-in never receives. */
    static final class Order {
        int id;
        String concept, card, created;
        double amount;
    }

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final JsonArray cardTypes;
    private final Map<Integer, JsonObject> typesById = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<Integer, Map<String, Linked>> wallets = new HashMap<>();
    private final Map<Integer, Order> orders = new LinkedHashMap<>();

    Wallet(StandInServer server) {
        this.server = server;
        cardTypes = server.data.object("card_types.json").getAsJsonArray("tipos");
        for (JsonElement type : cardTypes) typesById.put(type.getAsJsonObject().get("id").getAsInt(), type.getAsJsonObject());
        loadRegister(server.data.object("cards.json"), System.currentTimeMillis());

        server.run("tarjetas/tipos", call -> Content.single("data", cardTypes.deepCopy()));
        server.compute("tarjetas/agregar", this::add);
        server.run("tarjetas/listado", this::list);
        server.run("tarjetas/informacion", this::information);
        server.run("tarjetas/eliminar", this::remove);
        server.run("tarjetas/recarga", this::recharge);
        server.run("bonos/tipos", this::bonusTypes);
        server.run("bonos/comprar", this::purchaseBonus);
        server.run("bonos/qr", this::bonusQr);
    }

    /** Times in cards.json are hours (or days for bonuses) before the server started. */
    private void loadRegister(JsonObject register, long start) {
        for (JsonElement element : register.getAsJsonArray("tarjetas")) {
            JsonObject json = element.getAsJsonObject();
            Account account = new Account();
            account.number = Data.text(json, "tarjeta");
            account.type = json.get("tipo").getAsInt();
            account.balance = json.get("saldo").getAsDouble();
            account.pendingCredit = json.get("abono_pendiente").getAsBoolean();
            account.pendingValidation = json.get("pendiente_validar").getAsDouble();
            for (JsonElement use : json.getAsJsonArray("usos")) {
                JsonObject u = use.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("linea", Data.text(u, "linea"));
                out.addProperty("unidad", Data.text(u, "unidad"));
                out.addProperty("monto", u.get("monto").getAsDouble());
                out.addProperty("fecha", Data.timestamp(start - u.get("hace_horas").getAsLong() * 3600_000L));
                account.uses.add(out);
            }
            for (JsonElement recharge : json.getAsJsonArray("recargas")) {
                JsonObject r = recharge.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("lugar", Data.text(r, "lugar"));
                out.addProperty("monto", r.get("monto").getAsDouble());
                out.addProperty("fecha", Data.timestamp(start - r.get("hace_horas").getAsLong() * 3600_000L));
                account.recharges.add(out);
            }
            for (JsonElement bonus : json.getAsJsonArray("bonos")) {
                long created = start - bonus.getAsJsonObject().get("hace_dias").getAsLong() * 86400_000L;
                long limit = created + bonus.getAsJsonObject().get("dias").getAsLong() * 86400_000L;
                account.bonuses.add(new String[]{Data.timestamp(created), Data.timestamp(limit)});
            }
            accounts.put(account.number, account);
        }
    }

    JsonObject cardType(int id) {
        return typesById.get(id);
    }

    /** The card in this user's wallet; fails when it is not there. */
    Linked card(Accounts.User user, String number) {
        Linked linked = wallet(user).get(number);
        if (linked == null) throw new Call.Failure("La tarjeta " + number + " no está en tu cartera");
        return linked;
    }

    private Map<String, Linked> wallet(Accounts.User user) {
        return wallets.computeIfAbsent(user.id, id -> new LinkedHashMap<>());
    }

    //
    // Cards
    //
    private JsonObject add(Call call) {
        Accounts.User user = call.user();
        String number = call.text("tarjeta");
        String curp = call.text("curp").toUpperCase();
        if (number.length() < 3) throw new Call.Failure("El número de tarjeta no es válido");
        if (curp.length() != 18) throw new Call.Failure("La CURP debe tener 18 caracteres");
        if (call.text("foto1").isEmpty() || call.text("foto2").isEmpty()) {
            throw new Call.Failure("Envía las fotos de ambos lados de la tarjeta");
        }
        Account account = accounts.get(number);
        if (account != null && account.ownerId == user.id) throw new Call.Failure("La tarjeta " + number + " ya está en tu cartera");
        if (account != null && account.ownerId != 0) throw new Call.Failure("La tarjeta " + number + " ya está registrada en otra cuenta");
        if (account == null) {
            account = new Account();
            account.number = number;
            account.type = cardTypes.get(0).getAsJsonObject().get("id").getAsInt();
            accounts.put(number, account);
        }
        Linked linked = new Linked();
        linked.account = account;
        linked.alias = call.text("alias");
        linked.curp = curp;
        linked.added = Data.now();
        linked.front = server.files.store(call.text("foto1"), "tarjeta");
        linked.back = server.files.store(call.text("foto2"), "tarjeta");
        account.ownerId = user.id;
        wallet(user).put(number, linked);
        return null;
    }

    private JsonObject list(Call call) {
        Accounts.User user = call.user();
        JsonArray cards = new JsonArray();
        for (Linked linked : wallet(user).values()) {
            JsonObject card = new JsonObject();
            card.addProperty("tarjeta", linked.account.number);
            card.addProperty("nombre", user.nombre);
            card.addProperty("paterno", user.paterno);
            card.addProperty("materno", user.materno);
            card.addProperty("fecha", linked.added);
            card.addProperty("alias", linked.alias);
            card.add("tarjeta_detalle", cardType(linked.account.type).deepCopy());
            JsonArray bonuses = new JsonArray();
            for (String[] bonus : linked.account.bonuses) {
                JsonObject json = new JsonObject();
                json.addProperty("fecha_creacion", bonus[0]);
                json.addProperty("fecha_limite", bonus[1]);
                bonuses.add(json);
            }
            card.add("bonos", bonuses);
            cards.add(card);
        }
        return Content.single("tarjetas", cards);
    }

    private JsonObject information(Call call) {
        Account account = card(call.user(), call.text("tarjeta")).account;
        JsonObject information = new JsonObject();
        information.addProperty("saldo_actual", account.balance);
        information.addProperty("abono_pendiente", account.pendingCredit);
        information.addProperty("pendiente_validar", account.pendingValidation);
        information.add("usos", account.uses.deepCopy());
        information.add("recargas", account.recharges.deepCopy());
        return Content.single("informacion", information);
    }

    private JsonObject remove(Call call) {
        Accounts.User user = call.user();
        Linked linked = card(user, call.text("tarjeta"));
        wallet(user).remove(linked.account.number);
        linked.account.ownerId = 0;
        return null;
    }

    private JsonObject recharge(Call call) {
        Linked linked = card(call.user(), call.text("tarjeta"));
        double amount = call.number("total");
        if (amount < MIN_RECHARGE || amount > MAX_RECHARGE) {
            throw new Call.Failure(String.format("El monto de la recarga debe estar entre $%.2f y $%.2f", MIN_RECHARGE, MAX_RECHARGE));
        }
        Order order = order(String.format("Recarga de saldo a la tarjeta %s", linked.account.number), linked.account.number, amount);
        JsonObject information = new JsonObject();
        information.addProperty("link", server.base + "pages/pago/" + order.id);
        return Content.single("informacion", information);
    }

    //
    // Bonuses
    //
    private JsonObject bonusTypes(Call call) {
        JsonObject type = cardType(call.integer("tarjeta_tipo"));
        return Content.single("data", type == null ? new JsonArray() : type.getAsJsonArray("bonos").deepCopy());
    }

    private JsonObject purchaseBonus(Call call) {
        Linked linked = card(call.user(), call.text("tarjeta"));
        int bonusId = call.integer("bono");
        JsonObject bonus = null;
        for (JsonElement element : cardType(linked.account.type).getAsJsonArray("bonos")) {
            if (element.getAsJsonObject().get("id").getAsInt() == bonusId) bonus = element.getAsJsonObject();
        }
        if (bonus == null) throw new Call.Failure("Ese bono no está disponible para la tarjeta " + linked.account.number);
        double amount = Double.parseDouble(Data.text(bonus, "costo_formato").replaceAll("[^0-9.]", ""));
        Order order = order("Bono de " + bonus.get("dias_duracion").getAsInt() + " días para la tarjeta " + linked.account.number,
                linked.account.number, amount);
        JsonObject data = new JsonObject();
        data.addProperty("link", server.base + "pages/pago/" + order.id);
        return Content.single("data", data);
    }

    private JsonObject bonusQr(Call call) {
        Account account = card(call.user(), call.text("tarjeta")).account;
        String now = Data.now();
        String[] current = null;
        for (String[] bonus : account.bonuses) {
            if (bonus[0].compareTo(now) <= 0 && bonus[1].compareTo(now) > 0) current = bonus;
        }
        if (current == null) throw new Call.Failure("La tarjeta " + account.number + " no tiene un bono vigente");
        if (!call.text("selfie").isEmpty()) {
            account.selfie = server.files.store(call.text("selfie"), "selfie");
        } else if (account.selfie == null) {
            throw new Call.Failure("Tómate una selfie para generar tu código");
        }
        long millis = System.currentTimeMillis();
        JsonObject data = new JsonObject();
        data.addProperty("qr", "BONO-" + account.number + "-" + Long.toHexString(random.nextLong() & 0xffffffffL));
        data.addProperty("url_selfie", server.files.uploadUrl(account.selfie));
        data.addProperty("etiqueta_maluso", "Código personal e intransferible. Su mal uso cancela el bono.");
        data.addProperty("fecha_limite", Data.timestamp(millis + QR_MINUTES * 60_000L));
        data.addProperty("fecha_generado", Data.timestamp(millis));
        return Content.single("data", data);
    }

    //
    // Billing stand-in
    //
    private Order order(String concept, String card, double amount) {
        Order order = new Order();
        order.id = orders.size() + 1;
        order.concept = concept;
        order.card = card;
        order.amount = amount;
        order.created = Data.now();
        orders.put(order.id, order);
        return order;
    }

    /** The payment page of an order: always unpaid. */
    String paymentPage(String id) {
        Order order;
        try {
            order = orders.get(Integer.parseInt(id));
        } catch (NumberFormatException e) {
            order = null;
        }
        if (order == null) return null;
        return Files.html("Pago de la orden " + order.id,
                "<p>" + order.concept + "</p><p>Monto: $" + String.format("%.2f", order.amount) + "</p>"
                        + "<p>Creada: " + order.created + "</p><p><b>Estado: pendiente de pago</b></p>"
                        + "<p>Este cobro es de prueba: no se procesa ningún pago.</p>");
    }
}
