/*
 * Stand-in for CameraX's androidx.camera.core.Preview, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.core;

/**
 * The camera's live picture, shown by the PreviewView whose surface provider it gets.
 */
public final class Preview extends UseCase {

    private SurfaceProvider surfaceProvider;

    private Preview() {}

    /** Where the preview is shown (PreviewView.getSurfaceProvider). */
    public interface SurfaceProvider {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {

        public Builder() {}

        public Preview build() {
            return new Preview();
        }
    }
}
