// Stand-in server (not the real service): one request to a run or compute service.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The JSON body, the device id (header token-app) and the device's verified user, if any.
 */
final class Call {

    /** An application error: answered as HTTP 200 with "status":"error" and this message. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failure(String message) {
            super(message);
        }
    }

    final JsonObject body;
    final String deviceId;
    private final Accounts.User user;

    Call(JsonObject body, String deviceId, Accounts.User user) {
        this.body = body;
        this.deviceId = deviceId == null ? "" : deviceId;
        this.user = user;
    }

    /** The device's verified user; fails when the device has no verified session. */
    Accounts.User user() {
        if (user == null) throw new Failure("Tu sesión no es válida. Inicia sesión de nuevo.");
        return user;
    }

    /** Trimmed text of a field, "" when missing or null. */
    String text(String name) {
        return Data.text(body, name).trim();
    }

    int integer(String name) {
        try {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsInt() : 0;
        } catch (Exception e) {
            throw new Failure("El dato " + name + " no es válido");
        }
    }

    double number(String name) {
        try {
            return body.has(name) && !body.get(name).isJsonNull() ? body.get(name).getAsDouble() : 0;
        } catch (Exception e) {
            throw new Failure("El dato " + name + " no es válido");
        }
    }

    boolean flag(String name) {
        return body.has(name) && !body.get(name).isJsonNull() && body.get(name).getAsBoolean();
    }

    JsonArray list(String name) {
        return body.has(name) && body.get(name).isJsonArray() ? body.getAsJsonArray(name) : new JsonArray();
    }
}
