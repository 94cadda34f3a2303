/*
 * Replacement for QRGEncoder (androidmads.library.qrgenearator), written for this project because
 * the package registry does not serve that library. Not the library's code: it hands the encoding
 * to ZXing's QRCodeWriter (com.google.zxing:core) and paints the result into a Bitmap.
 */
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;

/**
 * Draws a square QR code of plain text ("TEXT_TYPE"), dimension pixels wide, with ZXing's default
 * quiet zone and error correction (level L).
 */
public class QRGEncoder {

    private static final String TAG = "QRGEncoder";
    private static final String TEXT_TYPE = "TEXT_TYPE";

    private final String contents;
    private final int dimension;
    private int colorBlack = Color.BLACK;
    private int colorWhite = Color.WHITE;

    /**
     * @param data the text to encode
     * @param bundle extra fields of the structured types; unused for text, may be null
     * @param type the content type; only "TEXT_TYPE" is supported
     * @param dimension width and height of the bitmap in pixels
     */
    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        if (!TEXT_TYPE.equals(type)) {
            throw new IllegalArgumentException("unsupported QR content type: " + type);
        }
        if (data == null) {
            throw new NullPointerException("data must not be null");
        }
        if (dimension <= 0) {
            throw new IllegalArgumentException("dimension must be positive: " + dimension);
        }
        this.contents = data;
        this.dimension = dimension;
    }

    /**
     * The colour of the dark modules.
     */
    public void setColorBlack(int color) {
        colorBlack = color;
    }

    /**
     * The colour of the light modules and the quiet zone.
     */
    public void setColorWhite(int color) {
        colorWhite = color;
    }

    /**
     * The QR code as an ARGB bitmap, or null (logged) when the text does not fit in a QR code.
     */
    public Bitmap getBitmap() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        if (!StandardCharsets.ISO_8859_1.newEncoder().canEncode(contents)) {
            hints.put(EncodeHintType.CHARACTER_SET, StandardCharsets.UTF_8.name());
        }
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        } catch (WriterException e) {
            Log.e(TAG, "cannot encode the QR code", e);
            return null;
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                pixels[row + x] = matrix.get(x, y) ? colorBlack : colorWhite;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
