/*
 * Stand-in for the ZBar barcode scanner's me.dm7.barcodescanner.zbar.Result, not the library itself: the real scanner loads
 * native libraries and opens the camera, neither of which exists under Robolectric, so the app is
 * compiled and run against these plain classes. Only the members that the app calls.
 * Setting: system property qrobus.camera.image, the image file that is the camera's frame; the
 * scanner decodes the QR code in it with ZXing (see stubs.camera.CameraSettings).
 */
package me.dm7.barcodescanner.zbar;

/**
 * A scanned code, handed to ZBarScannerView.ResultHandler.
 */
public class Result {

    private final String contents;

    Result(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
