/*
 * Stand-in for CameraX's androidx.camera.core.impl.utils.futures.FutureCallback, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.core.impl.utils.futures;

/**
 * Told the outcome of a future (Futures.addCallback).
 */
public interface FutureCallback<V> {

    void onSuccess(V result);

    void onFailure(Throwable t);
}
