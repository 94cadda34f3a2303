/*
 * Stand-in for CameraX's androidx.camera.core.VideoCapture, not the library itself: this class is
 * only in CameraX 1.1 and older, which the build cannot get, and CameraX needs a camera device that
 * Robolectric lacks. Only the members that the app calls.
 * Settings of the stand-in camera (stubs.camera.CameraSettings):
 *   qrobus.camera.video  when set, a recorded clip is a copy of this file; when unset, a few bytes
 *                        stand for the clip.
 *   qrobus.camera.image  (pictures, see ImageCapture).
 */
package androidx.camera.core;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;

import stubs.camera.CameraSettings;

/**
 * Records clips into files. The stand-in writes the clip when stopRecording() is called, then calls
 * onVideoSaved (or onError) on the executor given to startRecording.
 */
public final class VideoCapture extends UseCase {

    private static final int ERROR_FILE_IO = 1;

    private OutputFileOptions outputFileOptions;
    private Executor executor;
    private OnVideoSavedCallback callback;

    private VideoCapture() {}

    public void startRecording(OutputFileOptions outputFileOptions, Executor executor,
                               OnVideoSavedCallback callback) {
        this.outputFileOptions = outputFileOptions;
        this.executor = executor;
        this.callback = callback;
    }

    /** Ends the recording in progress, if any; later calls do nothing until the next start. */
    public void stopRecording() {
        if (callback == null)
            return;
        OutputFileOptions options = outputFileOptions;
        Executor callbackExecutor = executor;
        OnVideoSavedCallback savedCallback = callback;
        outputFileOptions = null;
        executor = null;
        callback = null;
        try {
            CameraSettings.writeClip(options.file);
        } catch (IOException | RuntimeException e) {
            String message = "Cannot save the clip: " + e.getMessage();
            callbackExecutor.execute(() -> savedCallback.onError(ERROR_FILE_IO, message, e));
            return;
        }
        OutputFileResults results = new OutputFileResults();
        callbackExecutor.execute(() -> savedCallback.onVideoSaved(results));
    }

    public interface OnVideoSavedCallback {
        void onVideoSaved(OutputFileResults outputFileResults);

        void onError(int videoCaptureError, String message, Throwable cause);
    }

    /** Where a clip is saved. */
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

    /** Handed to onVideoSaved once the clip is in its file. */
    public static final class OutputFileResults {

        private OutputFileResults() {}
    }

    public static final class Builder {

        public Builder() {}

        public VideoCapture build() {
            return new VideoCapture();
        }
    }
}
