/*
 * Stand-in support, not part of any library. The camera (androidx.camera.*) and the ZBar QR scanner
 * (me.dm7.barcodescanner.zbar.*) cannot run under Robolectric (no camera device, native scanner
 * libraries), so stubs/java holds stand-ins for them; this class holds the settings they read.
 *
 * Settings (JVM system properties, read at each use):
 *   qrobus.camera.image  path of an image file that is the camera's frame: a taken picture copies
 *                        it, and the QR scanner decodes the QR code in it. Unset: pictures are a
 *                        plain grey frame and the scanner finds nothing.
 *   qrobus.camera.video  path of a file that a recorded clip copies. Unset: a few bytes stand for
 *                        the clip.
 */
package stubs.camera;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Names and reads the settings of the camera and QR scanner stand-ins.
 */
public final class CameraSettings {

    /** System property: path of the image file that is the camera's frame. */
    public static final String IMAGE_PROPERTY = "qrobus.camera.image";
    /** System property: path of the file that a recorded clip copies. */
    public static final String VIDEO_PROPERTY = "qrobus.camera.video";

    private CameraSettings() {}

    /** The frame image file that the setting names, or null when the setting is unset. */
    public static File imageFile() {
        return fileOf(IMAGE_PROPERTY);
    }

    /** The clip file that the setting names, or null when the setting is unset. */
    public static File videoFile() {
        return fileOf(VIDEO_PROPERTY);
    }

    /** Writes a clip to the file: a copy of the set clip file, or a few bytes that stand for one. */
    public static void writeClip(File target) throws IOException {
        File source = videoFile();
        if (source != null) {
            copy(source, target);
        } else {
            Files.write(target.toPath(), "stand-in clip".getBytes(StandardCharsets.US_ASCII));
        }
    }

    /** Copies a file over the target, replacing it. */
    public static void copy(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static File fileOf(String property) {
        String path = System.getProperty(property);
        if (path == null || path.isEmpty())
            return null;
        return new File(path);
    }
}
