/*
 * Stand-in for CameraX's androidx.camera.core.CameraSelector, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.core;

/**
 * Chooses the front or back camera.
 */
public final class CameraSelector {

    public static final int LENS_FACING_FRONT = 0;
    public static final int LENS_FACING_BACK = 1;

    private final int lensFacing;

    private CameraSelector(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    public static final class Builder {

        private int lensFacing = LENS_FACING_BACK;

        public Builder() {}

        public Builder requireLensFacing(int lensFacing) {
            this.lensFacing = lensFacing;
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(lensFacing);
        }
    }
}
