// Stand-in server (not the real service): reads its data files and formats dates.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * The data folder: -Dqrobus.stub.data, else stubs/server/data under the working directory or
 * under a parent of the folder the classes were loaded from. "{base}" in a file becomes the
 * server's base URL.
 */
final class Data {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    /** The app's timestamp format. */
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path dir;
    private final String base;

    Data(String base) {
        this.base = base;
        this.dir = findDir();
    }

    JsonElement read(String name) {
        try {
            String text = new String(java.nio.file.Files.readAllBytes(dir.resolve(name)), StandardCharsets.UTF_8);
            return JsonParser.parseString(text.replace("{base}", base));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read stand-in data file " + dir.resolve(name) + ": " + e, e);
        }
    }

    JsonObject object(String name) {
        return read(name).getAsJsonObject();
    }

    private static Path findDir() {
        String property = System.getProperty("qrobus.stub.data");
        if (property != null && !property.isEmpty()) return Paths.get(property);
        Path relative = Paths.get("stubs", "server", "data");
        if (relative.toFile().isDirectory()) return relative.toAbsolutePath();
        try {
            File folder = new File(Data.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            for (File f = folder; f != null; f = f.getParentFile()) {
                File candidate = new File(f, "stubs/server/data");
                if (candidate.isDirectory()) return candidate.toPath();
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // falls through to the error below
        }
        throw new IllegalStateException("Stand-in data folder not found: run from the project folder or set -Dqrobus.stub.data");
    }

    //
    // Helpers
    //
    static String text(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    static String timestamp(long millis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(TIMESTAMP);
    }

    static String now() {
        return timestamp(System.currentTimeMillis());
    }
}
