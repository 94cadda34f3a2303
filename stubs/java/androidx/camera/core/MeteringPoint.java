/*
 * Stand-in for CameraX's androidx.camera.core.MeteringPoint, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.core;

/**
 * A point of the preview, with the size of the region around it, for focus and metering.
 */
public class MeteringPoint {

    private final float x;
    private final float y;
    private final float size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
