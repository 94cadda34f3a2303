/*
 * Stand-in for CameraX's androidx.camera.core.ImageCaptureException, not the library itself: CameraX needs a camera device and cannot run
 * under Robolectric (and VideoCapture is in no CameraX the build can use), so the app is compiled
 * and run against these plain classes. Only the members that the app calls.
 * Settings of the stand-in camera: system properties qrobus.camera.image (the frame's image file)
 * and qrobus.camera.video (the clip file), see stubs.camera.CameraSettings.
 */
package androidx.camera.core;

/**
 * Why a picture could not be taken or saved.
 */
public class ImageCaptureException extends Exception {

    private final int imageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }

    public int getImageCaptureError() {
        return imageCaptureError;
    }
}
