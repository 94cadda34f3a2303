// Stand-in server (not the real service): users, devices and the local SMS gateway (sesion/*).
package stubs.server;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One device per uid. A device is linked to a user by registro or initSessionSms and becomes
 * verified by validaCodigo; init returns a linked device's user (with codigo_valido false until it is
 * verified), and only a verified device's user is served.
 */
final class Accounts {

    /** Minutes a code stays valid. */
    private static final int CODE_MINUTES = 10;

    static final class User {
        int id;
        String nombre, paterno, materno, correo, telefono;

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("nombre", nombre);
            json.addProperty("paterno", paterno);
            json.addProperty("materno", materno);
            json.addProperty("correo", correo);
            json.addProperty("telefono", telefono);
            return json;
        }
    }

    static final class Device {
        String uid, so, model, version, pushToken, code;
        User user;
        boolean verified;
        long codeSentSeconds;
    }

    private final StandInServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> usersByPhone = new LinkedHashMap<>();
    private final Map<Integer, User> usersById = new HashMap<>();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, String> smsSent = new HashMap<>();

    Accounts(StandInServer server) {
        this.server = server;
        server.run("sesion/init", this::init);
        server.compute("sesion/registro", this::register);
        server.run("sesion/initSessionSms", this::login);
        server.compute("sesion/enviaCodigo", this::resendCode);
        server.run("sesion/validaCodigo", this::checkCode);
        server.run("sesion/endSession", this::logout);
        server.run("sesion/tokenPush", this::pushToken);
    }

    /** The verified user of a device, or null. */
    User userOf(String deviceId) {
        Device device = devices.get(deviceId);
        return device != null && device.verified ? device.user : null;
    }

    User userById(int id) {
        return usersById.get(id);
    }

    String lastCode(String phone) {
        return smsSent.get(phone);
    }

    String pushToken(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.pushToken;
    }

    private Device device(String uid) {
        if (uid.isEmpty()) throw new Call.Failure("Falta el identificador del dispositivo");
        return devices.computeIfAbsent(uid, key -> {
            Device device = new Device();
            device.uid = key;
            return device;
        });
    }

    //
    // Services
    //
    private JsonObject init(Call call) {
        String uid = call.text("uid").isEmpty() ? call.deviceId : call.text("uid");
        Device device = device(uid);
        device.so = call.text("so");
        device.model = call.text("device");
        device.version = call.text("version");

        JsonObject user;
        if (device.user != null) {
            user = device.user.toJson();
        } else {
            User none = new User();
            none.nombre = none.paterno = none.materno = none.correo = none.telefono = "";
            user = none.toJson();
        }
        JsonObject deviceJson = new JsonObject();
        deviceJson.addProperty("codigo_valido", device.verified);
        deviceJson.addProperty("segundos", device.codeSentSeconds);

        JsonObject data = new JsonObject();
        data.add("usuario", user);
        data.add("dispositivo", deviceJson);
        JsonObject config = server.data.object("config.json");
        config.remove("_comment");

        JsonObject result = new JsonObject();
        result.add("data", data);
        result.add("config", config);
        return result;
    }

    private JsonObject register(Call call) {
        User user = new User();
        user.nombre = call.text("nombre");
        user.paterno = call.text("paterno");
        user.materno = call.text("materno");
        user.correo = call.text("correo");
        user.telefono = call.text("telefono");
        if (user.nombre.isEmpty() || user.paterno.isEmpty()) throw new Call.Failure("Escribe tu nombre y tus apellidos");
        if (!user.correo.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Call.Failure("El correo electrónico no es válido");
        if (!user.telefono.matches("\\d{10}")) throw new Call.Failure("El teléfono debe tener 10 dígitos");
        if (usersByPhone.containsKey(user.telefono)) {
            throw new Call.Failure("El teléfono " + user.telefono + " ya está registrado. Inicia sesión con tu número.");
        }
        user.id = usersById.size() + 1;
        usersByPhone.put(user.telefono, user);
        usersById.put(user.id, user);

        startVerification(device(call.deviceId), user);
        return null;
    }

    private JsonObject login(Call call) {
        String phone = call.text("telefono");
        User user = usersByPhone.get(phone);
        if (user == null) {
            throw new Call.Failure("El número " + phone + " no está registrado. Regístrate para continuar.");
        }
        startVerification(device(call.deviceId), user);
        return null;
    }

    private JsonObject resendCode(Call call) {
        Device device = devices.get(call.deviceId);
        if (device == null || device.user == null || device.verified) {
            throw new Call.Failure("No hay ningún registro pendiente de verificar en este dispositivo.");
        }
        sendCode(device);
        return null;
    }

    private JsonObject checkCode(Call call) {
        Device device = devices.get(call.deviceId);
        if (device == null || device.user == null || device.code == null) {
            throw new Call.Failure("No hay ningún código pendiente para este dispositivo. Inicia sesión de nuevo.");
        }
        if (System.currentTimeMillis() / 1000 - device.codeSentSeconds > CODE_MINUTES * 60) {
            throw new Call.Failure("El código ha expirado. Solicita uno nuevo.");
        }
        if (!device.code.equalsIgnoreCase(call.text("codigo"))) {
            throw new Call.Failure("El código es incorrecto. Revisa el SMS que te enviamos.");
        }
        device.verified = true;
        device.code = null;
        return null;
    }

    private JsonObject logout(Call call) {
        Device device = devices.get(call.deviceId);
        if (device != null) {
            device.user = null;
            device.verified = false;
            device.code = null;
            device.pushToken = null;
        }
        return null;
    }

    private JsonObject pushToken(Call call) {
        device(call.deviceId).pushToken = call.text("token");
        return null;
    }

    //
    // SMS gateway
    //
    private void startVerification(Device device, User user) {
        device.user = user;
        device.verified = false;
        sendCode(device);
    }

    private void sendCode(Device device) {
        device.code = String.format("%04d", random.nextInt(10000));
        device.codeSentSeconds = System.currentTimeMillis() / 1000;
        smsSent.put(device.user.telefono, device.code);
        System.out.println("SMS to " + device.user.telefono + ": " + device.code);
    }
}
