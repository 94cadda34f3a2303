/*
 * Stand-in for CameraX's androidx.camera.core.ImageCapture, not the library itself: CameraX needs a
 * camera device and cannot run under Robolectric, so the app is compiled and run against these plain
 * classes. Only the members that the app calls.
 * Settings of the stand-in camera (stubs.camera.CameraSettings):
 *   qrobus.camera.image  when set, a taken picture is a copy of this image file; when unset, it is a
 *                        JPEG of a plain frame (640x480 grey with a darker disc in the middle).
 *   qrobus.camera.video  (clips, see VideoCapture).
 */
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

import stubs.camera.CameraSettings;

/**
 * Takes pictures into files: the stand-in camera writes its frame to the file at once, then calls
 * the callback on the executor given.
 */
public final class ImageCapture extends UseCase {

    private static final int ERROR_FILE_IO = 1;
    private static final int FRAME_WIDTH = 640;
    private static final int FRAME_HEIGHT = 480;

    private ImageCapture() {}

    public void takePicture(OutputFileOptions outputFileOptions, Executor executor,
                            OnImageSavedCallback callback) {
        try {
            writeFrame(outputFileOptions.file);
        } catch (IOException | RuntimeException e) {
            ImageCaptureException error = new ImageCaptureException(ERROR_FILE_IO,
                    "Cannot save the picture: " + e.getMessage(), e);
            executor.execute(() -> callback.onError(error));
            return;
        }
        OutputFileResults results = new OutputFileResults();
        executor.execute(() -> callback.onImageSaved(results));
    }

    /** Copies the set frame image to the file, or writes a JPEG of a plain frame. */
    private static void writeFrame(File file) throws IOException {
        File source = CameraSettings.imageFile();
        if (source != null) {
            CameraSettings.copy(source, file);
            return;
        }
        Bitmap frame = Bitmap.createBitmap(FRAME_WIDTH, FRAME_HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(frame);
        canvas.drawColor(Color.rgb(128, 128, 128));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(64, 64, 64));
        canvas.drawCircle(FRAME_WIDTH / 2f, FRAME_HEIGHT / 2f, FRAME_HEIGHT / 4f, paint);
        try (OutputStream out = new FileOutputStream(file)) {
            if (!frame.compress(Bitmap.CompressFormat.JPEG, 90, out))
                throw new IOException("JPEG encoding failed");
        } finally {
            frame.recycle();
        }
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    /** Where a picture is saved. */
    public static final class OutputFileOptions {

        private final File file;

        private OutputFileOptions(File file) {
            this.file = file;
        }

        public static final class Builder {

            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /** Handed to onImageSaved once the picture is in its file. */
    public static final class OutputFileResults {

        private OutputFileResults() {}
    }

    public static final class Builder {

        public Builder() {}

        public ImageCapture build() {
            return new ImageCapture();
        }
    }
}
