/*
 * Stand-in for the ZBar barcode scanner's me.dm7.barcodescanner.zbar.ZBarScannerView, not the library itself: the real scanner loads
 * native libraries and opens the camera, neither of which exists under Robolectric, so the app is
 * compiled and run against these plain classes. Only the members that the app calls.
 * Setting: system property qrobus.camera.image, the image file that is the camera's frame; the
 * scanner decodes the QR code in it with ZXing (see stubs.camera.CameraSettings).
 */
package me.dm7.barcodescanner.zbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

import stubs.camera.CameraSettings;

/**
 * A camera view that scans codes. When the camera starts, the stand-in decodes the QR code in the
 * frame image (qrobus.camera.image) and hands its text to the result handler on the main looper,
 * once per startCamera. No image, or no QR code in it: nothing is handed over.
 */
public class ZBarScannerView extends FrameLayout {

    public interface ResultHandler {
        void handleResult(Result rawResult);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ResultHandler resultHandler;
    private Runnable pendingDelivery;

    public ZBarScannerView(Context context) {
        super(context);
    }

    public ZBarScannerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setResultHandler(ResultHandler resultHandler) {
        this.resultHandler = resultHandler;
    }

    /** Scans the frame once; a QR code found is handed to the result handler on the main looper. */
    public void startCamera() {
        stopCamera();
        String contents = decodeFrame();
        if (contents == null)
            return;
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (pendingDelivery != this)
                    return;
                pendingDelivery = null;
                if (resultHandler != null) {
                    resultHandler.handleResult(new Result(contents));
                }
            }
        };
        pendingDelivery = delivery;
        mainHandler.post(delivery);
    }

    /** Drops a scan result not yet handed over. */
    public void stopCamera() {
        if (pendingDelivery != null) {
            mainHandler.removeCallbacks(pendingDelivery);
            pendingDelivery = null;
        }
    }

    /** The text of the QR code in the frame image, or null when there is no image or no code. */
    private static String decodeFrame() {
        File file = CameraSettings.imageFile();
        if (file == null || !file.isFile())
            return null;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null)
            return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
